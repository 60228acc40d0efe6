/*
 * Loads a library page from supplied assets in LibraryActivity and drives it through the
 * JsApiMediator that is registered as the page's JavaScript interface. The native side answers by
 * loading javascript: URLs into the WebView, and the test reads them back through
 * getLastLoadedUrl. In order, the test sets up the bridge, updates the library, and reads the
 * initialize call. It then downloads a folio, asks whether a mailto link can be opened, opens
 * sign-in and settings, and opens a link in WebViewActivity. Messages go in through out, and each
 * one is wrapped in a LibraryAPIActions event by actions.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.HtmlLibraryFragment;
import pl.evdedex.kuchnia.google.play.LibraryActivity;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.WebViewActivity;
import pl.evdedex.kuchnia.google.play.library.HtmlLibraryView;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.settings.SettingsActivity;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.StartApp;
import stubs.servers.LocalServers;

/**
 * With a publisher's library page, the page lists the folios through libraryService, downloads
 * one through a transaction, asks configurationService, opens sign-in and settings, and opens a
 * link in the in-app browser through dialogService.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlLibraryTest {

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
    public void pageListsDownloadsAndOpensLinks() throws Exception {
        PublisherPages.supply("library/index.html");
        // The device is prepared before the activity is built.
        StartApp.prepareDevice();
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        StartApp.runUntilSettled(activity.getWindow().getDecorView());
        // Because a library page was supplied, the activity hosts the HTML library fragment under
        // this tag.
        assertTrue(activity.getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof HtmlLibraryFragment);

        WebView page = LibraryScreen.views(activity.getWindow().getDecorView(), HtmlLibraryView.class).get(0);
        assertEquals("file:///android_asset/library/index.html", shadowOf(page).getLastLoadedUrl());
        JsApiMediator bridge = (JsApiMediator) shadowOf(page).getJavascriptInterface("_adobedps_native_bridge");

        // The bridge-initialized event is sent before readiness.
        bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}}");
        String ready = "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"page\"}}";
        bridge.out(ready);
        // Before any library update, the reply to readiness carries an empty folioMap.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"folioMap\":[]"));

        // A LibraryUpdateTransaction with id u1 is added and then started. The wait below ends
        // once three folios are listed and no operation is still running.
        bridge.out(actions("{\"action\":\"add\",\"path\":\"transactionManager._allTransactions\","
                + "\"data\":{\"type\":\"LibraryUpdateTransaction\",\"id\":\"u1\"}},"
                + "{\"action\":\"call\",\"path\":\"transactionManager._allTransactions['u1']\",\"data\":{\"method\":\"start\"}}"));
        final LibraryModel library = libraryModel(bridge);
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return library.getFolios().size() == 3 && library.getCurrentStateChangingOperation() == null;
            }
        });
        // Readiness is sent again so that the reply now lists the updated folios. The reply is a
        // javascript: call to the bridge's input with an array that ends in '_initialize'.
        bridge.out(ready);
        String initialize = shadowOf(page).getLastLoadedUrl();
        assertTrue(initialize, initialize.startsWith("javascript:adobeDPS.bridge.input(["));
        assertTrue(initialize.endsWith(",'_initialize')"));
        for (String folio : new String[] {"kuchnia-wiosna", "kuchnia-lato", "kuchnia-jesien"}) {
            assertTrue(initialize, initialize.contains("\"" + folio + "\""));
        }

        // A DownloadTransaction with id t1 targets "kuchnia-wiosna", and the test waits for that
        // folio to be installed and idle.
        bridge.out(actions("{\"action\":\"add\",\"path\":\"transactionManager._allTransactions\","
                + "\"data\":{\"type\":\"DownloadTransaction\",\"id\":\"t1\",\"folio\":\"kuchnia-wiosna\"}},"
                + "{\"action\":\"call\",\"path\":\"transactionManager._allTransactions['t1']\",\"data\":{\"method\":\"start\"}}"));
        final Folio folio = library.getFolios().get("kuchnia-wiosna");
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
            }
        });

        // The reply echoes callbackId c1, so the page can match it to its request; here the mailto
        // link is reported as unable to be opened.
        bridge.out(actions("{\"action\":\"call\",\"path\":\"configurationService\",\"data\":{\"method\":\"canOpenURL\","
                + "\"url\":\"mailto:redakcja@example.com\",\"callbackId\":\"c1\"}}"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"callbackId\":\"c1\",\"urlCanBeOpened\":false"));
        bridge.out(actions("{\"action\":\"call\",\"path\":\"authenticationService\",\"data\":{\"method\":\"displaySignIn\"}}"));
        // Idling lets the sign-in dialog fragment be added before it is looked up by its tag.
        LibraryScreen.idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("authDialog") != null);
        bridge.out(actions("{\"action\":\"call\",\"path\":\"settingsService\",\"data\":{\"method\":\"displaySettingsDialog\"}}"));
        // The settings screen is started as a new activity, so it is read from the application's
        // queue of started activities.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        bridge.out(actions("{\"action\":\"call\",\"path\":\"dialogService\","
                + "\"data\":{\"method\":\"open\",\"url\":\"http://127.0.0.1:8181/privacy.html\"}}"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The reader is built from the captured intent, so the URL it carries is the one the
        // WebView loads.
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        WebView webView = (WebView) browser.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:8181/privacy.html", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Reflection reads the private _libraryModel field from the libraryService entry in the
     * mediator's _services. Renaming that field makes getDeclaredField throw NoSuchFieldException.
     */
    private static LibraryModel libraryModel(JsApiMediator bridge) throws Exception {
        java.lang.reflect.Field field = LibraryApi.class.getDeclaredField("_libraryModel");
        field.setAccessible(true);
        return (LibraryModel) field.get(bridge._services.get("libraryService"));
    }

    /**
     * Wraps comma-separated action objects into one event; actions("{a},{b}") yields
     * {"event":{"type":"LibraryAPIActions","actions":[{a},{b}]}}.
     */
    private static String actions(String actions) {
        return "{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[" + actions + "]}}";
    }
}
