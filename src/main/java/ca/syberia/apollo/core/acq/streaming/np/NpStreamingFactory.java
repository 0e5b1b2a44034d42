/*
 * Factory contract for NP streaming: it builds the retransmit-request handler holder from a
 * resource helper and a response queue, and the dispatcher that feeds data from an NP queue to a
 * synchronous processor.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.streaming.ReTxHandlerHolder;
import ca.syberia.apollo.core.acq.streaming.udp.ReceivedDataDispatcher;
import ca.syberia.apollo.core.acq.streaming.udp.ReceivedDataProcessor;
import ca.syberia.apollo.core.acq.streaming.udp.StreamingFactory;

public interface NpStreamingFactory extends StreamingFactory {
	public ReTxHandlerHolder createReTxHandler(
        NpStreamingResourceHelper helper,
        NpPacketQueue responseQueue);

    public ReceivedDataDispatcher createReceivedDataDispatcher(NpPacketQueue m_npQueue,
                                                               ReceivedDataProcessor synchronousProcessor);
}
