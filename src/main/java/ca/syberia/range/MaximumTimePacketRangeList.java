package ca.syberia.range;

import java.util.Iterator;

/**
 * A packet range list that remembers only the most recent packets: after each addition,
 * ranges that ended more than the maximum time before the end of the last range are
 * dropped.
 */
public class MaximumTimePacketRangeList<P extends PacketRangeIF> extends PacketRangeList<P>
{
    private static final long NANOS_PER_SECOND = 1000000000L;

    private final long m_maximumTimeNanos;

    /**
     * @param maximumTimeSeconds how long before the most recent packet ranges are kept.
     */
    public MaximumTimePacketRangeList(long maximumTimeSeconds)
    {
        super();
        m_maximumTimeNanos = maximumTimeSeconds * NANOS_PER_SECOND;
    }

    public boolean add(P range)
    {
        super.add(range);
        long oldestEndTime = getLastRange().getEndTime() - m_maximumTimeNanos;
        while (size() > 1 && getFirstRange().getEndTime() < oldestEndTime)
        {
            Iterator<P> it = iterator();
            it.next();
            it.remove();
        }
        return true;
    }
}
