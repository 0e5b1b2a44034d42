package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.InstrumentMetadataImpl;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.SeedConstants;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.packet.payload.core.SampleRate;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A RetrievalStreamer implementation which streams MiniSEED formatted blocks
 * built from the Steim payloads of the packets it is given. The blocks are
 * written to the streamer's output stream. The methods
 * <code>setNetworkName()</code>, <code>setStationName()</code> and
 * <code>setLocation()</code> may be invoked prior to invoking
 * <code>processPacket(NPPacket)</code>.
 */
public class MiniSeedStreamer extends RetrievalStreamer implements SeedConstants
{
	/**
	 * Zero bytes used to fill a record up to its power-of-two length. OutputStream.write(byte[],
	 * int, int) throws if asked for more than these 4096 bytes. Padding is below half the rounded
	 * size once records exceed 256 bytes, so rounded sizes up to 8192 stay within it.
	 */
	static final byte[] MAX_PADDING = new byte[4096];

    byte [] m_networkNameBytes;		//  2-char network name
    byte[] m_stationNameBytes;		//  5-char station name
    byte[] m_locationBytes;			//  2-char location name

    /**
     * Map of names of the 1-3 channels that make up a sensor. The keys are the 
     * seismometer band types, eg LHZ. The values are the mSeed channel 
     * identifiers.
     */
    Map m_channelNames = new HashMap();

	private long m_startTime;
	private long m_endTime;

	private final HashMap m_channelMapItemsCache = new HashMap();


    /**
     * Create a stream writer with no names set.
     */
    public MiniSeedStreamer()
    {
        addPayloadHandler( new MiniSeedPayloadHandler() );
    }

    /**
     * Create a stream writer with empty space for Location
     */
    public MiniSeedStreamer( String network, 
                             String station,
                             Map channels )
    {
        this( network, station, "  ", channels );
    }

    /**
     * Create a stream writer.
     * @param network Name of the network
     * @param station Name of the Station
     * @param location Location
     * @param channels  Map where the keys are the Nmx Sensor Band Identifiers
     *                  The values are the mSEED channel names ordered by major
     *                  band letter
     */
    public MiniSeedStreamer( String network, 
                             String station,
                             String location,
                             Map channels )
    {
        setNetworkName( network );
        setStationName( station );
        setLocation( location );
        setChannelNames( channels );

        addPayloadHandler( new MiniSeedPayloadHandler() );
    }

    protected void setSettings( RetrievalSettings settings )
    {
        setNetworkName( settings.getNetworkName() );
        setStationName( settings.getStationName() );
        setLocation( settings.getLocation() );
        setChannelNames( settings.getChannelNames() );
        setStartTime( settings.getStartTime() );
        setEndTime( settings.getEndTime() );
        setScnTable( settings.getScnlTable() );
    }

    /**
     * Extracts the SCNL values from the ChannelMap table
     * Key: BandId
     * Value: ChannelMapItem (SCNL object)
     *
     * @param bandId
     * @return The matching ChannelMapItem
     */
    protected ChannelMapItem getChannelMapItem( BandId bandId )
       throws IOException
     {
        // Only successful lookups are cached, keyed by band. A band with no map entry throws again
        // on every call.
        ChannelMapItem item = (ChannelMapItem)m_channelMapItemsCache.get( bandId );
        if( item != null )
        {
            return item;
        }

        NmxField channel = null;
        try
        {
            channel = getTimeSeriesChannelFromBandId( bandId );
        }
        catch( SchemaException e )
        {
            // Only the message of the SchemaException is carried into the IOException.
            throw new IOException( "Schema Exception, error: " + e.getMessage() );
        }
        item = getChannelMapItemChannelName( channel );
        if ( item == null )
        {
            throw new IOException( "Unable to retrieve network name from map "+
                "for channel: "+channel );
        }

        m_channelMapItemsCache.put( bandId, item );
        return item;
     }

    /**
     * Returns network name from the SCNL service
     * @param bandId    The NmxField used to obtain the networkName from the
     *                  SCNL service
     * @throws IOException
     */
    protected String getNetworkNameFromMap( BandId bandId )
       throws IOException
     {
        ChannelMapItem item = getChannelMapItem( bandId );
		return item.getNetworkName();
	}


    /**
     * Returns location from the SCNL service
     * @param bandId    The NmxField used to obtain the location from the SCNL
     *                  service
     * @throws IOException
     */
    protected String getLocationFromMap( BandId bandId )
       throws IOException
     {
        ChannelMapItem item = getChannelMapItem( bandId );
        return item.getLocation();
    }

