package ca.syberia.apollo.core.discovery;

import java.util.Iterator;

/**
 *	This factory enables a NetworkDiscovery to do two things:
 *
 *	(1) Recreate each DiscoveryTransport used to do NetworkDiscovery.
 *		This recreation is needed in the case that a network drop occurs which kills
 *		existing DiscoveryTransports.
 *
 *	(2) Close each DiscoveryTransport used to do NetworkDiscovery.
 *
 */
public interface DiscoveryTransportFactory
{
	/**
	 *	Return an iterator of DiscoveryTransports from which the NetworkDiscovery this
	 *	instance is created from gets queries and sends announcements.
	 */
	public Iterator getAllTransports();

	/**
	 *	Closes all discoveryTransports associated with this factory
	 */
	public void closeAllTransports();

	/**
	 *	recreates a DiscoveryTransport by name e.g. "eth1"
	 */
	public DiscoveryTransport recreateTransportByName(String name);
}
