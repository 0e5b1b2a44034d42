package ca.syberia.apollo.core.acq;

/**
 * Used in the DataMonitor to receive packets, which have been linked to the dataSource address
 * in a AddressableNPPacket Object.
 */
public interface AddressablePacketObserver {	
	/**
	 * Called with each packet together with its sending band server.
	 */
	public void processPacket(AddressableNPPacket packet);
}
