package ca.syberia.apollo.discovery.transport;

/**
 * Discovery parameters for a transport factory.
 * 
 */
public class ApolloDiscoveryTransportParamsBean
		implements DiscoveryTransportParamsBean {
	/** Default number of seconds between sending announcements. */
	private final static int DEFAULT_ANNOUNCE_PERIOD_SECS = 10;

	/** Default number of seconds between sending queries. */
	private final static int DEFAULT_QUERY_PERIOD_SECS = 300;

	/** Default number of seconds to listen for replies. */
	private final static int DEFAULT_LISTEN_PERIOD_SECS = 30;

	/** Default for whether network instruments are inventoried. */
	private final static boolean DEFAULT_SHOULD_INVENTORY = true;

	/** Default max unanswered queries before instrument is declared unavailable. */
	private final static int DEFAULT_MAX_UNANSWERED_QUERIES = 3;

	/**
	 * Create params. 
	 */
	public ApolloDiscoveryTransportParamsBean() {
	}

	/**
	 * Get number of seconds that must pass before an announcement occurs for an open
	 * transport.
	 * 
	 * @return the number of seconds.
	 */
	@Override
	public int getAnnouncePeriod() {
		// Every getter returns a fixed constant and there are no setters, so these values never
		// change for an instance.
		return DEFAULT_ANNOUNCE_PERIOD_SECS;
	}

	/**
	 * Get the number of seconds that must pass before querying should take
	 * place on an open transport.
	 * 
	 * @return number of seconds.
	 */
	@Override
	public int getQueryPeriod() {
		return DEFAULT_QUERY_PERIOD_SECS;
	}

	/**
	 * Get period of time to wait in seconds on an open transport.
	 * 
	 * @return the number of seconds.
	 */
	@Override
	public int getListenPeriod() {
		// The factory converts this to milliseconds for the listen/reply transport: 30 s becomes
		// 30000 ms.
		return DEFAULT_LISTEN_PERIOD_SECS;
	}

	/**
	 * Indicates if discovery should be used to inventory instruments on the network.
	 * 
	 * @return <code>true</code> if so.
	 */
	@Override
	public boolean willInventoryNetworkInstruments() {
		return DEFAULT_SHOULD_INVENTORY;
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public int getMaxUnansweredQueries() {
		// Non-zero, so the transition from "visible" is enabled. Zero would disable it.
		return DEFAULT_MAX_UNANSWERED_QUERIES;
	}
}
