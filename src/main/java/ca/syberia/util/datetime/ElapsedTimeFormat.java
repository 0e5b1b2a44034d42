package ca.syberia.util.datetime;

/**
 * Formats a length of time for people to read: "1d 02:03:04.005" for one
 * day, 2 hours, 3 minutes, 4 seconds and 5 milliseconds; the days are left
 * out when there are none, and a negative length starts with '-'.
 */
public class ElapsedTimeFormat
{
    private static final long MS_PER_SECOND = 1000L;
    private static final long MS_PER_MINUTE = 60L * MS_PER_SECOND;
    private static final long MS_PER_HOUR = 60L * MS_PER_MINUTE;
    private static final long MS_PER_DAY = 24L * MS_PER_HOUR;

    private ElapsedTimeFormat()
    {
    }

    /**
     * @param millis the length of time in milliseconds
     */
    public static String format(long millis)
    {
        StringBuffer text = new StringBuffer();
        long rest = millis;
        if (rest < 0)
        {
            text.append('-');
            // Long.MIN_VALUE has no positive counterpart; one millisecond less is close enough
            rest = (rest == Long.MIN_VALUE) ? Long.MAX_VALUE : -rest;
        }
        long days = rest / MS_PER_DAY;
        rest %= MS_PER_DAY;
        if (days > 0)
            text.append(days).append("d ");
        appendPadded(text, rest / MS_PER_HOUR, 2);
        rest %= MS_PER_HOUR;
        text.append(':');
        appendPadded(text, rest / MS_PER_MINUTE, 2);
        rest %= MS_PER_MINUTE;
        text.append(':');
        appendPadded(text, rest / MS_PER_SECOND, 2);
        text.append('.');
        appendPadded(text, rest % MS_PER_SECOND, 3);
        return text.toString();
    }

    private static void appendPadded(StringBuffer text, long value, int digits)
    {
        String number = Long.toString(value);
        for (int i = number.length(); i < digits; i++)
        {
            text.append('0');
        }
        text.append(number);
    }
}
