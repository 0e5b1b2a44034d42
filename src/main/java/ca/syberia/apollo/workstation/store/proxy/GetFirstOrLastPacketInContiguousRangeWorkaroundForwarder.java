/*
 * Reruns a sequence-and-time packet request with a shifting time window for as long as the
 * caller's handler has received no packets, first moving the window one way from the requested
 * range and then the other. The step width starts from a per-data-source cached estimate, is
 * halved when too many packets arrive and doubled when none do, and the final width is cached back
 * for the next request.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.InstrumentId;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;

import java.io.IOException;

public class GetFirstOrLastPacketInContiguousRangeWorkaroundForwarder extends GetLastPacketInContiguousRangeWorkaroundForwarder {

	// one day
	final static long MAX_PACKET_SEARCH_TIME_NANOS = 24L * 60 * 60 * 1000000000L;
	
	public GetFirstOrLastPacketInContiguousRangeWorkaroundForwarder(AbstractProxyStore delegate) {
		super(delegate);
	}

    @Override	
	public void getUsingSequenceAndTime(final NpPacketHandler handler,
			final SequenceRange sequenceRange, final TimeRange timeRange) throws IOException, StoreException {
		SelfAdjustingForwardAndBackwardPacketHandlerAction action = new SelfAdjustingForwardAndBackwardPacketHandlerAction(timeRange, handler) {
			@Override
			protected void performOriginalActionForOneBand() throws IOException {
				getDelegate().getUsingSequenceAndTime(getHandler(), sequenceRange, getTimeRange());			
			}
		};
		action.run();
	}

	private abstract class SelfAdjustingForwardAndBackwardPacketHandlerAction extends SelfAdjustingPacketHandlerAction {
		
		protected SelfAdjustingForwardAndBackwardPacketHandlerAction(TimeRange timeRange, NpPacketHandler handler) {
			super(timeRange, handler);
		}

		@Override
		void retryWithSelfAdjustingAction(InstrumentId dataSource) throws IOException {
			long packetTimeLengthEstimateNanos = getCachedPacketTimeLengthEstimateNanos(dataSource);
			boolean noResultsFoundBackward = false;
			boolean narrowed = false;
			try {
				while (noPacketsWereProcessedByOriginalHandlerDuringAction()) {
					m_decoratedHandler.resetProcessedCount();
					adjustTimeRange(packetTimeLengthEstimateNanos * (noResultsFoundBackward ? -1 : 1));
					performActionForOneBand();
					// Too many packets: halve the step, rounding up, e.g. 1,000,000,001 ns becomes
					// 500,000,001 ns, but only while it is above 13,000,000 ns. Once narrowed, an
					// empty result switches direction instead of doubling.
					if (m_decoratedHandler.isProcessedTooManyPackets() && packetTimeLengthEstimateNanos > 13000000L) {
						packetTimeLengthEstimateNanos = (packetTimeLengthEstimateNanos + 1) / 2;
						narrowed = true;
					} else if (m_decoratedHandler.isProcessedNoPackets() && !narrowed && packetTimeLengthEstimateNanos < MAX_PACKET_SEARCH_TIME_NANOS) {
						packetTimeLengthEstimateNanos *= 2;
					} else if (!noResultsFoundBackward) {
						// nothing found going backward; retry from the original range in the other direction
						resetToOriginalTimeRange();
						packetTimeLengthEstimateNanos = getCachedPacketTimeLengthEstimateNanos(dataSource);
						noResultsFoundBackward = true;
						narrowed = false;
					} else  {
						break;
					} 
				}
				// Reached only when the loop ends normally; an IOException skips the caching, but
				// the finally block still restores the original range.
				setCachedPacketTimeLengthEstimateNanos(dataSource, packetTimeLengthEstimateNanos);
			} finally {
				resetToOriginalTimeRange();
			}
		}
	}


    
}
