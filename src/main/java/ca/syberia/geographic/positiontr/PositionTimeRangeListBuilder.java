package ca.syberia.geographic.positiontr;

import ca.syberia.geographic.Position;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Iterator;

/**
 * Finds where a source was during time ranges: a time range whose first and last
 * positions are the same (within the position tolerance) is taken to have that position
 * throughout; otherwise it is halved, and the halves are looked at in turn, until the
 * pieces are no longer than the time tolerance. A time of unknown position is left out.
 */
public class PositionTimeRangeListBuilder<K>
{
    private final PositionAtTimeSupplier<K> m_source;
    private final PositionTimeRangeListTolerances m_tolerances;

    public PositionTimeRangeListBuilder(PositionAtTimeSupplier<K> source,
                                        PositionTimeRangeListTolerances tolerances)
    {
        m_source = source;
        m_tolerances = tolerances;
    }

    /**
     * The positions of the source during the given time ranges, in order of time.
     *
     * @param exhaustive also look at the middle of a time range whose first and last
     *      positions are the same, to find a move and return.
     */
    public PositionTimeRangeList getPositionTimesForKeyDuringTimeRanges(ProgressMonitor progress,
                                                                        K key,
                                                                        TimeRangeList timeRanges,
                                                                        boolean exhaustive)
        throws PositionTimeRangesException
    {
        try
        {
            PositionTimeRangeList result = new PositionTimeRangeList();
            for (Iterator<TimeRange> it = timeRanges.iterator(); it.hasNext();)
            {
                TimeRange range = it.next();
                long first = range.getStart();
                long last = range.isEndInclusive() ? range.getEnd() : range.getEnd() - 1;
                if (last < first)
                {
                    continue;
                }
                progress.setMessage("finding positions of " + key + " during " + range);
                addPositions(result, key, first, last,
                             m_source.getPosition(key, first), m_source.getPosition(key, last), exhaustive);
            }
            return result;
        }
        finally
        {
            progress.setDone(this);
        }
    }

    /**
     * Adds the positions from the first to the last nanosecond, both included, knowing the
     * positions at both.
     */
    private void addPositions(PositionTimeRangeList result, K key, long first, long last,
                              Position firstPosition, Position lastPosition, boolean exhaustive)
        throws PositionTimeRangesException
    {
        long span = last - first;
        boolean divisible = span > 0 && span > m_tolerances.getTimeGapToleranceNanos();
        if (isSamePosition(firstPosition, lastPosition))
        {
            if (!exhaustive || !divisible)
            {
                add(result, first, last, firstPosition);
                return;
            }
            long middle = first + span / 2;
            if (isSamePosition(firstPosition, m_source.getPosition(key, middle)))
            {
                add(result, first, last, firstPosition);
                return;
            }
        }
        if (!divisible)
        {
            long middle = first + span / 2;
            add(result, first, middle, firstPosition);
            if (middle < last)
            {
                add(result, middle + 1, last, lastPosition);
            }
            return;
        }
        long middle = first + span / 2;
        addPositions(result, key, first, middle, firstPosition, m_source.getPosition(key, middle), exhaustive);
        addPositions(result, key, middle + 1, last, m_source.getPosition(key, middle + 1), lastPosition, exhaustive);
    }

    /**
     * Adds first..last at the position, joining it to the previous range when that one ends
     * just before and has the same position.
     */
    private void add(PositionTimeRangeList result, long first, long last, Position position)
    {
        if (position == null)
        {
            return;
        }
        if (!result.isEmpty())
        {
            PositionTimeRange previous = result.get(result.size() - 1);
            if (previous.getTimeRange().getEnd() == first && isSamePosition(previous.getPosition(), position))
            {
                result.set(result.size() - 1, new PositionTimeRange(
                    new InclusiveExclusiveTimeRange(previous.getTimeRange().getStart(), last + 1), previous.getPosition()));
                return;
            }
        }
        result.add(new PositionTimeRange(new InclusiveExclusiveTimeRange(first, last + 1), position));
    }

    private boolean isSamePosition(Position position1, Position position2)
    {
        if (position1 == null || position2 == null)
        {
            return position1 == position2;
        }
        double tolerance = m_tolerances.getPositionToleranceMetres();
        if (tolerance < 0)
        {
            return position1.equals(position2);
        }
        return position1.distanceToInKm(position2) * 1000.0 <= tolerance;
    }
}
