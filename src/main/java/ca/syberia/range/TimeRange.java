package ca.syberia.range;

import java.util.Date;

/**
 * A range of times in nanoseconds since the Unix epoch.
 * A range whose start and end are both -1, or whose end is before its start,
 * defines no time at all (isUndefined).
 */
public abstract class TimeRange extends LongRange
{
    private static final long NANOS_PER_MILLI = 1000000L;

    protected TimeRange(long start, long end)
    {
        super(start, end);
    }

    /**
     * A new range of the same kind as this one.
     */
    public TimeRange create(long start, long end)
    {
        return (TimeRange) createLongRange(start, end);
    }

    /**
     * True if this range defines no time: both ends -1, or the end before the start.
     */
    public boolean isUndefined()
    {
        return (getStart() == -1L && getEnd() == -1L) || getEnd() < getStart();
    }

    public long getStartMillis()
    {
        return getStart() / NANOS_PER_MILLI;
    }

    public long getEndMillis()
    {
        return getEnd() / NANOS_PER_MILLI;
    }

    public long getSpanMillis()
    {
        return getSpan() / NANOS_PER_MILLI;
    }

    public Date getStartDate()
    {
        return new Date(getStartMillis());
    }
}
