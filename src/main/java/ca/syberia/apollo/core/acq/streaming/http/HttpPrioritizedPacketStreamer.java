package ca.syberia.apollo.core.acq.streaming.http;

import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.ReTxHandlerHolder;
import ca.syberia.packet.core.Packet;

/**
 * A prioritized streamer over HTTP that can also poll the destination's mailbox for data sent
 * back.
 */
public interface HttpPrioritizedPacketStreamer<P extends Packet> extends PrioritizedPacketStreamer<P>
{
	/**
	 * Checks the HTTP mailbox and receives any data sent in response to the request.
	 */
	void checkMailboxIfCheckNotInProgress();

	/**
	 * Gets the holder of the retransmission request handler.
	 */
	ReTxHandlerHolder getReTxRequestHandler();
}