    /**
     * Get a channel field from the metadata for a specified band.
     * @param bandId
     * @return
     */
    private NmxField getTimeSeriesChannelFromBandId( BandId bandId )
        throws SchemaException
    {
        GlobalMetadata metadata = ApolloServiceLocator.getServiceLocator().getMetadata();
        InstrumentId id = bandId.getDataSource();
        InstrumentMetadata imd = metadata.getInstrumentMetadata(id);
        BandId metaBandId = InstrumentMetadataImpl.getMetadataBandId(bandId);
        TriplesBundle triples = imd.getMostRecentMetadata(metaBandId);
        TriplesBundle channelTriples = triples.getWithPredicateObject( PredefinedTokens.NMX_TERMS_BAND,
                                                                       bandId.toField() );
        // Exactly one channel must name this band; zero or several matching triples are rejected.
        if( channelTriples.size() != 1 )
            throw new SchemaException( "BandId " + bandId.toString() + " should only have 1 channel; it has " +
                                       channelTriples.size() + " channels." );

        Triple triple = (Triple)channelTriples.getTriples().iterator().next();
        return triple.getSubjectField();
    }

    /**
     * Returns channelName from the SCNL service
     * @param bandId    The NmxField used to obtain the channelName from the SCNL
     *                  service
     * @throws IOException
     */
    protected String getChannelNameFromMap( BandId bandId )
        throws IOException
     {
        ChannelMapItem item = getChannelMapItem( bandId );
	    return item.getChannelName();
    }

    /**
     * Returns stationname from the SCNL service
     * @param bandId    The NmxField used to obtain the stationname from the SCNL
     *                  service
     * @throws IOException
     */
    protected String getStationNameFromMap( BandId bandId )
       throws IOException
     {
        ChannelMapItem item = getChannelMapItem( bandId );
        return item.getStationName();
     }

    /**
     * Obtains the scnl channel name from an NmxField
     * @param channel           An NmxField representing a channel
     * @return                  The scnl table item
     */
    private ChannelMapItem getChannelMapItemChannelName( NmxField channel )
    {
    	return getScnTable().get(channel);
	}

    /**
     * Set the network name which will appear in the Miniseed header.
     * @param inNetworkName Network name
     */
    public void setNetworkName( String inNetworkName )
    {
    	// Always exactly 2 bytes: the cleaned name is cut to 2 characters and any shortfall stays
    	// as spaces. A null name gives two spaces, and "ca-x" becomes "CA".
    	m_networkNameBytes = new byte[2];
    	Arrays.fill(m_networkNameBytes, (byte) ' ');

        String seedNetworkName = makeUpperCaseAndRemoveNonPrintables( inNetworkName );
        int strLen = Math.min( seedNetworkName.length(), 2 );
        System.arraycopy( seedNetworkName.getBytes(), 0, m_networkNameBytes, 0, strLen );
    }

    /**
     * Set the name of the station which will appear in the Miniseed header.
     * @param inStationName Station name
     */
    public void setStationName( String inStationName )
    {
    	// Exactly 5 bytes, truncated or space-padded in the same way as the network name.
    	m_stationNameBytes = new byte[5];
        Arrays.fill(m_stationNameBytes, (byte) ' ');

        String seedStationName = makeUpperCaseAndRemoveNonPrintables( inStationName );
        int strLen = Math.min( seedStationName.length(), 5 );
        System.arraycopy( seedStationName.getBytes(), 0, m_stationNameBytes, 0, strLen );
    }

    /**
     * Set the location which will appear in the mSEED header.
     * @param location    Location
     */
    public void setLocation( String location )
    {
    	// Exactly 2 bytes; the "  " default cleans to an empty string and so stays as two spaces.
    	m_locationBytes = new byte[2];
        Arrays.fill(m_locationBytes, (byte) ' ');

        String seedLocation = makeUpperCaseAndRemoveNonPrintables( location );
        int strLen = Math.min( seedLocation.length(), 2 );
        System.arraycopy( seedLocation.getBytes(), 0, m_locationBytes, 0, strLen );
    }

    /**
     * Set the names of the 1-3 channels that make up a sensor. The keys are
     * the seismometer band types, eg LHZ. The values are mSeed channel
     * names.
     * @param inChannelNames Channel names
     */
    public void setChannelNames( Map inChannelNames )
    {
        m_channelNames = inChannelNames;
    }

     /**
      * Passes the payloads of the packet, one after the other, to the
      * payload handler until it is done.
      * @param inPacket
      */
    public void processPacket( NPPacket inPacket )
    {
        if ( inPacket.getPayloads() != null )
        {
            keepUIAlive();
            
            processFirstPacket( inPacket );

            // Payloads are handed to the handler in list order; once the handler reports done, the
            // remaining payloads are skipped.
            if ( inPacket.getPayloads().size() == 1 )
            {
                if ( !m_defaultPayloadHandler.isDone() )
                {
                    m_defaultPayloadHandler.processPayload( inPacket.getPayloads().get( 0 ), inPacket );
                }
            }
            else if ( inPacket.getPayloads().size() > 1 )
            {
                Iterator payloadIterator = inPacket.getPayloads().iterator();
                while ( payloadIterator.hasNext() )
                {
                    Payload payload = (Payload)payloadIterator.next();

                    if ( m_defaultPayloadHandler != null )
                    {
                        if ( !m_defaultPayloadHandler.isDone() )
                        {
                            m_defaultPayloadHandler.processPayload( payload, inPacket );
                        }
                    }
                }
            }
        }
    }

