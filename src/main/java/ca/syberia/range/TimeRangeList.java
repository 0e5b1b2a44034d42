package ca.syberia.range;

import java.util.Collection;
import java.util.Iterator;

/**
 * A sorted list of non-overlapping time ranges; adding a range merges it with the ranges
 * it overlaps or adjoins.
 */
public class TimeRangeList extends LongRangeList<TimeRange>
{
    public TimeRangeList()
    {
        super();
    }

    public TimeRangeList(TimeRange range)
    {
        super();
        merge(range);
    }

    public TimeRangeList(TimeRange[] ranges)
    {
        super(ranges.length);
        for (int i = 0; i < ranges.length; i++)
        {
            merge(ranges[i]);
        }
    }

    public TimeRangeList(Collection<TimeRange> ranges)
    {
        super(ranges.size());
        for (Iterator<TimeRange> it = ranges.iterator(); it.hasNext();)
        {
            merge(it.next());
        }
    }

    /**
     * A copy of the given list; the ranges themselves are shared.
     */
    public TimeRangeList(LongRangeList<TimeRange> list)
    {
        super(list);
    }

    /**
     * The parts of the ranges of this list that fall within start..end.
     */
    public TimeRangeList subList(long start, long end)
    {
        return new TimeRangeList(super.subList(start, end));
    }

    /**
     * The range from the start of the first range to the end of the last one, of the
     * first range's kind, or null if the list is empty.
     */
    public LongRange getOverallLongRange()
    {
        if (isEmpty())
        {
            return null;
        }
        return get(0).createLongRange(getMinStart(), getMaxEnd());
    }
}
