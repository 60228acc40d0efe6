/*
 * Hosts the HTML library page in a zoomable WebView. The constructor injects dependencies from the
 * application graph and applies settings. onFinishInflate attaches the JavaScript bridge, loads
 * the local page, and installs clients that log load errors. Navigations to file URIs stay in the
 * view. Other links go first to ExternalIntentHandler, then to the system browser if they are
 * HTTP, and otherwise load in place.
 */
package pl.evdedex.kuchnia.google.play.library;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.jsapi.LibraryApiMediator;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;
import pl.evdedex.kuchnia.google.play.web.DpsWebChromeClient;
import pl.evdedex.kuchnia.google.play.web.WebViewUtils;

public class HtmlLibraryView extends WebView {
  @Inject WebViewUtils _webViewUtils;
  @Inject ExternalIntentHandler _externalIntentHandler;

  @SuppressLint("NewApi")
  public HtmlLibraryView(Context context, AttributeSet attrs) {
    super(context, attrs);

    ((MainApplication)context.getApplicationContext())
        .getApplicationGraph()
        .inject(this);

    // This must follow injection, because the injected fields are null until inject(this) returns.
    _webViewUtils.applyViewerConfig(this);

    // The setting is only available from Jelly Bean onward, so older versions keep their default
    // and pages loaded from file URLs do not get this access.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      getSettings().setAllowUniversalAccessFromFileURLs(true);
    }
    // The page is laid out at a wide viewport, starts zoomed out to fit, and can be pinch-zoomed
    // with the on-screen zoom buttons hidden.
    getSettings().setLoadWithOverviewMode(true);
    getSettings().setUseWideViewPort(true);
    getSettings().setSupportZoom(true);
    getSettings().setBuiltInZoomControls(true);
    getSettings().setDisplayZoomControls(false);
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public void onFinishInflate() {
    // The library page's script calls native code through this bridge name.
    addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
    loadUrl("file:///android_asset/library/index.html");
    setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        return true;
      }
    });
    // Long presses are consumed and disabled, which blocks the WebView's default long-press
    // handling.
    setLongClickable(false);

    setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself. Returning true means it was sent
        // elsewhere. For example, an http link that the handler declines goes to the browser and
        // returns true, a mailto link that the handler declines returns false, and any file link
        // returns false without the handler being asked.
        Uri link = Uri.parse(url);
        boolean isLocalUri = UriUtils.isFileUri(link);
        if (isLocalUri
            || !(_externalIntentHandler.handleUri(link) || openHttpUriInBrowser(link))) {
          DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
          return false;
        } else {
          DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
          return true;
        }
      }
    });

    DpsWebChromeClient webChromeClient = new DpsWebChromeClient();
    webChromeClient.setJsAlertsEnabled(true);
    setWebChromeClient(webChromeClient);
  }

  /**
   * Returns false only for non-HTTP URIs. An HTTP URI counts as handled even when no activity can
   * open it, in which case the failure is logged.
   */
  private boolean openHttpUriInBrowser(Uri link) {
    if (!UriUtils.isHttpUri(link)) {
      return false;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, link);
    // NEW_TASK is added because the start goes through the view's context, which need not be an
    // activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
    } catch (ActivityNotFoundException e) {
      DpsLog.e(DpsLogCategory.WEBVIEW, "No activity to open: %s", link.toString());
    }
    return true;
  }
}
