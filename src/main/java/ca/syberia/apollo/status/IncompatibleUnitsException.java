package ca.syberia.apollo.status;

/**
 * <code>Exception</code> subclass that is thrown when operations that require
 * compatible units are given incompatible units.
 */
public class IncompatibleUnitsException extends Exception
{
    /**
     * A checked exception, so callers of methods declaring it must catch or redeclare it. The
     * constructors mirror Exception's four forms.
     */
    public IncompatibleUnitsException()
    {
        super();
    }
    
    public IncompatibleUnitsException(String message)
    {
        super(message);
    }

    public IncompatibleUnitsException(Throwable cause)
    {
        super(cause);
    }


    public IncompatibleUnitsException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
