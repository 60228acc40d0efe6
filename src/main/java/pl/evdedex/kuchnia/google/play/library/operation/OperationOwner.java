package pl.evdedex.kuchnia.google.play.library.operation;

/**
 * Handler for {@link Operation} instances: objects that abide by this
 * contract are told when an {@link Operation} is registered with them
 * and when it completes.
 */
public interface OperationOwner {
	
	
	//**********************************
	//**********************************
	//[OPERATION HANDLER]
	//**********************************
	//**********************************
	
	
	/**
	 * Register an {@link Operation} with this {@link OperationOwner}.
	 * 
	 * @param operation
	 * 		the {@link Operation} to register
	 */
	public void registerOperation(Operation<?> operation);
	
	
	/**
	 * An {@link pl.evdedex.kuchnia.google.play.library.operation.Operation} has completed. This
	 * notifies the {@link pl.evdedex.kuchnia.google.play.library.operation.OperationOwner}.
	 */
	public void operationComplete(Operation<?> operation);

}
