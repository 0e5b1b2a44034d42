package ca.syberia.field;

/**
 * A token number is out of the range that can be defined.
 */
public class TokenValueInvalidException extends TokenException
{
    public TokenValueInvalidException()
    {
        super();
    }

    public TokenValueInvalidException(String message)
    {
        super(message);
    }

    public TokenValueInvalidException(Throwable cause)
    {
        super(cause);
    }

    public TokenValueInvalidException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
