package pl.evdedex.kuchnia.google.play.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.persistence.ApplicationOpenHelper;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory;

import static pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory.PREVIEW_IMAGES;

/**
 * This class represents a cache of Folio preview images that are saved to disk.
 * The returned images are reference counted bitmaps.
 */
class DiskPreviewCache implements PreviewCache {

    private final File _cacheDirectory;
    private final RecordManager _recordManager;
    private final Map<String, Boolean> _hashesForCachedFolios = new ConcurrentHashMap<String, Boolean>();
    private final AtomicBoolean _initTaskStarted = new AtomicBoolean(false);

    FileUtils _fileUtils;
    StreamFactory _streamFactory;
    BitmapFactory _bitmapFactory;
    BackgroundExecutor _executor;

    private final FutureTask<Void> _initTask = new FutureTask<Void>(new Callable<Void>() {
        @Override
        public Void call() throws SQLException {
            purgeStaleCacheFiles();
            return null;
        }
    });

    /**
     * @precondition cacheDirectory != null
     * @precondition cacheDirectory must exist
     * @precondition cacheDirectory is a directory
     * @precondition cacheDirectory must be read/write enabled
     */
    DiskPreviewCache(File cacheDirectory, RecordManager recordManager, FileUtils fileUtils, StreamFactory streamFactory, BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        if (!cacheDirectory.exists()) throw new IllegalArgumentException("Attempted to create cache from file that doesn't exist!");
        if (!cacheDirectory.isDirectory()) throw new IllegalArgumentException("Attempted to create cache from file that isn't a directory!");
        if (!cacheDirectory.canRead() || !cacheDirectory.canWrite()) throw new IllegalArgumentException("Attempted to create cache in directory without read/write permissions!");

        _cacheDirectory = cacheDirectory;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    /**
     * This method returns the cached Preview Bitmap with the associated information.
     *
     * @precondition folio != null
     * @precondition width and height and Folio preview version are >= 0.
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor desc) throws InterruptedException {
        // The purge runs in the background and this call does not wait for it, so the first lookup
        // may happen while stale files are still being removed.
        ensureCacheIsInitialized();

        RefCountedBitmap bitmap = null;

        Folio folio = desc.folio;
        Orientation orientation = desc.orientation;
        int width = desc.dimensions.width;
        int height = desc.dimensions.height;
        int actualVersion = getPreviewVersion(folio, orientation);

        FolioPreviewRecord record = getImageRecord(folio, orientation, width, height);
        if (record == null) {
            DpsLog.w(PREVIEW_IMAGES, "[Disk Cache] [%s] failed to load because there was no database entry.", desc);
        } else if (record.version != actualVersion) {
            DpsLog.w(PREVIEW_IMAGES, "[Disk Cache] [%s] failed to load because the cached image was out of date.", desc);
        }

        // A record with an older version than the folio's current one is kept but not loaded;
        // cachePreview later overwrites it.
        if (record != null && record.version == actualVersion) { // check just to make sure the requested image isn't out of date.
            File cachedImageFile = record.cachedImageFile;
            if (cachedImageFile.exists()) {
                bitmap = _bitmapFactory.decodeFile(cachedImageFile.getAbsolutePath());
            } else {
                DpsLog.w(PREVIEW_IMAGES, "[Disk Cache] [%s] failed to load because the database referenced a missing file.", desc);
            }

            // A record whose file is missing or can't be decoded is removed, so the next
            // cachePreview call writes a fresh image instead of seeing a stale entry.
            if (bitmap == null) uncacheFileAndRecord(record); // remove the record so if we try to do something with the folio again, we will try creating a new image
        }

        if (bitmap != null) {
            // Marking the key as cached lets isCached answer from memory without a query for this
            // request.
            String requestHash = getRequestHash(record.folioId, record.orientation, record.width, record.height, record.version);
            _hashesForCachedFolios.put(requestHash, true);
            DpsLog.i(PREVIEW_IMAGES, "[Disk Cache] [%s] Successfully loaded.", desc);
        }

        return bitmap;
    }

    /**
     * Returns true if the cache has an image of the specified type with the current preview version.
     *
     * @precondition folio != null
     * @precondition width and height and Folio preview version are >= 0.
     */
    @Override
    public boolean isCached(PreviewDescriptor desc) {
        Folio folio = desc.folio;
        Orientation orientation = desc.orientation;
        int width = desc.dimensions.width;
        int height = desc.dimensions.height;

        // The key includes the folio's current preview version, so after a version bump old
        // entries no longer match and the database is consulted again.
        String requestHash = getRequestHash(folio, orientation, width, height);
        Boolean bitmapCached = _hashesForCachedFolios.get(requestHash);
        // A missing entry falls back to a database lookup, which also requires a non-empty file on
        // disk; a true entry is trusted without touching the disk.
        if (bitmapCached == null) {
            // we haven't retrieved this folio yet, or trimmed the cache since we last stored something, so lets actually do the query
            FolioPreviewRecord record = getImageRecord(folio, orientation, width, height);
            bitmapCached = record != null && record.version == getPreviewVersion(folio, orientation)
                    && record.cachedImageFile.exists() && record.cachedImageFile.length() > 0;
        }

        return bitmapCached;
    }

    /**
     * This method stores a bitmap to disk with the associated width/height/version, unless an image
     * with the current version is already cached. An outdated cached image is replaced.
     *
     * @precondition bitmap != null
     * @precondition bitmap is not recycled
     * @precondition folio != null
     * @precondition width and height and Folio preview version are >= 0.
     */
    @Override
    public boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor desc) {
        boolean result = false;

        if (!isCached(desc)) {
            Folio folio = desc.folio;
            Orientation orientation = desc.orientation;
            int width = desc.dimensions.width;
            int height = desc.dimensions.height;
            int actualVersion = getPreviewVersion(folio, orientation);

            FolioPreviewRecord record = getImageRecord(folio, orientation, width, height);
            if (record != null) {
                // An existing record with an older version is reused and updated in place; its old
                // file must be deleted first, and if that fails nothing is written and false is
                // returned.
                if (record.cachedImageFile.exists() && !record.cachedImageFile.delete()) return result; // we need to be able to overwrite the file, if the file exists
            } else {
                record = new FolioPreviewRecord();
                record.folioId = folio.getId();
                record.orientation = orientation;
                record.width = width;
                record.height = height;
            }

            record.version = actualVersion;
            try {
                File imageFile = _fileUtils.createTempFile("CachedImage", ".png", _cacheDirectory);
                record.cachedImageFile = imageFile;
                // The record is written before any bytes reach the file, so the new file is never
                // a stale file: purgeStaleCacheFiles keeps every file a record points to.
                _recordManager.createOrUpdate(record); // must insert into DB here so if we fail during bitmap write, we don't create a new file (cleanup file won't remove it if it's in the DB).

                OutputStream os = null;
                result = true;
                try {
                    os = _streamFactory.createFileOutputStream(imageFile, false);
                    Bitmap bmp = bitmap.getBitmap();
                    // PNG is lossless, so the quality argument of 0 has no effect on the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 0, os);
                } catch (IOException e) {
                    result = false;
                } finally {
                    // A failure while closing the stream also counts as a failed write, since the
                    // file may be incomplete.
                    if (os != null) try {
                        os.close();
                    } catch (IOException e) {
                        result = false;
                    }
                    if (!result) {
                        // delete file/record if we failed to write the bitmap
                        if (!imageFile.exists() || imageFile.delete()) _recordManager.delete(record);
                    }
                }
            } catch (Exception e) {
                // Failures from creating the temp file or writing the record land here; a temp
                // file created before a failed record write has no record and is removed by the
                // next purge.
                result = false;
                DpsLog.e(PREVIEW_IMAGES, e, "[Disk Cache] [%s] Failed to cache!", desc);
            }

            if (result) {
                String requestHash = getRequestHash(record.folioId, record.orientation, record.width, record.height, record.version);
                _hashesForCachedFolios.put(requestHash, true);
                DpsLog.i(PREVIEW_IMAGES, "[Disk Cache] [%s] Successfully cached!", desc);
            }
        }

        return result;
    }


