package pl.evdedex.kuchnia.google.play.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.persistence.ModelObjectCache;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.persistence.PostConstruct;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingHashMap;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingMap;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.ModificationKey;
import pl.evdedex.kuchnia.google.play.utils.StorageLocation;
import pl.evdedex.kuchnia.google.play.utils.StorageUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * This is a meta object that encapsulates all of the information regarding a given content.
 *
 */

public abstract class ContentImpl<T> implements Content<T>, PostConstruct
{
	// //////////////////////////////////////////////////////////////////////////////////////
	// Constants

	public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

	// //////////////////////////////////////////////////////////////////////////////////////
	// Dependencies

	@Inject
	PersistenceManager _persistenceManager;
	@Inject
	SignalFactory _signalFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	FileUtils _fileUtils;
	@Inject
	StorageUtils _storageUtils;

	// //////////////////////////////////////////////////////////////////////////////////////
	// Data Members
	
	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;
	/**
	 * Holders of this exact key instance may change protected state; it is replaced with a new
	 * instance whenever the state-changing operation completes, so older keys stop validating.
	 */
	protected ModificationKey modificationKey = new ModificationKey();
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	/**
	 * Holds every registered operation keyed by operation id, including the state-changing one
	 * once it has been registered or reloaded.
	 */
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

	// //////////////////////////////////////////////////////////////////////////////////////
	// Persisted Data Members

	@DatabaseField(columnName = "currentServerVersion")
	protected int _currentServerVersion = -1;
	@DatabaseField(columnName = "volumeId")
	protected String _volumeId;
	@DatabaseField(columnName = "installedVersion")
	protected int _installedVersion = -1;
	@DatabaseField(columnName = "isInstalled")
	protected boolean _isInstalled = false;
	@DatabaseField(columnName = "shouldPersist")
	protected boolean _shouldPersist = true;

	// This tells us if the current state changing operation has been loaded
	// from the _currentStateChangingOperation object.  It should be false
	// if this object was loaded from the database or if it was new.
	private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

	/**
	 * After a database load this holds only a foreign reference; the full operation is fetched by
	 * id on first access.
	 */
	@DatabaseField(columnName = "currentStateChangingOperation", foreign = true )
	protected Operation<?> _currentStateChangingOperation = null;
	@DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
	protected File _tempFile = null;
	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root = null;
	@DatabaseField(columnName = "localStorageId", id = true)
	protected String _localStorageId;

	/**
	 * True means the in-memory state matches the database; any setter that changes persisted data
	 * clears it so the next persist writes.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * Once set, persist never writes again, so a deleted row is not recreated.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	private boolean _hasPostConstructed = false;

	// //////////////////////////////////////////////////////////////////////////////////////
	// Methods

	/**
	 * For use by the PersistenceManager when the contents are in the process of going from
	 * the database to memory.  This should never be called by user code
	 * (which should use the constructor below.
	 */
	ContentImpl() {

		// Objects built from the database start in sync, so persist skips writing until something
		// changes.
		this._persisted.set(true);

	}  // end constructor

	/**
	 * Use this to create a new Content.  You must use this key in the parameter though to make
	 * sure that you want a new Content and do not want the existing entry in Persistence
	 *
	 * @param newContent
	 */
	public ContentImpl(NewInstanceKey newContent) {

		this._localStorageId = UUID.randomUUID().toString();

		// A new object has nothing to reload, so the lazy lookup of the state-changing operation
		// is skipped.
		this._haveLoadedCurrentStateChangingOperation.set( true );
		this._persisted.set(false);

	}  // end constructor

	public void postConstruct()
	{
		this._hasPostConstructed = true;
		// The changed signal exists only after this runs; methods that dispatch changes before it
		// would fail on a null signal.
		this._changedSignal = this._signalFactory.createSignal();
	}

	public boolean shouldPostConstruct()
	{
		return !this._hasPostConstructed;
	}

	@SuppressWarnings("unchecked")
	protected void addToCache(Class<T> clazz) {

		try {

			// The cast requires the DAO to be configured with a ModelObjectCache; silentPut
			// registers this instance under its storage id.
			ModelObjectCache cache = (ModelObjectCache) this.getInternalDao().getObjectCache();
			cache.silentPut(clazz, this._localStorageId, getTyped());

		} catch (SQLException e) {

			DpsLog.e(DpsLogCategory.DATABASE, e,
					"The was a problem adding an [%s] to the database cache",
					this);

		}

	}  // end method

