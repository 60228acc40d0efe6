package pl.evdedex.kuchnia.google.play.library.operation;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.operation.exceptions.OperationException;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Section;
import pl.evdedex.kuchnia.google.play.persistence.PostConstruct;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ModificationKey;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * The base class for any asynchronous or event driven task. This gets attached
 * to an {@link OperationOwner} which will hold a reference to it. When the
 * Operation completes it will be removed from its {@link OperationOwner}.
 * 
 */
public class Operation<T> implements PostConstruct, Runnable {
	@Inject SignalFactory _signalFactory;
	@Inject OperationManager _operationManager;
	@Inject BackgroundExecutor _executor;

	/**
	 * Counted down exactly once per run. A second completion while the count is zero raises
	 * DOUBLE_COMPLETION, and resume() replaces the latch to allow a rerun.
	 */
	private CountDownLatch _latch = new CountDownLatch(1);

	protected AtomicBoolean _started = new AtomicBoolean(false);

	/**
	 * Marks that postConstruct has run, so shouldPostConstruct stops the persistence layer from
	 * running it twice.
	 */
	private boolean _hasPostConstructed = false;
	protected OperationOwner _owner;
	
	/**
	 * The id, state and flag fields are persisted through ORMLite. Signals, locks and the
	 * throwable are not stored and are rebuilt in postConstruct.
	 */
	@DatabaseField(id = true, columnName = "id")
	private String _id = null;
	/**
	 * The state lock guards _state. checkForInterruption is synchronized on this instance instead;
	 * resume takes this instance first and then _stateLock, and that order must not be reversed.
	 */
	private Object _stateLock = new Object();
	@DatabaseField(columnName = "state")
	private OperationState _state = OperationState.INITIALIZED;
	private Throwable _throwable = null;

	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

	protected T _progress = null;
	
	@DatabaseField(columnName = "isCancelable")
	protected boolean _isCancelable = false;
	@DatabaseField(columnName = "isPausable")
	protected boolean _isPausable = false;
	@DatabaseField(columnName = "isDeterminate")
	protected boolean _isDeterminate = false;
	@DatabaseField(columnName = "isFailureTerminal")
	protected boolean _isFailureTerminal = true;
	@DatabaseField(columnName = "isStateChanging")
	private boolean _isStateChanging;

	protected ModificationKey _key = null;
	
	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object();
	protected final Object _isFailureTerminalLock = new Object();

	/**
	 * Returns an instance of the base class for an Operation matching the given
	 * <code>id</code>, or null.
	 * 
	 * @param owner
	 *            the {@link Folio} or {@link Section} owning the returned
	 *            {@code Operation}
	 * @param id
	 *            the id of the {@code Operation}
	 * @return null or an operation that must be cast to its derived class
	 */
	public static Operation<?> getOperationById(OperationOwner owner, String id) throws SQLException {
		Operation<?> op;

		// Ids are looked up table by table, so an id should appear in only one table per owner
		// kind, or the first match wins.
		if (owner instanceof Folio) {
			op = FolioDownload.getDao().queryForId(id);
			if (op != null) {
				return op;
			}
	
			op = FolioUpdate.getDao().queryForId(id);
			if (op != null) {
				return op;
			}
	
			op = FolioArchive.getDao().queryForId(id);
			if (op != null) {
				return op;
			}
			
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", id);
			
		} else if (owner instanceof Section) {
			op = SectionDownload.getDao().queryForId(id);
			if (op != null) {
				return op;
			}

			op = SectionUpdate.getDao().queryForId(id);
			if (op != null) {
				return op;
			}

			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
		}

		return null;
	}

	public Operation() {
	}

	/**
	 * Constructs a new Operation object, if the Operation is expected to change
	 * the state of/damage/delete the file set pass true to
	 * <code>stateChanging</code>, if the Operation is just reading from or
	 * making a copy of a file set stateChanging to false
	 *
	 * @param stateChanging
	 *            {@code true} indicates that this operation can damage the
	 *            files {@code owned} by this {@code Operation}.
	 */
	protected Operation(boolean stateChanging) {
		_isStateChanging = stateChanging;
	}

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;

