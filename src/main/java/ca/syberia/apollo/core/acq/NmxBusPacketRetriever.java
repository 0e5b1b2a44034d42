/*
 * Answers retransmit requests by sending them to the store-backed retriever whenever the store is
 * ready, and otherwise forwarding them to the bandserver through the gateway. In the fallback path
 * a lazily created estimator remembers the oldest time and the highest sequence number the
 * bandserver has answered as gone. Later requests wholly older than those limits are dropped
 * without a round trip. Each time the store is ready the estimator is discarded, so the next
 * fallback starts from an oldest-packet time freshly queried from the bandserver.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.store.StorePacketRetriever;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.net.HttpURLConnection;

public class NmxBusPacketRetriever implements PacketRetriever
{
	private final BandServerGateway m_bandServerGateway;
	private final StorePacketRetriever m_storePacketRetriever;

	/**
	 * Estimator used when falling back to the bandserver; discarded while the store is ready.
	 */
	private volatile OldestPacketEstimator m_oldestPacketEstimator = null;

	public NmxBusPacketRetriever(BandServerGateway bandServerGateway)
	{
		// Internal gateways are rejected at construction, so every instance holds an external one
		// for both the store retriever and the fallback.
		if (bandServerGateway.isInternal())
		{
			throw new IllegalArgumentException("An internal BandServerGateway cannot be used with an NmxBusPacketRetriever");
		}
		m_bandServerGateway = bandServerGateway;
		m_storePacketRetriever = new StorePacketRetriever(bandServerGateway);
	}

	@Override
	public int handleRetransmitRequest(DataRequest request, NpPacketHandler packetHandler, ProgressMonitor monitor)
		throws IOException, InternalServerException
	{
		if (StoreReady.is())
		{
			m_oldestPacketEstimator = null; //reset until store is not ok
			return m_storePacketRetriever.handleRetransmitRequest(request, packetHandler, monitor);
		}

		return handleRetransmitRequestWhenStoreNotOk(request, monitor);
	}

	private int handleRetransmitRequestWhenStoreNotOk(DataRequest request, ProgressMonitor monitor) throws IOException,
		InternalServerException
	{
		if (Log.isDebug())
		{
			Log.debug(this, 2, "handleRetransmitRequestWhenStoreNotOk for " + request);
		}
		OldestPacketEstimator oldestPacketEstimator = getOldestPacketEstimator();
		// HTTP_ACCEPTED is returned whether or not the request is forwarded, so callers see the
		// same status either way.
		if (!oldestPacketEstimator.shouldRequestBePassedToBandServer(request))
		{
			//resending is disallowed for one reason or another
			return HttpURLConnection.HTTP_ACCEPTED;
		}
		//otherwise try passing the request to the bandserver, which should either output packets or return HTTP_GONE
		DataResponse response = m_bandServerGateway.requestPackets(request, monitor);
		// A gone reply raises the estimator's limits, so similar older requests are filtered out
		// next time.
		if (response.isGone())
		{
			oldestPacketEstimator.statusCodeOfGoneReceived(request);
		}
		return HttpURLConnection.HTTP_ACCEPTED;
	}

	private OldestPacketEstimator getOldestPacketEstimator()
	{
		// The volatile field is read once into a local, so the null check and the returned value
		// refer to the same instance.
		OldestPacketEstimator oldestPacketEstimator = m_oldestPacketEstimator;
		if (oldestPacketEstimator == null)
		{
			oldestPacketEstimator = new OldestPacketEstimator(m_bandServerGateway.getOldestPacketTime());
			m_oldestPacketEstimator = oldestPacketEstimator;
		}
		return oldestPacketEstimator;
	}

	private static class OldestPacketEstimator
	{
		private long m_oldestTimeAvailableOnBandServer;
		/**
		 * Starts at -1 so that, until a gone reply arrives, every valid request passes the
		 * sequence check, since validation requires last sequence numbers of 0 or more.
		 */
		private int m_highestSequenceNumberNotAvailableOnBandServer = -1;

		OldestPacketEstimator(long oldestPacketTime)
		{
			m_oldestTimeAvailableOnBandServer = oldestPacketTime;
		}

		/**
		 * With a plausible time range, a request passes only when its end time is after the oldest
		 * time known on the bandserver; otherwise, with a bounded sequence range, only when its
		 * last sequence number exceeds the highest known missing one. Example: with the oldest
		 * time at 500, a request ending at 400 is rejected and one ending at 600 passes.
		 */
		synchronized boolean shouldRequestBePassedToBandServer(DataRequest request)
		{
			if (!isRequestValid(request))
			{
				return false;
			}
			if (isTimeRangeLikelyAccurate(request))
			{
				return request.getEndTime() > m_oldestTimeAvailableOnBandServer;
			}
			else if (isSequenceRangeLikelyAccurate(request))
			{
				return request.getLastSeqNo() > m_highestSequenceNumberNotAvailableOnBandServer;
			}
			// A request with neither a plausible time range nor a bounded sequence range is never
			// forwarded.
			return false;
		}

		synchronized void statusCodeOfGoneReceived(DataRequest request)
		{
			// The limits only move forward. Example: with the highest missing sequence at 10, a
			// gone reply for last sequence 25 raises it to 25, and a later reply ending at 20
			// leaves it at 25.
			if (isTimeRangeLikelyAccurate(request) && request.getEndTime() > m_oldestTimeAvailableOnBandServer)
			{
				m_oldestTimeAvailableOnBandServer = request.getEndTime();
			}
			if (isSequenceRangeLikelyAccurate(request) && request.getLastSeqNo() > m_highestSequenceNumberNotAvailableOnBandServer)
			{
				m_highestSequenceNumberNotAvailableOnBandServer = request.getLastSeqNo();
			}
		}

		private boolean isRequestValid(DataRequest request)
		{
			// Sequence numbers must be non-negative with last at or above first. The time range is
			// checked only when the request defines a time, and then needs a non-negative start
			// and an end strictly after it.
			if (request.getFirstSeqNo() < 0
				|| request.getLastSeqNo() < request.getFirstSeqNo())
			{
				return false;
			}
			else if (!request.getTime().isUndefined() && (request.getStartTime() < 0 || request.getEndTime() <= request.getStartTime()))
			{
				return false;
			}
			return true;
		}

		private boolean isTimeRangeLikelyAccurate(DataRequest request)
		{
			// The range counts as accurate only when the start is at or after a fixed lower bound
			// and the end is not later than Time.nowNanos().
			return request.getStartTime() >= 1097539200000000000L && request.getEndTime() <= Time.nowNanos();
		}

		private boolean isSequenceRangeLikelyAccurate(DataRequest request)
		{
			// A last sequence number of Integer.MAX_VALUE is not treated as a real bound.
			return request.getLastSeqNo() != Integer.MAX_VALUE;
		}
	}

}
