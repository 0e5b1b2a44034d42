package ca.syberia.packet.nc;

/**
 * Receives NC (command) packets one at a time.
 */
public interface NcPacketObserver
{
	public void processNcPacket(NcPacket packet);
}
