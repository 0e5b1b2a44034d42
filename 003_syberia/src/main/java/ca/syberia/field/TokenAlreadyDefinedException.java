package ca.syberia.field;

/**
 * A token number is predefined or already defined in a dictionary.
 */
public class TokenAlreadyDefinedException extends TokenException
{
    public TokenAlreadyDefinedException()
    {
        super();
    }

    public TokenAlreadyDefinedException(String message)
    {
        super(message);
    }

    public TokenAlreadyDefinedException(Throwable cause)
    {
        super(cause);
    }

    public TokenAlreadyDefinedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
