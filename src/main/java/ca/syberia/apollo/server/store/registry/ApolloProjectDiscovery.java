/*
 * Network discovery service with fixed timing, used for discovery store specifications. The
 * constructors pass a parameter bean to AbstractNetworkDiscovery and build a service name from the
 * transport factory's address and port. The nested bean reports the query period given at
 * construction, 30 seconds by default, together with a fixed listen period, announce period and
 * missed-query limit.
 */
package ca.syberia.apollo.server.store.registry;

import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.discovery.AbstractNetworkDiscovery;
import ca.syberia.apollo.core.discovery.DiscoveryTransportParamsBean;
import ca.syberia.apollo.core.discovery.NetworkDiscoveryTransportFactory;
import ca.syberia.field.InstrumentId;

public class ApolloProjectDiscovery extends AbstractNetworkDiscovery {

    public ApolloProjectDiscovery(NetworkDiscoveryTransportFactory discoveryTransportFactory,
	    InstrumentId instrumentId, DataMonitor dataMonitor) {
	this(discoveryTransportFactory,instrumentId,dataMonitor,DEFAULT_QUERY_FREQUENCY_SECS);	
    }
    
    public ApolloProjectDiscovery(NetworkDiscoveryTransportFactory discoveryTransportFactory,
	    InstrumentId instrumentId, DataMonitor dataMonitor, int queryFrequencySecs) {
	super(discoveryTransportFactory, new ApolloProjectDiscoveryTransportParams(queryFrequencySecs), instrumentId,
		dataMonitor);
	// There is no separator after the prefix: the name is Network Discovery followed directly by
	// the host address, a colon and the port. The transport factory must already know its address
	// and port when this runs.
	StringBuffer serviceName = new StringBuffer("Network Discovery");
	serviceName.append(discoveryTransportFactory.getInetAddress().getHostAddress());
	serviceName.append(':');
	serviceName.append(discoveryTransportFactory.getPort());
	m_instanceName = serviceName.toString();
    }
    
    /**
     * Always asks the base class to inventory network instruments, in step with
     * willInventoryNetworkInstruments in the parameter bean.
     */
    protected boolean inventoryNetworkInstruments() {
	return true;
    }
    
    public String getServiceName() {
	return m_instanceName;
    }
    
    /**
     * Time between succesive queries, in secs.
     */
    static final int DEFAULT_QUERY_FREQUENCY_SECS = 30;

    /**
     * Time to wait for replies, in secs.
     */
    static final int DEFAULT_LISTEN_PERIOD_SECS = 10;
    
    /**
     * Maximum number of queries that an instrument may miss before it is declared gone.
     */
    static final int DEFAFULT_MAX_UNANSWERED_QUERIES = 3;

    static class ApolloProjectDiscoveryTransportParams extends Object implements DiscoveryTransportParamsBean {

	public ApolloProjectDiscoveryTransportParams(int queryFrequencySecs) {
	    m_queryFrequencySecs = queryFrequencySecs;
	}

	public int getQueryPeriod() {
	    return m_queryFrequencySecs;
	}

	public int getListenPeriod() {
	    return DEFAULT_LISTEN_PERIOD_SECS;
	}
	
	public int getAnnouncePeriod() {
	    return 0;
	}
	
	/**
	 * With the default 30-second query period, reaching the limit of 3 unanswered queries takes
	 * about 90 seconds of silence.
	 */
	public int getMaxUnansweredQueries() {
	    return DEFAFULT_MAX_UNANSWERED_QUERIES;
	}
	
	public boolean willInventoryNetworkInstruments() {
	    return true;
	}
	
	private final int m_queryFrequencySecs;


    }
    
    private final String m_instanceName;

}
