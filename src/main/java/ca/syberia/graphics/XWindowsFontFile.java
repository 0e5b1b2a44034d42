/*
 * Parses an X11 PCF font file into glyph bitmaps, per-glyph metrics, a character-to-glyph map and
 * font-wide properties, then registers a Font built from them with the FontFactory singleton. read
 * buffers the whole file and wraps it in a DataInputStream, and every reader advances m_pos so
 * that seek and skipTo can move forward to a table's offset from the table of contents. The
 * section readers must run in read's order: getTable first, getMetrics before getBitmaps (which
 * needs m_charInfo and m_nbitmaps), and each table must lie after the stream position, since
 * skipTo never moves backwards.
 */
package ca.syberia.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//-----------------------------------------------------------------------------
//  Reads an X11 PCF (portable compiled format) font file and adds the
//  resulting font to the FontFactory.
//-----------------------------------------------------------------------------
class XWindowsFontFile
{
    // -------------------------------------------------------------------------
    //  Static constants 
    // -------------------------------------------------------------------------
    static final int PCF_MAGIC            = 0x70636601;
    static final int DEFAULT_FORMAT       = 0;

    // Public qualifiers to PCFMap format for accelerators and metrics.
    static final int INKBOUNDS            = (1 << 9);
    /**
     * Shares its bit value with COMPRESSED_METRICS; which meaning applies depends only on the
     * table whose format word is being tested.
     */
    static final int ACCEL_W_INKBOUNDS    = (1 << 8);
    static final int COMPRESSED_METRICS   = (1 << 8);

    // Private qualifiers to PCFMap format for all other tables.
    static final int FORMAT_MASK          = 0xffffff00;

    // Table types
    static final int PCF_PROPERTIES       = (1<<0);
    static final int PCF_ACCELERATORS     = (1<<1);
    static final int PCF_METRICS          = (1<<2);
    static final int PCF_BITMAPS          = (1<<3);
    static final int PCF_INK_METRICS      = (1<<4);
    static final int PCF_BDF_ENCODINGS    = (1<<5);
    static final int PCF_SWIDTHS          = (1<<6);
    static final int PCF_GLYPH_NAMES      = (1<<7);
    static final int PCF_BDF_ACCELERATORS = (1<<8);
    /**
     * getTable rejects a table of contents with more entries than this.
     */
    static final int MAX_TABLES           =  9;

    // Actual bit values.
    static final int GLYPH_PAD_MASK       = 3;
    /**
     * The low byte of a format word holds layout bits: bits 0-1 select glyph padding, bit 2 byte
     * order, bit 3 bit order and bits 4-5 the scan unit; format_match ignores this byte.
     */
    static final int BYTE_MASK            = (1<<2);
    static final int MSB_FIRST            = 1;
    static final int LSB_FIRST            = 0;
    static final int BIT_MASK             = (1<<3);
    static final int SCAN_UNIT_MASK       = (3<<4);
    /**
     * scan_unit turns the two SCAN_UNIT_MASK bits into 1, 2, 4 or 8 bytes, e.g. bits 4-5 equal to
     * 2 give 1 << 2 = 4.
     */
    static final int GLYPHPADOPTIONS      = 4;


    // ------------------------------------------------------------------------
    //  private attributes                               
    // ------------------------------------------------------------------------
    // Values read from the file, used to build the Font.
    int   m_ascent;
    int   m_descent;
    int   m_maxAscent;
    int   m_maxDescent;
    int   m_charSpacing;
    CharInfo[]       m_charInfo;
    int              m_nbitmaps;
    int              m_max_char;
    /**
     * Indexed by (row << 8) | col; after getEncodings each entry holds a glyph index, with
     * unmapped codes pointing at the default glyph.
     */
    int[]            m_char_map;
    /**
     * Raw padded bitmap data for all glyphs, indexed by the per-glyph offsets from the bitmaps
     * table.
     */
    byte[]           m_bits;
    int              m_bitmap_format;
    int              m_defaultBitmap;
    PCFMetrics       m_maxbounds;
    /**
     * Byte offset in m_dataRaw of the next unread byte; every getter adds the bytes it consumed so
     * skipTo can compute how far to skip.
     */
    int              m_pos=0;
    DataInputStream  m_dataStream;
    // No more than MAX_TABLES tables are accepted.
    int              m_numTables=0;  
    PCFTableRec[]    m_table=null;
    byte[]           m_dataRaw;
    String           m_fileName;
    private String   m_faceName;
    private byte[][] m_bitmaps;
    private FontMetrics[] m_metrics;
    private int      m_weight;
    private boolean  m_isItalic;
    private int      m_internalLeading;
    private int      m_pointSize;
    private int      m_externalLeading;

