package ca.syberia.apollo.server.scheduling;

/**
 * An exception thrown when the days of the month string
 * encoded in the exception is not valid. 
 */
public class IllegalDaysOfMonthException extends Exception {

    /**
     * Creates an exception regarding the invalid days of the month string
     * with the message of the provided description. 
     * @param description The description of the problem.
     */
    public IllegalDaysOfMonthException(String description){
        // Checked exception, so DaysOfMonth constructors and callers must declare or catch it.
        super(description);
    }
}
