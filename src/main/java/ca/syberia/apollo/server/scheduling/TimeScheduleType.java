/*
 * Kinds of time-of-day schedule, each carrying a display string that toString returns.
 */
package ca.syberia.apollo.server.scheduling;

/**
 * The type of time of day scheduling.
 */
public enum TimeScheduleType
{
	SPECIFIC_TIME("SpecificTime") , 
	SPECIFIC_FREQUENCY("SpecificFrequency"), 
	NONSPECIFIC("NonSpecific");
	
	private TimeScheduleType(String envName)
	{
		m_name = envName;
	}
	
	public String toString()
	{
		return m_name;
	}
	
	/**
	 * Matches the constant name while ignoring case, so "specific_time" parses but the display
	 * form "SpecificTime" does not. Null or unknown text throws IllegalTimeOfDayTypeException.
	 */
	public static TimeScheduleType parseTimeOfDayType(String timeOfDayType) throws IllegalTimeOfDayTypeException
	{
		if (SPECIFIC_TIME.name().equalsIgnoreCase(timeOfDayType))
			return SPECIFIC_TIME;
		else if (SPECIFIC_FREQUENCY.name().equalsIgnoreCase(timeOfDayType))
			return SPECIFIC_FREQUENCY;
		else if (NONSPECIFIC.name().equalsIgnoreCase(timeOfDayType))
			return NONSPECIFIC;
		else 
			throw new IllegalTimeOfDayTypeException("Invalid time of day type -- " + timeOfDayType);
	}
	private String m_name;
}
