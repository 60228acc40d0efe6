/*
 * Preference screen for the analytics switch and the storage location. The constructor pulls its
 * services from the application graph. onCreate loads the XML, hides the analytics entry unless
 * the opt-in dialog setting is true, hides the storage entry when there is no external storage,
 * and subscribes to storage changes until onDestroy. refreshUi sets the storage entry's summary
 * and enabled state from the selected location, after the activity is created and on every
 * storage-change signal. Tapping the storage entry opens a selector dialog.
 */
package pl.evdedex.kuchnia.google.play.library.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.StorageLocation;
import pl.evdedex.kuchnia.google.play.utils.StorageUtils;

public class SettingsFragment extends PreferenceFragment
{
    public SettingsFragment()
    {
        // Injection happens at construction, so the three service fields are set before onCreate
        // reads them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        _analyticsEnabledPreference = findPreference(getResources().getString(R.string.preference_analytics_enabled_key));
        _storageLocationPreference = findPreference(getResources().getString(R.string.preference_storage_location_key));

        // Don't allow modification of the analytics preferences if we don't yet show the opt in dialog.
        Boolean showOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A missing setting (null) is treated like false.
        if (showOptIn == null || !showOptIn)
            getPreferenceScreen().removePreference(_analyticsEnabledPreference);

        if (_storageUtils.getExternalStorageDirs().isEmpty())
            getPreferenceScreen().removePreference(_storageLocationPreference);

        // Paired with the removal in onDestroy so the handler does not outlive the fragment.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy()
    {
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        if (preference == _storageLocationPreference)
        {
            // The tag lookup stops repeated taps from stacking dialogs; executePendingTransactions
            // commits the show at once, so a quick second tap already finds the tag.
            if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null)
            {
                StorageSelectorFragment fragment = new StorageSelectorFragment();
                fragment.show(getFragmentManager(), "storageSelectorFragmentTag");
                getFragmentManager().executePendingTransactions();
            }
        }
        // Returning false leaves the click to the default preference handling.
        return false;
    }

	private void refreshUi()
	{
        // The storage signal can fire while the fragment is detached, when getResources is not
        // usable, so the refresh is skipped then.
        if (isAdded())
        {
            StorageLocation location = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
            if (location != null)
            {
                if (location.isInternal())
                    _storageLocationPreference.setSummary(R.string.storage_location_device_description);
                else if (location.canWrite())
                {
                    // Fills the format with the two parts of the pair that getReadableFileSize
                    // returns for the volume's total bytes.
                    _storageLocationPreference.setSummary(
                        String.format(getResources().getString(R.string.storage_location_extsdcard_total_format),
                                      _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
                                      _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
                }
                else
                    _storageLocationPreference.setSummary(R.string.storage_location_extsdcard_read_only_description);

                List<File> dirs = _storageUtils.getExternalStorageDirs();
                // Removes every null entry, not just the first, so the count below covers only
                // real directories.
                dirs.removeAll(Collections.singleton(null));

                // Allow switching if external storage is present, or if the current location isn't internal storage.
                boolean allowSwitchingToInternalStorage = !location.isInternal();
                // Examples: internal storage selected with no external directories disables the
                // entry; an external location stays switchable even with zero directories, so the
                // user can go back to internal storage.
                _storageLocationPreference.setEnabled(dirs.size() > 0 || allowSwitchingToInternalStorage);
            }
        }
	}

    @Inject
    SettingsService _settingsService;
    private Preference _analyticsEnabledPreference = null;

    @Inject
    StorageUtils _storageUtils;
    private Preference _storageLocationPreference = null;

    @Inject
    FileUtils _fileUtils;

    /**
     * Ignores the payload and refreshes the storage entry.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void t)
        {
                refreshUi();
        }
    };

}
