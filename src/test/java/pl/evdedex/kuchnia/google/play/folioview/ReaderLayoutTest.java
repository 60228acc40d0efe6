/*
 * Builds a variant folio, "kuchnia-obie", by text edits to a copy of the sample content, and
 * serves that folder from the local servers. The variant allows both orientations, adds landscape
 * raster pages, lays the recipes out horizontally and places them in a second section. The test
 * slows part downloads so the reader opens before the recipes arrive. It then checks that the
 * contents lead to a placeholder, waits for the install, and swipes within the recipes. Finally it
 * rotates the device through the kept ActivityController and checks that the position survives and
 * the pages come out wider than tall.
 */
package pl.evdedex.kuchnia.google.play.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.folioview.toc.TocListView;
import pl.evdedex.kuchnia.google.play.folioview.view.ArticleInfoView;
import pl.evdedex.kuchnia.google.play.folioview.view.ArticleView;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.library.SampleContent;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.StartApp;
import stubs.servers.LocalServers;

/**
 * A folio made for both orientations, whose recipes lie side by side, opened while its recipes
 * still download: the contents lead to the recipes' placeholder; once downloaded, a swipe pages
 * through the recipes, and turning the device lays the reader out again on the same page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderLayoutTest {

    /**
     * A raster asset whose 1024x768 rendition is wider than tall. It is spliced in just before a
     * manifest's closing assets tag.
     */
    private static final String LANDSCAPE_PAGE = "<asset landscape=\"true\"><assetRendition role=\"content\" type=\"raster\" source=\"page1.png\" width=\"1024\" height=\"768\"/></asset>";

    private LocalServers _servers;

    @Before
    public void startServers() throws Exception {
        SampleContent content = new SampleContent();
        content.addFolio("kuchnia-wiosna", "kuchnia-obie", "orientation", "always", "issueId", "kuchnia-obie-issue",
                "date", "2026-11-01T00:00:00+0000");
        // All three manifests, for the folio, the cover and the recipes, are switched from
        // portrait to always. This lets each level lay out in either orientation.
        for (String file : new String[] {"v1/Folio.xml", "v1/okladka/Folio.xml", "v1/przepisy/Folio.xml"}) {
            content.replace("kuchnia-obie", file, "orientation=\"portrait\"", "orientation=\"always\"");
        }
        content.replace("kuchnia-obie", "v1/okladka/Folio.xml", "</assets>", LANDSCAPE_PAGE + "</assets>");
        // The recipes get two pages, so a swipe inside them has a second page to reach; that page
        // is focus index 1 in the recipes below.
        content.replace("kuchnia-obie", "v1/przepisy/Folio.xml", "</assets>", LANDSCAPE_PAGE + LANDSCAPE_PAGE + "</assets>");
        // A horizontal layout puts the recipe pages side by side, which the sideways swipe later
        // relies on.
        content.replace("kuchnia-obie", "v1/przepisy/Folio.xml", "layout=\"vertical\"", "layout=\"horizontal\"");
        // the recipes come in a second section, after the cover
        content.replace("kuchnia-obie", "v1/parts.properties", "przepisy.index=1", "przepisy.index=1\nprzepisy.section=druga");
        // The servers serve the edited folder, so every replacement above must run before this
        // call.
        _servers = LocalServers.start(content.folder);
    }

    @After
    public void stopServers() {
        _servers.stop();
    }

    @Test
    public void placeholderSideBySidePagesAndRotation() throws Exception {
        // A 3000 ms delay on each part keeps the recipes downloading while the reader opens, which
        // is what makes the placeholder visible.
        _servers.distribution.setPartDelayMillis(3000);
        final LibraryScreen library = new LibraryScreen();
        final Folio folio = library.folio("kuchnia-obie");
        // The first click starts the download. Once the folio is viewable, the second click opens
        // the reader, and the intent it started is read back from the shadow.
        library.cover("kuchnia-obie").performClick();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return folio.isViewable();
            }
        });
        library.cover("kuchnia-obie").performClick();
        Intent opened = Shadows.shadowOf(library.activity).getNextStartedActivity();
        // The controller is kept rather than only its activity, because configurationChange below
        // needs it to recreate the reader.
        ActivityController<FolioActivity> life = Robolectric.buildActivity(FolioActivity.class, opened).setup();
        FolioActivity reader = life.get();
        View screen = reader.getWindow().getDecorView();
        Article recipes = folio.getArticles().get(1);
        // The recipes' manifest is not loaded yet, which confirms the download delay is still
        // holding them back.
        assertFalse(recipes.isArticleManifestLoaded());

        ListView toc = LibraryScreen.views(screen, TocListView.class).get(0);
        toc.performItemClick(toc.getAdapter().getView(1, null, toc), 1, toc.getAdapter().getItemId(1));
        LibraryScreen.idle();
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        // An ArticleInfoView appears in place of the recipes while they have not downloaded.
        assertFalse(LibraryScreen.views(screen, ArticleInfoView.class).isEmpty());

        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                // The test waits for both conditions together, so every part is installed and no
                // operation is still writing before it swipes.
                return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
            }
        });
        StartApp.runUntilSettled(screen);
        Finger finger = new Finger(reader);
        int width = screen.getWidth();
        int middle = screen.getHeight() / 2;
        // The drag runs from 90% to 10% of the width at mid-height, a right-to-left swipe; on a
        // 480 px screen that is 432 to 48. It moves the recipes to their second page while the
        // folio stays on article 1.
        finger.drag(width * 0.9f, middle, width * 0.1f, middle);
        assertEquals(1, recipes.getScrollPosition().getFocusIndex());
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        ArticleView page = LibraryScreen.views(screen, ArticleView.class).get(1);
        // In portrait the recipe page is narrower than it is tall.
        assertTrue(page.getWidth() < page.getHeight());

        // "+land" adds the landscape qualifier to the current configuration, and
        // configurationChange then recreates the reader under it.
        RuntimeEnvironment.setQualifiers("+land");
        life.configurationChange();
        // the host makes the recreated reader's window visible, as the device's window manager does
        reader = life.visible().get();
        // The recreated reader has a new window, so its decor view has to be fetched again.
        screen = reader.getWindow().getDecorView();
        StartApp.runUntilSettled(screen);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        assertEquals(1, recipes.getScrollPosition().getFocusIndex());
        page = LibraryScreen.views(screen, ArticleView.class).get(1);
        // After the rotation the same page is wider than it is tall, so the layout really was
        // redone.
        assertTrue(page.getWidth() > page.getHeight());
    }
}
