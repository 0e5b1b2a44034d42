package ca.syberia.field;

/**
 * A token number is predefined or already defined in a dictionary.
 */
public class TokenAlreadyDefinedException extends TokenException
{
    public TokenAlreadyDefinedException(String message)
    {
        super(message);
    }
}
