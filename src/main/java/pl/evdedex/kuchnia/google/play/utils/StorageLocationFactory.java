/*
 * Builds StorageLocation objects for this package. The file variant swallows any IOException from
 * setup and returns null, so callers must check for null. The volume-id variant has no checked
 * exception to handle.
 */
package pl.evdedex.kuchnia.google.play.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() {
    }

    StorageLocation createStorageLocation(File file) {
        StorageLocation location = null;
        try {
            location = new StorageLocation(file);
        } catch (IOException e) {
        }
        return location;
    }

    StorageLocation createStorageLocation(String volumeId, long size) {
        return new StorageLocation(volumeId, size);
    }
}
