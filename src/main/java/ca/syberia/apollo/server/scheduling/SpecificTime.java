package ca.syberia.apollo.server.scheduling;

/**
 * The time of day of the specific time, along with a given day schedule
 * Possible values are directly storable in cron expression.
 */
public class SpecificTime extends CronTimeSchedule
{
	private int m_hourOfDay;
	private int m_minute;
	
	public SpecificTime(int hourOfDay, int minute)
	{
		super.validateHourOfDay(hourOfDay);
		super.validateMinute(minute);
		m_hourOfDay = hourOfDay;
		m_minute = minute;
	}

	public int getHourOfDay() { return m_hourOfDay; }
	public int getMinute() { return m_minute; }

	public TimeScheduleType getTimeScheduleType()
	{
		return TimeScheduleType.SPECIFIC_TIME;
	}
	
	/**
	 * Gives the seconds, minute and hour cron fields with a trailing space. For example, 14:05
	 * gives "0 5 14 ", and the day schedule supplies the remaining fields.
	 */
	public String cronTimeExpression()
	{
		StringBuffer val = new StringBuffer("0 ");
		val.append(m_minute).append(' ');
		val.append(m_hourOfDay).append(' ');
		return val.toString();
	}
}