    /**
     * Convert to upper case and remove every character that is not a
     * letter A-Z or a digit 0-9.
     * @param inStr The original string which may contain other characters
     * @return uppercase letters and digits, or an empty string for null
     */
    public static String makeUpperCaseAndRemoveNonPrintables ( String inStr )
    {
        if ( inStr == null) return "";
        StringBuffer upperCase = new StringBuffer( inStr.toUpperCase() );

        for ( int i = 0; i < upperCase.length(); i++ )
        {
            char current = upperCase.charAt( i );
            
            //  Only the ASCII characters A-Z and 0-9 are kept
        	if ( !( ( current >= 'A' && current <= 'Z' ) || ( current >= '0' && current <= '9' ) ) )
        	{
				upperCase = upperCase.deleteCharAt(i);
				// Steps back because deleteCharAt shifts the next character into position i, which
				// must be checked too. For example, "a b-1" becomes "AB1".
				i--;
        	}
        }
        return upperCase.toString();
    }
    
    long getEndTime() 
    {
    	return m_endTime;
    }

	public void setEndTime( long inEndTime ) 
	{
		m_endTime = inEndTime;
	}

	long getStartTime() 
	{
		return m_startTime;
	}

	public void setStartTime( long inStartTime ) 
	{
		m_startTime = inStartTime;
	}

    private class MiniSeedPayloadHandler extends PayloadHandler
    {
        private byte[] m_channelNameBytes = null;
        
        private int m_countBlocks = 0;
        
		private final Calendar m_calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
		private RecordLength m_previousRecordLength;
		private static final int TENTHS_OF_MILLIS_PER_SECOND = 10000;
		private static final int TENTHS_OF_MILLIS_PER_MINUTE = TENTHS_OF_MILLIS_PER_SECOND * 60;
		private static final int TENTHS_OF_MILLIS_PER_HOUR = TENTHS_OF_MILLIS_PER_MINUTE * 60;
		private static final int SECS_PER_MIN = 60;
		private static final int MINS_PER_HOUR = 60;
		private static final int HOURS_PER_DAY = 24;
		private int m_year = -1;
		private int m_day = -1;
		private int m_hour = -1;
		private int m_minute = -1;
		private int m_second = -1;
		private int m_tenthsOfMillis = -1;
		private long m_lastTenthsOfMillis = -1;
		/**
		 * Evaluated in int arithmetic: 10000 * 60 * 60 * 24 = 864,000,000, which still fits below
		 * 2^31.
		 */
		private static final long TENTHS_OF_MILLIS_PER_DAY =
			TENTHS_OF_MILLIS_PER_HOUR * HOURS_PER_DAY;
		private boolean m_gotFirstPacket = false;
        /**
         * One 64-byte header is reused for every record. The constant fields are set once, and
         * only the sequence number, channel, time, sample count, rate fields and record length are
         * rewritten per record.
         */
        private final byte[] m_headerCache = new byte[64];		
        
        /**
         * Construct a MiniSeedPayloadHandler.
         */
        public MiniSeedPayloadHandler()
        {
            super();
            
            // The binary defaults and the "000000D " prefix are written here; the ASCII name
            // fields are only filled in once a channel name is set.
            initBinaryPartOfHeader();		
			initSequenceNumberAndControlCodes();
        }

        /**
         * Get the channel names. 
         */
        public Token [] getBandNames()
        {
            return null;
        }

        /**
         * A simple way to communicate the state of the streaming progress.
         * @return  True if we know that no more data need be streamed, false otherwise.
         */
        public boolean isDone()
        {
            // 999999 is the largest value the six-digit ASCII sequence number in bytes 0-5 can
            // hold.
            return m_countBlocks >= 999999;
        }
        
        /**
         * Clears the names and the per-payload state so that they are
         * looked up again for the next payload.
         */
        public void startNextPayloadName()
        {
            // Clearing m_channelNameBytes is what makes the next processPayload repeat the name
            // lookup and rewrite the ASCII header fields.
            m_channelNameBytes = null;
            m_previousRecordLength = null;
            m_gotFirstPacket = false;
            m_networkNameBytes = null;
            m_stationNameBytes = null;
            m_locationBytes = null;
        }
        