	public SignalingMap<String, Operation<?>> getCurrentOperations()
	{
		this._readLock.lock();
		try {

			// The lock only guards reading the reference; callers get the live map, not a
			// snapshot.
			return this._currentOperations;

		} finally {

			this._readLock.unlock();

		}

	}  // end method

	public Operation<?> getCurrentStateChangingOperation()
	{
		return this._getCurrentStateChangingOperation();
	}

	protected Operation<?> _getCurrentStateChangingOperation() {

		// Reloading happens outside the read/write lock, so this runs safely when a caller already
		// holds the write lock.
		synchronized (this._haveLoadedCurrentStateChangingOperation) {

			if ( !this._haveLoadedCurrentStateChangingOperation.getAndSet( true ) ) {

				// If we have previously loaded a Current State Changing Operation from the
				// database, load the full object from the database.

				if ( this._currentStateChangingOperation != null ) {

					try {

						// Replaces the id-only placeholder with the full operation; may yield null
						// if no row is found.
						this._currentStateChangingOperation = Operation.getOperationById(
								this,
								this._currentStateChangingOperation.getId()
						);

						// If this state chaning operation is from the database, add it to the
						// current operations map.

						if ( this._currentStateChangingOperation != null ) {

							// The reloaded operation has no owner, so it is re-attached here to
							// report completion back to this content.
							this._currentStateChangingOperation.setOwner( this );
							this._currentOperations.put(
									this._currentStateChangingOperation.getId(),
									this._currentStateChangingOperation
							);

						}

					} catch (SQLException e) {

						DpsLog.e(DpsLogCategory.DATABASE, e,
								"Unable to load [%s] from the database",
								this);

					}  // end try / catch

				}  // end if

			}  // end if

		}  // end synchronize

		this._readLock.lock();
		try
		{
			return this._currentStateChangingOperation;
		}
		finally
		{
			this._readLock.unlock();
		}

	}  // end method

	public void registerOperation(Operation<?> operation)
	{

		List<PropertyChange<T>> changes = null;
		Queue<Object> oldValues = null;

		this._writeLock.lock();

		try {

			// Snapshot the derived canDownload/canArchive/canUpdate flags before the change so
			// getCalculatedChanges can compare afterwards.
			oldValues = this.getCalculatedPropertyValues();

			if(operation.isStateChanging()) {

				Operation<?> currentChangingOp = this._getCurrentStateChangingOperation();

				// A different state-changing operation is rejected; re-registering the same one,
				// or one with the same id, passes.
				if(currentChangingOp != null &&
						!currentChangingOp.equals(operation) &&
						currentChangingOp.getId() != null &&
						!currentChangingOp.getId().equals(operation.getId())) {

					throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");

				}

				if(this._getCurrentStateChangingOperation() != operation) {

					this._currentStateChangingOperation = operation;
					this._persisted.set(false);

					changes = PropertyChange.createList(
							getTyped(),
							"currentStateChangingOperation",
							null,
							this._getCurrentStateChangingOperation()
					);

				}

				// The state-changing operation receives the current key so it can call the
				// key-protected setters.
				operation.provideKey(this.modificationKey);

				// If we have just modified the current operation,
				// persist the change, to ensure that the current
				// operation is persisted.
				// In general, we will want to persist this object
				// at the conclusion of the operation.

				if( changes != null ) {

					// Written on the background executor so the new current operation is stored
					// without blocking under the write lock.
					this.backgroundPersist();

				}

			}  // end if

			this._currentOperations.put(operation.getId(), operation);

		} finally {

			// Release the lock before dispatching, even in the case of an exception.

			this._writeLock.unlock();

			// Listeners are notified only after the lock is released, so handlers can call back
			// into this object without blocking.
			if (changes != null) {

				changes.addAll(this.getCalculatedChanges(oldValues));
				this._changedSignal.dispatch(changes);

			}

		}  // end try / finally

	}  // end method

	private void backgroundPersist() {

		// The executor runs this later and the write lock is not held then; persist takes its own
		// read lock.
		FutureTask<?> task = new FutureTask<Void>( new Runnable() {
			public void run()
			{
				try {

					ContentImpl.this.persist();

				} catch (SQLException e) {

					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);

				}  // end try / catch

			}  // end method
		}, null );

