/*
 * Builds UDP discovery send and listen/reply transports whose multicast address and port are read
 * from the configuration service on every call. getConfig lazily creates one
 * ApolloDiscoveryConfiguration view that stores no values of its own. shouldRecreateTransport
 * compares an existing transport with the current settings, so the parent factory can tell when a
 * transport no longer matches the configuration.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.apollo.discovery.ApolloDiscoveryConfiguration;
import ca.syberia.apollo.discovery.transport.AbstractNetworkDiscoveryTransportFactory;
import ca.syberia.apollo.discovery.transport.DiscoverySendTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryTransportParamsBean;
import ca.syberia.apollo.discovery.transport.udp.UdpDiscoveryListenReplyTransport;
import ca.syberia.apollo.discovery.transport.udp.UdpDiscoverySendTransport;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Transport factory which gets the IP address and port information
 * from the configuration tree system. If the port is unavailable
 * it falls back to the default discovery port.
 */
@SuppressWarnings("deprecation")
public class ConfigurableDiscoveryTransportFactory
        extends
        AbstractNetworkDiscoveryTransportFactory {

	/**
	 * Created on first use by getConfig and reused afterwards; only the view is cached, not the
	 * configured values.
	 */
	private ApolloDiscoveryConfiguration m_config;

	public ConfigurableDiscoveryTransportFactory(
			String[] ifaceIpAddresses,
			final DiscoveryTransportParamsBean defaultParamsBean) {
		super(ifaceIpAddresses, defaultParamsBean);
	}

	public ConfigurableDiscoveryTransportFactory(
			final DiscoveryTransportParamsBean defaultParamsBean) {
		super(defaultParamsBean);
	}

	private ApolloDiscoveryConfiguration getConfig() {
		if (m_config == null) {
			m_config = new ApolloDiscoveryConfiguration() {
				public byte[] getIpAddress() {
					final NmxField field = ConfigServiceFinder
						.getValueByName(
							PredefinedTokens.RESOURCE_DISCOVERY_IPADDRESS);
					// Null is returned when no address is configured and is passed on unchanged to
					// the transports.
					if (field == null) {
						return null;
					} else {
						// Throws ClassCastException if the stored value is not an IpAddressField.
						return (((IpAddressField) field).getAddress());
					}
				}

				public int getPortNumber() {
					final NmxField field = ConfigServiceFinder
						.getValueByName(
							PredefinedTokens.RESOURCE_DISCOVERY_PORTNUMBER);
					if (field == null) {
						// Without a configured value the port falls back to 6776, the same default
						// that ResourceOwnerApolloDiscovery registers for the port resource.
						return 6776;
					} else {
						return ((NmxNumber) field).intValue();
					}
				}

				public boolean isEnableDiscovery() {
					final NmxField field = ConfigServiceFinder
						.getValueByName(
							PredefinedTokens.RESOURCE_DISCOVERY_ENABLEDISCOVERY);
					if (field == null) {
						// A missing flag counts as enabled in this view.
						return true;
					} else {
						return ((NmxBoolean) field).booleanValue();
					}
				}
			};
		}
		return m_config;
	}

	@Override
	protected DiscoverySendTransport createSendTransport(
			InetAddress ifaceAddress) {

		// Each call builds a new sender bound to one interface address, using the destination and
		// port configured at that moment.
		return new UdpDiscoverySendTransport(getConfig().getIpAddress(),
			getConfig().getPortNumber(), ifaceAddress);
	}

	@Override
	protected DiscoveryTransport createListenReplyTransport(
			final InetAddress[] ifaceAddresses,
			final long sendInervalMillis) {

		return UdpDiscoveryListenReplyTransport.getForInterfaceAddresses(
			getConfig().getIpAddress(), getConfig().getPortNumber(),
			ifaceAddresses, sendInervalMillis);
	}

	@Override
	protected boolean shouldRecreateTransport(DiscoveryTransport discoveryTransport) {
		// True when either the port or the destination address bytes differ. For example, a
		// transport on port 6776 after the port is changed to 7000 gives true, while the same port
		// and the same address bytes give false. A null configured address never equals a non-null
		// address array, so it also yields true.
		return (discoveryTransport.getPort() != getConfig().getPortNumber())
				|| !Arrays.equals(discoveryTransport.getDestination().getAddress(), getConfig().getIpAddress());
	}

}