        public void processPayload( Payload inPayload, NPPacket inNPPacket )
        {
            if ( m_channelNameBytes == null )
            {
                try
                {
					// Names are looked up once per band, on the first payload after construction
					// or after startNextPayloadName. The network, station and location setters
					// must run before setChannelName, because setChannelName copies their current
					// bytes into the header cache.
					ChannelMapItem item = MiniSeedStreamer.this.getChannelMapItem( inNPPacket.getBandId() );
					MiniSeedStreamer.this.setNetworkName( item.getNetworkName() );
					MiniSeedStreamer.this.setStationName( item.getStationName() );
					MiniSeedStreamer.this.setLocation( item.getLocation() );
					setChannelName( item.getChannelName() );

                }
                catch ( IOException e )
                {
                    // On a failed lookup the error is logged and the request is ended without
                    // streaming the payload.
                    Log.error( this, 111, "Failed to get scn name, request aborted for: " + inNPPacket.getBandId().toString(), e );
                    MiniSeedStreamer.this.setDone(true);
                    return;
                }
            }
            
            // Only Steim payloads are accepted; any other Payload type fails this cast with a
            // ClassCastException.
            processSteimPayload( (AbstractSteimTimeSeriesPayload)inPayload );
        }

		private void setChannelName( String channelName )
		{
			// Exactly 3 bytes, space-padded; e.g. "hhz" becomes "HHZ".
			m_channelNameBytes = new byte[3];
			Arrays.fill(m_channelNameBytes, (byte) ' ');

			String seedChanName = makeUpperCaseAndRemoveNonPrintables( channelName );
			int strLen = Math.min( seedChanName.length(), 3 );
			System.arraycopy( seedChanName.getBytes(), 0, m_channelNameBytes, 0, strLen );
            initAsciiPartOfHeader();
		}
        
		private void processSteimPayload(
            AbstractSteimTimeSeriesPayload inSteimPayload )
        {
			RecordLength recordLen = calculateRecordLength(inSteimPayload);
			streamOutMiniSeed( inSteimPayload, recordLen );
		}


		private RecordLength calculateRecordLength(AbstractSteimTimeSeriesPayload inSteimPayload) 
		{
			// The 64 bytes cover the fixed header and blockette 1000, matching the data offset of
			// 64 set in initBinaryPartOfHeader.
			int recordLength = inSteimPayload.getSteimData().getLength()
					+ 64 /*sizeof (SeedDataRecordHeaderFixedSection) */;

		   // The rounding is only redone when the length changes; otherwise the previous
		   // RecordLength is reused.
		   if (m_previousRecordLength == null ||
			   m_previousRecordLength.getLength() != recordLength)
			{

				// Rounds up to the next power of two, never below 2^8 = 256. For example, 400 data
				// bytes + 64 = 464 gives exponent 9 and 512 bytes, so 48 bytes of padding follow
				// the data. 448 + 64 = 512 needs no padding.
				int recLenAsPowerOfTwo = 8;
				int recLenToNearestPwrOf2 = 1 << recLenAsPowerOfTwo;
				while (recLenToNearestPwrOf2 < recordLength)
				{
					recLenAsPowerOfTwo++;
					recLenToNearestPwrOf2 *= 2;
				}
			   
				m_previousRecordLength  = new RecordLength(
						recordLength, recLenAsPowerOfTwo,
						recLenToNearestPwrOf2);
			}
			
			return m_previousRecordLength;
		}


		/**
		 * Creates a MiniSeed header and writes in OutputStream with data
		 */
		private void streamOutMiniSeed(
			AbstractSteimTimeSeriesPayload inSteimPayload,
			RecordLength recordLength)
		{
			try {

				if (processFirstAndLastPackets(inSteimPayload, recordLength))
				{
					return;
				}
				else
				{
					//  The whole payload lies inside the requested time range
					streamOutToMiniSeed(
						inSteimPayload.getSampleRate(),
						recordLength,
						inSteimPayload.getSteimData(),
						inSteimPayload.getStartTime(),
						inSteimPayload.getNumSamples());
				}
			} catch (IOException e) {
				Log.error(
					this,
					1,
					"Request terminated due to exception",
					e);
				MiniSeedStreamer.this.setDone(true);
			}
		}

		private void streamOutToMiniSeed(
			SampleRate sampleRate,
			RecordLength recordLength,
			ByteArray timeSeriesData,
			long startTime,
			int numberOfSamples)
			throws IOException {
				// Counted before the header is written; isDone stops further payloads once 999,999
				// blocks have been counted.
				m_countBlocks++;

				writeHeader(outStream, sampleRate, numberOfSamples, startTime, recordLength.getAsPowerOfTwo());
			timeSeriesData.write(outStream);
			if (recordLength.getLength() != recordLength.getToNearestPowerOfTwo())
			{
				// Padding follows the data, so the total written is always 2^exponent bytes, as
				// byte 54 of the header declares.
				outStream.write(MAX_PADDING, 0, recordLength.getToNearestPowerOfTwo() - recordLength.getLength());
			}
		}

