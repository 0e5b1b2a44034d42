package ca.syberia.np.payload;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.ExtensionHeader;
import ca.syberia.np.NPHeader;
import ca.syberia.np.NPPacket;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.exception.UnknownObjectTypeException;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Abstract class to represent the Payloads contained in NanoPacket packets.

 @see NPPacket
 @see GenericPayload
 */
public
abstract class Payload
{
    private NPHeader m_header;
    private ByteArray m_guts;
    private int m_size = -1;
    private short m_headerSize = -1;

    private Token m_name;
    private int m_extHdrBlkSize = -1;       // extension header block size in bytes
    private List m_extHeaders;
    private int m_offsetToExtHdrBlk = -1;
    private int m_offsetToBody = -1;
    private byte[] m_zippedBodyBytes = null;
    private byte[] m_unzippedBodyBytes = null;
    


    /** Constructor. Reads a Payload off of an InputStream.

     @param header NPHeader of the packet containing this payload.
     @param stream data stream
     @exception IOException on IO error
     */
    public Payload( final NPHeader header, final DataInput stream ) throws IOException {

        m_header = header;
        this.read( stream );
    }

    /** Constructor. Reads a Payload from a bytearray.

     @param header NPHeader of the packet containing this payload.
     @param buffer containing payload.
     @exception IOException on IO error
     */
    public Payload( final NPHeader header, final byte[] buffer ) throws IOException {

        this( header, new DataInputStream( new ByteArrayInputStream( buffer ) ) );
    }

    /** Constructor. Initializes the Payload with a name.

     @param header NPHeader of the packet containing this payload.
     @param name globally unique name.
     */
    public Payload( final NPHeader header, final String name ) {

        m_header = header;
        setName( name );
    }

    /** Constructor. Initializes the Payload with a Name.

     @param header NPHeader of the packet containing this payload.
     @param name Name of this Payload.
     */
    public Payload( final NPHeader header, final Token name ) {

        m_header = header;
        setName( name );
    }

    /** Constructor. Reads a Payload from a ByteArray.

     @param header NPHeader of the packet containing this payload.
     @param buffer Containing payload.
     @param offsetToPayload Offset into ByteArray to payload header
     */
    public Payload( final NPHeader header, final ByteArray buffer, final int offsetToPayload ) {

        m_header = header;
        read( buffer, offsetToPayload );
    }

    public Payload( final NPHeader header, final Payload payload ) throws IOException {

        m_header = header;
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream( byteStream );
        payload.write( stream );
        byte[] buffer = byteStream.toByteArray();
        m_guts = new ByteArray( buffer );
    }

    protected NPHeader getHeader() {

        return m_header;
    }

    public void reset( NPHeader header, ByteArray buffer, int offsetToPayload ) {

        final int size = BigEndian.readUShort( buffer, offsetToPayload );

        /* Only reset our new Payload if we have the same size. */
        if ( m_size != size ) {
            throw new NPException( "New Payload is different size then current Payload." );
        }

        m_header = header;
        m_guts.setArray( buffer, offsetToPayload, m_size );

        /* Reset our cachable fields */
        m_unzippedBodyBytes = null;
        m_zippedBodyBytes = null;
        m_name = null;
        m_extHeaders = null;
        m_extHdrBlkSize = -1;
        m_offsetToExtHdrBlk = -1;
        m_offsetToBody = -1;
        m_headerSize = -1;
    }

/*-----------------------------------------------*/
/* Abstract Methods                              */
/*-----------------------------------------------*/

    /** Writes the Payload body contents to the provided DataStream.<br>
     Abstract because standard but Payload body contents are different
     for different Payload types.<br>
     Should NOT write name, type and extension headers.<br>
     Do not call flush().<br>

     @param stream DataOutput stream
     @exception IOException when IO error
     */
    public abstract void writeBody( DataOutput stream ) throws IOException;

