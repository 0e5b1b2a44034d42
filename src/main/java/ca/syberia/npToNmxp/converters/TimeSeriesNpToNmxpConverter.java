/*
 * Turns the STEIM1 time-series payloads of a Syberia packet into one fixed-length Nmxp data
 * packet. The path runs from createNmxPackets to createDataPacket, which prepares a fresh encoder,
 * writes the header, encodes the samples as differences into a scratch buffer and then copies them
 * in behind the header. The header records the sample before the first one, and a 17-byte
 * extension is inserted when that value exceeds 24 bits. m_encoder and m_lastSample are shared
 * state: the header step must set m_lastSample before encoding reads it, and createDataPacket is
 * synchronized so that two packets cannot interleave on them.
 */
package ca.syberia.npToNmxp.converters;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.miniSeed.compression.DecoderEncoder;
import ca.syberia.packet.DataPacket;
import ca.syberia.packet.NmxPacket;
import ca.syberia.packet.SampleRateTable;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;
import ca.syberia.util.Log;

import java.util.Arrays;

/**
 * A class to convert Syberia Packets containing <B>STEIM1</B> time series
 * data into Syberia Miniseed Packets.
 *
 * @see NPPacket
 */
public class TimeSeriesNpToNmxpConverter extends AbstractSohNpToNmxpConverter
{
    /**
     * The sizes agree: a 17-byte header plus 27 blocks of 17 bytes gives 17 + 459 = 476 =
     * PACKET_LENGTH.
     */
    public static final int BUNDLES_PER_PACKET = 27;
    protected static int NUMBER_DATA_ELEMENTS_PER_BUNDLE = 4;
    protected static int ONE_DIFFERENCE = 3;
    protected static int TWO_DIFFERENCES = 2;
    protected static int FOUR_DIFFERENCES = 1;
    private static final int PACKET_HEADER_OFFSET = 0;
    protected static final int DATA_BUNDLE_OFFSET = 17;
    private static final int PACKET_LENGTH = 476;
    /**
     * Replaced with a new instance for every packet by prepareEncoder, so no encoder state carries
     * over between packets.
     */
    NpToNmxpDecoderEncoder m_encoder = new NpToNmxpDecoderEncoder();
    /**
     * The previous sample, used as the base for each difference; createPacketHeader seeds it
     * before encode walks the samples.
     */
    private int m_lastSample = 0;


    /**
     * Create a converter for time series data for one band.
     *
     * @param bandId The component for which this converter is to be used.
     */
    public TimeSeriesNpToNmxpConverter( BandId bandId )
    {
        super( bandId );
    }

    /**
     * Create a Nmxp packet from the gathered data.
     *
     * @param npPacket        A Syberia packet
     * @param oldestSeqNumber The sequence number of the oldest packet in the ring buffer.
     * @return An array holding the Nmxp packet made from the last payload, or null when it could not be converted.
     */
    @Override
    NmxPacket[] createNmxPackets( NPPacket npPacket, int oldestSeqNumber ) throws InvalidInputException
    {
        // Each payload writes to index 0, so with several payloads only the last one's packet is
        // returned, and that slot is null if its conversion failed.
        NmxPacket[] result = new NmxPacket[ 1 ];
        for( Payload payload : getPayloads( npPacket ) )
        {
            createDataPackets( npPacket, payload, oldestSeqNumber, result, 0 );
        }
        // several payloads may have been returned on this packet, for the moment we wrap this "one" result into an
        // array to deal with the API code specificities
        return result;
    }

    public void createDataPackets( final NPPacket npPacket, Payload payload, int oldestSeqNumber, NmxPacket[] result, int resultIndex ) throws InvalidInputException
    {
        // Only STEIM1 payloads are accepted, which makes the TimeSeriesPayload cast below hold for
        // them.
        if( payload.getType().equals( PredefinedTokens.MEDIA_TYPE_STEIM1 ) )
        {
            result[ resultIndex ] = createTimeSeriesDataPacket( npPacket, ( (TimeSeriesPayload)payload ), oldestSeqNumber );
        }
        else
        {
            throw new InvalidInputException( "Payload is not time series" );
        }
    }

    NmxPacket createTimeSeriesDataPacket( NPPacket npPacket, TimeSeriesPayload payload, int oldestSeqNumber ) throws InvalidInputException
    {
        byte[] bytes = createDataPacket( npPacket, payload );
        if( bytes != null )
        {
            return new DataPacket( bytes, oldestSeqNumber );
        }
        return null;
    }

