/*
 * Extends the per-packet observer with two callbacks: one for a finished block, carrying packet
 * counts and timing totals, and one for a block that held a bad packet.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.util.progress.ProgressMonitor;

public interface NpDataBlockObserver extends AddressablePacketObserver
{
	void blockComplete
	(
		NpDataBlock block, PacketCounter numPackets, int packetTimeMillis,
		int storePutTimeMillis, int packetCreationTime, ProgressMonitor monitor
	);

	void badPacketInBlock(NpDataBlock block);
}
