package ca.syberia.util;

/**
 * Thrown when a date lies outside the range a time value can hold, such
 * as nanoseconds since 1970 in a long (years 1677 to 2262).
 */
public class DateOverflowException extends Exception
{
    public DateOverflowException(String message)
    {
        super(message);
    }
}
