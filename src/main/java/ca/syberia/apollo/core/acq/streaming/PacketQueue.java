/*
 * Wraps a capped queue of packets and counts how many packets were put into it. Puts either drop
 * the packet when the queue is full or wait with an observer, and both add the count returned by
 * the queue to the counter. Reads, clears and size checks lock on the queue object.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.packet.core.Packet;
import ca.syberia.util.CappedQueue;
import ca.syberia.util.LongCounter;

/**
 * Used to hold Packets.
 */
public class PacketQueue<P extends Packet> {
    /**
     * Default wait limit, in milliseconds, handed to the capped queue when no other limit is
     * given.
     */
    private static final long DEFAULT_MAX_WAIT_MILLIS = 250L;

    private final CappedQueue<P> m_queue;

    /**
     * Running total of packets accepted by either put method.
     */
    final LongCounter m_packetsPut = new LongCounter();

    public PacketQueue(int queueLength) {
        this(queueLength, DEFAULT_MAX_WAIT_MILLIS);
    }

    public PacketQueue(int queueLength, long maxWaitMillis) {
        m_queue = new CappedQueue<P>(queueLength, null, maxWaitMillis);
    }

    protected CappedQueue<P> getQueue() {
        return m_queue;
    }

    public P getPacket() {
        synchronized (m_queue) {
            // Checking for empty under the same lock as the read means an empty queue returns null
            // instead of calling get.
            if (m_queue.isEmpty()) return null;
            try {
                return m_queue.get();
            } catch (InterruptedException e) {
                // An interrupted read also returns null, so null means either empty or
                // interrupted.
                return null;
            }
        }
    }

    public long getNumPacketsPut() {
        return m_packetsPut.get();
    }

    /**
     * @param packet packet
     * @return true if added
     */
    public boolean putPacketNowOrDropIfFull(P packet) {
        int put = m_queue.putAndDropIfFull(packet);
        // The queue reports how many packets it stored, and that count is what gets added to the
        // total; a dropped packet adds nothing and makes this method return false.
        m_packetsPut.increment(put);
        return put > 0;
    }

    /**
     * Will hold until available.
     *
     * @param packet packet
     * @return true if added
     */
    public boolean putPacketAndWaitIfFull(P packet, CappedQueue.CappedQueueObserver<P> observer) {
        // Waits while the queue is full; the observer is passed to the queue with the packet.
        int put = m_queue.put(packet, observer);
        m_packetsPut.increment(put);
        return put > 0;
    }

    public void clear() {
        synchronized (m_queue) {
            m_queue.clear();
        }
    }

    public boolean isFull() {
        return m_queue.isFull();
    }

    public int size() {
        synchronized (m_queue) {
            return m_queue.size();
        }
    }
}
