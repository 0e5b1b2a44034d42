package ca.syberia.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;

/**
 * A {@link DateFormatter} (UTC) that may be shared between threads, and
 * whose run of 'S' in the pattern means digits of the second's fraction:
 * with "ss.SSSSSS", 1.234567891 s formats as "01.234567", and with "ss.S"
 * as "01.2".  formatNanos fills in exactly as many digits as there are
 * 'S', and parseToNanos reads a fraction of any length.
 * <p>
 * Instances are obtained with {@link #get(String)}.
 */
public class DateFormatterImpl extends DateFormatter
{
    private static final long NS_PER_MS = 1000000L;
    private static final long NS_PER_SECOND = 1000000000L;
    private static final int NANO_DIGITS = 9;
    private static final char QUOTE = '\'';
    private static final char FRACTION = 'S';
    private static final SimpleTimeZone UTC_TIME_ZONE = new SimpleTimeZone(0, "UTC");

    private static final Map s_formatters = new HashMap();

    /**
     * Pattern before the fraction run; null when there is no run.
     */
    private final SimpleDateFormat m_beforeFraction;
    /**
     * Pattern after the fraction run; null when there is no run.
     */
    private final SimpleDateFormat m_afterFraction;
    /**
     * Number of fraction digits; 0 when the pattern has no run of 'S'.
     */
    private final int m_fractionDigits;

    /**
     * Returns the formatter for a pattern, the same one for each call with
     * that pattern.
     */
    public static DateFormatter get(String pattern)
    {
        synchronized (s_formatters)
        {
            DateFormatter formatter = (DateFormatter)s_formatters.get(pattern);
            if (formatter == null)
            {
                formatter = new DateFormatterImpl(pattern);
                s_formatters.put(pattern, formatter);
            }
            return formatter;
        }
    }

    private DateFormatterImpl(String pattern)
    {
        super(pattern);
        int start = findFractionRun(pattern);
        if (start < 0)
        {
            m_beforeFraction = null;
            m_afterFraction = null;
            m_fractionDigits = 0;
        }
        else
        {
            int end = start;
            while (end < pattern.length() && pattern.charAt(end) == FRACTION)
                end++;
            m_beforeFraction = createFormat(pattern.substring(0, start));
            m_afterFraction = createFormat(pattern.substring(end));
            m_fractionDigits = end - start;
        }
    }

    private static SimpleDateFormat createFormat(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(true);
        format.setTimeZone(UTC_TIME_ZONE);
        return format;
    }

    /**
     * Index of the first 'S' outside quotes, or -1.
     */
    private static int findFractionRun(String pattern)
    {
        boolean quoted = false;
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if (c == QUOTE)
                quoted = !quoted;
            else if (c == FRACTION && !quoted)
                return i;
        }
        return -1;
    }

    public synchronized String format(Date date)
    {
        if (m_afterFraction == null)
            return super.format(date);
        long ms = date.getTime();
        long seconds = floorDiv(ms, 1000L);
        return formatFraction(new Date(seconds * 1000L), (ms - seconds * 1000L) * NS_PER_MS);
    }

    public synchronized Date parse(String text) throws ParseException
    {
        if (m_afterFraction == null)
            return super.parse(text);
        return new Date(floorDiv(parseToNanos(text), NS_PER_MS));
    }

    /**
     * Formats nanoseconds since 1970 with exactly as many fraction digits as
     * the pattern has 'S'; further digits are cut off, not rounded.
     */
    public synchronized String formatNanos(long nanoseconds)
    {
        // floor to the second so times before 1970 keep a positive fraction
        long seconds = floorDiv(nanoseconds, NS_PER_SECOND);
        long fraction = nanoseconds - seconds * NS_PER_SECOND;
        if (m_afterFraction == null)
            return super.format(new Date(floorDiv(nanoseconds, NS_PER_MS)));
        return formatFraction(new Date(seconds * 1000L), fraction);
    }

    private String formatFraction(Date date, long fraction)
    {
        StringBuffer text = new StringBuffer(m_beforeFraction.format(date));
        String nine = Long.toString(fraction);
        while (nine.length() < NANO_DIGITS)
            nine = "0" + nine;
        if (m_fractionDigits <= NANO_DIGITS)
        {
            text.append(nine.substring(0, m_fractionDigits));
        }
        else
        {
            text.append(nine);
            for (int i = NANO_DIGITS; i < m_fractionDigits; i++)
                text.append('0');
        }
        text.append(m_afterFraction.format(date));
        return text.toString();
    }

    /**
     * Parses text with the pattern, reading all the digits where the
     * pattern has its run of 'S' as the fraction of the second.
     */
    public synchronized long parseToNanos(String text) throws ParseException
    {
        if (m_afterFraction == null)
            return super.parse(text).getTime() * NS_PER_MS;
        ParsePosition position = new ParsePosition(0);
        Date date = m_beforeFraction.parse(text, position);
        if (date == null)
            throw new ParseException("Unparseable date: \"" + text + "\"", position.getErrorIndex());
        int start = position.getIndex();
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end)))
            end++;
        if (end == start)
            throw new ParseException("No fraction of a second in \"" + text + "\"", start);
        String digits = text.substring(start, end);
        if (digits.length() > NANO_DIGITS)
            digits = digits.substring(0, NANO_DIGITS);
        long fraction = Long.parseLong(digits);
        for (int i = digits.length(); i < NANO_DIGITS; i++)
            fraction *= 10;
        if (end < text.length())
        {
            position = new ParsePosition(end);
            if (m_afterFraction.parse(text, position) == null && m_afterFraction.toPattern().length() > 0)
                throw new ParseException("Unparseable date: \"" + text + "\"", position.getErrorIndex());
        }
        return date.getTime() * NS_PER_MS + fraction;
    }

    private static long floorDiv(long value, long divisor)
    {
        long quotient = value / divisor;
        if ((value % divisor != 0) && (value < 0))
            quotient--;
        return quotient;
    }
}
