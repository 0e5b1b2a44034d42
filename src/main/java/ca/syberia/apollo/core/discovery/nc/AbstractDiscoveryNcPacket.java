package ca.syberia.apollo.core.discovery.nc;

import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.nc.NcPacket;

import java.io.IOException;

public abstract class AbstractDiscoveryNcPacket
{
	public abstract NcPacket getPacket();

	/**
	 * True only for packets whose command is the discovery token.
	 */
	public static boolean isDiscoveryInfoNCPacket(final NcPacket packet)
	{
		return packet.getNcCommand().equals(PredefinedTokens.NMX_TYPE_DISCOVERY);
	}

	public byte[] getCopyOfPacketAsBytes() throws IOException
	{
		final NcPacket packet = getPacket();
		// Returns null instead of throwing when the subclass has no packet.
		return packet == null ? null : packet.getCopyOfPacketAsBytes();
	}
}
