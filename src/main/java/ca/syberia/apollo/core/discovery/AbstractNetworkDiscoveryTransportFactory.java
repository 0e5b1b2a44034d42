package ca.syberia.apollo.core.discovery;

import ca.syberia.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * DiscoveryTransportFactory extensions operating in the network
 * domain, involving interfaces and TCP/IP transports.
 */
public abstract class AbstractNetworkDiscoveryTransportFactory
		implements DiscoveryTransportFactory
{
	/**
	 * Interface name to use if it cannot be determined.
	 */
	public static final String DEFAULT_NETWORK_INTERFACE_NAME = "(default)";

	/**
	 * Default list of network interface names.
	 */
	private static final String[] DEFAULT_INTERFACE_NAMES =
	{
		DEFAULT_NETWORK_INTERFACE_NAME
	};

	/**
	 * List of interfaces we're using
	 */
	protected final String[] m_interfaces;

	/**
	 * Map of transports we're using.
	 */
	protected HashMap m_transports;

	/**
	 * Create a transport factory, optionally using multiple interfaces.
	 * @param interfaces
	 */
	public AbstractNetworkDiscoveryTransportFactory(String[] interfaces)
	{
		super();
		// The caller's array is kept as is, not copied.
		m_interfaces = interfaces;
		m_transports = null;
	}

	/**
	 * Create a transport factory, using one unspecified interface.
	 */
	public AbstractNetworkDiscoveryTransportFactory()
	{
		// A single "(default)" entry means one transport on no named interface.
		this(DEFAULT_INTERFACE_NAMES);
	}

	/**
	 * Add all possible interface names to the array.
	 *
	 * @return interfaces String[]
	 */
	public static String[] getAllInterfaceNames()
	{
		ArrayList list = new ArrayList();
		try {
			Enumeration en = NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements()) {
				list.add(((NetworkInterface)en.nextElement()).getName());
			}
		}
		catch(SocketException e) {
			if(Log.isError()) {
				Log.error(AbstractNetworkDiscoveryTransportFactory.class, 1,
						  "Could not get network interfaces.", e);
			}
			// Any failure falls back to the default name, so at least one name is always returned.
			list.clear();
			list.add(DEFAULT_NETWORK_INTERFACE_NAME);
		}

		// just in case
		if(list.size() == 0)
			list.add(DEFAULT_NETWORK_INTERFACE_NAME);

		String[] retval = new String[list.size()];

		list.toArray(retval);

		return retval;
	}

	///////////////////////////////////////////////////////////////////
	// Abstract
	///////////////////////////////////////////////////////////////////

	/**
	 * @return DiscoveryTransport for a specified interface
	 * @param intf
	 */
	abstract protected DiscoveryTransport createTransportByName(String intf);

	/**
	 * @param addr
	 * @return true if any transport is using this address
	 */
	private synchronized boolean transportsHaveAddress(InetAddress addr)
	{
		Iterator iter = m_transports.values().iterator();
		while(iter.hasNext()) {
			// Every stored transport must be a UdpDiscoveryTransport, or this cast throws
			// ClassCastException.
			UdpDiscoveryTransport transport = (UdpDiscoveryTransport)iter.next();

			String name = transport.getNetworkInterfaceName();
			if(name == null)
				continue;

			NetworkInterface intf;
			try {
				intf = NetworkInterface.getByName(name);
				if(intf == null)
					continue;

				for(Enumeration en = intf.getInetAddresses(); en.hasMoreElements();)
				{
					if(addr.equals(en.nextElement()))
						return true;
				}
			}
			catch(SocketException e) {
				if(Log.isError())
					Log.error(this, 2, "Could not get network interface by name.", e);
			}
		}
		return false;
	}
	/**
	 * @param interfaceName
	 * @return <code>true</code> if valid.
	 */
	private synchronized boolean isInterfacePresentAndValid(String interfaceName)
	{
		// handle this specially
		if(interfaceName.equals("(default)"))
			return true;

		NetworkInterface intf;
		try {
			intf = NetworkInterface.getByName(interfaceName);
			if(intf == null)
				return false;

			for(Enumeration en = intf.getInetAddresses(); en.hasMoreElements();)
			{
				InetAddress a = (InetAddress)en.nextElement();
				// An interface is rejected if any of its addresses is loopback or is already used
				// by an existing transport. This keeps two names for the same address from getting
				// two transports.
				if(a.isLoopbackAddress())
					return false;
				if(transportsHaveAddress(a))
					return false;
			}
		}
		catch(SocketException e) {
			if(Log.isError())
				Log.error(this, 3, "Could not get network interface by name.", e);
			return false;
		}
		return true;
	}

	private synchronized void createAllTransports() {
		// Interfaces are tried in array order, and each one is checked against the transports
		// created before it. The map is keyed by interface name.
		m_transports = new HashMap();
		for(int i = 0; i < m_interfaces.length; i++) {
			if(isInterfacePresentAndValid(m_interfaces[i])) {
				DiscoveryTransport transport = createTransportByName(m_interfaces[i]);
				if(transport != null) {
					m_transports.put(m_interfaces[i], transport);
				}
			}
			else if(Log.isError()) {
				Log.error(this, 4, "Not creating a discovery transport for interface "
					+ m_interfaces[i]);
			}
		}
		// since no transports were created, go with default
		if(m_transports.size() == 0) {
			DiscoveryTransport transport =
				createTransportByName(DEFAULT_NETWORK_INTERFACE_NAME);
			if(transport != null) {
				m_transports.put(DEFAULT_NETWORK_INTERFACE_NAME, transport);
			}
		}
	}

	/**
	 * @return all transports
	 */
	public synchronized Iterator getAllTransports()
	{
		if(m_transports == null)
			createAllTransports();
		// Returns a copy, so callers can iterate while transports are added, removed or replaced.
		return (new ArrayList(m_transports.values())).iterator();
	}

	/**
	 * close all transports
	 */
	public void closeAllTransports() {
		// Transports are closed but stay in the map, so a later getAllTransports() returns the
		// same closed objects.
		for(Iterator it = getAllTransports(); it.hasNext();) {
			DiscoveryTransport transport = (DiscoveryTransport) it.next();
			transport.close();
		}
	}

	/**
	 * @param intf (may be null indicating default)
	 * @return interface name
	 */
	public static String getDisplayName(String intf)
	{
		if(intf == null)
			return DEFAULT_NETWORK_INTERFACE_NAME;
		return intf;
	}

	/**
	 * @param intf (may be null indicating default)
	 * @return interface name
	 */
	protected static String getNetworkInterfaceName(String intf)
	{
		// NOTE: this is done by reference so be careful
		if(intf == DEFAULT_NETWORK_INTERFACE_NAME)
			return null;
		return intf;
	}

	/**
	 * @param intf (may be null indicating default)
	 * @return transport for this interface
	 */
	protected synchronized DiscoveryTransport getTransport(String intf)
	{
		// A null name maps to the "(default)" key. m_transports stays null until
		// getAllTransports() first runs, so this must come after it; the same applies to
		// removeTransport and addTransport.
		String name = getDisplayName(intf);
		return (DiscoveryTransport) m_transports.get(name);
	}

	/**
	 * @param intf (may be null indicating default)
	 * @return removed
	 */
	protected synchronized DiscoveryTransport removeTransport(String intf)
	{
		String name = getDisplayName(intf);
		return (DiscoveryTransport) m_transports.remove(name);
	}

	/**
	 * @param intf (may be null indicating default)
	 * @return replaced
	 */
	protected synchronized DiscoveryTransport addTransport(String intf,
			DiscoveryTransport transport)
	{
		String name = getDisplayName(intf);
		return (DiscoveryTransport) m_transports.put(name, transport);
	}

	/**
	 * @param networkInterfaceName String
	 *
	 * @return DiscoveryTransport
	 */
	public abstract DiscoveryTransport recreateTransportByName(String networkInterfaceName);

}//AbstractNetworkDiscoveryTransportFactory
