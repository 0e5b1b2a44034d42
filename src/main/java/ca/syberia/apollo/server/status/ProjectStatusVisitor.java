/*
 * Callbacks for walking the status tree, one per level from project through store, instrument and
 * channel down to time range.
 */
package ca.syberia.apollo.server.status;

public interface ProjectStatusVisitor
{
    void visit(ProjectStatus projectStatus);
    
    void visit(StoreStatus storeStatus);
    
    void visit(InstrumentStatus instrumentStatus);
    
    void visit(ChannelStatus channelStatus);
    
    void visit(TimeRangeStatus timeRangeStatus);
}
