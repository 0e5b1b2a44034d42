package ca.syberia.util;

/**
 * The date and time formats used throughout the application.  All are in
 * UTC.  Each call returns a new formatter, since a formatter must not be
 * used by two threads at once.
 */
public class DateFormats
{
    /** "2011-03-04 12:00:00", the form users type times in. */
    private static final String ISO8601_NO_ZONE = "yyyy-MM-dd HH:mm:ss";
    /** "2011-03-04 12:00:00 UTC"; parsing also accepts the form without the zone. */
    private static final String ISO8601 = ISO8601_NO_ZONE + " z";
    /** "2011-03-04 12:00:00.123"; formatNanos adds the six digits below the millisecond. */
    private static final String ISO8601_WITH_MILLIS = ISO8601_NO_ZONE + ".SSS";
    /** "2011-03-04 12:00:00.123456789" */
    private static final String ISO8601_WITH_NANOS = ISO8601_NO_ZONE + ".SSSSSSSSS";
    /** "20110304_120000", for file names. */
    private static final String FILE_NAME = "yyyyMMdd_HHmmss";
    /** "20110304120000", digits only, for names and numbers. */
    private static final String TIME_STAMP = "yyyyMMddHHmmss";
    /** "2011-03-04" */
    private static final String DATE_ONLY = "yyyy-MM-dd";
    /** "12:00:00" */
    private static final String TIME_ONLY = "HH:mm:ss";
    /** "Fri" */
    private static final String DAY_OF_WEEK = "EEE";

    private DateFormats()
    {
    }

    public static DateFormatter getISO8601()
    {
        return new DateFormatter(ISO8601);
    }

    public static DateFormatter getISO8601NoZone()
    {
        return new DateFormatter(ISO8601_NO_ZONE);
    }

    public static DateFormatter getISO8601WithMillis()
    {
        return new DateFormatter(ISO8601_WITH_MILLIS);
    }

    /**
     * Formats nanosecond times with all nine digits of the second's fraction.
     */
    public static DateFormatter getISO8601WithNanos()
    {
        return DateFormatterImpl.get(ISO8601_WITH_NANOS);
    }

    public static DateFormatter getFileName()
    {
        return new DateFormatter(FILE_NAME);
    }

    public static DateFormatter getTimeStamp()
    {
        return new DateFormatter(TIME_STAMP);
    }

    public static DateFormatter getDateOnly()
    {
        return new DateFormatter(DATE_ONLY);
    }

    public static DateFormatter getTimeOnly()
    {
        return new DateFormatter(TIME_ONLY);
    }

    public static DateFormatter getDayOfWeek()
    {
        return new DateFormatter(DAY_OF_WEEK);
    }
}
