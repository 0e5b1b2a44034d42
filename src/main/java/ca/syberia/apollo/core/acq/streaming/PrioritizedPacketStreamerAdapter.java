/*
 * Passes every PrioritizedPacketStreamer call unchanged to the streamer given at construction, so
 * a subclass overrides only the calls it needs to alter and keeps forwarding for the rest. The
 * observer given to streamPacket is handed through as is, so the wrapped streamer's prePut and
 * postPut calls reach the caller's observer directly.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.packet.core.Packet;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Forwards all calls to another streamer; useful as a base for forwarders.
 */
public class PrioritizedPacketStreamerAdapter<P extends Packet> implements PrioritizedPacketStreamer<P> {
    /**
     * Set once by the constructor; every method delegates to it, so a null argument fails only
     * when a method is first called.
     */
    private final PrioritizedPacketStreamer<P> m_forwarder;

    /**
     * Protected, so only subclasses or classes in this package can create one.
     */
    protected PrioritizedPacketStreamerAdapter(PrioritizedPacketStreamer<P> forwarder) {
        m_forwarder = forwarder;
    }

    @Override
    public void streamPacket(PacketAndStatus<P> packet, PacketStreamerObserver<P> observer) throws IOException {
        m_forwarder.streamPacket(packet, observer);
    }

    @Override
    public void updateConfiguration() throws Exception {
        m_forwarder.updateConfiguration();
    }

    /**
     * Stops the wrapped streamer; this class keeps no state of its own to release.
     */
    @Override
    public void stop() {
        m_forwarder.stop();
    }

    @Override
    public PacketQueue<P> getSecondaryQueue() {
        return m_forwarder.getSecondaryQueue();
    }

    @Override
    public InetAddress getDestinationAddress() {
        return m_forwarder.getDestinationAddress();
    }

    @Override
    public int getDestinationPort() {
        return m_forwarder.getDestinationPort();
    }

    @Override
    public StreamThrottle getThrottle() {
        return m_forwarder.getThrottle();
    }

    @Override
    public void setThrottle(StreamThrottle throttle) {
        m_forwarder.setThrottle(throttle);
    }

    @Override
    public boolean allowSecondaryQueue() {
        return m_forwarder.allowSecondaryQueue();
    }

}
