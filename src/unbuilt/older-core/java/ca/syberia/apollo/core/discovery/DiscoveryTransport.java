package ca.syberia.apollo.core.discovery;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Abstracts the transportation of discovery messages over a network.
 */
public interface DiscoveryTransport {

    /**
     * Sends a discovery message across the network.
     * @param inetAddress if null then broadcast message to anyone who will listen
     * @param buffer the message encoded as a sequence of byte values.
     * @exception IOException if an I/O error occurs while sending the message
     */
    void sendMessage(InetAddress inetAddress, byte[] buffer) throws IOException;

    /**
     * Receives a discovery message from the network.
     * @param buffer the maximum size of the incoming data in bytes.
     * @param timeout the time in ms that data will wait to be available.
     * @return a source address and a buffer with bytes read from the network.
     * @exception IOException if an I/O error occurs while receiving a message.
     */
    DiscoveryPacket receiveMessage(int buffer, int timeout) throws IOException;

    /**
     * Releases the resources held by the transport.
     */
    void close();
}
