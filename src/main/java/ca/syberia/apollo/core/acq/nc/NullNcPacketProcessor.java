package ca.syberia.apollo.core.acq.nc;

/**
 * A <code>NullNcPacketProcessor</code> accepts every NC packet
 * without processing it.
 */
public class NullNcPacketProcessor implements NcPacketProcessor
{

	@Override
	public boolean processNcPacket(final AddressableNcPacket addresedPacket)
	{
		// Always reports success, so every packet counts as handled.
		return true;
	}

}
