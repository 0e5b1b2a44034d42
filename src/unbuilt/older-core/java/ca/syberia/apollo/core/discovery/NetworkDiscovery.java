package ca.syberia.apollo.core.discovery;

import ca.syberia.field.InstrumentId;

import java.net.InetAddress;

/**
 * The interface for a discovery that uses a network.
 * 
 */
public interface NetworkDiscovery extends Discovery
{
	/**
	 * Sends a query using broadcast.
	 * 
	 */
	void sendQuery();
	
	/**
	 * Sends a query to this location for this instrument.
	 * @param destination
	 *        The host to send the query to
	 * @param id
	 *        The id of the instrument to query - may be null
	 */
	void sendQuery(InetAddress destination, InstrumentId id);

	/**
	 * Sets the frequency at which a query request gets sent.
	 * 
	 */
	void setQueryFrequency(int frequency);
		
	/**
	 * Sets the frequency at which a query announcement sent.
	 * 
	 */
	void setAnnouncementFrequency(int frequency);
}
