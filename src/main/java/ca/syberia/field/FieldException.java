package ca.syberia.field;

/**
 * A field could not be made, read or written.
 */
public class FieldException extends RuntimeException
{
    public FieldException()
    {
        super();
    }

    public FieldException(String message)
    {
        super(message);
    }

    public FieldException(Throwable cause)
    {
        super(cause);
    }

    public FieldException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
