package ca.syberia.servlet.playback;

import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.SeedConstants;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.Payload;
import ca.syberia.np.payload.PayloadHandler;
import ca.syberia.np.payload.SteimTimeSeriesPayload;
import ca.syberia.np.tokens.Token;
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
 * Turns the Steim payloads of incoming packets into miniSEED records with a 64-byte header,
 * written to outStream. The first and last packets are trimmed to the start/end range. All times
 * are nanoseconds since the epoch.
 */
public class MiniSeedStreamer extends PlaybackStreamer implements SeedConstants
{
	private static final long NANOSECONDS = 1000000000L;
	/**
	 * Half a second in nanoseconds. It is added before dividing by NANOSECONDS so that sample
	 * counts round to the nearest sample instead of truncating.
	 */
	private static final long NANOSECONDS_TO_ROUND = 500000000L;

	/**
	 * Zero-filled source for padding a record up to its power-of-two length, so padding can never
	 * exceed 4096 bytes.
	 */
	final static byte[] MAX_PADDING = new byte[4096];
	byte[] m_networkNameBytes;
	byte[] m_stationNameBytes;
	Map m_channelNames = new HashMap();

	private long m_startTime;
	private long m_endTime;
	
	public MiniSeedStreamer()
	{
		this.addPayloadHandler(new MiniSeedPayloadHandler());
	}

	public MiniSeedStreamer(String network, String station, Map channels)
	{
		this.setNetworkName(network);
		this.setStationName(station);
		this.setChannelNames(channels);
        this.addPayloadHandler(new MiniSeedPayloadHandler());
	}

	protected void setSettings(PlaybackSettings settings)
	{
		this.setNetworkName(settings.getNetworkName());
		this.setStationName(settings.getStationName());
		this.setChannelNames(settings.getChannelNames());
		this.setStartTime(settings.getStartTime());
		this.setEndTime(settings.getEndTime());
	}

	/**
	 * Stored as exactly 2 space-padded bytes: "cn" becomes "CN", longer names are cut to 2
	 * characters and null becomes two spaces. This and the station name must be set before the
	 * first payload arrives, because the header is built from these bytes at that point.
	 */
	public void setNetworkName(String network)
	{
		m_networkNameBytes = new byte[2];
		Arrays.fill(m_networkNameBytes, (byte) ' ');
		String seedNetworkName = makeUpperCaseAndRemoveNonPrintables(network);
		int strLen = Math.min(seedNetworkName.length(), 2);
		System.arraycopy(seedNetworkName.getBytes(), 0, m_networkNameBytes, 0, strLen);
	}

	/**
	 * Same rule as the network name, with 5 bytes: "ab-12" becomes "AB12 ".
	 */
	public void setStationName(String station)
	{
		m_stationNameBytes = new byte[5];
		Arrays.fill(m_stationNameBytes, (byte) ' ');
		String seedStationName = makeUpperCaseAndRemoveNonPrintables(station);
		int strLen = Math.min(seedStationName.length(), 5);
		System.arraycopy(seedStationName.getBytes(), 0, m_stationNameBytes, 0, strLen);
	}

	public void setChannelNames(Map channels)
	{                
		m_channelNames = channels;
	}

	/**
	 * A packet with an empty payload list still keeps the UI alive but writes nothing.
	 */
	public void processPacket(NPPacket packet)
	{
		if (packet.getPayloads() == null)
		{
			return;
		}

		keepUIAlive();

		if (packet.getPayloads().size() == 1)
		{
			if (!m_defaultPayloadHandler.isDone())
				m_defaultPayloadHandler.processPayload((Payload) packet.getPayloads().get(0), packet);
		}
		// If more than one payload (ie. multiplexed channels), each one
		// goes to the default handler.
		else if (packet.getPayloads().size() > 1)
		{
			Iterator payloadIterator = packet.getPayloads().iterator();
			while (payloadIterator.hasNext())
			{
				Payload payload = (Payload) payloadIterator.next();
				if (m_defaultPayloadHandler != null && !m_defaultPayloadHandler.isDone())
					m_defaultPayloadHandler.processPayload(payload, packet);
			}
		}
	}

