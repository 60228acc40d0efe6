package pl.evdedex.kuchnia.google.play.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.servers.LocalServers;

/**
 * The library update fills the library with the server's folios, paid ones with the store's price, and the
 * covers show their previews, whatever the device's language.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryCoversTest {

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
    public void libraryShowsTheServersFolios() throws Exception {
        // on a device in Turkish, whose lower case of I is a dotless i
        Locale.setDefault(new Locale("tr", "TR"));
        final LibraryScreen screen = new LibraryScreen();
        assertEquals("[kuchnia-jesien, kuchnia-lato, kuchnia-wiosna]",
                LibraryScreen.coveredFolios(screen.activity.getWindow().getDecorView()).toString());
        assertEquals("9,99 zl", screen.folio("kuchnia-jesien").getPrice());
        assertTrue(screen.folio("kuchnia-wiosna").canDownload());
        // the cover shows its preview
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                ImageView preview = (ImageView) screen.cover("kuchnia-wiosna").findViewById(R.id.cover_preview_view);
                return preview.getDrawable() instanceof BitmapDrawable;
            }
        });
    }
}
