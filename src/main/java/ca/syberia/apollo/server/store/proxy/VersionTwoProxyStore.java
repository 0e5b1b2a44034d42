package ca.syberia.apollo.server.store.proxy;

import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationService;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationServiceFinder;
import ca.syberia.apollo.server.FileLocationServiceFinder;
import ca.syberia.field.BandId;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapRegion;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.MiniSeed;
import ca.syberia.miniSeed.SeedOutputStream;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.ByteArray;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ProxyStore that pulls data from taurus v2 servers. 
 * The meat and potatoes of this lies in the method makeUrl.
 * <br><br>
 * Usage requires:<br>
 * 1. Instantiating an instance of this class.<br>
 * 2. Creating or instantiating an instance of NPPacketHandler.<br>
 * 3. Calling method getUsingSequenceAndTime.
 */
public class VersionTwoProxyStore extends AbstractProxyStore
{

	/* Data request URL parameters */
	private static final String START_NANOS_PARAMETER			= "&startNanos=";
	private static final String END_NANOS_PARAMETER				= "&endNanos=";
	private static final String DATA_FORMAT_PARAMETER			= "&dataFormat=";
	private static final String DATA_TYPE_PARAMETER				= "&dataType=timeSeries";
	private static final String CHANNELS_PARAMETER				= "&channels=";
	private static final String SLASH							= "/";
	protected static final String CHARSET						= "ISO8859-1";
	protected static final String STORE_IS_BUSY					= "Store is Busy\n\r";

	/* The JSP Pages / URLs scraped for the store's availability */
	private static final String STORE_JSP_PAGE				    = "http://,/pages/taurus/store.page";
	private static final String DATA_AVAILABILITY_JSP_PAGE		= "http://,/pages/taurus/availability/availabilityText.page";
	/* The URL used to pull the data for a time range */
	private static final String DATA_RETRIEVAL_URL				= "http://,/playback/download/?";

	/**
	 * 300000 ms is five minutes.
	 */
	private static final long DEFAULT_STALE_MILLIS				= 300000;

	private long m_stale_ms;

	private final StoreJspScraper m_scraper;

	private long m_lastStorePageRefreshTime;
	private final String m_storePageUrl;
	private Map<BandId, PacketRangeList>m_lastScrapedStorePageData;

	private long m_lastDataAvailabilityPageRefreshTime;
	private final String m_dataAvailabilityPageUrl;
	private List<BandId> m_lastScrapedAvailabilityPageData;

	/**
	 * Simple constructor
	 *
	 * @param ipAddress tag ipaddress for the store
	 */
	public VersionTwoProxyStore(String ipAddress)
	{
		super(ipAddress);

	    /* initialize time stamps to 0 so will refresh the first time set data is asked for */
		m_lastStorePageRefreshTime = 0;
		// The comma in each URL template marks where the host goes.
		m_storePageUrl = STORE_JSP_PAGE.replaceFirst(",", ipAddress);
		m_dataAvailabilityPageUrl = DATA_AVAILABILITY_JSP_PAGE.replaceFirst(",", ipAddress);

		m_scraper = new StoreJspScraper();
		setLastScrapedStorePageData(new HashMap<BandId, PacketRangeList>());
		m_lastScrapedAvailabilityPageData = new ArrayList<BandId>();

		m_stale_ms = DEFAULT_STALE_MILLIS;

	}

	/* ************************************* Stale ************************************* */

	public void setStaleMs(long stale_ms)
	{
		// The age is compared with a strict greater-than. A value of 0 refreshes on every call
		// made at least a millisecond after the last refresh, and a negative value refreshes on
		// every call.
		m_stale_ms = stale_ms;
	}

	public long getStaleMs()
	{
		return m_stale_ms;
	}


	/* ************************************* Request Params ************************************* */

	/**
	 * Gets the app config service
	 * @return App config service
	 */
	protected ApplicationConfigurationService getAppConfigService()
	{
		return ApplicationConfigurationServiceFinder.get();
	}

	/**
	 * Gets the retry interval from config
	 * @return The retry interval in milliseconds
	 */
	protected int getHttpRetryIntervalMillis()
	{
		return getAppConfigService().getHttpRetryIntervalMillis();
	}

