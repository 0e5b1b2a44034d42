package ca.syberia.range;

/**
 * The time range holding no time. Ranges created from it are inclusive-exclusive.
 */
public class EmptyTimeRange extends TimeRange
{
    private static final EmptyTimeRange INSTANCE = new EmptyTimeRange();

    private EmptyTimeRange()
    {
        super(-1L, -1L);
    }

    public static EmptyTimeRange instance()
    {
        return INSTANCE;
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
