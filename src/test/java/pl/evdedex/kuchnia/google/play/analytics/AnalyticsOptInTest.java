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
 * Answering yes to the usage-data prompt sends the app start, and later a download start, through the analytics SDK;
 * an event's context cuts each name to its budget of UTF-8 bytes without splitting a character.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOptInTest {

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
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return sentEvents().contains(TrackEventType.APP_START.getKey());
            }
        });
        screen.download(screen.folio("kuchnia-wiosna"));
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return sentEvents().contains(TrackEventType.FOLIO_DOWNLOAD_START.getKey());
            }
        });
        // an event's context cuts each name to its budget of UTF-8 bytes, in whole characters
        TrackEvent event = new TrackEvent(TrackEventType.FOLIO_DOWNLOAD_START);
        event.folioName = "Żurek, żeberka i łosoś na święta";
        event.stackTitle = "Ciasto \uD83C\uDF70 i kawa z mlekiem i miodem";
        assertEquals("DldStart   | Żurek, żeberka i łosoś  | Ciasto \uD83C\uDF70 i kawa z mlek",
                AnalyticsEventHelper.getEventContext(event));
    }

    static String sentEvents() {
        StringBuilder events = new StringBuilder();
        for (Map<String, String> hit : ADMS_Measurement.sharedInstance(null).getSentHits()) {
            events.append(hit.get("events")).append(' ');
        }
        return events.toString().trim();
    }
}