	/**
	 * Returns an upper case version of the given string, and removes all
	 * characters except for A-Z and 0-9.
	 *
	 * @param aString The input string
	 * @return  An upper case string with non-printables removed.
	 */
	public static String makeUpperCaseAndRemoveNonPrintables(String aString)
	{
		// Null yields "", which the name setters turn into all spaces.
		if (aString == null)
		{
			return "";
		}

		StringBuffer upperCase = new StringBuffer(aString.toUpperCase());

		for (int i = 0; i < upperCase.length(); i++)
		{
			char current = upperCase.charAt(i);
			if (
				!(
					(current >= 'A' && current <= 'Z') ||
					(current >= '0' && current <= '9')
				)
			)
			{
				upperCase = upperCase.deleteCharAt(i);
				// Step back so the character shifted into slot i by the deletion is also checked.
				// Without this, "A--B" would keep one hyphen.
				i--;
			}
		}

		return upperCase.toString();
	}

	long getEndTime()
	{
		return m_endTime;
	}

	public void setEndTime(long endTime)
	{
		m_endTime = endTime;
	}

	long getStartTime()
	{
		return m_startTime;
	}

	public void setStartTime(long startTime)
	{
		m_startTime = startTime;
	}
	
	/**
	 * Writes each payload as one or more miniSEED records, reusing a single 64-byte header buffer.
	 * Fixed fields are set once; the sequence number, channel, time, sample count, rate and length
	 * exponent are rewritten for each record.
	 */
	private class MiniSeedPayloadHandler extends PayloadHandler
	{
		private static final long NS_PER_SEC = 1000000000;

		// general variables
		private byte[] m_channelNameBytes = null;
		private int m_countBlocks = 0;
		
		// constants
		private final Calendar m_calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		// variables
		private RecordLength m_previousRecordLength;
		
		// variables used for calculating spread of time
		private static final int TENTHS_OF_MILLIS_PER_SECOND = 10000;
		private static final int TENTHS_OF_MILLIS_PER_MINUTE = 600000;
		private static final int TENTHS_OF_MILLIS_PER_HOUR = 36000000;
		private static final int SECS_PER_MIN = 60;
		private static final int MINS_PER_HOUR = 60;
		private static final int HOURS_PER_DAY = 24;
		/**
		 * Broken-down time of the previous record. The value -1 means none yet and forces the
		 * calendar path.
		 */
		private int m_year = -1;
		private int m_day = -1;
		private int m_hour = -1;
		private int m_minute = -1;
		private int m_second = -1;
		private int m_tenthsOfMillis = -1;
		private long m_lastTenthsOfMillis = -1;
		private static final long TENTHS_OF_MILLIS_PER_DAY = 864000000;
		
		private boolean m_gotFirstPacket = false;
		
		// the optimized header
		private final byte[] m_headerCache = new byte[64];
		
		public MiniSeedPayloadHandler()
		{
			super();
			initBinaryPartOfHeader();
			initSequenceNumberAndControlCodes();
		}
		
		public Token[] getBandNames()
		{
			return null;
		}

		/**
		 * The sequence number has six ASCII digits, so 999999 records is the most that can be
		 * numbered. After that, further payloads are ignored.
		 */
		public boolean isDone()
		{
			return m_countBlocks >= 999999;
		}
		
		/**
		 * Resets state so the next payload name looks up its channel again, recomputes its record
		 * length and is trimmed at the start afresh.
		 */
		public void startNextPayloadName()
		{
			m_channelNameBytes = null;
			m_previousRecordLength = null;
			m_gotFirstPacket = false;
		}

		public void processPayload(Payload payload, NPPacket packet)
		{
			// The channel is resolved once per payload name. A band id with no entry in the
			// channel map gets three spaces.
			if (m_channelNameBytes == null)
				setChannelName(packet.getBandId().toString());
			
			// Only Steim time-series payloads are accepted; any other type fails the cast.
			processSteimPayload((SteimTimeSeriesPayload)payload);
		}