    /**
     * Reads the band from the payload's header; the header must be an NpHeader or the cast throws
     * ClassCastException.
     */
    public static int getNmxpChannelNumber( TimeSeriesPayload payload )
    {
        NmxField bandName = ((NpHeader)payload.getHeader()).getBandId().getBandName();
        return getNmxpChannelNumber(bandName);
    }

    /**
     * Time-series bands 1, 2 and 3 map to channels 0, 1 and 2, and any other band yields -1.
     */
    public static int getNmxpChannelNumber( NmxField bandName)
    {
        if( bandName.equals( PredefinedTokens.BAND_TIME_SERIES_1 ) )
        {
            return 0;
        }
        if( bandName.equals( PredefinedTokens.BAND_TIME_SERIES_2 ) )
        {
            return 1;
        }
        if( bandName.equals( PredefinedTokens.BAND_TIME_SERIES_3 ) )
        {
            return 2;
        }
        return -1;
    }

    protected synchronized byte[] createDataPacket( NPPacket npPacket, TimeSeriesPayload payload )
    {
        byte[] buffer = new byte[ getPacketLength() ];
        Arrays.fill( buffer, 0, buffer.length, (byte)0 );
        if( Log.isDebug() )
        {
            Log.debug( this, 33, "Convert payload from band: " + ( (NpHeader)payload.getHeader() ).getBandId() + " seqNo: " + payload.getHeader().getSeqNo() );
        }
        try
        {
            prepareEncoder( payload );
            // Returns 0, or 17 when the header extension was written; that value sets the size of
            // the finished packet.
            int offset = createPacketHeader( buffer, npPacket, payload );
            byte[] bytes = new byte[ buffer.length ];
            // Encoding goes into a separate array so the data always starts at offset 17 whatever
            // header length was chosen.
            createBundles( bytes, DATA_BUNDLE_OFFSET, payload );
            // Data follow the header at 17, or at 34 when the header extension was written, which
            // makes the packet 17 bytes longer.
            buffer = Arrays.copyOf( buffer, buffer.length + offset );
            offset += DATA_BUNDLE_OFFSET;
            // Without the extension, 459 bytes from bytes[17..475] land at buffer[17..475]; with
            // it the buffer is 493 long and the same 459 bytes land at buffer[34..492].
            System.arraycopy( bytes, DATA_BUNDLE_OFFSET, buffer, offset, buffer.length - offset );
        }
        catch( Exception e )
        {
            Log.error( this, 26, "Could not convert packet: " + npPacket.getBandId() + " #" + npPacket.getSeqNo(), e );
            // Any failure in header or encoding is logged and turned into null, which
            // createTimeSeriesDataPacket passes on as a null packet.
            return null;
        }
        return buffer;
    }

    private void prepareEncoder( TimeSeriesPayload payload )
    {
        int[] data = payload.getSamples();
        // setNumberOfSamples and setSampleCount are only reachable here because the inner subclass
        // re-declares them in this package.
        m_encoder = new NpToNmxpDecoderEncoder();
        m_encoder.setNumberOfSamples( data.length );
        m_encoder.setSampleCount( 0 );
    }


    private void createBundles( byte[] buffer, int offset, Payload payload )
    {
        // all data bytes for this Payload should be 0
        Arrays.fill( buffer, offset, buffer.length, (byte)0 );
        int[] intSamples = ( (TimeSeriesPayload)payload ).getSamples();
        double[] samples = getDoubleSamples( intSamples );
        m_encoder.setSamples( samples );
        // The int samples are widened to doubles because setSamples takes a double array.
        encode( buffer, samples );
    }

    private void addHeaderExtension( byte[] buffer, int lastSample )
    {
        byte[] extBytes = new byte[ 17 ];
        Arrays.fill( extBytes, 0, extBytes.length, (byte)0 );
        // The extension's byte 0 stays zero and the full 32-bit sample is written little-endian at
        // bytes 1 to 4, then the 17 bytes are placed at offset 17 to 33.
        LittleEndian.writeInt( extBytes, 1, lastSample );
        System.arraycopy( extBytes, 0, buffer, 17, 17 );
    }

