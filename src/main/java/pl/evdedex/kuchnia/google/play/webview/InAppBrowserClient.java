package pl.evdedex.kuchnia.google.play.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every navigation inside the same WebView.
 */
public class InAppBrowserClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading here and returning true keeps every link inside this WebView.
		view.loadUrl(url);
		return true;
	}
}
