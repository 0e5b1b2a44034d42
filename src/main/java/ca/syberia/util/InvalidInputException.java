package ca.syberia.util;

import java.io.IOException;

/**
 * Thrown when input data, such as the bytes of a packet or a units string,
 * is not valid.
 */
public class InvalidInputException extends IOException
{
    public InvalidInputException(String message)
    {
        super(message);
    }
}
