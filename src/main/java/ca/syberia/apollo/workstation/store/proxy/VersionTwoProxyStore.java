package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.apollo.retrieval.store.retrieval.RetrievalConstants;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.apollo.workstation.util.Pair;
import ca.syberia.apollo.workstation.util.SohCsv;
import ca.syberia.apollo.workstation.util.StringRandomAccess;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.Position;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.MiniSeed;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.one.NpOnePacketFactory;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.PayloadFactory;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.Metadata;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfCache;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.ByteArray;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Proxy for a Version 2 digitizer reached over HTTP. Band lists and availability are scraped from
 * its web pages and cached for m_staleMillis. Data is pulled with VersionTwoDataDownloader and
 * converted to NP-1 packets.
 */
public class VersionTwoProxyStore extends AbstractProxyStore {

    static final String LONG_DEG = "Long (deg)";
    static final String LAT_DEG = "Lat (deg)";
    static final DataFormat[] ARM_SOH_DATA_FORMATS = { DataFormat.GPSTime, DataFormat.GPSSatellites, DataFormat.EnvironmentSOH, DataFormat.Instrument };
    static final String CLASS_NAME = VersionTwoProxyStore.class.getSimpleName();
    private static final String RESOURCE_DIR = "/ca/syberia/apollo/workstation/store/proxy/";
    private static final String[] SOH_V2_METADATA_FILES = {
        RESOURCE_DIR + "soh_arm_meta.ttl",
        RESOURCE_DIR + "UnitsSchema.ttl",
    };
    static volatile RdfCache s_v2SohMetadataCache = null;
    private static final String STORE_JSP_PAGE = "http://,/pages/taurus/store.page";
    private static final String DATA_AVAILABILITY_JSP_PAGE = "http://,/pages/taurus/availability/availabilityText.page";
    /**
     * 5 * 60 * 1000 = 300,000 ms, that is, five minutes.
     */
    private static final long DEFAULT_STALE_MILLIS = 5 * 60 * 1000;

    private long m_staleMillis;
    private final StoreJspScraper m_scraper;
    private long m_lastStorePageRefreshTime = 0;
    final String m_storePageUrl;
    Map<BandId, PacketRangeList<PacketRange>> m_lastScrapedStorePageData;
    private long m_lastDataAvailabilityPageRefreshTime;
    private final String m_dataAvailabilityPageUrl;
    private List<BandId> m_lastScrapedAvailabilityPageData;
    private final ProxyStoreFactory.ProxyStoreStrategyFactory<VersionTwoProxyStore> m_strategy;

    /**
     * Proxy store for connections to Version 2 digitizers (those running NDDT)
     * 
     * @param ipAddress
     *            IP address of the digitizer
     * @param port
     *            Port on which NDDT listens to data requests
     */
    public VersionTwoProxyStore(String ipAddress, int port, HttpClientFactory factory,
                    ProxyStoreFactory.ProxyStoreStrategyFactory<VersionTwoProxyStore> strategy) {
        super(new ProxyStoreHelper(factory), ipAddress, port);
        m_strategy = strategy;
        // The comma in the page template is the host slot, replaced by the digitizer's address and port.
        m_storePageUrl = STORE_JSP_PAGE.replaceFirst(",", getIpAddressAndPort());
        m_dataAvailabilityPageUrl = DATA_AVAILABILITY_JSP_PAGE.replaceFirst(",", getIpAddressAndPort());
        m_scraper = new StoreJspScraper();
        // Starts empty so the accessor never returns null before the first scrape.
        setLastScrapedStorePageData(new HashMap<BandId, PacketRangeList<PacketRange>>());
        m_lastScrapedAvailabilityPageData = new ArrayList<BandId>();
        m_staleMillis = DEFAULT_STALE_MILLIS;
    }

    @Override
    public ProxyStoreStrategy<VersionTwoProxyStore> getStrategy() {
        return m_strategy.getStrategy();
    }

    public void setStaleMs(long staleTimeoutMs) {
        m_staleMillis = staleTimeoutMs;
    }

