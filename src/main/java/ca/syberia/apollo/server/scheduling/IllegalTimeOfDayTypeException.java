package ca.syberia.apollo.server.scheduling;

/**
 * Used to indicate that an illegal type of time of day schedules has been attempted
 * to be used.
 */
public class IllegalTimeOfDayTypeException extends IllegalArgumentException {
    /**
     * Creates an instance of <code>IllegalTimeOfDayTypeException</code>
     * initialized with the specified error message string.
     * 
     * @param message The informative message used to describe the exception.
     */
    public IllegalTimeOfDayTypeException(String message) {
        // Unchecked, because it extends IllegalArgumentException; callers need not declare or
        // catch it.
        super(message);
    }
}
