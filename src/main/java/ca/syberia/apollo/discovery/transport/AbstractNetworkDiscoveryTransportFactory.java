package ca.syberia.apollo.discovery.transport;

import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base-class for creating transports for discovery that can be used
 * by an {@link ApolloDiscovery} instance.
 * 
 */
abstract public class AbstractNetworkDiscoveryTransportFactory
		implements DiscoveryTransportFactory {

	/** String which specifies an interface is to be opened for (default). */
	public final static String DEFAULT_NETWORK_INTERFACE_NAME = "(default)";

	/** Only default interface. */
	final private static String[] DEFAULT_INTERFACE_NAMES = {DEFAULT_NETWORK_INTERFACE_NAME};

	/** List of all interface addresses that could be opened. */
	private final InetAddress[] m_ifaceAddresses;

	/** Table of interface-name mapped to transports. */
	private Map<String, DiscoveryTransport> m_transports;

	/** Discovery parameters when creating transports. */
	private final DiscoveryTransportParamsBean m_params;

	/**
	 * Create a new discovery network transport factory.
	 * 
	 * @param ifList list of interface names to be created on/opened. May contain the
	 *        default name.
	 * @param params all discovery tuning params.
	 */
	public AbstractNetworkDiscoveryTransportFactory(
			String[] ifList,
			DiscoveryTransportParamsBean params) {
		// Interface addresses are resolved once, here; later changes to the host's interfaces are
		// not seen by this factory. The array may be empty if no requested name passes validation.
		m_ifaceAddresses = getAllIPv4InterfaceAddresses(ifList);
		m_params = params;
	}

	/**
	 * Create default transport.
	 * Create a new discovery network transport factory.
	 * 
	 * @param params all discovery tuning params.
	 */
	public AbstractNetworkDiscoveryTransportFactory(
			DiscoveryTransportParamsBean params) {
		// The default list holds only "(default)", which resolves to the any-local address
		// 0.0.0.0.
		this(DEFAULT_INTERFACE_NAMES, params);
	}

	/**
	 * Get all available network interface names or the default interface name
	 * if enumeration cannot occur for some reason.
	 * 
	 * @return array of names. Never <code>null</code>.
	 */
	public static String[] getAllInterfaceNames() {
		List<String> list = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> inter =
					NetworkInterface.getNetworkInterfaces();
			while (inter.hasMoreElements()) {
				// Always include loopback interfaces.
				list.add(inter.nextElement().getName());
			}
		} 
		catch (SocketException e) {
			if (Log.isError()) {
				Log.error(AbstractNetworkDiscoveryTransportFactory.class, 1,
						"Could not get network interfaces.", e);
			}
			// fall back to the default interface.
			list.clear();
			// The partial list is cleared so that the fallback returns exactly one entry, the
			// default name.
			list.add(DEFAULT_NETWORK_INTERFACE_NAME);
		}
		// Default to the default interface.
		if (list.size() == 0) {
			// The result is never empty: if nothing was enumerated, the default name is returned
			// instead.
			list.add(DEFAULT_NETWORK_INTERFACE_NAME);
		}
		String[] out = new String[list.size()];
		list.toArray(out);
		return out;
	}

	/**
	 * Get all available network interfaces that are available for 
	 * opening and are valid for APOLLO (e.g. no loopback). Non-valid interfaces
	 * are logged.
	 * 
	 * @param ifaceNames array of interface names to retrieve ifaces for.
	 * @return array of addresses that are IPv4 and valid. May contain the
	 *   any-local address 0.0.0.0 to indicate to use the default address. Never 
	 *   <code>null</code>.
	 */
	public static InetAddress[] getAllIPv4InterfaceAddresses(String [] ifaceNames) {
		List<InetAddress> list = new ArrayList<InetAddress>();
		// Duplicate names yield duplicate addresses here. createAllTransports skips any address
		// that already has a send transport.
		for (String ifaceName : ifaceNames) {
			if (isInterfacePresentAndValid(ifaceName)) {
				try {
					if (DEFAULT_NETWORK_INTERFACE_NAME.equals(ifaceName)) {
						// The default name is never looked up on the host. It maps to the
						// any-local address, which stands for "use the default".
						list.add(InetAddress.getByAddress(new byte[] {0,0,0,0}));
					}
					else {
						NetworkInterface iface = NetworkInterface.getByName(ifaceName);
						if (iface != null) {
							Enumeration<InetAddress> en = iface.getInetAddresses();
							while (en.hasMoreElements()) {
								InetAddress 	ifaceAddress = en.nextElement();
								// Only IPv4 addresses are kept, so an interface with only IPv6
								// addresses contributes nothing.
								if (ifaceAddress instanceof Inet4Address) {
									list.add(ifaceAddress);
								}
							}
						}
						else {
							if (Log.isError()) {
								Log.error(AbstractNetworkDiscoveryTransportFactory.class, 10, "Could not get interface by name: " + ifaceName);
							}
						}
					}
				}
				catch (IOException e) {
					if (Log.isError()) {
						Log.error(AbstractNetworkDiscoveryTransportFactory.class, 11, "Error trying to get interface by name: " + ifaceName, e);
					}

				}
			}
		}
		InetAddress[] out = new InetAddress[list.size()];
		list.toArray(out);
		return out;
	}

	/**
	 * Get the discovery params used by this factory.
	 * 
	 * @return the discovery params. Never <code>null</code>.
	 */
	@Override
	public DiscoveryTransportParamsBean getParams() {
		return m_params;
	}

	/**
	 * Factory method for creating a new send transport for an interface address.
	 * 
	 * @param ifaceAddress address of an interface used to create the send 
	 *   transport on. May be <code>null</code>.
	 * @return a transport, may be <code>null</code>if the given address cannot
	 *  be opened.
	 */
	abstract protected DiscoverySendTransport createSendTransport(InetAddress ifaceAddress);

	/**
	 * Factory method for creating a new listen/reply transport for an interface
	 * address.
	 * 
	 * @param ifaceAddresses address of the interfaces used to create the send/reply
	 * transport on. May be <code>null</code>.
	 * @param waitMillis length of time in ms that the send/reply should wait
	 *   for discovery packets.
	 * @return a transport, may be <code>null</code>if the given address cannot
	 *  be opened.
	 */
	abstract protected DiscoveryTransport createListenReplyTransport(
			InetAddress[] ifaceAddresses,
			long waitMillis);

	/**
	 * Determines if the set of existing transports already has a send transport
	 * which is used for the given address.
	 * 
	 * @param address some address.
	 * @return true if so.
	 */
	private synchronized boolean transportsHaveAddress(InetAddress address) {
		// Only called from createAllTransports, after m_transports has been assigned.
		for (DiscoveryTransport discoveryTransport : m_transports.values()) {
			// The listen/reply transport is ignored, so its addresses never stop a send transport
			// from being created.
			if (!(discoveryTransport instanceof DiscoverySendTransport)) {
				continue;
			}
			InetAddress ifaceAddress = discoveryTransport.getNetworkInterface();
			if (address.equals(ifaceAddress)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check to see if the interface given by the name actually exists and is 
	 * valid for use. An interface is not valid if it is a loopback or
	 * the name does not exist.
	 * 
	 * @param ifName interface name.
	 * @return true if the interface is what was expected.
	 */
	private static boolean isInterfacePresentAndValid(String ifName) {

		// The default name is accepted without asking the host.
		if (ifName.equals(DEFAULT_NETWORK_INTERFACE_NAME)) {
			return true;
		}

		try {
			NetworkInterface intf = NetworkInterface.getByName(ifName);
			if (intf == null) {
				if (Log.isWarning()) {
					Log.warning(AbstractNetworkDiscoveryTransportFactory.class, 6,
							"Could not get interface: " + ifName + ". Skipping.");
				}
				return false;
			}
			Enumeration<InetAddress> en = intf.getInetAddresses();
			while (en.hasMoreElements()) {
				InetAddress address = en.nextElement();
				// A single loopback address rejects the whole interface, even if it also has other
				// addresses.
				if (address.isLoopbackAddress())  {
					if (Log.isWarning()) {
						Log.warning(AbstractNetworkDiscoveryTransportFactory.class, 7,
								"Interface " + ifName + " is a loopback. Skipping.");
					}
					return false;
				}
			}
		} 
		catch (SocketException e) {
			if (Log.isError()) {
				Log.error(AbstractNetworkDiscoveryTransportFactory.class, 3,
						"Could not get network interface by name.", e);
			}
			return false;
		}
		return true;
	}

	/**
	 * Create all required transports for APOLLO discovery.
	 */
	private synchronized void createAllTransports() {
		// The map is assigned before anything else. The nested getAllSendTransports and
		// getListenTransport calls below see it as non-null and do not re-enter this method.
		m_transports = new HashMap<String, DiscoveryTransport>();

		// Always have a listen/reply transport, otherwise we never receive
		// data.
		DiscoveryTransport listenReplyTransport = createListenReplyTransport(
				m_ifaceAddresses,
				Time.secondsToMillis(getParams().getListenPeriod()));
		if (listenReplyTransport == null) {
			// The map is reset before this throws, so a later getter call tries again.
			m_transports = null;
			throw new IllegalArgumentException(
					"Could not create Listen/Reply transport! for given interfaces.");
		}
		// Transports are keyed by display name, so a transport reporting an interface name that is
		// already a key replaces the earlier entry.
		addTransport(listenReplyTransport);

		// Add send-only transports.
		for (int i = 0; i < m_ifaceAddresses.length; i++) {
			// Only add if the send transport does not already exist.
			if (!transportsHaveAddress(m_ifaceAddresses[i])) {
				DiscoverySendTransport transport =
						createSendTransport(m_ifaceAddresses[i]);
				if (transport != null) {
					addTransport(transport);
				}
				else {
					if (Log.isError()) {
						Log.error(this, 9, "Could not create a transport for interface: "
								+ m_ifaceAddresses[i].getHostAddress());
					}
				}
			}
			else {
				if (Log.isError()) {
					Log.error(this, 4, m_ifaceAddresses[i].getHostAddress()
							+ " is already in use by discovery."
							+ "Not creating a discovery transport for this interface.");
				}
			}
		}
		// need to have at least one send transport on something - the default.
		if (m_transports.size() == 1) {
			if (Log.isWarning()) {
				Log.warning(this, 5, "No interfaces specified were available for discovery " +
						"- adding a default discovery transport");
			}
			DiscoverySendTransport transport = createSendTransport(null);
			if (transport != null) {
				addTransport(transport);
			}
		}
		if (Log.isInfo()) {
			StringBuilder senderNames = new StringBuilder();
			for (DiscoverySendTransport sender : getAllSendTransports()) {
				senderNames.append(getDisplayName(sender.getNetworkInterfaceName()))
				.append(',');
			}
			Log.info(this, 8,
					"Discovery interfaces: Sending=" + 
							senderNames.substring(0, Math.max(0, senderNames.length() - 1)) +
							" Listening=" +
							getListenTransport().getNetworkInterfaceName());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized DiscoveryReplyTransport getReplyTransport() {
		// Transports are created lazily on first access, under this object's lock, so they are
		// created only once until closed.
		if (m_transports == null) {
			createAllTransports();
		}
		// Should be only one reply interface.
		for (DiscoveryTransport transport : m_transports.values()) {
			if (transport instanceof DiscoveryReplyTransport) {
				return (DiscoveryReplyTransport) transport;
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized DiscoveryListenTransport getListenTransport() {
		if (m_transports == null) {
			createAllTransports();
		}
		// Should be only one listen transport
		for (DiscoveryTransport transport : m_transports.values()) {
			if (transport instanceof DiscoveryListenTransport) {
				return (DiscoveryListenTransport) transport;
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Iterable<DiscoverySendTransport> getAllSendTransports() {
		if (m_transports == null) {
			createAllTransports();
		}
		List<DiscoverySendTransport> out =
				new ArrayList<DiscoverySendTransport>(m_transports.size());
		for (DiscoveryTransport transport : m_transports.values()) {
			if (transport instanceof DiscoverySendTransport) {
				out.add((DiscoverySendTransport) transport);
			}
		}
		return out;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void closeAllTransports() {
		if (m_transports != null) {
			for (DiscoveryTransport transport : m_transports.values()) {
				transport.close();
			}
			m_transports.clear();
			// Resetting to null means the next getter call creates a fresh set of transports.
			m_transports = null;
		}
	}

	/**
	 * Get the non-null display representation of a transport's interface name.
	 * 
	 * @param networkInterfaceName name of the network interface. May be 
	 *   <code>null</code>.
	 * @return display representation. Never <code>null</code>.
	 */
	public static String getDisplayName(String networkInterfaceName) {
		// Maps null to "(default)" so the default transport has a map key. getNetworkInterfaceName
		// reverses this.
		if (networkInterfaceName == null) {
			return DEFAULT_NETWORK_INTERFACE_NAME;
		}
		return networkInterfaceName;
	}

	/**
	 * Get the actual name (or <code>null</code>) of network instrument name for the given
	 * display name.
	 * 
	 * @param name display name, may be "(default)".
	 * @return the name, may be <code>null</code>.
	 * @see #getDisplayName(String)
	 */
	protected static String getNetworkInterfaceName(String name) {
		// Inverse of getDisplayName: "(default)" becomes null, and any other name is returned
		// unchanged.
		if (DEFAULT_NETWORK_INTERFACE_NAME.equals(name)) {
			return null;
		}
		return name;
	}

	/**
	 * Get an existing transport by the name of the network interface it is attached to. If
	 * the name is <code>null</code>, then the default interface is returned.
	 * 
	 * @param networkInterfaceName name of the interface, may be <code>null</code>
	 *   to represent the default.
	 * @return the transport, may be <code>null</code> if none exists with that name.
	 */
	synchronized protected DiscoveryTransport getTransport(
			String networkInterfaceName) {
		String name = getDisplayName(networkInterfaceName);
		// Returns null if transports have not been created. The name is normalised the same way
		// addTransport stores it.
		if (m_transports == null) {
			return null;
		}
		return m_transports.get(name);
	}

	/**
	 * Remove a transport that was added in earlier.
	 * 
	 * @param networkInterfaceName name of the interface, may be <code>null</code> for
	 *   the default.
	 * @return the transport that was removed or <code>null</code> if none was.
	 */
	synchronized protected DiscoveryTransport removeTransport(
			String networkInterfaceName) {
		String name = getDisplayName(networkInterfaceName);
		return m_transports.remove(name);
	}

	/**
	 * Add an existing transport for later retrieval by the network interface name
	 * returned from {@link DiscoveryTransport#getNetworkInterfaceName()}.
	 * 
	 * @param transport some transport.
	 * @return the transport that was replaced or <code>null</code> if none was.
	 * @see {@link #getNetworkInterfaceName(String)}
	 */
	synchronized protected DiscoveryTransport addTransport(
			DiscoveryTransport transport) {
		String name = getDisplayName(transport.getNetworkInterfaceName());
		return m_transports.put(name, transport);
	}

	/**
	 * Indicates if a transport should be recreated for the given network interface
	 * name.
	 * 
	 * @param transport existing transport
	 * @return true if a transport should be recreated.
	 */
	protected abstract boolean shouldRecreateTransport(DiscoveryTransport transport);

	/**
	 * Recreate an existing discovery transport for the given network interface name
	 * given the condition that {@link #shouldRecreateTransport(DiscoveryTransport)} is met.
	 * After this method returns, all most recent changes are reflected in the
	 * returned transport.
	 * 
	 * @param networkInterfaceName name of the interface, may be <code>null</code> to 
	 * represent the default.
	 * @return a version of the transport, same object if {@link #shouldRecreateTransport(DiscoveryTransport)}
	 * is not satisfied.
	 * @throws IllegalArgumentException if a transport does not exist for the given name.
	 */
	@Override
	public DiscoveryTransport recreateTransportByName(String networkInterfaceName) {
		DiscoveryTransport transport = getTransport(networkInterfaceName);
		if (transport == null) {
			throw new IllegalArgumentException(
					"networkInteraceName: " + getDisplayName(networkInterfaceName) +
					" not found!");
		}
		if (shouldRecreateTransport(transport)) {
			DiscoveryTransport existing = transport;
			if (!(transport instanceof DiscoverySendTransport)) {
				// Any transport that is not a send transport is taken to be the listen/reply one
				// and is rebuilt on all interface addresses.
				transport = createListenReplyTransport(
						m_ifaceAddresses,
						Time.secondsToMillis(getParams().getListenPeriod()));
			}
			else {
				InetAddress ifaceAddress = transport.getNetworkInterface();
				// A send transport is rebuilt on the same interface address it currently reports.
				transport = createSendTransport(ifaceAddress);
			}
			if (transport == null) {
				return existing;
			}
			// The entry is removed under the old name and added under the new transport's own
			// name. The old transport is not closed by this method.
			removeTransport(networkInterfaceName);
			addTransport(transport);
		}
		return transport;
	}
}
