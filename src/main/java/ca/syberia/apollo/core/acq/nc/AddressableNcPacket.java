package ca.syberia.apollo.core.acq.nc;

import ca.syberia.apollo.core.acq.Addressable;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.packet.nc.NcPacket;

/**
 * Keeps an NC packet together with the BandServer it arrived from. getPacket is a typed alias for
 * getObject.
 */
public class AddressableNcPacket extends Addressable<NcPacket>
{
	/**
	 * Constructor for an AddressableNcPacket.
	 * 
	 * @param bandServer the <code>BandServer</code> the packet belongs to.
	 * @param packet the actual NC packet to be processed.
	 */
	public AddressableNcPacket(final BandServer bandServer, final NcPacket packet)
	{
		super(bandServer, packet);
	}
	
	/**
	 * Get the <code>NcPacket</code> held by this <code>AddressableNcPacket</code>.
	 * 
	 * @return the packet.
	 */
	public NcPacket getPacket()
	{
		return getObject();
	}
}
