/*
 * Downloads the free "kuchnia-wiosna" through the library screen and checks the result on both
 * sides. The folio must be viewable, the recipes article's manifest must be on disk, and the
 * distribution server must record a completed download.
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

/** A tap on a free folio's cover downloads it until it is installed. */
@RunWith(RobolectricTestRunner.class)
public class FolioDownloadTest {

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
    public void tapDownloadsTheFolioUntilInstalled() throws Exception {
        LibraryScreen screen = new LibraryScreen();
        Folio folio = screen.folio("kuchnia-wiosna");
        screen.download(folio);
        assertTrue(folio.isViewable());
        // The recipes article's Folio.xml sits in the "przepisy" folder under the folio root, so
        // finding it shows that the article parts were unpacked.
        assertTrue(new File(new File(folio.getRoot(), "przepisy"), "Folio.xml").isFile());
        // Checking on the server as well shows the download reached the end there, not only in the
        // app's state.
        assertTrue(_servers.distribution.getCompletedDownloads().contains("kuchnia-wiosna"));
    }
}
