package ca.syberia.util;

/**
 * Thrown when input data, such as the bytes of a packet or a units string,
 * is not valid.
 */
public class InvalidInputException extends Exception
{
    public InvalidInputException(String message)
    {
        super(message);
    }
}
