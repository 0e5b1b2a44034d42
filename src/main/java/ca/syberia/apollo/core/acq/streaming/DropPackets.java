package ca.syberia.apollo.core.acq.streaming;

/**
 * Helper that either keeps packets or drops, depending on configuration.
 */
public class DropPackets {
    private final int m_send;
    private final int m_drop;
    private int m_sent = 0;
    private int m_dropped = 0;

    /**
     * Will drop {@code drop} packets after every {@code send} packets.
     *
     * @param send how many in a row not to drop
     * @param drop how many in a row to drop
     */
    public DropPackets(int send, int drop) {
        // Both counts must be at least 1. A zero send count would make the modulo below divide by
        // zero.
        if (send < 1 || drop < 1) throw new IllegalArgumentException("Must be greater than 0 -- " + send + ":" + drop);
        m_send = send;
        m_drop = drop;
    }

    /**
     * Example with send=3, drop=2: calls return false, false, false, true, true, then the same
     * cycle again.
     */
    public boolean isDropNext() {
        boolean shouldStartDropping = m_dropped == 0 && m_sent>0 && m_sent % m_send == 0;
        boolean isStillDropping = m_dropped > 0 && m_dropped < m_drop;
        if (shouldStartDropping || isStillDropping) {
            m_dropped++;
            return true;
        } else {
            m_dropped = 0;
            m_sent++;
            return false;
        }
    }

    public String toString() {
        return "Sending " + m_send + ", Dropping " + m_drop;
    }
}
