/*
 * Downloads "kuchnia-wiosna", opens it from its cover, and checks the reader's initial state: both
 * articles are present and the first page is in view and fully ready. It then uses simulated
 * touches to swipe between the two articles. Last, it double-taps to zoom the first page and
 * checks that a sideways drag pans the zoomed page instead of turning the folio. The intent
 * captured from the library is what starts the reader, so the folio id travels through its
 * "folioId" extra.
 */
package pl.evdedex.kuchnia.google.play.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import pl.evdedex.kuchnia.google.play.content.AssetView;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.folioview.view.ArticleView;
import pl.evdedex.kuchnia.google.play.folioview.view.ScrollView2D;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.StartApp;
import stubs.servers.LocalServers;

/**
 * A downloaded folio opens from its cover in the reading screen, with its articles side by side
 * and the page in view drawn; a swipe turns to the next article and back, and on a zoomed page a
 * sideways drag pans the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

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
    public void installedFolioOpensFromItsCover() throws Exception {
        LibraryScreen library = new LibraryScreen();
        Folio folio = library.folio("kuchnia-wiosna");
        // The folio is installed before the cover is clicked, so the click opens the reader
        // instead of starting a download.
        library.download(folio);
        library.cover("kuchnia-wiosna").performClick();
        Intent opened = Shadows.shadowOf(library.activity).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("kuchnia-wiosna", opened.getStringExtra("folioId"));

        // The captured intent is passed to the built activity, so the reader receives the folioId
        // extra checked above.
        FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, opened).setup().get();
        StartApp.runUntilSettled(reader.getWindow().getDecorView());
        List<ArticleView> articles = LibraryScreen.views(reader.getWindow().getDecorView(), ArticleView.class);
        assertEquals(2, articles.size());
        assertTrue(folio.getArticles().get(0).isArticleManifestLoaded());
        // This checks the first asset view of the first article, the page shown when the reader
        // opens.
        IContentLifecycle pageInView = LibraryScreen.views(articles.get(0), AssetView.class).get(0).getLifecycleDelegate();
        assertEquals(IContentLifecycle.LifecycleState.IN_VIEW, pageInView.getLifecycleState());
        assertEquals(IContentLifecycle.ReadyState.FULL, pageInView.getReadyState());

        // a swipe across the page turns to the last article, and one back returns; the reading
        // position follows
        Finger finger = new Finger(reader);
        int width = reader.getWindow().getDecorView().getWidth();
        int middle = reader.getWindow().getDecorView().getHeight() / 2;
        // A drag from 90% to 10% of the width moves to article 1, and the reverse drag returns to
        // article 0.
        finger.drag(width * 0.9f, middle, width * 0.1f, middle);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        finger.drag(width * 0.1f, middle, width * 0.9f, middle);
        assertEquals(0, folio.getScrollPosition().getFocusIndex());

        // a double tap zooms the page; a sideways drag then pans it instead of turning the folio
        ScrollView2D cover = LibraryScreen.views(articles.get(0), ScrollView2D.class).get(0);
        // The zoom is checked through the content view's scaleX rather than the scroll view.
        // frames(20) runs before that read.
        finger.doubleTapAt(width / 2f, middle);
        finger.frames(20);
        assertTrue(cover.getContentView().getScaleX() > 1f);
        // This is a leftward drag across 40% of the width. On the zoomed page it raises the scroll
        // view's scrollX, while the folio stays on article 0.
        finger.drag(width * 0.7f, middle, width * 0.3f, middle);
        assertTrue(cover.getScrollX() > 0);
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
    }
}
