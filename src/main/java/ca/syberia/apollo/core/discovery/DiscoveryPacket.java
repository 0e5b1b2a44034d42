/*
 * Holds one discovery datagram as its peer address and port, its data buffer and the number of
 * valid bytes in it.
 */
package ca.syberia.apollo.core.discovery;

import java.net.InetAddress;

/**
 * Contains an ethernet packet.
 */
public class DiscoveryPacket
{
	InetAddress m_address;
	byte[] m_data;
	int m_length;
	int m_port;

	public DiscoveryPacket(InetAddress address, int port, byte[] data, int length)
	{
		m_address = address;
		m_data = data;
		m_length = length;
		m_port = port;
	}

	public InetAddress getAddress()
	{
		return m_address;
	}

	public byte[] getData()
	{
		return m_data;
	}

	public int getLength()
	{
		return m_length;
	}

	public int getPort()
	{
		return m_port;
	}
	
	public int getReplyPort()
	{
		// The reply port is one below, e.g. port 6777 gives 6776.
		return m_port - 1;
	}
}
