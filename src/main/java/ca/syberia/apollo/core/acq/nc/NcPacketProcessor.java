package ca.syberia.apollo.core.acq.nc;

/**
 * An <code>NcPacketProcessor</code> defines the method
 * for the processing of NC packets.
 */
public interface NcPacketProcessor
{
	/**
	 * Process the given NC packet.
	 * 
	 * @param addresedPacket packet to be processed.
	 * @return true if successful, false if not.
	 */
	boolean processNcPacket(final AddressableNcPacket addresedPacket);
}
