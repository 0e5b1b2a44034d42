package ca.syberia.apollo.server.scheduling;

import java.util.HashSet;
import java.util.Set;

/**
 * Encapsulates a collection of {@link ca.syberia.apollo.server.scheduling.DayOfWeek} objects
 * that are used to describe the scheduling information for days of the week.
 */
public final class DaysOfWeek extends DaySchedule {
    
    /**
     * Holds the caller's Set by reference; later changes to that set show up here.
     */
    private Set<DayOfWeek> m_daysOfWeek;

    /**
     * Creates a <code>DaysOfWeek</code> instance from a {@link Set} of {@link DayOfWeek} objects.
     * @param days a {@link Set} of {@link DayOfWeek} objects defining the days of
     * the week used in this schedule.
     */
    public DaysOfWeek(Set<DayOfWeek> days) {
        m_daysOfWeek = days;
    }

    
    @Override
    public DayScheduleType getType() {
        return DayScheduleType.DAYS_OF_WEEK;
    }

    
    /**
     * Gets the {@link Set} of {@link DayOfWeek} instances that have been used to 
     * build this instance of {@link DaysOfWeek}.
     * 
     * @return The {@link Set} of {@link DayOfWeek} instances that were used to
     * create this object.
     */
    public Set<DayOfWeek> getDaysOfWeek() {
        // Returns a copy, so callers cannot change the days held here.
        return new HashSet<DayOfWeek>(m_daysOfWeek);
    }
    
    /**
     * Renders as a boolean array, the set of days of week used to create this object.
     * The array has 7 elements, one per day of the week, starting with Sunday
     * at index 0 and ending with Saturday at index 6.
     * @return A boolean array with true values indicating the days present in this object
     * instance.  
     */
    public boolean[] getDaysOfWeekAsMap() {
        
        boolean[] daysAsMap = new boolean[7];
        
        for (int i=0;i<daysAsMap.length;i++) {
            daysAsMap[i] = false;
        }

        // Index order is fixed: Sunday 0 through Saturday 6.
        if (m_daysOfWeek.contains(DayOfWeek.SUNDAY))
            daysAsMap[0] = true;
        if (m_daysOfWeek.contains(DayOfWeek.MONDAY))
            daysAsMap[1] = true;
        if (m_daysOfWeek.contains(DayOfWeek.TUESDAY))
            daysAsMap[2] = true;
        if (m_daysOfWeek.contains(DayOfWeek.WEDNESDAY))
            daysAsMap[3] = true;
        if (m_daysOfWeek.contains(DayOfWeek.THURSDAY))
            daysAsMap[4] = true;
        if (m_daysOfWeek.contains(DayOfWeek.FRIDAY))
            daysAsMap[5] = true;
        if (m_daysOfWeek.contains(DayOfWeek.SATURDAY))
            daysAsMap[6] = true;
        
        return daysAsMap;
    }

    @Override
    public String cronDayScheduleExpression() {
        StringBuffer buf = new StringBuffer("");
        // Day of month is '?' because day of week is given, e.g. "? * MON,WED".
        buf.append("? * "); // day of month and month
        buf.append(cronDaysOfWeekExpression(m_daysOfWeek));
        return buf.toString();
    }

    
    /**
     * Output always runs Sunday to Saturday, whatever the set's iteration order.
     */
    String cronDaysOfWeekExpression(Set<DayOfWeek> daysOfWeek) {
                
        StringBuffer buf = new StringBuffer();
        
        if (daysOfWeek.contains(DayOfWeek.SUNDAY))
            buf.append("SUN,");
        if (daysOfWeek.contains(DayOfWeek.MONDAY)) 
            buf.append("MON,");
        if (daysOfWeek.contains(DayOfWeek.TUESDAY)) 
            buf.append("TUE,");
        if (daysOfWeek.contains(DayOfWeek.WEDNESDAY)) {
            buf.append("WED,");
        }
        if (daysOfWeek.contains(DayOfWeek.THURSDAY)) {
            buf.append("THU,");
        }
        if (daysOfWeek.contains(DayOfWeek.FRIDAY)) {
            buf.append("FRI,");
        }
        if (daysOfWeek.contains(DayOfWeek.SATURDAY)) {
            buf.append("SAT,");
        }
        if (buf.length() > 0) {
            return buf.substring(0, buf.length()-1);  // strip the last comma
        }
        // An empty set gives "? ", so the full day expression becomes "? * ? ".
        return "? ";  // default to nothing specified
   }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Same day list as the cron form, but without the "? * " prefix.
        return cronDaysOfWeekExpression(getDaysOfWeek());
    }

}
