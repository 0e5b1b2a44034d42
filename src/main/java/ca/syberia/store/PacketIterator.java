/*
 * Walks the packets stored in one cluster's buffer, starting at byte offset 32 and stepping by
 * each packet's aligned size until the end-of-data address. hasNext caches its answer in
 * m_hasNext, which every change of the next address resets to UNKNOWN. It accepts an address if
 * the cluster holds that packet in memory or the bytes there form a complete packet; otherwise it
 * skips ahead to the next valid packet. next reads the packet and, on a read error, resyncs once
 * through the cluster's seek. nextCluster lets one iterator be reused across clusters by copying
 * each into the same buffer.
 */
package ca.syberia.store;

import ca.syberia.np.NPPacket;
import ca.syberia.np.exception.NPException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This is a packet-oriented iterator on a Clusters in a band.
 */
class PacketIterator implements Iterator{
    /**
     * Tri-state values for m_hasNext; UNKNOWN (-1) also marks unset addresses and is what
     * findNextValidNPPacket returns when no packet is found.
     */
    private static final int TRUE = 1;
    private static final int FALSE = 0;
    private static final int UNKNOWN = -1;

    private final ByteArray		m_clusterBuffer;
    private Cluster		m_cluster;
    private int			m_endOfDataAddress;
    private int			m_nextPacketAddress;
    private int			m_packetAddress = UNKNOWN;
    private int			m_prevPacketAddress = UNKNOWN;
    private boolean		m_prevPacketBuffered = false;
    private NPPacket	m_packet = null;
    private int			m_hasNext = UNKNOWN;

    /**
     * No cluster is set here, so nextCluster must be called before hasNext, next or prev.
     */
    PacketIterator(int clusterBufferSize) {
        m_clusterBuffer = new ByteArray(new byte[clusterBufferSize]);
    }

    PacketIterator(Cluster cluster, long endOfDataAddress, int bufferSize) throws IOException {
        m_cluster = cluster;
        m_clusterBuffer = cluster.getClusterBuffer(0, bufferSize);

        m_endOfDataAddress = (int) endOfDataAddress;
        setNextPacketAddress(32);	//Where the data always starts on each new cluster
    }

    void nextCluster(Cluster cluster) throws IOException {
        m_cluster = cluster;
        m_endOfDataAddress = (int)cluster.getNextAddressToWrite();
        cluster.getClusterBuffer(m_clusterBuffer);
        setNextPacketAddress(32);
        // Previous and current addresses belong to the old cluster, so they are cleared.
        m_prevPacketAddress = UNKNOWN;
        m_packetAddress = UNKNOWN;
        m_hasNext = UNKNOWN;
    }

    /**
     * @return true if there is at least one more packet.
     */
    public boolean hasNext() {
        if (m_hasNext == UNKNOWN){
            // When the bytes at the next address are incomplete, hasAnotherValidNPPacket may move
            // the next address forward, so hasNext can silently skip corrupt data.
            if(getNextPacketAddress() < getEndOfDataAddress()){
                if(isBufferedAddress(getNextPacketAddress())){
                    m_hasNext = TRUE;
                }
                else if(getCluster().isCompletePacket(getClusterBuffer(), getNextPacketAddress())){
                    m_hasNext = TRUE;
                }else if(hasAnotherValidNPPacket()){
                    m_hasNext = TRUE;
                }else{
                    m_hasNext = FALSE;
                }

            }else{
                m_hasNext = FALSE;
            }
        }
        return (m_hasNext == TRUE);
    }

    /**
    * @return the next packet.
    * @throws NoSuchElementException if there is no valid next packet.
    */
    public Object next(){
        if(!hasNext()){
            throw new NoSuchElementException();
        }
        try{
            readNextPacket();
        }catch(NPException e){
            // incomplete or invalid packet encountered,
            // try to find next valid packet
            if (Log.isWarning()) {
                Log.warning(this, 1, "Error reading next packet", e);
            }

            // A result of UNKNOWN fails the check, and the original error is rethrown as
            // NoSuchElementException.
            int nextValidPacketAddress = findNextValidNPPacket();
            if (nextValidPacketAddress > 0) {
                setNextPacketAddress(nextValidPacketAddress);
                readNextPacket();
            } else {
                throw new NoSuchElementException(e.toString());
            }
        }
        // Order matters: previous takes the old current address, current takes the address just
        // read, then next advances; e.g. a packet at 32 whose aligned size is 48 moves next to 80.
        setPrevPacketAddress(getPacketAddress());
        setPacketAddress(getNextPacketAddress());
        incrementNextPacketAddress(Flusher.align(m_packet.getSize()));
        return m_packet;
    }