	/**
	 * Returns the number of retries from config
	 * @return The number of retries
	 */
	protected int getNumHttpRetries()
	{
		return getAppConfigService().getNumHttpRetries();
	}

	/* ************************************* Packet Querying ************************************* */

	/**
	 * Returns the most recent NPPacket for the band specified. The packet is gotten
	 * by doing a http request using the last minute of data available.
	 *
	 * @param bandId BandId
	 * @return Most recent NPPacket for an timeseries band on the proxied store.
	 */
	@Override
	public NPPacket getMostRecentPacket(BandId bandId) throws IOException
	{
		return getMostRecentPacket(bandId, getNumHttpRetries(), getHttpRetryIntervalMillis());
	}

	private NPPacket getMostRecentPacket(BandId bandId, int retries, int retryMs)
	throws StoreException, IOException
	{
		// This stays null for non-timeseries bands or an unusable response.
		NPPacket packet = null;
		if (bandId.isTimeSeries())
		{
			PacketRangeList availableRanges = getAvailableRanges(bandId, retries, retryMs);
			if (availableRanges == null)
			{
				return packet;
			}

			/* Step back one from the last available sequence number. */
			int seq = availableRanges.getLastRange().getLastSeqNo() - 1;
			long endTime = availableRanges.getLastRange().getEndTime();

			// Request the last minute of data
			TimeRange range = new InclusiveExclusiveTimeRange(endTime - 60000000000L, endTime);
			// The range spans 60,000,000,000 ns, i.e. the 60 s before the last available end time.
			String url = makeUrl(bandId, getIpAddress(), range.getStart(), range.getEnd(), getDataFormat());
			DataBuffer dataBuffer = getMiniSeedData(getIpAddress(), url, retries, retryMs);

			if (responseOK(dataBuffer, getIpAddress(), url))
			{
				// The record size is read from the first record. The last record is taken as the
				// final recordSize bytes of the response.
				int recordSize = MiniSeed.getRecordSize(dataBuffer.getBuffer());

				/* Decode the last record in the response */
				DataRecord dataRec = MiniSeed.decodeHeader(dataBuffer.getByteArray().get(dataBuffer.getLength() - recordSize,
				dataBuffer.getLength()));

				packet = createNPPacket(dataRec, seq, bandId);
			}
		}
		else
		{
			Log.warning(this, 8, "Only Timeseries bands are currently supported.  Won't get Data for Band: " + bandId);
		}

		return packet;
	}


	/* ************************************* GetUsingSequenceAndTime ************************************* */


	/**
	 * Gets packet data pointed at by a time range and
	 * sends it to the handler.
	 * <br><br>
	 * Only the time range is used to populate the NPPacketHandler; the sequence range is only logged.
	 *
	 * @param handler NPPacketHandler
	 * @param seqRange SequenceRange.
	 * @param timeRange TimeRange.
	 */
	@Override
	public void getUsingSequenceAndTime(NpPacketHandler handler
	,	                                SequenceRange seqRange
	,	                                TimeRange timeRange)
	{
		// This path uses no retries and no delay between them.
		try
		{
			/* Call the method declared to throw exceptions */
			getUsingSequenceAndTime(handler,seqRange,timeRange,0,0);
		}
		catch (Exception e)
		{
			/* Exceptions when getting a range should not fail the entire process. */
			Log.error(this, 23, "A problem occurred when getting range",e);
		}
	}


	@Override
	public void getUsingSequenceAndTime(NpPacketHandler handler
	,	                                SequenceRange seqRange
	,	                                TimeRange timeRange
	,	                                int retries
	,   	                            int retryMillis)
	throws StoreException, IOException
	{
		/* declared to throw non-runtime exceptions */
		if (handler == null)
		{
			Log.error(this, 9, "Handler is null.  Terminating data request.");
			return;
		}

		// init always precedes getData. finish runs only when getData returns normally, including
		// through its early returns, and is skipped when it throws.
		handler.init();

		getData(handler, seqRange, timeRange, retries, retryMillis);

		handler.finish();
	}


