/*
 * Wraps the handler's packet processor and ends delegation once the handler reports no packets
 * left to send.
 */
package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.retrieval.store.retrieval.servlet.NPPacketsRequestHandler;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;

public class CountingNPPacketDelegater extends NPPacketDelegater {

	private final NPPacketsRequestHandler m_handler;

	public CountingNPPacketDelegater(NPPacketsRequestHandler servletParameters, BandId bandId) {
		super(servletParameters.createPacketProcessor(), bandId);
		m_handler = servletParameters;

	}

	@Override
	public void processPacket(NPPacket packet) {

		super.processPacket(packet);

		// stop once the handler has no more packets to send
		if (m_handler.getNumOfPacketsToSend() <= 0) {
			// The check comes after forwarding, so the packet that brings the count to zero or
			// below is still processed before finish.
			finish();

			return;
		}

	}

}
