/*
 * Holds a fixed start time, end time and first and last sequence number, set once in the
 * constructor. getTime builds a new start-inclusive, end-exclusive range from the two times on
 * each call. equals and hashCode both use all four fields, so equal objects hash alike.
 */
package ca.syberia.range;

/**
 * A time range from a start time up to, not including, an end time, with the first and
 * last sequence numbers of the packets in it.
 */
public class TimeAndSequenceRangeImpl implements TimeAndSequenceRange
{
    private final long m_startTime;
    private final long m_endTime;
    private final int m_firstSeqNo;
    private final int m_lastSeqNo;

    public TimeAndSequenceRangeImpl(long startTime, long endTime, int firstSeqNo, int lastSeqNo)
    {
        m_startTime = startTime;
        m_endTime = endTime;
        m_firstSeqNo = firstSeqNo;
        m_lastSeqNo = lastSeqNo;
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    public long getEndTime()
    {
        return m_endTime;
    }

    public TimeRange getTime()
    {
        return new InclusiveExclusiveTimeRange(m_startTime, m_endTime);
    }

    public int getFirstSeqNo()
    {
        return m_firstSeqNo;
    }

    public int getLastSeqNo()
    {
        return m_lastSeqNo;
    }

    public boolean equals(Object obj)
    {
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class, even with the same four fields.
        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        }
        TimeAndSequenceRangeImpl that = (TimeAndSequenceRangeImpl) obj;
        return m_startTime == that.m_startTime && m_endTime == that.m_endTime
            && m_firstSeqNo == that.m_firstSeqNo && m_lastSeqNo == that.m_lastSeqNo;
    }

    public int hashCode()
    {
        // The mixing is done in long so the times keep their high bits, then the high half is
        // folded into the low half by XOR before narrowing to int.
        long h = ((m_startTime * 31 + m_endTime) * 31 + m_firstSeqNo) * 31 + m_lastSeqNo;
        return (int) (h ^ (h >>> 32));
    }

    public String toString()
    {
        return getTime() + " #" + m_firstSeqNo + "-" + m_lastSeqNo;
    }
}
