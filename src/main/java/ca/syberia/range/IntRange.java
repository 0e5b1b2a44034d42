package ca.syberia.range;

/**
 * A range of int values from a start to an end, both included.
 * Ranges are ordered by start, then by end.
 */
public class IntRange implements Comparable
{
    private final int m_start;
    private final int m_end;

    public IntRange(int start, int end)
    {
        m_start = start;
        m_end = end;
    }

    public int getStart()
    {
        return m_start;
    }

    public int getEnd()
    {
        return m_end;
    }

    public boolean contains(int value)
    {
        return value >= m_start && value <= m_end;
    }

    /**
     * The range covering both, of this range's kind, or null if they neither overlap nor adjoin.
     */
    public IntRange union(IntRange range)
    {
        if ((long) range.m_start > (long) m_end + 1 || (long) m_start > (long) range.m_end + 1)
        {
            return null;
        }
        return create(Math.min(m_start, range.m_start), Math.max(m_end, range.m_end));
    }

    /**
     * A new range of the same kind as this one.
     */
    protected IntRange create(int start, int end)
    {
        return new IntRange(start, end);
    }

    public int compareTo(Object o)
    {
        IntRange that = (IntRange) o;
        if (m_start != that.m_start)
        {
            return m_start < that.m_start ? -1 : 1;
        }
        if (m_end != that.m_end)
        {
            return m_end < that.m_end ? -1 : 1;
        }
        return 0;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof IntRange))
        {
            return false;
        }
        IntRange that = (IntRange) obj;
        return m_start == that.m_start && m_end == that.m_end;
    }

    public int hashCode()
    {
        return m_start * 31 + m_end;
    }

    public String toString()
    {
        return "[" + m_start + ", " + m_end + "]";
    }
}
