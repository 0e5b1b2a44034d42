package ca.syberia.apollo.core.channeldata.packetsource;

/**
 * The gateway defines identity: proxies with equal gateways are equal and hash alike.
 */
public abstract class PacketSourceProxy implements PacketSource
{
	private PacketSourceGateway m_gateway;

	public PacketSourceProxy(PacketSourceGateway gateway)
	{
		if (gateway == null)
		{
			throw new IllegalArgumentException("Gateway can't be null");
		}

		m_gateway = gateway;
	}

	/**
	 * Instructs the PacketSource to stop reporting data.
	 */
	public abstract void turnOffReporting()
			throws ReportingStateChangeException;

	/**
	 * Instructs the PacketSource to start reporting data.
	 */
	public abstract void turnOnReporting()
			throws ReportingStateChangeException;

	public boolean equals(Object otherGuy)
	{
		boolean answer = false;

		if (otherGuy instanceof PacketSourceProxy)
		{
			answer = m_gateway.equals(((PacketSourceProxy) otherGuy)
					.getPacketSourceGateway());
		}

		return answer;
	}

	// ie. ensures that every instance of this class referring to the same band
	// server is considered equal
	public int hashCode()
	{
		return m_gateway.hashCode();
	}

	public PacketSourceGateway getPacketSourceGateway()
	{
		return m_gateway;
	}
	
	
	/**
	 * Replaces the gateway used by this proxy.
	 * 
	 * @param gateway
	 */
    public void setPacketSourceGateway(PacketSourceGateway gateway)
    {
        // Swapping the gateway changes equals and hashCode. Avoid doing it while the proxy is held
        // in a hash-based collection.
        m_gateway = gateway;
    }
	

	public String toString()
	{
		return m_gateway.getBandServer().toString();
	}
}