	/**
	 * Performs a data query using the  ip address and
	 * the the handler.
	 * <br><br>
	 * The handler gets a mini seed chunk created by the http request for the time range
	 * and that chunk gets turned into npPackets and sent to the handler.
	 *<br><br>
	 * @param handler NPPacketHandler
	 * @param seqRange SequenceRange
	 * @param timeRange TimeRange
	 */
	protected void getData(NpPacketHandler handler, SequenceRange seqRange, TimeRange timeRange, int retries, int retryMs) throws StoreException, IOException
	{
		// A null collection ends the request without fetching anything; the caller still calls
		// finish.
		Collection bandIds = handler.getBandIds();

		if (bandIds != null)
		{
			/* setup for percent complete */
			int numBandIds = bandIds.size();
			// Integer division truncates each band's share. With 3 bands each gets 33, so the last
			// reported value is 99, not 100.
			int percentPerBand = (numBandIds == 0) ? 0 : 100/numBandIds;

			int bandIdCount = 0;

			for (Iterator iterator = bandIds.iterator(); iterator.hasNext();)
			{
				BandId bandId = (BandId)iterator.next();

				// Null entries are skipped but still count toward the percent done.
				if (bandId != null)
				{
					handler.startNextBand(bandId);

					if (bandId.isTimeSeries())
					{
						if (Log.isDebug())
						{
							Log.debug(this, 5,
							"Getting data " + bandId + " " +
							((timeRange !=null) ? timeRange.toString():"") +
							((seqRange != null)  ? seqRange.toString():""));
						}

						getDataForBand(bandId, handler, timeRange, retries, retryMs);
					}
					else
					{
						Log.warning(this, 8, "Only Timeseries bands are currently supported.  Won't get Data for Band: " + bandId);
					}
				}

				// one band complete
				bandIdCount++;

				// This is checked after each band so the handler can stop the request. When it
				// stops, the percent for the band just finished is not reported.
				if (handler.isDone())
				{
					if (Log.isVerbose())
					{
						Log.verbose(this, 7, "Data request terminated.");
					}

					return;
				}

				handler.setPercentDone(bandIdCount * percentPerBand);
			}
		}
		else
		{
			if (Log.isVerbose())
			{
				Log.verbose(this, 6, "No Bands in handler.  Terminating data request.");
			}

			return;
		}
	}

	protected void getDataForBand(BandId bandId, NpPacketHandler handler, TimeRange timeRange, int retries, int retryMs) throws StoreException, IOException
	{
		/* Create a URL and Request a range. Only time Ranges are processed. */
		String url = makeUrl(bandId, getIpAddress(), timeRange.getStart(), timeRange.getEnd(), getDataFormat());
		DataBuffer miniSeedData = getMiniSeedData(getIpAddress(), url, retries, retryMs);

		if (responseOK(miniSeedData, getIpAddress(), url))
		{
			processMiniSeedData(miniSeedData, handler, bandId, timeRange);
		}

		/* If we arn't OK, then we just don't process.
		 * any "invalid data" messages are already logged.
		 */
	}


