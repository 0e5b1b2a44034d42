package ca.syberia.util;

import ca.syberia.util.datetime.ElapsedTimeFormat;

/**
 * Formats lengths of time for display, as {@link ElapsedTimeFormat} does.
 */
public class NmxTimeFormat
{
    public NmxTimeFormat()
    {
    }

    /**
     * @param millis a length of time in milliseconds
     * @return e.g. "1d 02:03:04.005"
     */
    public String format(long millis)
    {
        return ElapsedTimeFormat.format(millis);
    }
}
