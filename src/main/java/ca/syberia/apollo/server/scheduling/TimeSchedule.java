/*
 * Base for time-of-day schedules. Subclasses name their TimeScheduleType, and the shared helpers
 * reject hours outside 0–23 and minutes outside 0–59 with IllegalArgumentException.
 */
package ca.syberia.apollo.server.scheduling;

import ca.syberia.util.Log;

/**
 * Defines a time schedule.
 */
public abstract class TimeSchedule implements Cloneable
{
	public static final int MAX_HOUR_OF_DAY = 23;
	public static final int MIN_HOUR_OF_DAY = 0;
	public static final int MAX_MINUTE_OF_HOUR = 59;
	public static final int NUM_SECONDS_IN_MINUTE = 60;
	public static final int NUM_SECONDS_IN_HOUR = 60 * NUM_SECONDS_IN_MINUTE;
	/**
	 * Equals 86,400 seconds (24 × 3,600).
	 */
	public static final int NUM_SECONDS_IN_DAY = 24 * NUM_SECONDS_IN_HOUR;

	abstract public TimeScheduleType getTimeScheduleType();
	
	//convenience
	protected void validateHourOfDay(int hourOfDay)
	{
		if (hourOfDay > MAX_HOUR_OF_DAY || hourOfDay < MIN_HOUR_OF_DAY)
			throw new IllegalArgumentException("Invalid hour of day -- " + hourOfDay);
	}

	protected void validateMinute(int minute)
	{
		if (minute > MAX_MINUTE_OF_HOUR || minute < 0)
			throw new IllegalArgumentException("Invalid minute of hour -- " + minute);
	}
	
	/**
	 * Makes a field-by-field copy via Object.clone; on CloneNotSupportedException it logs and
	 * returns null.
	 */
	public Object clone()
	{
		Object cloned;
		try
		{
			cloned = (TimeSchedule) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			Log.warning(this, 1, "Failed to clone", e);
			cloned = null;
		}
		return cloned;
	}

}
