/*
 * Only the first getLength() bytes of getData() come from the datagram.
 */
package ca.syberia.apollo.discovery;

import java.net.InetAddress;

public class DiscoveryPacket
{
	InetAddress m_address;
	byte[] m_data;
	int m_length;

	public DiscoveryPacket(InetAddress address,byte[] data,int length)
	{
		m_address = address;
		m_data = data;
		m_length = length;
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
}
