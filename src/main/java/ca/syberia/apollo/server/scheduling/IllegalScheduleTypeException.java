package ca.syberia.apollo.server.scheduling;

/**
 * Encodes an exception indicating that the schedule type that has been
 * encountered is not known.
 */
public class IllegalScheduleTypeException extends IllegalArgumentException {
    /**
     * Unchecked; the throws clauses naming it are informational only.
     */
    public IllegalScheduleTypeException(String string) {
        super(string);
    }
}
