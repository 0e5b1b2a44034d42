package ca.syberia.apollo.discovery.transport;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Defines a transport that is able to send discovery inventory from clients
 * (e.g. for an instrument become "visible" to a client).
 * 
 */
public interface DiscoverySendTransport extends DiscoveryTransport {
	
	/**
	 * Send a discovery inventory message on this transport to the destination.
	 *
	 * @param dest server destination to send to.
     * @param port destination discovery port.
     * @param message message to send.
	 * @throws IOException if the underlying network or IO specific
	 * communications fails.
	 */
    public void sendMessageToPort(InetAddress dest, int port, byte[] message)
    		throws IOException;
    
    /**
	 * Send a discovery inventory message on this transport to the destination.
	 *
	 * @param dest server destination to send to.
     * @param message message to send.
	 * @throws IOException if the underlying network or IO specific
	 * communications fails.
	 */
    public void sendMessage(InetAddress dest, byte[] message)
    		throws IOException;

	/**
	 * Indicates if the transport is still opened for business.
	 * 
	 * @return <code>true</code> if so.
	 */
	public boolean isOkay();
	
	/**
	 * If the transport is not valid, gives a reason. The result does not indicate
	 * if the transport has been closed.
	 * 
	 * @return the reason.
	 */
	public String getNotOkayReason();
}