		private boolean processFirstAndLastPackets(
			AbstractSteimTimeSeriesPayload inSteimPayload,
			RecordLength recordLength) {
			// The first-packet check must come before the last-packet check. A payload spanning
			// both the start and end times then has both its start and its end trimmed.
			// m_gotFirstPacket keeps later payloads that also overlap the start time from being
			// trimmed again.
			if (!m_gotFirstPacket &&
				isFirstPacket(inSteimPayload.getStartTime(), inSteimPayload.getEndTime()))
			{
				processFirstPacket(inSteimPayload, recordLength);

				return true;
			}
			else if (isLastPacket(inSteimPayload.getStartTime(), inSteimPayload.getEndTime()))
			{
				processLastPacket(inSteimPayload, recordLength);			
				return true;
			}
			return false;
		}

		private void streamOutDataRecordToMiniSeed(
			AbstractSteimTimeSeriesPayload inSteimPayload,
			RecordLength recordLength,
			EncodeSteim encoder,
			long startTime)
			throws IOException {
				encoder.encodeFromInt();
			
			List dataRecords = encoder.getDataRecords();
			Iterator i = dataRecords.iterator();
			while (i.hasNext())
			{
				DataRecord aDataRecord = (DataRecord) i.next();
				SampleRate sampleRate = inSteimPayload.getSampleRate();
				streamOutToMiniSeed(
					sampleRate,
					recordLength,
					aDataRecord.getBytes(),
					startTime,
					aDataRecord.getNumberSamples());
				if (sampleRate.isDouble())
				{
					// Moves the start time on by the duration of the record just written, e.g. 412
					// samples at 100 samples/s adds 4,120,000,000 ns. In the double branch the
					// compound assignment converts the result back to long, truncating toward
					// zero.
					startTime +=
						(((long)aDataRecord.getNumberSamples()) * 1000000000l) / sampleRate.getSampleRateAsDouble();
				}
				else
				{
					startTime +=
						(((long)aDataRecord.getNumberSamples()) * 1000000000l) / sampleRate.getSampleRate();
				}
			}
		}

		private void processLastPacket(
			AbstractSteimTimeSeriesPayload inSteimPayload,
			RecordLength recordLength) 
		{
			try
			{
				int [] samples = inSteimPayload.getSamples();

				//  This truncates the end of the data array
				int newNumOfSamples =
					calculateIndexOfLastSampleInTimeRange(inSteimPayload);
				
				// A zero or negative count means no sample falls before the end time, so nothing
				// is written.
				if (newNumOfSamples <= 0) return;

				int[] newSamples = new int[newNumOfSamples];
				System.arraycopy(samples, 0, newSamples, 0, newNumOfSamples);

				EncodeSteim encoder =
					new EncodeSteim(newSamples, newNumOfSamples, recordLength.getLength());

				streamOutDataRecordToMiniSeed(
					inSteimPayload,
					recordLength,
					encoder,
					inSteimPayload.getStartTime());
			} catch (IOException e) {
				Log.error(
					this,
					3,
					"Request terminated due to exception",
					e);
				MiniSeedStreamer.this.setDone(true);			
			}
		}

		private void processFirstPacket(
			AbstractSteimTimeSeriesPayload inSteimPayload,
			RecordLength recordLength) 
		{
			try
			{
				int [] samples = inSteimPayload.getSamples();

				//  This truncates the beginning of the data array
				int indexOfFirstSampleInTimeRange =
					calculateIndexOfFirstSampleInTimeRange(inSteimPayload);

				//  This truncates the end of the data array
				int indexOfLastSampleInRange =
					calculateIndexOfLastSampleInTimeRange(inSteimPayload);
				
				//  Data may run out before the end of the time range.  Therefore set the index to the 
				//  end of the array
				if (indexOfLastSampleInRange > samples.length)
				{
					indexOfLastSampleInRange = samples.length;
				}
				int newNumOfSamples = indexOfLastSampleInRange - indexOfFirstSampleInTimeRange;
				
				if (newNumOfSamples <= 0) return;

				int[] newSamples = new int[newNumOfSamples];
				System.arraycopy(samples, indexOfFirstSampleInTimeRange, newSamples, 0, newNumOfSamples);

				EncodeSteim encoder =
					new EncodeSteim(newSamples, newNumOfSamples, recordLength.getLength());

				//  Time of the first kept sample
				SampleRate sampleRate = inSteimPayload.getSampleRate();
				long firstSampleTime = inSteimPayload.getStartTime();
				if (sampleRate.isDouble())
				{
					firstSampleTime +=
						(((long)indexOfFirstSampleInTimeRange) * 1000000000l) / sampleRate.getSampleRateAsDouble();
				}
				else
				{
					firstSampleTime +=
						(((long)indexOfFirstSampleInTimeRange) * 1000000000l) / sampleRate.getSampleRate();
				}

				streamOutDataRecordToMiniSeed(
					inSteimPayload,
					recordLength,
					encoder,
					firstSampleTime);

				// Only set after records were written. A payload with no samples in range returns
				// early, so the next payload overlapping the start time is treated as the first
				// again.
				m_gotFirstPacket = true;			
			} catch (IOException e) {
				Log.error(
					this,
					2,
					"Request terminated due to exception",
					e);
				MiniSeedStreamer.this.setDone(true);
			}
		}

