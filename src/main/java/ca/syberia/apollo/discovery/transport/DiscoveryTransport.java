package ca.syberia.apollo.discovery.transport;

import java.net.InetAddress;

/**
 * Defines a transport that can be used for discovery. A transport defines
 * at the lowest level the mechanisms by which messages can be sent and/or received.
 * 
 * @see {@link DiscoveryListenTransport}
 * @see {@link DiscoveryReplyTransport}
 *
 */
public interface DiscoveryTransport {
	
	/**
	 * Closes what is implied as the "open" transport. 
	 */
	public void close();

	/**
	 * Name of the network interface the transport is "attached" to.
	 * 
	 * @return interface name. May be <code>null</code>.
	 */
	public String getNetworkInterfaceName();
	
	/**
	 * A address of the interface (IP) that the transport listens for
	 * datagram packets on.
	 * 
	 * @return address of an interface, in a non "any-hosts" IP range. Never
	 * <code>null</code>. May be changed to an actual interface after
	 * the transport has been created to "pin" the interface the 
	 * transport listens on.
	 */
	public InetAddress getNetworkInterface();

	/**
	 * The destination of outbound messages.
	 * 
	 * @return the address, never <code>null</code>.
	 */
	public InetAddress getDestination();

	/**
	 * Get the port for both inbound and outbound messages.
	 * 
	 * @return a port in the valid range.
	 */
	public int getPort();

	/**
	 * Returns a human readable description of the transport's configuration.
	 * 
	 * @return the description, never <code>null</code>.
	 */
	@Override
	public String toString();
}
