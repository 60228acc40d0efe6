/*
 * Checks that a cover the grid detaches while scrolling, then brings back, still downloads its
 * folio when tapped. Setup writes nine extra folios into the test's own content so that the grid
 * is longer than the window. The test drags with Finger to the end of the grid and pulls the top
 * row back into view. It then pushes that row out, checks its cover left the window, brings it
 * back and checks the same cover is found by id. Finally it downloads that cover's folio.
 */
package pl.evdedex.kuchnia.google.play.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.kuchnia.google.play.folioview.Finger;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.servers.LocalServers;

/** A cover scrolled out of the library's view and back still answers a tap: its folio downloads. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScrollTest {

    private LocalServers _servers;

    @Before
    public void startServers() throws Exception {
        SampleContent content = new SampleContent();
        // Nine copies of kuchnia-wiosna; each gets its own issueId and folioNumber, so the library
        // treats them as distinct folios.
        for (int i = 1; i <= 9; i++) {
            content.addFolio("kuchnia-wiosna", "kuchnia-" + i, "issueId", "kuchnia-" + i + "-issue", "folioNumber", "Numer " + i);
        }
        // The servers serve the test's edited folder rather than the shared sample content.
        _servers = LocalServers.start(content.folder);
    }

    @After
    public void stopServers() {
        _servers.stop();
    }

    @Test
    public void coverScrolledAwayAndBackDownloads() throws Exception {
        LibraryScreen screen = new LibraryScreen();
        View window = screen.activity.getWindow().getDecorView();
        Finger finger = new Finger(screen.activity);
        ListView grid = LibraryScreen.views(window, CoverGridView.class).get(0);
        // Drags run down the middle of the window so the finger always lands on the grid.
        float x = window.getWidth() / 2f;
        // to the end of the library, then back a little, so that the top row leaves the window on
        // the way to the end again without another row taking its view
        for (int i = 0; i < 10 && grid.canScrollList(1); i++) {
            // Each drag moves the content 300 px toward the end; at most ten drags, stopping once
            // canScrollList(1) reports the end.
            finger.drag(x, 400, x, 100);
        }
        // Dragging down by 150 px brings the top row back into the window.
        finger.dragAndHold(x, 150, x, 300);
        // The cover is taken from the grid's first child, which is the topmost row on screen.
        CoverView cover = LibraryScreen.views(grid.getChildAt(0), CoverView.class).get(0);
        Folio folio = LibraryScreen.folioOf(cover);
        // Dragging up by 150 px pushes that row out again; being near the end, no new row needs
        // its view.
        finger.dragAndHold(x, 300, x, 150);
        assertFalse(cover.isAttachedToWindow());
        finger.dragAndHold(x, 150, x, 300);
        // An identity comparison: the cover found by id is the very object that left, reattached
        // and still holding its folio.
        assertTrue(cover == screen.cover(folio.getId()));

        screen.download(folio);
        assertTrue(folio.isInstalled());
    }
}