	/**
	 * Turns the mini seed chunk into NPPackets and sends them to the NPPacketHandler..
	 *
	 * @param dataBuffer DataBuffer containing the mini seed records.
	 * @param handler NPPacketHandler to send the packets too.
	 * @param bandId The Band the packets are from.
	 * @param range The Time Range for the packets.
	 */
	protected void processMiniSeedData(DataBuffer dataBuffer, NpPacketHandler handler, BandId bandId, TimeRange range)
	{
		/* Record times are compared against the range with its start floored to the second. */
		TimeRange floored = getTimeRangeWithStartTimeFloored(range);

		int recordSize = MiniSeed.getRecordSize(dataBuffer.getBuffer());
		ByteArray bytes = dataBuffer.getByteArray();

		// Every record is taken to be the size read from the first record's header. The loop steps
		// by that size from offset 0 up to the buffer length.
		for(int i = 0; i < dataBuffer.getLength(); i += recordSize)
		{
			/* Pull the record out of the span, and store it as dataRecord. Decoding is retried
			 * up to 10 times while the record does not overlap the range; every failed attempt
			 * is written to disk.
			 */
			DataRecord dataRecord = null;

			// Each attempt decodes the same bytes again. A failed attempt leaves two files tagged
			// with its attempt number, so one record can leave up to 20 files before the exception
			// below.
			for(int attempt = 0; attempt < 10; attempt++)
			{
				dataRecord = MiniSeed.decodeHeader(bytes.get(i, i+recordSize));

				InclusiveExclusiveTimeRange dataRecordTimeRange = new InclusiveExclusiveTimeRange(
				dataRecord.getRecordStartTimeInNs(), (long) Time.secondsToNanos(dataRecord.getRecordEndTime()));

				// Overlap is tested against the floored range. With a requested start of 12.75 s,
				// a record spanning 11.5 s to 12.5 s misses the original range but is accepted
				// here.
				if(floored.doesOverlap(dataRecordTimeRange)) {break;}

				long startTimeInMs = Time.nanosToMillis(dataRecord.getRecordStartTimeInNs());

				Log.error(this

				,	25
				,	"Start time of dataRecord [" +
					bandId +
					" Time: " + dataRecordTimeRange + "] is not in range: " +
					floored +
					".  Trying again that was attempt: " + (attempt + 1));

				// The band id's '/' characters are replaced so they are not read as directory
				// separators in the file name.
				File file = new File(FileLocationServiceFinder.get().getLogDirectory(),
				bandId.toString().replace('/', '_') +
				"_" +
				DateFormats.getFileName().format(startTimeInMs) +
				"_" +
				attempt);

				/* write out the raw mini seed record to disk for analyses */
				try
				{
					FileOutputStream out = new FileOutputStream(file);
					try
					{
						out.write(bytes.get(i, i+recordSize));
					}
					finally
					{
						out.close();
					}
				}
				catch (IOException e)
				{
					Log.error(this, 26, "Problem writing file: " + file, e);
				}

				file = new File(FileLocationServiceFinder.get().getLogDirectory(),
				"datarecord_" +
				bandId.toString().replace('/', '_') +
				"_" +
				DateFormats.getFileName().format(startTimeInMs) +
				"_" +
				attempt);

				/* write out the data record to disk in seed format for analyses */
				try
				{
					// The decoded record is re-encoded at the same record size, so this file can
					// be compared with the raw file written for the same attempt.
					SeedOutputStream out = new SeedOutputStream(recordSize);
					dataRecord.write(out);
					out.close();

					FileOutputStream out2	= new FileOutputStream(file);
					try
					{
						out2.write(out.toByteArray());
					}
					finally
					{
						out2.close();
					}
				}
				catch (IOException e)
				{
					Log.error(this, 29, "Problem writing file: " + file, e);
				}

				/* Give up after the last attempt. */
				if(attempt == 9)
				throw new StoreException("Internal Error processing for " + bandId + " store for timeRange: " + floored);

			}

			// The sequence is the record's position in this response, not a number from the store.
			// With 512-byte records, the record at offset 1024 gets 2. It restarts at 0 for every
			// band request.
			int sequence = i/recordSize;

			NPPacket packet = createNPPacket(dataRecord, sequence, bandId);

			// A second check, this time on the packet's own time range. A miss throws, which stops
			// all remaining records of this band; packets already given to the handler stay
			// processed.
			if (!floored.doesOverlap(packet.getTimeRange()))
			{
				long startTimeInMs = Time.nanosToMillis(packet.getTime());

				Log.error(this

				,	27
				,	"Start time of packet [" +
					packet +
					" Time: " + packet.getTimeRange() + "] is not in range: " +
					floored +
					".  This packet won't be processed");

				// This name has no attempt suffix, so a later failure for a packet with the same
				// band and start time replaces this file.
				File file = new File(FileLocationServiceFinder.get().getLogDirectory(), "packet_" + bandId.toString().replace('/', '_') + "_" + DateFormats.getFileName().format(startTimeInMs));

				/* write out the raw mini seed record to disk for analyses */
				try
				{
					FileOutputStream out = new FileOutputStream(file);
					try
					{
						out.write(bytes.get(i, i+recordSize));
					}
					finally
					{
						out.close();
					}
				}
				catch (IOException e)
				{
					Log.error(this, 28, "Problem writing file: " + file, e);
				}

				// The exception leaves getData too, so later bands are not fetched and the
				// caller's finish is skipped.
				throw new StoreException("Internal Error creating NPPacket for " + bandId + " store for timeRange: " + floored);

			}

			handler.process(packet);
		}
	}

