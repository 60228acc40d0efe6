/*
 * Reads and writes boolean settings whose keys are string resources, resolved through the
 * application context on every call. The preferences object is fetched from the factory on first
 * use and then reused by every method.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;

@Singleton
public class PreferencesService {
    private SharedPreferencesFactory _sharedPreferencesFactory;

    private SharedPreferences _sharedPreferences = null;

    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public SharedPreferences getSharedPreferences() {
        // Fetched on first access, so construction never calls the factory.
        if (_sharedPreferences == null)
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        return _sharedPreferences;
    }

    public void setBoolean(int stringResourceKey, boolean value) {
        String key = MainApplication.getAppContext().getString(stringResourceKey);
        // apply updates the in-memory values at once and writes to disk in the background, without
        // reporting failure.
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public Boolean getBoolean(int stringResourceKey) {
        String key = MainApplication.getAppContext().getString(stringResourceKey);
        // Returns null for a key never set, so callers can tell it apart from a stored false; the
        // false default is never used since the key is checked first.
        return getSharedPreferences().contains(key) ? Boolean.valueOf(getSharedPreferences().getBoolean(key, false)) : null;
    }

    public boolean getBoolean(int stringResourceKey, boolean defaultValue) {
        String key = MainApplication.getAppContext().getString(stringResourceKey);
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Registers a listener to be called whenever a preference is changed
     */
    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
}
