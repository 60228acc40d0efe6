/*
 * Shows the settings screen by putting one SettingsFragment in the activity's content area when
 * the activity is first created.
 */
package pl.evdedex.kuchnia.google.play.library.settings;

import android.os.Bundle;

import pl.evdedex.kuchnia.google.play.utils.DpsActivity;

/**
 * Hosts the app's settings: analytics opt-in and storage location.
 */
public class SettingsActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager brings back the existing fragment, so adding it again
        // only when there is no saved state avoids stacking two of them.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
