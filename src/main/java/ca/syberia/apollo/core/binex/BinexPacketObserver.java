package ca.syberia.apollo.core.binex;

/**
 * Callback for clients that take packets one at a time as the stream yields them.
 */
public interface BinexPacketObserver {
	
	/**
	 * @param packet BinexPacket - The next available packet from the stream.
	 */
	void receiveBinexPacket(BinexPacket packet);
	
}
