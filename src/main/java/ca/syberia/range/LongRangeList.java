package ca.syberia.range;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * A collection of non-overlapping ranges of similar type. It enforces the
 * condition that no two of the ranges contained in a list may overlap.
 * Calling add(Object) with a range or range list will merge the contents if
 * necessary.
 * - addAll(Collection) merely calls merge(LongRangeList)
 * - subList(start, end) - returns a list containing all the ranges in the
 *      specified range.
 * - iterator() iterates in order
 * - contains(Object) only returns true if the range in question falls within
 *      one of this objects ranges.
 *
 *  Cloning this object returns a new LongRangeList.
 */
public class LongRangeList<R>
implements java.util.Collection<R>
{
    /**
     * Kept sorted in LongRange order and free of overlaps. The binary searches in merge() and
     * removeRange(), and getMinStart()/getMaxEnd(), depend on that order.
     */
    private ArrayList m_rangeList;

    public LongRangeList(int initialCapacity)
    {
        m_rangeList = new ArrayList(initialCapacity);
    }
    
    public LongRangeList()
    {
        m_rangeList = new ArrayList();
    }

    /**
     * Create a simple copy of this object. This can be useful for reading
     * collections passed in to methods where changes should not be visible
     * to the object passed in.
     */
    public LongRangeList(LongRangeList<R> copy)
    {
        m_rangeList = new ArrayList(copy.m_rangeList);
    }
    
    /**
     * Ranges are stored in stream order without merging, so the stream must already hold them
     * sorted and non-overlapping, as write() produces them.
     */
    public LongRangeList(DataInput stream, ObjectLoader loader)
    throws IOException
    {
        int size = stream.readInt();
        // A negative count is rejected before it can reach the ArrayList capacity.
        if (size < 0)
        {
            throw new IOException("Invalid size read!");
        }
        m_rangeList = new ArrayList(size);
        for (; size > 0; size -- )
        {
            m_rangeList.add(loader.readObject(stream));
        }
    }
    
    /**
     * Only a LongRange or a LongRangeList is accepted. Anything else returns false and leaves the
     * list unchanged.
     */
    public boolean add(Object o)
    {
        if (o instanceof LongRange)
        {
            return merge((LongRange) o);
        }
        else if (o instanceof LongRangeList)
        {
            return merge((LongRangeList) o);
        }
        return false;
    }

    /**
     * Collections of any other type are ignored and false is returned.
     */
    public boolean addAll(Collection c)
    {
        if (c instanceof LongRangeList)
        {
            return merge((LongRangeList) c);
        }
        return false;
    }
    
    /**
     * Returns a list of all the ranges from this list included in the
     * specified range. Returned ranges will be clones of the ranges from
     * this list.
     * @param start lower limit of range to get
     * @param end upper limit of range to get
     * @return a list of all the ranges from this list included in the
     *      specified range. The list will be a new LongRangeList, but the
     *      the LongRange objects will be clones of this list's ranges.
     */
    public LongRangeList<R> subList(long start, long end)
    {
        // Each overlapping range is clipped to start..end. For example, 5-20 with subList(10, 15)
        // gives 10-15. A range that only touches a boundary, such as 0-10 against subList(10, 20),
        // matches no branch and is left out.
        LongRangeList result = new LongRangeList();
        Iterator it = iterator();
        while (it.hasNext())
        {
            LongRange range = (LongRange) it.next();
          
            //if the range is completely within target
            if (range.getStart() >= start && range.getEnd() <= end)
            {
                result.add(range.clone());
            }
            //we're spanning the target range
            else if (range.getStart() <= start && range.getEnd() >= end)
            {
                result.add(range.createLongRange(start, end));
            }
            //if this range starts before target and ends inside
            else if (range.getStart() < start && range.getEnd() <= end 
                    && range.getEnd() > start)
            {
                result.add(range.createLongRange(start, range.getEnd()));
            }
            //if this range starts inside target and crosses its end
            else if (range.getStart() >= start && range.getEnd() > end
                    && range.getStart() < end)
            {
                result.add(range.createLongRange(range.getStart(), end));
            }
        }
        return result;
    }

    /**
     * A LongRange counts only if a single stored range contains it. Being covered by several
     * stored ranges together does not count.
     */
    public boolean contains(Object o)
    {
        if (o instanceof Long)
        {
            return contains(((Long) o).longValue());
        }
        else if (o instanceof LongRange)
        {
            LongRange rangeObj = (LongRange) o;
            for (Iterator it = iterator(); it.hasNext();)
            {
                LongRange range = (LongRange) it.next();
                if (range.contains(rangeObj))
                {
                    return true;
                }
            }
            return false;
        }
        else if (o instanceof LongRangeList)
        {
            return containsAll((Collection) o);
        }
        return false;
    }

    public boolean containsAll(Collection c)
    {
        // An empty collection gives true.
        for (Iterator it = c.iterator(); it.hasNext();)
        {
            if (!contains(it.next()))
            {
                return false;
            }
        }
        return true;
    }

    public boolean remove(Object o)
    {
        if (o instanceof Long)
        {
            return removeValue(((Long) o).longValue());
        }
        else if (o instanceof LongRange)
        {
            return removeRange((LongRange) o);
        }
        else if (o instanceof LongRangeList)
        {
            return removeAll((Collection) o);
        }
        return false;
    }

    /**
     * Elements that are not a Long, LongRange or LongRangeList are ignored.
     */
    public boolean removeAll(Collection c)
    {
        boolean changed = false;
        for (Iterator it = c.iterator(); it.hasNext();)
        {
            changed |= remove(it.next());
        }
        return changed;
    }

    public boolean retainAll(Collection c)
    {
        // This compares whole ranges by equality on the backing list. Nothing is clipped or
        // merged.
        return m_rangeList.retainAll(c);
    }

    public Object[] toArray()
    {
        return m_rangeList.toArray();
    }

    public Object[] toArray(Object[] a)
    {
        return m_rangeList.toArray(a);
    }

    public void clear()
    {
        m_rangeList.clear();
    }

    /**
     * The copy has its own list but shares the same LongRange objects.
     */
    public Object clone()
    {
        return new LongRangeList(this);
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof LongRangeList))
        {
            return false;
        }
        LongRangeList list = (LongRangeList) obj;
        if (list.size() != size())
        {
            return false;
        }
        Iterator iter1 = iterator();
        Iterator iter2 = list.iterator();
        while (iter1.hasNext())
        {
            // Both lists are sorted, so comparing position by position checks the same set of
            // ranges.
            if (! ((LongRange) iter1.next()).equals(iter2.next()))
            {
                return false;
            }
        }
        return true;
    }

    public R get(int index)
    {
        return (R) m_rangeList.get(index);
    }

    public long getMinStart()
    {
        if (isEmpty())
        {
            // An empty list reports 0, which cannot be told apart from a range starting at 0.
            return 0;
        }
        return ((LongRange) get(0)).getStart();
    }

    public long getMaxEnd()
    {
        if (isEmpty())
        {
            // An empty list reports 0, which cannot be told apart from a range ending at 0.
            return 0;
        }
        return ((LongRange) get(size() -1)).getEnd();
    }

    /**
     * Returns the gaps between consecutive ranges of this list.
     */
    public LongRangeList<R> inverse()
    {
        LongRangeList newList = new LongRangeList();
        Iterator iter = iterator();
        // With fewer than two ranges there is no gap, so the result is empty. Space before the
        // first range and after the last is never included.
        if (! iter.hasNext())
        {
            return newList;
        }
        LongRange lastObj = (LongRange) iter.next();
        while (iter.hasNext())
        {
            LongRange newObj = (LongRange) iter.next();
            newList.merge(lastObj.inverse(newObj));
            lastObj = newObj;
        }
        return newList;
    }

    public boolean isEmpty()
    {
        return size() <= 0;
    }

    public Iterator<R> iterator()
    {
        // This is the backing list's iterator. Removing through it skips the merge and split
        // logic, but it keeps the sorted order.
        return m_rangeList.iterator();
    }

    public boolean merge(LongRange r)
    {
        // A null range is the only case that returns false. Merging a range that is already
        // covered still reports true.
        if (r == null) return false;
        //find the first point we should perform this merge
        int startLoc = Collections.binarySearch(m_rangeList, r);
        if (startLoc < 0)
        {
            // A miss encodes the insertion point as -(point) - 1, so for example -3 becomes 2.
            startLoc = -(startLoc +1);
        }
        ListIterator iter = m_rangeList.listIterator(startLoc);
        //merge to the right
        while (iter.hasNext())
        {
            LongRange nextRange = (LongRange) iter.next();
            LongRange nextRangeUnion = nextRange.union(r);
            if (nextRangeUnion == null)
            {
                //we went too far
                iter.previous();
                break;
            }
            else
            {
                r = nextRangeUnion;
                //remove them (add will be called later)
                iter.remove();
            }
        }
        //merge to the left
        while (iter.hasPrevious())
        {
            LongRange prevRangeUnion = ((LongRange) iter.previous())
                    .union(r);
            if (prevRangeUnion == null)
            {
                //we went too far
                iter.next();
                break;
            }
            else
            {
                r = prevRangeUnion;
                iter.remove();
            }
        }
        //now add this range
        iter.add(r);
        return true;
    }

    public boolean merge(LongRangeList list)
    {
        boolean changed = false;
        for (Iterator iter = list.iterator(); iter.hasNext();)
        {
            // The result is true whenever the list is non-empty.
            changed |= merge((LongRange) iter.next());
        }
        return changed;
    }

    private boolean removeValue(long val)
    {
        // An empty list has nothing to remove and gives no class to build a range from.
        if (size() < 1) return false;
        LongRange range;
        try
        {
            // The one-value range is built with the same runtime class as the stored ranges,
            // through its public (long, long) constructor. For example, 7 becomes 7-8. When val is
            // Long.MAX_VALUE, val + 1 wraps to Long.MIN_VALUE.
            Class rangeClass = get(0).getClass();
            Constructor rangeConstructor = rangeClass.getConstructor(
                    new Class[] {Long.TYPE, Long.TYPE});
            range = (LongRange) rangeConstructor.newInstance(new Object[]
                      {new Long(val), new Long(val + 1)});
        }
        catch (Exception e)
        {
            // Any reflection failure is reported the same way, with the cause dropped.
            throw new UnsupportedOperationException();
        }
        return removeRange(range);
    }

    /**
     * Removes the range specified, keeping the parts of overlapped ranges
     * that fall outside it.
     */
    private boolean removeRange(LongRange r)
    {
        //find the first point we should perform this remove
        int startLoc = Collections.binarySearch(m_rangeList, r);
        if (startLoc < 0)
        {
            startLoc = -(startLoc + 1);
        }
        ListIterator iter = m_rangeList.listIterator(startLoc);
        //remove to the right
        while (iter.hasNext())
        {
            // Each range at or after the insertion point is taken out, and its parts lying outside
            // r come back as remains. An empty remainder means the range lay wholly inside r, so
            // the scan goes on.
            LongRangeList remains = ((LongRange) iter.next()).remove(r);
            //remove this range
            iter.remove();
            if (remains.isEmpty()) continue;
            //we're done, now we can add the reminaing parts of that range
            //smartly
            Iterator remainsIter = remains.iterator();
            while (remainsIter.hasNext())
            {
                // The leftovers are put back where the removed range was. This keeps the sorted
                // order.
                iter.add(remainsIter.next());
            }
            //goback to the last object returned by next()
            iter.previous();
            break;
        }
        //remove to the left
        while (iter.hasPrevious())
        {
            LongRangeList remains = ((LongRange) iter.previous()).remove(r);
            //remove this range
            iter.remove();
            if (remains.isEmpty()) continue;
            //we're done, now we can add the reminaing parts of that range
            //smartly
            Iterator remainsIter = remains.iterator();
            while (remainsIter.hasNext())
            {
                iter.add(remainsIter.next());
            }
            break;
        }
        // The result is always true, even when nothing overlapped r.
        return true;
    }

    /**
     * This differs from remove(Object), which sends a LongRangeList to removeAll() and reports
     * whether anything changed.
     */
    public void remove(LongRangeList list)
    {
        for (Iterator iter = list.iterator(); iter.hasNext();)
            remove(iter.next());
    }

    public boolean contains(long value)
    {
        // This is a linear scan. It does not use the sorted order.
        for (Iterator it = m_rangeList.iterator(); it.hasNext();)
        {
            if (((LongRange) it.next()).contains(value))
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return m_rangeList.size();
    }

    public void write(DataOutput stream)
    throws IOException
    {
        // The count is written first, then each range. The stream constructor reads them back in
        // this layout through its ObjectLoader.
        stream.writeInt(size());
        for (Iterator iter = iterator(); iter.hasNext();)
        {
            LongRange range = (LongRange) iter.next();
            range.write(stream);
        }
    }

}
