/*
 * Turns one NP data block from a bandserver into packets fed to the given observer, returning
 * bytes processed and packet counts.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.util.progress.ProgressMonitor;

public interface NpDataBlockProcessor
{
	DataBlockProcessResponse processDataBlock(NpDataBlock dataBlock,
		BandServer dataSource, ProgressMonitor aMonitor,
		NpDataBlockObserver processor);
}
