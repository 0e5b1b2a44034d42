package ca.syberia.packet.np.core;

/**
 * Receives NP packets one at a time, for example from acquisition or from a store read.
 */
public interface NpPacketObserver
{
	public void processPacket(NPPacket packet);
}
