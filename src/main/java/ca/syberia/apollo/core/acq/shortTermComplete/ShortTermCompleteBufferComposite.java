/*
 * Routes each packet to a ShortTermCompleteBuffer chosen by its band id, so sequence ordering and
 * expiry are tracked separately for each band. A band's buffer is created on that band's first
 * packet, using the configured threshold and the shared streamer. Buffers are kept for the life of
 * this object.
 */
package ca.syberia.apollo.core.acq.shortTermComplete;

import ca.syberia.apollo.core.acq.streaming.PacketAndStatus;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer.PacketStreamerObserver;
import ca.syberia.field.BandId;
import ca.syberia.packet.core.Packet;
import ca.syberia.packet.np.core.NPPacket;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ShortTermCompleteBufferComposite<P extends Packet> {
    /**
     * This is an unsynchronised HashMap keyed by BandId, so lookups depend on BandId's equals and
     * hashCode, and callers must serialise access.
     */
    private final Map<BandId, ShortTermCompleteBuffer<P>> m_forwarders = new HashMap<BandId, ShortTermCompleteBuffer<P>>();
    private final ShortTermCompleteConfiguration m_configuration;
    private final PrioritizedPacketStreamer<P> m_streamer;

    public ShortTermCompleteBufferComposite (ShortTermCompleteConfiguration configuration, PrioritizedPacketStreamer<P> streamer) {
        m_configuration = configuration;
        m_streamer = streamer;
    }

    public void streamPacket(PacketAndStatus<NPPacket> packetAndStatus, PacketStreamerObserver<P> observer) throws IOException {
        getForwarder(packetAndStatus.getPacket()).streamPacket(packetAndStatus, observer);
    }

    private ShortTermCompleteBuffer<P> getForwarder(NPPacket packet) {
        BandId bandId = packet.getBandId();
        ShortTermCompleteBuffer<P> forwarder = m_forwarders.get(bandId);
        if (forwarder==null) {
            // The threshold is read only when a band's buffer is created, so later configuration
            // changes do not affect existing buffers. A threshold of zero or less makes this
            // constructor throw.
            forwarder = new ShortTermCompleteBuffer<P>(bandId.toString(), m_configuration.getShortTermCompleteThresholdSeconds(), m_streamer);
            m_forwarders.put(packet.getBandId(), forwarder);
        }

        return forwarder;
    }
}
