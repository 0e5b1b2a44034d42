package ca.syberia.range;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * The packet ranges of one band, kept in order of start time (then of first sequence
 * number). Adding a range merges it with the ranges it overlaps or adjoins where the
 * ranges allow it (PacketRangeIF.isMergeAllowed), so the list holds one range for each
 * run of packets without a gap.
 */
public class PacketRangeList<P extends PacketRangeIF>
extends AbstractCollection<P>
{
    /**
     * Looks at packet ranges one by one, by value.
     */
    public interface RangeViewer
    {
        /**
         * @return true to stop viewing ranges.
         */
        public boolean viewRange(long startTime,
                                 long endTime,
                                 int firstSeqNo,
                                 int lastSeqNo,
                                 boolean isInstantaneous);
    }

    /**
     * Limits on the gaps listed by getGaps(long, GapListParameters). Gaps that end within
     * the maximum age of the end of the last range are new gaps, the others old gaps; at
     * most the given number of the oldest old gaps and of the newest new gaps are listed.
     */
    public static class GapListParameters
    {
        private final int m_maxNumOldGaps;
        private final int m_maxNumNewGaps;
        private final long m_maxAgeNanosOfNewGap;
        private final boolean m_excludeTimeTears;
        private final boolean m_excludeSequenceResets;

        /**
         * @param excludeTimeTears leave out gaps that miss no sequence number.
         * @param excludeSequenceResets leave out gaps across which the sequence numbers
         *      start again lower.
         */
        public GapListParameters(int maxNumOldGaps,
                                 int maxNumNewGaps,
                                 long maxAgeNanosOfNewGap,
                                 boolean excludeTimeTears,
                                 boolean excludeSequenceResets)
        {
            m_maxNumOldGaps = maxNumOldGaps;
            m_maxNumNewGaps = maxNumNewGaps;
            m_maxAgeNanosOfNewGap = maxAgeNanosOfNewGap;
            m_excludeTimeTears = excludeTimeTears;
            m_excludeSequenceResets = excludeSequenceResets;
        }

        public int getMaxNumOldGaps()
        {
            return m_maxNumOldGaps;
        }

        public int getMaxNumNewGaps()
        {
            return m_maxNumNewGaps;
        }

        public long getMaxAgeNanosOfNewGap()
        {
            return m_maxAgeNanosOfNewGap;
        }

        public boolean isExcludeTimeTears()
        {
            return m_excludeTimeTears;
        }

        public boolean isExcludeSequenceResets()
        {
            return m_excludeSequenceResets;
        }
    }

    private static final Comparator ORDER = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            PacketRangeIF r1 = (PacketRangeIF) o1;
            PacketRangeIF r2 = (PacketRangeIF) o2;
            if (r1.getStartTime() != r2.getStartTime())
            {
                return r1.getStartTime() < r2.getStartTime() ? -1 : 1;
            }
            if (r1.getFirstSeqNo() != r2.getFirstSeqNo())
            {
                return r1.getFirstSeqNo() < r2.getFirstSeqNo() ? -1 : 1;
            }
            return 0;
        }
    };

    private final ArrayList<P> m_ranges;

    public PacketRangeList()
    {
        m_ranges = new ArrayList<P>();
    }

    /**
     * A list holding the given ranges, merged where they adjoin.
     */
    public PacketRangeList(Collection<? extends P> ranges)
    {
        m_ranges = new ArrayList<P>(ranges.size());
        addAll(ranges);
    }

    /**
     * Adds the range in order, merging it into the range before it and merging the ranges
     * after it into the result where allowed. A merged range is changed in place.
     */
    public boolean add(P range)
    {
        int position = findPosition(range);
        int index;
        if (position > 0 && m_ranges.get(position - 1).merge(range))
        {
            index = position - 1;
        }
        else
        {
            m_ranges.add(position, range);
            index = position;
        }
        P merged = m_ranges.get(index);
        while (index + 1 < m_ranges.size() && merged.merge(m_ranges.get(index + 1)))
        {
            m_ranges.remove(index + 1);
        }
        return true;
    }

    /**
     * The index after every range that sorts before or equal to the given one.
     */
    private int findPosition(PacketRangeIF range)
    {
        int low = 0;
        int high = m_ranges.size();
        while (low < high)
        {
            int middle = (low + high) >>> 1;
            if (ORDER.compare(m_ranges.get(middle), range) <= 0)
            {
                low = middle + 1;
            }
            else
            {
                high = middle;
            }
        }
        return low;
    }

    public Iterator<P> iterator()
    {
        return m_ranges.iterator();
    }

    public ListIterator<P> listIterator()
    {
        return m_ranges.listIterator();
    }

    public int size()
    {
        return m_ranges.size();
    }

    public void clear()
    {
        m_ranges.clear();
    }

    /**
     * True if one range of the list holds all of the given range's packets; for anything
     * else, true if the list holds an equal object.
     */
    public boolean contains(Object o)
    {
        if (!(o instanceof PacketRangeIF))
        {
            return m_ranges.contains(o);
        }
        PacketRangeIF range = (PacketRangeIF) o;
        for (Iterator<P> it = m_ranges.iterator(); it.hasNext();)
        {
            PacketRangeIF next = it.next();
            if (PacketRange.containsTime(next.getTime(), range.getTime())
                && range.getFirstSeqNo() >= next.getFirstSeqNo()
                && range.getLastSeqNo() <= next.getLastSeqNo())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True if a range of the list holds the packet with the given start time and sequence
     * number.
     */
    public boolean contains(long time, int seqNo)
    {
        for (Iterator<P> it = m_ranges.iterator(); it.hasNext();)
        {
            PacketRangeIF next = it.next();
            if (next.getTime().contains(time)
                && seqNo >= next.getFirstSeqNo() && seqNo <= next.getLastSeqNo())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the ranges of the list together hold every sequence number of the given range.
     */
    public boolean containsAllSequences(SequenceRange sequences)
    {
        IntRangeList held = new IntRangeList();
        for (Iterator<P> it = m_ranges.iterator(); it.hasNext();)
        {
            PacketRangeIF next = it.next();
            held.add(new IntRange(next.getFirstSeqNo(), next.getLastSeqNo()));
        }
        for (Iterator it = held.iterator(); it.hasNext();)
        {
            IntRange range = (IntRange) it.next();
            if (range.getStart() <= sequences.getStart() && range.getEnd() >= sequences.getEnd())
            {
                return true;
            }
        }
        return false;
    }

    public P getFirstRange()
    {
        return m_ranges.isEmpty() ? null : m_ranges.get(0);
    }

    public P getLastRange()
    {
        return m_ranges.isEmpty() ? null : m_ranges.get(m_ranges.size() - 1);
    }

    /**
     * A new list of the ranges; the ranges themselves are shared.
     */
    public List<P> getListClone()
    {
        return new ArrayList<P>(m_ranges);
    }

    /**
     * The ranges whose time overlaps the given time, in order.
     */
    public List<P> sublist(TimeRange time)
    {
        List<P> result = new ArrayList<P>();
        for (Iterator<P> it = m_ranges.iterator(); it.hasNext();)
        {
            P next = it.next();
            if (next.getTime().doesOverlap(time))
            {
                result.add(next);
            }
        }
        return result;
    }

    /**
     * The times of the ranges, merged where they overlap or adjoin.
     */
    public TimeRangeList getTimeRanges()
    {
        TimeRangeList times = new TimeRangeList();
        for (Iterator<P> it = m_ranges.iterator(); it.hasNext();)
        {
            times.merge(it.next().getTime());
        }
        return times;
    }

    /**
     * Hands the ranges in order to the handler until it returns PacketRangeHandler.STOP.
     */
    public <Q extends PacketRange> void processRanges(PacketRangeHandler<Q> handler)
    {
        for (Iterator<P> it = m_ranges.iterator(); it.hasNext();)
        {
            if (handler.handle((Q) it.next()) == PacketRangeHandler.STOP)
            {
                break;
            }
        }
    }

    /**
     * The gaps between consecutive ranges that end after the given time (all of them for a
     * negative time), in order.
     */
    public List<GapRange> getGaps(long startTime)
    {
        List<GapRange> gaps = new ArrayList<GapRange>();
        for (int i = 1; i < m_ranges.size(); i++)
        {
            GapRange gap = getGap(m_ranges.get(i - 1), m_ranges.get(i));
            if (gap != null && (startTime < 0 || gap.getEndTime() > startTime))
            {
                gaps.add(gap);
            }
        }
        return gaps;
    }

    /**
     * The gaps after the given time within the limits of the parameters, in order.
     */
    public List<GapRange> getGaps(long startTime, GapListParameters parameters)
    {
        List<GapRange> oldGaps = new ArrayList<GapRange>();
        List<GapRange> newGaps = new ArrayList<GapRange>();
        P last = getLastRange();
        long newGapLimit = last == null ? Long.MIN_VALUE : last.getEndTime() - parameters.getMaxAgeNanosOfNewGap();
        for (Iterator<GapRange> it = getGaps(startTime).iterator(); it.hasNext();)
        {
            GapRange gap = it.next();
            if (parameters.isExcludeTimeTears() && gap.getExpectedNumPackets() == 0)
            {
                continue;
            }
            if (parameters.isExcludeSequenceResets() && gap.getExpectedNumPackets() < 0)
            {
                continue;
            }
            if (gap.getEndTime() >= newGapLimit)
            {
                newGaps.add(gap);
            }
            else if (oldGaps.size() < parameters.getMaxNumOldGaps())
            {
                oldGaps.add(gap);
            }
        }
        int firstNew = Math.max(0, newGaps.size() - parameters.getMaxNumNewGaps());
        oldGaps.addAll(newGaps.subList(firstNew, newGaps.size()));
        return oldGaps;
    }

    /**
     * The gap from the earlier range to the later one, or null if the later one follows
     * directly.
     */
    private static GapRange getGap(PacketRangeIF earlier, PacketRangeIF later)
    {
        if (PacketRange.isAdjoiningAfter(later, earlier))
        {
            return null;
        }
        return new GapRangeImpl(earlier.getEndTime(), later.getStartTime(),
                                earlier.getLastSeqNo() + 1, later.getFirstSeqNo() - 1);
    }
}
