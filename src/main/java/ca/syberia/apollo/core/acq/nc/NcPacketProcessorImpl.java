package ca.syberia.apollo.core.acq.nc;

import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;

/**
 * An <code>NcPacketProcessor</code> sends the packet to DataAcquisition
 * to be processed.
 * 
 */
public class NcPacketProcessorImpl implements NcPacketProcessor
{
	/**
	 * Processes the given NC packet.  It is a pass-through to DataAcquisition's own
	 * processNcPacket() method.
	 */
	@Override
	public boolean processNcPacket(final AddressableNcPacket addresedPacket)
	{
		final DataAcquisition acq = DataAcquisitionFinder.get();
		// When no DataAcquisition is found, the packet is reported as not processed instead of
		// throwing.
		if (acq != null) {
			return acq.processNcPacket(addresedPacket);
		}
		else {
			return false;
		}
	}
}
