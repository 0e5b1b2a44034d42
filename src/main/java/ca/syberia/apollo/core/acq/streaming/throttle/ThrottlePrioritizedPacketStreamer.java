/*
 * Wraps a prioritized packet streamer so that each send is paced by a StreamThrottle. Before
 * forwarding a packet, streamPacket passes the throttle the size of the previously sent packet. An
 * inner observer records that size in postPut once the forwarded streamer reports it. The observer
 * wrapper is reused while callers pass the same observer instance and is rebuilt when the instance
 * changes. Reconfiguration resets the throttle after the superclass has updated.
 */
package ca.syberia.apollo.core.acq.streaming.throttle;

import ca.syberia.apollo.core.acq.streaming.PacketAndStatus;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamerAdapter;
import ca.syberia.packet.core.Packet;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class ThrottlePrioritizedPacketStreamer<P extends Packet> extends PrioritizedPacketStreamerAdapter<P>  {

    public static final StreamThrottle DO_NOTHING_THROTTLE = new UnlimitedThrottle();

    private final StreamThrottle m_throttle;
    /**
     * Size from the latest postPut. It is 0 until the first packet is reported, so the first
     * throttle call gets size 0; the inner observer writes it.
     */
    final AtomicInteger m_lastPacketSize = new AtomicInteger();
    private StreamObserver m_streamObserver;

    public ThrottlePrioritizedPacketStreamer(StreamThrottle throttle, PrioritizedPacketStreamer<P> forwarder) {
        super(forwarder);
        // A null throttle becomes the shared unlimited throttle, so later calls need no null
        // checks.
        m_throttle = throttle == null ? DO_NOTHING_THROTTLE : throttle;
    }


    @Override
    public void streamPacket(PacketAndStatus<P> packetAndStatus, PacketStreamerObserver<P> observer)
    throws IOException {
        doThrottle();
        // Identity comparison: a new wrapper is built only when the caller's observer is not the
        // wrapped instance.
        if ((m_streamObserver == null) || !m_streamObserver.chainedObserverMatches(observer)) {
            m_streamObserver = new StreamObserver(observer);
        }
        super.streamPacket(packetAndStatus, m_streamObserver);
    }

    @Override
    public void updateConfiguration() throws Exception {
        super.updateConfiguration();
        getThrottle().reset();
    }


    private void doThrottle() {
        // A result of -1 (unlimited, or no destination address) or 0 skips throttling; only a
        // positive limit paces the stream.
        if (getThroughput() > 0) {
            m_throttle.throttle(getDestinationAddress(), m_lastPacketSize.get());
        }
    }

    private int getThroughput() {
        final InetAddress address = getDestinationAddress();
        if (address != null) return m_throttle.getMaximumStreamingOutput(address);
        return -1;
    }
    @Override
    public StreamThrottle getThrottle() {
        return m_throttle;
    }

    private class StreamObserver extends PacketStreamerObserverAdapter<P> {

        private final PacketStreamerObserver<P> m_chainedObserver;

        StreamObserver(PacketStreamerObserver<P> chainedObserver) {
            super(chainedObserver);
            m_chainedObserver = chainedObserver;
        }

        boolean chainedObserverMatches(PacketStreamerObserver<P> observer) {
            return (m_chainedObserver == observer);
        }

        @Override
        public void postPut(PacketAndStatus<P> packetAndStatus, int size) {
            super.postPut(packetAndStatus, size);
            m_lastPacketSize.set(size);
        }
    }
}
