package ca.syberia.apollo.core.acq.internal;

/**
 * Interface for a class that generates packets internally ({@link InternalBandServer}).
 * 
 */
public interface InternalPacketGenerator
{
    /**
     * Processes a packet. Typical implementation would be constructing and sending it to a
     * {@link ca.syberia.apollo.core.acq.monitor.DataMonitor}.
     */
    public void generateAndProcessPacket();

    /**
     * Description.
     * 
     * @return description
     */
    public String getDescription();
}
