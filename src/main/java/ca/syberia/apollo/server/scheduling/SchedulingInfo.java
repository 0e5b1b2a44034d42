/*
 * Holds one project's schedule and moves it between three forms: a manual/automatic flag, a
 * time-of-day schedule and an optional day schedule. The TemplatedEntry constructor reads it from
 * stored config, and copyIntoTemplatedEntry writes the same keys back, with days of week packed
 * into a seven-bit map by the two private helpers. createTrigger turns it into a Quartz trigger: a
 * repeating SimpleTrigger for a frequency, or a CronTrigger built from the time part followed by
 * the day part. A frequency schedule and a day schedule exclude each other, and the setters, the
 * constructor and the writer all keep that rule.
 */
package ca.syberia.apollo.server.scheduling;

import ca.syberia.apollo.server.project.ProjectTemplateCreator;
import ca.syberia.apollo.server.project.ProjectValidationException;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.util.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

public class SchedulingInfo implements Cloneable
{
	/**
	 * Automatic unless the stored entry or setManual says otherwise; the two direct constructors
	 * keep this default.
	 */
	private ProjectScheduleType m_scheduleType = ProjectScheduleType.AUTOMATIC;
	private TimeSchedule m_timeSchedule;
	/**
	 * Null for frequency schedules, which getDayScheduleType then reports as UNDEFINED.
	 */
	private DaySchedule m_daySchedule;

	public SchedulingInfo(SpecificFrequency freq)
	{
		m_timeSchedule = freq;
	}
	
	public SchedulingInfo(CronTimeSchedule cts, DaySchedule ds)
	{
		m_timeSchedule = cts;
		m_daySchedule = ds;		
	}

	/**
	 * Reads the keys in the same order and shape that copyIntoTemplatedEntry writes them. A
	 * frequency entry returns before any day-schedule key is read, and a specific-time entry
	 * builds a SpecificTime. Any other time type leaves the time schedule null but still reads the
	 * day schedule.
	 */
	public SchedulingInfo(TemplatedEntry entry) throws SchedulingException
	{
		ConfigResource scheduleType = entry.getConfigResource(ProjectTemplateCreator.SCHEDULE_TYPE_TYPE, -1);
		ConfigResource timeOfDayType = entry.getConfigResource(ProjectTemplateCreator.TYPE_TIME_SCHEDULE_TYPE, -1);
		
		m_scheduleType = ProjectScheduleType.parseScheduleType(scheduleType.getValue().getString());
		// The stored text is matched against the enum constant names, which is the form
		// copyIntoTemplatedEntry writes.
		TimeScheduleType timeOfDay = TimeScheduleType.parseTimeOfDayType(timeOfDayType.getValue().getString());
		if (timeOfDay == null)
			throw new SchedulingException("Project id " + entry.getUri() + " is scheduled but no time of day type was stored");
		
		if (TimeScheduleType.SPECIFIC_FREQUENCY == timeOfDay)
		{
			ConfigResource freq = entry.getConfigResource(ProjectTemplateCreator.FREQUENCY_TYPE, -1);
			// The stored number is taken as the seconds between runs.
			m_timeSchedule = new SpecificFrequency(((NmxNumber) freq.getValue()).intValue());
			// a frequency schedule has no day schedule
			return;
		}
		else if (TimeScheduleType.SPECIFIC_TIME == timeOfDay)
		{
			ConfigResource hourOfDayRes = entry.getConfigResource(ProjectTemplateCreator.HOUR_OF_DAY_TYPE, -1);
			ConfigResource minuteRes = entry.getConfigResource(ProjectTemplateCreator.MINUTE_TYPE, -1);
			m_timeSchedule = new SpecificTime(((NmxNumber) hourOfDayRes.getValue()).intValue(), 
					                          ((NmxNumber) minuteRes.getValue()).intValue());
		}
		
		ConfigResource dayOfWeekType = entry.getConfigResource(ProjectTemplateCreator.TYPE_DAY_SCHEDULE_TYPE, -1);
		DayScheduleType dayOfWeek = DayScheduleType.parseDayScheduleType(dayOfWeekType.getValue().getString());
		if (dayOfWeek == null)
			throw new SchedulingException("Project id " + entry.getUri() + " has no day schedule type stored");
		
		// Day schedule types other than DAYS_OF_WEEK and DAYS_OF_MONTH leave the day schedule
		// null.
		if (DayScheduleType.DAYS_OF_WEEK == dayOfWeek)
		{
			ConfigResource daysOfWeekRes = entry.getConfigResource(ProjectTemplateCreator.DAYS_OF_WEEK_TYPE, -1);
			// Sunday is bit 6 and Saturday is bit 0; getDaysOfWeekFromBitMap does the unpacking.
			long daysOfWeekBitMap = ((NmxNumber) daysOfWeekRes.getValue()).longValue();
			Set<DayOfWeek> daysOfWeek = getDaysOfWeekFromBitMap(daysOfWeekBitMap);
			m_daySchedule = new DaysOfWeek(daysOfWeek);
		}
		else if (DayScheduleType.DAYS_OF_MONTH == dayOfWeek)
		{
			ConfigResource daysOfMonthRes = entry.getConfigResource(ProjectTemplateCreator.DAYS_OF_MONTH_TYPE, -1);
			try
			{
				m_daySchedule = new DaysOfMonth(daysOfMonthRes.getValue().getString());
			}
			catch (IllegalDaysOfMonthException e)
			{
				// A malformed days-of-month string is reported as a SchedulingException carrying
				// the original cause.
				throw new SchedulingException("Project id " + entry.getUri() + " has invalid days of month stored", e);
			}
		}

	}

