package ca.syberia.apollo.discovery;

import java.net.InetAddress;

/**
 * One received datagram with its sender, plus the local address it arrived on when known.
 */
public class DiscoveryPacket
{
	private final InetAddress m_address;

	private final InetAddress m_localAddress;
	
	/**
	 * Held as given, not copied. getLength gives how many bytes are valid.
	 */
	private final byte[] m_data;
	
	private final int m_length;
	
	/**
	 * The sender's port. Replies go one below it, e.g. 6776 gives 6775.
	 */
	private final int m_remotePort;

	/**
	 * @param address 
     * @param remotePort 
	 * @param data
	 * @param length
	 */
	public DiscoveryPacket(InetAddress address, int remotePort, byte[] data, int length)
	{
	    // The local address is null when the receiving address is not known.
	    this(address, remotePort, data, length, null);
	}
    /**
     * @param address 
     * @param remotePort 
     * @param data
     * @param length 
     * @param localAddress that received the packet
     */
	public DiscoveryPacket(InetAddress address, int remotePort, byte[] data, int length, InetAddress localAddress)
	{
		m_address = address;
		m_data = data;
		m_length = length;
		m_remotePort = remotePort;
		m_localAddress = localAddress;
	}
	/**
	 * @return Returns the address.
	 */
	public InetAddress getAddress()
	{
		return m_address;
	}
	/**
	 * @return Returns the data.
	 */
	public byte[] getData()
	{
		return m_data;
	}
	/**
	 * @return Returns the dataLength.
	 */
	public int getLength()
	{
		return m_length;
	}
    /** the UDP port to send replies to */
    public int getReplyPort()
    {
    	// reply packets are always sent to the remote port - 1
        return m_remotePort-1;
    }
    /** return the local address this packet was received on */
    public InetAddress getLocalAddress()
    {
        return m_localAddress;
    }
}
