/*
 * Makes the entitlement stub refuse the device's registration and starts the library. It waits
 * until the logging stub has received any event. It then checks that the first event's code is
 * VIEWER_ENTITLEMENT_REJECTION and that the configuration stub was asked at least once.
 */
package pl.evdedex.kuchnia.google.play.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import stubs.servers.LocalServers;

/**
 * The app asks the configuration service for its endpoints at start, and an entitlement server
 * that refuses the device's registration is reported to the logging service.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientEventTest {

    /**
     * Started fresh before each test and stopped after it.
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
    public void refusedRegistrationReachesTheLoggingService() throws Exception {
        // Set before the screen starts, so the registration made at startup is already refused.
        _servers.entitlement.setUnavailable(true);
        // The screen itself is not needed; only the startup its constructor runs matters.
        new LibraryScreen();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return !_servers.logging.getEvents().isEmpty();
            }
        });
        // Only the first event is checked, so the rejection must be the first thing logged.
        Map<String, String> event = _servers.logging.getEvents().get(0);
        assertEquals(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION.toString(), event.get("code"));
        // Any request to the configuration stub counts; one made at startup is enough.
        assertTrue(_servers.configuration.getRequestCount() > 0);
    }
}
