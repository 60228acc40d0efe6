/*
 * Checks that a folio installed at one served version moves to the next once the library is
 * refreshed and the reader confirms. The stub servers are started before each test and stopped
 * after it. The test serves version 1 and downloads through LibraryScreen, then serves version 2,
 * refreshes the library model and waits for canUpdate. It then taps the cover and presses the
 * dialog's positive button. It ends by comparing a page on disk byte for byte with the same page
 * under the v2 content folder.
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

/** An installed folio whose server version moved on is updated after the reader agrees. */
@RunWith(RobolectricTestRunner.class)
public class FolioUpdateTest {

    /**
     * A new set of stub servers for every test, so versions served in one test do not carry into
     * the next.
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
    public void updateBringsTheNewVersionAfterConfirmation() throws Exception {
        _servers.distribution.setServedVersion("kuchnia-lato", 1);
        LibraryScreen screen = new LibraryScreen();
        final Folio folio = screen.folio("kuchnia-lato");
        screen.download(folio);
        assertEquals(1, folio.getInstalledVersion());

        _servers.distribution.setServedVersion("kuchnia-lato", 2);
        // Raising the served version changes nothing on the device by itself; update() starts the
        // refresh, and await keeps idling the main looper until canUpdate reports the newer
        // version.
        screen.libraryModel().update();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return folio.canUpdate();
            }
        });
        // Tapping the cover of an updatable folio asks for confirmation; idle lets that dialog
        // show before the latest dialog is taken.
        screen.cover("kuchnia-lato").performClick();
        LibraryScreen.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                // A version of 2 alone is not enough: the null current operation shows the update
                // has finished, so the page files are complete before they are read.
                return folio.getInstalledVersion() == 2 && folio.getCurrentStateChangingOperation() == null;
            }
        });
        assertTrue(folio.isInstalled());
        // This path under the folio root must match the file under the v2 folder of the served
        // content, which proves the new version's files were installed.
        File page = new File(new File(folio.getRoot(), "okladka"), "page1.png");
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(
                new File(LocalServers.CONTENT, "kuchnia-lato/v2/okladka/page1.png").toPath()), java.nio.file.Files.readAllBytes(page.toPath())));
    }
}
