/*
 * Starts a slowed download of "kuchnia-wiosna" with a cover tap, then cancels it from the cover's
 * context menu and confirms the dialog. The test waits until no operation is running and checks
 * that the folio was not installed and that the server never recorded a completed download.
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

/** Cancel from the cover's menu, once confirmed, stops a running download. */
@RunWith(RobolectricTestRunner.class)
public class CancelDownloadTest {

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
    public void cancelFromTheMenuStopsTheDownload() throws Exception {
        // A 1500 ms delay on each part keeps the download running long enough to be cancelled
        // before it finishes.
        _servers.distribution.setPartDelayMillis(1500);
        LibraryScreen screen = new LibraryScreen();
        final Folio folio = screen.folio("kuchnia-wiosna");
        screen.cover("kuchnia-wiosna").performClick();
        // The cancel is sent only once the download operation exists, so it has something running
        // to stop.
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return folio.getCurrentStateChangingOperation() != null;
            }
        });
        screen.menuAction("kuchnia-wiosna", R.id.folio_context_cancel_download);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return folio.getCurrentStateChangingOperation() == null;
            }
        });
        assertFalse(folio.isInstalled());
        // The server never recorded a finished download, which shows that the cancel stopped the
        // transfer and did not merely hide a completed one.
        assertFalse(_servers.distribution.getCompletedDownloads().contains("kuchnia-wiosna"));
    }
}
