/*
 * Fixed discovery transport settings: query every 30 seconds, listen for 10, allow 3 unanswered
 * queries, announce period 0, and inventory network instruments.
 */
package ca.syberia.apollo.workstation.services;

import ca.syberia.apollo.discovery.transport.DiscoveryTransportParamsBean;

public class DefaultDiscoveryTransportParameters implements DiscoveryTransportParamsBean {

    final static int DEFAULT_QUERY_FREQUENCY_SECS = 30;

	final static int DEFAULT_LISTEN_PERIOD_SECS = 10;

	final static int DEFAFULT_MAX_UNANSWERED_QUERIES = 3;

	@Override
	public int getAnnouncePeriod() {
		// Returned directly with no named constant, unlike the other periods.
		return 0;
	}

	@Override
	public int getListenPeriod() {
		return DEFAULT_LISTEN_PERIOD_SECS;
	}

	@Override
	public int getMaxUnansweredQueries() {
		return DEFAFULT_MAX_UNANSWERED_QUERIES ;
	}

	@Override
	public int getQueryPeriod() {
		return DEFAULT_QUERY_FREQUENCY_SECS;
	}

	@Override
	public boolean willInventoryNetworkInstruments() {
		return true;
	}

}
