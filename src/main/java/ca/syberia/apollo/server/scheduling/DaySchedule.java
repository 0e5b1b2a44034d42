package ca.syberia.apollo.server.scheduling;

import ca.syberia.util.Log;

/**
 * The abstraction of all of the different ways that schedules can be 
 * further refined with days. 
 */
public abstract class DaySchedule implements Cloneable {

    /**
     * Gets the type of day schedule.
     * 
     * @return A {@link DayScheduleType} representing the type of day schedule being used.
     */
    public abstract DayScheduleType getType();
    
    /**
     * Generates the day portion of a cron expression.
     * 
     * @return The string to used that represents the day-related schedule.
     */
    public abstract String cronDayScheduleExpression();
    
    
    /**
     * Creates a clone of this object.
     */
    public Object clone() {
        try {
            // DaySchedule implements Cloneable, so Object.clone succeeds for every subclass. The
            // copy is shallow, so a cloned DaysOfWeek shares the same Set.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // On failure callers get null rather than an exception.
            Log.warning(this, 1, "Failed to clone", e);
            return null;
        }
    }
    
}