    // --- read -------------------------------------------------------------------
    /** Open a PCF file, read in all the data, and initialize the internal structures.
     */
    protected void read( File inputFile )
    {
        // Any IOException is printed and no font is added to the factory.
        try {
            // Read in all the bits. We will read the tables individually.
            FileInputStream inputStream = new FileInputStream( inputFile );
            m_fileName = inputFile.getName();
            // The array is sized from available() and filled by one read call.
            m_dataRaw  = new byte [inputStream.available()];
            inputStream.read( m_dataRaw );
            inputStream.close();
            
            // Set up a little memory-buffered data stream.
            m_dataStream = new DataInputStream( new ByteArrayInputStream( m_dataRaw ));

            // Read the table of contents and ensure it is a valid PCF file.
            getTable();
    
            // Looked up here, but offset is not used afterwards.
            int offset =  findTableOffset( PCF_SWIDTHS       ); 
            if( offset == -1 ) {
                offset =  findTableOffset( PCF_BDF_ENCODINGS  ); 
            }

            getProperties();
            // The PCF_ACCELERATORS table is tried first and the PCF_BDF_ACCELERATORS table only if
            // it is absent; that second seek must still lie ahead of the stream position.
            boolean haveAccel = getAccelerators( PCF_ACCELERATORS );
            getMetrics();
            getBitmaps();
            getEncodings();
            if( !haveAccel )
                haveAccel = getAccelerators( PCF_BDF_ACCELERATORS );
            if( !haveAccel )
                throw( new IOException("No accelerators" ));

            // The stream, raw bytes and table list are needed only while parsing, so they are
            // dropped once every table has been read.
            m_dataStream.close();

            // Release space used by PCF data file.
            m_table      = null;
            m_dataStream = null;
            m_dataRaw    = null;

            // Instantiate the font, and put it in the factory.
            FontFactory aFontFactory = FontFactory.instance();
            // Cell width and height come from the accelerator max bounds, with height = maxAscent
            // + maxDescent, e.g. 11 + 3 = 14.
            aFontFactory.add( 
                new Font( 
                        m_fileName, m_faceName, m_weight, m_isItalic,
                        m_maxbounds.m_characterWidth, ( m_maxbounds.m_characterAscent+m_maxbounds.m_characterDescent ), 
                        m_maxbounds.m_characterAscent, m_internalLeading, m_externalLeading, 
                        m_pointSize,
                        m_char_map, m_metrics, m_bitmaps ) ) ;     
        }
        catch(IOException e) { e.printStackTrace(); }
    }


    // --- getTable ---------------------------------------------------------------
    void getTable() throws IOException
    {
        // The magic number and the table count are always little-endian, whatever the table
        // formats say.
        int   magic = getlsb32();
        if ( magic != PCF_MAGIC ) {
            throw( new IOException( "Bad version " + magic ));
        }

        // Each entry that follows is four little-endian ints (type, format, size, offset), i.e. 16
        // bytes, after the 8-byte header.
        int   count = getlsb32();
        if (count > MAX_TABLES )
            throw( new IOException( "table count " + count + " too big" ));

        m_table = new PCFTableRec[count];

        // m_numTables is used as the loop counter, so afterwards it equals count and
        // findTableOffset scans exactly these entries.
        for ( m_numTables = 0; m_numTables < count; m_numTables++)
        {
            m_table[m_numTables] = new PCFTableRec();
            m_table[m_numTables].m_type   = getlsb32(); 
            m_table[m_numTables].m_format = getlsb32(); 
            m_table[m_numTables].m_size   = getlsb32(); 
            m_table[m_numTables].m_offset = getlsb32();
        }
    }

