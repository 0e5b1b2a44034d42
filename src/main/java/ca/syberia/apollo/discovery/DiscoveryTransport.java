package ca.syberia.apollo.discovery;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Discovery passes a null address for messages meant for every listener. receiveMessage may return
 * null for a datagram to ignore, and a timeout arrives as an IOException.
 */
public interface DiscoveryTransport
{
	public void sendMessage(InetAddress address,byte[] message)
		throws IOException;

	/**
	 * @param length expected message length
	 * @param timeout in milliseconds
	 */
	public DiscoveryPacket receiveMessage(int length,int timeout)
		throws IOException;

	public void close();
}
