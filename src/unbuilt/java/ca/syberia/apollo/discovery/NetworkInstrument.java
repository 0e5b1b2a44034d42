/*
 * Stores an instrument id with the address and time it was seen. Equality and hashing use the id
 * only, so one instrument maps to one set entry whatever its address or time.
 */
package ca.syberia.apollo.discovery;

import ca.syberia.np.InstrumentId;

import java.net.InetAddress;

public class NetworkInstrument
{
	InstrumentId m_id;
	long m_time;
	InetAddress m_address;

	public InetAddress getAddress()
	{
		return m_address;
	}

	public InstrumentId getInstrumentId()
	{
		return m_id;
	}

	public long getTime()
	{
		return m_time;
	}

	public NetworkInstrument(InstrumentId id,InetAddress address,long time)
	{
		m_id = id;
		m_time = time;
		m_address = address;
	}

	/**
	 * Two objects with the same id are equal even if their address or time differs.
	 */
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof NetworkInstrument))
		{
			return false;
		}

		NetworkInstrument that = (NetworkInstrument) obj;
		return this.m_id.equals(that.m_id);
	}

	public int hashCode()
	{
		return m_id.hashCode();
	}


	public String toString()
	{
		return "Instrument: "+m_id.getString()+", ip: "+m_address.getHostAddress()+", time: "+m_time;
	}
}