    // --- getProperties ---------------------------------------------------------
    /** Read properties from PCF font file into object.
     */
    void getProperties() throws IOException
    {
        // step 1: Get the property record loaded into memory. 
        if( !seek(PCF_PROPERTIES))
            throw( new IOException( "no properties" ));

        // The format word is read little-endian; the values after it use the byte order it
        // declares through getint32.
        int format = getlsb32();

        // format_match compares only the bits above the low byte, so any padding or byte-order
        // layout is accepted here.
        if( !format_match( format, DEFAULT_FORMAT ))
            throw( new IOException( "Bad format for properties" ));

        int numProperties = getint32( format );

        // Allocate list of properties.
        Property[] properties = new Property[numProperties];

        // Each property is 9 bytes: a name offset, a one-byte string flag and a value or string
        // offset.
        for( int i=0;i<numProperties;i++ )
        {
            properties[i] = new Property();
            properties[i].m_nameOffset    = getint32( format );
            properties[i].m_isString      = (getint8()!=0);
            properties[i].m_valueOrOffset = getint32( format );
        }
        
        // Skip pad bytes to get to string table
        skipTo( m_pos+ ((numProperties & 3)==0 ? 0 : (4 - (numProperties & 3))));

        // The string table holds both property names and string values
        int stringSize = getint32( format );

        // Read in all the bytes in the string table length of data
        byte[] strings = new byte[stringSize];
        // readbytes fills the whole array or throws, so the offsets used by getString index into
        // fully read data.
        readbytes( stringSize, strings );

        // Now we have all the properties and the string table, 
        // run through and look for the properties we want.
        for ( int j=0; j<numProperties; j++) {
            // Both offsets index the string table read above; non-string properties keep their
            // integer in m_valueOrOffset.
            String name = getString( strings, properties[j].m_nameOffset ); 
            String value = null;
            if( properties[j].m_isString )
                value = getString( strings, properties[j].m_valueOrOffset );

            if ( name.equals( "FAMILY_NAME" ))
                m_faceName = value;
            // The integer value is divided by 10 with truncation, e.g. 120 gives 12 and 95 gives
            // 9.
            if ( name.equals( "POINT_SIZE" ))
                m_pointSize =properties[j].m_valueOrOffset / 10;
            // Weight names other than these three leave m_weight at its previous value, 0 unless
            // set before.
            if ( name.equals( "WEIGHT_NAME" )) {
                if ( value.equals( "Medium" ))
                    m_weight = 600;                    
                else if ( value.equals( "Bold" ))
                    m_weight = 800;
                else if ( value.equals( "Normal" ))
                    m_weight = 400;
            }
            if ( name.equals( "SLANT" ) )
                m_isItalic = (value.equals("I") || value.equals("O"));
        }
    }


    // --- getAccelerators ------------------------------------------------------
    /** Read the accelerator table of the given type; false if it is absent.
     */
    boolean getAccelerators( int table ) 
        throws IOException
    {
        // Absence is reported as false so read can fall back to the other accelerator table.
        if( !seek( table ))
            return( false );
    
        int format = getlsb32();
    
        // Only the uncompressed layout or one with COMPRESSED_METRICS set is accepted, yet the
        // bounds below are always read with getMetric as 12-byte records.
        if( !format_match( format, DEFAULT_FORMAT ) &&
          !format_match( format, (DEFAULT_FORMAT | COMPRESSED_METRICS) ))
            throw( new IOException( "Bad format for accelerator" ));

        // Flags, not used.
        int noOverlap    = getint8();
        // These eight single-byte flags are read only to advance past them to the ascent field.
        int constantMetrics = getint8();
        int terminalFont  = getint8();
        int constantWidth   = getint8();
        int inkInside    = getint8();
        int inkMetrics = getint8();
        int drawDirection = getint8();
        int pad             = getint8();

        m_ascent    =getint32( format ) ;
        m_descent   =getint32( format ) ;
        getint32( format ); // maxOverlap

        // The minimum bounds are parsed only to move past them; the maximum bounds follow and
        // drive the Font's cell size.
        getMetric( format ); // minbounds
        m_maxbounds = getMetric( format );
        // Ink bounds are present only when the high bits of the format equal ACCEL_W_INKBOUNDS
        // exactly, and are skipped the same way.
        if( format_match( format, ACCEL_W_INKBOUNDS ))
        {
            getMetric( format ); // ink minbounds
            getMetric( format ); // ink maxbounds
        }

        // m_maxAscent and m_maxDescent mirror the max bounds for the font-wide ascent and descent.
        m_maxAscent  = m_maxbounds.m_characterAscent;
        m_maxDescent = m_maxbounds.m_characterDescent;

        return( true );
    }

