/*
 * Opens the socket a UDP receiver listens on: createDatagramSocket sorts the given addresses into
 * multicast groups and a unicast bind address, then opens a multicast socket that joins every
 * group, or else a plain socket bound to that address. Both kinds are created unbound so configure
 * can set the receive buffer before binding, and a socket that fails to set up is closed before
 * the exception is rethrown.
 */
package ca.syberia.net.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens plain or multicast datagram sockets, with an optional receive buffer size.
 */
public class DatagramSocketFactoryImpl implements DatagramSocketFactory
{
    /**
     * 0 leaves the system's receive buffer size.
     */
    private final int m_receiveBufferSize;

    public DatagramSocketFactoryImpl()
    {
        this(0);
    }

    public DatagramSocketFactoryImpl(int receiveBufferSize)
    {
        m_receiveBufferSize = receiveBufferSize;
    }

    public DatagramSocket createDatagramSocket(InetAddress[] addresses, int port) throws IOException
    {
        List<InetAddress> groups = new ArrayList<InetAddress>();
        InetAddress bindAddress = null;
        if (addresses != null) {
            for (InetAddress address : addresses) {
                // Null entries are skipped and a wildcard address counts as none; with several
                // unicast addresses the last one wins, and any multicast group makes it ignored.
                if (address == null)
                    continue;
                if (address.isMulticastAddress())
                    groups.add(address);
                else if (!address.isAnyLocalAddress())
                    bindAddress = address;
            }
        }

        DatagramSocket socket;
        if (!groups.isEmpty()) {
            // Unbound, so address reuse lets several listeners on this host share the port; it
            // binds the wildcard address, not bindAddress.
            MulticastSocket multicastSocket = new MulticastSocket(null);
            socket = multicastSocket;
            try {
                configure(socket);
                multicastSocket.setReuseAddress(true);
                multicastSocket.bind(new InetSocketAddress(port));
                for (InetAddress group : groups)
                    multicastSocket.joinGroup(group);
            }
            catch (IOException e) {
                // Closing here keeps a failed bind or join from leaking the socket.
                multicastSocket.close();
                throw e;
            }
        }
        else {
            socket = new DatagramSocket(null);
            try {
                configure(socket);
                socket.bind(bindAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(bindAddress, port));
            }
            catch (IOException e) {
                socket.close();
                throw e;
            }
        }
        return socket;
    }

    /**
     * Settings that must be made before the socket is bound.
     */
    private void configure(DatagramSocket socket) throws IOException
    {
        // Zero or negative sizes leave the system's size.
        if (m_receiveBufferSize > 0)
            socket.setReceiveBufferSize(m_receiveBufferSize);
    }
}
