package ca.syberia.apollo.core.status;

import ca.syberia.apollo.core.TimedTriples;
import ca.syberia.field.NmxField;
import ca.syberia.util.Gateway;

/**
 *	This interface describes the protocol for an source of station status data.
 *	The interface may be used by continuous updating mechanisms that
 *	periodically update a display or by instant displays that query the data source when 
 *	the display is visible. 
 */
public interface StatusGateway extends Gateway {
	
	/** the relative path for requesting SOH data */
	static final String REQUEST_SOH_URL = "status/soh";
	/** the parameter name used to specify which payload's channel data to be fetched */
	static final String PAYLOAD_PARAM = "payload";
	
	/**
	 * Get collection of SOH data that pertains to a certain payload from the server.
	 * 
	 * @param payload the payload for which the data is requested
	 * @return the collection of SOH data triples
	 */
	public TimedTriples getStatus(NmxField payload);

	/**
	 * @return the base URL of the status server
	 */
	public String getBaseUrl();

}
