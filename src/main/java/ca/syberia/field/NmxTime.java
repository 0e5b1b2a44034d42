package ca.syberia.field;

import ca.syberia.util.DateFormats;

import java.text.ParseException;

/**
 * An NmxTime is a field that has the following characteristics:
 * It is a Literal.
 * Its string representation is always an ISO8601TimeWithMillis
 * Access to its representation is via a nanoseconds since 1970 value.
 *
 **/
public class NmxTime extends ConstantField
{
    /**
     * Prepare a field containing a given number of nanoseconds
     * since the Unix epoch.
     */
    public NmxTime(long nanosSinceEpoch)
    {
        // Long.MIN_VALUE marks an unset time; passing it makes isStringReady report false.
        m_time = nanosSinceEpoch;
    }

    /**
     * Prepare a field containing a given ISO8601 time.
     */
    public NmxTime(String iso8601time)
        throws ParseException
    {
        // Throws ParseException when the text does not fit the ISO 8601 with-millis format, so no
        // field is created.
        m_time = DateFormats.getISO8601WithMillis().parseToNanos(iso8601time);
    }

    /**
     * A field containing the given number of nanoseconds since the Unix epoch.
     */
    public static NmxTime get(long nanosSinceEpoch)
    {
        return (new NmxTime(nanosSinceEpoch));
    }

    public boolean isLiteral()
    {
        return (true);
    }

    public boolean isTime()
    {
        return (true);
    }

    public boolean isStringReady()
    {
        return (m_time != Long.MIN_VALUE);
    }

    protected String createString()
    {
        return (DateFormats.getISO8601WithMillis().formatNanos(getNanoseconds()));
    }

    // Note: this is not Object.hashCode()
    public int getHashCode()
    {
        // Keeps only the low 32 bits, so times exactly 2^32 ns (about 4.29 s) apart share a hash.
        return ((int)m_time);
    }

    // Note: this is not Object.equals().
    protected boolean optimizedEquals(Object obj)
    {
        if (obj instanceof NmxTime)
        {
            return (getNanoseconds() == ((NmxTime)obj).getNanoseconds());
        }
        return (false);
    }

    // -------------NmxTime methods--------------------
    public long getNanoseconds()
    {
        return (m_time);
    }

    // ----------------member data-----------------
    private long m_time = Long.MIN_VALUE;
}
