/*
 * Hands out one packet source gateway per band server, creating and caching it on first request.
 * All map access happens while holding the factory's monitor, and registerPacketSourceGateway lets
 * callers install or replace a gateway under the band server it reports.
 */
package ca.syberia.apollo.core.gateway;

import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceGateway;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceGatewayFactory;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceGatewayImpl;

import java.util.HashMap;
import java.util.Map;

public class ApolloGatewayFactory implements PacketSourceGatewayFactory
{
	private final Map<BandServer, PacketSourceGateway> m_gateways = new HashMap<BandServer, PacketSourceGateway>();

	@Override
	public PacketSourceGateway getPacketSourceGateway(final BandServer bandServer)
	{
		if (bandServer == null)
		{
			throw new IllegalArgumentException("Band Server must not be null");
		}

		// Lookup under the lock; a miss falls through to the synchronized create.
		final PacketSourceGateway answer;
		synchronized (this)
		{
			answer = m_gateways.get(bandServer);
		}
		if (answer == null)
		{
			return createGateway(bandServer);
		}

		return answer;
	}

	protected synchronized PacketSourceGateway createGateway(final BandServer bandServer)
	{
		// Checked again because another thread may have created the gateway between the lookup and
		// acquiring the lock; without it two gateways could exist for one band server.
		PacketSourceGateway answer = m_gateways.get(bandServer);
		if (answer == null)
		{
			answer = new PacketSourceGatewayImpl(bandServer);
			m_gateways.put(bandServer, answer);
			// For the "udp:" protocol the gateway is also stored under the band server it reports,
			// so a lookup by either key returns the same gateway.
			if (bandServer.getProtocol().equals("udp:"))
			{
				m_gateways.put(answer.getBandServer(), answer);
			}
		}

		return answer;
	}

	@Override
	public void registerPacketSourceGateway(final PacketSourceGateway gateway)
	{
		synchronized (this)
		{
			m_gateways.put(gateway.getBandServer(), gateway);
		}
	}
}
