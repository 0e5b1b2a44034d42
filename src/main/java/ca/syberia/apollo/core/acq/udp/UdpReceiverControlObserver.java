/*
 * Callbacks for a UDP receiver being added or removed, on top of the general receiver control
 * observer.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.receiver.ReceiverControlObserver;

public interface UdpReceiverControlObserver extends ReceiverControlObserver {

	public void udpReceiverAdded();

	public void udpReceiverRemoved();

}
