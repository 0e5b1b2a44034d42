package ca.syberia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * This class implements date and time formatting and parsing (in
 * UTC time zone) with millisecond or nanosecond precision.
 * The internal date and time implementation are according to
 * java.util.Date, and has millisecond precision, so special 
 * routines and precautions are taken to capture and transmit
 * date and time with nanosecond precision.
 */
public class DateFormatter {
    
    private static final char MILLISECOND_PATTERN_CHAR = 'S';
    private static final SimpleTimeZone UTC_TIME_ZONE = new SimpleTimeZone(0, "UTC");
    private static final long NS_PER_MS = 1000000;

    /**
     * SimpleDateFormat keeps mutable state, so one DateFormatter should not be used from several
     * threads at once without outside locking.
     */
    private final SimpleDateFormat m_formatter;
    private final String m_pattern;
    
    public DateFormatter(String pattern) {
        m_pattern = pattern;
        m_formatter = new SimpleDateFormat(pattern);
        m_formatter.setLenient(true);
        // All formatting and parsing are in UTC, whatever the default time zone.
        m_formatter.setTimeZone(UTC_TIME_ZONE);
    }
    
    public String getPattern() {
        return m_pattern;
    }
    
    public String format(final Date date) {
        return m_formatter.format(date);
    }
    
    public Date parse(String text) throws ParseException {
        try {
            return m_formatter.parse(text);
        }
        catch (ParseException pe) {
            // Fallback for text shorter than the pattern: parse with the pattern cut to the text's
            // length, so 10 characters are parsed with the first 10 pattern characters. A pattern
            // starting with "yyyy" needs at least four characters so the year is whole.
            if (text.length() < m_pattern.length() &&
                    (!m_pattern.startsWith("yyyy") ||
                            text.length() >= 4)) {
                SimpleDateFormat shortFormat = 
                    new SimpleDateFormat(m_pattern.substring(0, text.length()));
                shortFormat.setTimeZone(UTC_TIME_ZONE);
                return shortFormat.parse(text);
            }
            throw pe;
        }
    }
    
    public String format(final long milliseconds) {
        return format(new Date(milliseconds));
    }
    
    /**
     * Formats the millisecond part with the pattern, then appends the sub-millisecond digits. With
     * "SSS", 9-3=6 digits follow: 1,234,567,890 ns gives millisecond 234, then "567890". The
     * digits go at the very end, so the S run should end the pattern.
     */
    public String formatNanos(final long nanoseconds) {
        if (getPattern().indexOf(MILLISECOND_PATTERN_CHAR) > 0) {
            int numMillisecondsFields = getPattern().lastIndexOf(MILLISECOND_PATTERN_CHAR) -
                getPattern().indexOf(MILLISECOND_PATTERN_CHAR) + 1;
            int mod = (int)Math.pow(10, 9-numMillisecondsFields);
            return new StringBuffer().append(format(nanoseconds / NS_PER_MS))
                .append(padWithZeroes(nanoseconds % mod, 9-numMillisecondsFields)).toString();
        }
        else {
            return format(nanoseconds / NS_PER_MS);
        }
    }
    
    /**
     * Left-pads with '0' to the given width; longer numbers are left as they are.
     */
    private String padWithZeroes(long num, int numberOfDigits) {
        StringBuffer string = new StringBuffer(Long.toString(num));
        while (string.length() < numberOfDigits)
            string.insert(0, '0');
        return string.toString();
    }
    
    public long parseToMillis(String text) throws ParseException {
        return parse(text).getTime();
    }
    
    public long parseToNanos(String text) throws ParseException {
        int decimalPoint = text.lastIndexOf(".");
        // A fraction of fewer than three digits is filled up with zeros to whole milliseconds.
        while (decimalPoint != -1 && text.length() < decimalPoint+4)
            text += "0";
        // A time without a fraction of a second, such as that of a file name, or with at most
        // three fraction digits, is whole milliseconds.
        if (decimalPoint == -1 || text.length() <= decimalPoint+4)
            return parseToMillis(text) * NS_PER_MS;
        String dateToParse = text.substring(0, decimalPoint+4);
        long timeInMillis = parseToMillis(dateToParse);
        long afterMillis = Integer.parseInt(text.substring(decimalPoint+4));
        return timeInMillis*NS_PER_MS+afterMillis;
    }
}
