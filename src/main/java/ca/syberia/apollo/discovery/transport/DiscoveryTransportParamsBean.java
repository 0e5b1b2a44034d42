package ca.syberia.apollo.discovery.transport;

/**
 * Discovery factory parameters.
 * 
 */
public interface DiscoveryTransportParamsBean {
    /**
     * Get number of seconds that must pass before an announcement occurs for an open
     * transport.
     * 
     * @return the number of seconds.
     */
	public int getAnnouncePeriod();
	
	 /** Get the number of seconds that must pass before querying should take
     * place on an open transport.
     * 
     * @return number of seconds.
     */
	public int getQueryPeriod();
	
	/**
	 * Get period of time to wait in seconds on an open transport.
	 * 
	 * @return the number of seconds.
	 */
	public int getListenPeriod();
	
	/**
	 * Indicates if discovery should be used to inventory instruments on the network.
	 * 
	 * @return <code>true</code> if so.
	 */
	public boolean willInventoryNetworkInstruments();
	
	/**
	 * Get a maximum number of unanswered queries for an instrument. An instrument with that is
	 * still visible on the network with this many unanswered queries will transition from
	 * "visible" to "disciplined" signifying "offline" state (but is "needing attention").
	 * 
	 * @return the max unanswered queries, zero if the values indicates no transition 
	 *   should occur. Must not be negative.
	 */
	public int getMaxUnansweredQueries();
}
