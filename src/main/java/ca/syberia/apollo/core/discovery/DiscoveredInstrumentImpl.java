/*
 * Wraps a NetworkInstrument with the time it was last discovered, stamped at construction and
 * overwritable through the protected setter.
 */
package ca.syberia.apollo.core.discovery;

public class DiscoveredInstrumentImpl
	implements DiscoveredInstrument
{
	private long m_discoveredTime;
	private final NetworkInstrument m_instrument;

	protected DiscoveredInstrumentImpl(NetworkInstrument instrument)
	{
		m_instrument = instrument;		
		m_discoveredTime = System.currentTimeMillis();
	}
	
	public NetworkInstrument getInstrument()
	{
		return m_instrument;
	}
	
	public long getMostRecentDiscoveredTime()
	{
		return m_discoveredTime;
	}
	
	protected void setMostRecentDiscoveredTime(long time)
	{
		m_discoveredTime = time;
	}
	
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if( !(o instanceof DiscoveredInstrumentImpl) )
			return false;
		// Only the wrapped instrument is compared, so two wrappers with different discovered times
		// are equal and hash alike.
		return m_instrument.equals(((DiscoveredInstrument)o).getInstrument());
	}
	
	public int hashCode()
	{
		return m_instrument.hashCode();
	}
}
