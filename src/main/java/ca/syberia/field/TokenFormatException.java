package ca.syberia.field;

/**
 * A string does not have the form of the token it is parsed as.
 */
public class TokenFormatException extends TokenException
{
    public TokenFormatException(String message)
    {
        super(message);
    }

    public TokenFormatException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
