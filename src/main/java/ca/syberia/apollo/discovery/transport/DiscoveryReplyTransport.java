package ca.syberia.apollo.discovery.transport;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxTime;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Defines a transport that can reply to discovery inventory from clients
 * (e.g. for an instrument become "visible" to a client).
 * 
 */
public interface DiscoveryReplyTransport extends DiscoveryTransport {
	/**
	 * Send a discovery reply to discovery. Method must not 
	 * block (outside normal delays).
	 * 
	 * @param dest destination of reply.
	 * @param destPort port for destination to receive at.
	 * @param id instrument identification.
	 * @param nDiscoveryPort discovery port.
	 * @param nmxTime time of inventory.
	 * @throws IOException if there is a communication error.
	 */
	public void sendReply(
    		InetAddress dest, 
    		int destPort,
    		InstrumentId id, 
    		int nDiscoveryPort, 
    		NmxTime nmxTime)
    				throws IOException;
}
