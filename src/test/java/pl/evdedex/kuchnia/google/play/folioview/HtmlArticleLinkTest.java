/*
 * Opens the sample folio's reader and drives the cover's HtmlAssetView by calling its
 * WebViewClient and JavaScript interface by hand, since the shadow web view runs no page script.
 * The test checks that page finish injects the scripts. It also checks that bridge messages to the
 * folio data service are answered through a loaded URL carrying their callback id, and that a
 * navto link moves the folio's focus.
 */
package pl.evdedex.kuchnia.google.play.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;


import pl.evdedex.kuchnia.google.play.content.HtmlAssetView;
import pl.evdedex.kuchnia.google.play.jsapi.JsApiMediator;
import pl.evdedex.kuchnia.google.play.jsapi.ReadingApiMediator;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.StartApp;
import stubs.servers.LocalServers;

/**
 * A web page of the cover article gets the bridge scripts once loaded, asks the folio data
 * service of the article after it (and of one past the end) through its trusted page bridge, and
 * its navto: link moves the reader to the article it names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlArticleLinkTest {

    /**
     * Started before and stopped after each test.
     */
    private LocalServers _servers;

    @Before
    public void startServers() throws Exception {
        _servers = LocalServers.start();
    }

    @After
    public void stopServers() {
        _servers.stop();
    }

    @Test
    public void navtoLinkMovesToItsArticle() throws Exception {
        LibraryScreen library = new LibraryScreen();
        Folio folio = library.folio("kuchnia-wiosna");
        FolioActivity reader = library.openReader(folio);

        // The first HtmlAssetView in the window is the cover's page.
        HtmlAssetView page = LibraryScreen.views(reader.getWindow().getDecorView(), HtmlAssetView.class).get(0);
        ShadowWebView webView = shadowOf(page);
        assertTrue(webView.getLastLoadedUrl(), webView.getLastLoadedUrl().endsWith("okladka/spis.html"));
        // Page start and finish are called by hand in this order, standing in for a real load.
        webView.getWebViewClient().onPageStarted(page, webView.getLastLoadedUrl(), null);
        webView.getWebViewClient().onPageFinished(page, webView.getLastLoadedUrl());
        // Finishing the page evaluated the injected script.
        assertTrue(webView.getLastEvaluatedJavascript().contains("openInNewWindow"));

        // The interface registered under this name must be the reading mediator.
        JsApiMediator bridge = (JsApiMediator) webView.getJavascriptInterface("_adobedps_native_bridge");
        assertTrue(bridge instanceof ReadingApiMediator);
        // These two events announce the bridge and the reading API as ready, as the page's script
        // would, before any call is made.
        bridge.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}},"
                + "{\"event\":{\"type\":\"ReadingAPIReady\",\"version\":\"2.0\",\"id\":\"spis\"}}]");
        // relativeIndex 1 asks about the article after the cover. The answer comes back as a
        // loaded URL, so the test reads it from the last loaded URL and finds the title and
        // callback id 7 there.
        bridge.out(folioData("{\"method\":\"getArticleMetaData\",\"relativeIndex\":1,\"callbackId\":7}"));
        String answer = webView.getLastLoadedUrl();
        assertTrue(answer, answer.contains("\"title\":\"Przepisy\"") && answer.contains("\"callbackId\":7"));
        bridge.out(folioData("{\"method\":\"getArticleMetaData\",\"relativeIndex\":2,\"callbackId\":8}"));
        answer = webView.getLastLoadedUrl();
        // relativeIndex 2 is past the end, so the answer still carries callback id 8 but no title.
        assertTrue(answer, answer.contains("\"callbackId\":8") && !answer.contains("\"title\""));

        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        // A true result means the client handles the navto link itself.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(page, "navto://przepisy"));
        StartApp.runUntilSettled(reader.getWindow().getDecorView());
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
    }

    /**
     * Wraps one folioDataService call in a ReadingAPIActions event, the message shape the bridge
     * receives from the page.
     */
    private static String folioData(String data) {
        return "{\"event\":{\"type\":\"ReadingAPIActions\",\"actions\":[{\"action\":\"call\","
                + "\"path\":\"folioDataService\",\"data\":" + data + "}]}}";
    }
}