    public long getStaleMs() {
        return m_staleMillis;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public NPPacket getMostRecentPacket(BandId bandId) throws StoreException, IOException {
        NPPacket packet = null;

        if (bandId.isTimeSeries()) {
            packet = getMostRecentTimeSeriesPacket(bandId);
        }
        else if (bandId.getBandName().equals(PredefinedTokens.BAND_SOH_ARM_META)) {
            // Retrieve an entry so that Station Manager knows we are alive
            packet = createSohArmMetadataPacket(bandId, Time.nowNanos(), PayloadOneFactory.instance());
        }
        // Null here also covers a time-series band whose location or MiniSEED download failed, so
        // this warning is logged for that case too.
        if (packet == null) {
            Log.warning(this, 8, "Only Timeseries and Metadata bands are currently supported.  Won't get Data for Band: "
                + bandId);
        }
        return packet;
    }

    static NPPacket createSohArmMetadataPacket(BandId bandId, long packetTimeNanos, PayloadFactory payloadFactory) {
        // Sequence numbers of -1 and a null position, because this packet carries only the
        // standard SOH metadata stamped with the given time.
        int sequenceNumber = -1;
        int metaSequenceNumber = -1;
        Position earthLocation = null;
        NPPacket packet = NpOnePacketFactory.create(sequenceNumber, metaSequenceNumber, packetTimeNanos, earthLocation,
            bandId);
        Metadata sohMetadata = getStandardSohMetadata();
        NmxField name = null;
        AbstractBinaryRdfPayload payload = payloadFactory.createBinaryRdf(packet.getHeader(), name,
            (RdfModelReadOnly) sohMetadata);
        packet.addPayload(payload);
        return packet;
    }

    private NPPacket getMostRecentTimeSeriesPacket(BandId bandId) throws StoreException, IOException {
        // Deduce a time range covering the last 60 seconds of the last range
        PacketRangeList<PacketRange> packetRanges = getAvailableRanges(bandId);
        if (packetRanges == null) {
            return null;
        }
        // The fabricated packet takes one less than the last sequence number of the newest range.
        int lastSeqNo = packetRanges.getLastRange().getLastSeqNo() - 1;
        long endTime = packetRanges.getLastRange().getEndTime();
        // 60,000,000,000 ns is 60 s, so the window is the last minute ending at the newest range's
        // end time.
        TimeRange timeRange = new InclusiveExclusiveTimeRange(endTime - 60000000000L, endTime);

        // Download data
        VersionTwoDataDownloader downloader = new VersionTwoDataDownloader(//
            getIpAddressAndPort(), getHttpClientFactory(), //
            ProxyStoreHelper.getNumHttpRetries(), ProxyStoreHelper.getHttpRetryIntervalMillis());
        final Pair<Position, DataBuffer> pair = downloadEarthLocationAndTimeseriesMiniSeedData(downloader, bandId,
            timeRange.getStart(), timeRange.getEnd());
        if (pair == null) {
            return null;
        }
        Position lastPacketLocation = pair.getFirst();
        DataBuffer dataBuffer = pair.getSecond();

        // Decode the last packet
        int recordSize = MiniSeed.getRecordSize(dataBuffer.getBuffer());
        ByteArray byteArray = dataBuffer.getByteArray();
        // Only the last record is decoded, at byte offset length minus recordSize. With 4096 bytes
        // and 512-byte records it reads bytes 3584 to 4096. This assumes every record has the size
        // read from the first one.
        DataRecord dataRecord = MiniSeed.decodeHeader(byteArray.get(dataBuffer.getLength() - recordSize, dataBuffer.getLength()));

        // Fabricate an NP packet.
        return createNPPacket(dataRecord, lastSeqNo, bandId, lastPacketLocation);
    }

    @Override
    public void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange sequenceRange, TimeRange timeRange)
        throws IOException {
        getUsingSequenceAndTime(handler, sequenceRange, timeRange, ProxyStoreHelper.getNumHttpRetries(),
            ProxyStoreHelper.getHttpRetryIntervalMillis());
    }

