/*
 * Assembles the NP-over-HTTP sending pipeline. One retransmission queue is shared by the
 * retransmit handler, the received-data dispatcher and the HTTP streamer. Packets pass through
 * filtering, then short-term completion, then throttling, and finally reach the HTTP streamer. A
 * named sender drives the whole chain. Two protected hooks let subclasses swap the HTTP streamer
 * or the sender implementation.
 */
package ca.syberia.apollo.core.acq.streaming.http.np;

import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.PacketSenderImpl;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.ReTxHandlerHolder;
import ca.syberia.apollo.core.acq.streaming.http.HttpPrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.http.HttpStreamingResourceHelper;
import ca.syberia.apollo.core.acq.streaming.http.PipeliningHttpPrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.np.AbstractNpStreamingFactory;
import ca.syberia.apollo.core.acq.streaming.np.NpPacketQueue;
import ca.syberia.apollo.core.acq.streaming.np.ShortTermCompletePrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.np.filter.FilteringPrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.np.filter.MatcherProvider;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.throttle.ThrottlePrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.udp.ReceivedDataDispatcher;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.util.StringHelper;

public class NpHttpStreamingFactoryImpl
        extends AbstractNpStreamingFactory
        implements NpHttpStreamingFactory
{
    @Override
    public final HttpPacketSenderHolder createPacketSender(String name,
                                                           NpHttpStreamingResourceHelper helper,
                                                           StreamThrottle throttle,
                                                           PrioritizedPacketStreamer.PacketStreamerObserver<NmxPacket> observer)
    {
        MatcherProvider matcher = createMatcher(helper);
        // The secondary queue must exist first, because the retransmit handler, the dispatcher and
        // the HTTP streamer all take it.
        NpPacketQueue secondaryQueue = new NpPacketQueue(getReTxQueueLength());
        ReTxHandlerHolder retx = createReTxHandler(helper, secondaryQueue);
        // Data received from the server is routed to the queue and to the retransmit request
        // handler created just above.
        ReceivedDataDispatcher receivedDataDispatcher = createReceivedDataDispatcher(secondaryQueue, retx.getRequestHandler());

        HttpPrioritizedPacketStreamer<NmxPacket> httpStreamer =
                createHttpPacketStreamer(helper, secondaryQueue, receivedDataDispatcher, retx, observer);

        // The outermost wrapper runs first. A packet rejected by the matcher never reaches
        // throttling or the network.
        PrioritizedPacketStreamer<NmxPacket> streamer =
                new FilteringPrioritizedPacketStreamer<NmxPacket>(matcher,
                        new ShortTermCompletePrioritizedPacketStreamer<NmxPacket>(helper,
                                new ThrottlePrioritizedPacketStreamer<NmxPacket>(throttle, httpStreamer)));
        PacketSender<NmxPacket> sender = createPacketSender(name, streamer);
        // The unwrapped HTTP streamer is returned as well, so it can be used directly, for example
        // for mailbox checks.
        return new HttpPacketSenderHolder(sender, httpStreamer);
    }


    /**
     * The default builds the pipelining streamer rather than the synchronous one. Subclasses
     * override this to choose a different HTTP streamer.
     */
    protected HttpPrioritizedPacketStreamer<NmxPacket> createHttpPacketStreamer(HttpStreamingResourceHelper helper,
                                                                                PacketQueue<NmxPacket> secondaryQueue,
                                                                                ReceivedDataDispatcher receivedDataDispatcher,
                                                                                ReTxHandlerHolder retxHandlerHolder,
                                                                                PrioritizedPacketStreamer.PacketStreamerObserver<NmxPacket> observer)
    {
        return new PipeliningHttpPrioritizedPacketStreamer<NmxPacket>(helper, secondaryQueue, receivedDataDispatcher, retxHandlerHolder, observer);
    }


    protected PacketSenderImpl<NmxPacket> createPacketSender(String name, PrioritizedPacketStreamer<NmxPacket> streamer)
    {
        // The thread name combines a fixed prefix with the given name, so each sender's thread can
        // be told apart.
        return new PacketSenderImpl<NmxPacket>(StringHelper.getThreadName("NpHttpPacketSender", name), streamer);
    }
}