    // --- getMetric  --------------------------------------------------------------
        PCFMetrics getMetric( int format ) throws IOException
        {
            // Reads six 16-bit fields (12 bytes); the cast to short restores the sign of the
            // unsigned getint16 result, e.g. 0xFFFE becomes -2, and the sixth field is discarded.
            PCFMetrics metric = new PCFMetrics();
            metric.m_leftSideBearing  = (short)getint16( format );
            metric.m_rightSideBearing = (short)getint16( format );
            metric.m_characterWidth   = (short)getint16( format );
            metric.m_characterAscent  = (short)getint16( format );
            metric.m_characterDescent = (short)getint16( format );
                                           getint16( format );
            return( metric );
        }

    // --- getCompressedMetric ------------------------------------------------------------
        PCFMetrics getCompressedMetric() throws IOException
        {
            // Each of the five fields is one unsigned byte offset by 128, e.g. 0x7E gives -2 and
            // 0x80 gives 0; this record is 5 bytes long.
            PCFMetrics metric = new PCFMetrics();
            metric.m_leftSideBearing  = getint8()-128;
            metric.m_rightSideBearing = getint8()-128;
            metric.m_characterWidth   = getint8()-128;
            metric.m_characterAscent  = getint8()-128;
            metric.m_characterDescent = getint8()-128;
            return( metric );
        }

    // --- getMetrics --------------------------------------------------------------
    void getMetrics() throws IOException
    {
        if ( !seek( PCF_METRICS )) 
            throw( new IOException( "No metrics" ));

        // The count is 16 bits wide for compressed metrics.
        int format = getlsb32();

        // The glyph count is a 32-bit value for the default layout and a 16-bit one for compressed
        // metrics; any other format is rejected.
        if( format_match( format, DEFAULT_FORMAT ))
            m_nbitmaps = getint32( format );
        else if( format_match( format,  COMPRESSED_METRICS ))
            m_nbitmaps = getint16( format );
        else
            throw( new IOException( "bad metrics format" ));

        // These arrays are sized by the glyph count and getBitmaps relies on that count matching
        // its own.
        m_charInfo = new CharInfo[m_nbitmaps];
        m_metrics  = new FontMetrics[m_nbitmaps];  

        for( int i=0;i<m_nbitmaps;i++)
        {
            m_charInfo[i] = new CharInfo();
            // The branch repeats the format test, and the else case can only be the compressed
            // layout since other formats were rejected above.
            if( format_match( format,  DEFAULT_FORMAT ))
                m_charInfo[i].m_characterMetrics = getMetric( format );
            else           // must be compressed format because we already check the cases.
                m_charInfo[i].m_characterMetrics = getCompressedMetric();

            // A FontMetrics copy of each glyph's metrics is what the Font receives; CharInfo keeps
            // the original for getBitmaps.
            m_metrics[i] = new FontMetrics();
            m_metrics[i].m_ascent  = m_charInfo[i].m_characterMetrics.m_characterAscent;
            m_metrics[i].m_descent = m_charInfo[i].m_characterMetrics.m_characterDescent;
            m_metrics[i].m_width   = m_charInfo[i].m_characterMetrics.m_characterWidth;
            m_metrics[i].m_leftSideBearing  = m_charInfo[i].m_characterMetrics.m_leftSideBearing;
            m_metrics[i].m_rightSideBearing = m_charInfo[i].m_characterMetrics.m_rightSideBearing;
        }
    }



