/*
 * Runs a folio download as a pausable, cancelable operation whose queue state survives restarts.
 * doWork checks the network and the folio, then runs parallel pre-download checks: allowance,
 * entitlement, manifest and metadata, followed by storage and free space. It then loops, moving
 * sections from a priority queue into a one-slot active collection and waiting on _workLock until
 * section handlers, resume or cancel wake it. Section progress is added to folio progress by
 * delta. Both section collections are Base64-serialized, saved through the subclass DAO on the
 * background executor, and read back lazily. Subclasses pick and start section downloads and
 * receive tracking events.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.LibraryActivity;
import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.distribution.DistributionService;
import pl.evdedex.kuchnia.google.play.distribution.EntitlementVerificationResponse;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.FolioXmlReader;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.FolioDownloadException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.ManifestRetrievalFailedException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.MetadataRetrievalFailedException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.NetworkUnavailableException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.OperationException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.SectionDownloadException;
import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.kuchnia.google.play.logging.LoggingService;
import pl.evdedex.kuchnia.google.play.model.Content;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Section;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.persistence.Persistable;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.persistence.PostConstruct;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.AlertUtils;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.NotificationHelper;
import pl.evdedex.kuchnia.google.play.utils.PreferencesService;
import pl.evdedex.kuchnia.google.play.utils.StorageLocation;
import pl.evdedex.kuchnia.google.play.utils.StorageUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory;

/**
 * Base implementation of an Operation that downloads a Folio.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct {

    /**
     * Static, so it is set through the static injection class instead of per instance.
     */
    @Inject
    @SuppressWarnings("unused")
    static PersistenceManager _persistenceManager;

    /**
     * Stored as the folioId foreign key; an instance loaded from the database starts with only the
     * folio's id filled in, which is why _getFolio re-queries it once.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;

    /**
     * Makes the Base64 queue data be decoded at most once; it is also the monitor for that load.
     */
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * Sections still waiting to download, taken in Section's natural ordering; its thread safety
     * lets addSection and processQueue work on it from different threads.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
    /**
     * Capacity one, so at most one section downloads at a time; processQueue only adds while it is
     * empty, because a further add would throw.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);
    /**
     * False after a database load, since field initializers run on construction; setFolio or the
     * first _getFolio call sets it to true.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * Last seen progress of each running section operation, the baseline from which the progress
     * handler computes byte deltas.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

    /**
     * Base64 form of the queued and active sections, in that order; persist writes it and
     * loadSerializedPersistenceData reads it once.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    /**
     * Set by the section done handler or the network handler. While it is non-null,
     * checkForFailure pauses and rethrows it, and pause skips trackPaused; resume clears it.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Throwable _executionException = null;

    private final Object _workLock = new Object();
    /** Set with each wake-up under _workLock, so one that comes before the run loop waits is kept. */
    private boolean _moreWork = false;
    /**
     * Serializes the DAO createOrUpdate and delete calls so a save and a removal running on
     * executor threads do not overlap.
     */
    private final Object _persistenceLock = new Object();

    /**
     * Once unpersist has set this, persist does nothing, so later progress or pause updates cannot
     * write the deleted row again.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * False until preDownloadExtra runs; resume clears it so the next doWork repeats all
     * pre-download checks.
     */
    protected boolean _preDownloadComplete = false;

    /**
     * A new lock is made on each doWork run and released in its finally block.
     */
    private WifiManager.WifiLock _wifiLock = null;

    /**
     * Guards _executionException between the done handler, which writes it, and checkForFailure,
     * which reads and throws it.
     */
    private final Object _exceptionLock = new Object();

    /**
     * These injected fields are null until the inject adapter has run, so no method that uses them
     * may run before injection.
     */
    @Inject
    DistributionService _distributionService;

    @Inject
    SettingsService _settingsService;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    AlertUtils _alertUtils;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    TrackerService _trackerService;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    FileUtils _fileUtils;

    @Inject
    StreamFactory _streamFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    FolioXmlReader _folioXmlReader;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    LoggingService _loggingService;

    @Inject
    DownloadManager _downloadManager;

    @Inject
    NotificationHelper _notificationHelper;

    @Inject
    PersistenceUtils _persistenceUtils;

    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    /**
     * Filled by preDownload on each run; it is not a database field, so postDownload can only read
     * its nonce after preDownload has finished in the same process.
     */
    protected EntitlementVerificationResponse _er;

    /**
     * Used as a filter both when addSection queues a section and when processQueue takes one off
     * the queue.
     */
    protected abstract boolean shouldDownloadSection(Section section);

    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> sectionDownload);

    /**
     * Called by processQueue for an active section that has no state-changing operation yet.
     */
    protected abstract void downloadSection(Section section);

    protected abstract void trackRecoverableError(Throwable throwable);

    protected abstract void trackFailure(Throwable throwable);

    protected abstract void trackComplete();

    protected abstract void trackCancel();

    protected abstract void trackPaused();

    protected abstract void trackPausedByAnotherDownload();

    protected abstract void trackStartResume();

    /**
     * Used by persist for createOrUpdate and by unpersist for delete, with this object cast to T.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    public BaseFolioDownload() {
        super(true);
        // All three flags are set to true here in the constructor.
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    /**
     * A download loaded from the database in the CANCELLED state is finished off on the background
     * executor. The folio is reset, and triggerCompletion then unpersists it, because the state is
     * not FAILED.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        if (getState().equals(OperationState.CANCELLED)) {
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    _getFolio().reset(BaseFolioDownload.this._key);
                    try {
                        triggerCompletion(true);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            });
        }
    }

    /**
     * Marks the folio as loaded so _getFolio does not replace it with a database copy, and makes
     * the folio this operation's owner.
     */
    public void setFolio(Folio folio) {
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    /**
     * Builds the progress lazily from section state on first use; holding _progressLock makes sure
     * only one thread runs resetProgress.
     */
    @Override
    public FolioDownloadProgress getProgress() {
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                resetProgress();
            }

            return (FolioDownloadProgress) super.getProgress();
        }
    }

    @Override
    public void doWork() throws Throwable {
        try {
            // The terminal-failure flag is cleared so that each new run starts with failures
            // counted as recoverable.
            _downloadManager.monitor(this);
            synchronized (_isFailureTerminalLock) {
                _isFailureTerminal = false;
            }

            // The Wi-Fi lock and the network handler are both undone in the finally block, whether
            // the run ends normally or by throwing.
            acquireWifiLock();

            _networkUtils.monitorNetworkState();
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

            // Fails fast before any state changes when the device is offline.
            if (!_networkUtils.isOnline()) {
                throw new NetworkUnavailableException();
            }

            if (_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }

            // A folio that targets a newer viewer version is rejected before anything is persisted
            // or changed.
            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
                        "Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion()
                                + ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
            }
            // Persists the operation and its queues before the folio's installed version and
            // volume id are changed.
            persist();

            checkForInterruption(false);

            // Records the server version as installed before the download, so the folio reflects
            // the version being fetched.
            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());
            // A folio that already has a volume id keeps it, so a resumed download writes to the
            // same storage as before.
            if (_getFolio().getVolumeId() == null) {
                _getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
            } else {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
            }

            long startTime = System.currentTimeMillis();
            // Fills the queue with every section only on a fresh start, once the pre-download has
            // read the manifest (a reset folio has no sections before); queues restored from
            // persisted data are left as they are.
            boolean freshStart = _getSectionQueue().isEmpty() && _getActiveSections().isEmpty();

            // Runs until pre-download is done and both the queue and the active slot are empty.
            // For example, after pre-download with one section active and two queued, it loops at
            // least three more times, once for each section's completion wake-up.
            while (!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
                preDownloadIfNecessary();
                if (_preDownloadComplete) {
                    if (freshStart) {
                        freshStart = false;
                        _getSectionQueue().addAll(_getFolio().getSections().values());
                    }
                    // A PausedException from processQueue is swallowed here; the interruption
                    // check after the wait is what leaves the loop.
                    try {
                        processQueue();
                    } catch (PausedException e) {
                    }
                }

                // Waits for a doMoreWork or cancel notification, unless one came since the last
                // wait. It does not wait when nothing is active after pre-download, so an empty
                // queue ends the loop.
                synchronized (_workLock) {
                    if ((!_preDownloadComplete || !_getActiveSections().isEmpty()) && !_moreWork) {
                        _workLock.wait();
                    }
                    // Clearing the flag under the lock means one wake-up covers one pass, and a
                    // later signal sets it again.
                    _moreWork = false;
                }

                // These checks can throw out of the loop, for example after cancel, or after a
                // section or network error recorded in _executionException.
                checkForInterruption();
                checkForFailure();
            }

            // Reached only when the loop ends normally, that is, with pre-download complete and no
            // sections left.
            postDownload();
            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), (System.currentTimeMillis() - startTime));
        } catch (Throwable e) {
            // Shows any user alert first, then rethrows so Operation still sees the failure.
            handleDownloadException(e);
            throw e;
        } finally {
            releaseWifiLock();
            _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            _networkUtils.stopMonitoringNetworkState();
        }
    }

    private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException,
            InterruptedException, IOException {
        // A PausedException leaves _preDownloadComplete false, so the loop calls preDownload again
        // on its next pass.
        if (!_preDownloadComplete) {
            try {
                preDownload();
            } catch (PausedException e) {

            }
        }
    }

    /** Don't let any failure to alert the user abort the download */
    private void handleDownloadException(Throwable e) {
        // Only a ViewerException that has a user-facing message gets an alert, and only while the
        // current activity is a LibraryActivity that allows native alerts.
        if (e instanceof ViewerException) {
            final ViewerException viewerException = (ViewerException) e;

            if (viewerException.getUserFacingErrorMessage() != null) {
                try {
                    Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                        currentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                String userFacingErrorMessage = viewerException.getUserFacingErrorMessage();
                                try {
                                    AlertDialog.Builder alertBuilder = _alertUtils.createAlertBuilder();
                                    if (alertBuilder != null) {
                                        alertBuilder.setMessage(userFacingErrorMessage);
                                        alertBuilder.setNegativeButton(2131296261, null);

                                        AlertDialog alert = alertBuilder.create();
                                        // Checks the activity again on the UI thread, because it
                                        // may have changed between posting the runnable and
                                        // running it.
                                        if (MainApplication.getCurrentActivity() instanceof LibraryActivity) {
                                            alert.show();
                                        }
                                    }
                                } catch (Throwable ignored) {

                                }
                            }
                        });
                    }
                } catch (Throwable ignored) {

                }
            }
        }
    }

    /**
     * After a successful cancel, the running section operations are cancelled too. notifyAll wakes
     * the run loop so its interruption check can end it.
     */
    @Override
    public boolean cancel() {
        boolean superSuccess = true;

        superSuccess = super.cancel();

        if (superSuccess) {
            for (Section section : _getActiveSections()) {
                Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
                if (currentStateChangingOperation != null) {
                    currentStateChangingOperation.cancel();
                }
            }

            synchronized (_workLock) {
                _moreWork = true;
                _workLock.notifyAll();
            }
        }

        return superSuccess;
    }

    @Override
    public boolean suspend() {
        boolean superSuccess = super.suspend();

        if (superSuccess) {
            for (Section section : _getActiveSections()) {
                Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
                if (currentStateChangingOperation != null) {
                    currentStateChangingOperation.suspend();
                }
            }
        }

        return superSuccess;
    }

    @Override
    public boolean pause() {
        // Skips trackPaused when an error is recorded, so pauses started by checkForFailure or the
        // network handler are not tracked as ordinary pauses.
        if (_executionException == null) {
            trackPaused();
        }

        boolean superSuccess = super.pause();
        if (superSuccess) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", this.getId(),
                    _getActiveSections().size());

            for (Section section : _getActiveSections()) {
                Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
                if (currentStateChangingOperation != null) {
                    currentStateChangingOperation.pause();
                }
            }

            // Saves the queue state so a paused download can be restored after a restart.
            persistIfStarted();
        }
        return superSuccess;
    }

    @Override
    public boolean resume() {
        // Both are cleared before super.resume, so the next run repeats pre-download and does not
        // rethrow an old error.
        _preDownloadComplete = false;
        _executionException = null;
        boolean superSuccess = super.resume();
        if (superSuccess) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", this.getId(),
                    _getActiveSections().size());
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));
            persistIfStarted();
            // Wakes a run loop that is waiting on _workLock.
            doMoreWork();
        }

        return superSuccess;
    }

    /**
     * Accepts only sections that belong to this folio and pass shouldDownloadSection. The
     * requested total grows by the section size: with 1000 bytes requested and a 250-byte section,
     * it becomes 1250.
     */
    public boolean addSection(Section section) {
        boolean added = false;

        Collection<Section> folioSectionSet = _getFolio().getSections().values();

        if (folioSectionSet.contains(section) && shouldDownloadSection(section)) {
            // Locks the queue in the same way processQueue does around poll, so an add and its
            // progress update are not split by a poll.
            synchronized (_getSectionQueue()) {
                added = _getSectionQueue().add(section);
                updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
                persistIfStarted();
            }
        }

        return added;
    }

    /**
     * Saves asynchronously on the background executor; the queued sections go at index 0 and the
     * active ones at index 1, the order loadSerializedPersistenceData reads them back.
     */
    public void persist() throws SQLException {
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", BaseFolioDownload.this.getId(),
                            BaseFolioDownload.this._folio);

                    List<Collection<? extends Content<?>>> collections = new ArrayList<Collection<? extends Content<?>>>(2);
                    collections.add(0, _getSectionQueue());
                    collections.add(1, _getActiveSections());
                    try {
                        // If serialization throws, the previous serialized string is kept and is
                        // what the DAO writes below.
                        _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
                    } catch (IOException e) {
                        DpsLog.e(
                                DpsLogCategory.DOWNLOAD,
                                e,
                                "There was a problem serializing the Section collections for foliodownload [%s]",
                                BaseFolioDownload.this);
                    }

                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    /**
     * getAndSet makes only the first call schedule the delete, and it also turns every later
     * persist call into a no-op.
     */
    public void unpersist() throws SQLException {
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    public Folio getFolio() {
        return _getFolio();
    }

    /**
     * The first call replaces the id-only folio with a full row from the Folio DAO. The flag is
     * set before the query, so after an SQLException the id-only object is returned and the query
     * is not tried again.
     */
    protected Folio _getFolio() {
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio((Folio) Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }

        return _folio;
    }

    /**
     * Saves the current state first, then resets the folio under this operation's key.
     */
    @Override
    protected void cleanUp() {
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }

        _getFolio().reset(_key);
    }

    /**
     * Unpersists on success, on any end state other than FAILED (for example CANCELLED), or on a
     * terminal failure. Only a recoverable failure keeps the database row.
     */
    @Override
    protected void triggerCompletion(boolean success) throws OperationException {
        super.triggerCompletion(success);

        if (getState() == OperationState.CANCELLED) {
            trackCancel();
        }

        if (success || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    /**
     * Both accessors trigger the one-time load, so every caller sees the restored sections; only
     * the load itself uses the raw fields.
     */
    protected PriorityBlockingQueue<Section> _getSectionQueue() {
        loadSerializedPersistenceData();
        return _sectionQueue;
    }

    protected Collection<Section> _getActiveSections() {
        loadSerializedPersistenceData();
        return _activeSections;
    }

    /**
     * Decodes the Base64 string and reads the queued and then the active sections, looking each
     * one up by id through the Section DAO. A null or empty string leaves both collections empty.
     * The flag is set before reading, so a failed read is not tried again.
     */
    private void loadSerializedPersistenceData() {
        synchronized (_haveLoadedQueues) {
            if (!_haveLoadedQueues.getAndSet(true)) {
                try {
                    if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                        byte[] persistedBytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                        ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(persistedBytes));

                        Queryable<Section> queryable = new Queryable<Section>() {

                            @Override
                            public Section queryForId(String id) throws SQLException {
                                return (Section) Section.getDao().queryForId(id);
                            }
                        };

                        _persistenceUtils.readPersistedObjectCollection(stream, _sectionQueue, queryable);
                        _persistenceUtils.readPersistedObjectCollection(stream, _activeSections, queryable);
                        stream.close();
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }

    /**
     * Does nothing if there is no app context or Wi-Fi service; otherwise it makes a full-mode
     * lock tagged with the download log category name and acquires it.
     */
    private void acquireWifiLock() {
        WifiManager wm;

        Context appContext = MainApplication.getAppContext();
        if (appContext != null && (wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)) != null) {
            _wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
            if (!_wifiLock.isHeld()) {
                _wifiLock.acquire();
            }
        }
    }

    private void releaseWifiLock() {
        // Only releases a lock that is held, so it is harmless when acquire never ran.
        if ((_wifiLock != null) && (_wifiLock.isHeld())) {
            _wifiLock.release();
        }
    }

    /**
     * Runs the allowance check, entitlement, manifest and metadata in parallel, and waits for them
     * in that order, checking for interruption between steps. Preflight starts only after the
     * entitlement descriptor has been applied to the folio, so it sees the updated values. It ends
     * by marking pre-download complete through preDownloadExtra.
     */
    @TargetApi(18)
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException,
            InterruptedException, IOException {
        checkForInterruption(true);

        FutureTask<Boolean> verifyDownloadAllowedTask = new FutureTask<Boolean>(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                return _distributionService.verifyDownloadAllowed();
            }
        });

        FutureTask<EntitlementVerificationResponse> er = new FutureTask<EntitlementVerificationResponse>(
                new Callable<EntitlementVerificationResponse>() {

                    @Override
                    public EntitlementVerificationResponse call() throws Exception {
                        return _distributionService.verifyEntitlement(_getFolio());
                    }

                });

        FutureTask<FolioDownloadException> preflight = new FutureTask<FolioDownloadException>(
                new Callable<FolioDownloadException>() {

                    // The API level 18 annotation covers the long-returning StatFs calls, which
                    // only run after the SDK check below.
                    @TargetApi(18)
                    @Override
                    public FolioDownloadException call() throws Exception {
                        FolioDownloadException ex = null;

                        // A folio format older than the minimum parseable version is rejected
                        // before storage is checked.
                        if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                            ex = new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
                                    "Attempting to download a " + _folio + "which format version (" + _folio.getFormatVersion()
                                            + ") is smaller than the min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
                        } else {
                            StorageLocation storageLocation = _storageUtils.getLocation(_folio.getVolumeId());
                            if (storageLocation == null || !storageLocation.canWrite()) {
                                ex = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                        "External storage is not present! Cannot download content.");
                            } else {
                                StatFs stats = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
                                long availableBlocks;
                                long blockSize;

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    availableBlocks = stats.getAvailableBlocks();
                                    blockSize = stats.getBlockSize();
                                } else {
                                    availableBlocks = stats.getAvailableBlocksLong();
                                    blockSize = stats.getBlockSizeLong();
                                }

                                // Free space is available blocks times block size: for example,
                                // 1000 blocks of 4096 bytes give 4,096,000 bytes, which is then
                                // compared with the folio's download size.
                                long availableSize = (availableBlocks) * (blockSize);

                                if (availableSize < _getFolio().getDownloadSize()) {
                                    ex = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                            "There is not enough space to download " + _getFolio());
                                }
                            }
                        }

                        return ex;
                    }
                });

        FutureTask<FolioDescriptor> manifest = getManifestFuture();
        FutureTask<FolioDescriptor> metadata = getMetadataFuture();

        // These four start at once; preflight is held back because it needs the folio after the
        // entitlement update.
        _executor.execute(er);
        _executor.execute(verifyDownloadAllowedTask);
        _executor.execute(manifest);
        _executor.execute(metadata);

        try {

            // get blocks until the allowance check finishes; an exception inside the task comes
            // out as an ExecutionException handled below.
            if (!verifyDownloadAllowedTask.get()) {
                throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
                        "It appears that this publisher account has run out of downloads.");
            }

            checkForInterruption(true);

            _er = er.get();

            checkForInterruption(true);
            if (_er == null) {
                throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "The entitlement provided for the "
                        + _getFolio() + " does not appear to be valid");
            }

            // Applies the entitlement's descriptor to the folio before preflight reads its format
            // version, volume and size.
            _getFolio().updateWith(_key, _er.folioDescriptor);

            _executor.execute(preflight);

            checkForInterruption(true);

            // Preflight returns its error rather than throwing it, so the error is rethrown here
            // without ExecutionException wrapping.
            FolioDownloadException downloadEx = preflight.get();
            if (downloadEx != null) {
                throw downloadEx;
            }

            checkForInterruption(true);

            // The sum of the queued sections' sizes is used as the requested total only when no
            // positive requested total is set yet.
            long totalSectionDownloadSize = 0;
            for (Section section : _getSectionQueue()) {
                totalSectionDownloadSize += section.getDownloadSize();
            }

            updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(),
                    getProgress().getTotalRequestedBytes() <= 0 ? totalSectionDownloadSize : null, null, null, null,
                    FolioDownloadProgress.State.METADATA));

            trackStartResume();

            // Manifest and metadata have been running in the background since the start, so these
            // waits are often short.
            FolioDescriptor descriptor = manifest.get();

            checkForInterruption(true);

            if (descriptor == null) {
                ManifestRetrievalFailedException e = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(e);
                throw e;
            }

            _getFolio().updateWith(_key, descriptor);

            checkForInterruption(true);

            descriptor = metadata.get();

            checkForInterruption(true);

            if (descriptor == null) {
                MetadataRetrievalFailedException e = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(e);
                throw e;
            }

            _getFolio().updateWith(_key, descriptor);

        } catch (final ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IllegalArgumentException) {
                trackFailure(cause);
                throw (IllegalArgumentException) cause;
            } else if (cause instanceof ManifestRetrievalFailedException) {
                trackFailure(cause);
                throw (ManifestRetrievalFailedException) cause;
            } else if (cause instanceof MetadataRetrievalFailedException) {
                trackFailure(cause);
                throw (MetadataRetrievalFailedException) cause;
            } else {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
            }
        }

        checkForInterruption(true);

        // The updated folio is saved on the executor, without waiting for the result.
        _executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    _getFolio().persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
                }
            }
        });

        preDownloadExtra();
    }

    /**
     * An override that does not set _preDownloadComplete makes doWork run preDownload again on
     * each pass.
     */
    protected void preDownloadExtra() {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }

    /**
     * Only builds the task; preDownload hands it to the executor. The same applies to the metadata
     * task below.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
        FutureTask<FolioDescriptor> manifest;
        manifest = new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {

            @Override
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveManifest(_folio);
            }
        });
        return manifest;
    }

    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
        FutureTask<FolioDescriptor> metadata;
        metadata = new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {

            @Override
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveMetadata(_folio);
            }
        });
        return metadata;
    }

    /**
     * Needs _er from this run's preDownload. If the server rejects the nonce, the download fails
     * before the folio is marked installed or viewable.
     */
    protected void postDownload() throws FolioDownloadException {
        updateProgressState(FolioDownloadProgress.State.NONCE);
        if (!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce)) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
        }

        updateProgressState(FolioDownloadProgress.State.COMPLETED);
        trackComplete();

        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
    }

    /**
     * First reconnects any active section restored from saved data, then fills the empty slot from
     * the queue, then persists the changes. The method body is synchronized on this, so two calls
     * never change the active slot at the same time.
     */
    private void processQueue() throws InterruptedException {
        checkForInterruption(true);

        synchronized (this) {
            if (!_getActiveSections().isEmpty()) {
                // Three cases: no operation, so start a download; an active operation, so only
                // listen to it; an inactive operation, so listen to it and resume it.
                for (Section section : _getActiveSections()) {
                    Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
                    if (currentStateChangingOperation == null) {
                        downloadSection(section);
                    } else if (currentStateChangingOperation.isActive()) {
                        watchOperation(section);
                    } else {
                        watchOperation(section);
                        currentStateChangingOperation.resume();
                    }
                }
            }

            // Sections that no longer pass the filter are dropped from the queue. Returning on an
            // empty queue also skips the persist at the end.
            while (_getActiveSections().size() < 1) {
                Section section;
                synchronized (_getSectionQueue()) {
                    section = _getSectionQueue().poll();
                }
                if (section == null) {
                    return;
                }

                if (!shouldDownloadSection(section)) {
                    continue;
                }

                _getActiveSections().add(section);

                Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
                if (currentStateChangingOperation != null) {
                    watchOperation(section);
                    currentStateChangingOperation.resume();
                } else {
                    downloadSection(section);
                }
            }
        }

        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", this);
        }
    }

    /**
     * Only BaseSectionDownload operations are listened to, so progress and completion of other
     * operation types never reach this download.
     */
    protected void watchOperation(Section section) {
        Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
        if (currentStateChangingOperation instanceof BaseSectionDownload) {
            BaseSectionDownload so = (BaseSectionDownload) currentStateChangingOperation;
            so.getProgressSignal().add(_progressHandler);
            so.getWorkDoneSignal().add(_doneHandler);
        }
    }

    /**
     * Adds each section's change since its last report to the folio totals. For example, a stored
     * baseline of 300 downloaded bytes and a new value of 500 add 200, taking a folio total of
     * 1200 to 1400. The baseline moves forward even when the update is not published.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {

        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
            BaseSectionDownload.Progress prev = _operationProgress.get(operation);
            long prevDownload = (prev == null) ? 0 : prev.getBytesDownloaded();
            long prevExtract = (prev == null) ? 0 : prev.getBytesExtracted();
            long prevValidate = (prev == null) ? 0 : prev.getBytesValidated();

            long downloadDelta = operation.getProgress().getBytesDownloaded() - prevDownload;
            long extractDelta = operation.getProgress().getBytesExtracted() - prevExtract;
            long validateDelta = operation.getProgress().getBytesValidated() - prevValidate;

            FolioDownloadProgress newProgress = getProgress().cloneForUpdate(
                    null,
                    null,
                    getProgress().getBytesDownloaded() + downloadDelta,
                    getProgress().getBytesExtracted() + extractDelta,
                    getProgress().getBytesValidated() + validateDelta,
                    null);

            _operationProgress.put(operation, operation.getProgress().clone());

            // Progress is published only while this download is ACTIVE.
            if (OperationState.ACTIVE.equals(getState())) {
                updateDownloadProgress(newProgress);
            }
        }
    };

    /**
     * Records a section's error, stops listening to it, and decides whether the section leaves the
     * active slot. A terminal failure or a success frees the slot. A terminal failure also puts
     * the section back on the queue. A recoverable failure keeps the section active so
     * processQueue can resume it later.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {

        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
            synchronized (_exceptionLock) {
                if (operation.getThrowable() != null) {
                    _executionException = operation.getThrowable();
                }
            }

            operation.getWorkDoneSignal().remove(_doneHandler);
            operation.getProgressSignal().remove(_progressHandler);

            if (operation.isFailureTerminal() || _executionException == null) {
                _getActiveSections().remove(((BaseSectionDownload) operation).getSection());
                _operationProgress.remove(operation);

                if (_executionException != null) {
                    // Failed terminally, re-queue the section
                    _getSectionQueue().add((Section) operation.getOwner());
                }
            }

            // The subclass is told in every case, and then the run loop is woken so it can check
            // for failure or take the next section.
            BaseFolioDownload.this.onSectionDownloadDone(operation);
            doMoreWork();
        }
    };

    private void doMoreWork() {
        synchronized (_workLock) {
            _moreWork = true;
            // notify wakes only the one run loop; the flag keeps the wake-up even if the loop is
            // not yet waiting.
            _workLock.notify();
        }
    }

    private Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>() {

        @Override
        public void onDispatch(NetworkInfo info) {
            // Unless the boolean preference read here is true, a metered network records an
            // IOException and pauses. checkForFailure later rethrows that exception and ends the
            // run.
            if (!_preferencesService.getBoolean(2131296257, false) && _networkUtils.isNetworkMetered()) {
                _executionException = new IOException("Mimicking legacy switch from mobile to wifi network");
                pause();
            }
        }
    };

    private void updateDownloadProgress(DownloadProgress downloadProgress) {
        synchronized (_progressLock) {
            // Copies the total and the three byte counters from the given progress; the requested
            // bytes and the state are passed as null.
            FolioDownloadProgress newProgress = getProgress().cloneForUpdate(downloadProgress.getTotalBytes(),
                    null,
                    downloadProgress.getBytesDownloaded(),
                    downloadProgress.getBytesExtracted(),
                    downloadProgress.getBytesValidated(),
                    null);

            updateProgress(newProgress);
        }
    }

    protected void updateProgressState(final FolioDownloadProgress.State newState) {
        synchronized (_progressLock) {
            // Only the state argument is given; every other argument is null.
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, newState));
        }
    }

    /**
     * Only the requested-bytes argument is given; every other argument is null.
     */
    protected void updateRequestedBytesProgress(long newRequesteBytesLong) {
        synchronized (_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, newRequesteBytesLong, null, null, null, null));
        }
    }

    /** Perform a check to see if the operation has transitioned to a failed state. */
    private void checkForFailure() throws Throwable {
        // A FAILED state while this loop still runs means the state changed outside this thread,
        // so the run stops with an IllegalStateException.
        if (getState() == OperationState.FAILED) {
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        } else {
            synchronized (_exceptionLock) {
                // Pauses before throwing, so the error path saves the queues; pause skips
                // trackPaused because the error is set.
                if (_executionException != null) {
                    pause();
                    trackRecoverableError(_executionException);
                    throw _executionException;
                }
            }
        }
    }

    /**
     * Starts from the bytes of running sections plus the full size of installed sections. For
     * example, one active section at 200 bytes and installed sections of 1000 and 500 bytes give
     * 1700. The active sections' progress is also stored as the delta baseline.
     */
    private void resetProgress() {
        FolioDownloadProgress newProgress = new FolioDownloadProgress(_getFolio().getDownloadSize());
        long safeDownloadComplete = 0;
        for (Section section : _getActiveSections()) {
            section.associateFolio(_getFolio());
            if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
                BaseSectionDownload sectionDownload = (BaseSectionDownload) section.getCurrentStateChangingOperation();
                BaseSectionDownload.Progress sectionProgress = sectionDownload.getProgress();
                safeDownloadComplete += sectionProgress.getBytesDownloaded();

                _operationProgress.put(sectionDownload, sectionProgress);
            }
        }

        for (Section section : _getFolio().getSections().values()) {
            if (section.isInstalled()) {
                safeDownloadComplete += section.getDownloadSize();
            }
        }

        newProgress.setBytesDownloaded(safeDownloadComplete);

        setProgress(newProgress);
    }

    /**
     * Persists only after the operation has started, so changes made before doWork do not create a
     * row early.
     */
    protected void persistIfStarted() {
        if (_started.get()) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * Joins the magazine title, product id and issue id, separated by colons.
     */
    public String getFolioName() {
        return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
    }
}