	/**
	 * Returns a TimeRange whose start time has been floored to the nearest second.
	 * The seconds are figured from the nanosecond start of the specified range.
	 * @param timeRange TimeRange to be floored time.
	 * @return A new TimeRange whose start time has been floored to the nearest second.
	 */
	protected TimeRange getTimeRangeWithStartTimeFloored(TimeRange timeRange)
	{
		long start = timeRange.getStart();
		// Only the start is floored; the end is kept. A start of 1157590000750000000 ns becomes
		// 1157590000000000000 ns.
		long flooredStart = Time.secondsToNanos(Time.nanosToSeconds(start));
		return new InclusiveExclusiveTimeRange(flooredStart, timeRange.getEnd());
	}

	/**
	 * Builds an NPPacket from a dataRecord.
	 *
	 * @param dataRecord DataRecord
	 * @param sequence The sequence number for the packet
	 * @param bandId The band of the packet
	 * @return NPPacket
	 */
	protected NPPacket createNPPacket(DataRecord dataRecord, int sequence, BandId bandId)
	{
		long startTime = dataRecord.getRecordStartTimeInNs();
		EarthLocation earthLocation = new EarthLocation();
		int payloadId = -1;
		ca.syberia.field.NmxField sourceId = null;
		NpPacketFactory factory = NpPacketFactory.instance();

		NPPacket npPacket = factory.create(sequence
		,	payloadId
		,	startTime
		,	earthLocation
		,	bandId
		,	sourceId);

		int numberSamples = dataRecord.getNumberSamples();

		// The sample rate is narrowed to short before it goes into the payload.
		short samplePerSecond = (short)dataRecord.getSampleRatePerSecond();

		PayloadTwoFactory payloadFactory = PayloadTwoFactory.instance();

		npPacket.addPayload(payloadFactory.createSteim(npPacket.getHeader(), dataRecord.getCompressedSamples()
		,   samplePerSecond, numberSamples));

		return npPacket;
	}

	/**
	 * Returns true if the response from the proxied store was OK otherwise false.
	 * <br>
	 * Reasons for the response not being OK are:
	 * <br>
	 * 1. The response has a length of zero - <i>No Data</i>
	 * <br>
	 * 2. The Proxied Store is busy - <i>Store is busy</i>
	 * <br>
	 *
	 * @param dataBuffer The response from the proxied store.
	 * @return True if response can be used, otherwise false.
	 */
	protected boolean responseOK(DataBuffer dataBuffer, String ipAddress, String url)
	{
		try
		{
			// The empty check runs before the busy check, so a zero-length response is never read
			// as text.
			if (dataBuffer == null
			    || responseEmpty(dataBuffer, ipAddress, url)
			    || proxiedStoreBusy(dataBuffer, ipAddress, url)) {return false;}
		}
		catch (UnsupportedEncodingException e)
		{
			Log.error(this, 17, "Error checking if response is OK for ipaddress: " + ipAddress + " for url: " + url,e );
			return false;
		}

		return true;
	}

	private boolean contentTypeCorrect(GenericHttpClient client, String ipAddress, String url)
	{
		// The match is exact, so a content type carrying parameters, such as a charset suffix, is
		// rejected and the body is discarded.
		if (client.getContentType().equals("application/octet-stream"))
		{
			return true;
		}
		else
		{
			Log.warning(this, 19, "Wrong content type, got: " + client.getContentType() + " for: " + ipAddress + " for url: " + url);
			return false;
		}
	}

