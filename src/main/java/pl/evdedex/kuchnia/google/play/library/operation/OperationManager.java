package pl.evdedex.kuchnia.google.play.library.operation;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingHashMap;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingMap;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Singleton {@link OperationManager} that acts as the central repository
 * for all active {@link Operation}s within the Google Play library.
 * Objects interested in the currently running operations can use this
 * object to query them.
 */
@Singleton
public class OperationManager {
	
	
	
	//**********************************
	//**********************************
	//[REFERENCES]
	//**********************************
	//**********************************
	
	
	/**
	 * Read/write lock guarding {@link #_currentOperations}, the map of all registered
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}s keyed by their id.
	 */
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	/**
	 * Both views come from one ReentrantReadWriteLock. Every change to the map below takes the
	 * write lock.
	 */
	private Lock _readLock = _lock.readLock();
	private Lock _writeLock = _lock.writeLock();
	private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

	/**
	 * {@link BackgroundExecutor} used to generate UUIDs for operations
	 * in the background.
	 */
	BackgroundExecutor _executor;

	/**
	 * {@link FutureTask} producing the next operation UUID. A new one is submitted
	 * each time the previous one is consumed.
	 */
	private FutureTask<String> _uuidRequest = null;
	
	
	
	//**********************************
	//**********************************
	//[CONSTRUCTION]
	//**********************************
	//**********************************
	
	
	@Inject
	public OperationManager(BackgroundExecutor executor) {
		// Save reference
		_executor = executor;
		// Generate inital uuid request so its ready when its needed
		_uuidRequest = new FutureTask<String>(_uuidCallable);
		// Submitted at construction so the first registration usually finds an id already
		// generated instead of waiting on the executor.
		_executor.execute(_uuidRequest);
		
	}
	
	
	
	//**********************************
	//**********************************
	//[ACCESSORS]
	//**********************************
	//**********************************
	
	
	/**
	 * Retrieves the current {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}s
	 * managed by this {@link OperationManager}.
	 * 
	 * @return the current {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}s
	 * 		managed by this {@link OperationManager}
	 */
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		_readLock.lock();
		try {
			// The live map is returned, not a copy, so holders see later registrations and
			// removals.
			return _currentOperations;
		} finally {
			_readLock.unlock();
		}
	}
	
	
	
	//**********************************
	//**********************************
	//[MUTATION]
	//**********************************
	//**********************************
	
	
	void registerOperation(Operation<?> op) {
		// Acquire the write lock
		_writeLock.lock();
		try {
			// An id set beforehand, for example through OperationFactory, is kept; only a null id
			// is replaced. A duplicate id replaces the earlier entry in the map.
			if(op.getId() == null) {
				try {
					// Establish UUID this operation will be identified by in the system
					String id = null;
					// This runs under the write lock, which keeps the swap of _uuidRequest in
					// generateOperationId from overlapping with another registration.
					id = generateOperationId(); 
					// Set on Operation
					op.setId(id);
				} catch (InterruptedException e) {
					// Failures are logged, not thrown, and the put below still runs with whatever
					// id the operation has.
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
				} catch (ExecutionException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
				}		
			}
			// Add to current operations so it can be tracked
			_currentOperations.put(op.getId(), op);
		}finally {
			// Release the write lock.
			_writeLock.unlock();
		}
		
		
	}
	
	
	void operationComplete(Operation<?> op) {
		// Acquire the write lock
		_writeLock.lock();
		try {
			// Remove this operation so it is no longer tracked
			_currentOperations.remove(op.getId());
		} finally {
			// Release the write lock.
			_writeLock.unlock();
		}
	}
	
	
	//**********************************
	//**********************************
	//[UTILITY METHODS]
	//**********************************
	//**********************************

	
	/**
	 * {@link java.util.concurrent.Callable} that can be submitted to a background thread
	 * to generate UUIDs in advance of them being needed.
	 */
	private Callable<String> _uuidCallable = new Callable<String>() {
		@Override
		public String call() throws Exception {
			// For example, "Native-" followed by the 36-character UUID text gives 43 characters in
			// all.
			return "Native-" + UUID.randomUUID();
		}
	};
	/**
	 * Generate a UniqueID to be associated to an {@link Operation}.
	 * 
	 * @return
	 * 		a uniqueID String
	 * @throws InterruptedException
	 * 		if the waiting thread is interrupted while the UUID is generated
	 * 		in the background thread.
	 * @throws ExecutionException
	 * 		if the UUID generation callable failed
	 */
	private String generateOperationId() throws InterruptedException, ExecutionException {
		// Get UUID 
		String uuid = null;
		// The finally queues a fresh task even when get() throws, so a failed or interrupted
		// request is never handed to the next caller.
		try {
			// Blocks until the background task finishes if it has not run yet.
			uuid = _uuidRequest.get();
		} finally {
			// Generate the next uuid request -- hopefully it
			// has a little time to run in the background before its needed
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			// and execute it
			_executor.execute(_uuidRequest);
		}
		// return
		return uuid;
	}
}
