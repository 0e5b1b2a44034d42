package ca.syberia.apollo.core.acq.streaming;

/**
 * Immutable pair of a packet and a flag saying whether it is marked secondary; the packet can be
 * any type.
 */
public class PacketAndStatus<P> {

    private final P m_packet;
    private final boolean m_isSecondary;

    public PacketAndStatus(P packet, boolean isSecondary) {
        m_isSecondary = isSecondary;
        m_packet = packet;
    }

    public P getPacket() {
        return m_packet;
    }

    public boolean isSecondary() {
        return m_isSecondary;
    }

}