	protected boolean responseEmpty(DataBuffer data, String ipAddress, String url)
	{
		if (data.getLength() == 0)
		{
			Log.warning(this, 14, "No Data Retrieved for ipaddress: " + ipAddress + " for url: " + url);
			return true;
		}

		return false;
	}

	protected boolean proxiedStoreBusy(DataBuffer dataBuffer, String ipAddress, String url) throws UnsupportedEncodingException
	{
		// This compares the first 15 bytes ("Store is Busy" plus \n\r) as text. ISO8859-1 maps
		// each byte to exactly one char, so the byte count and the string length match.
		String str = new String(dataBuffer.getBuffer(), 0, STORE_IS_BUSY.length(), CHARSET);
		if (STORE_IS_BUSY.equals(str))
		{
			Log.warning(this, 16, "Store is busy for ipaddress: " + ipAddress + " for url: " + url);
			return true;
		}

		return false;
	}

	/**
	 * Gets mini seed data over http from the
	 * given url.
	 *
	 * @param ipAddress IP address containing the data
	 * @param url URL for the data
	 * @param retries retry attempts
	 * @param retryMs retry interval
	 * @throws StoreBusyException Thrown if proxied store is busy.
	 * @throws IOException Thrown if proxied store can't be communicated with.
	 * @return The raw miniSeed data retrieved over http, or null if none could be retrieved.
	 */
	protected DataBuffer getMiniSeedData(String ipAddress, String url, int retries, int retryMs) throws StoreException, IOException
	{
		GenericHttpClient client = getHttpClient(url, retries, retryMs);

		if (client != null)
		{
			client.get();
			int code = client.getResponseCode();

			// A 503 is thrown as StoreBusyException instead of returning null. The
			// getUsingSequenceAndTime overload without retry arguments catches it and only logs.
			if (code == 503)
			{
				throw new StoreBusyException();
			}

			if (code == 200)
			{

				if (contentTypeCorrect(client, ipAddress, url))
				{
					if (Log.isDebug())
					{
						Log.debug(this, 15, "Retreived data over http for ipaddress: " + ipAddress + " for url: " + url);
					}

					return client.getDataBufferReceived();
				}

				/* Wrong content type, nothing usable was returned. */
				return null;

			}
			else
			{
				Log.error(this, 13, "Failed to retrieve data for ipaddress: " + ipAddress + " for url: " + url + "; Error: " + client.getResponseMessage() + " Code: " + code);
			}

		}
		else
		{
			Log.error(this, 11, "Could not create client for ipaddress: " + ipAddress + " for url: " + url);
		}

		return null;
	}

	/**
	 * Builds a well formed URL to fetch data with.
	 *<p>
	 *Example: http://203.0.113.10/playback/download/?&channels=TES/HHZ/17/19/&dataType=timeSeries&dataFormat=MiniSEED&startNanos=1157590000000000000&endNanos=1157590010000000000
	 *<p>
	 * Breakdown:
	 * <ol>
	 * <li>http://203.0.113.10 - URL for the proxied store.<br>
	 * <li>/playback/download/? -
	 * <li>channels=TES/HHZ/17/19 - Channel ID <i>(Station/Band/Rate/Gain)</i>
	 * <li>dataType=timeSeries - always the same for mini seed
	 * <li>dataFormat=MiniSEED - static and constant for a given subclass
	 * <li>startNanos=1157590000000000000 - start time in nanos for the data request
	 * <li>endNanos=1157590010000000000 - end time in nanos for the data request
	 * </ol>
	 */
	protected String makeUrl(BandId bandId, String ipAddress, long startTime, long endTime, String dataFormat)
	{
		// Every parameter constant starts with '&', so the URL reads "?&channels=...". The slash
		// appended after the band id gives the trailing '/' shown in the example.
		StringBuffer url = new StringBuffer(DATA_RETRIEVAL_URL.replaceFirst(",", ipAddress));

		url.append(CHANNELS_PARAMETER).append(bandId);

		url.append(SLASH);

		url.append(DATA_TYPE_PARAMETER);
		url.append(DATA_FORMAT_PARAMETER).append(dataFormat);
		url.append(START_NANOS_PARAMETER).append(startTime);
		url.append(END_NANOS_PARAMETER).append(endTime);

		return url.toString();
	}


