package ca.syberia.packet.np.core;

import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class to scan NP packets from a block, skipping over bytes that do not start a known packet.
 */


public class NpDataBlock {
    private final ByteArray m_block;
    private int m_nextOffset;
    /**
     * Stays -1 until scanning runs off the end. It then holds the offset where scanning stopped.
     */
    private int m_offsetToEndOfLastValidPacket = -1;

    private NpStructureCache m_structureCache;


    public NpDataBlock(ByteArray block) {
        m_block = block;
        m_nextOffset = 0;
    }


    public NpDataBlock(byte[] block) {
        this(new ByteArray(block));
    }


    public void reset() {
        setNextOffset(0);
    }


    public NPPacket getNextPacket() throws NPException {
        int offset = getNextOffset();

        if (offset >= 0 && offset < getLength()) {
            if (isNextPacketValid()) {
                try {
                    NPPacket packet = NpPacketFactory.instance().create(getBlock(), offset, getStructureCache());
                    incrementNextOffset(packet.getSize());
                    return packet;
                } catch (NPException ex) {
                    // log error and skip past the bad packet
                    Log.warning(this, 1, "Invalid packet @" + offset, ex);

                    // seek past the bad packet start to find another NP packet
                    setNextOffset(seekToNextNP(getBlock(), offset + 2));
                    return getNextPacket();
                }
            }
            // Not a valid start: move on by one byte and search again.
            setNextOffset(seekToNextNP(getBlock(), offset + 1));
            return getNextPacket();
        }
        throw new NPException("No more packets in block");
    }


    public boolean hasNextPacket() {
        int offset = getNextOffset();
        // Requires at least four bytes from offset. With length 10, the last offset checked is 6.
        while (offset >= 0 && offset + 3 < getLength()) {
            if (isNextPacketValid()) return true;
            setNextOffset(seekToNextNP(getBlock(), offset + 1));
            offset = getNextOffset();
        }
        return false;
    }


    /**
     * maxLength is an absolute offset limit. Scanning stops at the first position without a known
     * tag instead of seeking past it.
     */
    private boolean hasNextPacket(final long maxLength) {
        int offset = getNextOffset();
        while (offset >= 0 && offset + 3 < getLength()) {
            if (!isKnownNp(offset)) {
                return false;  // no good packets starting here - done searching this block.
            }

            int packetSize = NpPacketFactory.getSize(getBlock(), offset);

            if (offset + packetSize > maxLength) return false;
            // A packet ending exactly at the limit is accepted without checking what follows it.
            if (offset + packetSize == maxLength) return true;
            if (isNextPacketValid()) return true;

            setNextOffset(seekToNextNP(getBlock(), offset + 1));
            offset = getNextOffset();
        }
        return false;
    }


    private boolean isNextPacketValid() {
        int offset = getNextOffset();

        if (!isKnownNp(offset)) {
            return false;
        }

        int packetSize = NpPacketFactory.getSize(getBlock(), offset);

        // If this is the last packet in the buffer it can be valid.
        if ((offset + packetSize) == getLength())
            return true;

        // No room left after this packet for another packet to start
        if (offset + packetSize + 1 >= getLength())
            return false;

        // A valid packet must be followed by another known packet
        return isKnownNp(offset + packetSize);
    }


    private boolean isKnownNp(int offset) {
        int npVersionTag = AbstractNmxPacket.readVersion(getBlock(), offset);

        return NpPacketFactory.isKnownNp(npVersionTag);
    }


    /**
     * Returns a block holding the whole packets from the current offset that fit
     * within maxLength bytes, advancing past them.
     */

    public NpDataBlock getSubBlock(final int maxLength) throws NPException {

        int blockOffset = getNextOffset();
        int offset = blockOffset;

        // Example: offset 40, maxLength 64, 30-byte packets. Packets at 40 and 70 fit under 104,
        // but the one at 100 does not, so the sub-block is 60 bytes long.
        while (hasNextPacket(blockOffset + maxLength)) {
            // get packet length and update block
            int packetSize = NpPacketFactory.getSize(getBlock(), getNextOffset());
            offset += packetSize;
            incrementNextOffset(packetSize);
        }

        return new NpDataBlock(new ByteArray(getBlock(), blockOffset, offset - blockOffset));
    }


    private ByteArray getBlock() {
        return m_block;
    }


    public int getLength() {
        return m_block.getLength();
    }


    public void write(OutputStream os) throws IOException {
        getBlock().write(os);
    }


    public int getOffsetToEndOfLastValidPacket() throws IllegalStateException {
        // hasNextPacket() may advance the offset while searching, so calling this also consumes
        // any skipped bytes.
        if (hasNextPacket())
            throw new IllegalStateException("Cannot get offset to last valid packet until all packets are read");
        if (m_offsetToEndOfLastValidPacket < 0)
            setNextOffset(-1);
        return m_offsetToEndOfLastValidPacket;
    }


    public int getNextOffset() {
        return m_nextOffset;
    }


    private void setNextOffset(int offset) {
        // A negative offset ends the scan. The current offset is recorded before being
        // overwritten.
        if (offset < 0)
            // no more packets: remember where scanning stopped
            m_offsetToEndOfLastValidPacket = m_nextOffset;
        m_nextOffset = offset;
    }


    private void incrementNextOffset(int size) {
        m_nextOffset += size;
    }


    private int seekToNextNP(ByteArray block, int offset) {
        if (Log.isVerbose())
            Log.verbose(this, 2, "Seeking for next valid packet from "+offset);
        // Stops one byte short so the two-byte tag read at indy stays inside the block.
        int last = block.getLength() - 1;
        for (int indy = offset; indy < last; indy++) {
            // look for a known NP version tag at this position
            int npVersionTag = BigEndian.readShort(block, indy);
            if (NpPacketFactory.isKnownNp(npVersionTag)) {
                if (Log.isVerbose())
                    Log.verbose(this, 3, "Found next valid packet @"+indy);
                return indy;
            }
        }
        return -1;
    }


    public NpStructureCache getStructureCache() {
        if (m_structureCache == null)
            m_structureCache = new NpStructureCache();
        return m_structureCache;
    }


    /**
     * Allows a cache to be shared across blocks; otherwise each block creates its own on first
     * use.
     */
    public void setStructureCache(NpStructureCache structureCache) {
        m_structureCache = structureCache;
    }
}