    /**
     * Rereads the packet at the previous address and points next just past it; current and
     * previous addresses are left unchanged, so repeated calls return the same packet.
     */
    public Object prev(){
        if(getPrevPacketAddress() < 0){
            throw new NoSuchElementException();
        }
        setNextPacketAddress(getPrevPacketAddress());
        readNextPacket();
        incrementNextPacketAddress(Flusher.align(m_packet.getSize()));
        return m_packet;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    private void readNextPacket(){
        if(isBufferedAddress(getNextPacketAddress())){
            readNextBufferedPacket();
            setPrevPacketBuffered(true);
        }else{
            // The old packet object is reset in place only when it came from the cluster buffer,
            // so an object handed out by getBufferedPacket is never overwritten.
            if(m_packet != null && m_packet.getByteArray() != null && !isPrevPacketBuffered()){
                m_packet = m_packet.resetToSimilarPacket(getClusterBuffer(), getNextPacketAddress());
            }else{
                m_packet = new NPPacket(getClusterBuffer(), getNextPacketAddress());
            }
            setPrevPacketBuffered(false);
        }
    }

    private boolean hasAnotherValidNPPacket(){
        int nextAddress = findNextValidNPPacket();
        if (nextAddress == UNKNOWN) {
            return false;
        } else {
            setNextPacketAddress(nextAddress);
            return true;
        }
    }

    /**
     * Looks for the next address in the cluster that contains a valid NPPacket.
     */
    private int findNextValidNPPacket() {
        if(getNextPacketAddress() >= getEndOfDataAddress()){
            return UNKNOWN;
        } if (isBufferedAddress(getNextPacketAddress())) {
            return getNextPacketAddress();
        } else {
            try {
                // Searching from one byte past the failing offset keeps that offset from being
                // returned again.
                return getCluster().seekToNextValidNPPacket(getClusterBuffer(), getNextPacketAddress()+1);
            } catch (IOException e) {
                return UNKNOWN;
            }
        }
    }

    private void readNextBufferedPacket(){
        m_packet = getCluster().getBufferedPacket(getNextPacketAddress());
        if(m_packet == null){
            // The cluster reported this address as buffered but returned no packet for it.
            throw new StoreException("Packet @" + getNextPacketAddress() + " should be buffered!");
        }
    }

    private int getNextPacketAddress() {
        return m_nextPacketAddress;
    }

    private void setNextPacketAddress(int address) {
        m_nextPacketAddress = address;
        // Any change of the next address invalidates the cached hasNext answer.
        m_hasNext = UNKNOWN;
    }

    private void incrementNextPacketAddress(long bytes) {
        m_nextPacketAddress += bytes;
        m_hasNext = UNKNOWN;
    }

    private int getPrevPacketAddress() {
        return m_prevPacketAddress;
    }

    private void setPrevPacketAddress(int prevPacketAddress) {
        m_prevPacketAddress = prevPacketAddress;
    }

    private boolean isPrevPacketBuffered(){
        return m_prevPacketBuffered;
    }

    private void setPrevPacketBuffered(boolean b){
        m_prevPacketBuffered = b;
    }

    public int getPacketAddress() {
        return m_packetAddress;
    }

    private void setPacketAddress(int packetAddress) {
        m_packetAddress = packetAddress;
    }

    private int getEndOfDataAddress(){
        return m_endOfDataAddress;
    }

    private Cluster getCluster() {
        return m_cluster;
    }

    private ByteArray getClusterBuffer() {
        return m_clusterBuffer;
    }

    private boolean isBufferedAddress(long address){
        return getCluster().isBufferedAddress(address);
    }
}
