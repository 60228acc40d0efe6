/*
 * Shows a local HTML banner page in a WebView. The view pulls its dependencies from the
 * application graph in the constructor, applies the shared viewer settings, and then wires the
 * JavaScript bridge and loads the page once inflation finishes. Touch handling keeps the banner
 * fixed in place.
 */
package pl.evdedex.kuchnia.google.play.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.jsapi.LibraryApiMediator;
import pl.evdedex.kuchnia.google.play.web.DpsWebChromeClient;
import pl.evdedex.kuchnia.google.play.web.WebViewUtils;

/**
 * Webview that displays the entitlement banner page.
 */
public class EntitlementBannerView extends WebView {

  @Inject WebViewUtils _webViewUtils;

  public EntitlementBannerView(Context context, AttributeSet attrs) {
    super(context, attrs);

    ((MainApplication)context.getApplicationContext())
        .getApplicationGraph()
        .inject(this);

    // This must follow injection, because _webViewUtils is null until inject(this) returns.
    _webViewUtils.applyViewerConfig(this);
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public void onFinishInflate() {
    // The page's script reaches native code through this bridge name, so the name must match what
    // the banner page expects.
    addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
    loadUrl("file:///android_asset/banner/index.html");
    setHorizontalScrollBarEnabled(false);
    setVerticalScrollBarEnabled(false);
    // Long clicks are consumed, which blocks the WebView's default long-press handling such as
    // text selection.
    setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          return true;
        }
    });
    setLongClickable(false);
    setWebChromeClient(new DpsWebChromeClient());
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Scroll and move events are swallowed, so the banner never scrolls.
    if (event.getAction() == MotionEvent.ACTION_SCROLL || event.getAction() == MotionEvent.ACTION_MOVE) {
      return true;
    }
    // All other events reach the WebView, so taps still work, but the event is always reported as
    // handled.
    super.onTouchEvent(event);
    return true;
  }
}
