package ca.syberia.apollo.core.discovery;

import java.net.InetAddress;

/**
 *	This factory enables a NetworkDiscovery to do three things:
 *
 *	(1) Recreate each DiscoveryTransport used to do NetworkDiscovery.
 *		This recreation is needed in the case that a network drop occurs which kills
 *		existing DiscoveryTransports.
 *
 *	(2) Close each DiscoveryTransport used to do NetworkDiscovery.
 *
 *	(3) get the instrument ip address for which we listen and send queries and announcements
 *
 */
public interface NetworkDiscoveryTransportFactory
	extends DiscoveryTransportFactory
{
	/** 
	 *	get the instrument ip address for which we listen and send queries and announcements
	 */
	public InetAddress getInetAddress();
	
	/** 
	 *	get the default port or a port configured for a "fake" instrument which we listen
	 *	to and send queries and announcements
	 */
	public int getPort();
}
