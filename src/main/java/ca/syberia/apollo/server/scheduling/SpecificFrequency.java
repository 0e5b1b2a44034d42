/*
 * Time schedule with a fixed interval in seconds, which createTrigger runs as a repeating
 * SimpleTrigger.
 */
package ca.syberia.apollo.server.scheduling;

/**
 * Represents a specific frequency in seconds.
 */
public class SpecificFrequency extends TimeSchedule
{
	/**
	 * Stored unchecked; doValidate rejects values of zero or less.
	 */
	private int m_frequency;
	
	public SpecificFrequency(int freqInSecs)
	{
		m_frequency = freqInSecs;
	}
	
	public int getFrequencyInSeconds() { return m_frequency; }
	
	public TimeScheduleType getTimeScheduleType()
	{
		return TimeScheduleType.SPECIFIC_FREQUENCY;
	}
	
	
}
