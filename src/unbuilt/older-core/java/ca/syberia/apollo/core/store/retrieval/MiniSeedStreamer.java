package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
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
 * Converts from Apollo miniSeed Steim time series packets (with 1 payload) to
 * MiniSEED data records of the standard format with the header + data, where
 * the record is padded up to the next power of two in size.
 */
public class MiniSeedStreamer extends RetrievalStreamer
	implements SeedConstants {
	
	private static final long NANOSECONDS_TO_ROUND = 500000;
	
	/**
	 * To pad a miniSEED data record if a record length other
	 * than the size of the header + compressed packet is desired.  
	 * Initialize it to the largest size i.e., 2^12  bytes for the
	 * Apollo MiniSEED format.
	 */
	static final byte[] MAX_PADDING = new byte[4096];
	
	/** 
	 * This is the SEED 2 char network name in bytes, should not contain 
	 * blank spaces, slashes, or any special characters. 
	 */
	byte[] m_networkNameBytes;

	/** 
	 * This is the name of the station;  contains 5 bytes.
	 */
	byte[] m_stationNameBytes;

	/** 
	 * In Syberia scn format i.e., "ANT", "BNZ", etc.
	 * The key is a scn; the value is the mapping to a SEED channel name.
	 */
	Map m_channelNames = new HashMap();
	
	private long m_startTime;
	private long m_endTime;
	
	/**
	 * Cache the BandId -> Channel name mapping to avoid 
	 * repeated calls to the getTimeSeriesChannelFromBandId
	 * function.
	 */
	private final HashMap m_channelMapItemsCache = new HashMap();

	/**
	 * Constructor - add the payload handler.
	 * 
	 */
	public MiniSeedStreamer() {
		addPayloadHandler(new MiniSeedPayloadHandler());
	}

	/**
	 * Constructor - initialize the instance
	 * attributes, and add the payload handler.
	 * 
	 * @param pNetworkName - String - the SEED network name
	 * @param pStationName -  String - the SEED station name
	 * @param pChannelNames - Map - the channel names
	 * 						- the keys are the Syberia scn names
	 * 						- the values are the SEED channel names
	 */
	public MiniSeedStreamer(String pNetworkName, String pStationName,
		Map pChannelNames) {

		setNetworkName(pNetworkName);
		setStationName(pStationName);
		setChannelNames(pChannelNames);

		addPayloadHandler(new MiniSeedPayloadHandler());
	}

	/**
	 * Set/initialize the core data for this miniseed streamer.
	 * 
	 * @param pSettings
	 */
	protected void setSettings(RetrievalSettings pSettings) {
		setNetworkName(pSettings.getNetworkName());
		setStationName(pSettings.getStationName());
		setChannelNames(pSettings.getChannelNames());
		setStartTime(pSettings.getStartTime());
		setEndTime(pSettings.getEndTime());
		setScnTable(pSettings.getScnTable());
	}
	
	/**
	 * This resolves a band to its channel map entry through metadata and the SCN table. Only
	 * successful lookups are cached; a failure throws and is tried again on the next call.
	 */
	protected ChannelMapItem getChannelMapItem(BandId pBandId) throws IOException {
		// look-up the cache
		ChannelMapItem channelMapItem = (ChannelMapItem) m_channelMapItemsCache.get(pBandId);
		
		if(channelMapItem != null) {
			// return the cached item
			return channelMapItem;
		}
		
		String channelName = null;
		try {
			channelName = getTimeSeriesChannelFromBandId(pBandId);
		} catch (SchemaException e) {
			throw new IOException("Schema Exception, error: " + e.getMessage());
		}
		
		channelMapItem = getChannelMapItem(channelName);
		if (channelMapItem == null) { 
			throw new IOException("Unable to retrieve network name from map for channel: " + channelName);
		}
		
		// cache mapping from bandId -> channel level
		m_channelMapItemsCache.put(pBandId, channelMapItem);
		
		return channelMapItem;
	}
	
	protected String getNetworkNameFromMap(BandId pBandId) throws IOException {
		ChannelMapItem channelMapItem = getChannelMapItem(pBandId);
		
		return channelMapItem.getNetworkName();
	}

	private String getTimeSeriesChannelFromBandId(BandId pBandId) throws SchemaException {
		GlobalMetadata globalMetadata = ApolloServiceLocator.getServiceLocator().getMetadata();
		InstrumentId instrumentId = pBandId.getDataSource();
		InstrumentMetadata instrumentMetadata = globalMetadata.getInstrumentMetadata(instrumentId);
		BandId metaBandId = InstrumentMetadataImpl.getMetadataBandId(pBandId);
		TriplesBundle allBandTriples = instrumentMetadata.getMostRecentMetadata(metaBandId);
		TriplesBundle channelBandTriples = allBandTriples.getWithPredicateObject(PredefinedTokens.NMX_TERMS_BAND, pBandId.toField());
		// Exactly one channel triple must reference the band. Zero or several raise
		// SchemaException, which getChannelMapItem rethrows as IOException.
		if (channelBandTriples.size() != 1) {
			throw new SchemaException("BandId " + pBandId.toString() + " should only have 1 channel; it has " + channelBandTriples.size() + " channels.");
		}
		Triple triple = (Triple) channelBandTriples.getTriples().iterator().next();
		String channelName = triple.getSubject();
		return channelName;
	}
	
	protected String getChannelNameFromMap(BandId pBandId) throws IOException {
		ChannelMapItem channelMapItem = getChannelMapItem(pBandId);
		return channelMapItem.getChannelName();
	}
	
	protected String getStationNameFromMap(BandId pBandId) throws IOException {
		ChannelMapItem channelMapItem = getChannelMapItem(pBandId);
		return channelMapItem.getStationName();
	}
	
	private ChannelMapItem getChannelMapItem(String pChannelName) {
		NmxField chan = new NmxString(pChannelName);
		ChannelMapItem item = getScnTable().get(chan);
		return item;
	}

	/**
	 * Specify the SEED network name.
	 * 
	 * @param pNetworkName - String - the required SEED network name
	 */
	public void setNetworkName(String pNetworkName) {
		// The result is always two bytes: shorter names are padded with spaces and longer ones
		// cut. For example, "n-z1" becomes "NZ1" and then "NZ", and null gives two spaces.
		m_networkNameBytes = new byte[2];
		Arrays.fill(m_networkNameBytes, (byte) ' ');
		String seedNetworkName = makeUpperCaseAndRemoveNonPrintables(pNetworkName);
		int strLen = Math.min(seedNetworkName.length(), 2);
		System.arraycopy(
			seedNetworkName.getBytes(),
			0,
			m_networkNameBytes,
			0,
			strLen);
	}

	/**
	 * Specify the SEED station name.
	 * 
	 * @param pStationName - String - the required SEED station name
	 */
	public void setStationName(String pStationName) {
		// The result is always five bytes, space-padded or truncated like the network name.
		m_stationNameBytes = new byte[5];
		Arrays.fill(m_stationNameBytes, (byte) ' ');
		String seedStationName = makeUpperCaseAndRemoveNonPrintables(pStationName);
		int strLen = Math.min(seedStationName.length(), 5);
		System.arraycopy(
			seedStationName.getBytes(),
			0,
			m_stationNameBytes,
			0,
			strLen);
	}

	/**
	 * Specify the SEED channel names
	 * 
	 * @param pChannels - the channel names;  generally obtained
	 * from metadata.
	 */
	public void setChannelNames(Map pChannels) {
		m_channelNames = pChannels;
	}

	/**
	 * Basis: Every packet should have only 1 payload, 
	 * since miniSEED doesn't handle bursting.
	 */
	public void processPacket(NPPacket pPacket) {
		// Packets without payloads are ignored. A single payload goes straight to the handler;
		// several are passed in order until the handler reports done.
		if(pPacket.getPayloads() != null) {
			keepUIAlive();
			processFirstPacket(pPacket);
			if (pPacket.getPayloads().size() == 1) { // expected
				if (!m_defaultPayloadHandler.isDone()) {
					m_defaultPayloadHandler.processPayload(
						(Payload) pPacket.getPayloads().get(0), pPacket);
				}
			} else if (pPacket.getPayloads().size() > 1) { // unexpected
				for (Iterator payloadIterator = pPacket.getPayloads().iterator(); payloadIterator.hasNext();) {
					Payload payload = (Payload) payloadIterator.next();
					if (m_defaultPayloadHandler != null && !m_defaultPayloadHandler.isDone()) {
						m_defaultPayloadHandler.processPayload(payload, pPacket);
					}
				}
			}

		} 
	}

	/**
	 * Transforms the string to upper case, and removes all characters
	 * except A-Z, 0-9.
	 * Actually, this is a utility and can be moved to a static class.
	 * 
	 * @param pString
	 * @return String
	 */
	public static String makeUpperCaseAndRemoveNonPrintables(String pString) {
		if(pString == null) {
			return "";
		}
		// Characters outside A-Z and 0-9 are dropped after upper-casing, so spaces and accented
		// letters disappear: "ab c-1" becomes "ABC1".
		StringBuffer upperCase = new StringBuffer(pString.toUpperCase());
		for (int i=0; i < upperCase.length(); i++) {
			char current = upperCase.charAt(i);
			if (((current < 'A') || (current > 'Z')) && ((current < '0') || (current > '9'))) {
				upperCase = upperCase.deleteCharAt(i) ;
				// re-check the character that moved into this position
				i--;
			}
		}
		return upperCase.toString();
	}
	
	long getEndTime() {
		return m_endTime;
	}

	public void setEndTime(long endTime) {
		m_endTime = endTime;
	}
	
	long getStartTime() {
		return m_startTime;
	}

	public void setStartTime(long startTime) {
		m_startTime = startTime;
	}

	/**
	 * A payload handler for the miniSEED (Steim compressed)
	 * payload:  transform to the seed volume/record format.
	 */
	private class MiniSeedPayloadHandler extends PayloadHandler {

		/** 
		 * In Syberia scn format i.e., "ANT", "BNZ", etc.
		 */
		private byte[] m_channelNameBytes = null;
		
		private int m_countBlocks = 0;
		
		/**
		 * GMT makes the broken-down time fields UTC, whatever the default time zone is.
		 */
		private final Calendar m_calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		private RecordLength m_previousRecordLength;

		private static final int TENTHS_OF_MILLIS_PER_SECOND = 10000;
		private static final int TENTHS_OF_MILLIS_PER_MINUTE = 60 * TENTHS_OF_MILLIS_PER_SECOND;
		private static final int TENTHS_OF_MILLIS_PER_HOUR = 60 * TENTHS_OF_MILLIS_PER_MINUTE;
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
		private static final long TENTHS_OF_MILLIS_PER_DAY = TENTHS_OF_MILLIS_PER_HOUR * HOURS_PER_DAY;
		private boolean m_gotFirstPacket = false;
		private final byte[] m_headerCache = new byte[64];

		public MiniSeedPayloadHandler() {
			initBinaryPartOfHeader();
			initSequenceNumberAndControlCodes();
			
		}

		/**
		 * The handler does not need to know the name of all the
		 * payloads, thus return null.
		 */
		public Token[] getBandNames() {
			return null;
		}

		/**
		 * Just never stop until the packets run out, by sending a big number.
		 * Arbitrarily select a big number;  if this exceeds the number of blocks
		 * received from a packet, don't stop!
		 */
		public boolean isDone() {
			// 999999 is also the largest value the six-digit sequence number can hold.
			return (m_countBlocks >= 999999);
		}

		/**
		 * Resets the per-band state before the next payload name.
		 */
		public void startNextPayloadName() {
			// This clears the per-band state so the next processPayload looks up the names again.
			// The header's network and station bytes stay as they are until that lookup rewrites
			// them.
			m_channelNameBytes = null;
			m_previousRecordLength = null;
			m_gotFirstPacket = false;
			MiniSeedStreamer.this.m_networkNameBytes = null;
			MiniSeedStreamer.this.m_stationNameBytes = null;

		}

		public void processPayload(Payload pPayload, NPPacket pPacket) {
			
			// If the lookup fails, m_channelNameBytes stays null, so the next payload tries the
			// lookup again.
			if (m_channelNameBytes == null) {
				try {
					ChannelMapItem channelMapItem = MiniSeedStreamer.this.getChannelMapItem(pPacket.getBandId());
					// Network and station must be set before setChannelName. setChannelName calls
					// initAsciiPartOfHeader, which copies both arrays into the header, and after
					// startNextPayloadName both arrays are null until they are set here.
					MiniSeedStreamer.this.setNetworkName(channelMapItem.getNetworkName());
					MiniSeedStreamer.this.setStationName(channelMapItem.getStationName());
				    setChannelName(channelMapItem.getChannelName());
				} catch (IOException e) {
					Log.error(this, 111, "Failed to get scn name, request aborted for: " + pPacket.getBandId().toString(), e);
					return;
				}
			}
			
			processSteimPayload((AbstractSteimTimeSeriesPayload) pPayload);
		}

		private void setChannelName(String pChannelName) {
			// The result is always three bytes, space-padded or truncated like the network name.
			m_channelNameBytes = new byte[3];
			Arrays.fill(m_channelNameBytes, (byte) ' ');
			String seedChanName = makeUpperCaseAndRemoveNonPrintables(pChannelName);
			int strLen = Math.min(seedChanName.length(), 3);
			System.arraycopy(
				seedChanName.getBytes(),
				0,
				m_channelNameBytes,
				0,
				strLen);
			initAsciiPartOfHeader();
		}

		private void processSteimPayload(AbstractSteimTimeSeriesPayload pPayload) {
			RecordLength recordLen = calculateRecordLength(pPayload);
			
			streamOutMiniSeed(pPayload,recordLen);
			
		}

		/**
		 * Record size is the Steim data plus the 64-byte header, rounded up to a power of two. A
		 * new RecordLength is built only when that unpadded size changes, so payloads of equal
		 * size share one instance.
		 */
		private RecordLength calculateRecordLength(AbstractSteimTimeSeriesPayload pPayload) {
			// add 64 for the header
			int recordLength = pPayload.getSteimData().getLength() + 64;
			if(m_previousRecordLength==null || (m_previousRecordLength.getLength() != recordLength)){
				// The search starts at 2^8 = 256 and doubles until the size fits. For example, 500
				// data bytes + 64 = 564 gives exponent 10, size 1024 and 460 bytes of padding. 448
				// + 64 = 512 gives exponent 9 and no padding. Anything up to 256 gives exponent 8.
				int recLenAsPowerOfTwo = 8;
				int recLenToNearestPwrOf2 = 256;
				while(recLenToNearestPwrOf2 < recordLength)
				{
					recLenAsPowerOfTwo++;
					recLenToNearestPwrOf2 *=2;
				}
				
				m_previousRecordLength = new RecordLength(recordLength,recLenAsPowerOfTwo,recLenToNearestPwrOf2);
			}
			return m_previousRecordLength;
		}

		private void streamOutMiniSeed(AbstractSteimTimeSeriesPayload pPayload, RecordLength recordLength) {

			try {
				if(processFirstAndLastPackets(pPayload, recordLength)){
					return;
				}
				streamOutToMiniSeed(pPayload.getSampleRate(), recordLength, pPayload.getSteimData(), pPayload.getStartTime(), pPayload.getNumSamples());
				
			} catch (IOException e) {
				Log.error(this, 1, "Request terminated due to exception", e);
				MiniSeedStreamer.this.setDone(true);
			}
		}

		private void streamOutToMiniSeed(SampleRate pSampleRate, RecordLength recordLength, ByteArray pTimeSeriesData, long pStartTime, int pNumberOfSamples) throws IOException {
			m_countBlocks++;
			writeHeader(outStream, pSampleRate, pNumberOfSamples, pStartTime, recordLength.getAsPowerOfTwo());
			pTimeSeriesData.write(outStream);
			// The gap up to the power-of-two size is filled with zero bytes from MAX_PADDING,
			// which holds 4096 bytes, so each record ends at 2^exponent bytes.
			if(recordLength.getLength() != recordLength.getToNearestPowerOfTwo())
				outStream.write(MAX_PADDING, 0, recordLength.getToNearestPowerOfTwo() - recordLength.getLength());
		}

		private boolean processFirstAndLastPackets(AbstractSteimTimeSeriesPayload pPayload, RecordLength recordLength) {
			// A packet that spans the requested start is trimmed at both ends, and this happens
			// only once per band. A packet that spans the requested end is trimmed at the end
			// only. In both cases the samples are re-encoded and true is returned. Packets wholly
			// inside the range keep their Steim data unchanged.
			if(!m_gotFirstPacket && isFirstPacket(pPayload.getStartTime(), pPayload.getEndTime())){
				processFirstPacket(pPayload, recordLength);
				return true;
			} else if(isLastPacket(pPayload.getStartTime(), pPayload.getEndTime())){
				processLastPacket(pPayload, recordLength);
				return true;
			}
			return false;
		}


		/**
		 * The encoder splits the samples into data records. Each record gets its own header, and
		 * the start time advances by that record's sample count.
		 */
		private void streamOutDataRecordToMiniSeed(AbstractSteimTimeSeriesPayload pPayload, RecordLength recordLength, EncodeSteim pEncoder, long pStartTime) throws IOException {
			pEncoder.encodeFromInt();
			List dataRecords = pEncoder.getDataRecords();
			Iterator i = dataRecords.iterator();
			while(i.hasNext()){
				DataRecord aDataRecord = (DataRecord)i.next();
				SampleRate sampleRate = pPayload.getSampleRate();
				streamOutToMiniSeed(sampleRate, recordLength, aDataRecord.getBytes(), pStartTime, aDataRecord.getNumberSamples());
				if(sampleRate.isDouble()){
					pStartTime = (long)(pStartTime + ((aDataRecord.getNumberSamples()* 1000000000L)/sampleRate.getSampleRateAsDouble()));
				} else {
					pStartTime = pStartTime + ((aDataRecord.getNumberSamples()* 1000000000L)/sampleRate.getSampleRate());
				}
			}
		}

		private void processLastPacket(AbstractSteimTimeSeriesPayload pPayload, RecordLength recordLength) {
			try {
				int[] samples = pPayload.getSamples();
				int newNumOfSamples = calculateIndexOfLastSampleInTimeRange(pPayload);
				if(newNumOfSamples <= 0){
					return;
				}
				int[] newSamples = new int[newNumOfSamples];
				System.arraycopy(samples, 0, newSamples, 0, newNumOfSamples);
				EncodeSteim encoder = new EncodeSteim(newSamples, newNumOfSamples, recordLength.getLength());
				streamOutDataRecordToMiniSeed(pPayload, recordLength, encoder, pPayload.getStartTime());
			} catch (IOException e) {
				Log.error(this, 3, "Request terminated due to exception", e);
				MiniSeedStreamer.this.setDone(true);
			}
		}

		private void processFirstPacket(AbstractSteimTimeSeriesPayload pPayload, RecordLength recordLength) {
			try {
				int[] samples = pPayload.getSamples();
				// Sample indices truncate toward zero. For example, a payload starting at 10.0 s
				// with a requested start of 10.255 s at 100 Hz gives index 25.
				int indexOfFirstSampleInTimeRange = calculateIndexOfFirstSampleInTimeRange(pPayload);
				int indexOfLastSampleInRange = calculateIndexOfLastSampleInTimeRange(pPayload);
				// Note: indexOfLastSampleInRange is the upper index of a non-inclusive range of objects for array slicing.
				if(indexOfLastSampleInRange > samples.length){
					indexOfLastSampleInRange = samples.length;
				}
				int newNumOfSamples = indexOfLastSampleInRange-indexOfFirstSampleInTimeRange;
				if(newNumOfSamples <= 0){
					return;
				}
				int[] newSamples = new int[newNumOfSamples];
				System.arraycopy(samples, indexOfFirstSampleInTimeRange, newSamples, 0, newNumOfSamples);
				EncodeSteim encoder = new EncodeSteim(newSamples, newNumOfSamples, recordLength.getLength());
				// The first record is stamped with the time of the first kept sample.
				SampleRate sampleRate = pPayload.getSampleRate();
				long firstSampleTime = pPayload.getStartTime();
				if(sampleRate.isDouble()){
					firstSampleTime = (long)(firstSampleTime + ((indexOfFirstSampleInTimeRange * 1000000000L)/sampleRate.getSampleRateAsDouble()));
				} else {
					firstSampleTime = firstSampleTime + ((indexOfFirstSampleInTimeRange * 1000000000L)/sampleRate.getSampleRate());
				}
				streamOutDataRecordToMiniSeed(pPayload, recordLength, encoder, firstSampleTime);
				// This flag is set only after records have been written. If no sample falls in
				// range, the next packet that spans the start is treated as the first packet
				// again.
				m_gotFirstPacket = true;
			} catch (IOException e) {
				Log.error(this, 2, "Request terminated due to exception", e);
				MiniSeedStreamer.this.setDone(true);
			}
		}
		
		private int calculateIndexOfFirstSampleInTimeRange(AbstractSteimTimeSeriesPayload pPayload) {
			long timeDifference = MiniSeedStreamer.this.getStartTime() - pPayload.getStartTime();
			SampleRate sampleRate = pPayload.getSampleRate();
			if(sampleRate.isDouble()){
				return (int)(((timeDifference * sampleRate.getSampleRateAsDouble()))/ 1E09);
			}
			return (int)(((timeDifference * sampleRate.getSampleRate()))/ 1000000000L);
		}

		private int calculateIndexOfLastSampleInTimeRange(AbstractSteimTimeSeriesPayload pPayload) {
			long timeDifference = MiniSeedStreamer.this.getEndTime() - pPayload.getStartTime();
			SampleRate sampleRate = pPayload.getSampleRate();
			if(sampleRate.isDouble()){
				return (int)((timeDifference * sampleRate.getSampleRateAsDouble())/ 1E09);
			}
			return (int)((timeDifference * sampleRate.getSampleRate())/ 1000000000L);
		}


		private boolean isFirstPacket(long pPayloadStartTime, long pPayloadEndTime) {
			if(pPayloadStartTime<=MiniSeedStreamer.this.getStartTime() && pPayloadEndTime>=MiniSeedStreamer.this.getStartTime()){
				return true;
			}
			return false;
		}

		private boolean isLastPacket(long pPayloadStartTime, long pPayloadEndTime) {
			if(pPayloadStartTime<=MiniSeedStreamer.this.getEndTime() && pPayloadEndTime>=MiniSeedStreamer.this.getEndTime()){
				return true;
			}
			return false;
		}

		private void writeHeader(OutputStream pStream, SampleRate pSampleRate, int pNumSamples, long pStartTimeInNanos, int recordLengthAsPowerOfTwo) throws IOException {
			updateAsciiPartOfHeader();
			updateBinaryPartOfHeader(pSampleRate, pNumSamples, pStartTimeInNanos, recordLengthAsPowerOfTwo);
			pStream.write(m_headerCache);
		}

		/**
		 * Station goes at offsets 8-12, a blank location at 13-14 and network at 18-19. The
		 * channel at 15-17 is rewritten for every record.
		 */
		private void initAsciiPartOfHeader() {

			writeStationNameInHeader();
			// blank location code
			m_headerCache[13] = ' ';
			m_headerCache[14] = ' ';
			writeNetworkNameInHeader();

		}

		/**
		 * The sequence number starts as "000000", followed by the 'D' quality indicator at offset
		 * 6 and a space at 7.
		 */
		private void initSequenceNumberAndControlCodes() {
			for (int i = 0; i < 6; i++) {
				m_headerCache[i] = '0';
			}
			// data header/quality indicator
			m_headerCache[6] = 'D';
			m_headerCache[7] = ' ';
		}

		private void writeNetworkNameInHeader() {
			System.arraycopy(
				m_networkNameBytes,
				0,
				m_headerCache,
				18,
				m_networkNameBytes.length);

		}

		private void writeChannelNameInHeader() {
			System.arraycopy(
				m_channelNameBytes,
				0,
				m_headerCache,
				15,
				m_channelNameBytes.length);

		}

		private void writeStationNameInHeader() {
			System.arraycopy(
				m_stationNameBytes,
				0,
				m_headerCache,
				8,
				m_stationNameBytes.length);

		}

		private void updateAsciiPartOfHeader() {
			writeChannelNameInHeader();

			// sequence number.  This area is 6 bytes long.  Max in ascii is 999999 which as a long is 0x000F423F.
			for (int i = 5; i >= 0; i--) {
				m_headerCache[i]++;
				if (m_headerCache[i] <= '9') {
					break;
				}
				m_headerCache[i] = '0';
			}

		}

		/**
		 * These fields stay fixed for every record: offset 34 is the multiplier 1, offsets 36-38
		 * are zero flags, 39 says one blockette follows, 40 is a zero time correction, 44 puts the
		 * data at byte 64, and 46 puts the first blockette at byte 48.
		 */
		private void initBinaryPartOfHeader() {
			BigEndian.writeShort(m_headerCache, 34, (short) 1);
			m_headerCache[36] = 0x00;
			m_headerCache[37] = 0x00;
			m_headerCache[38] = 0x00;
			m_headerCache[39] = 0x01;
			BigEndian.writeInt(m_headerCache, 40, 0x00000000);
			// data start = 64
			BigEndian.writeShort(m_headerCache, 44, (short) 64);
			BigEndian.writeShort(m_headerCache, 46, (short) 48);
			//		blockette 1000
			BigEndian.writeShort(m_headerCache, 48, (short) 1000);
			BigEndian.writeShort(m_headerCache, 50, (short) 0);
			byte defaultRecordLength = 10; // 2^10 = 1024
			m_headerCache[52] = defaultRecordLength;
			m_headerCache[53] = 1; // word order
			m_headerCache[55] = 0; // reserved

		}

		private void updateBinaryPartOfHeader(SampleRate pSampleRate, int pNumSamples, long pStartTimeInNanos, int recordLengthAsPowerOfTwo) {

			writeTimeInBinary(m_headerCache, 20, pStartTimeInNanos);
			BigEndian.writeShort(m_headerCache, 30, (short) pNumSamples);
			BigEndian.writeShort(m_headerCache, 32, (short) pSampleRate.getFactor());
			// record length as a power of two
			m_headerCache[54] = (byte) recordLengthAsPowerOfTwo;

		}

		private void writeTimeInBinary(byte[] pBuf, int pOffset, long pDataStartTimeNanos) {
			// One tenth of a millisecond is 100,000 ns, so 1,234,567,890 ns becomes 12,345.
			long dataStartTimeTenthsOfMillis = pDataStartTimeNanos / 100000;

			long differenceTenthsOfMillis =
				dataStartTimeTenthsOfMillis - m_lastTenthsOfMillis;
			// The incremental path needs a previous time (m_lastTenthsOfMillis is -1 before the
			// first call) and a non-negative step. The step must also be small enough that the
			// resulting day of year is at most 364, so the year never rolls over here. Every other
			// case, including a time that goes backwards, is recomputed with the Calendar. For
			// example, a previous time of 12:00:59.9000 plus a step of 2000 tenths gives
			// 12:01:00.1000.
			if ((differenceTenthsOfMillis >= 0)
				&& (m_lastTenthsOfMillis != -1)
				&& (differenceTenthsOfMillis >= ((1 - m_day) * TENTHS_OF_MILLIS_PER_DAY))
				&& (differenceTenthsOfMillis <= ((363 - m_day) * TENTHS_OF_MILLIS_PER_DAY))){

				//TenthsOfMillis:Increment TenthsOfMillis			
				differenceTenthsOfMillis = differenceTenthsOfMillis + m_tenthsOfMillis;
				m_tenthsOfMillis = (int) (differenceTenthsOfMillis % TENTHS_OF_MILLIS_PER_SECOND);
				differenceTenthsOfMillis = differenceTenthsOfMillis / TENTHS_OF_MILLIS_PER_SECOND;

				//Second:Increment Second			
				differenceTenthsOfMillis = differenceTenthsOfMillis + m_second;
				m_second = (int) (differenceTenthsOfMillis % SECS_PER_MIN);
				differenceTenthsOfMillis = differenceTenthsOfMillis / SECS_PER_MIN;

				// Minute: Increment min			 
				differenceTenthsOfMillis = differenceTenthsOfMillis + m_minute;
				m_minute = (int) (differenceTenthsOfMillis % MINS_PER_HOUR);
				differenceTenthsOfMillis = differenceTenthsOfMillis / MINS_PER_HOUR;

				//Hour:Increment Hour			
				differenceTenthsOfMillis = differenceTenthsOfMillis + m_hour;

				m_hour = (int) (differenceTenthsOfMillis % HOURS_PER_DAY);
				differenceTenthsOfMillis = differenceTenthsOfMillis / HOURS_PER_DAY;

				//Day:Increment Day			
				differenceTenthsOfMillis = differenceTenthsOfMillis + m_day;
				m_day = (int) differenceTenthsOfMillis;
			} else {
				// The Calendar takes milliseconds, hence the division by 10.
				m_calendar.setTimeInMillis(dataStartTimeTenthsOfMillis / 10);
				m_year = (short) m_calendar.get(Calendar.YEAR);
				m_day = (short) m_calendar.get(Calendar.DAY_OF_YEAR);
				m_hour = m_calendar.get(Calendar.HOUR_OF_DAY);
				m_minute = m_calendar.get(Calendar.MINUTE);
				m_second = m_calendar.get(Calendar.SECOND);
				// This is the fraction of the second in tenths of a millisecond: 1,234,567,890 ns
				// leaves 234,567,890, which gives 2345.
				m_tenthsOfMillis = (int) (pDataStartTimeNanos % 1000000000L / 100000);
			
			}

			BigEndian.writeShort(pBuf, pOffset, (short) m_year);
			BigEndian.writeShort(pBuf, pOffset + 2, (short) m_day);
			pBuf[pOffset + 4] = (byte) m_hour;
			pBuf[pOffset + 5] = (byte) m_minute;
			pBuf[pOffset + 6] = (byte) m_second;
			// The byte between the seconds and the fraction is always written as zero.
			pBuf[pOffset + 7] = 0;
			BigEndian.writeShort(pBuf, pOffset + 8, (short)m_tenthsOfMillis);
			m_lastTenthsOfMillis = dataStartTimeTenthsOfMillis;
		}


	}
	
	/**
	 * length is the unpadded header-plus-data size. toNearestPowerOfTwo is 2^asPowerOfTwo, the
	 * smallest such value that is at least length and at least 256.
	 */
	private class RecordLength
	{
		private int m_length;
		private int m_asPowerOfTwo = 0;
		private int m_toNearestPowerOfTwo = 0;
		public RecordLength(int pLength, int pAsPowerOfTwo, int pToNearestPowerOfTwo){
			setLength(pLength);
			setAsPowerOfTwo(pAsPowerOfTwo);
			setToNearestPowerOfTwo(pToNearestPowerOfTwo);
		}
		public int getAsPowerOfTwo() {
			return m_asPowerOfTwo;
		}
		public int getLength() {
			return m_length;
		}
		public int getToNearestPowerOfTwo() {
			return m_toNearestPowerOfTwo;
		}
		private void setAsPowerOfTwo(int pAsPowerOfTwo) {
			this.m_asPowerOfTwo = pAsPowerOfTwo;
		}
		private void setLength(int pLength) {
			this.m_length = pLength;
		}
		private void setToNearestPowerOfTwo(int pToNearestPowerOfTwo) {
			this.m_toNearestPowerOfTwo = pToNearestPowerOfTwo;
		}
	}
}
