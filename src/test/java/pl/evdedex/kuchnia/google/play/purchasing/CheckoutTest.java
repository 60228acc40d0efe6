/*
 * Drives a Google Play purchase through the purchase screen. IInAppBillingService.Stub is told to
 * pay at checkout for the folio's product, and the cover tap makes the library start an intent
 * sender for a result. The test then answers that request itself, with RESULT_OK and the stub's
 * checkout result. The local servers start before each test and stop after it, and the billing
 * stub is reset so its paid products do not carry over.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.servers.LocalServers;

/**
 * A tap on a paid folio's cover opens the store's purchase screen from the library; once the reader
 * has paid there, the screen's answer comes back to the library, the receipt in it is registered
 * and the folio downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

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
    public void paymentOnThePurchaseScreenRegistersTheReceiptAndDownloads() throws Exception {
        final LibraryScreen screen = new LibraryScreen();
        final Folio folio = screen.folio("kuchnia-jesien");
        IInAppBillingService.Stub.payAtCheckout("pl.evdedex.kuchnia.jesien");

        screen.cover("kuchnia-jesien").performClick();
        // The click does not start the request synchronously, so the test polls until the activity
        // has recorded a startIntentSenderForResult call.
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(screen.activity).getLastIntentSenderRequest() != null;
            }
        });
        ShadowActivity.IntentSenderRequest purchaseScreen = Shadows.shadowOf(screen.activity).getLastIntentSenderRequest();
        assertNotNull(purchaseScreen.intentSender);
        // The recorded requestCode is passed back unchanged, as the store's screen would return
        // it, so the answer reaches the library's handler for that request.
        Shadows.shadowOf(screen.activity).callOnActivityResult(purchaseScreen.requestCode, Activity.RESULT_OK,
                IInAppBillingService.Stub.checkoutResult(screen.activity.getPackageName(), "pl.evdedex.kuchnia.jesien"));
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting only for the entitlement would be too early; the folio must also be
                // installed and idle before the checks.
                return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
            }
        });
        assertEquals("receipt", folio.getEntitlementType());
        assertEquals(1, _servers.entitlement.getReceipts().size());
    }
}