		private void setChannelName(String channelId)
		{
			m_channelNameBytes = new byte[3];
			Arrays.fill(m_channelNameBytes, (byte) ' ');
			
			String seedChanName = makeUpperCaseAndRemoveNonPrintables((String) m_channelNames.get(channelId));
			int strLen = Math.min(seedChanName.length(), 3);
			System.arraycopy(seedChanName.getBytes(), 0, m_channelNameBytes, 0, strLen);
			
			initAsciiPartOfHeader();
		}
		
		/**
		 * streams out the Steim payload to mini SEED. 
		 * @param payload
		 */
		private void processSteimPayload(SteimTimeSeriesPayload payload)
		{
			RecordLength recordLen = calculateRecordLength(payload);
			streamOutMiniSeed(payload, recordLen);
		}

		private RecordLength calculateRecordLength(SteimTimeSeriesPayload payload)
		{
			// Data length plus the 64-byte header. For example, 448 data bytes give 512, stored as
			// exponent 9 and power 512.
			int recordLength = payload.getData().getLength() + 64;

			// checking if recordLength changed
			// if changed since last time, re-calculate
			if (m_previousRecordLength == null || m_previousRecordLength.getLength() != recordLength)
			{
				// rounded up, so that the padding makes a whole record of the declared length
				int recLenAsPowerOfTwo = 0;
				int recLenToNearestPwrOf2 = 1;
				while (recLenToNearestPwrOf2 < recordLength) {
					recLenAsPowerOfTwo++;
					recLenToNearestPwrOf2 *= 2;
				}
				
				m_previousRecordLength = new RecordLength(recordLength, recLenAsPowerOfTwo, recLenToNearestPwrOf2); 
			}
			
			return m_previousRecordLength;
		}

		private void streamOutMiniSeed(SteimTimeSeriesPayload payload, RecordLength recordLength)
		{
			try
			{
				if (processFirstAndLastPackets(payload, recordLength)) return;				

				streamOutToMiniSeed(payload.getSampleRate(),
									recordLength,
									payload.getData(),
									payload.getStartTime(),
									payload.getNumSamples());
			}
			catch (IOException e)
			{
				Log.error(this, 1, "Request terminated due to exception", e);
				MiniSeedStreamer.this.setDone(true);
			}
		}
		
		private void streamOutToMiniSeed(int sampleRate,
										RecordLength recordLength,
										ByteArray timeSeriesData,
										long startTime,
										int numberOfSamples)
		throws IOException
		{
			// Counted together with the sequence-number increment in writeHeader, so the two stay
			// in step.
			m_countBlocks++;
			writeHeader(outStream, sampleRate, numberOfSamples, startTime, recordLength.getAsPowerOfTwo());
			timeSeriesData.write(outStream);
			// A record length that is not a power of two is followed by zeros from MAX_PADDING
			// after the data.
			if (recordLength.getLength() != recordLength.getToNearestPowerOfTwo())
			{
				outStream.write(MAX_PADDING, 0, (recordLength.getToNearestPowerOfTwo() - recordLength.getLength()));
			}
		}

		/**
		 * @return true if the payload was handled as the first or last packet of the range
		 */
		private boolean processFirstAndLastPackets(SteimTimeSeriesPayload payload, RecordLength recordLength)
		{
			// A packet spanning both the start and end times takes the first-packet branch and is
			// trimmed at both ends. Once the first packet has been handled, every later
			// packet that crosses the end time is cut.
			if (!m_gotFirstPacket && isFirstPacket(payload.getStartTime(), payload.getEndTime())) 
			{                
				processFirstPacket(payload, recordLength);
				return true;
			}
			else if (isLastPacket(payload.getStartTime(), payload.getEndTime()))
			{
				processLastPacket(payload, recordLength); 
				return true;
			}
			return false;
		}

