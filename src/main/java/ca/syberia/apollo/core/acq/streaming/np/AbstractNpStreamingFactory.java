/*
 * Supplies the NP-specific objects that a streaming service uses for retransmission, received data
 * and filtering. createReTxHandler builds a retransmit request queue from the resource's
 * retransmit strategy. It wraps the secondary packet queue in an NpPacketRetransmitter and pairs
 * the request queue with an NpReTxRequestHandler inside a ReTxHandlerHolder.
 * createReceivedDataDispatcher sends received data to a discovery NC dispatcher over that same
 * secondary queue, and to the processor it is given.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.DataRequestQueue;
import ca.syberia.apollo.core.acq.streaming.AbstractStreamingFactory;
import ca.syberia.apollo.core.acq.streaming.ReTxHandlerHolder;
import ca.syberia.apollo.core.acq.streaming.np.filter.FilteredNpStreamingMatcherFactory;
import ca.syberia.apollo.core.acq.streaming.np.filter.MatcherProvider;
import ca.syberia.apollo.core.acq.streaming.udp.ReceivedDataDispatcher;
import ca.syberia.apollo.core.acq.streaming.udp.ReceivedDataProcessor;
import ca.syberia.apollo.core.discovery.nc.DiscoveryNcDispatcher;

public abstract class AbstractNpStreamingFactory extends
		AbstractStreamingFactory implements NpStreamingFactory {

	/**
	 * Length of the retransmission queue
	 */
	private static final int RETX_QUEUE_LENGTH = 100;

	@Override
	public ReTxHandlerHolder createReTxHandler(
			NpStreamingResourceHelper resourceHelper,
			NpPacketQueue secondaryQueue) {

		// The queue must exist first, because the handler takes it and the returned holder also
		// exposes it.
		final DataRequestQueue reTxRequestQueue = ReTxHandlerHolder
				.createReTxRequestQueue(resourceHelper,
						resourceHelper.getReTxStrategy());

		// The handler is labelled with the string form of the resource name.
		final String serviceName = resourceHelper.getName().toString();
		final NpPacketRetransmitter extractHandler = new NpPacketRetransmitter(
				secondaryQueue);

		// The handler gets both the request queue and the secondary queue, and the retransmitter
		// wraps that same queue.
		final NpReTxRequestHandler npReTxRequestHandler = new NpReTxRequestHandler(
				serviceName, extractHandler, reTxRequestQueue, secondaryQueue);

		return new ReTxHandlerHolder(reTxRequestQueue, npReTxRequestHandler);
	}

	public MatcherProvider createMatcher(
			NpStreamingResourceHelper resourceHelper) {
		// Filter settings are read from the resource helper by the matcher factory.
		return FilteredNpStreamingMatcherFactory
				.createMatcherProvider(resourceHelper);
	}

	@Override
	public ReceivedDataDispatcher createReceivedDataDispatcher(
			NpPacketQueue secondaryQueue,
			ReceivedDataProcessor npReTxRequestHandler) {
		// The NC dispatcher wraps the secondary queue, and the supplied processor is passed
		// alongside it.
		ReceivedDataDispatcher handler = new ReceivedDataDispatcher(
				new DiscoveryNcDispatcher(secondaryQueue), npReTxRequestHandler);
		return handler;
	}

	protected int getReTxQueueLength() {
		// This is a fixed 100 entries, and subclasses can override it.
		return RETX_QUEUE_LENGTH;
	}
}
