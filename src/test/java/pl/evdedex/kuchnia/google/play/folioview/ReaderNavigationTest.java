package pl.evdedex.kuchnia.google.play.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import pl.evdedex.kuchnia.google.play.folioview.toc.TocListView;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.StartApp;
import stubs.servers.LocalServers;

/**
 * In the reading screen a tap on the page shows the HUD with the folio's titles and another hides
 * it; the table of contents lists the articles and jumps to one; Back returns to the article read
 * before, then leaves the reader.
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

        boolean hudShown = reader.getActionBar().isShowing();
        tap(reader, screen.getWidth() - 4, screen.getHeight() / 2);
        assertEquals(!hudShown, reader.getActionBar().isShowing());
        tap(reader, screen.getWidth() - 4, screen.getHeight() / 2);
        assertEquals(hudShown, reader.getActionBar().isShowing());

        ListView toc = LibraryScreen.views(screen, TocListView.class).get(0);
        assertEquals(2, toc.getAdapter().getCount());
        toc.performItemClick(toc.getAdapter().getView(1, null, toc), 1, toc.getAdapter().getItemId(1));
        StartApp.runUntilSettled(screen);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());

        reader.onBackPressed();
        StartApp.runUntilSettled(screen);
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    private static void tap(FolioActivity reader, float x, float y) {
        long now = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
