package ca.syberia.range;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * A sorted list of int ranges that never overlap or adjoin: adding a range merges it with
 * the ranges it overlaps or adjoins.
 */
public class IntRangeList
{
    private final ArrayList m_ranges;

    public IntRangeList()
    {
        m_ranges = new ArrayList();
    }

    /**
     * A copy of the given list; the ranges themselves are shared.
     */
    public IntRangeList(IntRangeList copy)
    {
        m_ranges = new ArrayList(copy.m_ranges);
    }

    public boolean add(IntRange range)
    {
        return merge(range);
    }

    public boolean add(IntRangeList list)
    {
        boolean changed = false;
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            changed |= merge((IntRange) it.next());
        }
        return changed;
    }

    /**
     * Adds the range, merging it with the ranges it overlaps or adjoins.
     */
    public boolean merge(IntRange range)
    {
        if (range == null)
        {
            return false;
        }
        ListIterator it = m_ranges.listIterator();
        while (it.hasNext())
        {
            IntRange next = (IntRange) it.next();
            IntRange union = next.union(range);
            if (union != null)
            {
                range = union;
                it.remove();
            }
            else if (next.getStart() > range.getEnd())
            {
                it.previous();
                break;
            }
        }
        it.add(range);
        return true;
    }

    public Iterator iterator()
    {
        return m_ranges.iterator();
    }

    public int size()
    {
        return m_ranges.size();
    }

    public boolean isEmpty()
    {
        return m_ranges.isEmpty();
    }

    /**
     * The start of the first range, or 0 for an empty list.
     */
    public int getMinStart()
    {
        return isEmpty() ? 0 : ((IntRange) m_ranges.get(0)).getStart();
    }

    /**
     * The end of the last range, or 0 for an empty list.
     */
    public int getMaxEnd()
    {
        return isEmpty() ? 0 : ((IntRange) m_ranges.get(m_ranges.size() - 1)).getEnd();
    }

    public boolean equals(Object obj)
    {
        return obj instanceof IntRangeList && m_ranges.equals(((IntRangeList) obj).m_ranges);
    }

    public int hashCode()
    {
        return m_ranges.hashCode();
    }
}
