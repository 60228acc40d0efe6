/*
 * Exposes methods to page scripts through the WebView JavaScript bridge. Links a page asks to open
 * in a new window are routed by URI scheme. Touch events and scroll queries from the injected
 * event scripts go to the JavascriptEventHandler given at construction, which must not be null.
 * The overlay id accompanies analytics when a link is handed to the external intent handler.
 */
package pl.evdedex.kuchnia.google.play.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

public class DpsWebViewJavascriptInterface {

	@Inject NavigationController _navigationController;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject ThreadUtils _threadUtils;

	private JavascriptEventHandler _handler;
	private String _webOverlayId;

	public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
		// Injection runs before the null check, so the injected fields are filled even if the
		// constructor then throws.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if (handler == null) {
			throw new IllegalArgumentException("Handler cannot be null.");
		}
		_handler = handler;
		_webOverlayId = webOverlayId;
	}

	/**
	 * Bridge methods are called on a WebView background thread, not the UI thread.
	 */
	@JavascriptInterface
	public void openInNewWindow(final String urlStr) {
		// Null or empty input is ignored without logging.
		if (Strings.isNullOrEmpty(urlStr)) {
			return;
		}

		DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", urlStr);

		final Uri uri = Uri.parse(urlStr);
		// navto and goto are posted to the UI thread, while file and http URIs go to the
		// controller on the calling thread. Any other URI goes to the external intent handler, and
		// an error is logged if it reports failure.
		if ("navto".equalsIgnoreCase(uri.getScheme())) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_navigationController.handleNavToUri(uri);
				}
			});
		} else if ("goto".equalsIgnoreCase(uri.getScheme())) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_navigationController.handleGoToUri(uri);
				}
			});
		} else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
			_navigationController.handleUri(uri, true);
		} else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", urlStr);
		}
	}

	@JavascriptInterface
	public void jsEvent(String type, int x, int y, int offsetX, int offsetY, boolean passedToJava) {

		DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s",
			type, x, y, passedToJava);

		_handler.onJSEvent(type, x, y, offsetX, offsetY, passedToJava);
	}

	@JavascriptInterface
	public boolean api15CanScroll(int x, int y, int deltaX, int deltaY) {
		// The handler's answer is returned to the calling script as a boolean.
		return _handler.canScroll(x,y,deltaX,deltaY);
	}
}