	/**
	 * After the shallow copy from Object.clone, each non-null schedule is cloned too, so the copy
	 * holds its own schedule objects instead of sharing them. On CloneNotSupportedException it
	 * logs and returns null.
	 */
	public Object clone()
	{
		SchedulingInfo cloned;
		try
		{
			cloned = (SchedulingInfo) super.clone();
			if (m_timeSchedule != null)
				cloned.m_timeSchedule = (TimeSchedule) m_timeSchedule.clone();
			if (m_daySchedule != null)
				cloned.m_daySchedule = (DaySchedule) m_daySchedule.clone();
		}
		catch (CloneNotSupportedException e)
		{
			Log.warning(this, 1, "Failed to clone", e);
			cloned = null;
		}
		return cloned;
	}
	
	public ProjectScheduleType getProjectScheduleType()
	{
		return m_scheduleType;
	}

	public TimeScheduleType getTimeScheduleType()
	{
		// Requires a time schedule; with a null one this call throws NullPointerException.
		return m_timeSchedule.getTimeScheduleType();
	}

	static String getTriggerName(NmxField projectID)
	{
		return projectID.toString();
	}
	
	/**
	 * Rejects a frequency schedule while a day schedule is present. To switch from a specific time
	 * with days to a frequency, call setDaySchedule(null) first and then this method.
	 */
	public void setTimeSchedule(TimeSchedule timeSchedule)
	{
		//no sense setting if both are specific freq & daynon...they can't overlap
		if (timeSchedule.getTimeScheduleType() == TimeScheduleType.SPECIFIC_FREQUENCY &&
				this.getDayScheduleType() != DayScheduleType.UNDEFINED)
			throw new IllegalStateException("A time schedule cannot be set to " + TimeScheduleType.SPECIFIC_FREQUENCY +
					" if a day schedule is set");
		m_timeSchedule = timeSchedule;
	}

	public TimeSchedule getTimeSchedule() { return m_timeSchedule; }
	
	public DayScheduleType getDayScheduleType()
	{
		if (m_daySchedule == null)
			return DayScheduleType.UNDEFINED;
		return m_daySchedule.getType();
		
	}
	/**
	 * Needs a time schedule already set, since getTimeScheduleType is called on it; null is
	 * accepted and makes the day type UNDEFINED again.
	 */
	public void setDaySchedule(DaySchedule daySchedule)
	{
		//no sense setting if both are specific freq & daynon...they can't overlap
		if (this.getTimeScheduleType() == TimeScheduleType.SPECIFIC_FREQUENCY)
			throw new IllegalStateException("A day schedule cannot be set if the time schedule is set to a specific frequency.");
		m_daySchedule = daySchedule;
	}
	public DaySchedule getDaySchedule() { return m_daySchedule; }

