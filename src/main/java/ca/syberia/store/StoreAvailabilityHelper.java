package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.util.Iterator;
import java.util.List;

/**
 * Works out a band's available times from the store's available packet ranges, for stores that
 * can list their ranges but not answer time questions themselves.
 */
public class StoreAvailabilityHelper
{
    private StoreAvailabilityHelper()
    {
    }

    /**
     * From the start of the band's first range to the end of its last; empty if the store holds
     * nothing of the band.
     */
    public static TimeRange getOverallAvailableTime(RetrievalStore store, BandId bandId)
    {
        List<PacketRange> ranges;
        try
        {
            ranges = store.getAvailableRangesClone(bandId);
        }
        catch (TooManyGapsInStoreException e)
        {
            throw new StoreException("Too many gaps in " + bandId + " of " + store.getId(), e);
        }
        if (ranges == null || ranges.isEmpty())
        {
            return EmptyTimeRange.instance();
        }
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (Iterator<PacketRange> it = ranges.iterator(); it.hasNext();)
        {
            PacketRange range = it.next();
            start = Math.min(start, range.getStartTime());
            end = Math.max(end, range.getEndTime());
        }
        return new InclusiveExclusiveTimeRange(start, end);
    }

    /**
     * The times of the band's ranges, merged where they touch.
     */
    public static TimeRangeList getAvailableTimes(RetrievalStore store, BandId band)
        throws StoreException, TooManyGapsInStoreException
    {
        TimeRangeList times = new TimeRangeList();
        List<PacketRange> ranges = store.getAvailableRangesClone(band);
        if (ranges != null)
        {
            for (Iterator<PacketRange> it = ranges.iterator(); it.hasNext();)
            {
                times.merge(it.next().getTime());
            }
        }
        return times;
    }

    /**
     * The band's available times cut to the given time range.
     */
    public static TimeRangeList getAvailableTimes(RetrievalStore store, BandId band, TimeRange timeRange)
        throws StoreException, TooManyGapsInStoreException
    {
        TimeRangeList times = new TimeRangeList();
        List<PacketRange> ranges = store.getAvailableRanges(band, timeRange);
        if (ranges != null)
        {
            for (Iterator<PacketRange> it = ranges.iterator(); it.hasNext();)
            {
                LongRange common = it.next().getTime().intersect(timeRange);
                if (common != null)
                {
                    times.merge(common);
                }
            }
        }
        return times;
    }
}