    /** Reads in the Payload body contents from a DataInputStream.
     Abstract because standard but Payload body contents are different
     for different Payload types.<br>
     Standard Payload header (ie size, name, type and ext headers)
     have already been read before each invocation.<br>
     Should NOT read size, name, type and ext headers.
     It is NOT necessary to read in Load is only called if needed, on demand.<br>
     Implementation can not assume that DataInputStream will terminate<br>
     after Payload's last byte.<br>
     Should call super.load() with type of Payload<br>

     @param stream where data comes from.
     @param sizeBody Size of the body data in bytes
     @exception IOException when IO error
     */
    public abstract void loadBody( DataInput stream, int sizeBody ) throws IOException;

    /** Returns the size of the Payload body.<br>
     The body part is implementation specific and depends upon the
     Payload type.
     Implemented area contained between ext header block and end of Payload.

     @return size of body
     */
    public abstract int sizeBody();

    /** Returns type of Payload.

     @return type of Payload
     */
    public abstract Token getType();

    protected Token readType() {

        return getType( getByteArray(), 0 );
    }

    /** Returns end time of Payload.
     Should be time of last packet in series,
     or equal to time () if not a series.

     @return time in nanoseconds of last packet in series.
     */
    public abstract long getEndTime();

/*-----------------------------------------------*/

    /** Writes Payload to the DataOutputStream in byte form.<br>
     Meant to be written to a file, network of other
     outstream.<br>
     Bytes out are a list of name/value pairs:<br>
     <pre>
     bytes        name
     2b           cram size of payload
     2b + ??      cram name
     2b + ??      cram type
     2b           cram size of ext header block
     ?? * n       ext headers.
     ??           cram exact size of Payload body
     </pre>
     Prepairs stream for next Payload.

     @param stream DataOutputStream
     @exception IOException when IO error
     */
    public void write( final DataOutput stream )
            throws IOException {

        // write contents from byte array, when it exists
        if ( getByteArray() == null ) {
            writePayloadHeader( stream );
            if ( isZipped() ) {
                byte[] bodyBytes = getZippedBodyBytes();
                stream.write( bodyBytes );
            } else {
                writeBody( stream );
            }
        } else {
            getByteArray().write( stream );
        }
    }

