/*
 * Runs the SD-card browser against a card that holds one copied folio folder and one empty folder.
 * It walks into the empty folder, comes back up through the path field, and then follows the
 * browser's intent into the reader. The folder list is the first ListView in the browser's window,
 * and it is read again after each move, so its count follows the current folder. The reader is
 * built from the very intent the browser started, which carries the folder as a file URI under
 * folio_dir.
 */
package pl.evdedex.kuchnia.google.play.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.folioview.view.ArticleView;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.library.SampleContent;
import stubs.host.StartApp;
import stubs.servers.LocalServers;

/**
 * The SD-card browser, started by intent, lists the folders on the SD card and opens the one that
 * holds a folio (its Folio.xml) in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class SdcardBrowserTest {

    @Test
    public void folioFolderOpensInTheReader() throws Exception {
        StartApp.prepareDevice();
        File folio = new File(Environment.getExternalStorageDirectory(), "kuchnia-wiosna");
        SampleContent.copy(new File(LocalServers.CONTENT, "kuchnia-wiosna/v1").toPath(), folio.toPath());
        // mkdirs returns false when the folder already exists, so this also proves the card
        // started without notes.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "notes").mkdirs());

        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        ListView list = LibraryScreen.views(browser.getWindow().getDecorView(), ListView.class).get(0);
        // There are two rows at the card's top, matching the two folders just made.
        assertEquals(2, list.getAdapter().getCount());

        browser.onFileSelected(new File(Environment.getExternalStorageDirectory(), "notes"));
        // notes is empty, so the same ListView now shows no rows.
        assertEquals(0, list.getAdapter().getCount());
        // BACK from a typed relative path with a trailing slash goes to the card's top.
        LibraryScreen.views(browser.getWindow().getDecorView(), EditText.class).get(0).setText("notes/");
        LibraryScreen.views(browser.getWindow().getDecorView(), Button.class).get(0).performClick();
        assertEquals(2, list.getAdapter().getCount());
        browser.onFileSelected(folio);
        // getNextStartedActivity hands back the intent the browser started, so this is the reader
        // launch caused by onFileSelected.
        Intent opened = Shadows.shadowOf(browser).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.fromFile(folio), opened.getParcelableExtra("folio_dir"));

        FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, opened).setup().get();
        StartApp.runUntilSettled(reader.getWindow().getDecorView());
        // runUntilSettled lets the reader finish loading first; the count of two ArticleViews
        // comes from the copied folio's content.
        assertEquals(2, LibraryScreen.views(reader.getWindow().getDecorView(), ArticleView.class).size());
        LibraryScreen.idle();
    }
}
