/*
 * Store specification backed by a running discovery service. The constructor parses the multicast
 * address and port and starts an ApolloProjectDiscovery on a UDP transport for them. An observer
 * mirrors found and lost instruments into a set of addresses. getStoreOpeners turns the current
 * set into one network opener per address, so the stores offered change as instruments come and
 * go. Discovery callbacks and callers share the set, so all access to it is synchronized on the
 * specification.
 */
package ca.syberia.apollo.server.store.registry;

import ca.syberia.apollo.core.acq.monitor.DataMonitorImpl;
import ca.syberia.apollo.core.discovery.Discovery;
import ca.syberia.apollo.core.discovery.DiscoveryObserver;
import ca.syberia.apollo.core.discovery.DiscoveryTransport;
import ca.syberia.apollo.core.discovery.NetworkDiscoveryTransportFactory;
import ca.syberia.apollo.core.discovery.NetworkInstrument;
import ca.syberia.apollo.core.discovery.NetworkInstrumentImpl;
import ca.syberia.apollo.core.discovery.UdpDiscoveryTransport;
import ca.syberia.apollo.core.store.registry.AbstractStoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreSpecificationValidator;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.IP4;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DiscoveryStoreSpecification extends AbstractStoreSpecification {

	/**
	 * The shorter constructors default the date to now and the validator to
	 * DefaultDiscoveryStoreSpecExpressionEvaluator; every path ends in the four-argument
	 * constructor, which starts discovery.
	 */
	public DiscoveryStoreSpecification(String aSpec) {
		this(aSpec,new Date());
	}

	public DiscoveryStoreSpecification(String aSpec, Date aLastSeenDate) {
		this(aSpec,aLastSeenDate,new DefaultDiscoveryStoreSpecExpressionEvaluator());
	}

	public DiscoveryStoreSpecification(String aSpec, StoreSpecificationValidator aValidator) {
		this(aSpec,new Date(),aValidator);
	}
	
	/**
	 * parseExpression throws IllegalArgumentException for a malformed expression, so construction
	 * fails. The observer is added before start() so replies to the first query reach it. The
	 * service keeps running until finalize shuts it down: the observer holds this specification
	 * weakly, so the running service does not keep it from being collected.
	 */
	public DiscoveryStoreSpecification(String aSpec, Date aLastSeenDate, StoreSpecificationValidator aValidator) {
		super(aSpec,aLastSeenDate,aValidator);
		Object[] specValues = DefaultDiscoveryStoreSpecExpressionEvaluator.parseExpression(aSpec);
		// parseExpression yields the trimmed address as a String and the port as an Integer.
		m_ipAddress = (String)specValues[0];
		m_port = ((Integer)specValues[1]).intValue();
		// The transport factory parses the address again and may also throw
		// IllegalArgumentException, before any service is started.
		m_discovery = new ApolloProjectDiscovery(
				new DiscoveryStoreSpecTransportFactory(m_ipAddress,m_port),
				MyInstrumentId.get(),
				new DataMonitorImpl(false));
		m_discovery.addObserver(new DiscoveryStoreSpecObserver(this));
		m_discovery.start();
	}
	
	/**
	 * Called by the observer on discovery callbacks; because the field is a set, an address found
	 * twice is held once.
	 */
	public synchronized void addDiscoveredIpAddress(InetAddress aIpAddress) {
		m_discoveredIpAddresses.add(aIpAddress);
	}
	
	public synchronized void removeDiscoveredIpAddress(InetAddress aIpAddress) {
		m_discoveredIpAddresses.remove(aIpAddress);
	}
	
	/**
	 * Returns a copy, so callers can iterate without holding the lock while discovery keeps
	 * updating the set.
	 */
	public synchronized Set<InetAddress> getDiscoveredIpAddresses() {
		return new HashSet<InetAddress>(m_discoveredIpAddresses);
	}
	
	public NmxField getType() {
		return TYPE;
	}

	/**
	 * The stores are reached over the network.
	 */
	public boolean isLocal() {
		return false;
	}

	public String getDefaultName() {
		// For an expression group:port the name is Discovery: group:port.
		return DEFAULT_NAME_PREFIX + getExpression();
	}

	public String getParameterDescription() {
		return PARAMETER_DESCRIPTION;
	}

	/**
	 * Synchronized because the live set is iterated directly. Each opener uses the host address as
	 * both name and address, and an empty set yields an empty collection.
	 */
	public synchronized Collection getStoreOpeners() {
		Collection openers = new ArrayList();
		Iterator discoveredIpAddressIter = m_discoveredIpAddresses.iterator();
		while (discoveredIpAddressIter.hasNext()) {
			InetAddress ipAddress = (InetAddress)discoveredIpAddressIter.next();
			openers.add(new NetworkStoreOpener(ipAddress.getHostAddress(),ipAddress.getHostAddress()));
		}
		return openers;
	}
	
	protected void finalize() {
		m_discovery.shutdown();
	}
	
	private final Discovery m_discovery;
	private final String m_ipAddress;
	private final int m_port;
	/**
	 * Written by discovery callbacks and read by callers, always under this object's monitor.
	 */
	private final Set<InetAddress> m_discoveredIpAddresses = new HashSet<InetAddress>();

	/**
	 * Keeps the address set in step with discovery: found adds, gone removes. Instruments are cast
	 * to NetworkInstrumentImpl to get the address. Once the specification is collected, the
	 * observer does nothing until finalize has shut the discovery down.
	 */
	static class DiscoveryStoreSpecObserver implements DiscoveryObserver {
		private final WeakReference<DiscoveryStoreSpecification> m_spec;
		DiscoveryStoreSpecObserver(DiscoveryStoreSpecification spec) {
			m_spec = new WeakReference<DiscoveryStoreSpecification>(spec);
		}
		public void instrumentDiscovered(NetworkInstrument ni) {
			DiscoveryStoreSpecification spec = m_spec.get();
			if (spec != null)
				spec.addDiscoveredIpAddress(((NetworkInstrumentImpl)ni).getAddress());
		}
		public void instrumentGone(NetworkInstrument ni) {
			DiscoveryStoreSpecification spec = m_spec.get();
			if (spec != null)
				spec.removeDiscoveredIpAddress(((NetworkInstrumentImpl)ni).getAddress());
		}
	}

	static class DiscoveryStoreSpecTransportFactory implements NetworkDiscoveryTransportFactory {
		
		public DiscoveryStoreSpecTransportFactory(String ipAddress, int port) {
			try {
				// address need not be in correct form - use IP4 to take care of this
				short[] ipAddressShorts = IP4.getAddressAsShortArray(ipAddress);
				byte ipAddressBytes[] = new byte[ipAddressShorts.length];
				for (int loop=0; loop<ipAddressShorts.length; loop++) {
					ipAddressBytes[loop] = (byte)(0xff & ipAddressShorts[loop]);
				}
				// getByAddress throws UnknownHostException when the byte count is not a valid IPv4
				// or IPv6 length; that is reported as IllegalArgumentException.
				InetAddress addr = InetAddress.getByAddress(ipAddressBytes);
				// The transport receives the dotted form of that address and the parsed port.
				m_discoveryTransport = new UdpDiscoveryTransport(addr.getHostAddress(),port,null);
			} catch (UnknownHostException ex) {
				throw new IllegalArgumentException("Invalid number of bytes in IP address " + ipAddress);
			} catch (ParseException ex) {
				throw new IllegalArgumentException("Invalid IP address -- " + ex.getMessage(),ex);
			}
		}
		
		public InetAddress getInetAddress() {
			return m_discoveryTransport.getDestination();
		}
		
		public int getPort() {
			return m_discoveryTransport.getPort();
		}
		
		/**
		 * Returns an iterator over a one-element list holding the single transport.
		 */
		public Iterator getAllTransports() {
			if (m_discoveryTransport != null) {
				List transports = new ArrayList(1);
				transports.add(m_discoveryTransport);
				return transports.iterator();
			} else {
				return (new ArrayList(0)).iterator();	
			}
		}
		
		public void closeAllTransports() {
			if (m_discoveryTransport != null) {
				m_discoveryTransport.close();
			}
		}
		
		/**
		 * The name is ignored, and the same single transport is returned for any instrument.
		 */
		public DiscoveryTransport recreateTransportByName(String instrumentName) {
			return m_discoveryTransport;
		}

		private final DiscoveryTransport m_discoveryTransport;

	}

	private static final String PARAMETER_DESCRIPTION = "multicast group:port pair of discovery group of instruments";
	private static final String DEFAULT_NAME_PREFIX = "Discovery: ";

	public static final NmxField TYPE = PredefinedTokens.NMX_STORE_SPECIFICATION_TYPE_DISCOVERY;



}
