package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;

public interface PacketSourceGateway {

	/**
	 * @param payload
	 * @return the packet for the payload, or null
	 */
	NPPacket getPacket(NmxField payload);

	BandServer getBandServer();

	/**
	 * Returns whether the band server accepted the change, instead of throwing.
	 */
	boolean turnOffReporting();

	boolean turnOnReporting();
}
