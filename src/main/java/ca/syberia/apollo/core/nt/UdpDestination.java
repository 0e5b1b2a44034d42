/*
 * Immutable destination made of address, port and multicast TTL, queried by UdpDataSender to pick
 * unicast or multicast sockets and to set the TTL.
 */
package ca.syberia.apollo.core.nt;

import java.net.InetAddress;

public class UdpDestination {

    /**
     * A TTL of 1 keeps multicast datagrams from being forwarded past the first router.
     */
    private static final int DEFAULT_TTL = 1;

    private final int m_port;
    private final int m_multicastTtl;
    private final InetAddress m_ipAddress;

    public UdpDestination(InetAddress address,
            int port,
            int multicastTtl) {
        m_ipAddress = address;
        m_port = port;
        m_multicastTtl = multicastTtl;
    }

    public UdpDestination(InetAddress address,
            int port) {
        this(address, port, DEFAULT_TTL);
    }

    public InetAddress getIpAddress() {
        return m_ipAddress;
    }

    public int getPort() {
        return m_port;
    }

    public int getMulticastTtl() {
        return m_multicastTtl;
    }

    public boolean isMulticastAddress() {
        return getIpAddress().isMulticastAddress();
    }

    /**
     * Host address and port, with the TTL added only for multicast addresses; port 5000 with TTL 1
     * ends in ":5000 (ttl=1)".
     */
    public String toString() {
        return getIpAddress().getHostAddress()
                + ':'
                + Integer.toString(getPort())
                + (isMulticastAddress() ? " (ttl="
                        + getMulticastTtl() + ")"
                        : "");
    }

}