	public boolean isManual()
	{
		return (m_scheduleType == ProjectScheduleType.MANUAL);
	}
	
	public void setManual()
	{
		m_scheduleType = ProjectScheduleType.MANUAL;
	}
	
	/**
	 * For a frequency, builds a SimpleTrigger named after the project's string value in group
	 * ApolloProject. For any other type, the time schedule must be a CronTimeSchedule and a day
	 * schedule must be set.
	 */
	Trigger createTrigger(NmxField projectID) throws SchedulingException
	{
		Trigger trigger;
		TimeScheduleType timeType = getTimeScheduleType();

		if (TimeScheduleType.SPECIFIC_FREQUENCY == timeType)
		{
			SimpleTrigger simpleTrigger = new SimpleTrigger(projectID.getString(), 
					"ApolloProject");
			Calendar startTime = new GregorianCalendar();
			int freqInSecs = ((SpecificFrequency) m_timeSchedule).getFrequencyInSeconds();
			// The first firing is one interval ahead, so a 300-second frequency first fires five
			// minutes after scheduling, not immediately.
			startTime.add(Calendar.SECOND, freqInSecs);
			simpleTrigger.setStartTime(startTime.getTime());
			// The 1000L makes the product a long: 3,000,000 seconds gives 3,000,000,000 ms, which
			// would overflow an int.
			simpleTrigger.setRepeatInterval(freqInSecs * 1000L);
			simpleTrigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
			trigger = simpleTrigger;
		}
		else
		{
			try
			{
				CronTrigger cronTrigger = new CronTrigger(projectID.getString(), "ApolloProject");
							
				StringBuffer cronExpress = new StringBuffer("");
				CronTimeSchedule cronSched = (CronTimeSchedule) m_timeSchedule;
				// For a SpecificTime at 14:30 this yields "0 30 14 " (seconds, minutes, hours).
				// The day schedule appends the remaining cron fields after it.
				cronExpress.append(cronSched.cronTimeExpression());
				
				DaySchedule daySched = m_daySchedule; 
				cronExpress.append(daySched.cronDayScheduleExpression());
	
				cronTrigger.setCronExpression(cronExpress.toString());
				
				// cron times are interpreted in UTC
				cronTrigger.setTimeZone(TimeZone.getTimeZone("UTC"));
				trigger = cronTrigger;			
			}
			catch (ParseException e)
			{
				// A cron expression that Quartz cannot parse surfaces as a SchedulingException
				// naming the project's value.
				throw new SchedulingException("A problem occurred when scheduling project " + projectID.getString(), e);
			}
		}
		
		
		return trigger;
	}

