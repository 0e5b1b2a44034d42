package ca.syberia.apollo.discovery.transport;

import ca.syberia.apollo.discovery.ApolloDiscoveryConfiguration;
import ca.syberia.apollo.discovery.transport.udp.UdpDiscoveryListenReplyTransport;
import ca.syberia.apollo.discovery.transport.udp.UdpDiscoverySendTransport;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Basic factory for creating discovery transports via UDP.
 */
final public class SimpleNetworkDiscoveryTransportFactory
		extends AbstractNetworkDiscoveryTransportFactory {

	/** Global configuration. */
	final private ApolloDiscoveryConfiguration m_config;

	/**
	 * Create a new discovery network transport factory.
	 * 
	 * @param ifList list of interface names (e.g. eth1) to create a send
	 *   transport on. May contain the default interface name. Use
	 *   {@link #getAllInterfaceNames()} to get the available names.
	 * @param params all discovery tuning params.
	 * @param config base configuration for the discovery transport.
	 */
	public SimpleNetworkDiscoveryTransportFactory(
			String[] ifList,
			DiscoveryTransportParamsBean params,
			ApolloDiscoveryConfiguration config) {
		// The base constructor only resolves addresses and creates no transports. So getConfig is
		// never called while m_config is still unassigned.
		super(ifList, params);
		m_config = config;
	}

	/**
	 * Get the top-level configuration for all transports created by 
	 * the factory.
	 * 
	 * @return the config.
	 */
	private ApolloDiscoveryConfiguration getConfig() {
		return m_config;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DiscoveryTransport createListenReplyTransport(
			InetAddress[] ifaceAddresses,
			long waitMillis) {
		// The destination address and port come from the configuration. The interface addresses
		// only select where to listen.
		return UdpDiscoveryListenReplyTransport.getForInterfaceAddresses(
				getConfig().getIpAddress(), 
				getConfig().getPortNumber(),
				ifaceAddresses,
				waitMillis);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DiscoverySendTransport createSendTransport(
			InetAddress ifaceAddress) {
		return new UdpDiscoverySendTransport(
				getConfig().getIpAddress(),
				getConfig().getPortNumber(),
				ifaceAddress);
	}

	/**
	 * Recreate when the port or the destination's address bytes differ from the configuration.
	 */
	@Override
	protected boolean shouldRecreateTransport(DiscoveryTransport transport) {
		return
				transport.getPort() != getConfig().getPortNumber() ||
				!Arrays.equals(transport.getDestination().getAddress(),
						getConfig().getIpAddress());
	}
	
	
}
