package pl.evdedex.kuchnia.google.play.library.operation;

/**
 * Signals the state of an {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}
 * on the device.
 */
public enum OperationState {
	/** Initialize State of an {@link pl.evdedex.kuchnia.google.play.library.operation.Operation}. */
	INITIALIZED,
	/** {@link pl.evdedex.kuchnia.google.play.library.operation.Operation} is paused */
	PAUSED,
	/** {@link pl.evdedex.kuchnia.google.play.library.operation.Operation} is currently running */
	ACTIVE,
	/** {@link pl.evdedex.kuchnia.google.play.library.operation.Operation} has completed */
	COMPLETED,
	/** {@link pl.evdedex.kuchnia.google.play.library.operation.Operation} operation has failed */
	FAILED,
	/** {@link pl.evdedex.kuchnia.google.play.library.operation.Operation} has been cancelled. */
	CANCELLED,
	/**
	 * {@link pl.evdedex.kuchnia.google.play.library.operation.Operation} is suspended for
	 * execution until it is triggered.
	 */
	SUSPENDED
}