	/**
	 * Mirror of the TemplatedEntry constructor. Every value goes under TYPE_RETRIEVAL_PROJECT,
	 * enums are stored by name() so the parsers can read them back, and a frequency schedule stops
	 * before any day-schedule key is written.
	 */
	public void copyIntoTemplatedEntry(TemplatedEntry project) throws Exception
	{
		NmxField retrieval = ProjectTemplateCreator.TYPE_RETRIEVAL_PROJECT;
		TimeScheduleType timeOfDayType = getTimeScheduleType();
		project.setValue(retrieval, ProjectTemplateCreator.TYPE_TIME_SCHEDULE_TYPE, new NmxString(timeOfDayType.name()));
		
		ProjectScheduleType pst = getProjectScheduleType();
		project.setValue(retrieval, ProjectTemplateCreator.SCHEDULE_TYPE_TYPE, new NmxString(pst.name()));

		if (TimeScheduleType.SPECIFIC_FREQUENCY == timeOfDayType)
		{
			SpecificFrequency sfSchedule = (SpecificFrequency) getTimeSchedule();
			project.setValue(retrieval, ProjectTemplateCreator.FREQUENCY_TYPE,
					new NmxNumber(sfSchedule.getFrequencyInSeconds()));
			// a frequency schedule has no day schedule
			return;
		}
		else if (TimeScheduleType.SPECIFIC_TIME == timeOfDayType)
		{
			SpecificTime stSchedule = (SpecificTime) getTimeSchedule();
			project.setValue(retrieval, ProjectTemplateCreator.HOUR_OF_DAY_TYPE, new NmxNumber(stSchedule.getHourOfDay()));
			project.setValue(retrieval, ProjectTemplateCreator.MINUTE_TYPE, new NmxNumber(stSchedule.getMinute()));
		}
		
		DayScheduleType dayOfWeekType = getDayScheduleType();
		// For a NONSPECIFIC time schedule no hour or minute is written, but the day schedule still
		// is.
		project.setValue(retrieval, ProjectTemplateCreator.TYPE_DAY_SCHEDULE_TYPE, new NmxString(dayOfWeekType.name()));
		
		if (DayScheduleType.DAYS_OF_WEEK == dayOfWeekType)
		{
			DaysOfWeek daysOfWeek = (DaysOfWeek) getDaySchedule(); 
			
			// For example, Monday and Friday store 32 | 2 = 34.
			project.setValue(retrieval, ProjectTemplateCreator.DAYS_OF_WEEK_TYPE,
					new NmxNumber(getDaysOfWeekAsBitMap(daysOfWeek.getDaysOfWeek())));
			
		}
		else if (DayScheduleType.DAYS_OF_MONTH == dayOfWeekType)
		{
			DaysOfMonth daysInMonth = (DaysOfMonth) getDaySchedule();
			project.setValue(retrieval, ProjectTemplateCreator.DAYS_OF_MONTH_TYPE,
					new NmxString(daysInMonth.getDaysOfMonth()));
		}
		
	}
	
	/**
	 * Packs Sunday into bit 6 (64) down to Saturday in bit 0 (1). All seven days give 127, the
	 * largest value, which still fits a byte; an empty set gives 0.
	 */
	private byte getDaysOfWeekAsBitMap(Set<DayOfWeek> daysOfWeek)
	{
		int BITMASK_SUNDAY = 1 << 6;
		int BITMASK_MONDAY = 1 << 5;
		int BITMASK_TUESDAY = 1 << 4;
		int BITMASK_WEDNESDAY = 1 << 3;
		int BITMASK_THURSDAY = 1 << 2;
		int BITMASK_FRIDAY = 1 << 1;
		int BITMASK_SATURDAY = 1 << 0;

		int daysOfWeekBitSet = 0;
		if (daysOfWeek.contains(DayOfWeek.SUNDAY))
		{
			daysOfWeekBitSet = daysOfWeekBitSet | BITMASK_SUNDAY;
		}
		if (daysOfWeek.contains(DayOfWeek.MONDAY))
		{
			daysOfWeekBitSet = daysOfWeekBitSet | BITMASK_MONDAY;
		}
		if (daysOfWeek.contains(DayOfWeek.TUESDAY))
		{
			daysOfWeekBitSet = daysOfWeekBitSet | BITMASK_TUESDAY;
		}
		if (daysOfWeek.contains(DayOfWeek.WEDNESDAY))
		{
			daysOfWeekBitSet = daysOfWeekBitSet | BITMASK_WEDNESDAY;
		}
		if (daysOfWeek.contains(DayOfWeek.THURSDAY))
		{
			daysOfWeekBitSet = daysOfWeekBitSet | BITMASK_THURSDAY;
		}
		if (daysOfWeek.contains(DayOfWeek.FRIDAY))
		{
			daysOfWeekBitSet = daysOfWeekBitSet | BITMASK_FRIDAY;
		}
		if (daysOfWeek.contains(DayOfWeek.SATURDAY))
		{
			daysOfWeekBitSet = daysOfWeekBitSet | BITMASK_SATURDAY;
		}
		return (byte) daysOfWeekBitSet;
	}

