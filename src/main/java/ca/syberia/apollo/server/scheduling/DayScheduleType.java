package ca.syberia.apollo.server.scheduling;

/**
 * Defines the allowed types of days schedules in a project.
 */

public enum DayScheduleType {

    /**
     * A type of scheduling information where the schedule is further refined by assigning days of the
     * week to it.
     */
    DAYS_OF_WEEK { 
        // toString differs from name(); DAYS_OF_MONTH prints "SpecificDays".
        @Override
        public String toString() { return "DaysOfWeek"; }
    }, 
    
    /**
     * A type of scheduling information where the schedule is further refined by assigning
     * days of the month to it.
     */
    DAYS_OF_MONTH { 
        @Override
        public String toString() { return "SpecificDays"; }
    }, 
    
    /**
     * Only used as a placeholder for schedules that have no RunTime.
     */
    UNDEFINED { 
        @Override
        public String toString() { return "Undefined"; }
    };
    
    /**
     * Parses the provided string for a {@link DayScheduleType}.
     * @param daySchedule The string to parse.
     * @return The {@link DayScheduleType} represented by <code>daySchedule</code>
     * @throws IllegalScheduleTypeException Thrown if <code>daySchedule</code> cannot be
     * parsed as a valid {@link DayScheduleType}.
     */
    public static DayScheduleType parseDayScheduleType(String daySchedule) throws IllegalScheduleTypeException {
        // Matches name() case-insensitively, not toString(), so "days_of_week" parses but
        // "DaysOfWeek" and "SpecificDays" throw. A null argument matches nothing and also throws.
        if (DAYS_OF_WEEK.name().equalsIgnoreCase(daySchedule))
            return DAYS_OF_WEEK;
        else if (DAYS_OF_MONTH.name().equalsIgnoreCase(daySchedule))
            return DAYS_OF_MONTH;
        else if (UNDEFINED.name().equalsIgnoreCase(daySchedule))
            return UNDEFINED;
        else
            throw new IllegalScheduleTypeException("Invalid day schedule type -- " + daySchedule);
    }

}
