package ca.syberia.apollo.server.scheduling;

/**
 * Represents the scheduling information for the non-specific time type
 * of time schedule.
 * <p>
 * A <code>NonSpecificTime</code> implements the {@link CronTimeSchedule}
 * abstract class.
 */
public class NonSpecificTime extends CronTimeSchedule {
    
    private int m_hours;
    private int m_minuteOfHour;

    /**
     * Creates an instance of <code>NonSpecificTime</code> which represents the time-of-day
     * portion of the schedule using an every <code>hours</code> schedule, but
     * also specifying that the schedule will run at <code>minuteOfHour</code> minute
     * whenever this subschedule is executed.
     * 
     * @param hours The hours interval to use when running the schedule.
     * @param minuteOfHour The minute of the hour to use when running the schedule.
     * @throws IllegalArgumentException Thrown if <code>hours</code> is not between 1 and 23
     * (inclusive) or if <code>minuteOfHour</code> is not a valid minute.
     */
    public NonSpecificTime(int hours, int minuteOfHour)
        throws IllegalArgumentException {
        
        // Both checks run before any field is set, so a rejected call leaves no partly built
        // object.
        super.validateMinute(minuteOfHour);
        validateHours(hours);
        
        m_hours = hours;
        m_minuteOfHour = minuteOfHour;
    }
    
    /**
     * Returns the hours interval used in the non-specific schedule.
     * 
     * @return The hour interval used when running the schedule.
     */
    public int getHours() {
        return m_hours;
    }
    
    /**
     * Gets the minute-of-the-hour value used in the generation of times when running
     * the schedule.
     * @return The minute-of-the-hour value associated with the time portion of the schedule.
     */
    public int getMinuteOfHour() {
        return m_minuteOfHour;
    }

    // 42 minutes past every 7th hour gives "0 42 0/7 "
    @Override
    public String cronTimeExpression() {
        StringBuffer buf = new StringBuffer("0 "); // seconds
        buf.append(m_minuteOfHour).append(' ');
        // Cron "0/7" fires at hours 0, 7, 14 and 21. The count restarts at midnight, so the gap
        // from 21 to 0 is 3 hours.
        buf.append("0/").append(m_hours);
        buf.append(' ');
        // The trailing space lets the day schedule expression be appended directly.
        return buf.toString();
    }

    
    /**
     * Gets the type of time scheduling information that this object
     * represents.
     * 
     * @return The type of schedule encoded in this instance.
     */
    public TimeScheduleType getTimeScheduleType() {
        return TimeScheduleType.NONSPECIFIC;
    }

    private void validateHours(int hours) {
        // 24 is not accepted; 23 is the largest interval.
        if ((hours < 1) || (hours > 23)) 
            throw new IllegalArgumentException("Hours frequency must be between 1 and 23(inclusive)");
    }

}
