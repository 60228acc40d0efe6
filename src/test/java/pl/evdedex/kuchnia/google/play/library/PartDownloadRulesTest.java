/*
 * Checks two part download rules against the stub distribution server. First, the server cuts the
 * next part after 100 bytes. The download of kuchnia-wiosna must still complete, with Range
 * headers showing a first request from byte 0 and a later one from byte 100. Second, the okladka
 * part of kuchnia-lato is corrupted. Tapping its cover must end in a stopped operation whose error
 * carries INVALID_MD5, and neither the folio nor that part is installed.
 */
package pl.evdedex.kuchnia.google.play.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.OperationState;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.servers.LocalServers;

/**
 * A part whose download broke off is resumed from where it stopped; a part whose md5 does not
 * match is not installed and the folio download fails with that error.
 */
@RunWith(RobolectricTestRunner.class)
public class PartDownloadRulesTest {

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
    public void brokenDownloadResumesWithRangeAndBadMd5Fails() throws Exception {
        LibraryScreen screen = new LibraryScreen();
        // Set before the download starts, so the cut hits the first part the download asks for.
        _servers.distribution.breakNextPartAfter(100);
        Folio resumed = screen.folio("kuchnia-wiosna");
        screen.download(resumed);
        List<String> ranges = _servers.distribution.getRangeRequests();
        assertEquals("bytes=0-", ranges.get(0));
        // "bytes=100-" shows that the resume starts at exactly the count of bytes received before
        // the cut; the list text is the failure message.
        assertTrue(ranges.toString(), ranges.contains("bytes=100-"));

        _servers.distribution.corruptPart("kuchnia-lato", "okladka");
        final Folio corrupted = screen.folio("kuchnia-lato");
        // The cover is tapped directly rather than through download(), which would wait for an
        // install that never comes.
        screen.cover("kuchnia-lato").performClick();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                Operation<?> download = corrupted.getCurrentStateChangingOperation();
                // FAILED and PAUSED are both accepted; the test only needs the operation to stop
                // with an error attached.
                return download != null && (download.getState() == OperationState.FAILED || download.getState() == OperationState.PAUSED)
                        && download.getThrowable() != null;
            }
        });
        Throwable error = corrupted.getCurrentStateChangingOperation().getThrowable();
        // The cast assumes the error is a ViewerException; the error's text is the failure message
        // if the code differs.
        assertEquals(String.valueOf(error), ViewerExceptionCode.INVALID_MD5, ((ViewerException) error).getErrorCode());
        assertFalse(corrupted.isInstalled());
        // The corrupted part itself is left uninstalled, not only the folio.
        assertFalse(corrupted.getPartsMap().get("okladka").isInstalled());
    }
}
