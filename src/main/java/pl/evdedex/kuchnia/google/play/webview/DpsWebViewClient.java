/*
 * Steers navigation and script injection for the app's web views. Unresolvable URIs are blocked,
 * navto and goto links go to the navigation controller, and everything else loads normally. For
 * every page other than about:blank, an early event-bridge script is injected when loading starts.
 * Three more asset scripts are injected when it finishes, and then the hosting DpsAbstractWebView
 * is told the page is done. Scripts are read from app assets as UTF-8 text.
 */
package pl.evdedex.kuchnia.google.play.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;

public class DpsWebViewClient extends WebViewClient {

    @Inject NetworkUtils _networkUtils;
    @Inject NavigationController _navigationController;

    /**
     * Fills its own injected fields from the application graph, so a client created with new is
     * usable at once.
     */
    public DpsWebViewClient() {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // The resolvability check comes first, so a navto or goto URI that UriUtils rejects is
        // blocked before reaching the controller; returning true stops the WebView loading it.
        if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
			return true;
		} else if ("navto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleNavToUri(uri);
            return true;
        } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleGoToUri(uri);
            return true;
		} else {
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
			// Returning false lets the WebView load the URL itself.
			return false;
		}
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Blank pages get no scripts, and they are also skipped when the page finishes.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

            // Add JS to intercept events
            String jsEarly = readFile(view, "webview/adobe_event_bridge_early.js");
            injectJavascript(view, jsEarly);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        // The cast after the scripts assumes the view is a DpsAbstractWebView; any other WebView
        // type throws ClassCastException.
        if (!url.equals("about:blank")) {
            String jsLate = readFile(view, "webview/adobe_event_bridge.js");
            // The placeholder becomes "true" below Jelly Bean and "false" otherwise, e.g. on API
            // 15 it is "true".
            jsLate = jsLate.replace("VALUE_FROM_JAVA__IS_API_15",
                    Boolean.toString(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN));
            injectJavascript(view, jsLate);

            String jsUtils = readFile(view, "webview/adobedps_walk_dom_elements.js");
            injectJavascript(view, jsUtils);

            String jsNW = readFile(view, "webview/adobedps_new_windows.js");
            injectJavascript(view, jsNW);

            // Notify viewer that we're done
            ((DpsAbstractWebView) view).onPageFinished();
        }
    }

    @SuppressLint("NewApi")
    private void injectJavascript(WebView view, String js) {
        // Before KitKat the script runs as a javascript: URL; from KitKat evaluateJavascript runs
        // it directly, with no result callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.loadUrl("javascript:" + js);
        } else {
            view.evaluateJavascript(js, null /* callback */);
        }
    }

    private String readFile(WebView view, String filePath) {
        Closer c = Closer.create();
        // Stays null if opening or reading the asset fails, so callers then receive null.
        String text = null;
        try {
            // Registering the stream with the Closer ensures it is closed in the finally block
            // even when reading throws.
            InputStream stream = c.register(view.getContext().getAssets().open(filePath));
            text = CharStreams.toString(new InputStreamReader(stream, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", filePath);
        } finally {
            try {
                c.close();
            } catch (IOException e) {
				// ignored
            }
        }
        return text;
    }
}
