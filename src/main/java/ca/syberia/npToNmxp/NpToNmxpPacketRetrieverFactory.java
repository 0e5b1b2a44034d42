/*
 * Plugs into the acquisition framework as a PacketRetrieverFactory; each call to
 * createPacketRetriever returns a new BandServerPacketRetriever built around the gateway it is
 * given.
 */
package ca.syberia.npToNmxp;

import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.BandServerPacketRetriever;
import ca.syberia.apollo.core.acq.PacketRetriever;
import ca.syberia.apollo.core.acq.PacketRetrieverFactory;

/**
 * Creates a {@link BandServerPacketRetriever} for the given band server gateway.
 */
public class NpToNmxpPacketRetrieverFactory implements PacketRetrieverFactory
{

	public PacketRetriever createPacketRetriever(BandServer bandServer, BandServerGateway bandServerGateway)
    {
		return new BandServerPacketRetriever(bandServerGateway);
    }

}
