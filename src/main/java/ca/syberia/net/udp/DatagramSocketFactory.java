package ca.syberia.net.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Opens the datagram socket a UDP receiver listens on.
 */
public interface DatagramSocketFactory
{
    /**
     * Opens a socket on the port. Multicast addresses among the given ones are groups to join,
     * and then the socket is a multicast socket; a single unicast address is the local address to
     * bind to. No address (null or empty) binds to every local address.
     */
    DatagramSocket createDatagramSocket(InetAddress[] addresses, int port) throws IOException;
}
