/*
 * Declares one accessor through which callers obtain a PacketSender for packets of type P.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.packet.core.Packet;

/**
 * Provides a {@link PacketSender}.
 *   
 **/ 
public interface PacketSenderProvider<P extends Packet> {
    PacketSender<P> getPacketSender();

}
