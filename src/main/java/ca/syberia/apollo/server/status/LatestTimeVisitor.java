/*
 * Visitor that records the largest end time of any channel's last time range and ignores every
 * other node type. It starts at 0, so it stays 0 unless some channel ends later than that.
 */
package ca.syberia.apollo.server.status;

public class LatestTimeVisitor implements ProjectStatusVisitor
{
    private long m_latestTime = 0;

    public void visit(ProjectStatus projectStatus)
    {
    }
    
    public void visit(StoreStatus storeStatus)
    {
    }
    
    public void visit(InstrumentStatus instrumentStatus)
    {
    }

    public void visit(ChannelStatus channelStatus)
    {
        if (m_latestTime < channelStatus.getLastTimeRange().getEnd())
            m_latestTime = channelStatus.getLastTimeRange().getEnd();
    }

    public void visit(TimeRangeStatus timeRangeStatus)
    {
    }
    
    public long getLatestTime()
    {
        return m_latestTime;
    }
}
