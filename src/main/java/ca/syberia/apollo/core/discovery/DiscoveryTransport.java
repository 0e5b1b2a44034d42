package ca.syberia.apollo.core.discovery;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Transport which communicates with DasQ instruments directly.
 * Transport layer used for discovering DasQ instruments.
 *
 */
public interface DiscoveryTransport
{
	/**
	 * Like sendMessage() but to an explicit port rather than the transport's own.
	 */
	public void sendMessageToPort(InetAddress address, int port, byte[] data) throws IOException;

	/**
	 * Sends a message out.
	 * @param address The IP address which will receive this message or null
	 */
	public void sendMessage(InetAddress address, byte[] data) throws IOException;

	/**
	 * Waits for a message, returning with 'null' when timeout exceeded.
	 */
	public DiscoveryPacket receiveMessage(int size, int timeout) throws IOException;

	/**
	 * Stops and closes the transport. The transport cannot be restarted.
	 * Subclasses should throw an exception for subsequent calls.
	 */
	public void close();
	
	/**
	 * DiscoveryTransportDebug returns null from getDestination() and 0 from getPort(), so callers
	 * must accept both values.
	 */
	public String getNetworkInterfaceName();

	public InetAddress getDestination();

	public int getPort();
}
