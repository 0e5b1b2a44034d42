package ca.syberia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * A date format in UTC.  Besides dates it formats times given as seconds
 * since 1970, the unit of NMX times.
 * Like any SimpleDateFormat it must not be shared between threads.
 */
public class NmxDateFormat extends SimpleDateFormat
{
    private static final long MS_PER_SECOND = 1000L;

    public NmxDateFormat(String pattern)
    {
        super(pattern);
        setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    /**
     * Formats a time given in seconds since 1970, e.g. 90 with "HH:mm:ss"
     * gives "00:01:30".
     */
    public String format(long seconds)
    {
        return format(new Date(seconds * MS_PER_SECOND));
    }
}
