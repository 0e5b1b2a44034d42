/*
 * A packet source that can return the packet holding a given channel, either as the source chooses
 * to supply it or freshly fetched.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;

public interface PseudoPacketSource extends PacketSource {

	/**
	 * Returns packet source data for given channel
	 */
	NPPacket getPseudoPacket(NmxField channel) throws UnsupportedOperationException;

	NPPacket getCurrentPseudoPacket(NmxField channel) throws UnsupportedOperationException;

}