    protected byte[] getZippedBodyBytes() {

        if ( m_zippedBodyBytes != null ) {
            return m_zippedBodyBytes;
        }
        try {
            if ( getByteArray() == null ) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final ZipOutputStream zip = new ZipOutputStream( baos );
                zip.putNextEntry( new ZipEntry( "zip" ) );
                final DataOutputStream bodyStream = new DataOutputStream( zip );
                writeBody( bodyStream );
                zip.closeEntry();
                zip.close();
                bodyStream.close();
                setZippedBodyBytes( baos.toByteArray() );
            } else {
                final int bodyOffset = getOffsetToBody();
                final byte[] bytes = getByteArray().get( bodyOffset, getByteArray().getLength() );
                setZippedBodyBytes( bytes );
            }
            return m_zippedBodyBytes;
        } catch ( final IOException ioe ) {
            Log.error( this, 1, "Could not zip payload bytes.", ioe );
        }
        return new byte[0];
    }

    protected byte[] getUnzippedBodyBytes() {

        if ( m_unzippedBodyBytes != null ) {
            return m_unzippedBodyBytes;
        }
        try {
            final byte[] unzippedBytes = unzipBytes( getZippedBodyBytes() );
            setUnzippedBodyBytes( unzippedBytes );
            return m_unzippedBodyBytes;
        } catch ( final IOException ioe ) {
            Log.error( this, 1, "Could not unzip payload bytes.", ioe );
        }
        return new byte[0];
    }


    private void writePayloadHeader( final DataOutput stream ) throws IOException {

        stream.writeShort( size() );

        if ( getName() == null ) {
            Token.BLANK_TOKEN.write( stream );
        } else {
            getName().write( stream );
        }

        getType().write( stream );

        stream.writeShort( getExtHdrBlkSize() );

        if ( getExtHeaders() != null ) {
            for ( final Iterator it = getExtHeaders().iterator(); it.hasNext(); ) {
                ( (ExtensionHeader) it.next() ).write( stream );
            }
        }
    }

    /** Reads Payload values from a ByteArray.
     Slices a ByteArray of the necessary length.
     Will be overidden so must respect Template design.
     Does not expand payload.

     @param guts ByteArray where name/value pairs come from.
     @param offsetToPayload Offset into array to Payload header size
     */
    public void read( final ByteArray guts, final int offsetToPayload ) {

        m_size = BigEndian.readUShort( guts, offsetToPayload );
        m_guts = new ByteArray( guts, offsetToPayload, m_size );
    }

    /** Reads Payload values from DataInputStream.
     Will be overidden so must respect Template design.
     Does not expand payload.

     @param stream where name/value pairs come from.
     @exception IOException when IO error
     */
    public void read( final DataInput stream )
            throws IOException {

        m_size = stream.readUnsignedShort();

        // Write size and read rest of buffer.
        final byte[] buffer = new byte[m_size];
        BigEndian.writeShort( buffer, 0, (short) m_size );
        stream.readFully( buffer, 2, m_size - 2 );
        m_guts = new ByteArray( buffer );
    }

    /** Loads concrete Payload contents from stream.<br>
     Payload implementation MUST load super class
     first after overiding a load() methods.<br>

     Algorithm:<br>
     <pre>
     read shortulong (size of payload)
     read string (name)
     read string (type)
     try
     for each extension header
     read extension header
     end for
     catch end of buffer
     end try
     </pre>

     @exception IOException when IO error
     @exception UnknownObjectTypeException when unknown object type
     */
    public void load()
            throws IOException, UnknownObjectTypeException {

        if ( getByteArray() == null ) {
            return;
        }

        final DataInputStream stream = new DataInputStream( getByteArray().getInputStream() );

        /* Size */
        m_size = stream.readUnsignedShort();

        /* Name */
        m_name = Token.load( stream );

        /* Type */
        final Token type = Token.load( stream );
        verifyType( type );

        /* Extension Headers */
        final int extHdrBlkSize = stream.readUnsignedShort();
        int extHdrBytesRead = 0;
        m_extHeaders = new ArrayList();
        ExtensionHeader header;
        while ( extHdrBytesRead < extHdrBlkSize ) {
            header = new ExtensionHeader( m_header, stream );
            addExtensionHdrNoReset( header );
            extHdrBytesRead += header.size();
        }

        /* Body */
        int bodySize = size() - sizeHeader();
        DataInputStream bodyStream = null;
        if ( isZipped() ) {
            /* unzip input stream for body */
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final byte[] someBytes = new byte[32];
            int len;
            while ( ( len = stream.read( someBytes ) ) > 0 ) {
                baos.write( someBytes, 0, len );
            }
            setZippedBodyBytes( baos.toByteArray() );
            final byte[] unzippedBytes = unzipBytes( getZippedBodyBytes() );
            setUnzippedBodyBytes( unzippedBytes );
            bodySize = unzippedBytes.length;
            final ByteArrayInputStream bais = new ByteArrayInputStream( unzippedBytes );
            bodyStream = new DataInputStream( bais );
        } else {
            /* use original stream */
            bodyStream = stream;
        }

        try {
            /* concrete Payload implementation */
            loadBody( bodyStream, bodySize );
        } catch ( final EOFException e ) {
            throw new NPException(
                    "Expected payload " + type.toString() + " body size: " + bodySize,
                    e );
        }
    }

    /** Sets name.

     @param name Name
     */
    public void setName( final String name ) {

        m_name = new LookupToken( name );
        resetByteArray();
    }

    /** Sets name.

     @param name name
     */
    public void setName( final Token name ) {

        m_name = name;
        resetByteArray();
    }

    public void setExtHeaders( final List extHeaders ) {

        m_extHeaders = extHeaders;
        resetByteArray();
    }

    protected void resetExtHeaders() {

        m_extHeaders = null;
    }

    public void addExtHeader( final ExtensionHeader header ) {

        addExtensionHdrNoReset( header );
        resetByteArray();
    }

    private void addExtensionHdrNoReset( final ExtensionHeader header ) {

        if ( m_extHeaders == null ) {
            if ( hasByteArray() ) {
                m_extHeaders = getExtHeaders();
            } else {
                m_extHeaders = new ArrayList();
            }
        }
        m_extHeaders.add( header );

        // increment extheader size
        incrementExtHdrBlkSize( header.size() );
    }

    /** Returns the BandId for this Payload.

     @return body id of Payload
     */
    public BandId getBandId() {

        return m_header.getBandId();
    }

    /** Returns the Name for this Payload.

     @return name of Payload.
     */
    public Token getName() {

        if ( m_name == null && getByteArray() != null ) {
            m_name = getName( getByteArray(), m_header );
        }
        return m_name;
    }

    /** returns size in bytes of the extension header block.

     @return size of extension header block
     */
    private int getExtHdrBlkSize() {

        if ( m_extHdrBlkSize < 0 ) {
            if ( getByteArray() == null ) {
                m_extHdrBlkSize = 0;
                if ( m_extHeaders != null ) {
                    for ( final Iterator it = getExtHeaders().iterator(); it.hasNext(); ) {
                        final ExtensionHeader hdr = (ExtensionHeader) it.next();
                        m_extHdrBlkSize += hdr.size();
                    }
                }
            } else {
                m_extHdrBlkSize = getExtHdrBlkSize( getByteArray(), 0 );
            }
        }
        return m_extHdrBlkSize;
    }

    private void incrementExtHdrBlkSize( final int size ) {

        if ( m_extHdrBlkSize > -1 ) {
            m_extHdrBlkSize += size;
        }
    }

    public List getExtHeaders() {

        if ( m_extHeaders == null && getByteArray() != null ) {
            m_extHeaders = getExtHeaders(
                    getByteArray(),
                    m_header,
                    getOffsetToExtHdrBlk(),
                    getExtHdrBlkSize() );
        }
        if ( m_extHeaders == null ) {
            return new ArrayList( 0 );
        }
        return m_extHeaders;
    }

    /** Returns index into binary buffer for start of ext header block. */
    protected int getOffsetToExtHdrBlk() {

        if ( m_offsetToExtHdrBlk < 0 ) {
            if ( getByteArray() == null ) {
                m_offsetToExtHdrBlk = 0;
            } else {
                m_offsetToExtHdrBlk = getOffsetToExtHdrBlk( getByteArray(), 0 );
            }
        }
        return m_offsetToExtHdrBlk;
    }

    private void setZippedBodyBytes( final byte[] bytes ) {
        m_zippedBodyBytes = bytes;
    }

    private void setUnzippedBodyBytes( final byte[] bytes ) {
        m_unzippedBodyBytes = bytes;
    }

    /** Returns index into binary buffer for start of body */
    protected int getOffsetToBody() {

        if ( m_offsetToBody < 0 ) {
            if ( getByteArray() == null ) {
                m_offsetToBody = 0;
            } else {
                m_offsetToBody = getOffsetToBody( getByteArray(), 0 );
            }
        }
        return m_offsetToBody;
    }


    /** Sum of size member data plus size of Payload body.

     @return size of Payload.
     */
    public int size() {

        if ( m_size < 0 ) {
            if ( getByteArray() == null ) {
                int bodySize = 0;
                if ( isZipped() ) {
                    bodySize = getZippedBodyBytes().length;
                } else {
                    bodySize = sizeBody();
                }
                m_size = sizeHeader() + bodySize;
            } else {
                m_size = getByteArray().getLength();
            }
        }
        return m_size;
    }

    /** returns size of name + type + ext headers
     Cache for performance.
     */
    protected short sizeHeader() {

        if ( m_headerSize == -1 ) {
            int nameSize = 1;
            if ( getName() == null ) {
                nameSize = Token.getByteSize( "" );
            } else {
                nameSize = getName().getByteSize();
            }
            final int size = 2 + nameSize + getType().getByteSize() +
                    2 + getExtHdrBlkSize();
            m_headerSize = (short) size;
        }
        return m_headerSize;
    }

    /** Returns version number of Header parent.

     @see NPHeader
     */
    public int getVersion() {

        return m_header == null ? -1 : m_header.getVersion();
    }

    /** Returns sequence number of header parent.

     @see NPHeader
     */
    public int getSeqNo() {

        return m_header == null ? -1 : m_header.getSeqNo();
    }

    /** Returns meta sequence number of header parent.

     @see NPHeader
     */
    public long getMetaTimeInSeconds() {

        return m_header == null ? -1 : m_header.getMetaSeqNo();
    }

    /** Returns time of header parent in nanoseconds since the epoch.

     @see NPHeader
     */
    public long getTime() {

        return m_header == null ? -1 : m_header.getTime();
    }

    /** Returns time of header parent in GMT.

     @see NPHeader
     */
    public Date getDate() {

        return m_header == null ? null : m_header.getDate();
    }

    /** Returns EarthLocation of header parent.

     @see NPHeader
     */
    public EarthLocation getLocation() {

        return m_header == null ? null : m_header.getLocation();
    }

    /** Returns data source of header parent.

     @see NPHeader
     */
    public Token getDataSource() {

        return m_header == null ? null : m_header.getDataSource();
    }

    protected ByteArray getByteArray() {

        return m_guts;
    }

    protected boolean hasByteArray() {

        return m_guts != null;
    }

    protected DataInputStream getBodyStream() {

        if ( isZipped() ) {
            return new DataInputStream( new ByteArrayInputStream( getUnzippedBodyBytes() ) );
        } else {
            return new DataInputStream( getByteArray().getInputStream( getOffsetToBody(), size() - sizeHeader() ) );
        }
    }

