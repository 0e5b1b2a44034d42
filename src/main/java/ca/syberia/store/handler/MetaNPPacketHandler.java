package ca.syberia.store.handler;

import ca.syberia.np.NPPacket;
import ca.syberia.store.MetaManager;

public class MetaNPPacketHandler extends NPPacketHandler {
	NPPacket m_metaPacket = null;
	NPPacket m_packet = null;
	
	public MetaNPPacketHandler(NPPacket packet) {
		super();
		// Registers the metadata band that MetaManager derives from the packet's band, not the
		// data band itself.
		addBandId(MetaManager.getMetadataBandId(packet.getBandId()));
		m_packet = packet;
	}
	
	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#processPacket(ca.syberia.np.NPPacket)
	 */
	protected void processPacket(NPPacket packet) {
		if (!packet.isMeta())
			return;

		// The first meta packet is kept until one earlier than m_packet arrives, even if it falls after m_packet.
		if (m_metaPacket == null) {
			m_metaPacket = packet;
			return;
		}		
		// keep the latest meta packet that precedes the data packet
		long packetTime = packet.getTime();
		// A later meta packet replaces it only if it is earlier than m_packet and either later than
		// the current choice or the current choice is not earlier than m_packet.
		if (packet.getTime() < m_packet.getTime()) {
			if (packetTime > m_metaPacket.getTime() || m_metaPacket.getTime() >= m_packet.getTime()) {
				m_metaPacket = packet;
			}
		}
	}
	
	public NPPacket getMetaPacket() {
		return m_metaPacket;
	}

}
