package ca.syberia.packet;

import ca.syberia.util.LittleEndian;

/**
 * Ring buffer of the packets of one channel key.
 * The buffer is cleared whenever an incoming sequence number does not
 * advance past the newest one, and requested packets are resent on demand.
 */
public class PacketRingBuffer
    implements NmxPacketHandler, HrdCommandHandler
{
    /**
     * Default number of packets to resend per call to forwardPendingRetx.
     */
    static final int DEFAULT_SEND_LIMIT= 10;
    
    /**
     * Only packets with this key are buffered, and only retx requests whose requested key equals
     * it are served.
     */
    private int key;
    private int capacity;
    NmxPacketHandler handler;
    /**
     * The holders are allocated once in the constructor and reused as slots wrap.
     */
    private PacketHolder[] ringBuffer;
    private int packetCount; // number of packet in buffer
    private int oldestIndex; // subscript of first packet in buffer
    private int newestSequence;  // sequence of newest packet
    private int oldestSequence;  // sequence of oldest packet
    /**
     * Zero is allowed: then no buffered packet is resent, and retxPending stays set while the
     * buffer holds packets.
     */
    private int sendLimit;
    
    /**
     * Left true when a forward stops at its limit, so later puts send the rest.
     */
    private boolean retxPending; // true while requested retx packets remain to be forwarded
    
    /**
     * A member of the ring buffer.
     */
    class PacketHolder {
        
        private NmxPacket packet;
        private boolean requested;
        
        /**
         * @general Returns a new PacketHolder.
         */
        PacketHolder() {
            packet= null;
            requested= false;
        }
        /**
         * Clears the requested flag, so a reused slot never carries a retx mark from the packet it
         * replaces.
         */
        void setPacket(NmxPacket pkt) {
            packet= pkt;
            requested= false;
        }
        void setRequested(boolean req) {
            requested= req;
        }
        NmxPacket getPacket() {
            return packet;
        }
        boolean isRequested() {
            return requested;
        }
    }
  
    /**
     * @general Create a PacketRingBuffer.
     * @param channelKey The channel key to be buffered.
     * @param rbfCapacity The maximum number of packets to buffer.
     * @param pktHandler The next handler of packets.
     */
    public PacketRingBuffer(int channelKey, int rbfCapacity, NmxPacketHandler pktHandler) {
        key= channelKey;
        capacity= rbfCapacity;
        // At least one slot, so indexOf() never takes a modulo by zero.
        if (capacity<1) capacity= 1;
        handler= pktHandler;
        ringBuffer= new PacketHolder [capacity];
        for (int ix=0; ix<capacity; ix++) {
            ringBuffer[ix]= new PacketHolder();
        }
        packetCount= 0;
        oldestIndex= 0;
        // Starting at 0 means a first packet with sequence 0 or less clears an empty buffer.
        newestSequence= 0;
        oldestSequence= newestSequence;
        retxPending= false;
        sendLimit= DEFAULT_SEND_LIMIT;
    }
    
    /**
     * @general Assigns a new NmxPacketHandler.
     * @param pktHandler The new handler.
     */
    public void setHandler(NmxPacketHandler pktHandler) {
        handler= pktHandler;
    }
    
    /**
     * @general Set the maximum packets to resend per call to forwardPendingRetx.
     */
    public void setSendLimit(int limit) {
        // A negative limit is ignored and the previous limit kept.
        if (limit>=0) sendLimit= limit;
    }
    
    /**
     * @general Internal ring buffer indexing on offset index to oldest.
     */
    private int indexOf(int index) {
        // Position relative to the oldest packet. With capacity 6 and oldestIndex 4, index 3 maps
        // to slot 1.
        return (oldestIndex + index) % capacity;
    }
    
    /**
     * @general Clears all packets from the buffer.
     */
    public synchronized void clear() {
        // Only the count is reset; oldestIndex and the holders keep their values, and the next put
        // writes at oldestIndex.
        packetCount= 0;
    }
    
    /**
     * @general Put a NmxPacket into the ring buffer.
     */
    public synchronized void put(NmxPacket packet) {
        if (packet==null) return;
    
        if (packet.getKey() == key) {
            int packetSequence= packet.getSequenceNumber();
            // A sequence that does not move past the newest one, a repeat or a restart, drops
            // everything buffered.
            if (packetSequence <= newestSequence) {
                clear();
            }
            newestSequence= packetSequence;
    
            if (capacity>0) {
                // Writes to the slot after the newest. When the buffer is full that slot is the
                // oldest one, so it is overwritten and oldestIndex moves on by one.
                ringBuffer[indexOf(packetCount)].setPacket(packet);
                if (packetCount < capacity) {
                    packetCount++;
                } else {
                    oldestIndex= indexOf(1);
                }
            }
            
            // Assumes the buffered packets have consecutive sequences: with newest 110 and 6
            // packets, the oldest is 105.
            oldestSequence = newestSequence+1-packetCount;
            // The new packet goes out before any pending retx, so live data is never held back by
            // resends.
            send(packet);
            forwardPendingRetx(sendLimit);
        }
    }
    
    /**
     * @general Put an HrdCommandPacket into the ring buffer.
     */
    public synchronized void put(HrdCommandPacket command) {
        if (command==null) return;
        
        // Only retx requests are acted on; other commands are ignored.
        if (command instanceof ReTxRequestPacket) {
            ReTxRequestPacket request= (ReTxRequestPacket)command;
            // Printed for every retx request, including requests for other keys.
            System.out.println("retx "+request+" key "+request.getKey()+" want "+key);
            if (request.getRequestedKey() == key) {
                int firstRequested= request.getFirstSequence();
                int lastRequested= request.getLastSequence();
    
                // Set even when no buffered packet falls in the range; the next forward scan then
                // clears it.
                retxPending= true;
                for (int ix=0; ix<packetCount; ix++) {
                    // The range is inclusive at both ends. With oldest 105 and a request for
                    // 106-107, the packets at ix 1 and 2 are marked.
                    int sequence= oldestSequence+ix;
                    if (sequence>=firstRequested && sequence<=lastRequested) {
                        ringBuffer[indexOf(ix)].setRequested(true);
                    }
                }
                forwardPendingRetx(sendLimit);
            }
        }
    }
    
    /**
     * @general Forward any pending retx requests for buffered packets including up to
     * the specified limit.  
     */
    public synchronized void forwardPendingRetx(int limit) {
        if (!retxPending) return;
        
        int count= 0;
        for (int ix=0; ix<packetCount; ix++) {
            // Stopping here leaves retxPending true and the remaining flags set, for a later call
            // to finish.
            if (count>=limit) return;
            int index= indexOf(ix);
            
            if (ringBuffer[index].isRequested()) {
                // The flag is cleared before sending, so each request resends a packet once.
                ringBuffer[index].setRequested(false);
                NmxPacket packet = ringBuffer[index].getPacket();
                packet.setReTx(true);
                send(packet);
                count++;
            }
        }
        // Reached only after the whole buffer has been scanned.
        retxPending= false;
    }
    
    /**
     * @general Returns true when retx packets are pending.
     */
    public boolean isRetxPending() {
        return retxPending;
    }
    
    /**
     * @general Returns the capacity of the PacketRingBuffer.
     */
    public int getCapacity() {
        return capacity;
    }
    
    /**
     * @general Forward the buffered packet to the next handler.
     * Sets the "OldestSequence" value of the NmxPacket.
     */
    private void send(NmxPacket packet) {
        // With no handler nothing is forwarded and the packet's oldest sequence is left as it was.
        if (handler!=null) {
            packet.setOldestSequence(oldestSequence);
            handler.put(packet);
        }
    }
    
    /**
     * Test of the ring buffer.
     */
    public static void main(String[] args) throws Exception {
        int ID= 101;
        int type= 1;
        int channel= 0;
        int sampleRate= 100;
        int sampleIndex= SampleRateTable.getIndex(sampleRate);
        // The sample-rate index is shifted left by 3 and ORed with the channel, which takes the
        // low 3 bits.
        byte channelByte= (byte)((sampleIndex << 3) | channel );
        int key= ChannelKey.getKeyOf(type, channel, ID);
        
        PacketPrinter pp= new PacketPrinter();
        PacketRingBuffer prbf= new PacketRingBuffer(key, 6, pp);
        
        for (int ix=0; ix<30; ix++) {
            // Clearing at the tenth packet makes the following requests test a partly filled
            // buffer.
            if (ix==9) prbf.clear();
            // A 34-byte data packet built by hand: type, time, fraction, ID, sequence, channel
            // byte and a 24-bit first value, all little-endian.
            byte[] buffer= new byte [34];
            int seq= 100+ix;
            int time= 1000+seq;
            int frac= 1000-seq;
            int fval= 0;
            buffer[0]= 1;
            LittleEndian.writeInt(buffer, 1, time);
            LittleEndian.writeShort(buffer, 5, (short)frac);
            LittleEndian.writeShort(buffer, 7, (short)ID);
            LittleEndian.writeInt(buffer, 9, seq);
            buffer[13]= channelByte;
            LittleEndian.writeInt24(buffer, 14, fval);
            buffer[17]= 9;
            
            DataPacket ndp= new DataPacket(buffer, 0);
            prbf.put(ndp);
            if (ix%6 == 0) {
                // Every sixth packet asks for sequences 5 and 4 back. At ix 0 (seq 100, range
                // 95-96) nothing is buffered; at ix 6 (seq 106, buffer 101-106) 101 and 102 are
                // resent.
                prbf.put(new ReTxRequestPacket(1000, ID, type, channel, seq-5, seq-4));
            }
        }
    }
} /// end of class PacketRingBuffer ///