		if (isActive()) {
			// An operation restored from the database as ACTIVE was interrupted mid-run, so it is
			// reset to PAUSED rather than treated as running.
			_state = OperationState.PAUSED;
		}

		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();

		// Signals must exist before registration, because listeners may attach as soon as the
		// manager knows the operation.
		_operationManager.registerOperation(this);
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	/**
	 * Set the owner of this Operation and registers this Operation with it. Does nothing if the owner is null; Operations may not have a parent.
	 *
	 * @param owner
	 *            the owner of this Operation
	 */
	public void setOwner(OperationOwner owner) {
		if (owner != null) {
			_owner = owner;
			_owner.registerOperation(this);
		}
	}

	/**
	 * Starts the operations work on the given executor. This Operation will
	 * call 'run()' on itself when it actually starts.
	 *
	 * @param executor
	 *            the executor to that will run this operation
	 * @throws DoubleStartException
	 *             if this Operation has already been started
	 */
	public void start(Executor executor) throws DoubleStartException {
		// getAndSet makes a second start() fail even when two threads race to call it.
		if (_started.getAndSet(true)) {
			throw new DoubleStartException("An Operation can't be started more than once");
		}
		executor.execute(this);
	}

	/**
	 * This will cause the Operation to run on the current thread.
	 */
	@Override
	public void run() {
		final Thread thread = Thread.currentThread();
		final String oldName = thread.getName();
		// The thread is renamed for debugging and restored at the end. If an Error escapes
		// triggerCompletion, the name is not restored.
		thread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));

		_started.set(true);
		try {
			// If the operation was paused, cancelled or suspended before the thread got here, the
			// interruption check either waits for a resume or throws before doWork runs.
			if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
				// If the state was suspended/paused/cancelled before the
				// Starter started this thread we don't want to do the rest of
				// the work.
				checkForInterruption();
			}

			doWork();
			// If the state changed during doWork, the interruption check may throw or wait.
			// Completion is then attempted again after a resume.
			if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
		} catch (SuspensionException e) {
			setState(OperationState.SUSPENDED);
		} catch (CancellationException e) {
			setState(OperationState.CANCELLED);
		} catch (Throwable e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			synchronized (_throwableLock) {
				_throwable = e;
			}
			setState(OperationState.FAILED);

			// Non-terminal failures keep their files and stay registered so they can be resumed
			// later.
			if (isFailureTerminal()) {
				cleanUp();
			}
		}

		try {
			triggerCompletion(false);
		} catch (OperationException e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}
		thread.setName(oldName);
	}

	/**
	 * Dispatches the work done signal once per run and, unless the operation
	 * failed non-terminally, notifies the {@link OperationOwner} and the
	 * {@link OperationManager} of completion and dispatches the removed signal.
	 * 
	 * @param forceRemoval
	 *            if true {@link OperationManager} will remove this operation
	 *            regardless of if it failed.
	 * @throws OperationException
	 *             if this operation has a bug where it causes multiple
	 *             completion events
	 */
	protected void triggerCompletion(boolean forceRemoval) throws OperationException {
		// Resetting _started lets resume() start the operation again. It also means the work-done
		// signal fires only for a run that actually started.
		if (_started.getAndSet(false)) {
			if (_latch.getCount() == 0) {
				throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
			}

			_latch.countDown();
			_workDoneSignal.dispatch(this);
		}

		// A non-terminal failure stays with its owner and manager. forceRemoval from cancel or
		// suspend overrides that.
		if (forceRemoval || getState() != OperationState.FAILED || isFailureTerminal()) {
			// _owner is dereferenced unconditionally, so any operation that completes needs
			// setOwner to have been called with a non-null owner first.
			_owner.operationComplete(this);
			_operationManager.operationComplete(this);
			_removedSignal.dispatch(this);
		}
	}

	protected void doWork() throws Throwable {

	}

	protected synchronized void checkForInterruption(boolean throwOnPause) throws InterruptedException {
		// Returns immediately for INITIALIZED, ACTIVE, COMPLETED or FAILED.
		if (wasInterrupted()) {
			if (!isPaused()) {
				if (isCancelled()) {
					cleanUp();
					throw new CancellationException();
				} else {
					// Only suspended operations are not-cancellable and not-paused, so
					// this is a suspend.
					throw new SuspensionException();
				}
			}
		} else {
			return;
		}

		boolean ex = throwOnPause;
		try {
			if (ex) {
				throw new PausedException();
			}

			// Blocks in wait() on this instance. resume, cancel and suspend all call notifyAll on
			// it.
			waitForResume();
		} catch (InterruptedException ie) {
			if (isCancelled()) {
				cleanUp();
				throw new CancellationException();
			}

			if (isSuspended()) {
				// Only suspended operations are not-cancellable and not-paused,
				// so this is a suspend.
				throw new SuspensionException();
			}

			throw ie;
		}
	}

	protected void checkForInterruption() throws InterruptedException {
		checkForInterruption(false);
	}

	protected boolean wasInterrupted() {
		synchronized (_stateLock) {
			return (_state == OperationState.PAUSED || _state == OperationState.CANCELLED || _state == OperationState.SUSPENDED);
		}
	}

	protected void waitForResume() throws InterruptedException {
		while (getState() == OperationState.PAUSED) {
			// wait() needs the monitor of this instance. That holds here only because
			// checkForInterruption is synchronized.
			wait();

			synchronized (_stateLock) {
				if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED) {
					throw new InterruptedException("Operation was halted via cancel or suspend");
				}
			}
		}
	}

	protected void updateProgress(T progress) {
		synchronized (_progressLock) {
			setProgress(progress);

			// The progress signal is null before postConstruct, so updates made earlier set the
			// value without notifying anyone.
			if (_progressSignal != null) {
				_progressSignal.dispatch(this);
			}
		}
	}

	protected void setProgress(T progress) {
		synchronized (_progressLock) {
			_progress = progress;
		}
	}

	/**
	 * Called when this {@code Operation} is cancelled or fails terminally.
	 */
	protected void cleanUp() {

	}

	public boolean compareAndSetState(OperationState expected, OperationState update) {
		synchronized (_stateLock) {
			if (_state.equals(expected)) {
				setState(update);
				return true;
			}

			return false;
		}
	}

	public boolean pause() {
		synchronized (_stateLock) {
			if (_state.equals(OperationState.PAUSED)) {
				return true;
			}

			// Only operations flagged as pausable, and only before or during work, can be paused.
			// Other states return false.
			if (_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
				setState(OperationState.PAUSED);
			} else {
				return false;
			}
		}

		return true;
	}

	public boolean resume() {
		boolean wasPaused = false;
		synchronized (this) {
			synchronized (_stateLock) {
				if (_state.equals(OperationState.PAUSED)) {
					setState(OperationState.ACTIVE);
					notifyAll();

					wasPaused = true;
				}
			}
		}

		// This covers operations that never started, or whose run already completed, such as a
		// restored or non-terminally failed one. They are relaunched on the background executor
		// with the error and latch cleared.
		if (!_started.get()) {
			try {
				setState(OperationState.ACTIVE);
				_throwable = null;
				_latch = new CountDownLatch(1);
				start(_executor);

				return true;
			} catch (DoubleStartException e) {
				DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
			}
		}

		return wasPaused;
	}

	public boolean cancel() {
		if (_isCancelable) {
			boolean wasFailed;
			boolean alreadyCancelled;
			synchronized (_stateLock) {
				wasFailed = _state == OperationState.FAILED;
				alreadyCancelled = _state == OperationState.CANCELLED;
				setState(OperationState.CANCELLED);
			}

			// If the previous state could have allowed the operation to have
			// started, but didn't, now we must trigger completion.
			if (_started.get() && !wasFailed || alreadyCancelled) {
				synchronized (this) {
					notifyAll();
				}
			} else {
				cleanUp();
				try {
					triggerCompletion(true);
				} catch (OperationException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Suspends this {@code Operation}: sets its state to
	 * {@link OperationState#SUSPENDED}, wakes it if it is waiting for a resume
	 * and triggers its completion on the executor. Running work stops at the
	 * next {@link Operation#checkForInterruption()} point.
	 * 
	 * @return always true, since you can always suspend an {@code Operation}.
	 */
	public boolean suspend() {
		setState(OperationState.SUSPENDED);
		synchronized (this) {
			notifyAll();
		}
		// Completion is sent to the executor, so the caller does not run the owner's and manager's
		// completion callbacks on its own thread.
		_executor.execute(new Runnable () {
			@Override
			public void run() {
				try {
					triggerCompletion(true);
				} catch (OperationException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}				
			}
		});
		return true;
	}

	public String getId() {
		synchronized (_idLock) {
			return _id;
		}
	}

	public void setId(String id) {
		synchronized (_idLock) {
			_id = id;
		}
	}

	public OperationOwner getOwner() {
		return _owner;
	}

	public OperationState getState() {
		synchronized (_stateLock) {
			return _state;
		}
	}

	protected OperationState setState(OperationState state) {
		synchronized (_stateLock) {
			OperationState oldState = _state;

			// Setting the same state again does not dispatch a change signal.
			if (!_state.equals(state)) {
				_state = state;
				if (_stateChangeSignal != null) {
					_stateChangeSignal.dispatch(this);
				}
			}

			return oldState;
		}
	}

	public boolean isActive() {
		return (getState() == OperationState.ACTIVE);
	}

	public boolean isCancelled() {
		return (getState() == OperationState.CANCELLED);
	}

	public boolean isPaused() {
		return (getState() == OperationState.PAUSED);
	}

	public boolean isSuspended() {
		return (getState() == OperationState.SUSPENDED);
	}

	public boolean isDone() {
		// Relies on the declaration order of OperationState: COMPLETED and every constant after it
		// count as done.
		return (getState().compareTo(OperationState.COMPLETED) >= 0);
	}

	public boolean isCancelable() {
		return _isCancelable;
	}

	public boolean isPausable() {
		return _isPausable;
	}

	public boolean isDeterminate() {
		return _isDeterminate;
	}

	public boolean isFailureTerminal() {
		synchronized (_isFailureTerminalLock) {
			return _isFailureTerminal;
		}
	}

	public T getProgress() {
		synchronized (_progressLock) {
			return _progress;
		}
	}

	public Throwable getThrowable() {
		synchronized (_throwableLock) {
			return _throwable;
		}
	}

	public boolean isStateChanging() {
		return _isStateChanging;
	}

	public Signal<Operation<T>> getWorkDoneSignal() {
		return _workDoneSignal;
	}

	public Signal<Operation<T>> getStateChangeSignal() {
		return _stateChangeSignal;
	}

	public Signal<Operation<T>> getRemovedSignal() {
		return _removedSignal;
	}

	public Signal<Operation<T>> getProgressSignal() {
		return _progressSignal;
	}

	public void provideKey(ModificationKey key) {
		_key = key;
	}

	/**
	 * Both custom exceptions extend CancellationException. Since run() catches SuspensionException
	 * before CancellationException, a PausedException ends up as CANCELLED.
	 */
	public static class SuspensionException extends CancellationException {
		private static final long serialVersionUID = 1L;
	}

	public static class PausedException extends CancellationException {
		private static final long serialVersionUID = 1L;
	}

	public static class DoubleStartException extends Exception {
		private static final long serialVersionUID = 8758051277016709586L;

		public DoubleStartException(String message) {
			super(message);
		}
	}
}