		private int calculateIndexOfFirstSampleInTimeRange(
			AbstractSteimTimeSeriesPayload inSteimPayload ) 
		{
			long timeDifference =
				MiniSeedStreamer.this.getStartTime() - inSteimPayload.getStartTime();

			int index = 0;
			SampleRate sampleRate = inSteimPayload.getSampleRate();
			if (sampleRate.isDouble())
			{
				// Index = elapsed nanoseconds times samples per second divided by 10^9, truncated
				// toward zero. For example, 250,000,000 ns at 100 samples/s gives index 25.
				index = (int) ((timeDifference * sampleRate.getSampleRateAsDouble() / 1000000000.0d));
			}
			else
			{
				index = (int) ((timeDifference * sampleRate.getSampleRate() / 1000000000l));
			}
			return index;
		}

		private int calculateIndexOfLastSampleInTimeRange(
			AbstractSteimTimeSeriesPayload inSteimPayload ) 
		{
			long timeDifference =
				MiniSeedStreamer.this.getEndTime() - inSteimPayload.getStartTime();

			int index = 0;
			SampleRate sampleRate = inSteimPayload.getSampleRate();
			if (sampleRate.isDouble())
			{
				index = (int) ((timeDifference * sampleRate.getSampleRateAsDouble() / 1000000000.0d));
			}
			else
			{
				index = (int) ((timeDifference * sampleRate.getSampleRate() / 1000000000l));
			}
			return index;
		}


		private boolean isFirstPacket(
			long payloadStartTime,
			long payloadEndTime)
		{
			
			// Both bounds are inclusive, so a payload ending exactly at the requested start time
			// still counts as the first packet.
			if (payloadStartTime <= MiniSeedStreamer.this.getStartTime() &&
				payloadEndTime >= MiniSeedStreamer.this.getStartTime())
			{
				return true;
			}
			return false;
		}

		private boolean isLastPacket(
			long payloadStartTime,
			long payloadEndTime)
		{
			if (payloadStartTime <= MiniSeedStreamer.this.getEndTime() &&
				payloadEndTime >= MiniSeedStreamer.this.getEndTime())
			{
				return true;
			}
			return false;
		}

		/**
		 * Write the header section.
		 * @param startTimeInNanos  Nanoseconds into the epoch.
		 */
		private void writeHeader(
			final OutputStream inStream,
			final SampleRate sampleRate,
			final int numSamples,
			final long startTimeInNanos,
			final int recordLengthAsPowerOfTwo)
			throws IOException
		{
            updateAsciiPartOfHeader();
 
            updateBinaryPartOfHeader(sampleRate, numSamples, startTimeInNanos, recordLengthAsPowerOfTwo);

			inStream.write(m_headerCache);
		}


        private void initAsciiPartOfHeader()
        {
            writeStationNameInHeader( );
            writeLocationInHeader( );
            writeNetworkNameInHeader( );
        }

        private void initSequenceNumberAndControlCodes()
        {
            //  Init the Sequence Number section
            //  Sequence numbers are in ascii format
            final byte startSequenceNumber = '0';
            for ( int i = 0 ; i < 6 ; i++ )
            {
                m_headerCache[ i ] = startSequenceNumber;
            }
            
            //  Init the Data Header/Quality Indicator (D) and 1 byte Reserved Field (' ') [byte 6-7]
            m_headerCache[6] = 'D';
            m_headerCache[7] = ' ';
        }

        private void writeNetworkNameInHeader()
        {
            //  Write the Network Code Identifier [byte 18-19]
            System.arraycopy(m_networkNameBytes, 0, m_headerCache, 18, 2);
        }
        
        private void writeChannelNameInHeader()
        {
           //  Write the Channel Identifier [byte 15-17]
            System.arraycopy(m_channelNameBytes, 0, m_headerCache, 15, 3);
        }
        
        private void writeStationNameInHeader( )
        {
            //  Write the station Identifier [byte 8-12]
           System.arraycopy(m_stationNameBytes, 0, m_headerCache, 8, 5);
        }
        