	/**
	 * Inverse of getDaysOfWeekAsBitMap: 34 yields MONDAY and FRIDAY, bits above 6 are ignored, and
	 * 0 yields an empty set. Each call returns a new HashSet.
	 */
	private Set<DayOfWeek> getDaysOfWeekFromBitMap(long daysOfWeekBitMap)
	{
		Set<DayOfWeek> daysOfWeek = new HashSet<DayOfWeek>();

		long BITMASK_SUNDAY = 1L << 6;
		long BITMASK_MONDAY = 1L << 5;
		long BITMASK_TUESDAY = 1L << 4;
		long BITMASK_WEDNESDAY = 1L << 3;
		long BITMASK_THURSDAY = 1L << 2;
		long BITMASK_FRIDAY = 1L << 1;
		long BITMASK_SATURDAY = 1L << 0;
		
		if ((daysOfWeekBitMap & BITMASK_SUNDAY) > 0)
		{
			daysOfWeek.add(DayOfWeek.SUNDAY);
		}
		if ((daysOfWeekBitMap & BITMASK_MONDAY) > 0)
		{
			daysOfWeek.add(DayOfWeek.MONDAY);
		}
		if ((daysOfWeekBitMap & BITMASK_TUESDAY) > 0)
		{
			daysOfWeek.add(DayOfWeek.TUESDAY);
		}
		if ((daysOfWeekBitMap & BITMASK_WEDNESDAY) > 0)
		{
			daysOfWeek.add(DayOfWeek.WEDNESDAY);
		}
		if ((daysOfWeekBitMap & BITMASK_THURSDAY) > 0)
		{
			daysOfWeek.add(DayOfWeek.THURSDAY);
		}
		if ((daysOfWeekBitMap & BITMASK_FRIDAY) > 0)
		{
			daysOfWeek.add(DayOfWeek.FRIDAY);
		}
		if ((daysOfWeekBitMap & BITMASK_SATURDAY) > 0)
		{
			daysOfWeek.add(DayOfWeek.SATURDAY);
		}
		
		return daysOfWeek;		
	}
	
	/**
	 * Has three cases: manual; no day schedule, read as a frequency; otherwise read as a
	 * SpecificTime, giving for example "WeeklySched: at 14 hrs, 30 mins, on " followed by the day
	 * schedule's own text. The casts assume those pairings.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		if(m_scheduleType == ProjectScheduleType.MANUAL){
			buf.append("Manual");
		}else if (getDayScheduleType() == DayScheduleType.UNDEFINED)
		{
			SpecificFrequency frequency = (SpecificFrequency)getTimeSchedule();
			buf.append("SpecificFreqSecs: ");
			buf.append(frequency.getFrequencyInSeconds());
		}
		else
		{
			SpecificTime time = (SpecificTime)getTimeSchedule();
			buf.append("WeeklySched: at ");
			buf.append(time.getHourOfDay()+" hrs, ");
			buf.append(time.getMinute()+" mins, on ");
			buf.append(getDaySchedule());
		}
		return buf.toString();
	}
	
	
	/**
	 * Validate the scheduling info
	 * @throws ProjectValidationException
	 */
	public void doValidate() throws ProjectValidationException
	{
		//check manual...no validation
		if(m_scheduleType == ProjectScheduleType.MANUAL)
			return;
		
							
		// Manual projects return earlier. A frequency time schedule is checked here for a
		// positive interval.
		DayScheduleType dst = getDayScheduleType();
		// A days-of-week schedule must name at least one day; days-of-month schedules get no check
		// here.
		if(dst == DayScheduleType.DAYS_OF_WEEK)
		{
			DaysOfWeek dw = (DaysOfWeek)m_daySchedule;
			
			if (dw.getDaysOfWeek().size() == 0)
			{
				throw new ProjectValidationException("At least one day per week must be selected");
			}
		}
		else if (getTimeScheduleType() == TimeScheduleType.SPECIFIC_FREQUENCY)
		{
			SpecificFrequency of = (SpecificFrequency)m_timeSchedule;
							
			// Zero or negative seconds are rejected.
			if (of.getFrequencyInSeconds() <= 0)
			{
				throw new ProjectValidationException("Regular Interval must be > 0");
			}								
		}
	}

}
