/*
 * Places a short-term-complete buffer in front of the next streamer in the chain. When the
 * configuration enables the feature, packets that are NPPacket instances go to a
 * ShortTermCompleteBufferComposite. The composite later returns them through the inner
 * PacketForwarder to sendPacket, which passes them to the next streamer. Other packets, and every
 * packet while the feature is off, go straight to the next streamer. Each configuration update
 * builds a new composite, or clears it, before the rest of the chain updates.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteBufferComposite;
import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteConfiguration;
import ca.syberia.apollo.core.acq.streaming.PacketAndStatus;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamerAdapter;
import ca.syberia.packet.core.Packet;
import ca.syberia.packet.np.core.NPPacket;

import java.io.IOException;

/**
 * Adds a Short Term Complete feature to a {@link PrioritizedPacketStreamer}.
 */
public class ShortTermCompletePrioritizedPacketStreamer<P extends Packet> extends PrioritizedPacketStreamerAdapter<P> {

    private final ShortTermCompleteConfiguration m_helper;
    /**
     * Null while the feature is disabled. Each configuration update replaces it, so buffering
     * never continues into a new composite object.
     */
    private ShortTermCompleteBufferComposite<P> m_shortTermCompleteHandler;

    public ShortTermCompletePrioritizedPacketStreamer(ShortTermCompleteConfiguration helper, PrioritizedPacketStreamer<P> nextPacketStreamer) {
        super(nextPacketStreamer);
        m_helper = helper;
        updateMyOwnConfiguration();
    }

    @Override
    public void updateConfiguration() throws Exception {
        // Rebuilds this streamer's composite first, then lets the next streamer update.
        updateMyOwnConfiguration();
        super.updateConfiguration();
    }

    private void updateMyOwnConfiguration() {
        if (m_helper.isShortTermCompleteEnabled()) {
            m_shortTermCompleteHandler = new ShortTermCompleteBufferComposite<>(m_helper, new PacketForwarder());
        } else {
            m_shortTermCompleteHandler = null;
        }
    }

    @Override
    public void streamPacket(PacketAndStatus<P> packet, PacketStreamerObserver<P> observer) throws IOException {
        // A disabled feature or a packet that is not an NPPacket skips buffering entirely.
        if (m_shortTermCompleteHandler != null && packet.getPacket() instanceof NPPacket) {
            m_shortTermCompleteHandler.streamPacket((PacketAndStatus) packet, observer);
        } else {
            super.streamPacket(packet, observer);
        }
    }

    /**
     * Called only through PacketForwarder. Calling this streamer's own streamPacket here would
     * send the packet back into the composite.
     */
    void sendPacket(PacketAndStatus<P> packet, PacketStreamerObserver<P> observer) throws IOException {
        // These packets have already been buffered, so bypass this streamer's own handling
        //  and forward to the next step.
        super.streamPacket(packet, observer);
    }

    @Override
    public boolean allowSecondaryQueue() {
        // A secondary queue is allowed only while no composite exists, that is, while the feature
        // is disabled.
        return m_shortTermCompleteHandler == null;
    }

    /**
     * The composite's output. It has no next streamer of its own, because its streamPacket routes
     * every packet back to the enclosing streamer's sendPacket.
     */
    private class PacketForwarder extends PrioritizedPacketStreamerAdapter<P> {

        PacketForwarder() {
            super(null);
        }

        @Override
        public void streamPacket(PacketAndStatus<P> packet, PacketStreamerObserver<P> observer) throws IOException {
            ShortTermCompletePrioritizedPacketStreamer.this.sendPacket(packet, observer);
        }
    }


}
