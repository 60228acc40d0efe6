/*
 * Builds WebViewActivity with a url extra and inspects its WebView through Robolectric's
 * ShadowWebView. It checks the first load, what the WebViewClient does with a followed link, and
 * how the WebChromeClient's progress callback updates the back button in the action bar's custom
 * view.
 */
package pl.evdedex.kuchnia.google.play.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.WebViewActivity;

/**
 * The in-app browser keeps links in its own view and drives it from the action bar: back once
 * there is history.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    @Test
    public void linksStayInsideAndButtonsDriveThePage() {
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1:8181/privacy.html");
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView page = (WebView) browser.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("http://127.0.0.1:8181/privacy.html", shadow.getLastLoadedUrl());

        // A true result means the client handled the link itself, here by loading it into the same
        // WebView, as the next check shows.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8181/terms.html"));
        assertEquals("http://127.0.0.1:8181/terms.html", shadow.getLastLoadedUrl());

        View bar = browser.getActionBar().getCustomView();
        // The history state is set before the progress callback runs, and that callback is what
        // refreshes the back button here.
        shadow.setCanGoBack(true);
        shadow.getWebChromeClient().onProgressChanged(page, 100);
        assertTrue(bar.findViewById(R.id.back).isEnabled());
        bar.findViewById(R.id.back).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
    }
}