    private void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange sequenceRange, TimeRange timeRange,
                    int numRetries, int retryIntervalMillis) throws StoreException, IOException {
        if (handler == null) {
            Log.error(this, 9, "Handler is null.  Terminating data request.");
            return;
        }

        // init and finish bracket the whole multi-band fetch. A null handler returns before init.
        handler.init();
        getData(handler, sequenceRange, timeRange, numRetries, retryIntervalMillis);
        handler.finish();
    }

    protected void getData(NpPacketHandler handler, SequenceRange sequenceRange, TimeRange timeRange, int numRetries,
                    int retryIntervalMillis) throws StoreException, IOException {
        Collection<BandId> bands = handler.getBandIds();

        if (bands == null) {
            if (Log.isVerbose()) {
                Log.verbose(this, 6, "No Bands in handler.  Terminating data request.");
            }
            return;
        }

        // Integer division rounds down. With three bands each adds 33, so progress ends at 99.
        int percentPerBand = bands.isEmpty() ? 0 : 100 / bands.size();
        int i = 0;

        for (BandId bandId : bands) {
            if (bandId != null) {
                handler.startNextBand(bandId);

                NmxField bandName = bandId.getBandName();

                if (bandId.isTimeSeries()) {
                    getDataForBand(bandId, handler, timeRange, numRetries, retryIntervalMillis, sequenceRange);
                }
                else if (!bandName.equals(PredefinedTokens.BAND_SOH_ARM)) {
                    Log.warning(this, 8, "Only Timeseries bands are currently supported.  Won't get Data for Band: "
                        + bandId);
                }
                else {
                    //
                    // Download the SOH archive form the Noemax digitizer
                    //
                    VersionTwoDataDownloader csvDownloader = new VersionTwoDataDownloader(//
                        getIpAddressAndPort(), getHttpClientFactory(), numRetries, retryIntervalMillis);
                    long startNanos = timeRange.getStart();
                    SohCsv csvProcessor = downloadSohDataSet(csvDownloader, startNanos, getExclusiveEndNanos(timeRange));

                    //
                    // Set up a downloader and create a method by which the above archive can be converted to NP packets.
                    // In addition, the downloader is used to download locational information.
                    //
                    VersionTwoDataDownloader asciiDownloaderForOlderTaurus = //
                        prepareAsciiPacketDownloaderForOlderTaurus(numRetries, retryIntervalMillis, startNanos);

                    // Standard SOH metadata used to label the CSV columns
                    NmxRdfModelReadOnly standardMetadata = getStandardSohMetadata();

                    Map<String, NmxField> columnLabelToField = //
                        createColumnLabelToFieldMap(generateStandardSohChannelList(), standardMetadata, bandId.getDataSource());

                    convertCsvDataIntoPackets(csvProcessor, columnLabelToField, handler, bandId, asciiDownloaderForOlderTaurus);
                }
            }
            // Checked after each band, so a handler can stop the request between bands; the
            // remaining bands are not fetched.
            if (handler.isDone()) {
                if (Log.isVerbose()) {
                    Log.verbose(this, 7, "Data request terminated.");
                }
                return;
            }
            handler.setPercentDone((i + 1) * percentPerBand);
            i++;
        }
    }

    /**
     * Converts each CSV row into one NP-1 packet whose RDF payload holds that row's values, and
     * passes it to the handler.
     */
    static void convertCsvDataIntoPackets(SohCsv csvProcessor, Map<String, NmxField> columnLabelToField, NpPacketHandler handler,
                    BandId bandId, VersionTwoDataDownloader asciiDownloaderForOlderTaurus) throws IOException {

        //
        // Values to use if the incoming data isn't up to spec
        //
        Position packetLocation = null;
        int sequenceNumber = 0;

        //
        // Each data line downloaded from the Taurus becomes
        // an "ARM" record type (i.e. RDF value triples).
        // This code simply moves data from one format to another.
        //
        for (Long timestampForRow : csvProcessor.getIndexedTimestamps()) {
            // CSV timestamps are whole seconds and packet times are nanoseconds.
            long packetTimeNanos = Time.secondsToNanos(timestampForRow);
            SortedMap<String, String> rowData = csvProcessor.getDataForTimestamp(timestampForRow);

            // Fetch location from column data. If fetch fails,
            // go and re-download field from ASCII (i.e., pre-CSV) data.
            packetLocation = tryLoadingLocationFromRowData(packetLocation, rowData);

            if (packetLocation == null) {
                // Do ASCII pull to retrieve packet location.
                packetLocation = downloadEarthLocation(asciiDownloaderForOlderTaurus);
            }

            RdfModel triples = createTriplesForCsvDataRow(columnLabelToField, rowData);
            // Sequence numbers follow row order, starting at 0 on each call. Every row uses a meta
            // sequence number of 1.
            NPPacket packet = NpOnePacketFactory.create(sequenceNumber, 1, packetTimeNanos, packetLocation, bandId);
            AbstractBinaryRdfPayload payload = PayloadOneFactory.instance().createBinaryRdf(packet.getHeader(), null,
                triples);
            packet.addPayload(payload);
            handler.process(packet);
            sequenceNumber++;
        }
    }

    /**
     * Get an ASCII data packet in order to extract location information from it.
     * 
     * @param numRetries
     * @param retryIntervalMillis
     * @param startNanos
     * @return downloader set up for the first time series band
     */
    private VersionTwoDataDownloader prepareAsciiPacketDownloaderForOlderTaurus(int numRetries, int retryIntervalMillis,
                    long startNanos) {
        Collection<BandId> timeSeriesBandIds = getTimeSeriesBandIds();
        // At least one time-series band must exist. Otherwise iterator().next() throws
        // NoSuchElementException.
        BandId timeSeriesBand = timeSeriesBandIds.iterator().next();
        VersionTwoDataDownloader asciiDownloaderForOlderTaurus = new VersionTwoDataDownloader(//
            getIpAddressAndPort(), getHttpClientFactory(), numRetries, retryIntervalMillis);
        asciiDownloaderForOlderTaurus.addBand(timeSeriesBand);
        asciiDownloaderForOlderTaurus.setStartNanos(startNanos);
        // One second from the start of the SOH range is requested, only so the ASCII reply can be
        // parsed for the position.
        asciiDownloaderForOlderTaurus.setEndNanos(startNanos + Time.secondsToNanos(1));
        return asciiDownloaderForOlderTaurus;
    }

    /**
     * Attempt to get a {@link Position} from the given rowData. If the data cannot be found, then the defaultLocation is returned
     * instead.
     * 
     * @param defaultLocation
     *            the location to set (if any)
     * @param rowData
     *            the row to extract
     * @return a valid {@link Position}; note that if the data was not present, then the result will be {@code defaultLocation}
     *         (i.e., the parameter; see above)
     */
    static Position tryLoadingLocationFromRowData(Position defaultLocation, SortedMap<String, String> rowData) {
        Position result = defaultLocation;

        if (rowData.containsKey( LAT_DEG ) && rowData.containsKey( LONG_DEG )) {
            String latitudeString = rowData.get( LAT_DEG );
            String longitudeString = rowData.get( LONG_DEG );
            // A non-numeric value makes Double.parseDouble throw NumberFormatException out of the
            // whole conversion. Altitude is always 0.
            double latitude = Double.parseDouble( latitudeString );
            double longitude = Double.parseDouble( longitudeString );
            result = new Position( latitude, longitude, 0 );
        }
        return result;
    }

    /**
     * Download the SOH archive from an Noemax digitizer
     * 
     * @param downloader
     *            downloader to pull the data from
     * @param startNanos
     *            inclusive start of range to retrieve
     * @param endNanos
     *            exclusive end of range to retrieve
     * @return populated {@link SohCsv}
     * @throws IOException
     *             thrown by the {@link VersionTwoDataDownloader}
     */
    protected static SohCsv downloadSohDataSet(VersionTwoDataDownloader downloader, long startNanos, long endNanos)
        throws IOException {
        // The URL is built only for the log line.
        String generalUrl = downloader.generateUrl(null);
        Log.info(CLASS_NAME, 35, "Downloading SOH data set " + describeUrlForLog(generalUrl));
        SohCsv csvProcessor = new SohCsv();
        downloader.setStartNanos(startNanos);
        downloader.setEndNanos(endNanos);

        // Each format is a separate request, merged into one SohCsv keyed by the format name. A
        // format that is missing or not CSV is logged and skipped, so rows lack its columns.
        for (DataFormat dataFormat : ARM_SOH_DATA_FORMATS) {
            String format = dataFormat.toString();

            Log.verbose(CLASS_NAME, 32, "Downloading " + format + "...");
            String csvData = downloader.downloadAsString(dataFormat);

            if (csvData != null) {
                StringRandomAccess csvStream = new StringRandomAccess(csvData);
                boolean wasAdded = csvProcessor.add(format, csvStream);
                if (!wasAdded) {
                    Log.warning(CLASS_NAME, 33, "Downloaded data stream for '" + format
                        + "' was not recognised as CSV.  First 80 characters: '" + csvData.substring(0, Math.min(80, csvData.length()))
                        + "'.");
                }
            }
            else {
                Log.warning(CLASS_NAME, 34, "No data downloaded for '" + format + "'.");
            }
        }
        return csvProcessor;
    }

    static RdfModel createTriplesForCsvDataRow(Map<String, NmxField> columnLabelToField, SortedMap<String, String> rowData) {
        // Sized by the number of columns. Columns without a mapped field add nothing.
        RdfModel triples = RdfModelFactory.load(rowData.size());

        for (Map.Entry<String, String> nameValuePair : rowData.entrySet()) {
            String key = nameValuePair.getKey();
            String value = nameValuePair.getValue();

            final NmxField subject = columnLabelToField.get(key);
            if (subject == null) {
                // Ignore columns with no known field (e.g., timestamp)
                continue;
            }

            // By definition, the ARM column's data will be a literal object in the RDF.
            NmxField object = NmxFieldFactory.loadLiteral(value);

            Triple tripleForRow = TripleFactory.triple(subject, PredefinedTokens.RDF_VALUE, object, true);
            triples.addTriple(tripleForRow);
        }
        return triples;
    }

    /**
     * Maps each expected CSV header to its SOH field so downloaded rows can be turned into
     * triples.
     */
    static Map<String, NmxField> createColumnLabelToFieldMap(List<NmxField> sohColumns, NmxRdfModelReadOnly metadata,
                    InstrumentId instrumentId) {
        Map<String, NmxField> columnLabelsToFields = new HashMap<String, NmxField>();

        for (NmxField columnField : sohColumns) {
            // This label must match the downloaded CSV header exactly. A column whose header
            // differs finds no field in createTriplesForCsvDataRow and is dropped without a
            // warning.
            String columnLabel = getVersionTwoCsvColumnHeader(columnField, metadata, instrumentId);
            // If two fields produce the same label, the later one replaces the earlier one in the
            // map.
            columnLabelsToFields.put(columnLabel, columnField);
        }
        return columnLabelsToFields;
    }

    private static void addGpsTimeColumnsToList(Metadata meta, List<NmxField> destinationList) {
        RetrievalSettings.addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_ALTITUDE,
            PredefinedTokens.NMX_TYPE_EARTH_LOCATION);

        RetrievalSettings.addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_GPS_STATUS,
            PredefinedTokens.NMX_TYPE_GPS);

        RetrievalSettings.addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_GPS_NUMBER_OF_SATELLITES,
            PredefinedTokens.NMX_TYPE_GPS);

        RetrievalSettings.addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_GPS_PDOP,
            PredefinedTokens.NMX_TYPE_GPS);

        RetrievalSettings.addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_GPS_TDOP,
            PredefinedTokens.NMX_TYPE_GPS);

        RetrievalSettings.addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_PHASELOCK,
            PredefinedTokens.NMX_TYPE_TIMING);

        RetrievalSettings.addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_TIME_UNCERTAINTY,
            PredefinedTokens.NMX_TYPE_TIMING);

        RetrievalSettings.addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_DACCOUNT,
            PredefinedTokens.NMX_TYPE_TIMING);

        RetrievalSettings.addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_TIME_ERROR,
            PredefinedTokens.NMX_TYPE_TIMING);

        RetrievalSettings.addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_LAST_UPDATE_TIME,
            PredefinedTokens.NMX_TYPE_GPS);
    }

    /**
     * Create the list of channels used by an SOH dataset from a Taurus. The list is composed by querying a pre-packaged RDF file.
     * 
     * @return list of channels making up the SOH dataset
     */
    static List<NmxField> generateStandardSohChannelList() {
        Metadata metaData = getStandardSohMetadata();

        // Description of channels in SOH dataset
        List<NmxField> channels = new ArrayList<NmxField>();
        addGpsTimeColumnsToList(metaData, channels);
        RetrievalSettings.addGpsSatelliteColumnsToList(metaData, channels);
        RetrievalSettings.addEnvironmentColumnsToList(metaData, channels);
        RetrievalSettings.addInstrumentColumnsToList(metaData, channels);

        return channels;
    }

    /**
     * Generate a CSV header-label for the given subject, using the given metadata. The instrument id is included for detail, as well
     * as a generic component-data type if a lookup fails to produce a valid match for the subject.
     * 
     * @param subject
     *            the subject of the column
     * @param metadata
     *            any available metadata
     * @param instrumentId
     *            the instrument that provided the column's data
     * @return a column header sufficient for lookup
     */
    static String getVersionTwoCsvColumnHeader(NmxField subject, NmxRdfModelReadOnly metadata, InstrumentId instrumentId) {

        StringBuilder result = new StringBuilder();
        String label = metadata.getLabelString(subject);

        if (label == null) {
            label = formatSubjectForCsvColumnHeader(subject, instrumentId);
        }
        result.append(label);

        String unitsLabel = null;
        NmxField units = metadata.getUnits(subject);

        if (units != null) {
            unitsLabel = metadata.getLabelString(units);
        }

        if (unitsLabel == null) {
            unitsLabel = formatSubjectForCsvColumnHeader(subject, instrumentId);
        }

        // The fallback label always contains "/", so parentheses are skipped only when the
        // metadata gives an empty units label. The header has no space before the units, as in
        // label(units).
        if (unitsLabel.length() > 0) {
            result.append('(').append(unitsLabel).append(')');
        }
        return result.toString();
    }

    static String formatSubjectForCsvColumnHeader(NmxField subject, InstrumentId instrumentId) {
        return instrumentId.toString() + "/" + subject.toString() + "/";
    }

    protected static RdfCache getV2SohMetadataCache() {
        // Created once and shared by all instances. The class lock makes concurrent first callers
        // build a single cache.
        if (s_v2SohMetadataCache == null) {
            synchronized (VersionTwoProxyStore.class) {
                if (s_v2SohMetadataCache == null) {
                    s_v2SohMetadataCache = new RdfCache(SOH_V2_METADATA_FILES);
                }
            }
        }
        return s_v2SohMetadataCache;
    }

    protected static NmxRdfModelReadOnly getStandardSohMetadata() {
        return getV2SohMetadataCache().getRdf();
    }

    protected void getDataForBand(BandId bandId, NpPacketHandler handler, TimeRange timeRange, int numRetries,
                    int retryIntervalMillis, SequenceRange sequenceRange) throws StoreException, IOException {

        if (Log.isDebug()) {
            Log.debug(this, 5, "Getting data " + bandId + " " + (timeRange != null ? timeRange.toString() : "")
                + (sequenceRange != null ? sequenceRange.toString() : ""));
        }

        VersionTwoDataDownloader downloader = new VersionTwoDataDownloader(getIpAddressAndPort(), getHttpClientFactory(),
            numRetries, retryIntervalMillis);

        // With a null time range nothing is downloaded. The sequence range is used only in the
        // debug line above.
        if (timeRange != null) {
            Pair<Position, DataBuffer> pair = //
                downloadEarthLocationAndTimeseriesMiniSeedData(downloader, bandId, timeRange.getStart(), getExclusiveEndNanos(
                    timeRange));
            if (pair == null) {
                return;
            }
            Position timeSeriesLocation = pair.getFirst();
            DataBuffer dataBuffer = pair.getSecond();
            processMiniSeedData(dataBuffer, handler, bandId, timeRange, timeSeriesLocation);
        }
    }

    /**
     * When the VersionTwo Taurus generates time series MiniSEED data, it does not include enough data to infer the EarthLocation.
     * However, the Taurus does make available its location in ascii format. This information is used to determine the EarthLocation
     * of the MiniSEED data representing the time series. To get this information, this method will instigate two data requests:
     * <ol>
     * <li>A request for ascii to determine location of digitizer.</li>
     * <li>A request for MiniSEED samples between {@code startNanos} and {@code endNanos}. When we process the MiniSEED data, the
     * previously found location will be used.</li>
     * </ol>
     * 
     * @param downloader
     *            the downloader to pull the data
     * @param bandId
     *            the band of interest
     * @param startNanos
     *            the record start (inclusive)
     * @param endNanos
     *            the record end (exclusive)
     * @return a pair containing the digitizer's {@link Position} (first) and the MiniSEED samples (second). If either can't be
     *         retrieved, null is returned.
     * @throws IOException
     *             data problems
     */
    protected static Pair<Position, DataBuffer> downloadEarthLocationAndTimeseriesMiniSeedData(VersionTwoDataDownloader downloader,
                    BandId bandId, long startNanos, long endNanos) throws IOException {

        // Pull location from ascii packet
        downloader.addBand(bandId);
        downloader.setStartNanos(startNanos);

        // Request only the first second to obtain the location. Once obtained, the end-nanos is adjusted so that the
        // requested data can be downloaded.
        downloader.setEndNanos(startNanos + Time.secondsToNanos(1));
        Position timeSeriesLocation = downloadEarthLocation(downloader);
        // Without a position no MiniSEED request is made, and the caller gets null for the whole
        // band.
        if (timeSeriesLocation == null) {
            // No data can be returned without the location of the time series.
            return null;
        }

        // Download MiniSEED using the original end-nanos requested
        downloader.setEndNanos(endNanos);
        DataBuffer dataBuffer = downloader.downloadAsDataBuffer( DataFormat.MiniSEED);
        // Null covers a failed MiniSEED download. Callers treat it like a missing location.
        if (dataBuffer == null) {
            // Something went wrong
            return null;
        }
        return new Pair<Position, DataBuffer>(timeSeriesLocation, dataBuffer);
    }

    /**
     * Download an ASCII data packet in order to use it to extract the location of the digitizer. The downloader is expected to have
     * been loaded with all of the information that is needed such that it can download the packet that should loaded for a given
     * bandID.
     * 
     * @param downloader
     *            a downloader set up to grab an ASCII download in order to parse out the digitizer's {@link Position}.
     * @return the digitizer's {@link Position}, or null if the location could not be found.
     * @throws IOException
     *             general data-messages
     */
    static Position downloadEarthLocation(VersionTwoDataDownloader downloader) throws IOException {
        String asciiData = downloader.downloadAsString(DataFormat.ASCII);
        if (asciiData == null) {
            return null;
        }

        try {
            // A ParseException is logged with the raw reply and reported as a null position.
            return Position.parseLocationFromAsciiDownload(asciiData);
        }
        catch( ParseException pe) {
            Log.error( CLASS_NAME, 30, "Unable to determine an EarthLocation from ASCII packet: " + asciiData, pe );
            return null;
        }
    }

    /**
     * Turns each MiniSEED record that overlaps the floored range into an NP-1 packet carrying the
     * given position.
     */
    protected void processMiniSeedData(DataBuffer dataBuffer, NpPacketHandler handler, BandId bandId, TimeRange timeRange,
                    Position timeSeriesLocation) {

        //
        // Compute an effective time range to work with for this data packet
        // (i.e. a limit on the start time to account
        // for inaccurate requests for data before sample 0
        //
        TimeRange adjustedTimeRange = getTimeRangeWithStartTimeFloored(timeRange);

        //
        // Iterate over each mini-seed sub-packet creating
        // np-1 packets for each one
        //
        int recordSize = MiniSeed.getRecordSize(dataBuffer.getBuffer());
        ByteArray byteArray = dataBuffer.getByteArray();
        int numberOfProcessedPackets = 0;

        // Records are walked at the size of the first record's header. The sequence number i /
        // recordSize is the record's index within this download, so it restarts at 0 for every
        // request. For example, offset 1024 with 512-byte records gives sequence 2.
        for (int i = 0; i < dataBuffer.getLength(); i += recordSize) {
            DataRecord dataRecord = null;
            dataRecord = MiniSeed.decodeHeader(byteArray.get(i, i + recordSize));

            // Record end time is in seconds and converted to nanoseconds to match the start.
            TimeRange dataRecordTimeRange = new InclusiveExclusiveTimeRange(dataRecord.getRecordStartTimeInNs(), (long) Time
                .secondsToNanos(dataRecord.getRecordEndTime()));

            //
            // Does the dataRecord time range overlap with the adjusted time Range?
            //
            if (!adjustedTimeRange.doesOverlap(dataRecordTimeRange)) {
                Log.warning(this, 25, "Start time of dataRecord [" + bandId + " Time: " + dataRecordTimeRange
                    + "] is not in range: " + adjustedTimeRange + ".");
            }
            else {
                // Create np-1 packet from the latest MiniSEED sub-packet
                // creates payload and np_1 header
                NPPacket packet = createNPPacket(dataRecord, i / recordSize, bandId, timeSeriesLocation);

                //
                // Yes, the data record range is in range, but what about the packet itself?
                //
                if (!adjustedTimeRange.doesOverlap(packet.getTimeRange())) {
                    Log.warning(this, 27, "Start time of packet [" + packet + " Time: " + packet.getTimeRange()
                        + "] is not in range: " + adjustedTimeRange + ".  This packet won't be processed");
                }
                else {
                    handler.process(packet);
                    numberOfProcessedPackets++;
                }
            }
        }

        if (numberOfProcessedPackets == 0) {
            // Throwing when nothing reached the handler turns an empty download, or one entirely
            // outside the range, into a failure of the band request.
            throw new StoreException("No packets received for " + bandId + " during timeRange: " + adjustedTimeRange);
        }
    }

    /**
     * There are two possible ways to request MiniSEED data. One way is to provide it start and end times, and the other way is to
     * ask for a specific section by giving it a sequence range. The problem is that even if a data source requests from time X to
     * Y, it may receive slightly less than, or slightly more than this range. This method sets what the start time of the range
     * actually is.
     * 
     * @param timeRange
     *            requested range containing start and end times
     */
    protected TimeRange getTimeRangeWithStartTimeFloored(TimeRange timeRange) {
        // We always take the floor of seconds in this case to account for the 1-2 MiniSEED packet received
        // that may be 1-2 samples before sample 0

        long startTime = Time.secondsToNanos(Time.nanosToSeconds(timeRange.getStart()));
        return new InclusiveExclusiveTimeRange(startTime, getExclusiveEndNanos(timeRange));
    }

    protected NPPacket createNPPacket(DataRecord dataRecord, int sequenceNumber, BandId bandId, Position earthLocation) {
        long time = dataRecord.getRecordStartTimeInNs();
        NPPacket packet = NpOnePacketFactory.create(sequenceNumber, -1, time, earthLocation, bandId);
        packet.addPayload(PayloadOneFactory.instance().createSteimOne(packet.getHeader(), dataRecord.getCompressedSamples(),
            (short) dataRecord.getSampleRate(), dataRecord.getNumberSamples()));
        return packet;
    }

    protected String getDataFormat() {
        return RetrievalConstants.Output.MINISEED.getTitle();
    }

    @Override
    public List<PacketRange> getAvailableRanges(BandId band, TimeRange time) throws StoreException,
                    TooManyGapsInStoreException {
        return getStrategy().getAvailableRanges(this, band, time);
    }

    @Override
    protected PacketRangeList<PacketRange> getAvailableRanges(BandId band) throws StoreException {
        try {
            return getStrategy().getAvailableRanges(this, band);
        }
        catch (TooManyGapsInStoreException e) {
            throw new StoreException("Cannot get available ranges for " + band + " from " + getStoreId());
        }
    }

    /**
     * Retrieves a list of band IDs that the store has data for.
     * 
     * @return a set of band IDs
     */
    @Override
    public Set<BandId> getBandIds() throws StoreException {
        return getStrategy().getBandIds(this);
    }

    public List<BandId> getBandIds(int numRetries, int retryIntervalMillis) throws StoreException, IOException {
        List<BandId> bandList = new ArrayList<BandId>();
        fetchAvailabilityData(getHelper().getHttpClient(m_storePageUrl, numRetries, retryIntervalMillis));
        // Band ids come from the store page, not the availability page, and may be up to
        // m_staleMillis old. They are copied into a new list.
        bandList.addAll(m_lastScrapedStorePageData.keySet());
        return bandList;
    }

    /**
     * Synchronized so concurrent callers wait for one refresh instead of each scraping the page.
     */
    synchronized void fetchAvailabilityData(GenericHttpClient client) throws StoreException, IOException {
        long now = System.currentTimeMillis();
        long elapsed = now - m_lastStorePageRefreshTime;

        // The refresh time starts at 0, so the first call always scrapes. Within the stale window
        // the cached map is reused. A zero timeout still reuses data within the same millisecond,
        // because elapsed must be strictly greater.
        if (elapsed > m_staleMillis) {
            Log.info(this, 3, "Refreshing proxy data");
            String response = m_scraper.getStorePage(client);
            m_lastScrapedStorePageData = m_scraper.getStoreAvailabiltyFromPage( response);
            // The timestamp moves only after a successful scrape, so an exception from the page
            // fetch leaves the old data and makes the next call retry.
            m_lastStorePageRefreshTime = now;
        }
    }

    final synchronized List<BandId> scrapeTimeSeriesBandIds() throws StoreBusyException, IOException {
        long now = System.currentTimeMillis();
        long elapsed = now - m_lastDataAvailabilityPageRefreshTime;

        if (elapsed > m_staleMillis) {
            m_lastScrapedAvailabilityPageData = new DataAvailabilityJspScraper(getHelper().getHttpClient(
                m_dataAvailabilityPageUrl, ProxyStoreHelper.getNumHttpRetries(), ProxyStoreHelper.getHttpRetryIntervalMillis()))
                .getTimeSeriesBandIdsFromPage();
            m_lastDataAvailabilityPageRefreshTime = now;
        }
        // This returns the cached list object itself, not a copy.
        return m_lastScrapedAvailabilityPageData;
    }

    @Override
    public MapRegion getAvailableMapRegion(BandId bandId) {
        throw new UnsupportedOperationException("Cannot get Available Map Region from a Version Two Proxy Store");
    }

    @Override
    public long getSpaceUsed() {
        throw new UnsupportedOperationException("Cannot get Spaced Used from a Version Two Proxy Store");
    }

    @Override
    public long getSpaceUsed(BandId bandId) throws StoreException {
        throw new UnsupportedOperationException("Cannot get Spaced Used for a Band from a Version Two Proxy Store");
    }

    @Override
    public float percentUsed() {
        throw new UnsupportedOperationException("Cannot get Percent Used from a Version Two Proxy Store");
    }

    @Override
    public float percentUsed(BandId bandId) throws StoreException {
        throw new UnsupportedOperationException("Cannot get Percent Used for a Band from a Version Two Proxy Store");
    }

    protected Map<BandId, PacketRangeList<PacketRange>> getLastScrapedStorePageData() {
        return m_lastScrapedStorePageData;
    }

    protected void setLastScrapedStorePageData(Map<BandId, PacketRangeList<PacketRange>> lastRawData) {
        m_lastScrapedStorePageData = lastRawData;
    }

    @Override
    public long getOldestLivePacketTime(ProgressMonitor monitor, BandId band) throws StoreException {
        long oldestLivePacketTime = getOldestLivePacketTime(band);
        // Nothing is computed, so the monitor is marked done at once.
        monitor.setDone(this);
        return oldestLivePacketTime;
    }

    @Override
    public long getOldestLivePacketTime(BandId band) throws StoreException {
        // Always returns 0
        return 0;
    }

    @Override
    public boolean isReliableGetAvailabilities() {
        // Availability here comes from scraped pages cached for up to m_staleMillis.
        return false;
    }
}