		private void processLastPacket(SteimTimeSeriesPayload payload, RecordLength recordLength)
		{
			try
			{
				int[] samples = payload.getSamples();
				// Keeps samples from the payload start up to the end time, rounded. At 100
				// samples/s, an end 0.5 s after the payload start gives (0.5e9*100 + 0.5e9)/1e9 =
				// 50 samples.
				int newNumOfSamples = calculateNumberOfSamplesInEndTimeRange(payload);
				if (newNumOfSamples <= 0) return; // no samples inside the range, nothing to encode
				int[] newSamples = new int[newNumOfSamples];
				System.arraycopy(samples, 0, newSamples, 0, newNumOfSamples);                      

				EncodeSteim encoder = new EncodeSteim(newSamples, newNumOfSamples, recordLength.getLength());
				// Records keep the payload's own start time, since trimming here happens only at
				// the tail.
				streamOutDataRecordToMiniSeed(payload, recordLength, encoder, payload.getStartTime());
			}
			catch (IOException e)
			{
				Log.error(this, 3, "Request terminated due to exception", e);
				MiniSeedStreamer.this.setDone(true);
			}
		}

		private void streamOutDataRecordToMiniSeed(SteimTimeSeriesPayload payload, RecordLength recordLength, EncodeSteim encoder, long startTime) throws IOException
		{
			// The encoder may split the samples into several data records; each is written with
			// its own header.
			encoder.encodeFromInt();
			List dataRecords = encoder.getDataRecords();
			Iterator i = dataRecords.iterator();
			while (i.hasNext()) {
				DataRecord aDataRecord = (DataRecord)i.next();
				streamOutToMiniSeed(payload.getSampleRate(), recordLength, aDataRecord.getBytes(), startTime, aDataRecord.getNumberSamples());
				// Advances by the duration of the record just written. NANOSECONDS is long, so the
				// product is formed in 64 bits before dividing. For example, 400 samples at 100
				// samples/s move the time by 4,000,000,000 ns.
				startTime += aDataRecord.getNumberSamples() * MiniSeedStreamer.NANOSECONDS / payload.getSampleRate();
			}
		}

		private void processFirstPacket(SteimTimeSeriesPayload payload, RecordLength recordLength)
		{
			try
			{
				int[] samples = payload.getSamples();
				// Samples before the requested start are dropped, and the first record is stamped
				// with the time of the first kept sample.
				int numberOfFirstSampleInTimeRange = calculateFirstSampleInTimeRange(payload);
				int newNumOfSamples = payload.getNumSamples() - numberOfFirstSampleInTimeRange;
				if (isLastPacket(payload.getStartTime(), payload.getEndTime()))
					newNumOfSamples = Math.min(newNumOfSamples, calculateNumberOfSamplesInEndTimeRange(payload) - numberOfFirstSampleInTimeRange);
				int[] newSamples = new int[newNumOfSamples];
				System.arraycopy(samples, numberOfFirstSampleInTimeRange, newSamples, 0, newNumOfSamples);                      

				EncodeSteim encoder = new EncodeSteim(newSamples, newNumOfSamples, recordLength.getLength());
				streamOutDataRecordToMiniSeed(payload, recordLength, encoder, payload.getStartTime()
					+ numberOfFirstSampleInTimeRange * MiniSeedStreamer.NANOSECONDS / payload.getSampleRate());

				m_gotFirstPacket = true;
			}
			catch (IOException e)
			{
				Log.error(this, 2, "Request terminated due to exception", e);
				MiniSeedStreamer.this.setDone(true);
			}
		}

		/**
		 * returns the sample number of the first sample within the retrieval range
		 * @param payload
		 * @return
		 */
		private int calculateFirstSampleInTimeRange(SteimTimeSeriesPayload payload)
		{
			long timeDifference = MiniSeedStreamer.this.getStartTime() - payload.getStartTime();
			// Rounds to the nearest sample. A start 0.123 s after the payload start at 100
			// samples/s gives (12.3e9 + 0.5e9)/1e9 = 12, so samples from index 12 on are kept.
			return (int) ((timeDifference * payload.getSampleRate() + NANOSECONDS_TO_ROUND) / NANOSECONDS);
		}

