/*
 * Drives the library screen under Robolectric for tests: starting it, finding covers by folio id,
 * and running downloads, menus and the reader. Covers are matched by reading each CoverView's
 * private _folio field by reflection. The library model is read the same way from the fragment
 * tagged libraryFragmentTag. Time moves only through idle, which steps the main looper by 50 ms,
 * and through await, which repeats idle until a condition holds. Most helpers rely on await
 * because downloads finish asynchronously. openReader builds on download and on the intent that
 * the cover tap starts.
 */
package pl.evdedex.kuchnia.google.play.library;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.LibraryActivity;
import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.StartApp;

/**
 * The library screen as a test drives it: started on Wi-Fi, its covers found by folio id.
 */
public class LibraryScreen {

    /**
     * The started library activity; its decor view is the root that every cover search walks.
     */
    public final LibraryActivity activity;
    /** The library's lifecycle, for leaving it and coming back. */
    public final ActivityController<LibraryActivity> life;

    /**
     * prepareDevice runs before the activity is built so that setup already sees the prepared
     * device; runUntilSettled then lets startup work finish before a test looks for covers.
     */
    public LibraryScreen() throws InterruptedException {
        StartApp.prepareDevice();
        life = Robolectric.buildActivity(LibraryActivity.class).setup();
        activity = life.get();
        StartApp.runUntilSettled(activity.getWindow().getDecorView());
    }

    /**
     * Returns null rather than throwing when no cover on screen holds that folio; download polls
     * on this.
     */
    public CoverView cover(String folioId) {
        return findCover(activity.getWindow().getDecorView(), folioId);
    }

    /**
     * For an unknown id, cover gives null and folioOf(null) fails inside reflection, so the caller
     * gets an AssertionError rather than a null folio.
     */
    public Folio folio(String folioId) {
        return folioOf(cover(folioId));
    }

    /**
     * Reaches the fragment's private _libraryModel field by reflection; a renamed field throws
     * NoSuchFieldException, and a missing tag gives a NullPointerException.
     */
    public LibraryModel libraryModel() throws Exception {
        Object fragment = activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
        Field field = fragment.getClass().getDeclaredField("_libraryModel");
        field.setAccessible(true);
        return (LibraryModel) field.get(fragment);
    }

    /** Picks an item of the cover's overflow menu. */
    public void menuAction(String folioId, int itemId) {
        // The click opens the popup and the shadow hands back the latest one; the item is passed
        // straight to the cover's own click handler, and idle then runs the work it posts.
        CoverView cover = cover(folioId);
        cover.findViewById(R.id.overflow_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        cover.onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    /** Waits until the folio's cover shows, taps it and waits until the folio is installed. */
    public void download(final Folio folio) throws Exception {
        // The cover may not be on screen yet right after startup, so the tap waits for it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cover(folio.getId()) != null;
            }
        });
        // The cover is looked up again, since the await only tested that one exists.
        cover(folio.getId()).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Installed alone is not enough; the null operation means the download has
                // finished entirely.
                return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
            }
        });
    }

    public static Folio folioOf(CoverView cover) {
        try {
            // Any reflection failure becomes an AssertionError, so tests fail plainly instead of
            // declaring checked exceptions.
            Field field = CoverView.class.getDeclaredField("_folio");
            field.setAccessible(true);
            return (Folio) field.get(cover);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static CoverView findCover(View view, String folioId) {
        // Depth-first, so the first cover in tree order wins; covers that hold no folio yet are
        // skipped.
        for (CoverView cover : views(view, CoverView.class)) {
            Folio folio = folioOf(cover);
            if (folio != null && folioId.equals(folio.getId())) {
                return cover;
            }
        }
        return null;
    }

    /** The ids of the folios that have a cover on the screen. */
    public static java.util.Set<String> coveredFolios(View view) {
        // A sorted set, so two covers for the same folio count once and the ids print in order.
        java.util.Set<String> ids = new java.util.TreeSet<String>();
        for (CoverView cover : views(view, CoverView.class)) {
            if (folioOf(cover) != null) {
                ids.add(folioOf(cover).getId());
            }
        }
        return ids;
    }

    /** The views of this type at and below the given one, parents before their children. */
    public static <T> List<T> views(View view, Class<T> type) {
        // A pre-order walk: the view itself is tested first, then each child's subtree in child
        // order, so a parent always comes before its descendants.
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Downloads the folio, taps its cover and opens the reading screen that the tap starts. */
    /** The reader's lifecycle, once openReader has opened it. */
    public ActivityController<FolioActivity> readerLife;

    /**
     * download waits until the folio is installed, so the next cover tap starts the reading
     * screen. getNextStartedActivity takes that intent off the queue, and the reader is built from
     * it. readerLife is kept so tests can drive the reader's lifecycle later.
     */
    public FolioActivity openReader(Folio folio) throws Exception {
        download(folio);
        cover(folio.getId()).performClick();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        readerLife = Robolectric.buildActivity(FolioActivity.class, opened).setup();
        FolioActivity reader = readerLife.get();
        StartApp.runUntilSettled(reader.getWindow().getDecorView());
        return reader;
    }

    public static void idle() {
        // Advances the paused main looper's clock by 50 ms and runs every task due in that window.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall time, not looper time. Each round idles the looper and then sleeps
        // 50 ms so background threads can progress, which gives at most about 400 rounds. A
        // condition that already holds returns after one idle, without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    /** A browser on the device, for pages the app opens outside. */
    public static void installBrowser() throws Exception {
        // One filter takes VIEW intents for http and https links. Its copy adds the text/html
        // type, so view intents resolve to the browser with or without a MIME type.
        // addActivityIfNotPresent keeps a second call from registering it twice.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        IntentFilter pages = new IntentFilter(filter);
        pages.addDataType("text/html");
        ShadowPackageManager packageManager = Shadows.shadowOf(MainApplication.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, filter);
        packageManager.addIntentFilterForActivity(browser, pages);
    }
}
