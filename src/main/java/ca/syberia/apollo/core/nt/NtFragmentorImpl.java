/*
 * Splits an outgoing block into NtFragment-encoded buffers. The config picks one of two paths. The
 * fragmenting path may append a CRC32 and uses the configured fragment size, capped at
 * MAX_FRAGMENT_SIZE_OF_PACKET. The plain path always uses MAX_FRAGMENT_SIZE_OF_PACKET and never
 * sets the CRC flag. Each call gets a new block id built from the instrument id and a per-instance
 * timestamp that strictly increases.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.field.MyInstrumentId;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.ByteArrayHelper;
import ca.syberia.util.Bytes;
import ca.syberia.util.Time;

import java.util.ArrayList;
import java.util.List;

public class NtFragmentorImpl implements NtFragmentor {
    /**
     * checkValidity rejects blocks that would need more fragments than this.
     */
    public static final int MAX_NUMBER_OF_FRAGMENTS = 256;
    public static final int HEADER_SIZE = NtFragment.OVERHEAD;
    /**
     * 32 / 8 = 4 bytes for the appended CRC32.
     */
    public static final int LENGTH_CRC32_CHECKSUM = Integer.SIZE/Byte.SIZE;
    public static final int MAX_FRAGMENT_SIZE_OF_PACKET = (int)Bytes.kilobytesToBytes(32);

    private long m_lastTimeStamp = Time.nowMillis();

    public NtFragmentorImpl() {
    }

    @Override
    public boolean shouldFragment(ByteArray byteArray, NtConfig ntConfig)
    {
        int byteArrayLength = byteArray.getLength();
        // Blocks larger than MAX_FRAGMENT_SIZE_OF_PACKET report true even when fragmenting is off
        // in the config.
        if (ntConfig.isNtEnabled() && shouldFragment(byteArrayLength, ntConfig.getFragmentSize()) ) return true;
        if (shouldFragment(byteArrayLength, MAX_FRAGMENT_SIZE_OF_PACKET )) return true;
        return false;
    }

    @Override
    public List<ByteArray> fragment(ByteArray byteArray, NtConfig ntConfig)
    {
        return fragment( byteArray, ntConfig.getFragmentSize(), ntConfig.isNtEnabled(), ntConfig.isBlockCrcEnabled());
    }

    protected List<ByteArray> fragment(ByteArray byteArray, int fragmentSize, boolean ntOn, boolean blockCrcEnabled)
    {
        int byteArrayLength = byteArray.getLength();
        // Example with fragment size 1200 and CRC on: a 3000-byte block grows to 3004 bytes, and
        // each fragment carries 1200 − 13 = 1187 payload bytes. That gives ceil(3004/1187) = 3
        // fragments of 1187, 1187 and 630 bytes.
        if (ntOn && shouldFragment(byteArrayLength, fragmentSize)) {
            BlockId blockId = createBlockId();
            ByteArray dataWithCRC = getBlockDataWithCRC32(byteArray, blockCrcEnabled);
            int sizeToFragmentTo = Math.min(MAX_FRAGMENT_SIZE_OF_PACKET, fragmentSize);
            return fragment(blockId, dataWithCRC, sizeToFragmentTo, blockCrcEnabled);
        } else {
            // This path still wraps the data in headers: a 100-byte block with fragmenting off
            // becomes one 113-byte fragment.
            return fragment(createBlockId(), byteArray, MAX_FRAGMENT_SIZE_OF_PACKET, false);
        }
    }

    protected List<ByteArray> fragment(BlockId blockId, ByteArray byteArray, int bytesPerFragment, boolean crcEnabled)
            throws IllegalArgumentException {
        checkValidity(byteArray.getLength(), bytesPerFragment);
        int numFragments = getTotalFragments(byteArray.getLength(), bytesPerFragment);
        // Fragment sizes include the header, so the payload per fragment is bytesPerFragment minus
        // 13.
        int dataLength = bytesPerFragment - HEADER_SIZE;
        return fragmentBlock(blockId, byteArray, dataLength, numFragments, getFlagByte(crcEnabled));
    }

    private byte getFlagByte(boolean crcEnabled)
    {
        byte flag = 0;
        if (crcEnabled)
        {
            // 0x80 matches NtFragment's CRC mask, so hasCRC reports it on the receiving side.
            flag |=  0x80;
        }
        return flag;
    }

    private void checkValidity(int blockDataLength, int bytesPerFragment)
    {
        // A fragment no larger than the header could carry no payload; requiring more than 13 also
        // keeps the divisor in getTotalFragments positive.
        if (bytesPerFragment <= HEADER_SIZE) {
            throw new IllegalArgumentException("bytesPerFragment = " + bytesPerFragment + " is set too small");
        }
        if (hasExceedMaxBlockSize(blockDataLength, bytesPerFragment)) {
            String message = "Original fragment size " + bytesPerFragment +
                    " is too small to send a message with length " + blockDataLength +
                    " - fragment size must be adjusted!";
            throw new IllegalArgumentException(message);
        }
    }

    private NtFragment createFragment(BlockId blockId, int totalNumFragments, byte flag, int seqNo, ByteArray dataArray)
    {
        return new NtFragment(blockId, seqNo, totalNumFragments, flag, dataArray);
    }

    private List<ByteArray>  fragmentBlock(BlockId blockId, ByteArray byteArray, int dataLength, int totalNumFragments, byte flag)
    {
        int dataOffset = 0;
        List<ByteArray> fragments = new ArrayList<ByteArray>(totalNumFragments);

        for (int i = 0; i <totalNumFragments; i++)
        {
            ByteArray fragmentByte = getNextFragment(byteArray, dataOffset, dataLength);
            NtFragment ntFragment = createFragment(blockId, totalNumFragments, flag, i, fragmentByte);
            fragments.add(ntFragment.getBuffer());
            // Advancing by the payload actually taken keeps the offsets right when the last piece
            // is shorter.
            dataOffset += ntFragment.getDataLength();
        }
        return fragments;
    }

    protected boolean shouldFragment( int blockLength, int fragmentSize)
    {
        return blockLength>fragmentSize;
    }


    protected ByteArray  getBlockDataWithCRC32( ByteArray blockData, boolean crcNeeded )
    {

        if ( crcNeeded ) {
            long crc = ByteArrayHelper.getCRC32( blockData );
            int blockLength = blockData.getLength();
            ByteArray buffer = new ByteArray( new byte[blockLength + LENGTH_CRC32_CHECKSUM] );
            buffer.set( blockData, 0 );
            // The CRC goes in as 4 big-endian bytes right after the data, at offset blockLength;
            // the cast keeps the low 32 bits of the long CRC.
            BigEndian.writeInt( buffer, blockLength, (int) crc );
            return buffer;
        } else {
            return blockData;
        }
    }


     private BlockId createBlockId()
     {
        long currentTime = getCurrentTimeStamp();
        return new BlockId( MyInstrumentId.get(), currentTime );
     }


    private synchronized long getCurrentTimeStamp()
    {
        long timeStamp = Time.nowMillis();
        // Example: if the last stamp was 1000 and the clock reads 1000, or has gone back to 990,
        // the new stamp is 1001; synchronized stops concurrent calls from getting the same value.
        if (timeStamp<=m_lastTimeStamp)
            timeStamp = m_lastTimeStamp + 1L;
        m_lastTimeStamp = timeStamp;
        return timeStamp;
    }


    private ByteArray getNextFragment(ByteArray byteArray, int startOffset, int length) {
        // The last piece takes only the bytes that remain: offset 2374 with length 1187 on a
        // 3004-byte block yields 630 bytes.
        if (startOffset + length > byteArray.getLength()) {
            return new ByteArray(byteArray, startOffset, byteArray.getLength() - startOffset);
        } else {
            return new ByteArray(byteArray, startOffset, length);
        }
    }

    private boolean  hasExceedMaxBlockSize( int blockSize, int bytesPerFragment )
    {
        return getTotalFragments( blockSize, bytesPerFragment) > MAX_NUMBER_OF_FRAGMENTS;
    }

    private int getTotalFragments( int blockSize, int bytesPerFragment )
    {
        // The header is excluded from each fragment's capacity; a zero-length block gives 0
        // fragments, so fragmentBlock returns an empty list.
        return (int) Math.ceil( blockSize / (double) (bytesPerFragment-HEADER_SIZE));
    }

}
