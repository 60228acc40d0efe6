/*
 * Downloads "kuchnia-wiosna", archives it from the cover's context menu, and checks that the folio
 * can be downloaded again and that its root folder is gone. A second download must restore files
 * in every article's folder.
 */
package pl.evdedex.kuchnia.google.play.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.servers.LocalServers;

/** Archive from the cover's menu deletes the folio's files; a second download brings them all back. */
@RunWith(RobolectricTestRunner.class)
public class FolioArchiveTest {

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
    public void archiveFromTheMenuReturnsTheFolioToDownloadable() throws Exception {
        LibraryScreen screen = new LibraryScreen();
        final Folio folio = screen.folio("kuchnia-wiosna");
        screen.download(folio);
        // The root is captured before archiving, so its deletion can still be checked once the
        // folio's state has changed.
        File root = folio.getRoot();
        screen.menuAction("kuchnia-wiosna", R.id.folio_context_archive);
        // The wait ends only when the folio is uninstalled and its archive operation has finished,
        // which keeps the file checks from racing the deletion.
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return !folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
            }
        });
        assertTrue(folio.canDownload());
        assertFalse(root.exists());

        // Downloaded again, every part comes back.
        screen.download(folio);
        assertFalse(folio.getArticles().isEmpty());
        for (pl.evdedex.kuchnia.google.play.model.Article article : folio.getArticles()) {
            // Each article's folder must contain files. If a folder is missing, list returns null
            // and this line throws, which fails the test.
            assertTrue(article.getRoot().list().length > 0);
        }
    }
}
