/*
 * Lists the storage locations the app can write to, built from the app's external files
 * directories. It keeps the user's chosen volume id, and a capacity for it, in shared preferences.
 * Location objects are made fresh by the StorageLocationFactory on every call, so they match what
 * is mounted at that moment. One signal fires both when media is mounted, unmounted or removed and
 * when the selection changes, so listeners can refetch their locations. The selection key comes
 * from a string resource, and the capacity key adds a suffix to it.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * Knows the storage volumes folios can be stored on, and which one the user selected. The internal
 * volume (the app's external files directory) has the id "internal", the selection until the user
 * picks another.
 */
@Singleton
public class StorageUtils {

    private static final String INTERNAL_VOLUME_ID = "internal";

    private final StorageLocationFactory _storageLocationFactory;
    private final PreferencesService _preferencesService;
    /**
     * Dispatched from the media broadcast receiver and from setSelectedLocationVolumeId. It
     * carries no value.
     */
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    @Inject
    public StorageUtils(SignalFactory signalFactory, PreferencesService preferencesService,
                        StorageLocationFactory storageLocationFactory) {
        _storageLocationFactory = storageLocationFactory;
        _preferencesService = preferencesService;
        _storageChangedSignal = signalFactory.createSignal();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry file: URIs, and a filter with actions but no data scheme would
        // not match intents that have data.
        filter.addDataScheme("file");
        // Registered on the application context, so the receiver stays for the life of this
        // singleton rather than any one activity.
        MainApplication.getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                _storageChangedSignal.dispatch(null);
            }
        }, filter);
    }

    /**
     * The location with this volume id: the internal one for null or "internal", a mounted
     * external one, or, for the remembered selection that is not mounted, a location without a
     * file (not writable). Null when the id is unknown.
     */
    public StorageLocation getLocation(String volumeId) {
        // Null and the internal id both mean the app's primary external files directory. That
        // location may itself be null while shared storage is unavailable.
        if (volumeId == null || INTERNAL_VOLUME_ID.equals(volumeId)) {
            return getInternalLocation();
        }
        // Mounted external volumes are matched by volume id before falling back to the stored
        // selection.
        for (StorageLocation location : getExternalLocations()) {
            if (volumeId.equals(location.getVolumeId())) {
                return location;
            }
        }
        // Keeps the chosen volume addressable while it is unmounted, using the capacity remembered
        // for it, or 0 if none was stored.
        if (volumeId.equals(getSelectedLocationVolumeId())) {
            return _storageLocationFactory.createStorageLocation(volumeId, getSelectedLocationCapacity());
        }
        return null;
    }

    /**
     * Internal storage first, then each external volume.
     */
    public List<StorageLocation> getLocations() {
        List<StorageLocation> locations = new ArrayList<StorageLocation>();
        StorageLocation internal = getInternalLocation();
        if (internal != null) {
            locations.add(internal);
        }
        locations.addAll(getExternalLocations());
        return locations;
    }

    /**
     * The app's files directories on secondary volumes; an entry is null for a volume that is not
     * available. The list may be changed by the caller.
     */
    public List<File> getExternalStorageDirs() {
        // The first entry is the primary directory, the same one getInternalLocation uses, so it
        // is skipped; for example {primary, sd} gives [sd].
        File[] dirs = ContextCompat.getExternalFilesDirs(MainApplication.getAppContext(), null);
        List<File> result = new ArrayList<File>();
        // With only the primary volume, the result is empty.
        if (dirs.length > 1) {
            result.addAll(Arrays.asList(dirs).subList(1, dirs.length));
        }
        return result;
    }

    public String getSelectedLocationVolumeId() {
        // Falls back to the internal id when nothing has been chosen.
        return getPreferences().getString(getSelectionKey(), INTERNAL_VOLUME_ID);
    }

    public void setSelectedLocationVolumeId(String volumeId) {
        // apply writes to disk later, but the in-memory preferences already hold the new value, so
        // listeners of the signal read the new selection.
        getPreferences().edit().putString(getSelectionKey(), volumeId).apply();
        _storageChangedSignal.dispatch(null);
    }

    public void setSelectedLocationCapacity(Long capacity) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Null removes the stored capacity, after which getSelectedLocationCapacity reads 0.
        if (capacity == null) {
            editor.remove(getCapacityKey());
        } else {
            editor.putLong(getCapacityKey(), capacity);
        }
        editor.apply();
    }

    public Signal<Void> getStorageChangedSignal() {
        return _storageChangedSignal;
    }

    private long getSelectedLocationCapacity() {
        return getPreferences().getLong(getCapacityKey(), 0);
    }

    private StorageLocation getInternalLocation() {
        File dir = MainApplication.getAppContext().getExternalFilesDir(null);
        // Null when shared storage is not available right now.
        return dir == null ? null : _storageLocationFactory.createStorageLocation(dir);
    }

    private List<StorageLocation> getExternalLocations() {
        List<StorageLocation> locations = new ArrayList<StorageLocation>();
        for (File dir : getExternalStorageDirs()) {
            // A null entry stands for an unavailable volume. A null returned by the factory is
            // skipped as well.
            if (dir != null) {
                StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
                if (location != null) {
                    locations.add(location);
                }
            }
        }
        return locations;
    }

    private SharedPreferences getPreferences() {
        return _preferencesService.getSharedPreferences();
    }

    private String getSelectionKey() {
        // Read from resources on every call, so the key always follows the string resource.
        return MainApplication.getAppContext().getString(R.string.preference_storage_location_key);
    }

    private String getCapacityKey() {
        // Stored next to the selection; for example, key k gives k_capacity.
        return getSelectionKey() + "_capacity";
    }
}