	/**
	 * @return Data format of MiniSEED.
	 */
	protected String getDataFormat()
	{
		return "MiniSEED";
	}


	/* ************************************* Availability ************************************* */

	@Override
	protected PacketRangeList getAvailableRanges(BandId bandId) throws StoreException
	{
		try
		{
			// This path uses no retries. An IOException is wrapped so callers only see
			// StoreException.
			return getAvailableRanges(bandId, 0, 0);
		}
		catch (IOException e)
		{
			throw new StoreException(e.getMessage(), e);
		}
	}

	@Override
	protected PacketRangeList getAvailableRanges(BandId bandId, int retries, int retryMs)
	throws StoreException, IOException
	{
		PacketRangeList list = null;

		// A new client is built on every call, but fetchAvailabilityData only uses it when the
		// cache is stale.
		GenericHttpClient client = new HttpClientFactory().getHttpClient(m_storePageUrl, retries + 1, retryMs);
		fetchAvailabilityData(client);
		// This is null when the band was not on the last scraped store page.
		list = m_lastScrapedStorePageData.get(bandId);

		return list;
	}


	/* ************************************* Getting Band Ids ************************************* */

	/**
	 * Gets the list of timeseries BandIds on the common store.  This implementation will reach
	 * out to the Taurus box and request the JSP page for the list.  Cached values will be returned
	 * if the stale time has not been exceeded
	 * @return A List of BandId objects
	 * @throws StoreException Thrown if the band IDs cannot be fetched.
	 */
	@Override
	public Set<BandId> getBandIds() throws StoreException
	{
		return getTimeSeriesBandIds();
	}

	/**
	 * Gets the list of all BandIds on the common store.  This implementation will reach
	 * out to the Taurus box and request the JSP page for the list.  Cached values will be returned
	 * if the stale time has not been exceeded
	 * @param retries The number of times we should retry
	 * @param millis The time to pause between retries
	 * @return A List of BandId objects
	 * @throws StoreException Thrown if the band IDs cannot be fetched
	 * @throws IOException Thrown if the band IDs cannot be fetched
	 */
	@Override
	public List<BandId> getBandIds(int retries, int millis) throws StoreException, IOException
	{
		// This returns all bands on the store page, unlike getBandIds(), which returns only
		// timeseries bands from the availability page.
		List list = new ArrayList();
		GenericHttpClient client = getHttpClient(m_storePageUrl, retries, millis);
		fetchAvailabilityData(client);
		Set<BandId> s = m_lastScrapedStorePageData.keySet();
		list.addAll(s);
		return list;
	}

	/**
	 * The refresh check and the cache swap happen together under this object's lock, so concurrent
	 * callers start at most one scrape per stale period. The timestamp only advances after a
	 * successful scrape, so a failure leaves the old map in place and the next call tries again.
	 * With the initial time of 0, the first call always scrapes.
	 */
	synchronized void fetchAvailabilityData(GenericHttpClient client) throws StoreException, IOException
	{
		long currentTime = System.currentTimeMillis();

		/* If we have passed our tolerance, then refresh the data from the store */
		if (currentTime - m_lastStorePageRefreshTime > m_stale_ms)
		{
			Log.info(this, 3, "Refreshing proxy data");
			String html = m_scraper.getStorePage(client);
			Map loadedBands = m_scraper.getStoreAvailabiltyFromPage(html);
			m_lastScrapedStorePageData = loadedBands;
			m_lastStorePageRefreshTime = currentTime;
		}
	}

	/**
	 * Gets the list of Timeseries bands from the common store.  This implementation will reach
	 * out to the Taurus box and request the JSP page for the list.  Cached values will be returned
	 * if the stale time has not been exceeded
	 *
	 * @return A List of timeseries BandId objects
	 * @throws StoreException Thrown if the timeseries band IDs cannot be fetched
	 */
	public Set<BandId> getTimeSeriesBandIds() throws StoreException
	{
		try
		{
			return new LinkedHashSet<BandId>(getTimeSeriesBandIds(getNumHttpRetries(), getHttpRetryIntervalMillis()));
		}
		catch (IOException e)
		{
			throw new StoreException(e.getMessage(), e);
		}
	}