		private int calculateNumberOfSamplesInEndTimeRange(SteimTimeSeriesPayload payload)
		{
			long timeDifference = MiniSeedStreamer.this.getEndTime() - payload.getStartTime();
			return (int)((timeDifference * payload.getSampleRate() + NANOSECONDS_TO_ROUND) / NANOSECONDS);
		}

		private boolean isFirstPacket(long payloadStartTime, long payloadEndTime)
		{
			if (payloadStartTime <= MiniSeedStreamer.this.getStartTime() &&
				payloadEndTime >= MiniSeedStreamer.this.getStartTime())
			{
				return true;
			}
			return false;
		}

		private boolean isLastPacket(long payloadStartTime, long payloadEndTime)
		{
			if (payloadStartTime <= MiniSeedStreamer.this.getEndTime() &&
				payloadEndTime >= MiniSeedStreamer.this.getEndTime())
			{
				return true;
			}
			return false;
		}
		
		/*
		 * Start of Optimized Mini SEED writer.
		 */
		
		private void writeHeader(OutputStream stream, int sampleRate, int numSamples, long startTimeInNanos, int recordLengthAsPowerOfTwo) throws IOException
		{
			// Sequence number and channel are updated first, then the binary fields. The whole
			// 64-byte cache is written, so any field not refreshed keeps its previous value.
			updateAsciiPartOfHeader();
			updateBinaryPartOfHeader(sampleRate, numSamples, startTimeInNanos, recordLengthAsPowerOfTwo);
			stream.write(m_headerCache);
		}

		private void initAsciiPartOfHeader()
		{
			writeStationNameInHeader();                             		// MiniSEED bytes   8-12  (Station Name)
			m_headerCache[13] = ' ';                                		// MiniSEED byte    13    (location identifier)
			m_headerCache[14] = ' ';                                		// MiniSEED byte    14    (location identifier)
			writeNetworkNameInHeader();                             		// MiniSEED bytes   18-19 (Network Name)
		}

		private void initSequenceNumberAndControlCodes()
		{
			for (int i = 0; i < 6; i++)                             		// MiniSEED bytes   0-5   (sequence number)
			{
				m_headerCache[i] = '0';
			}
			m_headerCache[6] = 'D';                                 		// MiniSEED byte    6     (data header/quality indicator)
			m_headerCache[7] = ' ';                                 		// MiniSEED byte    7     (reserved)
		}

		private void writeNetworkNameInHeader()
		{
			System.arraycopy(m_networkNameBytes, 0, m_headerCache, 18, 2); 	// MiniSEED bytes   18-19 (Network Name)
		}

		private void writeChannelNameInHeader()
		{
			System.arraycopy(m_channelNameBytes, 0, m_headerCache, 15, 3);	// MiniSEED bytes   15-17 (channel Name)
		}

		private void writeStationNameInHeader()
		{
			System.arraycopy(m_stationNameBytes, 0, m_headerCache, 8, 5); 	// MiniSEED bytes   8-12 (Station Name)
		}

		private void updateAsciiPartOfHeader()
		{
			writeChannelNameInHeader();                              		// MiniSEED bytes   15-17 (channel Name)
			// Increments the six ASCII digits as a decimal counter with carry, so "000009" becomes
			// "000010". The first record written gets "000001".
			for (int i = 5; i >= 0; i--)                             		// MiniSEED bytes   0-5 (sequence number)
			{
				m_headerCache[i]++;
				if (m_headerCache[i] > '9')
				{
					m_headerCache[i] = '0';
				}
				else
				{
					break;
				}
			}
		}

