/*
 * Downloads all parts of one Section as a pausable, resumable operation whose state is saved to
 * the database. doWork builds a priority queue of uninstalled parts and then loops: processQueue
 * moves parts from the queue into the active set, up to NUM_SIMULTANEOUS_PART_DOWNLOADS, and
 * starts or resumes a PartDownload for each one. The worker then waits on _workLock until a
 * part-done handler frees a slot and notifies it. Progress and completion of parts arrive through
 * signal handlers, which fold byte counts into a section-wide Progress and requeue failed parts; a
 * part that fails twice without an intervening success or resume fails the whole section. The
 * queue and active set are serialized into a string column, saved through a subclass-supplied DAO
 * on the background executor, and decoded lazily the first time either collection is read.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.OperationException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.PartDownloadException;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.SectionDownloadException;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Content;
import pl.evdedex.kuchnia.google.play.model.FolioPart;
import pl.evdedex.kuchnia.google.play.model.OtherFolioPart;
import pl.evdedex.kuchnia.google.play.model.Section;
import pl.evdedex.kuchnia.google.play.model.vo.DownloadPriority;
import pl.evdedex.kuchnia.google.play.persistence.Persistable;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingMap;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * T is the concrete persisted subclass: getInternalDao supplies a Dao<T, String>, and this
 * instance is cast to T whenever it is saved or deleted.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable {

    @Inject
    static PersistenceManager _persistenceManager;
    @Inject
    PersistenceUtils _persistenceUtils;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    FolioViewModel _folioViewModel;

    /**
     * Stored as a foreign reference, so a row loaded from the database holds only the section's id
     * until _getSection fetches the full object.
     */
    @DatabaseField(columnName = "sectionId", foreign = true)
    private Section _section;

    /**
     * Serialized download queue followed by the active set, written by persist and read back once
     * by loadSerializedPersistenceData, which decodes it as Base64.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    /**
     * Upper bound on the number of parts processQueue keeps in _activeDownloads at once. Its value
     * at field initialization also fixes the capacity of the ArrayBlockingQueue built from it.
     */
    protected int NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;

    /**
     * Fires on each progress signal of a watched PartDownload. It holds _progressLock, the same
     * lock getProgress takes, so merging a part's totals never interleaves with building or
     * reading the section Progress.
     */
    protected Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {

        @Override
        public void onDispatch(Operation<PartDownload.Progress> part) {
            // Reports arriving while the section is paused, cancelled or finished are dropped, so
            // the aggregate only moves while work is running.
            if (getState() == OperationState.ACTIVE) {
                synchronized (_progressLock) {
                    updateProgress(getProgress().updateWith(part.getProgress()));
                }
            }
        }
    };

    /**
     * Fires when a watched PartDownload is removed, whatever its final state. It records or clears
     * the failure, requeues failed parts, frees the active slot and wakes the doWork loop.
     */
    protected Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {

        @Override
        public void onDispatch(Operation<PartDownload.Progress> lastFailedOperation) {
            synchronized (_workLock) {
                // After the section is cancelled, this only releases the slot and wakes the loop
                // so it can observe the cancel; no failure bookkeeping, persistence or
                // notifyOthersPartDone happens.
                if (getState() == OperationState.CANCELLED) {
                    synchronized (_activeDownloads) {
                        if (_activeDownloads.remove(((PartDownload) lastFailedOperation).getPart())) {
                            doMoreWork();
                        }
                    }
                    return;
                }

                // Suspension is read before the handlers are detached. A suspended part is not
                // removed from _activeDownloads below, so resume finds it there and resumes it.
                boolean suspended = lastFailedOperation.getState().equals(OperationState.SUSPENDED);
                lastFailedOperation.getProgressSignal().remove(_partProgressHandler);
                lastFailedOperation.getRemovedSignal().remove(_partDoneHandler);
                FolioPart part = (FolioPart) lastFailedOperation.getOwner();
                boolean failed = lastFailedOperation.getState() == OperationState.FAILED;
                // Finishing the prioritized article, in any state, resets the concurrency limit to
                // 4.
                if (part == _prioritizedArticle) {
                    NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;
                }
                synchronized (_failedParts) {
                    // Only consecutive failures count: a first failure stores a record with count
                    // 1, a second failure of the same part raises it to 2, which
                    // sectionConsideredFailed treats as a section failure, and any non-failed
                    // outcome deletes the record.
                    if (failed) {
                        OperationFailure existingFailure = _failedParts.get(part);
                        if (existingFailure == null) {
                            OperationFailure failure = new OperationFailure();
                            failure.lastFailedOperation = lastFailedOperation;
                            _failedParts.put(part, failure);
                        } else {
                            existingFailure.lastFailedOperation = lastFailedOperation;
                            existingFailure.numberOfFailures++;
                        }
                    } else {
                        _failedParts.remove(part);
                    }
                }
                synchronized (_activeDownloads) {
                    if (failed) {
                        // A failed part goes back into the priority queue so that processQueue
                        // retries it on a later pass.
                        _downloadQueue.add(part);
                    } else {
                        DpsLog.d(DpsLogCategory.DOWNLOAD, "Part(%s) download completed.", part);
                    }
                    // The worker is woken only when a slot is actually freed; otherwise doWork
                    // keeps waiting for another part to finish.
                    if (suspended || !_activeDownloads.remove(part)) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD, "PartDownload completed but was unable to be removed from activeDownload collection.");
                    } else {
                        doMoreWork();
                    }
                }
            }

            // Cancelled or suspended parts leave the stored state untouched; any other outcome
            // saves the updated queues.
            if (lastFailedOperation.getState() != OperationState.CANCELLED && lastFailedOperation.getState() != OperationState.SUSPENDED) {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the sectiondownload [%s]", this);
                }
            }
            notifyOthersPartDone();
        }
    };

    /**
     * Hook run after each part-done dispatch that gets past the cancel check; subclasses override
     * it to react to every finished part.
     */
    protected void notifyOthersPartDone() {
        // no-op by default
    }

    /**
     * Keeps the DAO write in persist and the delete in unpersist from overlapping, since both run
     * as tasks on the background executor.
     */
    private final Object _persistenceLock = new Object();
    /**
     * False means _section may hold only its stored id and _getSection must load the full row;
     * setSection sets it to true.
     */
    protected AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    /**
     * Once unpersist has set this, persist does nothing, so a deleted row is not written back.
     */
    protected AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * Holds only parts whose latest attempt failed, keyed by part, and is guarded by its own
     * monitor.
     */
    private final Map<FolioPart<?>, OperationFailure> _failedParts = new HashMap<>();

    /**
     * Article that FolioPartComparator puts ahead of every other part; while it is null, no part
     * gets that precedence.
     */
    protected Article _prioritizedArticle = null;

    /**
     * Ensures the persisted queues are decoded at most once per instance.
     */
    private final AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * 100 is only the initial capacity. The order comes from FolioPartComparator, which reads
     * _prioritizedArticle when parts are added or polled, so changing that field does not reorder
     * parts already queued.
     */
    protected final PriorityQueue<FolioPart<?>> _downloadQueue = new PriorityQueue<>(100, new FolioPartComparator());
    /**
     * Its capacity is NUM_SIMULTANEOUS_PART_DOWNLOADS as it stands at construction, which is 4.
     */
    protected final Collection<FolioPart<?>> _activeDownloads = new ArrayBlockingQueue<>(NUM_SIMULTANEOUS_PART_DOWNLOADS);
    /**
     * doWork waits on this monitor and doMoreWork notifies it. It also serializes processQueue
     * with the part-done handler.
     */
    private final Object _workLock = new Object();

    /**
     * Creates a new {@link BaseSectionDownload} and initializes internal data
     */
    BaseSectionDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _isFailureTerminal = false;
    }

    /**
     * Calculates and returns the current Progress for this {@link SectionDownload}.
     *
     * <b>Note: {@link PartDownload#getProgress()} must return the <i>total</i> number of bytes downloaded for a
     * {@link FolioPart}, not the number of bytes downloaded for this part download operation.</b>
     */
    @Override
    public Progress getProgress() {
        synchronized (_progressLock) {
            // Progress is built lazily on the first request: createQueuesAndProgress scans the
            // section's parts and installs an initial Progress, and the section reference is then
            // attached to it.
            if (super.getProgress() == null) {
                createQueuesAndProgress();
                ((Progress) super.getProgress())._section = _getSection();
            }
            return (Progress) super.getProgress();
        }
    }

    @Override
    public boolean pause() {
        // Only when the base class accepts the pause is each active part's running operation
        // paused and the queues saved.
        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
            synchronized (_activeDownloads) {
                for (FolioPart<?> part : _activeDownloads) {
                    Operation<?> operation = part.getCurrentStateChangingOperation();
                    if (operation != null) {
                        operation.pause();
                    }
                }
            }
            // Saving is skipped while _started is false, so pausing a download that never started
            // writes no row.
            persistIfStarted();
            return true;
        }
        return false;
    }

    @Override
    public boolean resume() {
        if (super.resume()) {
            // Failure counts reset on resume, so every part gets two fresh attempts before the
            // section can fail again.
            synchronized (_failedParts) {
                _failedParts.clear();
            }
            synchronized (_activeDownloads) {
                // Installed parts are dropped from the active set. A part without an operation
                // gets a new download, and any existing operation, whatever its state, is
                // re-watched and resumed.
                for (FolioPart<?> part : _getActiveDownloads()) {
                    if (!part.isInstalled()) {
                        Operation<?> operation = part.getCurrentStateChangingOperation();
                        if (operation == null || operation.isActive()) {
                            if (operation == null) {
                                startDownload(part);
                            } else {
                                watchOperation(operation);
                                operation.resume();
                            }
                        } else {
                            watchOperation(operation);
                            operation.resume();
                        }
                    } else {
                        _getActiveDownloads().remove(part);
                    }
                }
            }
            // Saves state first, then wakes the doWork loop so it refills any free slots.
            persistIfStarted();
            doMoreWork();
            return true;
        }
        return false;
    }

    @Override
    public boolean cancel() {
        // Cancels each active part's operation; the part-done handler then sees the section as
        // CANCELLED and only frees slots.
        if (super.cancel()) {
            synchronized (_activeDownloads) {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "[CANCEL] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
                for (FolioPart<?> part : _activeDownloads) {
                    Operation<?> operation = part.getCurrentStateChangingOperation();
                    if (operation != null) {
                        operation.cancel();
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean suspend() {
        // Suspends each active part's operation. The parts stay in the active set, because the
        // part-done handler does not remove suspended ones.
        if (super.suspend()) {
            synchronized (_activeDownloads) {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "[SUSPEND] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
                for (FolioPart<?> part : _activeDownloads) {
                    Operation<?> operation = part.getCurrentStateChangingOperation();
                    if (operation != null) {
                        operation.suspend();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Download all of the parts associated with this {@link SectionDownload}.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void doWork() throws Throwable {
        // The section must have been set, or must be loadable from its stored id, before any work
        // begins.
        if (_getSection() == null) {
            throw new IllegalStateException("setSection was never called for SectionDownload");
        }

        // _getDownloadQueue decodes any persisted queues before the size check, so a restored
        // download keeps its saved parts and only a download with nothing queued or active
        // rebuilds the queue from the section.
        if (_getDownloadQueue().size() == 0 && _activeDownloads.size() == 0) {
            createQueuesAndProgress();
        }

        preDownloadSection();

        // The loop ends only when both the queue and the active set are empty. Each pass fills
        // free slots and then waits until a part-done handler or resume calls doMoreWork.
        while (true) {

            synchronized (_activeDownloads) {
                synchronized (_downloadQueue) {
                    if (_downloadQueue.size() == 0 && _activeDownloads.size() == 0) {
                        break;
                    }
                }
            }

            synchronized (_workLock) {
                processQueue();
                if (_getActiveDownloads().size() > 0) {
                    // The wait is in the same _workLock block as processQueue. A finishing part's
                    // handler needs that lock to notify, so its wake-up cannot fall between
                    // filling the slots and starting to wait.
                    _workLock.wait();
                }
            }

            checkForInterruption();
            // Throws once any part has failed twice, which ends the loop and the operation.
            checkForFailure();
        }

        // Reached only when nothing is queued or active, so the whole section is marked installed
        // for this operation's key.
        _getSection().setInstalled(_key, true);
    }

    /**
     * Marks the section as loaded, so _getSection will not query the database, and makes the
     * section the owner of this operation.
     */
    public void setSection(Section section) {
        _section = section;
        _haveLoadedSection.set(true);
        setOwner(section);
    }

    public Section getSection() {
        return _getSection();
    }

    /**
     * Persists the section download
     *
     * @throws SQLException
     */
    public void persist() throws SQLException {
        // Does nothing once unpersist has run. The write runs on the background executor, and
        // errors inside that task are only logged and never reach the caller.
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    synchronized (_activeDownloads) {
                        synchronized (_downloadQueue) {
                            // Nothing is written when both collections are empty, so a finished
                            // download does not overwrite its row with empty queues.
                            if (_getDownloadQueue().size() > 0 || _activeDownloads.size() > 0) {
                                DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting PartDownload w/id: %s and section: %s", getId(), getSection());
                                // Index 0 holds the download queue and index 1 the active set, the
                                // same order in which loadSerializedPersistenceData reads them
                                // back.
                                ArrayList<Collection<? extends Content<?>>> collections = new ArrayList<>(2);
                                collections.add(0, _downloadQueue);
                                collections.add(1, _activeDownloads);
                                try {
                                    _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
                                } catch (IOException e) {
                                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectiondownload [%s]", BaseSectionDownload.this);
                                }
                                // If serialization failed above, the previous
                                // _serializedPersistenceData is written along with the other
                                // columns.
                                synchronized (_persistenceLock) {
                                    try {
                                        getInternalDao().createOrUpdate((T) BaseSectionDownload.this);
                                    } catch (SQLException e) {
                                        DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist SectionDownload.");
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public abstract Dao<T, String> getInternalDao() throws SQLException;

    /**
     * This method allows subclasses to perform operations that need to occur prior to perfoming the download operation.
     */
    protected abstract void preDownloadSection();

    public void unpersist() throws SQLException {
        // Only the first call schedules the delete, because getAndSet returns false just once; the
        // same flag also stops later persist calls.
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseSectionDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist SectionDownload.");
                        }
                    }
                }
            });
        }
    }

    protected Section _getSection() {
        // On the first call, the id-only foreign Section is replaced with the full database row.
        // On an SQL error the id-only object is kept and no retry happens, because the flag is
        // already set.
        synchronized (_haveLoadedSection) {
            if (!_haveLoadedSection.getAndSet(true)) {
                try {
                    setSection((Section) Section.getDao().queryForId(_section.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting section, sectionId = %s", _section
                            .getLocalStorageId());
                }
            }
        }
        return _section;
    }

    /**
     * Create the queues used to hold the download priority queue and activeDownloads queue, also updates the Progress
     * object according to the state of the downloads
     */
    protected void createQueuesAndProgress() {
        // Totals are rebuilt from scratch. For example, parts of 100 and 50 bytes, where the first
        // is installed and the second has a 20-byte temp file, give a total of 150, downloaded
        // 120, and validated and extracted 100 each.
        long actualDownloadSize = 0;
        long actualExtractedSize = 0;
        long actualValidatedSize = 0;

        // Every part in the section counts toward the total, whether or not it is installed.
        SignalingMap<String, FolioPart<?>> content = getSection().getPartsMap();

        long totalByteSize = 0L;

        synchronized (_downloadQueue) {
            for (FolioPart<?> part : content.values()) {
                totalByteSize += part.getDownloadSize();
                if (part.isInstalled()) {
                    actualDownloadSize += part.getDownloadSize();
                    actualValidatedSize += part.getDownloadSize();
                    actualExtractedSize += part.getDownloadSize();
                } else {
                    // A part with an installed version above -1 is treated as having partial data;
                    // any other part has its entry dropped from the shared baseline map and starts
                    // from zero.
                    if (part.getInstalledVersion() > -1) {
                        // A running PartDownload contributes its live totals, becomes the baseline
                        // that updateWith subtracts, and is subscribed to, so its later progress
                        // and completion reach this section.
                        if (part.getCurrentStateChangingOperation() != null && part.getCurrentStateChangingOperation() instanceof PartDownload) {
                            PartDownload operation = (PartDownload) part.getCurrentStateChangingOperation();
                            PartDownload.Progress currentProgress = operation.getProgress();
                            actualDownloadSize += currentProgress.getBytesDownloaded();
                            actualValidatedSize += currentProgress.getBytesValidated();
                            actualExtractedSize += currentProgress.getBytesExtracted();
                            Progress._partProgressMap.put(currentProgress.getContent(), currentProgress);
                            operation.getProgressSignal().add(_partProgressHandler);
                            operation.getRemovedSignal().add(_partDoneHandler);
                        } else {
                            try {
                                // The part is attached to this section before its temp file is
                                // looked up for _key.
                                if (part.getSection() != _getSection()) {
                                    part.associateSection(_getSection(), true);
                                }
                                // Only the download count comes from the temp file length;
                                // validated and extracted bytes stay at zero for such parts.
                                long downloadedSize = part.getTempFile(_key).length();
                                actualDownloadSize += downloadedSize;

                                PartDownload.Progress partProgress = new PartDownload.Progress(part);
                                partProgress._bytesDownloaded = downloadedSize;
                                // Stored as the baseline, so that updateWith later adds only the
                                // bytes beyond this length.
                                Progress._partProgressMap.put(part, partProgress);
                            } catch (Exception e) {
                                DpsLog.e(DpsLogCategory.DOWNLOAD, e);
                            }
                        }
                    } else {
                        Progress._partProgressMap.remove(part);
                    }

                    // Parts that are already queued or active are not added a second time.
                    if (!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part)) {
                        _getDownloadQueue().add(part);
                    }
                }
            }
        }

        Progress progress = new Progress(_getSection(), totalByteSize);
        progress._bytesDownloaded = actualDownloadSize;
        progress._bytesValidated = actualValidatedSize;
        progress._bytesExtracted = actualExtractedSize;

        // Replaces any earlier Progress as a whole instead of adjusting it.
        updateProgress(progress);
    }

    @Override
    protected void cleanUp() {
        _getSection().setInstalledVersion(_key, -1);
    }

    /**
     * Completes the operation and removes it from the database unless it failed and the failure is not terminal
     */
    @Override
    protected void triggerCompletion(boolean wasCancelled) throws OperationException {
        super.triggerCompletion(wasCancelled);
        // The row is kept only when the operation ended FAILED, was not cancelled and
        // isFailureTerminal() is false, so that the download can be restored later; every other
        // ending deletes it.
        if (wasCancelled || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    /**
     * @return The PriorityQueue that contains the {@link FolioPart}s queued for download.
     */
    protected PriorityQueue<FolioPart<?>> _getDownloadQueue() {
        // Any persisted queues are decoded first if that has not yet happened, so callers see the
        // restored parts.
        loadSerializedPersistenceData();
        synchronized (_downloadQueue) {
            return _downloadQueue;
        }
    }

    /**
     * @return A collection containing the {@link FolioPart}s from the downloading queue that are actively downloaded.
     */
    protected Collection<FolioPart<?>> _getActiveDownloads() {
        loadSerializedPersistenceData();
        synchronized (_activeDownloads) {
            return _activeDownloads;
        }
    }

    /**
     * Runs at most once. It fills the collections only when stored data exists and both are still
     * empty, so stored state never overwrites live state.
     */
    private void loadSerializedPersistenceData() {
        synchronized (_haveLoadedQueues) {
            if (!_haveLoadedQueues.getAndSet(true)) {
                synchronized (_activeDownloads) {
                    synchronized (_downloadQueue) {
                        if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0 && _downloadQueue.size() == 0 && _activeDownloads.size() == 0) {
                            try {
                                byte[] bytesFromString = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                                ByteArrayInputStream byteStream = new ByteArrayInputStream(bytesFromString);
                                ObjectInputStream in = new ObjectInputStream(byteStream);

                                // The reader resolves stored ids back to FolioPart objects from
                                // the database through this lookup.
                                Queryable<FolioPart<?>> partQueryable = new Queryable<FolioPart<?>>() {
                                    @Override
                                    public FolioPart<?> queryForId(String localStorageId) throws SQLException {
                                        return FolioPart.queryForId(localStorageId);
                                    }
                                };

                                _persistenceUtils.readPersistedObjectCollection(in, _downloadQueue, partQueryable);
                                _persistenceUtils.readPersistedObjectCollection(in, _activeDownloads, partQueryable);
                                in.close();
                            } catch (StreamCorruptedException e) {
                                DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", BaseSectionDownload.this);
                            } catch (IOException e) {
                                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", BaseSectionDownload.this);
                            } catch (SQLException e) {
                                DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", BaseSectionDownload.this);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rejects a state that is already FAILED, then fails the section only when some part has
     * failed twice. The thrown exception bundles the last error of every failed part, not only the
     * parts that reached two failures.
     */
    private synchronized void checkForFailure() throws Throwable {
        if (getState() == OperationState.FAILED) {
            throw new IllegalStateException("SectionDownload appears to have failed but the thread is still executing!");
        }
        SectionDownloadException error;
        synchronized (_failedParts) {
            if (_failedParts.size() == 0 || !sectionConsideredFailed()) {
                return;
            }
            error = getError(_failedParts.values());
        }
        setState(OperationState.FAILED);

        throw error;
    }

    /**
     * For example, failure records with counts 1 and 2 give a maximum of 2, which fails the
     * section; if every count is 1, each part gets another try.
     */
    private boolean sectionConsideredFailed() {
        int maxFailures = 0;
        synchronized (_failedParts) {
            for (OperationFailure failure : _failedParts.values()) {
                maxFailures = Math.max(maxFailures, failure.numberOfFailures);
            }
        }
        return maxFailures >= 2;
    }

    /**
     * Collects the throwable from each part's most recent failed attempt, in the map's iteration
     * order.
     */
    private SectionDownloadException getError(Collection<OperationFailure> failures) {
        List<Throwable> exceptions = new ArrayList<>();
        for (OperationFailure failure : failures) {
            exceptions.add(failure.lastFailedOperation.getThrowable());
        }

        return new SectionDownloadException("Download of " + _getSection() + " failed", exceptions);
    }

    /**
     * Fills free slots in priority order until the limit is reached, the operation stops being
     * active or the section counts as failed, and then saves state. An empty queue returns at once
     * without saving.
     */
    private void processQueue() throws PartDownloadException {
        synchronized (_workLock) {
            synchronized (_activeDownloads) {
                int maxDownloads = NUM_SIMULTANEOUS_PART_DOWNLOADS;
                while (isActive() && _activeDownloads.size() < maxDownloads && !sectionConsideredFailed()) {
                    FolioPart<?> part;
                    synchronized (_downloadQueue) {
                        part = _downloadQueue.poll();
                    }

                    if (part == null) {
                        return;
                    }

                    // A part polled while it is still active is simply dropped from the queue.
                    if (_activeDownloads.contains(part)) {
                        continue;
                    }

                    // Handling depends on the operation already attached to the part: no operation
                    // starts a new download, a non-PartDownload operation is an error, and an
                    // existing PartDownload is started, resumed or replaced according to its
                    // state.
                    Operation<?> operation = part.getCurrentStateChangingOperation();
                    if (operation == null) {
                        _activeDownloads.add(part);
                        startDownload(part);
                    } else if (!(operation instanceof PartDownload)) {
                        throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE, "There is already a stateChangingOperation assocaited with " + part);
                    } else {
                        OperationState operationState = operation.getState();
                        if (operationState == OperationState.INITIALIZED) {
                            _activeDownloads.add(part);
                            try {
                                watchOperation(operation);
                                operation.start(_executor);
                            } catch (DoubleStartException e) {
                                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
                            }
                        } else if (operationState == OperationState.PAUSED || operationState == OperationState.ACTIVE) {
                            _activeDownloads.add(part);
                            watchOperation(operation);
                            operation.resume();
                        } else if (operationState == OperationState.CANCELLED || operationState == OperationState.SUSPENDED) {
                            // The cancelled or suspended download must be removed first. The part
                            // holds its slot meanwhile, and a new download starts only when the
                            // old one's removed signal fires.
                            _activeDownloads.add(part);
                            ((PartDownload) operation).getRemovedSignal().add(new Signal.Handler<Operation<PartDownload.Progress>>() {

                                @Override
                                public void onDispatch(Operation<PartDownload.Progress> dispatchOperation) {
                                    startDownload(part);
                                }
                            });
                        } else {
                            throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE, "A download for " + part
                                    + " already exists and seems to be in an Illegal state: " + operation.getState());
                        }
                    }
                }
            }
        }
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem persisting sectiondownload [%s]", BaseSectionDownload.this);
        }
    }

    private void startDownload(final FolioPart<?> part) {
        // Creates a new PartDownload through the factory, subscribes to its signals before
        // starting it, and runs it on the shared executor.
        Operation<?> operation = _operationFactory.createPartDownload(part);
        try {
            watchOperation(operation);
            operation.start(_executor);
        } catch (DoubleStartException e) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
        }
    }

    private void watchOperation(Operation<?> operation) {
        // Only PartDownload operations are subscribed; any other kind of operation gets no
        // handlers.
        if (operation instanceof PartDownload) {
            ((PartDownload) operation).getProgressSignal().add(_partProgressHandler);
            ((PartDownload) operation).getRemovedSignal().add(_partDoneHandler);
        }
    }

    private void doMoreWork() {
        // Wakes one thread waiting on _workLock in doWork.
        synchronized (_workLock) {
            _workLock.notify();
        }
    }

    private void persistIfStarted() {
        if (_started.get()) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * Orders parts with nulls last and the prioritized article first, then higher DownloadPriority
     * ordinal first, then OtherFolioPart ahead of other kinds. Remaining parts are ordered by
     * article index around the prioritized article's index.
     */
    private final class FolioPartComparator implements Comparator<FolioPart<?>> {

        @Override
        public int compare(FolioPart<?> part1, FolioPart<?> part2) {
            if (part1 == part2)
                return 0;

            if (part1 == null)
                return 1;

            if (part2 == null)
                return -1;

            if (part1 == _prioritizedArticle) {
                return -1;
            }

            if (part2 == _prioritizedArticle) {
                return 1;
            }

            DownloadPriority dp1 = part1.getDownloadPriority();
            DownloadPriority dp2 = part2.getDownloadPriority();

            // A larger ordinal ranks earlier.
            if (dp1.ordinal() > dp2.ordinal()) {
                return -1;
            } else if (dp1.ordinal() < dp2.ordinal()) {
                return 1;
            }

            if (part1 instanceof OtherFolioPart && !(part2 instanceof OtherFolioPart)) {
                return -1;
            } else if (!(part1 instanceof OtherFolioPart) && (part2 instanceof OtherFolioPart)) {
                return 1;
            } else if (!(part1 instanceof OtherFolioPart) || !(part2 instanceof OtherFolioPart)) {
                // The pivot is the prioritized article's index, or 0 when there is none. For
                // example, with pivot 3, articles indexed 1 to 5 come out as 3, 4, 5, 2, 1.
                // Non-articles count as Integer.MAX_VALUE, which puts them after articles above
                // the pivot but before those below it.
                int currentPartIndex = _prioritizedArticle != null ? _prioritizedArticle.getIndex() : 0;
                int index1 = (part1 instanceof Article) ? ((Article) part1).getIndex() : Integer.MAX_VALUE;
                int index2 = (part2 instanceof Article) ? ((Article) part2).getIndex() : Integer.MAX_VALUE;

                if (index1 == currentPartIndex) {
                    return -1;
                } else if (index2 == currentPartIndex) {
                    return 1;
                } else if (index1 >= currentPartIndex && index2 < currentPartIndex) {
                    return -1;
                } else if (index2 >= currentPartIndex && index1 < currentPartIndex) {
                    return 1;
                } else if (index1 > currentPartIndex && index2 > currentPartIndex) {
                    if (index1 < index2) {
                        return -1;
                    } else if (index2 < index1) {
                        return 1;
                    }
                } else if (index1 < currentPartIndex && index2 < currentPartIndex) {
                    if (index1 > index2) {
                        return -1;
                    } else if (index2 > index1) {
                        return 1;
                    }
                }
            }

            return 0;
        }
    }

    /**
     * Class used by the section download to keep track of the consecutive failures of each operation.
     */
    private class OperationFailure {

        public Operation<PartDownload.Progress> lastFailedOperation;
        /**
         * Starts at 1 because the record is created at the first failure.
         */
        public int numberOfFailures = 1;
    }

    /**
     * Implementation of {@link Progress} that calculates progress of the {@link SectionDownload} by retrieving the
     * updated progress of each {@link PartDownload} that is currently downloading for the {@link SectionDownload}.
     */
    public static class Progress extends PartDownload.Progress {

        /**
         * Static, so these per-part baselines are shared by every section download in the process.
         * Entries are keyed by the part's content.
         */
        protected static final Map<Content<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<>();
        protected Section _section;

        /**
         * Creates a new {@link Progress} object for this {@link SectionDownload}
         *
         * @param section    The {@link Section} that is being downloaded
         * @param totalBytes The total number of bytes for download
         */
        public Progress(Section section, long totalBytes) {
            super(totalBytes, null);
            _section = section;
        }

        /**
         * Updates the progress of this {@link SectionDownload} by applying the {@link PartDownload.Progress}number of
         * bytes that were downloaded for the {@link Content} of the {@link Progress} progress.
         * <p/>
         * This method should not be called directly. The Progress is only updated through the signal when it's state is
         * ACTIVE
         *
         * @param progress The progress metadata
         * @return An updated progress
         */
        protected synchronized Progress updateWith(PartDownload.Progress progress) {
            // Works by deltas: the part's new totals minus its stored baseline are added to the
            // section totals, and the new report becomes the baseline. For example, a baseline of
            // 30 downloaded bytes and a report of 50 adds 20; with no baseline, all 50 are added.
            PartDownload.Progress currentProgress = _partProgressMap.get(progress.getContent());

            long bytesDownloaded = progress.getBytesDownloaded();
            long bytesValidated = progress.getBytesValidated();
            long bytesExtracted = progress.getBytesExtracted();

            if (currentProgress != null) {
                bytesDownloaded -= currentProgress.getBytesDownloaded();
                bytesValidated -= currentProgress.getBytesValidated();
                bytesExtracted -= currentProgress.getBytesExtracted();
            }

            if (bytesDownloaded < 0) {
                // A negative delta is logged here but is still added below.
                DpsLog.i(DpsLogCategory.DOWNLOAD, "Progress for part [%s] is decreasing from %d to %d", progress.getContent(), currentProgress.getBytesDownloaded(), bytesDownloaded);
            }

            _partProgressMap.put(progress.getContent(), progress.clone());
            _bytesDownloaded += bytesDownloaded;
            _bytesValidated += bytesValidated;
            _bytesExtracted += bytesExtracted;
            return this;
        }

        @Override
        public Progress clone() {
            // Copies the section, the total and the three byte counters, giving callers a snapshot
            // that updateWith's later changes to the original do not affect.
            Progress p = new Progress(_section, _totalBytes);
            p._bytesDownloaded = _bytesDownloaded;
            p._bytesValidated = _bytesValidated;
            p._bytesExtracted = _bytesExtracted;
            return p;
        }
    }
}