    // --- getBitmaps --------------------------------------------------------------
    void getBitmaps() throws IOException
    {
        int width, height, widthBytes, stride;

        // Requires the metrics table to have been read, since each glyph's size and offset array
        // come from m_charInfo.
        if ( !seek( PCF_BITMAPS )) 
            throw( new IOException( "No metrics" ));

        int format = getlsb32();

        if( !format_match( format, DEFAULT_FORMAT ))
            throw( new IOException( ("bitmaps: bad bitmap format")));

        m_bitmap_format = format;

        int nbitmaps = getint32( format );
        // The bitmap table must describe exactly as many glyphs as the metrics table.
        if( m_nbitmaps != nbitmaps )
            throw( new IOException( "bitmaps and metrics mismatch" ));

        for( int i=0;i<m_nbitmaps;i++)
            m_charInfo[i].m_offset  = getint32( format );

        // The table stores four total sizes, one per glyph padding choice of 1, 2, 4 or 8 bytes,
        // and the format's padding index picks the one that applies.
        int[] bitmapSizes = new int[4];
        for( int i=0;i<4;i++)
            bitmapSizes[ i ]  = getint32( format );

        int sizebitmaps = bitmapSizes[ glyph_pad_index( format ) ];
        // The scan_unit extra bytes leave room past the data for indexes moved by the byteflip XOR
        // below; only sizebitmaps bytes are read.
        m_bits = new byte[sizebitmaps+scan_unit(m_bitmap_format)];
        m_bits = readbytes( sizebitmaps, m_bits );

        m_bitmaps  = new byte[m_nbitmaps][];

        int glyphpad = glyph_pad(     format );
        boolean bitflip  = !msb_bit_order(  format );
        // When bit order and byte order differ, XOR with scan_unit - 1 reverses byte positions
        // within each scan unit, e.g. with a 4-byte unit index 0 maps to 3 and 1 maps to 2;
        // otherwise byteflip is 0 and the index is unchanged.
        int byteflip = (msb_bit_order( format ) == msb_byte_order( format )) ? 0 : scan_unit( format )-1;

        for (int i=0; i<m_nbitmaps; i++) {
            // Height is ascent plus descent and width is right bearing minus left bearing, e.g.
            // bearings -1 and 9 give 10 pixels.
            height =  m_charInfo[i].m_characterMetrics.m_characterAscent
                    +m_charInfo[i].m_characterMetrics.m_characterDescent;
            width  = -m_charInfo[i].m_characterMetrics.m_leftSideBearing
                    +m_charInfo[i].m_characterMetrics.m_rightSideBearing;

            if ( height < 0 || width < 0 )
                throw( new IOException( "Negative height/width for char " + i ));

            int offset = m_charInfo[i].m_offset;
            // the stride will be longer than the width, because of the 
            // glyph padding used by X11 for alignment.
            stride = (width + 7) >> 3; 
            // Rounds the row byte count up to the glyph padding, e.g. width 10 gives (10 + 7) >> 3
            // = 2 bytes and padding 4 gives (2 + 3) & ~3 = 4 bytes per row.
            stride  = (stride + glyphpad -1) & ~(glyphpad-1);

            // Construct the glyph bitmap from the padded rows.
            widthBytes = (width+7)/8;

            // Only widthBytes of each padded row are copied, e.g. 2 of 4, so the padding is
            // dropped from the stored glyph.
            m_bitmaps [i] = new byte[height*widthBytes];
            for( int j=0; j<height;j++)
                for( int k=0; k<widthBytes;k++)
                {
                    // With height 12, byte k = 1 of row j = 3 is stored at index 1 * 12 + 3 = 15.
                    byte bits = m_bits[offset+(((j*stride)+k)^byteflip)];
                    if (bitflip) 
                        bits = bitReverse(bits);
                    // k*height+j because the glyph bitmap is stored column-wise
                    m_bitmaps[i][k*height+j] = bits;
                }
         }
    }