		private void initBinaryPartOfHeader()
		{
			// A multiplier of 1 makes the rate field at 32-33 whole samples per second.
			BigEndian.writeShort(m_headerCache, 34, (short)1);                       // MiniSEED half-word             16-bit    positions 34-35  sample rate multiplier
			m_headerCache[36] = 0;                                               // MiniSEED byte                  8-bit     position 36      activity flags
			m_headerCache[37] = 0;                                               // MiniSEED byte                  8-bit     position 37      I/O & clock flags
			m_headerCache[38] = 0;                        						 // MiniSEED byte                  8-bit     position 38      data quality flags
			m_headerCache[39] = 1;                        						 // MiniSEED byte                  8-bit     position 39      number of blockettes that follow
			BigEndian.writeInt(m_headerCache, 40, 0);                                  	 // MiniSEED word                  32-bit    positions 40-43  time correction
										 
			// Data starts right after the 64-byte header; the single blockette 1000 occupies bytes
			// 48-55 inside it.
			BigEndian.writeShort(m_headerCache, 44, (short)64);                       	 // MiniSEED half-word             16-bit    positions 44-45  first data offset
			BigEndian.writeShort(m_headerCache, 46, (short)48);                       	 // MiniSEED half-word             16-bit    positions 46-47  first blockette offset
			BigEndian.writeShort(m_headerCache, 48, (short)1000);                     	 // MiniSEED half-word             16-bit    positions 48-49  blockette type 1000
			BigEndian.writeShort(m_headerCache, 50, (short)0);                        	 // MiniSEED half-word             16-bit    positions 50-51  next blockette offset (zero as only one blockette in record)
			m_headerCache[52] = (byte)10;    										 // MiniSEED byte                  8-bit     position 52      encoding format
			m_headerCache[53] = 1;                                               // MiniSEED byte                  8-bit     position 53      word order (big endian)

			m_headerCache[55] = 0;                                               // MiniSEED byte                  8-bit     position 55      reserved
		}

		private void updateBinaryPartOfHeader(int sampleRate, 
						      					int numSamples, 
						      					long startTimeInNanos, 
						      					int recordLengthAsPowerOfTwo)
		{
			writeTimeInBinary(m_headerCache, 20, startTimeInNanos);  					// MiniSEED bytes   20 - 29 (starttime)
			// Sample count and rate go into 16-bit fields, so both must stay within the short
			// range.
			BigEndian.writeShort(m_headerCache, 30, (short)numSamples);               	// MiniSEED half-word 16-bits positions 30-31 (number of samples)
			BigEndian.writeShort(m_headerCache, 32, (short)sampleRate);               	// MiniSEED half-word 16-bits positions 32-33 (sample rate)
			m_headerCache[54] = (byte) recordLengthAsPowerOfTwo;                   		 	// MiniSEED byte    (54)    Data record length byte as power of 2.
		}

