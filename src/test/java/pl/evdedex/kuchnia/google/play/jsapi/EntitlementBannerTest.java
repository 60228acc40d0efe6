/*
 * Supplies a banner page as an asset, builds the library screen, and checks that the
 * EntitlementBannerView shows it while the user is signed out. The test then takes the
 * JsApiMediator that is registered as the banner's JavaScript interface. It feeds the mediator
 * messages as if they came from the page: bridge setup, API readiness, and a sign-in transaction
 * that is started. Finally it waits until the library model reports the user as signed in and the
 * banner is gone.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.library.EntitlementBannerView;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import stubs.servers.LocalServers;

/**
 * A publisher's banner page heads the native library while signed out; signing in through the
 * banner's bridge hides it, as AutoHideEntitlementBanner asks.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementBannerTest {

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
    public void bannerShowsSignedOutAndHidesAfterSignInFromItsPage() throws Exception {
        // The page is supplied before the screen is built, so the banner finds the asset when it
        // loads.
        PublisherPages.supply("banner/index.html");
        LibraryScreen screen = new LibraryScreen();
        final EntitlementBannerView banner = LibraryScreen.views(screen.activity.getWindow().getDecorView(), EntitlementBannerView.class).get(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("file:///android_asset/banner/index.html", shadowOf(banner).getLastLoadedUrl());

        // The object registered under this name receives the page's messages, so calling out on it
        // stands in for the page's script.
        JsApiMediator bridge = (JsApiMediator) shadowOf(banner).getJavascriptInterface("_adobedps_native_bridge");
        // A single JSON array batches three events in order: the bridge is set up, the API is
        // declared ready, then a sign-in transaction with id s1 is added and its start method is
        // called.
        bridge.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}},"
                + "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"banner\"}},"
                + "{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":["
                + "{\"action\":\"add\",\"path\":\"transactionManager._allTransactions\",\"data\":{\"type\":\"UserSigninTransaction\","
                + "\"id\":\"s1\",\"username\":\"reader@example.com\",\"password\":\"kuchnia\"}},"
                + "{\"action\":\"call\",\"path\":\"transactionManager._allTransactions['s1']\",\"data\":{\"method\":\"start\"}}]}}]");
        final LibraryModel library = screen.libraryModel();
        // The wait needs both conditions at once, so a sign-in that leaves the banner showing
        // still fails by timing out.
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return library.isSignedIn() && banner.getVisibility() == View.GONE;
            }
        });
    }
}