		this._executor.execute( task );

	}  // end method

	public void operationComplete(Operation<?> operation) {

		List<PropertyChange<T>> changes = null;
		Queue<Object> oldValues = null;

		this._writeLock.lock();

		try {

			oldValues = this.getCalculatedPropertyValues();

			this._currentOperations.remove(operation.getId());

			// Only the current state-changing operation clears the slot and rotates the key;
			// ordinary operations are just removed from the map.
			if(this._getCurrentStateChangingOperation() == operation) {

				this._currentStateChangingOperation = null;
				this._persisted.set( false );
				// A new key invalidates the one given to the finished operation, so it can no
				// longer modify this content.
				this.modificationKey = new ModificationKey();

				changes = PropertyChange.createList(
						getTyped(),
						"currentStateChangingOperation",
						operation,
						null
				);

			}  // end if

		} finally {

			this._writeLock.unlock();

			if (changes != null) {

				changes.addAll( this.getCalculatedChanges( oldValues ) );

				this._changedSignal.dispatch( changes );

			}

		}  // end try / finally

		// By default, each time an operation finishes, persist the change.

		try {

			// Persist runs after the lock is released and the signal dispatched; a failure is only
			// logged.
			this.persist();

		} catch ( SQLException e ) {

			DpsLog.e(
					DpsLogCategory.DATABASE,
					e,
					"Unable to persist content [%s]", this
			);

		}  // end try / catch

	}  // end method

	/**
	 * The version of the content that's currently available on the server
	 */
	public int getCurrentServerVersion()
	{
		this._readLock.lock();
		try
		{
			return this._currentServerVersion;
		}
		finally
		{
			this._readLock.unlock();
		}
	}

	public void markForDeletion(ModificationKey key) {

		// Checked before locking; validateKey itself takes the read lock, and the write lock is
		// not yet held.
		if(!this.validateKey(key)) {

			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		}

		this._writeLock.lock();

		Queue<Object> oldValues = null;
		int oldVersion = this._currentServerVersion;

		try {

			oldValues = this.getCalculatedPropertyValues();

			// -1 means no server version, which makes canUpdate false.
			this._currentServerVersion = -1;
			this._persisted.set( false );

		} finally {

			this._writeLock.unlock();

			// Built after unlocking; the new value is read outside the lock.
			List<PropertyChange<T>> changes = PropertyChange.createList(getTyped(), "currentServerVersion", oldVersion, _currentServerVersion);
			changes.addAll(this.getCalculatedChanges(oldValues));
			this._changedSignal.dispatch(changes);

		}

	}  // end method

	/**
	 * The version of the content that was installed on the device
	 */
	public int getInstalledVersion()
	{
		this._readLock.lock();
		try
		{
			return this._installedVersion;
		}
		finally
		{
			this._readLock.unlock();
		}
	}

	/**
	 * Whether the content is currently installed. This is separate to _installedVersion
	 * since sometimes an older version will still be lying around even when the currentVersion
	 * is uninstalled
	 */
	public boolean isInstalled()
	{
		this._readLock.lock();
		try
		{
			return this._isInstalled;
		}
		finally
		{
			this._readLock.unlock();
		}
	}

	/**
	 * Whether we should persist this data object to the persistence layer
	 */
	public boolean shouldPersist() {

		this._readLock.lock();
		try
		{
			return this._shouldPersist;
		}
		finally
		{
			this._readLock.unlock();
		}

	}

	public boolean canDownload() {

		// Evaluated before taking the read lock because it may lazily reload the operation under
		// its own monitor.
		boolean allowed = this.isNewStateChangingOperationAllowed();

		this._readLock.lock();

		try {

			// Download is only offered when nothing was ever installed; an old installedVersion
			// left behind blocks it.
			return allowed && !this._isInstalled && this._installedVersion == -1;

		} finally {

			this._readLock.unlock();

		}

	}

	public boolean canArchive() {

		boolean allowed = this.isNewStateChangingOperationAllowed();

		this._readLock.lock();

		try {

			return allowed && this._isInstalled;

		} finally {

			this._readLock.unlock();

		}

	}

	public boolean canUpdate() {

		boolean allowed = this.isNewStateChangingOperationAllowed();

		this._readLock.lock();

		try {

			// Example: installed 3, server 5 gives true; server -1 (unknown or marked for
			// deletion) gives false.
			return allowed
					&& this._installedVersion > -1
					&& this._currentServerVersion != -1
					&& this._installedVersion != this._currentServerVersion;

		} finally {

			this._readLock.unlock();

		}

	}

	public void setInstalledVersion(ModificationKey key, int installedVersion) {

		if(!this.validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		this._writeLock.lock();

		try {
			if(this._installedVersion != installedVersion) {

				// Derived flags are captured only when the value really changes, so an equal value
				// dispatches nothing.
				Queue<Object> oldValues = this.getCalculatedPropertyValues();
				changes.add(new PropertyChange<T>(getTyped(), "installedVersion", this._installedVersion, installedVersion));
				this._installedVersion = installedVersion;
				this._persisted.set( false );
				changes.addAll(this.getCalculatedChanges(oldValues));

			}

		}
		finally {

			this._writeLock.unlock();

			if(changes.size() > 0) {
				this._changedSignal.dispatch(changes);
			}

		}

	}  // end method

	public void setInstalled(ModificationKey key, boolean isInstalled) {

		if(!this.validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		// Compared and oldValues captured before taking the write lock.
		if(this._isInstalled != isInstalled) {

			List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
			Queue<Object> oldValues = this.getCalculatedPropertyValues();
			changes.add(new PropertyChange<T>(getTyped(), "isInstalled", this._isInstalled, isInstalled));
			this._writeLock.lock();

			try {

				this._isInstalled = isInstalled;
				this._persisted.set( false );

			} finally {

				this._writeLock.unlock();
				changes.addAll(this.getCalculatedChanges(oldValues));

				if(changes.size() > 0) this._changedSignal.dispatch(changes);

			}  // end try / finally

		}  // end if

	}  // end method

	/**
	 * Whether we should persist this data object to the persistence layer
	 * This is a low level method and should only be called if you know what you're doing
	 */
	public void setShouldPersist(ModificationKey key, boolean shouldPersist) {

		if (!this.validateKey(key)) {

			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item"
			);

		}

		if (this._shouldPersist != shouldPersist) {

			this._writeLock.lock();
			try {

				this._shouldPersist = shouldPersist;
				this._persisted.set( false );

			} finally {

				this._writeLock.unlock();

			}  // end try / finally

		}  // end if

	}  // end method

	/**
	 * The temp file can only be used by clients who have the correct key
	 *
	 * @param key
	 */
	public File getTempFile(ModificationKey key) throws IOException {

		// The write lock is held because the temp file may be created and stored here.
		this._writeLock.lock();
		try {

			if (!this.validateKey(key)) {

				throw new IllegalArgumentException(
						"You must have the modificationKey in order to modify this item"
				);

			}

			// A file deleted on disk is recreated, giving a new path and marking the object for
			// persisting.
			if (this._tempFile == null || !this._tempFile.exists()) {

				File cacheDir = MainApplication.getAppContext().getCacheDir();
				// The storage id is the file name prefix; createTempFile requires at least three
				// characters, which a UUID satisfies.
				this._tempFile = File.createTempFile(this._localStorageId, "temp_folio", cacheDir);
				this._persisted.set(false);

			}

			return this._tempFile;

		} finally {

			this._writeLock.unlock();

		}  // end try / finally

	}  // end method

	/**
	 * The storage root
	 */
	public File getRoot()
	{
		this._writeLock.lock();
		try
		{
			// Without a volume id the root is computed from the selected volume but not cached, so
			// it follows later selection changes.
			if (this._root == null)
			{

				if (this._volumeId == null) {

					StorageLocation location = this._storageUtils.getLocation(
							this._storageUtils.getSelectedLocationVolumeId()
					);

					if(location == null) return null;

					File localRoot = location.getFile();
					if (localRoot == null) return null;

					return this._fileUtils.createFile( localRoot, getLocalStorageId() );

				} else {

					StorageLocation storageLocation = this._storageUtils.getLocation(this._volumeId);

					if(storageLocation == null) return null;

					File localRoot = storageLocation.getFile();
					if (localRoot == null) return null;

					// Only a root resolved from an explicit volume id is cached and persisted.
					this._root = this._fileUtils.createFile(localRoot, getLocalStorageId());
					this._persisted.set( false );
					return this._root;

				}

			}
			else
			{
				return this._root;
			}
		}
		finally
		{
			this._writeLock.unlock();
		}
	}  // end method

	/**
	 * This should never change
	 */
	@Override
	public String getLocalStorageId()
	{
		this._readLock.lock();
		try
		{
			return this._localStorageId;
		}
		finally
		{
			this._readLock.unlock();
		}
	}

	public void setVolumeId(ModificationKey key, String volumeId) {

		if(!this.validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		this._writeLock.lock();
		try
		{
			// Null-safe comparison; setting the same volume id leaves the persisted flag alone.
			if(!Objects.equal(volumeId, this._volumeId)) {
				this._volumeId = volumeId;
				this._persisted.set( false );
			}
		}
		finally
		{
			this._writeLock.unlock();
		}

	}

	public String getVolumeId()
	{
		this._readLock.lock();
		try
		{
			return this._volumeId;
		}
		finally
		{
			this._readLock.unlock();
		}
	}

	public Signal<List<PropertyChange<T>>> getChangedSignal()
	{
		return this._changedSignal;
	}

	public boolean isNewStateChangingOperationAllowed() {

		return this._getCurrentStateChangingOperation() == null;

	}  // end method

	protected Queue<Object> getCalculatedPropertyValues() {

		// Order is canDownload, canArchive, canUpdate; getCalculatedChanges removes values in this
		// same order.
		Queue<Object> values = new LinkedList<Object>();

		values.add(this.canDownload());
		values.add(this.canArchive());
		values.add(this.canUpdate());

		return values;

	}  // end method

	protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {

		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

		// Each of the three entries must be present; a short or null-filled queue throws instead
		// of comparing wrong values.
		if(oldValues.peek() == null) {

			throw new IllegalArgumentException("The provided oldValues appears to be malformed");

		}

		Object oldCanDownload = oldValues.remove();
		if((Boolean) oldCanDownload != this.canDownload()) {

			changes.add(new PropertyChange<T>(getTyped(), "canDownload", oldCanDownload, this.canDownload()));

		}  // end if

		if(oldValues.peek() == null) {

			throw new IllegalArgumentException("The provided oldValues appears to be malformed");

		}  // end if

		Object oldCanArchive = oldValues.remove();
		if((Boolean) oldCanArchive != this.canArchive()) {

			changes.add(new PropertyChange<T>(getTyped(), "canArchive", oldCanArchive, this.canArchive()));

		}  // end if

		if(oldValues.peek() == null) {

			throw new IllegalArgumentException("The provided oldValues appears to be malformed");

		}  // end if

		Object oldCanUpdate = oldValues.remove();
		if((Boolean) oldCanUpdate != this.canUpdate()) {

			changes.add(new PropertyChange<T>(getTyped(), "canUpdate", oldCanUpdate, this.canUpdate()));

		}  // end if

		return changes;

	}  // end method

	/**
	 * Null database wrappers map to false for booleans and -1 for numbers, matching the field
	 * defaults.
	 */
	protected boolean safeAssign(Boolean prop) {

		return prop != null ? prop : false;

	}  // end method

	protected int safeAssign(Integer prop) {

		return prop != null ? prop : -1;

	}  // end method

	protected long safeAssign(Long prop) {

		return prop != null ? prop : -1;

	}  // end method

	public boolean validateKey(ModificationKey key) {

		this._readLock.lock();
		try
		{
			// Identity comparison: only the exact key instance counts, not an equal one.
			return key == this.modificationKey;
		}
		finally
		{
			this._readLock.unlock();
		}

	}

	@SuppressWarnings("unchecked")
	private T getTyped() {

		return (T) this;

	}  // end method

	public void persist() throws SQLException {

		this._readLock.lock();

		try {

			// getAndSet marks in sync before writing, so concurrent callers write at most once per
			// change; a failed write is not retried until another change.
			if (!this._persisted.getAndSet( true ) && !this._unpersisted.get())
			{
				this.getInternalDao().createOrUpdate(getTyped());
			}

		} finally {

			this._readLock.unlock();

		}  // end try

	}  // end method

	public void unpersist() throws SQLException {

		this._writeLock.lock();

		try {

			// Deleting happens only once; marking persisted stops pending writes from recreating
			// the row.
			if (!this._unpersisted.getAndSet( true ))
			{
				this.getInternalDao().delete(getTyped());
				this._persisted.set( true );
			}

		} finally {

			this._writeLock.unlock();

		}  // end try

	}  // end method

	protected abstract Dao<T, String> getInternalDao() throws SQLException;

	// //////////////////////////////////////////////////////////////////////////////////////
	// Protected Classes

	protected static class NewInstanceKey {}

}
