package ca.syberia.apollo.server.scheduling;

/**
 * Indicates that an illegal value has been used to specify a day of the week.
 */
public class IllegalDayNameException extends IllegalArgumentException {
    
    /**
     * Creates an instance of <code>IllegalDayNameException</code>
     * with the provided descriptive message.
     * 
     * @param description The informative message used to indicate the error.
     */
    public IllegalDayNameException(String description) {
        // Unchecked, because it extends IllegalArgumentException; callers need not declare or
        // catch it.
        super(description);
    }    
}
