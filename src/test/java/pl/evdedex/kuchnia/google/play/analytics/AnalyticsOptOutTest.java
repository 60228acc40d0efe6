/*
 * Declines the usage-data prompt, starts a download, allows half a second plus a looper drain for
 * background work, and then expects that no analytics hit was sent at all.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.adms.measurement.ADMS_Measurement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import stubs.servers.LocalServers;

/**
 * Answering no to the usage-data prompt keeps everything from the analytics SDK, downloads included.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOptOutTest {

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
    public void promptAnswerDecidesWhatIsSent() throws Exception {
        LibraryScreen screen = new LibraryScreen();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.download(screen.folio("kuchnia-wiosna"));
        // An event that must never arrive cannot be awaited, so the test sleeps for a fixed time
        // and then idles the screen.
        Thread.sleep(500);
        LibraryScreen.idle();
        // Empty only when no hit was sent at all, since even a hit without events would add
        // "null".
        assertEquals("", sentEvents());
    }

    static String sentEvents() {
        StringBuilder events = new StringBuilder();
        for (Map<String, String> hit : ADMS_Measurement.sharedInstance(null).getSentHits()) {
            events.append(hit.get("events")).append(' ');
        }
        return events.toString().trim();
    }
}
