/*
 * Adds a folio, kuchnia-zima, with its own date, product ID and issue ID to the sample content,
 * and serves that content from the local servers. After each test the servers stop and the Amazon
 * PurchasingManager stub is reset. The test first checks that the subscribe item is absent on the
 * default store. It then switches to Amazon with useAmazonStore, rebuilds the options menu, and
 * taps subscribe twice: once unpaid, and once after setPaid for a subscription SKU.
 * AmazonStoreTest also calls useAmazonStore, which reaches the library fragment's private state
 * through the reflective field helper.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.library.SampleContent;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.servers.LocalServers;

/**
 * A build for the Amazon store with a default subscription offers subscribe in the library menu;
 * the unpaid store refuses, so nothing is subscribed or entitled and no receipt is sent; once the
 * store's user pays, the subscription's receipt is registered, the library is subscribed and the
 * paid folio of the subscription's period downloads, while an older paid folio stays for sale.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    private LocalServers _servers;

    @Before
    public void startServers() throws Exception {
        SampleContent content = new SampleContent();
        // Next week's issue, on the server ahead of its date.
        String nextWeek = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(System.currentTimeMillis() + 7 * 86400000L));
        content.addFolio("kuchnia-jesien", "kuchnia-zima", "date", nextWeek, "productId", "pl.evdedex.kuchnia.zima",
                "issueId", "kuchnia-zima-issue", "folioNumber", "Zima 2026");
        _servers = LocalServers.start(content.folder);
    }

    @After
    public void stopServers() {
        _servers.stop();
        PurchasingManager.reset();
    }

    @Test
    public void subscribeFromTheMenuOnTheAmazonStore() throws Exception {
        final LibraryScreen screen = new LibraryScreen();
        // On the default store the menu has no subscribe item at all, so findItem gives null
        // rather than a hidden item.
        assertNull(Shadows.shadowOf(screen.activity).getOptionsMenu().findItem(R.id.menu_item_subscribe));

        useAmazonStore(screen);
        // The menu is rebuilt so it reflects the Amazon settings just put in place; idle lets that
        // rebuild run.
        screen.activity.invalidateOptionsMenu();
        LibraryScreen.idle();
        assertTrue(Shadows.shadowOf(screen.activity).getOptionsMenu().findItem(R.id.menu_item_subscribe).isVisible());
        Shadows.shadowOf(screen.activity).clickMenuItem(R.id.menu_item_subscribe);
        // The refused purchase starts no folio operation to wait on, so the test sleeps and idles
        // until it is handled.
        Thread.sleep(500);
        LibraryScreen.idle();
        assertFalse(screen.libraryModel().isCurrentlySubscribed());
        assertTrue(screen.libraryModel().getSubscriptions().isEmpty());
        assertTrue(_servers.entitlement.getReceipts().isEmpty());
        assertNull(screen.libraryModel().getFolios().get("kuchnia-zima").getEntitlementType());

        // setPaid signs in czytelnik and makes a purchase of this SKU succeed, with a receipt
        // whose subscription period starts now and has no end.
        PurchasingManager.setPaid("czytelnik", "pl.evdedex.kuchnia.prenumerata", Item.ItemType.SUBSCRIPTION);
        Shadows.shadowOf(screen.activity).clickMenuItem(R.id.menu_item_subscribe);
        // kuchnia-zima is the folio dated next week, inside the period that starts now; the wait
        // holds until the library is subscribed and that folio is also entitled.
        final Folio covered = screen.libraryModel().getFolios().get("kuchnia-zima");
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen.libraryModel().isCurrentlySubscribed() && covered.getEntitlementType() != null;
            }
        });
        assertEquals(1, screen.libraryModel().getSubscriptions().size());
        assertEquals(1, _servers.entitlement.getReceipts().size());
        assertEquals("subscription", covered.getEntitlementType());
        screen.download(covered);
        // kuchnia-jesien is not covered by the subscription that started now, so it has no
        // entitlement and can still be bought.
        Folio older = screen.folio("kuchnia-jesien");
        assertNull(older.getEntitlementType());
        assertTrue(older.canPurchase());
    }

    /** The library as a build for the Amazon store, with a default subscription. */
    static void useAmazonStore(LibraryScreen screen) throws Exception {
        // The settings map and the purchasing factory are private fields of the library fragment,
        // so they are read by reflection through field.
        Fragment library = screen.activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) field(field(library, "_settingsService"), "_settings");
        // Marketplace selects the store. DefaultSubscription names the SKU that the subscribe item
        // buys, and it must match the SKU the test later passes to setPaid.
        settings.put("Marketplace", "Amazon");
        settings.put("Marketplace/Amazon/DefaultSubscription", "pl.evdedex.kuchnia.prenumerata");
        PurchasingServiceFactory factory = (PurchasingServiceFactory) field(library, "_purchasingServiceFactory");
        // The factory keeps the service it chose in enabledPurchasingService; setting that to null
        // makes the next getPurchasingService choose again from the changed settings, as the
        // assertion below checks.
        Field chosen = PurchasingServiceFactory.class.getDeclaredField("enabledPurchasingService");
        chosen.setAccessible(true);
        chosen.set(factory, null);
        assertTrue(factory.getPurchasingService() instanceof AmazonPurchasingService);
    }

    /**
     * Looks the field up on the object's class and then on each superclass in turn, so private
     * fields inherited from a parent class are found too. A name declared nowhere ends in a
     * NullPointerException once the walk passes Object.
     */
    private static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }
}
