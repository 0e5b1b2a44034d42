package ca.syberia.geographic.positiontr;

/**
 * The positions or the available times of a source could not be found.
 */
public class PositionTimeRangesException extends Exception
{
    public PositionTimeRangesException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