/*-----------------------------------------------*/
/* Private Methods                               */
/*-----------------------------------------------*/

    /** Clears bytearray data so that this Payload is changable.
     */
    protected void resetByteArray() {

        getName();
        m_guts = null;
        m_size = -1;
        m_headerSize = -1;
    }

    private boolean verifyType( final Token type )
            throws UnknownObjectTypeException {

        return type.equals( getType() );
    }

    static Token getName( final ByteArray guts, final NPHeader header ) {

        final Token string = Token.load( guts, 2 );

        if ( Token.isTokenized( guts, 2 ) ) {
            // Drop tokens read so far, then use the header's tokens if still not ready
            if ( !string.isReady() && string.isTokenized() ) {
                string.setTokens( null );
                if ( !string.isReady() && header != null ) {
                    string.setTokens( header.getTokens() );
                }
            }
        }

        return string;
    }

    public static Token readType( final ByteArray guts, final int offset ) {

        final int offsetToType = offset + getOffsetToType( guts, offset );
        return Token.load( guts, offsetToType );
    }

    static int getOffsetToType( final ByteArray guts, final int offset ) {

        return 2 + offset + getNameLength( guts, offset );
    }

    static int getOffsetToBody( final ByteArray guts, final int offset ) {

        return getOffsetToExtHdrBlk( guts, 0 ) + getExtHdrBlkSize( guts, offset );
    }

    private static int getNameLength( final ByteArray guts, final int offset ) {

        return Token.getByteSize( guts, 2 + offset );
    }

    private static int getOffsetToType( final byte[] guts, final int payldIndex ) {

        return getOffsetToType( new ByteArray( guts ), payldIndex );
    }

    private static int getTypeLength( final ByteArray guts, final int offset ) {

        return Token.getByteSize( guts, getOffsetToType( guts, offset ) );
    }

    /** Reads and returns the Type from the Payload header contained in the given
     byte buffer. */
    static Token getType( final ByteArray guts, final int offset ) {

        return Token.load( guts, getOffsetToType( guts, offset ) );
    }

    /** Reads and returns the Type from the Payload header contained in the given
     byte buffer. */
    static Token getType( final byte[] guts, final int offset ) {

        return Token.load( guts, getOffsetToType( guts, offset ) );
    }


    /**
     * Returns size in bytes of extension header block.
     */
    private static int getExtHdrBlkSize( final ByteArray guts, final int offset ) {

        return BigEndian.readUShort( guts, offset + getOffsetToExtHdrBlkSize( guts, offset ) );
    }

    /**
     * Returns offset in bytes of extension header block. Offset of first ExtensionHeader.
     */
    private static int getOffsetToExtHdrBlk( final ByteArray guts, final int offset ) {

        return getOffsetToExtHdrBlkSize( guts, offset ) + 2;
    }

    private static int getOffsetToExtHdrBlkSize( final ByteArray guts, final int offset ) {

        return getOffsetToType( guts, offset ) + getTypeLength( guts, offset );
    }

    private List getExtHeaders( final ByteArray guts, final NPHeader npHeader, final int offsetToExtHdrBlk, final int extHdrBlkSize ) {

        final List list = new ArrayList();
        try {
            final ByteArrayInputStream byteStream = guts.getInputStream( offsetToExtHdrBlk, extHdrBlkSize );
            final DataInput stream = new DataInputStream( byteStream );
            ExtensionHeader header;
            int bytesRead = 0;
            while ( bytesRead < extHdrBlkSize ) {
                header = new ExtensionHeader( npHeader, stream );
                list.add( header );
                bytesRead += header.size();
            }
        } catch ( final IOException e ) {
            // return the headers read so far
        }
        return list;
    }

    /**
     * Is this Payload's body bytes zipped?
     */
    protected boolean isZipped() {

        for ( final Iterator iter = getExtHeaders().iterator(); iter.hasNext(); ) {

            final ExtensionHeader header = (ExtensionHeader) iter.next();

            if ( PredefinedTokens.NMX_TERMS_CONTENT_ENCODING.equals( header.getPredicate() ) &&
                    PredefinedTokens.NMX_CONTENT_ENCODING_ZIP.equals( header.getObject() ) ) {

                return true;
            }
        }
        return false;
    }

    /**
     * Set this Payload's body bytes zipped.
     */
    public void setZipped() {

        final ExtensionHeader extensionHeader = new ExtensionHeader(
                getHeader(), new NPTriple( "", PredefinedTokens.NMX_TERMS_CONTENT_ENCODING, PredefinedTokens.NMX_CONTENT_ENCODING_ZIP ) );

        if ( !getExtHeaders().contains( extensionHeader ) ) {
            addExtHeader( extensionHeader );
        }
    }


    protected byte[] unzipBytes( final byte[] bytes )
            throws IOException {

        final ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
        final ZipInputStream zip = new ZipInputStream( bais );
        zip.getNextEntry();
        final ByteArrayOutputStream out = new ByteArrayOutputStream( bytes.length / 2 ); // starting point
        final byte[] someBytes = new byte[bytes.length];

        int howMuch = 0;
        while ( ( howMuch = zip.read( someBytes ) ) > 0 ) {
            out.write( someBytes, 0, howMuch );
        }
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }


    /**
     * Test for equality with reference object.  Two Payloads are equals iff
     * the times, headers, names, types and extension headers are the same.
     * @param obj other Payload for comparison
     * @return true if this Payload equals obj, false otherwise
     */
    public boolean equals( final Object obj ) {

        if ( obj == null ) {
            return false;
        } else if ( !( obj instanceof Payload ) ) {
            return false;
        }

        final Payload p = (Payload) obj;
        return this.getTime() == p.getTime() &&
                NPPacket.equalsCheckingNull( this.getHeader(), p.getHeader() ) &&
                NPPacket.equalsCheckingNull( this.getName(), p.getName() ) &&
                NPPacket.equalsCheckingNull( this.getType(), p.getType() ) &&
                NPPacket.equalsList( this.getExtHeaders(), p.getExtHeaders() );
    }


    public String toString() {

        return
                getBandId().toString() +
                        getName() + " " + getType();
    }
}