    // --- getEncodings -----------------------------------------------------------
    void getEncodings() throws IOException
    {
        // The encoding table maps character codes to glyph indexes by row (high byte) and column
        // (low byte).
        if ( !seek( PCF_BDF_ENCODINGS )) 
            throw( new IOException( "No metrics" ));

        int format = getlsb32();

        if( !format_match( format, DEFAULT_FORMAT ))
            throw( new IOException( ("encodings: bad bitmap format")));

        // Get min and max chars, find out if we've got single byte or double
        // byte encoding at this point, and instantiate a char map big enough.
        int firstCol    = getint16( format );
        int lastCol     = getint16( format );
        int firstRow    = getint16( format );
        int lastRow     = getint16( format );
        int defaultCh   = getint16( format );

        // Any row above 0 means two-byte codes, so the map covers 65536 codes, otherwise 256.
        if( lastRow > 0 )
            m_max_char = 0x010000;
        else
            m_max_char = 0x000100;

        // 0xffff marks a code with no glyph, both in the file's entries and in this preset.
        m_char_map = new int[m_max_char];   
        // preset all chars as not used.
        for (int i=0; i<m_max_char; i++)
            m_char_map[i] = 0xffff;

        int col;
        // Entries come in row-major order over the full column range, e.g. row 1, column 0x41
        // lands at index 0x141.
        for (int row=firstRow; row<=lastRow; row++) {
            for (col=firstCol; col<=lastCol; col++  ) {
                int map = getint16( format );
                if ( map != 0xffff )
                    m_char_map[(row<<8)|col] = map;
            }
        }

        // A default character outside the map, or one with no glyph, falls back to glyph 0.
        m_defaultBitmap = ( defaultCh < m_max_char ) ? m_char_map[defaultCh] : 0xffff;
        if( m_defaultBitmap == 0xffff) m_defaultBitmap = 0;

        // Unused chars show the default glyph
        for (int i=0; i<m_max_char; i++) {
            // Every code still without a glyph then points at the default glyph, so no map entry
            // is 0xffff afterwards.
            if ( m_char_map[i] == 0xffff)
                m_char_map[i] = m_defaultBitmap;
        }
    }


// --- getString  --------------------------------------------------------------
    private static String getString( byte[] string, int offset)
    {
        // Collects bytes until a zero byte, casting each byte to one char; the offset must point
        // inside a terminated string.
        StringBuffer name = new StringBuffer();
        for( int i=offset;string[i]!=(byte)0;i++)
           name.append( (char)string[i] );
    
        return( name.toString() );
    }

// --- bitReverse -------------------------------------------------------------
    /** Reverse bits in byte.
     **/
    private static byte bitReverse( byte c ) {
        // Swaps nibbles, then bit pairs, then single bits, e.g. 0xC1 (11000001) becomes 0x83
        // (10000011).
        int b = c & 0xff;
        b = ((b & 0xf0) >> 4) | ((b & 0x0f) << 4);
        b = ((b & 0xcc) >> 2) | ((b & 0x33) << 2);
        b = ((b & 0xaa) >> 1) | ((b & 0x55) << 1);
        return (byte)b;
    }


    // --- getlsb32 ---------------------------------------------------------------
    int getlsb32() throws IOException 
    { 
        // readInt reads big-endian, so the four bytes are swapped to read little-endian, e.g.
        // bytes 01 02 03 04 give 0x04030201.
        m_pos += 4;
        int val = m_dataStream.readInt();
        int flip = ((val & 0xff000000) >>> 24) |
          ((val & 0x00ff0000) >>  8) |
          ((val & 0x0000ff00) <<  8) |
          ((val & 0x000000ff) << 24);
        return( flip );
    }

    // --- getint32 ----------------------------------------------------------------
    int getint32( int format )  throws IOException 
    { 
        // The byte-order bit of the format decides whether the big-endian readInt result is used
        // as is or byte-swapped.
        m_pos+=4;
        int val = m_dataStream.readInt();
        if( msb_byte_order( format ))
            return val;
        // else flip'em
        return ((val & 0xff000000) >>> 24) |
          ((val & 0x00ff0000) >>  8) |
          ((val & 0x0000ff00) <<  8) |
          ((val & 0x000000ff) << 24);
    }

    // --- getint16 ----------------------------------------------------------------
    int getint16( int format )  throws IOException 
    { 
        // Returns an unsigned value 0 to 65535 in the format's byte order, e.g. bytes 34 12 give
        // 0x1234 when little-endian.
        m_pos+=2;
        // Java bytes are signed, so mask them to get the unsigned value.
        int b0 = (m_dataStream.readByte() & 0xff);
        int b1 = (m_dataStream.readByte() & 0xff);
        if( msb_byte_order( format ))
            return( b0 << 8 | b1 );
        
        return( b1 << 8 | b0 );
    }

    // --- getint8 ----------------------------------------------------------------
    int getint8( )  throws IOException 
    { 
        // Returns the byte as 0 to 255.
        m_pos++;
        return( ((int)m_dataStream.readByte()) & 0xff );
    }

