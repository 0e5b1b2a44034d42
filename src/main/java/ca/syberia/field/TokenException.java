/*
 * Exception for a token that could not be made or encoded; its four constructors pass a message, a
 * cause, both or neither to FieldException.
 */
package ca.syberia.field;

/**
 * A token could not be made or encoded.
 */
public class TokenException extends FieldException
{
    public TokenException()
    {
        super();
    }

    public TokenException(String message)
    {
        super(message);
    }

    public TokenException(Throwable cause)
    {
        super(cause);
    }

    public TokenException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
