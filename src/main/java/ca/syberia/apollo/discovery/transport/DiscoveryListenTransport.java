package ca.syberia.apollo.discovery.transport;

import ca.syberia.apollo.discovery.DiscoveryPacket;

import java.io.IOException;

/**
 * Defines a transport that is able to listen for discovery messages.
 * 
 */
public interface DiscoveryListenTransport extends DiscoveryTransport {

	/**
	 * Listen for a discovery message on this transport. Must block for the
	 * specified timeout waiting for new messages or an IO error. It may however
	 * return sooner.
	 * 
	 * @param timeout timeout in milliseconds to block.
	 * @return a discovery packet if one was found, otherwise <code>null</code>.
	 * @throws IOException if the underlying network/IO specific connection
	 * has problems .
	 */
	public DiscoveryPacket receiveMessage(int  timeout) throws IOException;
	
}
