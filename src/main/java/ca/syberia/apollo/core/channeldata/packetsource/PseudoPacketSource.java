package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;

/**
 * A source of pseudo-packets: complete NP packets looked up by channel or payload.
 */
public interface PseudoPacketSource extends PacketSource {

    /**
     * Get a packet that contains the supplied channel
     * 
     * @param channel
     * @return packet
     * @throws UnsupportedOperationException
     *             if this method is called on a single channel stream
     */
    NPPacket getPseudoPacket(NmxField channel) throws UnsupportedOperationException;

    /**
     * Gets the current pseudo packet for the given channel.
     * 
     * @param channel
     * @return packet
     * @throws UnsupportedOperationException
     *             if this method is called on a single channel stream
     */
    NPPacket getCurrentPseudoPacket(NmxField channel) throws UnsupportedOperationException;

    /**
     * Returns an NPPacket object for specified payload
     * 
     * @param payload
     * 
     * @return An NPPacket object for specified payload (null if no packet is available)
     */
    NPPacket getCurrentPseudoPacketByPayload(NmxField payload);

    /**
     * Returns the Band Id, if known (i.e. if pseudo packet received at least once)
     * 
     * @return BandId (null if not yet received)
     */
    BandId getBandId();
}
