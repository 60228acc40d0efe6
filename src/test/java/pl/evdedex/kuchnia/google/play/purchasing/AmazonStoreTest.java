/*
 * Checks a paid folio on the Amazon store, with the local servers started before each test. After
 * each test the servers stop and the PurchasingManager stub is reset, so no paid SKU, signed-in
 * user or owned receipt carries into the next test. The test switches the library to Amazon
 * through SubscribeTest.useAmazonStore and cycles the activity. It then taps the folio's cover and
 * waits out the operation that the tap starts.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.StartApp;
import stubs.servers.LocalServers;

/**
 * On the Amazon store the library shows a paid folio with the store's price; the unpaid store
 * refuses its purchase and it stays for sale.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {

    private LocalServers _servers;

    @Before
    public void startServers() throws Exception {
        _servers = LocalServers.start();
    }

    @After
    public void stopServers() {
        _servers.stop();
        PurchasingManager.reset();
    }

    @Test
    public void paidFolioShowsTheStorePriceAndStaysForSaleUnpaid() throws Exception {
        LibraryScreen screen = new LibraryScreen();
        SubscribeTest.useAmazonStore(screen);
        // The pause and resume come after the store switch, so the resumed library works with the
        // Amazon service.
        screen.life.pause().resume();
        StartApp.runUntilSettled(screen.activity.getWindow().getDecorView());
        assertNotNull(screen.cover("kuchnia-jesien"));
        final Folio folio = screen.folio("kuchnia-jesien");
        assertEquals("9,99 zl", folio.getPrice());

        screen.cover("kuchnia-jesien").performClick();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return folio.getCurrentStateChangingOperation() == null;
            }
        });
        // The wait ends as soon as no operation is running, which can be before the refusal is
        // fully handled; the sleep and idle let that remaining work run before the checks.
        Thread.sleep(300);
        LibraryScreen.idle();
        assertNull(folio.getEntitlementType());
        assertTrue(folio.canPurchase());
        // No receipt reaches the entitlement server, because PurchasingManager.purchase returns
        // null for a SKU that was never set as paid.
        assertTrue(_servers.entitlement.getReceipts().isEmpty());
    }
}
