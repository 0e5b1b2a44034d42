/*
 * Describes a TCP endpoint for band server connections. It passes the "tcp:" protocol prefix, the
 * address and the port up to AbstractBandServer, and it reports itself as not internal.
 */
package ca.syberia.apollo.core.acq.tcp;

import ca.syberia.apollo.core.acq.AbstractBandServer;

import java.net.InetAddress;

/**
 * Represents a server that is listening for TCP/IP connections.
 * @see AbstractBandServer
 */
public class TcpBandServer extends AbstractBandServer {

    public static final String TCP = "tcp:";

    public TcpBandServer(InetAddress ipAddress) {
        this(TCP, ipAddress, 0);
    }

    public TcpBandServer(InetAddress ipAddress, int port) {
        this(TCP, ipAddress, port);
    }

    /**
     * Protected so that subclasses can supply a different protocol prefix while reusing the rest
     * of this class.
     */
    protected TcpBandServer(String protocol, InetAddress ipAddress, int port) {
        super(protocol, ipAddress, port);
    }

    public boolean isInternal() {
        return false;
    }

}