    // --- skipTo -----------------------------------------------------------------
    void skipTo( int skip ) throws IOException 
    { 
        // Only forward moves are possible on the sequential stream, so a target behind m_pos is an
        // error.
        if( skip - m_pos < 0 )
            throw( new IOException("Backwards skipTo") );

        // skipBytes' return value is not checked; m_pos is set to the target regardless.
        m_dataStream.skipBytes( skip - m_pos  );
        m_pos = skip;
    }

    // --- readbytes --------------------------------------------------------------
    byte[] readbytes( int size, byte[] obytes ) throws IOException 
    { 
        // Loops until size bytes have arrived, filling obytes from index 0; a read returning 0 or
        // -1 first ends with an IOException.
        int cursor = 0;
        // read may not deliver all the bytes required the first time. 
        while( size > 0 ) 
        {
            int got =  m_dataStream.read( obytes, cursor, size );
            if( got <= 0)
                throw( new IOException("Read hit EOF"));
            m_pos+=got;
            cursor+=got;
            size-=got;
        }
        return( obytes );
    }

    // --- seek -------------------------------------------------------------------
    boolean seek( int type ) throws IOException
    {
        // Returns false when the file has no table of that type, leaving the position unchanged.
        int off = findTableOffset( type );
        if( off == -1 )
            return( false );

        // The table must start at or after m_pos, otherwise skipTo throws.
        skipTo( off );

        return( true );
    }

    // --- findTableOffset --------------------------------------------------------
    /** 
     * find offset for specified font table
     */ 
    int findTableOffset( int type )
    {
        // Returns the offset of the first entry with that type, or -1 if none matches.
        for( int i=0;i<m_numTables;i++)
            if ( m_table[i].m_type == type)
                return( m_table[i].m_offset );

        return( -1 );
    }


    // --- msb_bit_order ----------------------------------------------------------
    static boolean msb_bit_order( int format ) { return ((format & BIT_MASK)  != 0); }

    // --- msb_byte_order ---------------------------------------------------------
    static boolean msb_byte_order( int format ) { return ((format & BYTE_MASK) != 0); }

    // --- glyph_pad --------------------------------------------------------------
    static int glyph_pad( int format ) { return( 1 << glyph_pad_index( format )); }

    // --- glyph_pad_index --------------------------------------------------------
    static int glyph_pad_index( int format ) { return( format & GLYPH_PAD_MASK ); }

    // --- scan_unit  (scan_unit_index) -------------------------------------------
    static int scan_unit( int format ) { return( 1 << ((format & SCAN_UNIT_MASK) >> 4)); }

    // --- format_match -----------------------------------------------------------
    static boolean format_match( int a, int b ) { return( (a & FORMAT_MASK) == (b & FORMAT_MASK)); }


    // ------------------------------------------------------------------------
    //  Internal class(es)                            
    // ------------------------------------------------------------------------

    // These are the metrics for a character in the collection
    public class PCFMetrics
    {
        /**
         * Bearings are offsets from the glyph origin to its left and right edges; their difference
         * is the bitmap width used by getBitmaps.
         */
        public int m_leftSideBearing;
        public int  m_rightSideBearing;
        public int  m_characterWidth;
        public int  m_characterAscent;
        public int  m_characterDescent;

        /**
         * Writes the five fields to standard output.
         */
        public void print()
        {
            System.out.println( "leftSideBearing="+ m_leftSideBearing +
                                ", rightSideBearing=" + m_rightSideBearing + 
                                ", characterWidth=" + m_characterWidth+
                                ", ascent="+m_characterAscent+
                                ", descent="+m_characterDescent);
        }
    }

    /**
     * Holds one property entry until the string table is read; m_valueOrOffset is a string-table
     * offset when m_isString is set, else the integer value.
     */
    class Property
    {
            int     m_nameOffset;
            boolean m_isString;
            int     m_valueOrOffset;
    }


    /**
     * Pairs a glyph's metrics with the byte offset of its bitmap within m_bits.
     */
    class CharInfo
    {
        PCFMetrics m_characterMetrics;  
        int m_offset;                   
    }


    /**
     * One table-of-contents entry; only m_type and m_offset are used by findTableOffset.
     */
    class PCFTableRec
    {
        int  m_type;
        int  m_format;
        int  m_size;     
        int  m_offset;
    }

}
