package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.packet.np.core.NPPacket;

/**
 * Hands out sequence numbers for the packets of one band.
 */
public interface PacketSequencer
{
    /**
     * Advances to the next sequence number and returns it.
     */
    public int getNextSeqNo();

    /**
     * Gets the current sequence number, the one most recently handed out.
     */
    public int getSeqNo();

    /**
     * Gets the most recent packet of the band, or null if there is none.
     */
    public NPPacket getMostRecentPacket();
}
