/*
 * Drops every packet the provider's current matcher rejects and forwards the rest to the next
 * streamer. On a configuration update it updates the next streamer first, then asks the provider
 * for a fresh matcher.
 */
package ca.syberia.apollo.core.acq.streaming.np.filter;

import ca.syberia.apollo.core.acq.streaming.PacketAndStatus;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamerAdapter;
import ca.syberia.packet.core.NmxPacket;

import java.io.IOException;

public class FilteringPrioritizedPacketStreamer<P extends NmxPacket> extends PrioritizedPacketStreamerAdapter<P> {

    private final MatcherProvider m_matcher;

    public FilteringPrioritizedPacketStreamer(MatcherProvider matcher, PrioritizedPacketStreamer<P> forwarder) {
        super(forwarder);
        m_matcher = matcher;
    }

    @Override
    public void streamPacket(PacketAndStatus<P> packet, PacketStreamerObserver<P> observer) throws IOException {
        // A rejected packet is dropped without any call to the observer.
        if (shouldSend(packet.getPacket()))
            super.streamPacket(packet, observer);
    }

    private boolean shouldSend(P packet) {
        return m_matcher.matches(packet);
    }

    @Override
    public void updateConfiguration() throws Exception {
        super.updateConfiguration();
        // A fresh matcher re-reads the helper flags, which clears the per-band cache held by the
        // old one.
        m_matcher.updateConfiguration();
    }
}
