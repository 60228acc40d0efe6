/*
 * Hands out SharedPreferences from the application context held by MainApplication: either a named
 * store opened with the given mode, or the default preferences. Callers obtain them through
 * injection instead of holding a Context.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;

@Singleton
public class SharedPreferencesFactory {

    @Inject
    public SharedPreferencesFactory() {
    }

    /**
     * The int is passed straight through as the Android mode flag for the named store.
     */
    public SharedPreferences getSharedPreferences(String sharedPreferencesName, int mode_private) {
        return MainApplication.getAppContext().getSharedPreferences(sharedPreferencesName, mode_private);
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
}
