package ca.syberia.apollo.core.acq.receiver.tcp;

import ca.syberia.apollo.core.acq.receiver.ReceiverControlObserver;

/**
 * Indicates that this object is interested in changes
 * to a receiver.
 */
public interface TcpReceiverControlObserver extends ReceiverControlObserver
{
	/**
	 * Called to indicate that a new receiver has been added.
	 */
	void tcpReceiverAdded();
	
	/**
	 * Called to indicate that a receiver has been removed.
	 */
	void tcpReceiverRemoved();
}
