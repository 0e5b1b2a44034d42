package ca.syberia.apollo.acq;

import ca.syberia.np.NPPacket;

import java.util.ArrayList;

/**
 * Bounded queue of packets.
 */
public class PacketQueue {
    /**
     * First in, first out: getPacket takes from the head and returns null at once when the queue
     * is empty.
     */
    private ArrayList m_pktQueue;
    private int m_queueLength;

    /**
     * queueLength sets both the bound and the initial capacity. A value of 0 rejects every packet,
     * and a negative value makes the ArrayList constructor throw.
     */
    public PacketQueue(int queueLength) {
        m_queueLength = queueLength;
        m_pktQueue = new ArrayList(queueLength);
    }

    public NPPacket getPacket() {
        NPPacket packet;

        synchronized (m_pktQueue) {
            if (m_pktQueue.size() > 0) {
                packet = (NPPacket) m_pktQueue.remove(0);
            }
            else
                packet = null;
        }

        return packet;
    }

    /**
     * @return true if the packet was successfully put in the queue, false if it was rejected because the queue was too long
     */
    public boolean putPacket(NPPacket packet) {
        synchronized (m_pktQueue) {
            // When the queue is full, the new packet is refused rather than evicting an older one,
            // and the caller sees false.
            if (m_pktQueue.size() < getQueueLength()) {
                m_pktQueue.add(packet);
                return true;
            }
            return false;
        }
    }

    public void clear() {
        if (m_pktQueue != null) {
            synchronized (m_pktQueue) {
                m_pktQueue.clear();
            }
        }
    }


    private int getQueueLength() {
        return m_queueLength;
    }

    public int size() {
        return m_pktQueue.size();
    }
}
