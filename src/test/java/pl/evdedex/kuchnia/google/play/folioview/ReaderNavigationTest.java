/*
 * Exercises the reader's navigation on the "kuchnia-wiosna" folio with simulated touches from a
 * Finger bound to the reader. Taps toggle the action bar that serves as the HUD. An edge drag
 * opens the left drawer, whose contents list jumps to the second article. Back first undoes that
 * jump and only then finishes the reader.
 */
package pl.evdedex.kuchnia.google.play.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.evdedex.kuchnia.google.play.folioview.toc.TocListView;
import pl.evdedex.kuchnia.google.play.folioview.view.FolioDrawerLayout;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.StartApp;
import stubs.servers.LocalServers;

/**
 * In the reading screen a tap on the page shows the HUD with the folio's titles and another hides
 * it; a swipe from the screen's edge opens the table of contents, which lists the articles and
 * jumps to one; Back returns to the article read before, then leaves the reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderNavigationTest {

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
    public void hudTableOfContentsAndBack() throws Exception {
        LibraryScreen library = new LibraryScreen();
        Folio folio = library.folio("kuchnia-wiosna");
        FolioActivity reader = library.openReader(folio);
        View screen = reader.getWindow().getDecorView();
        Finger finger = new Finger(reader);
        int width = screen.getWidth();
        int middle = screen.getHeight() / 2;

        // The starting visibility is read rather than assumed, so the test checks that each tap
        // toggles it whatever state the reader opens in.
        boolean hudShown = reader.getActionBar().isShowing();
        // The tap lands 4 px from the right edge at mid-height, on the page and away from the left
        // edge that the drawer drag uses below.
        finger.tapAt(width - 4, middle);
        assertEquals(!hudShown, reader.getActionBar().isShowing());
        finger.tapAt(width - 4, middle);
        assertEquals(hudShown, reader.getActionBar().isShowing());

        // The drag starts 10 px from the left edge and ends at 80% of the width, which is enough
        // to pull the left drawer open.
        finger.drag(10, middle, width * 0.8f, middle);
        assertTrue(LibraryScreen.views(screen, FolioDrawerLayout.class).get(0).isDrawerOpen(Gravity.LEFT));
        ListView toc = LibraryScreen.views(screen, TocListView.class).get(0);
        // The contents hold exactly two entries, one for each article in this folio.
        assertEquals(2, toc.getAdapter().getCount());
        toc.performItemClick(toc.getAdapter().getView(1, null, toc), 1, toc.getAdapter().getItemId(1));
        StartApp.runUntilSettled(screen);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());

        // The first Back returns to article 0 and leaves the reader open. The second, with no
        // earlier article to return to, finishes the reader.
        reader.onBackPressed();
        StartApp.runUntilSettled(screen);
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }
}
