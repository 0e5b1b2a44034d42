/*
 * Callback interface taking one NPPacket per call for processing.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.packet.np.core.NPPacket;

public interface PacketProcessor
{

    void processPacket(NPPacket packet);

}
