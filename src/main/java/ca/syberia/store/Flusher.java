/*
 * Buffers packets in memory at file addresses handed out in sequence and rounded up to 4-byte
 * boundaries, then writes them out on flush. After the last written packet it writes an
 * end-of-data id followed by an 8-byte flush time, and it keeps that time as the last flush time.
 * Subclasses supply the id bytes, the per-file overhead and the next-address counter that buffer
 * and flush both advance. The isEndOfDataId methods look for that footer in the file or in a byte
 * buffer and take the stored time from it. The synchronized methods guard the shared buffer and
 * address state.
 */
package ca.syberia.store;

import ca.syberia.io.RandomAccessIF;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.BinaryRDFPayload;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Flusher
{
    public static final int ALIGNMENT = 4;
    /**
     * Both masks clear the low two bits, rounding a value down to a multiple of ALIGNMENT.
     */
    private final static long MASK_ALIGNMENT_LONG = 0xFFFFFFFFFFFFFFFCl;
    private final static int MASK_ALIGNMENT = 0xFFFFFFFC;
    private final static int MASK_OFF_ALIGNMENT = ALIGNMENT - 1; 
    private final static int SIZE_OF_TIME = 8;

    private RandomAccessIF m_file;
    private long m_fileSize;
    private Buffer m_buffer;
    private long m_firstBufferedAddress;
    private long m_lastFlushTime;

    protected abstract byte[] getEndOfDataIdBytes();
    protected abstract long getNextAddressToWrite();
    protected abstract void setNextAddressToWrite( long nextAddressToWrite );
    protected abstract NPPacket loadPacket( RandomAccessIF file ) throws IOException;
    protected abstract long getOverheadSize();
    protected abstract String getId();

    protected Flusher( RandomAccessIF file )
        throws IOException
    {
        m_file = file;
        long fileSize = m_file.getSize();
        setFileSize( fileSize );
        // Gives an initial capacity only, for example 100 entries for a 10000-byte file; the list
        // still grows past it.
        m_buffer = new Buffer( (int)(fileSize / 100) );
        // -1 marks an empty buffer; isBufferedAddress depends on this.
        setFirstBufferedAddress( -1L );
        setLastFlushTime(-1);
    }

    private Buffer getBuffer()
    {
        return m_buffer;
    }

    protected synchronized NPPacket getBufferedPacket( long address )
    {
        return (NPPacket)getBuffer().get( address );
    }

    /**
     * The packet sits only in memory until flush; false means it would not fit in the file.
     */
    public boolean put( NPPacket packet )
    {
        long address = 0;
        address = buffer( packet );
        if ( address >= 0 )
        {
            return true;
        }

        return false;
    }

    protected synchronized long buffer( NPPacket packet )
    {
        if ( !willFit( packet ) )
        {
            // Nothing is changed when the packet does not fit.
            return -1;
        }

        Buffer buffer = getBuffer();

        long address = getNextAddressToWrite();
        long packetSize = packet.getSize();
        buffer.put( address, packet );
        // The first entry since the last flush records its address, so isBufferedAddress treats it
        // and every later address as still in memory.
        if ( buffer.size() == 1 )
        {
            setFirstBufferedAddress( address );
        }
        // Advances by the aligned size: a 13-byte packet at 100 moves the next address to 116.
        setNextAddressToWrite( address + align(packetSize) );

        return address;
    }

    protected boolean willFit( NPPacket packet )
    {
        long packetSize = align( packet.getSize() );
        long sizeLeft = sizeLeft();

        return packetSize <= sizeLeft;
    }

    protected long sizeLeft()
    {
        long overhead = getOverheadSize();
        // Reserves room for the end-of-data id plus 2 + 8 bytes. With file size 1000, overhead
        // 100, next address 800 and a 4-byte id, 86 bytes are left, so an 85-byte packet (aligned
        // to 88) does not fit.
        return getFileSize() - overhead - getNextAddressToWrite() - (getEndOfDataIdBytes().length + 2 + 8);
    }

    public synchronized int flush()
        throws IOException
    {
        Buffer buffer = getBuffer();
        int numFlushed = 0;
        long endAddress = 0;
        Iterator entries = buffer.iterator();

        // Entries come out in insertion order. Each is removed only after it is written, so if
        // writePacket throws, the unwritten entries stay buffered.
        while ( entries.hasNext() )
        {
            BufferEntry entry = (BufferEntry)entries.next();
            long pktAddress = entry.address;
            NPPacket packet = (NPPacket)entry.packet;
            endAddress = writePacket( pktAddress, packet );
                
            entries.remove();
            numFlushed++;
        }

        setFirstBufferedAddress( -1 );

        // endAddress stays 0 when nothing was written; otherwise it resyncs the next address with
        // the aligned end of the last written packet.
        if ( endAddress > 0  && getNextAddressToWrite() != endAddress )
        {
            if ( Log.isDebug() ) Log.debug( this, 52, "End of flush is: " + endAddress
                                                      + " Reseting nextAddress from: "
                                                      + getNextAddressToWrite() );
            setNextAddressToWrite( endAddress );
        }
        if ( numFlushed > 0 )
        {
            // The footer goes right after the last packet; the next flush writes its first packet
            // at that address, over the old footer.
            writeEndOfData( endAddress );
        }

        // The file is flushed even when the buffer was empty.
        getFile().flush();
        return numFlushed;
    }

    /** Writes the pkt at the specified position and returns
        the aligned address following it.
    */
    protected synchronized long writePacket( long address, NPPacket packet )
        throws IOException
    {
        getFile().seek( address );

        packet.write( getFile() );
        // The real size is measured by how far the file pointer moved.
        long endAddress = getFile().getPointer();
        long actualPacketSize = endAddress - address;
        int packetSize = packet.getSize();
        if ( actualPacketSize != packetSize )
        {
            int numPayloads = packet.getPayloads().size();
            // Stays -1 when the packet has no payloads or no BRDF payload.
            int numTriples = -1;
            if ( numPayloads > 0 )
            {
                List payloads = packet.getPayloadsByType( PredefinedTokens.TYPE_BRDF );
                BinaryRDFPayload payload = payloads.isEmpty() ? null : (BinaryRDFPayload)payloads.get( 0 );
                numTriples = payload == null ? -1 : payload.getTriples().size();
            }
            Log.warning( this, 400, getId() + " Wrong Packet Size.  Reports "
                         + packetSize + "B, but is "
                         + actualPacketSize + "B @" + address + " "
                         + numPayloads + "payloads "
                         + numTriples + "triples" );
            long sizeDiff = packetSize - actualPacketSize;
            // Only a shortfall is padded with zero bytes.
            if ( sizeDiff > 0 )
            {
                // fill any difference to ensure I'm past the entire packet
                for ( int i = 0; i < sizeDiff; i++ )
                {
                    getFile().writeByte( 0 );
                }
            }
        }

        // Uses the reported size, not the measured one: address 100 with a reported 13 bytes
        // returns 116.
        return address + align( packetSize );
    }

    protected synchronized void writeEndOfData( long endAddress )
        throws IOException
    {
        getFile().seek( endAddress );
        getFile().write( getEndOfDataIdBytes() );
        long time = System.currentTimeMillis();
        // The time written here is also kept as the last flush time.
        getFile().writeLong( time );
        setLastFlushTime( time );
    }
    
    protected int getFooterLength()
    {
        // Counts the id and the 8-byte time only, without the 2 extra bytes that sizeLeft
        // reserves.
        return getEndOfDataIdBytes().length + SIZE_OF_TIME;
    }

    /** Checks for the end-of-data id at the given file address;
        on success reads the following flush time.
    */
    protected synchronized boolean isEndOfDataId( long address )
        throws IOException
    {
        // An address past the recorded file size is rejected without reading.
        if ( address > getFileSize() )
        {
            return false;
        }

        byte[] endOfDataId = getEndOfDataIdBytes();

        if ( isId( address, endOfDataId ) )
        {
            // isId left the file pointer just after the id, so the flush time is read from there.
            long lastFlushTime = getFile().readLong();
            setLastFlushTime( lastFlushTime );
            return true;
        }

        return false;
    }

    /** Checks for the end-of-data id at the given buffer position;
        on success reads the following flush time.
    */
    protected synchronized boolean isEndOfDataId( ByteArray buffer, int startPosition )
    {
        // The id and the following flush time must both lie within the buffer.
        if ( startPosition + getEndOfDataIdBytes().length + SIZE_OF_TIME > buffer.getLength() )
        {
            return false;
        }

        byte[] endOfDataId = getEndOfDataIdBytes();

        if ( isId( buffer, startPosition, endOfDataId ) )
        {
            // The flush time is read big-endian from the bytes just after the id.
            long lastFlushTime = BigEndian.readLong( buffer, startPosition + getEndOfDataIdBytes().length );
            setLastFlushTime( lastFlushTime );
            return true;
        }

        return false;
    }

    protected synchronized boolean isId( long address, byte[] id )
        throws IOException
    {
        RandomAccessIF file = getFile();
        file.seek( address );
        byte[] readBytes = new byte[id.length];
        try
        {
            file.readFully( readBytes );
        }
        catch ( EOFException eof ) // if past end of file quietly return.
        {                          // let calling method detect error.
            // An EOFException means the id cannot be at this address.
            return false;
        }

        return isId( id, readBytes );
    }

    protected static boolean isId( ByteArray buffer, int startPosition, byte[] id )
    {
        // Does no bounds checks itself; the caller must make sure the id fits within the buffer.
        for ( int i = 0; i < id.length; i++ )
        {
            byte idByte = id[i];

            if ( idByte != buffer.get( startPosition + i ) )
            {
                return false;
            }
        }

        return true;
    }

    private static boolean isId( byte[] id, byte[] idToCheck )
    {
        // Compares only id.length bytes, so idToCheck must be at least that long.
        for ( int i = 0; i < id.length; i++ )
        {
            byte idByte = id[i];

            if ( idByte != idToCheck[i] )
            {
                return false;
            }
        }

        return true;
    }

    protected long getFileSize()
    {
        return m_fileSize;
    }

    private void setFileSize( long fileSize )
    {
        m_fileSize = fileSize;
    }

    protected RandomAccessIF getFile()
    {
        return m_file;
    }

    private long getFirstBufferedAddress()
    {
        return m_firstBufferedAddress;
    }

    private void setFirstBufferedAddress( long firstBufferedAddress )
    {
        m_firstBufferedAddress = firstBufferedAddress;
    }

    protected boolean isBufferedAddress( long address )
    {
        long first = getFirstBufferedAddress();
        // True only while something is buffered and the address is at or after the first buffered
        // one, because later entries always get higher addresses.
        return first > -1 && address >= first;
    }

    public long getLastFlushTime()
    {
        return m_lastFlushTime;
    }

    void setLastFlushTime(long lastFlushTime)
    {
        m_lastFlushTime = lastFlushTime;
    }

    /**
     * An ordered list of address and packet pairs; lookups by address scan it in a line.
     */
    private class Buffer
    {
        private ArrayList m_entries;

        Buffer( int initialCapacity )
        {
            m_entries = new ArrayList( initialCapacity );
        }

        int size()
        {
            return m_entries.size();
        }

        void put( long address, Object packet )
        {
            m_entries.add( new BufferEntry( address, packet ) );
        }

        Object get( long address )
        {
            Iterator it = iterator();
            while ( it.hasNext() )
            {
                BufferEntry entry = (BufferEntry)it.next();
                if ( entry.address == address )
                {
                    // Returns the first entry whose address matches; null when none does.
                    return entry.packet;
                }
            }

            return null;
        }

        Object getLastEntry()
        {
            if ( m_entries.size() > 0 )
            {
                return m_entries.get( m_entries.size() - 1 );
            }

            return null;
        }

        Iterator iterator()
        {
            return m_entries.iterator();
        }

        void clear()
        {
            m_entries.clear();
        }
    }

    private class BufferEntry
    {
        long address;
        Object packet;

        BufferEntry( long addr, Object obj )
        {
            address = addr;
            packet = obj;
        }

        public String toString()
        {
            return ( "@" + address + " " + packet.toString() );
        }
    }

    /** Align above the specified number */
    static int align( int number )
    {
        // Rounds up to a multiple of 4: 13 gives 16, and 16 stays 16.
        return ( number + MASK_OFF_ALIGNMENT ) & MASK_ALIGNMENT;
    }


    /** Align above the specified number */
    static long align( long number )
    {
        return ( number + MASK_OFF_ALIGNMENT ) & MASK_ALIGNMENT_LONG;
    }

    static int alignSkip( int number )
    {
        // Gives the padding needed to reach the next multiple of 4: 13 gives 3, and 16 gives 0.
        return (ALIGNMENT - (number & MASK_OFF_ALIGNMENT)) & MASK_OFF_ALIGNMENT;
    }
}
