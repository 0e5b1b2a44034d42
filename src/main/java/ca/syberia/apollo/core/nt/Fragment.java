/*
 * Represents one piece of a block and keeps its header fields and serialized bytes in step.
 * Outgoing fragments are built from fields, and makeBuffer writes a 13-byte header followed by the
 * payload: a 2-byte version, an 8-byte block id, then one byte each for sequence number, total
 * count and flags. Incoming fragments go the other way, with load parsing those same offsets out
 * of a received buffer. Parsing and the version-taking constructor reject any version other than
 * NT_CURRENT_VERSION. isNtFragment lets callers test raw bytes before constructing.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

public class Fragment
{
    public static final short NT_CURRENT_VERSION = (short) 28262;
    private static final int NTVERSION_MASK = 0x0000FFFF;

    /**
     * -1 marks an unset version; every constructor replaces it before the buffer is built or
     * parsed.
     */
    private short m_version = (short) -1;
    private int m_seqNo;
    private int m_totalSeqNo;
    private BlockId m_blockId;
    private byte m_flags;
    private ByteArray m_bufferBytes;
    private ByteArray m_dataBytes;

    /**
     * The block id takes eight bytes, from 2 to 9, so the single-byte fields follow at 10, 11 and
     * 12.
     */
    public static final int VERSION_OFFSET = 0;
    public static final int BLOCK_ID_OFFSET = 2;
    public static final int SEQUENCE_NUMBER_OFFSET = 10;
    public static final int TOTAL_SEQUENCE_NUMBER_OFFSET = 11;
    public static final int FLAG_OFFSET = 12;
    /**
     * The top bit of the flags byte marks a fragment that carries a CRC.
     */
    private static final int CRC_MASK = 0x00000080;

    /**
     * Header size in bytes, which is also where the payload starts, so OVERHEAD and DATA_OFFSET
     * must stay equal for load to slice the payload correctly.
     */
    public static final int OVERHEAD = 13;
    private static final int DATA_OFFSET = 13;

    public static boolean isNtFragment(final byte[] data)
    {
        final short version = BigEndian.readShort( data, VERSION_OFFSET );
        return Fragment.isNt( version );
    }

    private static boolean isNt(final short version)
    {
        // The mask keeps the low 16 bits, so the short compares as an unsigned value against the
        // positive constant.
        return (version & NTVERSION_MASK) == NT_CURRENT_VERSION;
    }

    protected Fragment(final BlockId blockId, final int seqNo, final int totalSeq, final byte flags, final byte[] fragment, final int dataLength)
    {
        // Only the first dataLength bytes of the array become the payload.
        this( blockId, seqNo, totalSeq, flags, new ByteArray( fragment, 0, dataLength ));
    }

    /**
     * blockId must be non-null because makeBuffer reads it; the version is set to the current one
     * without any check.
     */
    public Fragment(final BlockId blockId, final int seqNo, final int totalSeq, final byte flags, final ByteArray fragment)
    {
        if ( fragment == null )
            throw new IllegalArgumentException("null data");
        setVersion( NT_CURRENT_VERSION );
        m_blockId = blockId;
        m_seqNo = seqNo;
        m_totalSeqNo = totalSeq;
        m_flags = flags;
        // The payload must be stored before makeBuffer, which sizes the buffer from it: 100
        // payload bytes give a 113-byte buffer.
        m_dataBytes = fragment;
        makeBuffer( this.getDataLength() + OVERHEAD );
    }

    /**
     * Unlike the constructor above, this one checks the caller's version and throws
     * IllegalFragmentException on a mismatch.
     */
    public Fragment(final short version, final BlockId blockId,
        final int seqNo, final int totalSeq, final byte flags, final ByteArray fragmentBuffer)
        throws IllegalFragmentException
    {
        if ( fragmentBuffer == null )
            throw new IllegalArgumentException("null data");
        checkAndSetVersion( version );
        m_flags = flags;
        m_blockId = blockId;
        m_seqNo = seqNo;
        m_totalSeqNo = totalSeq;
        m_dataBytes = fragmentBuffer;
        makeBuffer( this.getDataLength() + OVERHEAD );
    }

    /**
     * Parses a received fragment and keeps the given buffer as its serialized form instead of
     * rebuilding it; inputs shorter than 13 bytes are rejected.
     */
    public Fragment(final ByteArray fragment) throws IllegalFragmentException
    {
        if ( fragment == null || fragment.getLength() < OVERHEAD )
            throw new IllegalFragmentException( "Illegal length of data; It should be at least "+(OVERHEAD+1)+" bytes" );

        m_bufferBytes = fragment;
        load( fragment );
    }

    private void load(final ByteArray fragment) throws IllegalFragmentException
    {
        checkAndSetVersion( fragment.getShort( VERSION_OFFSET ) );
        m_blockId = new BlockId( fragment.getLong( BLOCK_ID_OFFSET ) );
        // The sequence number byte is read as unsigned. The total count byte is read as signed, so
        // values 128 to 255 load as negative numbers, which reassembly rejects.
        m_seqNo = fragment.get( SEQUENCE_NUMBER_OFFSET ) & 0xff;
        m_totalSeqNo = fragment.get( TOTAL_SEQUENCE_NUMBER_OFFSET );
        m_flags = fragment.get( FLAG_OFFSET );
        // The payload is everything after the header, so a 13-byte input yields an empty payload.
        m_dataBytes = new ByteArray( fragment, DATA_OFFSET, fragment.getLength() - OVERHEAD );
    }

    public static boolean isNtFragment(final ByteArray buffer)
    {
        return Fragment.isNt( buffer.getShort( VERSION_OFFSET ) );
    }

    private void checkAndSetVersion(final short version) throws IllegalFragmentException
    {
        if (!isNtFragment( version ))
        {
            throw new IllegalFragmentException( "Expecting version " + NT_CURRENT_VERSION + "; got " + version );
        }
        setVersion( version );
    }

    private void setVersion(final short version)
    {
        m_version = version;
    }

    private boolean isNtFragment(final short version)
    {
        return Fragment.isNt( version );
    }

    private void makeBuffer(final int bufferSize)
    {
        m_bufferBytes = new ByteArray( new byte[bufferSize] );
        m_bufferBytes.setShort( getVersion(), VERSION_OFFSET );
        m_bufferBytes.setLong( getBlockIdInLong(), BLOCK_ID_OFFSET );

        // Only the low byte of each count is written, so a sequence number of 300 is stored as 44.
        m_bufferBytes.set( (byte) (getSeqNo() & 0xff), SEQUENCE_NUMBER_OFFSET );
        m_bufferBytes.set( (byte) (getTotalSeq() & 0xff), TOTAL_SEQUENCE_NUMBER_OFFSET );
        m_bufferBytes.set( getFlags(), FLAG_OFFSET );
        m_bufferBytes.set( m_dataBytes, DATA_OFFSET );
    }

    public int getBufferLength()
    {
        // Every constructor sets the buffer, so this fallback only restates the expected size,
        // header plus payload.
        if ( m_bufferBytes == null )
            return (this.getDataLength() + OVERHEAD);
        else
            return m_bufferBytes.getLength();
    }

    private long getBlockIdInLong()
    {
        final BlockId blockId = this.getBlockId();
        return blockId.getBlockId();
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

    public int getDataLength()
    {
        return m_dataBytes.getLength();
    }

    public boolean hasCRC()
    {
        // Flags is a signed byte, so 0x80 reads as -128 and widens to 0xFFFFFF80; masking with
        // 0x80 still gives 0x80, and the test is true.
        return (this.getFlags() & CRC_MASK) == CRC_MASK;
    }

    public String toString()
    {
        return "Fragment of length " + getBufferLength() + " with BlockId "
            + getBlockId().toString() + " , TotalSeq No=" + getTotalSeq() + " SeqNo=" + getSeqNo();
    }

    /**
     * Fragments are equal only when block id, sequence number, CRC flag and total count match and
     * their serialized buffers are equal.
     */
    public boolean equals(final Object obj )
    {
        final boolean result =
            obj == null
                | !(obj instanceof Fragment);
        if (result)
        {
            return false;
        }
        final Fragment frag = (Fragment) obj;
        if (frag.getBlockId().equals( this.getBlockId() ) && frag.getSeqNo() == this.getSeqNo()
            && frag.hasCRC() == this.hasCRC() && frag.getTotalSeq() == this.getTotalSeq())
        {
            if (this.getBuffer().equals( frag.getBuffer() ))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
}
