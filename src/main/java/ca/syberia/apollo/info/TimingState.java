package ca.syberia.apollo.info;

import ca.syberia.apollo.status.SohDataValue;
import ca.syberia.np.tokens.Token;

/**
 * TimingState encapsulates the GPS engine's status, phase lock, and time uncertainty.
 * <br>
 *
 */

public class TimingState
{
	/**
	 * The constructor does not check that statusIndicator is one of these values.
	 */
	public final static int OK = 1;
	public final static int WARNING = 3;
	public final static int CRITICAL = 5;

	private Token m_gpsEngineStatus;
	private Token m_timingPhaseLock;
	private SohDataValue m_timeUncertainty;
	private String m_description;
	private int m_statusIndicator;
	
	
	/**
	 * @param gpsEngineStatus the GPS engine status token
	 * @param timingPhaseLock the timing phase lock token
	 * @param timeUncertainty the time uncertainty data value
	 * @param description the timing state description
	 * @param statusIndicator the status indicator
	 */
	protected TimingState( Token gpsEngineStatus, Token timingPhaseLock, SohDataValue timeUncertainty, String description, int statusIndicator )
	{
		m_gpsEngineStatus = gpsEngineStatus;
		m_timingPhaseLock = timingPhaseLock;
		m_timeUncertainty = timeUncertainty;
		m_description = description;
		m_statusIndicator = statusIndicator;
	}
	
	
	/**
	 * Return the timing state description.
	 * 
	 * @return the timing state description
	 */
	public String getDescription()
	{
		return m_description;
	}


	/**
	 * Return the GPS engine status token.
	 * 
	 * @return the GPS engine status token
	 */
	public Token getGpsEngineStatus()
	{
		return m_gpsEngineStatus;
	}
	
	
	/**
	 * Return the status indicator.
	 * 
	 * @return the status indicator
	 */
	public int getStatusIndicator()
	{
		return m_statusIndicator;
	}
	
	
	/**
	 * Return the time uncertainty data value.
	 * 
	 * @return the time uncertainty data value
	 */
	public SohDataValue getTimeUncertainty()
	{
		return m_timeUncertainty;
	}


	/**
	 * Return the timing phase lock.
	 * 
	 * @return the timing phase lock
	 */
	public Token getTimingPhaseLock()
	{
		return m_timingPhaseLock;
	}


}
