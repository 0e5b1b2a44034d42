/*
 * Holds the data and sender address of one received discovery message. Only the first length bytes
 * of the data are meaningful.
 */
package ca.syberia.apollo.core.discovery;

import java.net.InetAddress;

/**
 * Holds data received from the network.
 *
 */
public class DiscoveryPacket {

    InetAddress m_address;
    byte[] m_data;
    /**
     * May be smaller than the array length, so readers must use this value and not data.length.
     */
    int m_length;

    public DiscoveryPacket(InetAddress address, byte[] data, int length) {
        m_address = address;
        m_data = data;
        m_length = length;
    }

    public InetAddress getAddress() {
        return m_address;
    }

    public byte[] getData() {
        return m_data;
    }

    public int getLength() {
        return m_length;
    }

}
