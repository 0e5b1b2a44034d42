/*
 * Encodes and decodes one fragment of a block as a 13-byte header followed by payload. The header
 * holds a 16-bit version, a 64-bit block id, one byte each for the sequence number and the total
 * count, and a flag byte whose top bit marks a block-level CRC. A fragment built from fields
 * encodes its own buffer at construction, while loadFragment keeps the received buffer and reads
 * the fields out of it. Either way the buffer and payload views are fixed once built.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;

import net.jcip.annotations.Immutable;

@Immutable
public class NtFragment
{
    public static final short NT_CURRENT_VERSION = 0x6e66;
    /**
     * Version checks mask the short to an unsigned 16-bit int before comparing it with the version
     * constant.
     */
    private static final int NTVERSION_MASK = 0xFFFF;

    public static final int VERSION_OFFSET = 0;
    public static final int BLOCK_ID_OFFSET = 2;
    public static final int SEQUENCE_NUMBER_OFFSET = 10;
    public static final int TOTAL_SEQUENCE_NUMBER_OFFSET = 11;
    public static final int FLAG_OFFSET = 12;
    /**
     * The header is 2 version bytes + 8 block-id bytes + 1 sequence byte + 1 total byte + 1 flag
     * byte = 13, which is also where the payload starts.
     */
    public static final int OVERHEAD = 13;

    private static final int CRC_MASK = 0x00000080;
    private static final int DATA_OFFSET = 13;

    private final short m_version;
    private final int m_seqNo;
    private final int m_totalSeqNo;
    private final BlockId m_blockId;
    private final byte m_flags;

    private final ByteArray m_bufferBytes;
    private final ByteArray m_dataBytes;

    /**
     * A buffer qualifies only if it is non-null, at least header-sized and starts with the current
     * version; a 13-byte buffer with the right version passes with an empty payload.
     */
    public static boolean isNtFragment( ByteArray buffer )
    {
        return buffer != null && buffer.getLength() >= OVERHEAD &&
        isNtVersion( buffer.getShort( VERSION_OFFSET ) );
    }

    private static boolean isNtVersion( short version )
    {
        return ( version & NTVERSION_MASK ) == NT_CURRENT_VERSION;
    }

    protected NtFragment( BlockId blockId, int seqNo, int totalSeq, byte flags, byte[] b, int length )
    {
        this( blockId, seqNo, totalSeq, flags, new ByteArray( b, 0, length ) );
    }

    public NtFragment( BlockId blockId, int seqNo, int totalSeq, byte flags, ByteArray dataBuffer )
    {
        this( NT_CURRENT_VERSION, blockId, seqNo, totalSeq, flags, dataBuffer  );
    }

    public NtFragment( short version, BlockId blockId, int seqNo, int totalSeq, byte flags, ByteArray dataBuffer )
    {
        this( version, blockId, seqNo, totalSeq, flags, dataBuffer, null );
    }

    private NtFragment( short version, BlockId blockId, int seqNo, int totalSeq, byte flags, ByteArray dataBuffer, ByteArray bufferBytes )
    {
        // A null payload is rejected before any field is set, and an unknown version is rejected
        // too, so every instance carries the current version.
        if (dataBuffer == null) {
            throw new IllegalArgumentException( "null data" );
        }
        if(!isNtVersion( version ) ) {
            throw new IllegalArgumentException("invalid version");
        }
        m_version = version;
        m_flags = flags;
        m_blockId = blockId;
        m_seqNo = seqNo;
        m_totalSeqNo = totalSeq;
        m_dataBytes = dataBuffer;
        // Loaded fragments pass the received buffer here so it is not re-encoded; fragments built
        // by callers are encoded once into a new array of payload length plus 13.
        if (bufferBytes == null ) {
            m_bufferBytes = makeBuffer( getDataLength() + OVERHEAD );
        } else {
            m_bufferBytes = bufferBytes;
        }
    }

    public static NtFragment loadFragment( ByteArray buffer )
    {
        if( !isNtFragment( buffer ) )
        {
            return null;
        }
        // The block id is read as one 64-bit value from offset 2, and the payload is a ByteArray
        // over everything after the 13-byte header.
        return new NtFragment(buffer.getShort(VERSION_OFFSET),
                new BlockId(buffer.getLong(BLOCK_ID_OFFSET)),
                buffer.get(SEQUENCE_NUMBER_OFFSET) & 0xFF, buffer.get(TOTAL_SEQUENCE_NUMBER_OFFSET) & 0xFF,
                buffer.get(FLAG_OFFSET), new ByteArray(buffer, DATA_OFFSET, buffer.getLength()-DATA_OFFSET),
                buffer
        );
    }


    private ByteArray makeBuffer(int bufferLength)
    {
        ByteArray bufferBytes = new ByteArray( new byte[bufferLength]);
        bufferBytes.setShort(getVersion(), VERSION_OFFSET);  //16 bit
        bufferBytes.setLong(getBlockIdInLong(), BLOCK_ID_OFFSET);  //64 bit
        // Sequence and total numbers are written as their low 8 bits; loadFragment reads them back
        // unsigned, giving 0–255.
        bufferBytes.set((byte)(getSeqNo()&0xFF), SEQUENCE_NUMBER_OFFSET);
        bufferBytes.set((byte)(getTotalSeq()&0xFF), TOTAL_SEQUENCE_NUMBER_OFFSET);
        bufferBytes.set(getFlags(), FLAG_OFFSET);
        bufferBytes.set(m_dataBytes, DATA_OFFSET);

        return bufferBytes;
    }

    public int getBufferLength()
    {
        if (m_bufferBytes == null)
            return getDataLength()+ OVERHEAD;
        return m_bufferBytes.getLength();
    }

    private long getBlockIdInLong()
    {
        return getBlockId().getBlockId();
    }

    public byte getFlags()
    {
        return m_flags;
    }

    public short getVersion()
    {
        return m_version;
    }

    public int getSeqNo()
    {
        return m_seqNo;
    }

    public BlockId getBlockId()
    {
        return m_blockId;
    }

    public int getTotalSeq()
    {
        return m_totalSeqNo;
    }


    protected byte[] getData()
    {
        return m_dataBytes.toArray();
    }

    protected byte[] getFragment()
    {
        return m_bufferBytes.toArray();
    }

    public ByteArray getBuffer()
    {
        return m_bufferBytes;
    }

    public ByteArray getDataBuffer()
    {
        return m_dataBytes;
    }

    public int getDataLength() {
           return m_dataBytes.getLength();
    }

    /**
     * The CRC flag is bit 0x80 of the flag byte, the same bit NtFragmentorImpl sets when block CRC
     * is enabled.
     */
    public boolean hasCRC() {
        return ((getFlags()& CRC_MASK) == CRC_MASK);
    }

	@Override
	public String toString() {
		return "Fragment of length "+getBufferLength()+" with BlockId "+getBlockId().toString()+" , TotalSeq No="+getTotalSeq()+" SeqNo="+getSeqNo();
	}


    /**
     * Equality needs the same block id, sequence number, CRC flag and total count, and then equal
     * encoded buffers, so fragments differing only in payload are unequal.
     */
    @Override
    public boolean equals(Object object) {
        if  ( object == null || !(object instanceof NtFragment)) {
            return false;
        }
        NtFragment other = (NtFragment) object;
        if (other.getBlockIdInLong() != this.getBlockIdInLong())
            return false;
        if (other.getSeqNo() != this.getSeqNo())
            return false;
        if (other.hasCRC() != this.hasCRC())
            return false;
        if (other.getTotalSeq() != this.getTotalSeq())
            return false;
        return this.getBuffer().equals(other.getBuffer());
    }

    @Override
    public int hashCode() {
        // Only block id, sequence and total feed the hash; equals compares all three, so equal
        // fragments hash alike.
        int h = getBlockId().hashCode();
        h = 31 * h + getSeqNo();
        h = 31 * h + getTotalSeq();

        return h;
    }

}
