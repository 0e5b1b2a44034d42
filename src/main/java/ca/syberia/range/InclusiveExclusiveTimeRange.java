package ca.syberia.range;

/**
 * A time range holding its start time but not its end time.
 */
public class InclusiveExclusiveTimeRange extends TimeRange
{
    /**
     * The range that sets no time limit.
     */
    public static final InclusiveExclusiveTimeRange UNDEFINED = new InclusiveExclusiveTimeRange(-1L, -1L);

    public InclusiveExclusiveTimeRange(long start, long end)
    {
        super(start, end);
    }

    public boolean isEndInclusive()
    {
        return false;
    }

    public LongRange createLongRange(long start, long end)
    {
        return new InclusiveExclusiveTimeRange(start, end);
    }
}
