package ca.syberia.apollo.core.info;

/**
 * An Exception indicating that the datalogger model was not recognized.
 */
public class UnrecognizedModelException extends Exception
{
    /** Constructs an UnrecognizedModelException with a <code>null</code> detail
     * message.
     */
    public UnrecognizedModelException()
    {
	super();
    }

    /** Constructs an UnrecognizedModelException with the specified detail message.
     * @param s the detail message.
     */
    public UnrecognizedModelException(String s)
    {
	super(s);
    }

    /** 
     * ctor with an embedded exception.
     * @param cause the original exception.
     */
    public UnrecognizedModelException(Throwable cause)
    {
        // The message becomes cause.toString() when cause is not null, and null otherwise.
        super(cause);
    }
    
    /** 
     * ctor with a message and an embedded exception.
     * @param message the reason.
     * @param cause the original exception which caused this one.
     */
    public UnrecognizedModelException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
