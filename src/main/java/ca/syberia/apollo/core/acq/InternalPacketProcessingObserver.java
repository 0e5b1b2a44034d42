/*
 * Callback told how many consecutive internal packets were processed, along with a progress
 * monitor.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.progress.ProgressMonitor;

public interface InternalPacketProcessingObserver
{
	void processedConsecutiveInternalPackets(int numProcessed, ProgressMonitor progressMonitor);
}
