package ca.syberia.apollo.server.scheduling;

/**
 * Defines the allowed types of scheduling configurations in a project.
 */
public enum ProjectScheduleType {
    /** A type of scheduling configuration that controls the automatic execution of a project at some time in the future. */
    AUTOMATIC { 
        @Override
        public String toString() { return "Automatic"; }
    }, 
    
    /** A type of scheduling configuration where no automatic execution of the project occurs. */
    MANUAL { 
        @Override
        public String toString() { return "Manual"; }
    };

    /**
     * Parses the provided string for a {@link ProjectScheduleType}.
     * @param scheduleType The string to parse.
     * @return The {@link ProjectScheduleType} represented by <code>scheduleType</code>
     * @throws IllegalScheduleTypeException Thrown if <code>scheduleType</code> cannot be
     * parsed as a valid {@link ProjectScheduleType}.
     */
    public static ProjectScheduleType parseScheduleType(String scheduleType) throws IllegalScheduleTypeException {
        if (AUTOMATIC.name().equalsIgnoreCase(scheduleType))
            return AUTOMATIC;
        else if (MANUAL.name().equalsIgnoreCase(scheduleType))
            return MANUAL;
        else
            throw new IllegalScheduleTypeException("Invalid schedule type -- " + scheduleType);
    }

}
