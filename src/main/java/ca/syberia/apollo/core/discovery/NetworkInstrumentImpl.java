/*
 * Records a network instrument's id and address, with the time it was last heard and a time to
 * live. isAlive() and isPossiblyGone() judge its state from these against Time.nowMillis().
 * Identity is the instrument id alone; address and times play no part in equality or hashing.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.field.InstrumentId;
import ca.syberia.util.Time;

import java.net.InetAddress;

/**
 * Base instrument information for a network addressed instrument.
 *
 * Implementation of NetworkInstrument.
 */
public class NetworkInstrumentImpl
	implements NetworkInstrument
{
	/**
	 * Default time to live in milliseconds.
	 */
	private static final long DEFAULT_TIME_TO_LIVE = 30 * 1000;

	// The instrument id - immutable (OK to keep)
	private final InstrumentId m_id;
	
	// Instrument Address - immutable (OK to keep)
	private final InetAddress m_address;
	private long m_time;
	private long m_timeToLive;
	
	public NetworkInstrumentImpl(InstrumentId id, InetAddress address, long timeInMillis, long timeToLiveInMillis)
	{
		m_id = id;
		m_address = address;
		m_time = timeInMillis;
		m_timeToLive = timeToLiveInMillis;
	}
	
	public NetworkInstrumentImpl(InstrumentId id, InetAddress address, long timeInMillis)
	{
		this(id, address, timeInMillis, DEFAULT_TIME_TO_LIVE);
	}
	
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

	public void setTime(long milliseconds)
	{
		m_time = milliseconds;
	}
	
	public long getTimeToLive()
	{
		return m_timeToLive;
	}

	public void setTimeToLive(long timeToLive)
	{
		m_timeToLive = timeToLive;
	}
	
	public boolean isAlive()
	{
		// With the default 30000 ms time to live, an instrument last heard 29000 ms ago is alive
		// and one heard 30000 ms ago is not.
		return Time.nowMillis() - getTime() < getTimeToLive();
	}
	
	public boolean isPossiblyGone()
	{
		// Uses a third of the time to live, so with the default 30000 ms an instrument unheard for
		// over 10000 ms counts as possibly gone while still alive.
		return Time.nowMillis() - getTime() > getTimeToLive() / 3;
	}


	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof NetworkInstrument))
			return false;
		NetworkInstrument that = (NetworkInstrument) obj;
		return getInstrumentId().equals(that.getInstrumentId());
	}
	
	public int hashCode()
	{
		return getInstrumentId().hashCode();
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer(getInstrumentId().getString());
		if (getAddress() != null)
		{
			buffer.append(" @ ");
			buffer.append(getAddress().getHostAddress());
		}
		buffer.append(", time: " + getTime());
		return buffer.toString();
	}
}
