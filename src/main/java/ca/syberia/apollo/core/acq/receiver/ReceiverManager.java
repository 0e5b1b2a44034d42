package ca.syberia.apollo.core.acq.receiver;

/**
 * Interface which specifies services that manage receivers.
 */
public interface ReceiverManager<O extends ReceiverControlObserver>
{
	/**
	 * Start the manager.
	 */
	void start();
	
	/**
	 * Notify all observers that this manager has changed. Use the flag
	 * to indicate if the reason for the change was because a receiver
	 * was added or removed.
	 * 
	 * @param receiverAdded <code>true</code> if a receiver was added,
	 * <code>false</code> if it was removed.
	 */
	void notifyObservers(boolean receiverAdded);
	
	/**
	 * Register an observer for this manager.
	 * 
	 * @param observer The observer to register.
	 */
	void registerObserver(O observer);
	
	/**
	 * Remove the given observer from the set of observers
     * registered with this manager.
	 * 
	 * @param observer The observer to remove.
	 */
	void removeObserver(O observer);
}
