/*
 * Outgoing discovery request: an NC packet with status 0 and the discovery token, built once per
 * instance. isValid recognises incoming packets that are discovery commands rather than responses.
 */
package ca.syberia.apollo.core.discovery.nc;

import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.NcPacketFactory;

public class DiscoveryNcRequest extends AbstractDiscoveryNcPacket
{
	private static final short ZERO = 0;
	private final NcPacket m_packet = NcPacketFactory.get().create((short) 1, ZERO, PredefinedTokens.NMX_TYPE_DISCOVERY);

	@Override
	public NcPacket getPacket()
	{
		return m_packet;
	}

	public static boolean isValid(final NcPacket packet)
	{
		return packet.isCommandPacket() && isDiscoveryInfoNCPacket(packet);
	}
}