    /**
     * This method removes all cached previews for which Folio's do not exist in the passed array/collection
     *
     * @precondition folios.contains(someFolio) implies folio has a valid (id, orientation, width, height) association
     * @postcondition !folios.contains(someFolio) implies !isCached(someFolio)
     */
    @Override
    synchronized public void trimCache(Collection<Folio> folios) {
        Set<String> folioIds = new HashSet<String>();
        for (Folio folio : folios) {
            final String id = folio.getId();
            folioIds.add(id);
        }

        try {
            List<FolioPreviewRecord> records = _recordManager.getAllPreviewRecords();
            if (records != null) {
                for (FolioPreviewRecord record : records) {
                    // An interrupt stops trimming early; records processed so far stay removed and
                    // the rest remain until the next trim.
                    if (Thread.interrupted()) break;

                    // Records are matched by folio id only, so every orientation and size of a
                    // listed folio is kept.
                    if (!folioIds.contains(record.folioId)) uncacheFileAndRecord(record);
                }
            }
        } catch (SQLException e) {
            DpsLog.e(PREVIEW_IMAGES, e, "SQLException while trimming cache.");
        }
    }

    /**
     * Returns true iff the cache for the specified record was deleted successfully.
     */
    private boolean uncacheFileAndRecord(FolioPreviewRecord record) {
        try {
            File file = record.cachedImageFile;
            // A file that is already gone still counts as removed; the record and memory entry are
            // only dropped when no file is left behind.
            if (!file.exists() || file.delete()) {
                String key = getRequestHash(record.folioId, record.orientation, record.width, record.height, record.version);
                _hashesForCachedFolios.remove(key);
                _recordManager.delete(record);
                return true;
            }
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * This method iterates over the files in the cache and deletes bitmap files without a record.
     * Note that this method does not delete records without a file.
     */
    void purgeStaleCacheFiles() {
        final Set<File> filesInCache = new HashSet<File>();

        try {
            for (FolioPreviewRecord record : _recordManager.getAllPreviewRecords()) {
                File file = record.cachedImageFile;
                filesInCache.add(file);
            }
        } catch (SQLException e) {
        }

        _fileUtils.recursiveDelete(_cacheDirectory, new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The cache directory itself is never deleted; every file not referenced by a
                // record is, including files written before their record existed.
                return !file.equals(_cacheDirectory) && !filesInCache.contains(file);
            }
        });
    }

