/*
 * Sets the message to null at every level of the status tree, from project down to time range, so
 * messages left over from an earlier pass do not appear in later results.
 */
package ca.syberia.apollo.server.status;

class ClearMessagesVisitor implements ProjectStatusVisitor
{
    public void visit(ProjectStatus projectStatus)
    {
        projectStatus.setMessage(null);
    }

    public void visit(StoreStatus statusSinkStatus)
    {
        statusSinkStatus.setMessage(null);
    }

    public void visit(InstrumentStatus instrumentStatus)
    {
        instrumentStatus.setMessage(null);
    }

    public void visit(ChannelStatus channelStatus)
    {
        channelStatus.setMessage(null);
    }

    public void visit(TimeRangeStatus timeRangeStatus)
    {
        timeRangeStatus.setMessage(null);
    }
}
