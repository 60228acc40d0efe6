/*
 * Under the MemoryCard shadow, which gives the device a card, downloads kuchnia-wiosna to device
 * storage. It then opens the storage preference in settings and checks the two location rows, the
 * first of them checked. It picks the second, the card. It then checks that the installed folio's
 * root has not moved and that the reader still opens it with both article views.
 */
package pl.evdedex.kuchnia.google.play.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.folioview.view.ArticleView;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.MemoryCard;
import stubs.servers.LocalServers;

/**
 * On a device with a memory card, settings offer device storage (marked while in use) and the
 * card; a folio downloaded to the device stays there and opens after the card is picked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryCard.class)
public class StorageSelectionTest {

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
    public void folioStaysOnTheDeviceAfterTheCardIsPicked() throws Exception {
        LibraryScreen screen = new LibraryScreen();
        Folio folio = screen.folio("kuchnia-wiosna");
        screen.download(folio);
        // The root is kept from before the switch, to compare with after it.
        File root = folio.getRoot();

        Shadows.shadowOf(screen.activity).clickMenuItem(R.id.menu_item_settingsView);
        Intent settings = Shadows.shadowOf(screen.activity).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ListView preferences = LibraryScreen.views(activity.getWindow().getDecorView(), ListView.class).get(0);
        // The storage preference is taken to be the last row; performItemClick is given the row
        // index as both position and id.
        int storageRow = preferences.getCount() - 1;
        preferences.performItemClick(preferences.getChildAt(storageRow), storageRow, storageRow);
        // idle lets the list of locations show as a dialog.
        LibraryScreen.idle();

        final ListView locations = LibraryScreen.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        // The rows appear only after the list fills, so the test waits for both instead of reading
        // them at once.
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return locations.getChildCount() == 2;
            }
        });
        // Row 0 is the storage in use and is checked; row 1 is the card.
        assertTrue(radio(locations.getChildAt(0)).isChecked());
        assertFalse(radio(locations.getChildAt(1)).isChecked());
        locations.performItemClick(locations.getChildAt(1), 1, 1);
        LibraryScreen.idle();

        assertTrue(folio.getRoot().getPath().startsWith(screen.activity.getExternalFilesDir(null).getPath()));
        // Picking the card does not move a folio that is already installed; its root is the same
        // file as before.
        assertEquals(root, folio.getRoot());
        FolioActivity reader = screen.openReader(folio);
        assertEquals(2, LibraryScreen.views(reader.getWindow().getDecorView(), ArticleView.class).size());
        // The reader has loaded the first article's manifest from the unchanged root.
        assertTrue(folio.getArticles().get(0).isArticleManifestLoaded());
    }

    /**
     * Finds the radio button in a location row; a row without radio_button gives null here.
     */
    private static RadioButton radio(View row) {
        return (RadioButton) row.findViewById(R.id.radio_button);
    }
}
