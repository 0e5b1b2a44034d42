/*
 * Builds NPPackets of three kinds: a meta packet, a packet for a given payload id, and a storable
 * packet.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;

public interface PacketGenerator
{
    NPPacket generateMetaPacket() ;

    /**
     * @param payloadId
     * @return
     */
    NPPacket generatePacket(NmxField payloadId);

    NPPacket generateStorablePacket();

}