		/**
		 * Writes the 10-byte start time at offset. The fast path adds the elapsed time to the
		 * cached fields with carries; the calendar path recomputes everything in GMT. Times are
		 * truncated to tenths of milliseconds.
		 */
		private void writeTimeInBinary(byte[] buffer, int offset, long dataStartTimeNanos)
		{
			long dataStartTimeTenthsOfMillis;
			long differenceTenthsOfMillis;

			// 100,000 ns per tenth of a millisecond.
			dataStartTimeTenthsOfMillis = dataStartTimeNanos / 100000;
			differenceTenthsOfMillis = dataStartTimeTenthsOfMillis - m_lastTenthsOfMillis;

			// the time does not go backwards
			// day of year remains in the same year (not going across new year)
			// and we don't have to add too much to fill the day, hour, minute and second parts of the time
			if (differenceTenthsOfMillis >= 0 && m_lastTenthsOfMillis != -1 && // time does not go backwards
				differenceTenthsOfMillis >= (1 - m_day) * TENTHS_OF_MILLIS_PER_DAY && // not going across new year, lower end
				differenceTenthsOfMillis <= (363 - m_day) * TENTHS_OF_MILLIS_PER_DAY) // not going across new year, upper end (363 rather than 365 to stay on the safe side)
			{
				// adding the difference
				differenceTenthsOfMillis += m_tenthsOfMillis;
				// Carries from tenths of milliseconds up through hours. For example, 23:59:59.9999
				// plus one tenth of a millisecond gives 00:00:00.0000 and adds one to the day.
				m_tenthsOfMillis = (int)(differenceTenthsOfMillis % TENTHS_OF_MILLIS_PER_SECOND); 
				differenceTenthsOfMillis = differenceTenthsOfMillis / TENTHS_OF_MILLIS_PER_SECOND;

				differenceTenthsOfMillis += m_second;
				m_second = (int)(differenceTenthsOfMillis % SECS_PER_MIN);
				differenceTenthsOfMillis = differenceTenthsOfMillis / SECS_PER_MIN;

				differenceTenthsOfMillis += m_minute;
				m_minute = (int)(differenceTenthsOfMillis % MINS_PER_HOUR);
				differenceTenthsOfMillis = differenceTenthsOfMillis / MINS_PER_HOUR;

				differenceTenthsOfMillis += m_hour;
				m_hour = (int)(differenceTenthsOfMillis % HOURS_PER_DAY);
				differenceTenthsOfMillis = differenceTenthsOfMillis / HOURS_PER_DAY;

				differenceTenthsOfMillis += m_day;
				m_day = (int)differenceTenthsOfMillis;
			}
			else
			{
				// calculate the value with expensive and complex method
				m_calendar.setTimeInMillis(dataStartTimeTenthsOfMillis / 10);

				m_year = (short)m_calendar.get(Calendar.YEAR);
				m_day = (short)m_calendar.get(Calendar.DAY_OF_YEAR);
				
				m_hour = m_calendar.get(Calendar.HOUR_OF_DAY);
				m_minute = m_calendar.get(Calendar.MINUTE);
				m_second = m_calendar.get(Calendar.SECOND);
				// Sub-second part taken directly from the nanoseconds: a remainder of 234,567,890
				// ns gives 2345.
				m_tenthsOfMillis = (int)((dataStartTimeNanos % NS_PER_SEC)/100000);
			}
	
			BigEndian.writeShort(buffer, offset, (short)m_year);                        // MiniSEED half-word 16-bits positions 20-21 year
			BigEndian.writeShort(buffer, offset + 2, (short)m_day);                      // MiniSEED half-word 16-bits positions 22-23 day
			buffer[offset + 4] = (byte)m_hour;                                      // MiniSEED byte (24) positions 24 hour
			buffer[offset + 5] = (byte)m_minute;                                    // MiniSEED byte (25) position 25 minute
			buffer[offset + 6] = (byte)m_second;                                    // MiniSEED byte (26) position 26 second
			buffer[offset + 7] = (byte)0;                                           // MiniSEED byte (27) position 27 not used
			BigEndian.writeShort(buffer, offset + 8, (short)(m_tenthsOfMillis));    // MiniSEED half-word 16-bits positions 28-29 tenths of millis
			
			// Baseline for the next call's difference.
			m_lastTenthsOfMillis = dataStartTimeTenthsOfMillis;
		}
		
	}

	/**
	 * Immutable after construction: holds the record's byte length, the power of two computed for
	 * it, and that power's exponent.
	 */
	private class RecordLength
	{
		private int m_length;
		private int m_asPowerOfTwo = 0;
		private int m_toNearestPowerOfTwo = 0;

		public RecordLength(int length, int asPowerOfTwo, int toNearestPowerOfTwo)
		{
			setLength(length);
			setAsPowerOfTwo(asPowerOfTwo);
			setToNearestPowerOfTwo(toNearestPowerOfTwo);
		}

		public int getAsPowerOfTwo()
		{
			return m_asPowerOfTwo;
		}

		public int getLength()
		{
			return m_length;
		}

		public int getToNearestPowerOfTwo()
		{
			return m_toNearestPowerOfTwo;
		}

		private void setAsPowerOfTwo(int asPowerOfTwo)
		{
			m_asPowerOfTwo = asPowerOfTwo;
		}

		private void setLength(int length)
		{
			m_length = length;
		}

		private void setToNearestPowerOfTwo(int toNearestPowerOfTwo)
		{
			m_toNearestPowerOfTwo = toNearestPowerOfTwo;
		}
	}

}
