package ca.syberia.range;

/**
 * A time range holding both its start time and its end time, such as the times of a
 * run of instantaneous packets.
 */
public class InclusiveInclusiveTimeRange extends TimeRange
{
    public InclusiveInclusiveTimeRange(long start, long end)
    {
        super(start, end);
    }

    public boolean isEndInclusive()
    {
        return true;
    }

    public LongRange createLongRange(long start, long end)
    {
        return new InclusiveInclusiveTimeRange(start, end);
    }
}
