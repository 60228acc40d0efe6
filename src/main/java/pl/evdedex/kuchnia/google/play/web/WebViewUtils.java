/*
 * Applies the viewer's standard settings to a WebView: DOM storage, database storage and
 * JavaScript are turned on. Before KitKat a private database directory is also set, and from
 * KitKat remote content debugging follows the app's debuggable flag.
 */
package pl.evdedex.kuchnia.google.play.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils() {}

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public void applyViewerConfig(WebView webView) {
        WebSettings webSettings = webView.getSettings();

        webSettings.setDomStorageEnabled(true);
        // Before KitKat the database path has to be set explicitly; the "webdb" directory is
        // created private to the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File databaseDirectory = webView.getContext().getDir("webdb", Context.MODE_PRIVATE);
            webSettings.setDatabasePath(databaseDirectory.getPath());
        }
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Debugging is enabled only for builds flagged debuggable; the setting is static and
            // applies to every WebView in the process.
            boolean debuggable = (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            WebView.setWebContentsDebuggingEnabled(debuggable);
        }
    }
}
