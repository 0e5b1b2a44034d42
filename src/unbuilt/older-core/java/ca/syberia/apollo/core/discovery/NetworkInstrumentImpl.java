package ca.syberia.apollo.core.discovery;

import ca.syberia.field.InstrumentId;

import java.net.InetAddress;

/**
 * A card found on the network. The card may represent a card on another system
 * that's connected by a Card port.
 * 
 */
public class NetworkInstrumentImpl implements NetworkInstrument
{
	private static final long DEFAULT_TIME_TO_LIVE = 30 * 1000;
	
	private final InstrumentId m_id;
	private final InetAddress m_address;
	private long m_time;
	private long m_timeToLive = DEFAULT_TIME_TO_LIVE;
	/**
	 * Counts the queries sent since the last message received. sentQuery increments it and
	 * receivedMessage resets it to 0.
	 */
	public int numRetries = 0;
	
	public NetworkInstrumentImpl(
		InstrumentId id,
		InetAddress address,
		long time)
	{
		m_id = id;
		m_address = address;
		m_time = time;
	}
	
	/**
	 * Gets the hostname/IP address of the card, or null if unknown.
	 * 
	 */
	public InetAddress getAddress()
	{
		return m_address;
	}

	/**
	 * Gets the identity of the instrument.
	 * 
	 */
	public InstrumentId getInstrumentId()
	{
		return m_id;
	}

	/**
	 * Gets the time in milliseconds that this card was discovered or updated.
	 * 
	 */
	public long getTime()
	{
		return m_time;
	}

	/**
	 * Sets time in milliseconds that this card was discovered or updated.
	 * 
	 */
	public void setTime(long milliseconds)
	{
		m_time = milliseconds;
	}
	
	/**
	 * Gets the time to live in milliseconds after this card was discovered or updated.
	 * Default is 30 seconds.
	 * 
	 */
	public long getTimeToLive()
	{
		return m_timeToLive;
	}

	/**
	 * Sets the time to live in milliseconds after this card was discovered or updated.
	 * Default is 30 seconds.
	 * 
	 */
	public void setTimeToLive(long timeToLive)
	{
		m_timeToLive = timeToLive;
	}
	
	/*
	 * @see ca.syberia.apollo.core.discovery.NetworkInstrument#isAlive()
	 */
	public boolean isAlive()
	{
		// Gone only when the time to live has expired and at least 3 queries went unanswered. With
		// the default 30 s, a card last seen 40 s ago with 2 retries is still alive.
		return (System.currentTimeMillis() - getTime() < getTimeToLive()) || numRetries < 3;
		
	}

	/*
	 * @see ca.syberia.apollo.core.discovery.NetworkInstrument#isPossiblyGone()
	 */
	public boolean isPossiblyGone()
	{
		// True after a third of the time to live, which is 10 s with the default.
		return System.currentTimeMillis() - getTime() > getTimeToLive() / 3; 
	}
	
	/**
	 * Equality and hashCode use only the instrument id, so the same id at a new address or time is
	 * equal. The id must be non-null here and in toString.
	 */
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof NetworkInstrument)
		{
			NetworkInstrument that = (NetworkInstrument) obj;
			return getInstrumentId().equals(that.getInstrumentId());
		}
		return false;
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

	public void sentQuery()
	{
		numRetries++;
	}

	public void receivedMessage()
	{
		numRetries = 0;
	}

}