    private void ensureCacheIsInitialized() throws InterruptedException {
        // compareAndSet makes sure the purge task is submitted at most once, even if many threads
        // call getPreview at the same time.
        if (_initTaskStarted.compareAndSet(false, true)) {
            _executor.execute(_initTask);
        }
    }

    private FolioPreviewRecord getImageRecord(Folio folio, Orientation orientation, int width, int height) {
        FolioPreviewRecord record = null;
        try {
            record = _recordManager.getRecordForRequest(folio, orientation, width, height);
        } catch (SQLException e) {
        }
        return record;
    }

    private static String getRequestHash(String folioId, Orientation orientation, int width, int height, int actualVersion) {
        // Key layout is width x height - orientation - version - folioId, for example
        // 320x480-PORTRAIT-3-abc for a folio with id abc.
        return String.valueOf(width) + "x" + String.valueOf(height) + "-" + orientation.toString() + "-" + String.valueOf(actualVersion) + "-" + folioId;
    }

    private static String getRequestHash(Folio folio, Orientation orientation, int width, int height) {
        return getRequestHash(folio.getId(), orientation, width, height, getPreviewVersion(folio, orientation));
    }

    private static int getPreviewVersion(Folio folio, Orientation orientation) {
        return orientation == Orientation.PORTRAIT ? folio.getPortraitPreviewVersion() : folio.getLandscapePreviewVersion();
    }

    static class RecordManager {
        private final ApplicationOpenHelper _helper;
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        List<FolioPreviewRecord> getAllPreviewRecords() throws SQLException {
            return getDao().queryForAll();
        }

        FolioPreviewRecord getRecordForRequest(Folio folio, Orientation orientation, int width, int height) throws SQLException {
            // Version is not part of the query, so there is at most one record per folio,
            // orientation and size, and it is reused across versions.
            PreparedQuery<FolioPreviewRecord> query = getDao().queryBuilder().where().
                    eq("folioId", folio.getId()).and().
                    eq("orientation", orientation).and().
                    eq("width", width).and().
                    eq("height", height).
                    prepare();
            return getDao().queryForFirst(query);
        }

        void createOrUpdate(FolioPreviewRecord record) throws SQLException {
            getDao().createOrUpdate(record);
        }

        void delete(FolioPreviewRecord record) throws SQLException {
            getDao().delete(record);
        }

        /**
         * Synchronized so the table is created and the DAO built only once when several threads
         * make their first call together.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                ConnectionSource connectionSource = _helper.getConnectionSource();

                try {
                    // ensure the DB exists, and if not, create it
                    TableUtils.createTableIfNotExists(connectionSource, FolioPreviewRecord.class);

                    // now try to grab the DAO, which should now exist if we can properly talk to the DB
                    _dao = DaoManager.createDao(connectionSource, FolioPreviewRecord.class);
                } catch (SQLException ex) {
                    DpsLog.wtf(PREVIEW_IMAGES, "Unable to use the database!");
                    // _dao stays null after a failure, so the next call tries to open the database
                    // again.
                    throw ex;
                }
            }
            return _dao;
        }
    }
}
