/*
 * Describes one storage volume: either a directory on disk, or a volume id with a given capacity
 * and no directory. The file constructor injects collaborators and creates the directory. For
 * non-internal directories it reads or writes a .volumeid file holding a random UUID and creates a
 * .nomedia file; the app's external files directory gets the fixed id "internal". Capacity is
 * cached on first read, free space is read each call, and equality and hashing use only the file
 * and volume id.
 */
package pl.evdedex.kuchnia.google.play.utils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

public class StorageLocation {

    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;
    private String _volumeId = null;
    private Long _totalBytes = null;
    private final File _file;
    private final boolean _isInternal;

    /**
     * Constructor for file-based storage locations. This constructor creates
     * volume id and `.nomedia` files if not present.
     * @param file the location
     */
    StorageLocation(File file) throws IOException {
        // Injection must come first, because every _fileUtils call below relies on the injected
        // field.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (file == null) {
            throw new NullPointerException("file must not be null");
        }

        _file = file;
        // Only the app's own external files directory counts as internal; any other directory gets
        // volume-id and .nomedia handling.
        _isInternal = file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        _fileUtils.ensureDirExists(_file);

        if (!_isInternal) {
            // try to get the .volumeid from the storage device
            File volFile = _fileUtils.createFile(_file, ".volumeid");
            boolean hasVolumeId = volFile.exists();

            if (hasVolumeId) {
                try {
                    String firstLine = _fileUtils.readFirstLine(volFile, Charsets.UTF_8);
                    // A null first line is treated like a missing file, so a new id replaces it.
                    if (firstLine != null) {
                        _volumeId = firstLine;
                    } else {
                        hasVolumeId = false;
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    hasVolumeId = false;
                }
            }

            if (!hasVolumeId) {
                // create a new volume id
                String newVolumeId = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(newVolumeId.getBytes(Charsets.UTF_8), volFile);
                    _volumeId = newVolumeId;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    // A failed write is rethrown, so construction never completes without a stored
                    // volume id.
                    throw e;
                }
            }

            // create a .nomedia file
            File nomedia = _fileUtils.createFile(_file, ".nomedia");
            if (!nomedia.exists()) {
                try {
                    _fileUtils.touch(nomedia);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    // As with the volume id, a failed .nomedia write aborts construction.
                    throw e;
                }
            }
        } else {
            // special volume id for internal storage
            _volumeId = "internal";
        }
    }

    /**
     * Constructor for storage locations without a file. The file will be null
     * and cannot be used for file operations.
     * @param volumeId the volume id
     * @param totalBytes the volume's capacity in bytes
     */
    StorageLocation(String volumeId, long totalBytes) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _volumeId = volumeId;
        _totalBytes = totalBytes;
        _isInternal = false;
        _file = null;
    }

    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    public String getVolumeId() {
        return _volumeId;
    }

    public long getTotalBytes() {
        if (_totalBytes == null) {
            // Computed once and cached; a file-less location never reaches here because its
            // capacity was set in the constructor.
            _totalBytes = _file == null ? 0 : _file.getTotalSpace();
        }
        return _totalBytes;
    }

    public long getFreeBytes() {
        // Not cached, so each call reflects current usable space; returns 0 when there is no file.
        return _file == null ? 0 : _file.getUsableSpace();
    }

    public File getFile() {
        return _file;
    }

    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        // hashcode & equals should match without context

        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object object) {
        // equals should not depend on context

        boolean result = false;

        if (object instanceof StorageLocation) {
            StorageLocation location = (StorageLocation) object;

            // Two file-less locations are equal exactly when their volume ids match.
            result = Objects.equal(this._file, location._file)
                    && Objects.equal(_volumeId, location._volumeId);
        }

        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("file", _file)
                .add("volumedId", _volumeId)
                .toString();
    }
}
