/*
 * Band server identified by the "udp:" protocol, an IP address and a port, which also holds the
 * SocketSource given to it. It always reports itself as not internal.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.AbstractBandServer;
import ca.syberia.net.udp.SocketSource;

import java.net.InetAddress;

public class UdpBandServer extends AbstractBandServer {

	public static final String UDP = "udp:";
	private final SocketSource m_socketSource;

	public UdpBandServer(InetAddress ipAddress, int port, SocketSource socketSource) {
		this(UDP, ipAddress, port, socketSource);
	}

	public UdpBandServer(InetAddress ipAddress, SocketSource socketSource) {
		// Without a port argument the port is 0.
		this(UDP, ipAddress, 0, socketSource);
	}

	/**
	 * Protected so a subclass can pass a different protocol prefix.
	 */
	protected UdpBandServer(String protocol, InetAddress ipAddress, int port, SocketSource socketSource) {

		super(protocol, ipAddress, port);
		m_socketSource = socketSource;

	}

	@Override
	public final boolean isInternal() {

		return false;

	}

	public SocketSource getSocketSource() {
		return m_socketSource;
	}

}