        private void writeLocationInHeader()
        {
            //  Write the Location name [byte 13-14]
            System.arraycopy(m_locationBytes, 0, m_headerCache, 13, 2);
        }
        

        private void updateAsciiPartOfHeader()
       {
            writeChannelNameInHeader();
           
            //  Update the Sequence Number [byte 0-5] 
            //  Code assumes sequence numbers start from at least '0'
            //  Loop through 1 byte at a time from the least significant digit
            for ( int i = 5 ; i >= 0 ; i-- )
            {
                m_headerCache[ i ]++;
            
                //  Check if the digit is not a number
                if ( m_headerCache[i] > '9' )
                {
                    //  Reset the digit to '0'
                    m_headerCache[i] = '0';
                }
                else
                    // If the digit is a number, exit
                    break;
            }
            
        }

		private void initBinaryPartOfHeader() {
			//  Default sample rate multiplier [byte 34-35]
			BigEndian.writeShort(m_headerCache, 34, (short)1);

			//  Init the flags [byte 36-38]
			m_headerCache[36] = (byte) 0x00;
			m_headerCache[37] = (byte) 0x00;
			m_headerCache[38] = (byte) 0x00;
			
			//  One blockette follows [byte 39]
			m_headerCache[39] = (byte) 0x01;

            //  Init the time correction [byte 40-43]
            BigEndian.writeInt(m_headerCache, 40, 0);

            //  The data starts at byte 64 [byte 44-45]
            BigEndian.writeShort(m_headerCache, 44, (short)64);
            
            //  The first blockette starts at byte 48 [byte 46-47]
            BigEndian.writeShort(m_headerCache, 46, (short)48 );
            
            //  Set the blockette to a Type of 1000 [byte 48-49]
            BigEndian.writeShort(m_headerCache, 48, (short)1000);
            
            //  Set next blockette to zero to indicate no more blocks (steim compression) [byte 50-51]
            BigEndian.writeShort(m_headerCache, 50, (short)0 );
            
            //  Init the encoding format to Steim 2 [byte 52]
            m_headerCache[52] = 10;
            
            //  Init the byte order to BIG ENDIAN [Byte 53]
            m_headerCache[53] = 1;
            
            //  This section should always be 0 (from Blockette 1000 documentation) [Byte 55]
            m_headerCache[55] = 0;
		}
        
        /**
         * Byte 54 holds the exponent, e.g. 9 for a 512-byte record.
         */
        private void updateBinaryPartOfHeader(SampleRate sampleRate, int numSamples, long startTimeInNanos, int recordLengthAsPowerOfTwo) {
			//  Set the start time to specified time of the first data sample [Byte 20-29]
			writeTimeInBinary( m_headerCache,
		                           20,
		                           startTimeInNanos);

			//  Write the number of samples for this block [byte 30-31]
			BigEndian.writeShort(m_headerCache, 30, (short)numSamples);

			//  Calculate the sample rate factor [byte 32-33]
            BigEndian.writeShort(
                m_headerCache,
                32,
                (short)sampleRate.getFactor());
            
            //  Calculate the sampling multiplier [byte 34-35]
            BigEndian.writeShort(
                m_headerCache,
                34,
                (short)sampleRate.getMultiplier());

            //  Data record length as a power of two [Byte 54]
            m_headerCache[54] = (byte)( recordLengthAsPowerOfTwo );
        }


