/*
 * Opens the "kuchnia-lato" folio in the reader, jumps to its second article through the table of
 * contents, and checks that the article's first asset view is fully ready and paints visible
 * pixels. Local servers are started before the test and stopped after it, so the library and
 * reader load their content from them. Control runs from the library screen to the reader, then
 * through a contents click and a settle, and ends by rendering the page into a bitmap.
 */
package pl.evdedex.kuchnia.google.play.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import pl.evdedex.kuchnia.google.play.content.AssetView;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.folioview.toc.TocListView;
import pl.evdedex.kuchnia.google.play.folioview.view.ArticleView;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.StartApp;
import stubs.servers.LocalServers;

/** The summer issue's supplement is a PDF page; reached from the contents, it is drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfPageTest {

    /**
     * Servers the library and reader fetch content from. They are created fresh for each test and
     * stopped after it, so no download state carries over between tests.
     */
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
    public void pdfPageIsDrawn() throws Exception {
        LibraryScreen library = new LibraryScreen();
        Folio folio = library.folio("kuchnia-lato");
        FolioActivity reader = library.openReader(folio);
        View screen = reader.getWindow().getDecorView();

        ListView toc = LibraryScreen.views(screen, TocListView.class).get(0);
        // performItemClick needs a row view, so getView(1, null, toc) builds a fresh one. Position
        // 1 and its item id select the second contents entry, which is the supplement.
        toc.performItemClick(toc.getAdapter().getView(1, null, toc), 1, toc.getAdapter().getItemId(1));
        // Settling runs pending work until the reader stops changing, so the focus index checked
        // next reflects the click.
        StartApp.runUntilSettled(screen);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());

        // Index 1 takes the second ArticleView, which pairs with the focus index 1 asserted just
        // above.
        ArticleView supplement = LibraryScreen.views(screen, ArticleView.class).get(1);
        AssetView page = LibraryScreen.views(supplement, AssetView.class).get(0);
        assertEquals(IContentLifecycle.ReadyState.FULL, page.getLifecycleDelegate().getReadyState());
        // The bitmap matches the view's size, so the pixel sampled below is the view's centre; for
        // a 600x800 view that is (300, 400). Native graphics mode makes the drawing produce real
        // pixels.
        Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(drawn));
        int centre = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
        // A transparent pixel would mean nothing was drawn, and a white one would mean only a
        // blank background, so the centre must differ from both.
        assertNotEquals(Color.TRANSPARENT, centre);
        assertNotEquals(Color.WHITE, centre);
    }
}
