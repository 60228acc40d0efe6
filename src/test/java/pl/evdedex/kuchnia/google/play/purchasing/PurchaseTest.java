/*
 * Taps the same paid folio twice against IInAppBillingService.Stub: first while its product is
 * unpaid, then after setPaid marks it paid for this package. Between the two taps, the test waits
 * for the folio's operation to end and checks that no entitlement or receipt appeared, so the
 * second tap starts from an untouched folio. The servers stop and the billing stub is reset after
 * each test.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.servers.LocalServers;

/**
 * A tap on a paid folio's cover runs the store's purchase: the unpaid store cancels it and nothing
 * changes; once the store says the product is paid, its receipt is registered, the folio is
 * entitled and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private LocalServers _servers;

    @Before
    public void startServers() throws Exception {
        _servers = LocalServers.start();
    }

    @After
    public void stopServers() {
        _servers.stop();
        IInAppBillingService.Stub.reset();
    }

    @Test
    public void paidPurchaseRegistersTheReceiptAndDownloads() throws Exception {
        LibraryScreen screen = new LibraryScreen();
        final Folio folio = screen.folio("kuchnia-jesien");
        assertTrue(folio.canPurchase());

        screen.cover("kuchnia-jesien").performClick();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return folio.getCurrentStateChangingOperation() == null;
            }
        });
        // The operation can end before the cancellation is fully handled, so the sleep and idle
        // let queued work finish before the checks.
        Thread.sleep(300);
        LibraryScreen.idle();
        assertNull(folio.getEntitlementType());
        assertTrue(_servers.entitlement.getReceipts().isEmpty());

        // setPaid is keyed by package name and product ID, so it is given the activity's own
        // package.
        IInAppBillingService.Stub.setPaid(screen.activity.getPackageName(), "pl.evdedex.kuchnia.jesien");
        screen.cover("kuchnia-jesien").performClick();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                // The wait also needs isInstalled, because the folio is entitled before its
                // download ends.
                return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
            }
        });
        assertEquals("receipt", folio.getEntitlementType());
        assertEquals(1, _servers.entitlement.getReceipts().size());
    }
}
