package ca.syberia.range;

/**
 * Something indexed by a time range from a start time up to, not including, an end time.
 */
public class TimeIndexNode
{
    private long m_startTime;
    private long m_endTime;

    public TimeIndexNode()
    {
    }

    public TimeIndexNode(TimeRange time)
    {
        m_startTime = time.getStart();
        m_endTime = time.getEnd();
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    public long getEndTime()
    {
        return m_endTime;
    }

    public void setStartTime(long time)
    {
        m_startTime = time;
    }

    public void setEndTime(long time)
    {
        m_endTime = time;
    }

    public TimeRange getTime()
    {
        return new InclusiveExclusiveTimeRange(m_startTime, m_endTime);
    }
}
