package ca.syberia.apollo.core.channeldata.packetsource;

/**
 * A source whose data reporting can be switched on and off. Either switch throws when the change
 * fails.
 */
public interface PacketSource
{
    /**
     * Instructs the PacketSource to stop reporting data.
     */
    public void turnOffReporting() throws ReportingStateChangeException;

    /**
     * Instructs the PacketSource to resume reporting data.
     */
    public void turnOnReporting() throws ReportingStateChangeException;
    
    public String toString();
}