	/**
	 * Gets the list of timeseries BandIds on the common store.  This implementation will reach
	 * out to the Taurus box and request the JSP page for the list.  Cached values will be returned
	 * if the stale time has not been exceeded
	 *
	 * @param retries Number of retries if the target box is not responsive
	 * @param millis   The time to wait between retries
	 * @return A List fof BandId objects
	 * @throws StoreBusyException Thrown if the proxied store is busy
	 * @throws IOException Thrown if the band IDs cannot be fetched
	 */
	private synchronized List<BandId> getTimeSeriesBandIds(int retries, int millis) throws StoreBusyException, IOException
	{
		// This cache is separate from the store page cache. It has its own timestamp, which is 0
		// until the first refresh, but the same stale period. The cached list itself is returned,
		// so callers share one instance.
		long currentTime = System.currentTimeMillis();

		// if we have past our tolerance, then refresh the data from the store
		if (currentTime - m_lastDataAvailabilityPageRefreshTime > m_stale_ms)
		{
			m_lastScrapedAvailabilityPageData =
			new DataAvailabilityJspScraper(
			getHttpClient(m_dataAvailabilityPageUrl, retries, millis)).getTimeSeriesBandIdsFromPage();

			m_lastDataAvailabilityPageRefreshTime = currentTime;
		}

		return m_lastScrapedAvailabilityPageData;
	}

	/**
	 * Not supported; always throws UnsupportedOperationException.
	 */
	public MapRegion getAvailableMapRegion(BandId bandId)
	{
		throw new UnsupportedOperationException("Cannot get Available Map Region from a Version Two Proxy Store");
	}

	/**
	 * Not supported; always throws UnsupportedOperationException.
	 */
	@Override
	public MapRegion getAvailableMapRegion(BandId bandId, int retries , int millis)
	{
		throw new UnsupportedOperationException("Cannot get Available Map Region from a Version Two Proxy Store");
	}

	/**
	 * Not supported; always throws UnsupportedOperationException.
	 */
	public long getSpaceUsed()
	{
		throw new UnsupportedOperationException("Cannot get Spaced Used from a Version Two Proxy Store");
	}

	/**
	 * Not supported; always throws UnsupportedOperationException.
	 */
	public long getSpaceUsed(BandId bandId) throws StoreException
	{
		throw new UnsupportedOperationException("Cannot get Spaced Used for a Band from a Version Two Proxy Store");
	}

	@Override
	public long getSpaceUsed(BandId bandId, int retries, int millis) throws StoreException
	{
		throw new UnsupportedOperationException("Cannot get Spaced Used for a Band from a Version Two Proxy Store");
	}

	/**
	 * <b>This method is not used for the proxy store.</b>
	 * Always throws UnsupportedOperationException.
	 */
	public float percentUsed()
	{
		throw new UnsupportedOperationException("Cannot get Percent Used from a Version Two Proxy Store");
	}

	/**
	 * <b>This method is not used for the proxy store.</b>
	 */
	public float percentUsed(int retries, int millis)
	{
		throw new UnsupportedOperationException("Cannot get Percent Used from a Version Two Proxy Store");
	}

	/**
	 * Not supported; always throws UnsupportedOperationException.
	 */
	public float percentUsed(BandId bandId) throws StoreException
	{
		throw new UnsupportedOperationException("Cannot get Percent Used for a Band from a Version Two Proxy Store");
	}

	@Override
	public float percentUsed(BandId bandId, int retries, int millis) throws StoreException
	{
		throw new UnsupportedOperationException("Cannot get Percent Used for a Band from a Version Two Proxy Store");
	}

	protected Map<BandId, PacketRangeList> getLastScrapedStorePageData()
	{
		return m_lastScrapedStorePageData;
	}

	protected void setLastScrapedStorePageData(Map<BandId, PacketRangeList> lastScrapedStorePageData)
	{
		m_lastScrapedStorePageData = lastScrapedStorePageData;
	}

}