		/**
		 * Writes the time into the buffer at the specified offset represented in
		 * SEED binary form. Blocks are expected to arrive in ascending time
		 * order, so once one full conversion from an epoch time has been done,
		 * later times are computed incrementally from the difference to the
		 * previous time. The full conversion is done again when there is no
		 * previous time, when the time goes backwards or when the difference
		 * is too large.
		 * @param buffer The buffer into which the bytes will be written.
		 * @param offset The offset at which to write.
		 * @param dataStartTimeNanos Number of nanoseconds past the epoch.
		 */
		private void writeTimeInBinary(
			byte[] buffer,
			int offset,
			long dataStartTimeNanos )
		{
				// Converts nanoseconds to ten-thousandths of a second (tenths of a millisecond),
				// the unit of the SEED time field, e.g. 1,500,000,000 ns becomes 15,000.
				// m_lastTenthsOfMillis starts at -1, so the first call always takes the full
				// calendar conversion below.
				long dataStartTimeTenthsOfMillis = dataStartTimeNanos/100000;
				long differenceTenthsOfMillis = (dataStartTimeTenthsOfMillis -
				m_lastTenthsOfMillis);
				// The incremental path is only taken when time moves forward and the new
				// day-of-year stays at most 364. Every year has at least 365 days, so m_year can
				// be left unchanged here. With a zero or positive difference and m_day of at least
				// 1, the lower bound always holds.
				if (differenceTenthsOfMillis >= 0 &&
					m_lastTenthsOfMillis != -1 &&
					differenceTenthsOfMillis >= (1 - m_day) * TENTHS_OF_MILLIS_PER_DAY &&
					differenceTenthsOfMillis <= (363 - m_day) * TENTHS_OF_MILLIS_PER_DAY)
				{
					//  Difference in time since last sample; add it to the previous time.
					differenceTenthsOfMillis += m_tenthsOfMillis;
					m_tenthsOfMillis = (int)(differenceTenthsOfMillis
						% TENTHS_OF_MILLIS_PER_SECOND);
					differenceTenthsOfMillis /= TENTHS_OF_MILLIS_PER_SECOND;
					differenceTenthsOfMillis += m_second;
					m_second =  (int)(differenceTenthsOfMillis
						% SECS_PER_MIN);
					differenceTenthsOfMillis /= SECS_PER_MIN;
					differenceTenthsOfMillis += m_minute;
					m_minute =  (int)(differenceTenthsOfMillis
						% MINS_PER_HOUR);
					differenceTenthsOfMillis /= MINS_PER_HOUR;
					differenceTenthsOfMillis += m_hour;
					m_hour =  (int)(differenceTenthsOfMillis
						% HOURS_PER_DAY);
					differenceTenthsOfMillis /= HOURS_PER_DAY;
					differenceTenthsOfMillis += m_day;
					m_day = (int)differenceTenthsOfMillis;
				}
				else /* Too much of a change in time to just add to what we have. */
				{
					// Calendar works in milliseconds, so the last decimal digit is dropped here
					// and m_tenthsOfMillis is recomputed from the nanoseconds instead. The
					// calendar is in GMT, so header times are UTC.
					m_calendar.setTimeInMillis(dataStartTimeTenthsOfMillis/10);
					m_year = (short) m_calendar.get( Calendar.YEAR );
					m_day = (short) m_calendar.get( Calendar.DAY_OF_YEAR );
					m_hour = m_calendar.get( Calendar.HOUR_OF_DAY );
					m_minute = m_calendar.get( Calendar.MINUTE );
					m_second = m_calendar.get( Calendar.SECOND );
					m_tenthsOfMillis = (int)( (dataStartTimeNanos % 1000000000)/100000 );
				}
				  //  Write the current day and time to the SEED Header
				  BigEndian.writeShort( buffer, offset, (short)m_year );  //  Year [byte 20-21]
				  offset += 2;
				  BigEndian.writeShort( buffer, offset, (short)m_day ); //  Day [byte 22-23]
				  offset += 2;
				  buffer[offset++] = (byte) m_hour; //  Hour [byte 24]
				  buffer[offset++] = (byte) m_minute; //  Minutes [byte 25]
				  buffer[offset++] = (byte) m_second; //  Seconds [byte 26]

				  buffer[offset++] = (byte) 0x00; //  Unused [byte 27]
				  BigEndian.writeShort( buffer,
					  offset, /* Ten-thousandths of a second. */
					  (short)m_tenthsOfMillis );

				  // Remembered so that the next call can measure its difference from this time.
				  m_lastTenthsOfMillis = dataStartTimeTenthsOfMillis;
		}
	}
	
    /**
     * Holds the data length in bytes, its power-of-two rounding, and that rounding's exponent, so
     * that toNearestPowerOfTwo = 2^asPowerOfTwo.
     */
    private class RecordLength
    {
        private int m_length;
        private int m_asPowerOfTwo = 0;
        private int m_toNearestPowerOfTwo = 0;
        
        public RecordLength(
            int length,
            int asPowerOfTwo,
            int toNearestPowerOfTwo )
        {
            setLength(length);
            setAsPowerOfTwo(asPowerOfTwo);
            setToNearestPowerOfTwo(toNearestPowerOfTwo);
        }
        
        /**
         * @return Returns the asPowerOfTwo.
         */
        public int getAsPowerOfTwo()
        {
            return m_asPowerOfTwo;
        }
        /**
         * @return Returns the length.
         */
        public int getLength()
        {
            return m_length;
        }
        /**
         * @return Returns the toNearestPowerOfTwo.
         */
        public int getToNearestPowerOfTwo()
        {
            return m_toNearestPowerOfTwo;
        }
        /**
         * @param asPowerOfTwo The asPowerOfTwo to set.
         */
        private void setAsPowerOfTwo( int asPowerOfTwo )
        {
            this.m_asPowerOfTwo = asPowerOfTwo;
        }
        /**
         * @param length The length to set.
         */
        private void setLength( int length )
        {
            this.m_length = length;
        }
        /**
         * @param toNearestPowerOfTwo The toNearestPowerOfTwo to set.
         */
        private void setToNearestPowerOfTwo( int toNearestPowerOfTwo )
        {
            this.m_toNearestPowerOfTwo = toNearestPowerOfTwo;
        }
    }
}
