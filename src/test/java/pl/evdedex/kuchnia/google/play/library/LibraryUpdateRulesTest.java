/*
 * Checks two outcomes of a library update. A not-modified answer leaves the three cached folios in
 * place, and a folio the server no longer lists is removed from the model. The test counts the
 * stub's not-modified answers before refreshing, so the wait can recognise a new one. It then
 * drops kuchnia-lato from the server and waits until the model holds two folios.
 */
package pl.evdedex.kuchnia.google.play.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import stubs.servers.LocalServers;

/**
 * An unchanged folio list (304) keeps the cached folios; a folio the server no longer lists leaves
 * the library.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateRulesTest {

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
    public void notModifiedKeepsTheListAndDroppedFoliosLeave() throws Exception {
        LibraryScreen screen = new LibraryScreen();
        final LibraryModel library = screen.libraryModel();
        assertEquals(3, library.getFolios().size());

        // Read before update, so not-modified answers given during startup cannot satisfy the
        // wait.
        final int notModifiedBefore = _servers.distribution.getNotModifiedAnswers();
        library.update();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                // The null operation makes sure the list is read after the refresh has finished,
                // not halfway through.
                return _servers.distribution.getNotModifiedAnswers() > notModifiedBefore && library.getCurrentStateChangingOperation() == null;
            }
        });
        assertEquals(3, library.getFolios().size());

        _servers.distribution.dropFolio("kuchnia-lato");
        library.update();
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                // The wait is on the count only; containsKey then confirms which folio left.
                return library.getFolios().size() == 2;
            }
        });
        assertFalse(library.getFolios().containsKey("kuchnia-lato"));
    }
}
