/*
 * Sends byte ranges and blocks as UDP datagrams to the current UdpDestination through whatever
 * DatagramSocket the shared SocketSource holds, and reports each send as payload plus header
 * bytes. create builds the sender and only then registers it as an observer, so later socket swaps
 * arrive at socketChanged, which reapplies the multicast TTL. put(NtBlock) chooses between
 * fragments and whole bytes, put(ByteArray) drops empty input, and sendData performs the send.
 * updateDestination decides whether a new destination needs only a TTL change on the existing
 * socket or a replacement multicast socket, which createSocket builds and resetSocket hands back
 * to the source.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.net.udp.SocketSource;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.logging.LogMessageThrottle;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.List;

/**
 * UDP data sender. Sends byte arrays and blocks as datagrams to a
 * destination, using the socket supplied by a socket source.
 */
public class UdpDataSender implements
        ByteConsumer,
        SocketSource.SocketSourceObserver,
        DatagramEndpointsUpdater,
        BlockConsumer {

    /**
     * Prefix for the error logged when a unicast-to-multicast switch cannot set the TTL on an
     * existing multicast socket.
     */
    private static final String COULD_NOT_UPDATE_DESTINATION_TO = "Could not update destination to: ";
    /**
     * UDP overhead is 28 bytes.
     */
    private static final int UDP_OVERHEAD = 28;

    /**
     * The socket lives in the source, not here, and every socket access goes through getSocket, so
     * a socket replaced by resetSocket or by another holder of the source is used on the next
     * send.
     */
    private volatile SocketSource m_socketSource;

    /**
     * Changed only through setDestination; updateDestination leaves the old value in place when
     * setting the multicast TTL throws.
     */
    private UdpDestination m_destination;

    /**
     * Send failures other than interrupted calls are reported through this throttle, created with
     * a 300-second interval converted to milliseconds.
     */
    private final LogMessageThrottle m_failureToSendLogMessageThrottle = new LogMessageThrottle(
            Time.secondsToMillis(300L));

    /**
     * @param socketSource  The socket to use for writing
     * @param destination   Where to send data packets
     * @return A new UdpDataSender from the Socket src and destination
     */
    public static UdpDataSender create(SocketSource socketSource,
            UdpDestination destination) {
        // Registration comes after construction, so by the time the source can call socketChanged
        // the destination is set and the initial TTL has been applied.
        UdpDataSender sender = new UdpDataSender(socketSource,
                destination);
        socketSource.addObserver(sender);
        return sender;
    }

    /**
     * Constructs a new UdpDataSender with the given socket source and
     * destination.
     *
     * @param socketSource  The socket to use for writing
     * @param destination   Where to send data packets
     */
    protected UdpDataSender(SocketSource socketSource,
            UdpDestination destination) {
        m_socketSource = socketSource;
        setDestination(destination);

        // A failure to set the TTL is only logged; the sender is still built and uses the socket
        // as it is.
        try {
            initSocket(socketSource.getSocket(), destination);
        } catch (IOException ex) {
            Log.warning(this, 1, "Could not initialize socket for "
                + destination, ex);
        }
    }

    /**
     * port is the local port to bind, in practice the port of the socket being replaced; the
     * destination decides between a MulticastSocket and a plain DatagramSocket.
     */
    private static DatagramSocket createSocket(int port,
            UdpDestination destination) throws IOException {
        DatagramSocket socket = null;

        // -1 lets the operating system pick the port
        if (port != -1) {
            // If binding the requested port fails, the error is logged and socket stays null, so
            // the block below falls back to a port chosen by the system.
            try {
                if (destination.isMulticastAddress()) {
                    socket = new MulticastSocket(port);
                } else {
                    socket = new DatagramSocket(port);
                }
            } catch (IOException ex) {
                Log.warning(UdpDataSender.class, 8,
                    "Could not use local port " + port, ex);
            }
        }

        // Reached both for port -1 and after a failed bind; errors here propagate to the caller.
        if (socket == null) {
            if (destination.isMulticastAddress()) {
                socket = new MulticastSocket();
            } else {
                socket = new DatagramSocket();
            }
        }

        // A freshly created multicast socket gets the destination's TTL before it is returned and
        // installed.
        initSocket(socket, destination);

        return socket;
    }

    /**
     * Does nothing unless the destination is multicast and the socket really is a MulticastSocket;
     * a plain DatagramSocket aimed at a multicast address is left as it is.
     */
    static final void initSocket(DatagramSocket socket,
            UdpDestination destination) throws IOException {
        if (destination.isMulticastAddress()
                && socket instanceof MulticastSocket) {
            setupMulticastSocket(destination, (MulticastSocket) socket);
        }
    }

    /**
     * Applies the destination's TTL, for example UdpDestination's default of 1, to the socket.
     */
    static final void setupMulticastSocket(UdpDestination destination,
            MulticastSocket socket) throws IOException {
        socket.setTimeToLive(destination.getMulticastTtl());
    }

    final DatagramSocket getSocket() {
        return m_socketSource.getSocket();
    }

    private void setSocket(DatagramSocket socket) throws SocketException {
        m_socketSource.setSocket(socket);
    }

    /**
     * Closes the socket held by the shared source, so every other user of that source loses it
     * too.
     */
    public void close() {
        getSocket().close();
    }

    /**
     * Returns the sum of what put(ByteArray) reports: with no fragments the whole block goes out
     * as one datagram, otherwise each fragment becomes its own datagram, e.g. two 100-byte
     * fragments give (100+28)*2 = 256. A null block sends nothing and returns 0.
     */
    public int put(NtBlock block) {
        if (block == null) {
            return 0;
        }

        List<ByteArray> fragments = block.getFragments();
        if (fragments.size() < 1) {
            return put(block.getBytes());
        } else {
            int length = 0;

            for (ByteArray fragment : fragments) {
                length += put(fragment);
            }

            return length;
        }
    }

    /**
     * A null or zero-length range returns 0 without sending, so this path never produces empty
     * datagrams.
     */
    public int put(ByteArray bytes) {
        if (bytes == null || bytes.getLength() < 1) {
            return 0;
        }

        return sendData(bytes.getArray(), bytes.getOffset(),
            bytes.getLength());
    }

    private int sendData(byte[] data, int offset, int length) {

        try {
            // Fetched on every send because the source may replace the socket; with no socket the
            // send is skipped and -1 returned.
            DatagramSocket socket = getSocket();
            if (socket == null) {
                return -1;
            }

            // The packet reads length bytes starting at offset directly from the caller's array
            // and targets the destination current at this moment.
            DatagramPacket dp = new DatagramPacket(data, offset, length,
                getDestinationAddress(), getDestinationPort());

            int numBytesSent = dp.getLength();

            // Now send UDP packet
            socket.send(dp);

            // Adds the 28-byte overhead of a 20-byte IPv4 header plus an 8-byte UDP header, so a
            // 100-byte payload reports 128.
            return numBytesSent + UDP_OVERHEAD;

        } catch (IOException e) {
            final String string = "Sending bytes to UDP ";
            // An interrupted system call is logged at info level without the throttle; any other
            // I/O failure goes through the throttle as a warning. Both return -1.
            if (e.getMessage() != null &&
                    e.getMessage().indexOf("Interrupted system call") > -1) {
                Log.info(this, 2, string + getDestinationAddress() +
                        ':' + getDestinationPort() + " was interrupted");
            } else {
                m_failureToSendLogMessageThrottle.report(this,
                        1,
                        Log.WARNING,
                        string
                                + getDestinationAddress()
                                + ':'
                                + getDestinationPort() + " failed", e);
            }

            return -1;
        } catch (NullPointerException npe) {
            Log.error(
                this,
                13,
                "Problem sending data.  Trying to send bytes: " + (data == null
                    ? "[null]" : data + " offset: " + offset + " length: "
                    + length), npe);
        }

        return -1;
    }

    public int getDestinationPort() {
        return getDestination().getPort();
    }

    public InetAddress getDestinationAddress() {
        return getDestination().getIpAddress();
    }

    /**
     * Three cases matter: multicast to multicast with a new address or TTL reapplies the TTL on
     * the current socket; unicast to multicast either sets the TTL on an existing multicast socket
     * or builds a new multicast socket through resetSocket; a move to unicast only stores the
     * destination. When setting the TTL throws, the method returns early and the old destination
     * stays, while a failed reset is only logged and the new destination is stored anyway.
     */
    public void updateDestination(UdpDestination destination) {
        if (getDestination().isMulticastAddress()
                && destination.isMulticastAddress()) {
            boolean ipAddressUpdated = false;
            final boolean destinationAddressesDiffer =
                    !getDestination().getIpAddress().equals(
                            destination.getIpAddress());
            if (destinationAddressesDiffer) {
                ipAddressUpdated = true;
            }

            boolean ttlUpdated = false;
            final boolean multicastTtlDiffer =
                    getDestination().getMulticastTtl()
                    != destination.getMulticastTtl();
            if (multicastTtlDiffer) {
                ttlUpdated = true;
            }

            // A changed address alone also triggers the TTL call, which then sets the same TTL
            // again.
            if (ipAddressUpdated || ttlUpdated) {
                try {
                    setupMulticastSocket(destination,
                        (MulticastSocket) getSocket());
                } catch (IOException ex) {
                    Log.error(this, 6, "Could not update multicast destination to: "
                        + destination, ex);
                    return;
                }
            }
        } else if (!getDestination().isMulticastAddress()
                && destination.isMulticastAddress()) {
            // Whether the socket is multicast is asked of the source, not checked on the socket
            // object.
            if (isMulticastSocket()) {
                try {
                    setupMulticastSocket(destination,
                        (MulticastSocket) getSocket());
                } catch (IOException ex) {
                    Log.error(this, 8, COULD_NOT_UPDATE_DESTINATION_TO
                        + destination, ex);
                    return;
                }
            } else {
                resetSocket(destination);
            }
        }

        setDestination(destination);

        if (Log.isVerbose()) {
            Log.verbose(this, 9, "Destination set to " + destination);
        }
    }

    /**
     * The local port is read before closing so createSocket can try to bind that same port once it
     * is freed, falling back to a system-chosen port. Any I/O error is logged and the source keeps
     * the closed socket.
     */
    protected void resetSocket(UdpDestination destination) {
        try {
            // We need to reinitialize the socket.
            int localPort = getSocket().getLocalPort();
            getSocket().close();
            setSocket(createSocket(localPort,
                destination));
        } catch (IOException ex) {
            Log.error(this, 5, "Could not reset socket to: " + destination,
                ex);
        }
    }

    public InetAddress getLocalAddress() {
        return getSocket().getLocalAddress();
    }

    public int getLocalPort() {
        return getSocket().getLocalPort();
    }

    public boolean isMulticastSocket() {
        return m_socketSource.isMulticast();
    }

    /**
     * Called by the source after it swaps sockets; the destination's TTL is reapplied to the new
     * socket, and an I/O failure is logged and rethrown as a SocketException carrying the original
     * cause.
     */
    public void socketChanged() throws SocketException {
        try {
            initSocket(getSocket(), getDestination());
        } catch (IOException ex) {
            String errMsg = "Could not setup multicast socket";
            Log.error(this, 10, errMsg, ex);
            SocketException socketEx = new SocketException(errMsg);
            socketEx.initCause(ex);
            throw socketEx;
        }

        if (Log.isVerbose()) {
            if (getSocket() == null) {
                Log.verbose(this, 11, "DatagramSocket changed to null");
            } else {
                Log.verbose(this, 11, "DatagramSocket changed - Local port: "
                    + getSocket().getLocalPort());
            }
        }
    }

    /**
     * The priority goes straight to the socket's traffic class, the IP type-of-service byte; a
     * refused value is logged without the exception and otherwise ignored.
     */
    public void setPacketPriority(int priority) {
        try {
            getSocket().setTrafficClass(priority);
        } catch (SocketException e) {
            Log.warning(this, 12, "Unable to set packet priority");
        }
    }

    final UdpDestination getDestination() {
        return m_destination;
    }

    private void setDestination(UdpDestination destination) {
        m_destination = destination;
    }

}
