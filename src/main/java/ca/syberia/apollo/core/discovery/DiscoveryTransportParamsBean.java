package ca.syberia.apollo.core.discovery;

/**
 * A placehold interface for timing parameters for a 
 * DiscoveryTransport.
 */
public interface DiscoveryTransportParamsBean
{
	/**
	 * Timing and limit settings a transport is configured with.
	 */
	public int getAnnouncePeriod();
	public int getQueryPeriod();
	public int getListenPeriod();
	public boolean willInventoryNetworkInstruments();
	public int getMaxUnansweredQueries();
}
