/*
 * Packet delegater that, after normal processing of each packet, calls finish once the request
 * handler reports no packets left to send.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;

public class CountingNPPacketDelegater extends NPPacketDelegater {

	public CountingNPPacketDelegater(PacketProcesser servletParameters,
			BandId bandId) {
		super(servletParameters, bandId);
	}

	protected void processPacket(NPPacket pkt) {
		super.processPacket(pkt);
		
		// The processer must be an NPPacketsRequestHandler; any other type makes this cast throw
		// ClassCastException.
		NPPacketsRequestHandler pktsHandler = (NPPacketsRequestHandler) getProcesser();
		if (pktsHandler.getNumOfPacketsToSend() <= 0) {
			finish();
		}
	}

}
