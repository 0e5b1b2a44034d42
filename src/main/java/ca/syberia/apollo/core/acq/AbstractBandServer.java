/*
 * Base band server identified by protocol, IPv4 address and port. The string constructors split an
 * address string into host and optional port, using NO_PORT (0) when none is given. toString
 * caches protocol plus address-with-port and also feeds hashCode; setPort clears that cache so the
 * string and hash follow a port change.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.net.NetUtils;
import ca.syberia.util.IP4;
import ca.syberia.util.Url;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * @see BandServer
 */
public abstract class AbstractBandServer implements BandServer {

	protected static final int NO_PORT = 0;

	private final InetAddress m_inetAddress;
	private final String m_protocol;
	/**
	 * A value of 0 or less means no port, and the port is then left out of the address string.
	 */
	private int m_port = NO_PORT;
	private String m_string;

	public AbstractBandServer(String protocol, String ipAddress) throws UnknownHostException {
		this(protocol, IP4.getInetAddressFromNumeric(Url.parseHost(ipAddress)), Url.parsePort(ipAddress, NO_PORT));
	}

	public AbstractBandServer(String protocol, String ipAddress, int port) throws UnknownHostException {
		this(protocol, IP4.getInetAddressFromNumeric(Url.parseHost(ipAddress)), port);
	}

	public AbstractBandServer(String protocol, InetAddress address, int port) {
		m_inetAddress = address;
		m_protocol = protocol;
		m_port = port;
	}

	@Override
    public final String getProtocol() {
		return m_protocol;
	}

	@Override
	public abstract boolean isInternal();

	@Override
	public boolean isNp() {
		return true;
	}

	@Override
    public boolean isOnNmxBus() {
		return NetUtils.isOnNmxBus(getIpAddress());
	}

	@Override
    public final InetAddress getInetAddress() {
		return m_inetAddress;
	}

	@Override
    public String getIpAddress() {
		// Returns null when the server was built without an address.
		return m_inetAddress == null ? null : m_inetAddress.getHostAddress();
	}

	@Override
    public final int getPort() {
		return m_port;
	}
	
	@Override
    public void setPort(int port) {
		if (m_port != port) {
			m_string = null;
			m_port = port;
		}
	}
	
	@Override
    public final String getIpAddressWithPort() {
		// e.g. port 0 yields just the address, while port 80 yields the address followed by ":80".
		return m_port <= 0 ? getIpAddress() : getIpAddress() + ":" + m_port;
	}

	@Override
	public String toString() {
		if (m_string == null) {
			// The protocol is prepended directly, with no separator, and the result is kept until
			// the port changes.
			m_string = getProtocol() + getIpAddressWithPort();
		}
		return m_string;
	}

	@Override
	public int hashCode() {
		// Derived from the protocol, address and port through toString, the same three values that
		// equals compares.
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof BandServer) {
			BandServer that = (BandServer) obj;
			// Compares against any BandServer, not only subclasses of this class; it needs a
			// non-null address here, since getInetAddress().equals is called on it.
			return this.getPort() == that.getPort() && this.getInetAddress().equals(that.getInetAddress())
					&& this.getProtocol().equals(that.getProtocol());
		} else {
			return false;
		}
	}
}
