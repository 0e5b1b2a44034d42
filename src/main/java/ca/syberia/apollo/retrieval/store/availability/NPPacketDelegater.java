package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.core.store.PacketProcessor;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.handler.AbstractNpPacketHandler;

/**
 * Delegater for {@link PacketProcessor} (that are attached to an NP Packet store).
 */
public class NPPacketDelegater extends AbstractNpPacketHandler
{
	private final PacketProcessor m_npPacketsParameters;

	/**
	 * Constructor to set up a delegate for the given processor and band.
	 */
	public NPPacketDelegater(PacketProcessor servletParameters, BandId bandId)
	{
		m_npPacketsParameters= servletParameters;
		// The band is registered before init() is called.
		addBandId(bandId);
		init();
	}

	public void processPacket(NPPacket p)
	{
		if (!m_npPacketsParameters.processPacket(p))
			finish();
	}

	/**
	 * Access to the {@link PacketProcessor}.
	 *
	 * @return the parent
	 */
	protected PacketProcessor getProcessor()
	{
		return m_npPacketsParameters;
	}

}
