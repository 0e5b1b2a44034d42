/*
 * Restores sequence order to NP packets before passing them to a PrioritizedPacketStreamer.
 * streamPacket forwards the expected packet at once and holds packets that are ahead of sequence
 * in PacketBuffer. PacketBuffer has two priority queues, one for live packets and one for
 * retransmitted packets, both ordered by sequence number. After each forward or buffering step,
 * sendPacketsFromBuffer releases packets that are now in sequence, or releases expired batches.
 * forward is the only method that advances the shared state: the expected sequence, the time of
 * the last forwarded packet and the late-discard counter. Calls must be serialised by the caller.
 */
package ca.syberia.apollo.core.acq.shortTermComplete;

import ca.syberia.apollo.core.acq.streaming.PacketAndStatus;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer.PacketStreamerObserver;
import ca.syberia.packet.core.Packet;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.PropertyHelper;
import ca.syberia.util.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class ShortTermCompleteBuffer<P extends Packet> {
    /**
     * While this value is set, no packet has been accepted yet, and the first live packet to
     * arrive sets the expected sequence.
     */
    private static final int INIT_SEQUENCE_NUM = -1;
    /**
     * The counter is incremented before the comparison, so the 21st consecutive late live packet
     * triggers a clear and a resync to that packet.
     */
    static final int RX_DISCARD_LIMIT = 20;

    private static final boolean DETAILED_LOGGING = PropertyHelper.isEnabled("shortTermComplete.detailedLogging");

    /**
     * The maximum time a live packet may wait at the head of the queue. For example, 30 s becomes
     * 30000 ms.
     */
    final long m_maxDelayMillis;

    private final PrioritizedPacketStreamer<P> m_handler;

    private final PacketBuffer m_packetBuffer = new PacketBuffer();
    private final String m_label;

    /**
     * Next expected sequence number.
     */
    private int m_expectedSequence = INIT_SEQUENCE_NUM;
    /**
     * Time of the most recently forwarded packet.
     */
    private long m_previousPacketTimeSentNanos = 0;

    /**
     * Counts late live packets dropped since the last forward. Each forward resets it to 0.
     */
    private int m_discardedSinceAccept = 0;

    /**
     * @param label prefix shown in debug statements
     * @param maxDelaySeconds the maximum time a live packet is held waiting for missing packets
     * @param forwardTo packet handler
     */
    public ShortTermCompleteBuffer(String label, int maxDelaySeconds, PrioritizedPacketStreamer<P> forwardTo) {
        // A value of zero is rejected too, so a disabled configuration's threshold of 0 cannot
        // create a buffer.
        if (maxDelaySeconds<=0) {
            throw new IllegalArgumentException("Maximum delay must be greater than 0 seconds: "+maxDelaySeconds);
        }

        // A trailing space is added so that log lines read "<label> Sent ...". A null label adds
        // no prefix.
        m_label = label == null ? "" : label+" ";
        m_maxDelayMillis = Time.secondsToMillis(maxDelaySeconds);

        m_handler = forwardTo;
    }

    /**
     * Counts only packets dropped inside PacketBuffer, through clear or duplicate removal. Packets
     * rejected earlier in streamPacket are not included.
     */
    public int getNumDiscarded() { return m_packetBuffer.getNumDiscarded(); }
    
    private void forward(PacketAndStatus<NPPacket> packetAndStatus, PacketStreamerObserver<P> observer) throws IOException {
        if (DETAILED_LOGGING) {
            Log.debug(this, 999, "Forwarding " + packetAndStatus.getPacket());
        }
        // This cast is unchecked, so the handler's P must be a type that the NPPacket actually is.
        m_handler.streamPacket((PacketAndStatus<P>)packetAndStatus, observer);
        // For example, forwarding 7 makes 8 the expected sequence. Forwarding an expired packet
        // moves the expectation past any gap.
        m_expectedSequence = packetAndStatus.getPacket().getSeqNo() + 1;
        m_previousPacketTimeSentNanos = packetAndStatus.getPacket().getTime();
        m_discardedSinceAccept = 0;
    }

    private void forward(ExtendedPacket packet) throws IOException {
        forward(packet.getPacketAndStatus(), packet.getObserver());
    }

    final int getNumBuffered() {
        return m_packetBuffer.size();
    }

    /**
     * The loop alternates between releasing in-order packets and releasing expired batches until
     * neither applies. For example, with expected 5 and buffered live packets 6 and 7, where 6 has
     * expired: 6 is released as expired, expected becomes 7, and 7 then goes out in sequence.
     */
    private void sendPacketsFromBuffer() throws IOException {
        int numInSequencePacketsSent = 0;
        int numExpiredPacketsSent = 0;
        while (!m_packetBuffer.isEmpty()) {
            final int smallestBufferedSequenceNumber = m_packetBuffer.getSmallestSequenceNumber();

            if (smallestBufferedSequenceNumber == m_expectedSequence) {
                forward(m_packetBuffer.removePacketWithSmallestSeqNo());
                ++numInSequencePacketsSent;
            } else {
                final List<ExtendedPacket> expiredPacketsToSend = m_packetBuffer.removeNextBatchOfExpiredPackets();
                if (expiredPacketsToSend.isEmpty()) {
                    // The gap remains and nothing has expired, so the held packets wait. Expiry is
                    // only checked when streamPacket runs again, because this private method is
                    // called only from there.
                    break;
                }
                for (ExtendedPacket packet : expiredPacketsToSend) {
                    forward(packet);
                }
                numExpiredPacketsSent += expiredPacketsToSend.size();
            }
        }
        if ((numInSequencePacketsSent>0 || numExpiredPacketsSent>0) && Log.isDebug()) {
            Log.debug(this, 1, m_label+"Sent "+numExpiredPacketsSent+" expired and "+numInSequencePacketsSent+" buffered packets");
        }
    }

    public void streamPacket(PacketAndStatus<NPPacket> packetAndStatus, PacketStreamerObserver<P> observer) throws IOException {
        final NPPacket packet = packetAndStatus.getPacket();
        final int sequenceNumber = packet.getSeqNo();

        if (m_expectedSequence == INIT_SEQUENCE_NUM) {
            // A retransmission that arrives before any live packet is dropped, so the starting
            // sequence always comes from the live stream.
            if (packet.isRetx()) {
                if (DETAILED_LOGGING) {
                    Log.debug(this, 999, "Discarding early ReTx packet "+packetAndStatus.getPacket());
                }
                return;
            }
            m_expectedSequence = sequenceNumber;
        }

        // A retransmission stamped earlier than the last forwarded packet is dropped, whatever its
        // sequence number.
        if (packet.isRetx() && packet.getTime() < m_previousPacketTimeSentNanos) {
            if (DETAILED_LOGGING) {
                Log.debug(this, 999, "Discarding old ReTx packet "+packetAndStatus.getPacket());
            }
            return;
        }

        if (sequenceNumber == m_expectedSequence) {
            forward(packetAndStatus, observer);
            sendPacketsFromBuffer();

        } else if (sequenceNumber > m_expectedSequence) { // buffering packets ahead of the expected sequence
            
            if (DETAILED_LOGGING) {
                Log.debug(this, 999, "Buffering "+packetAndStatus.getPacket());
            }
            
            if (packet.isRetx()) {
                // Retransmissions get a time mark of 0. Expiry is only tested on the head of the
                // live queue, so this mark is never consulted.
                m_packetBuffer.addReTxPacket(new ExtendedPacket(packetAndStatus, observer, 0L));
            } else {
                m_packetBuffer.addLivePacket(new ExtendedPacket(packetAndStatus, observer));
            }

            // This drain is needed even without progress, because an earlier live packet may have
            // expired since the last call.
            sendPacketsFromBuffer();

            
            
        } else if (packet.getTime() > m_previousPacketTimeSentNanos) {
        	
        	if (DETAILED_LOGGING) {
                Log.debug(this, 999, "Clearing buffer");
            }
        	
            // The packet is behind the expected sequence but carries a later time than the last
            // forwarded packet. All held packets are dropped and counted, and the expectation
            // restarts at this packet's sequence + 1.
            clearAll();
            forward(packetAndStatus, observer);
            
        } else if (!packet.isRetx()) { //resync code
        	
            // Late retransmissions end silently. Late live packets are counted, and each one is
            // dropped until the limit is passed.
            if (++m_discardedSinceAccept > RX_DISCARD_LIMIT) {
                if (Log.isDebug()) {
                    Log.debug(this, 129, m_label+"Packet is not retx && discarded since accept: "
                            +m_discardedSinceAccept +" > RX_DISCARD_LIMIT: "
                            +RX_DISCARD_LIMIT +", forward the packet");
                }
                
                clearAll();
                forward(packetAndStatus, observer);
            }
        }
    }

    private void clearAll() {
        m_packetBuffer.clear();
    }

    /**
     * Ordering uses the sequence number only. Equal numbers compare as 0, so duplicates reach the
     * queue head together, where removeDuplicates can pop them.
     */
    private class ExtendedPacket implements Comparable<ExtendedPacket> {
        private final PacketAndStatus<NPPacket> m_packet;
        private final PacketStreamerObserver<P> m_observer;
        private final long m_timeMark;

        ExtendedPacket(PacketAndStatus<NPPacket> packet, PacketStreamerObserver<P> observer) {
            // A live packet's time mark is the monotonic time at which it entered the buffer, so
            // its delay counts from buffering, not from its packet time.
            this(packet, observer, mark());
        }

        ExtendedPacket(PacketAndStatus<NPPacket> packet, PacketStreamerObserver<P> observer, long timeMark) {
            m_packet = packet;
            m_observer = observer;
            m_timeMark = timeMark;
        }

        boolean hasExpired() {
            // The test is strictly greater than. With 30000 ms, a packet held exactly 30000 ms has
            // not yet expired.
            return elapsedMillis(m_timeMark) > m_maxDelayMillis;
        }

        int getSeqNo() {
            return m_packet.getPacket().getSeqNo();
        }

        PacketAndStatus<NPPacket> getPacketAndStatus() {
            return m_packet;
        }

        PacketStreamerObserver<P> getObserver() {
            return m_observer;
        }

        public int compareTo(ExtendedPacket other) {
            final int mine = getSeqNo();
            final int theirs = other.getSeqNo();
            if (mine > theirs) {
                return 1;
            }
            if (theirs > mine) {
                return -1;
            }
            return 0;
        }
    }
    /**
     * These are overridable wrappers around MonotonicTime, so a subclass in this package can
     * supply its own clock.
     */
    long mark() { return MonotonicTime.mark(); }
    long addMillis(long offset) { return MonotonicTime.addMillis(offset); }
    long elapsedMillis(long mark) { return MonotonicTime.elapsedMillis(mark); }

    private class PacketBuffer {
        private final PriorityQueue<ExtendedPacket> m_livePacketBuffer = new PriorityQueue<ExtendedPacket>();
        private final PriorityQueue<ExtendedPacket> m_retxPacketBuffer = new PriorityQueue<ExtendedPacket>();

        private int m_numDiscarded = 0;

        PacketBuffer() {}

        void addLivePacket(ExtendedPacket packet) {
            m_livePacketBuffer.add(packet);
            // A null observer is allowed. Otherwise, the observer is told that the packet is being
            // held.
            if (packet.getObserver()!=null) {
                packet.getObserver().packetDeferred();
            }
        }

        void addReTxPacket(ExtendedPacket packet) {
            m_retxPacketBuffer.add(packet);
            if (packet.getObserver()!=null) {
                packet.getObserver().packetDeferred();
            }
        }

        boolean isEmpty() {
        	return m_livePacketBuffer.isEmpty() && m_retxPacketBuffer.isEmpty();
        }

        int size() {
            return m_livePacketBuffer.size()+m_retxPacketBuffer.size();
        }

        void clear() {
            // Held packets are added to the discard count before they are cleared.
            m_numDiscarded += size();
        	m_livePacketBuffer.clear();
        	m_retxPacketBuffer.clear();
        }

        int getSmallestSequenceNumber() {
            // An empty queue reports Integer.MAX_VALUE, so the other queue wins. Callers check
            // isEmpty first, because with both queues empty the result would be MAX_VALUE.
            return Math.min(getSmallestLiveSequenceNumber(), getSmallestRetxSequenceNumber());
        }

        ExtendedPacket removePacketWithSmallestSeqNo() {
            // On a tie, the live packet is taken, and the retransmission with the same sequence
            // number is then dropped by removeDuplicates.
            if (getSmallestRetxSequenceNumber() < getSmallestLiveSequenceNumber()) {
                return removeNextRetxPacket();
            } else {
                return removeNextLivePacket();
            }
        }

        /**
         * This method releases every retransmission numbered below the expired live head, followed
         * by that live packet. For example, with live head 10 expired and retransmissions 8, 9 and
         * 12, it returns 8, 9, 10, and 12 stays.
         */
        List<ExtendedPacket> removeNextBatchOfExpiredPackets() {
            if (m_livePacketBuffer.isEmpty()) {
                return Collections.emptyList();
            }

            // if the next live packet has expired, return all earlier retransmitted packets and that live packet
            final ExtendedPacket packetWithArrivalTime = m_livePacketBuffer.peek();

            if (!packetWithArrivalTime.hasExpired()) {
                return Collections.emptyList();
            }

            final int expiredSeqNo = packetWithArrivalTime.getSeqNo();
            final List<ExtendedPacket> removedPackets = new ArrayList<ExtendedPacket>(m_retxPacketBuffer.size()+1);

            while (!m_retxPacketBuffer.isEmpty() && m_retxPacketBuffer.peek().getSeqNo() < expiredSeqNo) {
                removedPackets.add(removeNextRetxPacket());
            }
            removedPackets.add(removeNextLivePacket());
            return removedPackets;
        }

        int getNumDiscarded() { return m_numDiscarded; }
        
        private ExtendedPacket removeNextLivePacket() {
            ExtendedPacket packet = m_livePacketBuffer.poll();
            if (packet!=null) {
                // Further packets with the same sequence number in either queue are dropped and
                // counted, so each sequence number leaves the buffer at most once.
                removeDuplicates(packet.getSeqNo());
            }
            return packet;
        }

        private ExtendedPacket removeNextRetxPacket() {
            ExtendedPacket packet = m_retxPacketBuffer.poll();
            if (packet!=null) {
                removeDuplicates(packet.getSeqNo());
            }
            return packet;
        }

        private int getSmallestLiveSequenceNumber() {
            if (m_livePacketBuffer.isEmpty()) {
                // Integer.MAX_VALUE serves as the empty-queue sentinel for
                // getSmallestSequenceNumber and removePacketWithSmallestSeqNo.
                return Integer.MAX_VALUE;
            }
            return m_livePacketBuffer.peek().getSeqNo();
        }

        private int getSmallestRetxSequenceNumber() {
            if (m_retxPacketBuffer.isEmpty()) {
                return Integer.MAX_VALUE;
            }
            return m_retxPacketBuffer.peek().getSeqNo();
        }

        private void removeDuplicates(int seqNo) {
            removeDuplicateLivePackets(seqNo);
            removeDuplicateRetxPackets(seqNo);
        }

        private void removeDuplicateLivePackets(int seqNo) {
            while (!m_livePacketBuffer.isEmpty() && m_livePacketBuffer.peek().getSeqNo() == seqNo) {
                m_livePacketBuffer.poll();
                ++m_numDiscarded;
            }
        }

        private void removeDuplicateRetxPackets(int seqNo) {
            while (!m_retxPacketBuffer.isEmpty() && m_retxPacketBuffer.peek().getSeqNo() == seqNo) {
                m_retxPacketBuffer.poll();
                ++m_numDiscarded;
            }
        }
    }
}
