package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.packet.core.Packet;
import ca.syberia.util.Stoppable;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Handles streaming of packets to a network location, with a secondary queue
 * for lower priority packets.
 */
public interface PrioritizedPacketStreamer<P extends Packet> extends Stoppable {

    /**
     * Notified by the packet streamer before and after each packet is put.
     *
     * @param <P> the packet type
     */
    @SuppressWarnings({"UnusedDeclaration"})
    interface PacketStreamerObserver<P extends Packet> {
        // Called just before a packet is written to the network.
        void prePut();
        // bytesSent of zero or less means nothing was counted as sent.
        void postPut(PacketAndStatus<P> packet, int bytesSent);
        // Called instead of postPut when the packet is held back rather than sent.
        void packetDeferred();
        void setWhyNotIsRunningOk(String s);
    }

    /**
     * Forwards all calls to another observer. Can be used as a parent to create a chain of responsibility when calls through single point are not desirable.
     *
     * @param <P> the packet type
     */
    public static class PacketStreamerObserverAdapter<P extends Packet> implements PacketStreamerObserver<P> {
        /**
         * Every call is passed on unchanged. Subclasses override only the calls they need and call
         * through for the rest.
         */
        private final PacketStreamerObserver<P> m_observer;

        public PacketStreamerObserverAdapter(PacketStreamerObserver<P> observer){
            m_observer = observer;
        }

        public void prePut() { m_observer.prePut(); }
        public void postPut(PacketAndStatus<P> packet, int bytesSent) { m_observer.postPut(packet, bytesSent); }
        public void packetDeferred() { m_observer.packetDeferred(); }
        public void setWhyNotIsRunningOk(String s) { m_observer.setWhyNotIsRunningOk(s); }
    }

    /**
     * An observer that ignores every call, for callers that need no notification.
     */
    public static class NullPacketStreamerObserver<P extends Packet> implements PacketStreamerObserver<P> {
        public void prePut() { }
        public void postPut(PacketAndStatus<P> packet, int bytesSent) { }
        public void packetDeferred() { }
        public void setWhyNotIsRunningOk(String s) { }
    };

    /**
     * The observer is told before and after the put, or told that the packet was deferred.
     */
    public void streamPacket(PacketAndStatus<P> packet, PacketStreamerObserver<P> observer) throws IOException;
    public void updateConfiguration() throws Exception;

    /**
     * Queue of lower priority packets, sent when the primary queue is empty.
     */
    public PacketQueue<P> getSecondaryQueue();
    /**
     * Sender queue needs this to do throttling work
     */
    public InetAddress getDestinationAddress();
    /**
     * Sender queue needs this to report status
     */
    public int getDestinationPort();

    /**
     * PacketSenderImpl uses the throttle's bits-per-byte for the destination to compute its
     * reported bit rate.
     */
    StreamThrottle getThrottle();

    void setThrottle(StreamThrottle throttle);
    
    /**
     * Whether the secondary queue is allowed.
     */
    boolean allowSecondaryQueue();
  
}
