package ca.syberia.range;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A range of long values from a start to an end. The start always belongs to the range;
 * whether the end does is decided by the subclass (isEndInclusive). All the comparisons
 * below work on the first value after the range, so ranges of both kinds can be mixed.
 * <p>
 * Ranges are ordered by start, then by the first value after them.
 * Subclasses must have a public (long, long) constructor, which LongRangeList uses.
 */
public abstract class LongRange
implements LongRangeIF, Comparable, Cloneable
{
    private long m_start;
    private long m_end;

    protected LongRange(long start, long end)
    {
        m_start = start;
        m_end = end;
    }

    /**
     * True if the end value belongs to the range.
     */
    public abstract boolean isEndInclusive();

    /**
     * A new range of the same kind as this one.
     */
    public abstract LongRange createLongRange(long start, long end);

    public long getStart()
    {
        return m_start;
    }

    public long getEnd()
    {
        return m_end;
    }

    protected void setStart(long start)
    {
        m_start = start;
    }

    protected void setEnd(long end)
    {
        m_end = end;
    }

    /**
     * The first value after the range. An inclusive end of Long.MAX_VALUE stays as is.
     */
    protected long getEndExclusive()
    {
        if (isEndInclusive() && m_end != Long.MAX_VALUE)
        {
            return m_end + 1;
        }
        return m_end;
    }

    /**
     * Turns the first value after a range into the end value of this kind of range.
     */
    protected long toEnd(long endExclusive)
    {
        if (isEndInclusive() && endExclusive != Long.MAX_VALUE)
        {
            return endExclusive - 1;
        }
        return endExclusive;
    }

    /**
     * The number of values in the range; never negative.
     */
    public long getSpan()
    {
        return Math.max(0, getEndExclusive() - m_start);
    }

    public boolean contains(long value)
    {
        return value >= m_start && value < getEndExclusive();
    }

    /**
     * True if every value of the given range is in this one.
     */
    public boolean contains(LongRange range)
    {
        return range.m_start >= m_start && range.getEndExclusive() <= getEndExclusive();
    }

    /**
     * True if the ranges share at least one value.
     */
    public boolean doesOverlap(LongRange range)
    {
        return m_start < range.getEndExclusive() && range.m_start < getEndExclusive();
    }

    /**
     * True if this range ends just before the given value.
     */
    public boolean isAdjoiningBefore(long value)
    {
        return getEndExclusive() == value;
    }

    /**
     * True if this range starts at the given value, taken as the first value after
     * something that ended there.
     */
    public boolean isAdjoiningAfter(long value)
    {
        return m_start == value;
    }

    /**
     * True if this range ends just where the given range starts.
     */
    public boolean isAdjoiningBefore(LongRange range)
    {
        return isAdjoiningBefore(range.m_start);
    }

    /**
     * True if this range starts just where the given range ends.
     */
    public boolean isAdjoiningAfter(LongRange range)
    {
        return isAdjoiningAfter(range.getEndExclusive());
    }

    /**
     * The range covering both ranges, of this range's kind, or null if they neither
     * overlap nor adjoin.
     */
    public LongRange union(LongRange range)
    {
        if (doesOverlap(range) || isAdjoiningBefore(range) || isAdjoiningAfter(range))
        {
            return createLongRange(Math.min(m_start, range.m_start),
                                   toEnd(Math.max(getEndExclusive(), range.getEndExclusive())));
        }
        return null;
    }

    /**
     * The values common to both ranges, of this range's kind, or null if they don't overlap.
     */
    public LongRange intersect(LongRange range)
    {
        if (!doesOverlap(range))
        {
            return null;
        }
        return createLongRange(Math.max(m_start, range.m_start),
                               toEnd(Math.min(getEndExclusive(), range.getEndExclusive())));
    }

    /**
     * The gap between this range and the given one, of this range's kind, or null if
     * they overlap or adjoin.
     */
    public LongRange inverse(LongRange range)
    {
        if (getEndExclusive() < range.m_start)
        {
            return createLongRange(getEndExclusive(), toEnd(range.m_start));
        }
        if (range.getEndExclusive() < m_start)
        {
            return createLongRange(range.getEndExclusive(), toEnd(m_start));
        }
        return null;
    }

    /**
     * The parts of this range outside the given one: none, one or two ranges. A range
     * that does not overlap comes back whole.
     */
    public LongRangeList remove(LongRange range)
    {
        LongRangeList remains = new LongRangeList(2);
        if (!doesOverlap(range))
        {
            remains.add(clone());
            return remains;
        }
        if (m_start < range.m_start)
        {
            remains.add(createLongRange(m_start, toEnd(range.m_start)));
        }
        if (range.getEndExclusive() < getEndExclusive())
        {
            remains.add(createLongRange(range.getEndExclusive(), m_end));
        }
        return remains;
    }

    /**
     * Writes the start and the end, 8 bytes each.
     */
    public void write(DataOutput stream)
    throws IOException
    {
        stream.writeLong(m_start);
        stream.writeLong(m_end);
    }

    public int compareTo(Object o)
    {
        LongRange that = (LongRange) o;
        if (m_start != that.m_start)
        {
            return m_start < that.m_start ? -1 : 1;
        }
        long end = getEndExclusive();
        long thatEnd = that.getEndExclusive();
        if (end != thatEnd)
        {
            return end < thatEnd ? -1 : 1;
        }
        return 0;
    }

    /**
     * Ranges holding the same values are equal, whatever their kind.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof LongRange))
        {
            return false;
        }
        LongRange that = (LongRange) obj;
        return m_start == that.m_start && getEndExclusive() == that.getEndExclusive();
    }

    public int hashCode()
    {
        long h = m_start * 31 + getEndExclusive();
        return (int) (h ^ (h >>> 32));
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return createLongRange(m_start, m_end);
        }
    }

    public String toString()
    {
        return "[" + m_start + ", " + m_end + (isEndInclusive() ? "]" : ")");
    }
}
