package ca.syberia.field;

/**
 * A token number is out of the range that can be defined.
 */
public class TokenValueInvalidException extends TokenException
{
    public TokenValueInvalidException(String message)
    {
        super(message);
    }
}
