/*
 * Drives the library's options menu. It dismisses the usage-data prompt shown at start by pressing
 * back. After installing a browser it checks that privacy starts a VIEW intent for the policy
 * page. It opens settings and finds the analytics preference, then checks that returning to the
 * library shows the prompt again as a new dialog. Finally it checks that the about message names
 * the viewer and the build.
 */
package pl.evdedex.kuchnia.google.play.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import stubs.servers.LocalServers;

/**
 * The library menu's settings, about and privacy items: settings opens with the usage-data
 * choice and leaves an unanswered usage-data prompt to come back, about shows the app's and the viewer's versions, privacy opens the policy page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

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

    /** The device has a web browser. */
    @Test
    public void settingsAboutAndPrivacyFromTheMenu() throws Exception {
        LibraryScreen screen = new LibraryScreen();
        // Right after startup the latest dialog is the usage-data prompt; the cast fails if some
        // other kind of dialog came later.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back dismisses the prompt without answering it, which is what lets it return later.
        prompt.onBackPressed();
        assertFalse(prompt.isShowing());

        LibraryScreen.installBrowser();
        Shadows.shadowOf(screen.activity).clickMenuItem(R.id.menu_item_privacy);
        // getNextStartedActivity takes the intent off the queue, so each menu click is followed by
        // its own read.
        Intent privacy = Shadows.shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://127.0.0.1:8181/privacy.html", privacy.getDataString());

        Shadows.shadowOf(screen.activity).clickMenuItem(R.id.menu_item_settingsView);
        Intent settings = Shadows.shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Robolectric does not launch started activities, so settings is built from the captured
        // intent.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // The preference fragment sits in the content container, so it is found by that id rather
        // than by a tag.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment.findPreference(activity.getString(R.string.preference_analytics_enabled_key)));
        // Settings leave the usage-data question unanswered: the prompt comes back on return.
        screen.life.pause().resume();
        // idle lets the resumed library post the prompt again.
        LibraryScreen.idle();
        // assertNotSame shows that a new dialog was built, not the dismissed one shown again.
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Shadows.shadowOf(screen.activity).clickMenuItem(R.id.menu_item_about);
        LibraryScreen.idle();
        // String.valueOf turns a null message into "null", so the contains check fails with
        // readable text instead of a NullPointerException.
        String about = String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(about, about.contains("Magazine Reader") && about.contains("1.0.1.local"));
    }
}
