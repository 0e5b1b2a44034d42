package ca.syberia.apollo.core.store.availability;

import ca.syberia.packet.np.core.NPPacket;

/**
 * Receives, one at a time, the packets that an {@link NPPacketDelegater} reads from the store
 * for a request.
 */
public interface PacketProcesser
{
    /**
     * Handles one packet read for the request.
     *
     * @param packet the packet read from the store
     */
    public void processPacket(NPPacket packet);
}