    private byte getChannelByte( Payload payload )
    {
        if( !( payload instanceof TimeSeriesPayload ) )
        {
            return 0;
        }
        TimeSeriesPayload timeSeriesPayload = (TimeSeriesPayload)payload;
        int sRate = timeSeriesPayload.getSampleRate().getSampleRate();
        int channel = getNmxpChannelNumber( timeSeriesPayload );
        int sampleIndex = SampleRateTable.getIndex( sRate );
        // The sample-rate index fills the upper bits and the channel the low three, so index 2 on
        // channel 1 gives (2 << 3) | 1 = 17.
        return (byte)( ( sampleIndex << 3 ) | channel );
    }


    @Override
    protected int createPacketHeader( byte[] buffer, NPPacket npPacket, Payload payload )
    {
        super.createPacketHeader( buffer, npPacket, payload );
        buffer[ 13 ] = getChannelByte( payload );
        m_lastSample = 0;
        int firstDiff = ( (AbstractSteimTimeSeriesPayload)payload ).getFirstDifference();
        int[] samples = ( (TimeSeriesPayload)payload ).getSamples();
        int firstSample = samples[ 0 ];
        // This is the sample that comes before the first one, for example 100 - 5 = 95, so
        // encode's first difference, 100 - 95, reproduces the payload's first difference.
        m_lastSample = firstSample - firstDiff;
        // a sample that does not fit in 24 bits needs the header extension
        LittleEndian.writeInt24( buffer, 14, m_lastSample );
        // A 24-bit write followed by a read gives back a different value only when the sample is
        // outside the 24-bit range, which is how overflow is detected.
        if( m_lastSample != LittleEndian.readInt24( buffer, 14 ) )
        {
            addHeaderExtension( buffer, m_lastSample );
            return 17;
        }
        return 0;
    }

    private double[] getDoubleSamples( int[] data )
    {
        double[] retVals = new double[ data.length ];
        for( int i = 0; i < data.length; i++ )
        {
            retVals[ i ] = data[ i ];
        }
        return retVals;
    }

    private byte[] encode( byte[] buffer, double[] samples )
    {
        Differences differences = new Differences( m_encoder, buffer );
        for( int i = 0; i < samples.length; i++ )
        {
            // Each difference is taken against the previous sample before that sample is updated,
            // so this order of steps must be kept.
            int diff = (int)samples[ i ] - getLastSample();
            differences.addDifference( diff, getLastSample() );
            setLastSample( (int)samples[ i ] );
        }
        // The tail steps run once after the loop: the remaining differences are written out, then
        // the control codes and the null packet, and the sample count is corrected last.
        differences.writeOutDifferences( true, getLastSample() );

        differences.writeOutControlCodes();
        differences.writeOutNullPacket();
        m_encoder.correctNumberOfSamples( "Syberia Data Packet", true );
        return differences.bytes;
    }

    protected int getPacketLength()
    {
        return PACKET_LENGTH;
    }

    private void setLastSample( int sample )
    {
        m_lastSample = sample;
    }

    protected int getLastSample()
    {
        return m_lastSample;
    }

    /**
     * Re-declaring these protected methods in a class of this package lets the outer converter
     * call them, since the superclass lives in another package.
     */
    class NpToNmxpDecoderEncoder extends DecoderEncoder
    {
        public static final int Max16BitNegativeNum = Short.MIN_VALUE;
        public static final int Max16BitPositiveNum = Short.MAX_VALUE;
        public static final int Max8BitNegativeNum = Byte.MIN_VALUE;
        public static final int Max8BitPositiveNum = Byte.MAX_VALUE;


        public NpToNmxpDecoderEncoder()
        {
            // The encoder is sized to the same 476-byte PACKET_LENGTH that createDataPacket
            // allocates.
            super( 0, PACKET_LENGTH );
        }

        @Override
        protected void setNumberOfSamples( int numSamples )
        {
            super.setNumberOfSamples( numSamples );
        }

        @Override
        protected void setSamples( double[] doubleArray )
        {
            super.setSamples( doubleArray );
        }

        @Override
        protected void correctNumberOfSamples( String pktType, boolean eventoffset )
        {
            super.correctNumberOfSamples( pktType, eventoffset );
        }

        @Override
        protected void setSampleCount( int sampleCount )
        {
            super.setSampleCount( sampleCount );
        }
    }
}
