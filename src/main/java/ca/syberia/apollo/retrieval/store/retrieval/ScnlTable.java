package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.field.Token;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataException;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A mapping of SEED network, station, channel, and location "strings" to NmxUris.
 */
public class ScnlTable implements Cloneable {

    private static final String CLASS_NAME = Log.getSimpleName(ScnlTable.class);

    protected static final String STATION_TABLE_FILE_NAME = "StationTable.scnl";

    /**
     * Type for SEED network name triple
     */
    public static final Token NMX_TYPE_SEED_NETWORK_NAME = PredefinedTokens.NMX_TYPE_SEED_NETWORK_NAME;

    /**
     * Type for SEED station name triple
     */
    public static final Token NMX_TYPE_SEED_STATION_NAME = PredefinedTokens.NMX_TYPE_SEED_STATION_NAME;

    /**
     * Type for SEED location triple
     */
    public static final Token NMX_TYPE_SEED_LOCATION = PredefinedTokens.NMX_TYPE_SEED_LOCATION;

    /**
     * Type for SEED channel triple
     */
    public static final Token NMX_TYPE_SEED_CHANNEL_NAME = PredefinedTokens.NMX_TYPE_SEED_CHANNEL_NAME;

    /**
     * SEED network name URI
     */
    public static final Token NETWORK = PredefinedTokens.RESOURCE_SEED_NETWORK;

    /**
     * SEED station name URI
     */
    public static final Token STATION = PredefinedTokens.RESOURCE_SEED_STATION;

    /**
     * SEED location URI
     */
    public static final Token LOCATION = PredefinedTokens.RESOURCE_SEED_LOCATION;

    /**
     * Token for multi-field for channel 1
     */
    public static final Token CHANNEL1 = PredefinedTokens.RESOURCE_SEED_CHANNEL1;

    /**
     * Token for multi-field for channel 2
     */
    public static final Token CHANNEL2 = PredefinedTokens.RESOURCE_SEED_CHANNEL2;

    /**
     * Token for multi-field for channel 3
     */
    public static final Token CHANNEL3 = PredefinedTokens.RESOURCE_SEED_CHANNEL3;

    /**
     * Indexed by the 0-based value from getChannelIndex, so only metadata indices 1 to 3 map to a
     * channel part. Any other index throws ArrayIndexOutOfBoundsException where the array is used.
     */
    protected static final Token[] CHANNEL_URIS = { CHANNEL1, CHANNEL2, CHANNEL3 };

    /**
     * The number of triples that are loaded per channel.
     */
    // channel = 4 +
    // type = 1 +
    // network = 3 +
    // station = 3 +
    // location = 3 =
    // TOTAL = 14
    public static final int TRIPLES_PER_CHANNEL = 14;

    /**
     * The name of the file this object was created with. null if this object was created otherwise (i.e., a default ctor)
     */
    private String m_fileName;

    /**
     * The map of NMX URIs for time series channels to SEED S, C, N, and L.
     */
    private Map<NmxField, ChannelMapItem> m_map = new HashMap<>();

    /**
     * Create an object with the data read from an existing file.
     */
    public ScnlTable(String fileName) throws IOException {
        setFileName(fileName);

        File file = new File(fileName);

        if ( !file.exists() ) {
            throw new IOException("Station table file: " + fileName + " does not exist.");
        }

        if (file.isDirectory()) {
            throw new IOException("Station table file: " + fileName + " is a directory.");
        }

        setScnlMap(makeScnlMap(fileName));
    }

    /**
     * Create an object from the inputs provided.
     */
    public ScnlTable(String fileName, String network, String channels, List<NmxField> ids) throws Exception {
        setFileName(fileName);
        // The location is two spaces. createChannelMapItem checks location only for zero length,
        // without trimming, so this blank value survives the round trip while blank network,
        // station or channel names do not.
        createScnlMapping(network, ids, buildChannelStrings(channels), "  ");
    }

    public ScnlTable(String fileName, String network, String[] channels, String location, List<NmxField> ids)
            throws Exception {
        setFileName(fileName);
        createScnlMapping(network, ids, channels, location);
    }

    public ScnlTable() {
        super();
    }

    /**
     * Common processing code to create a channel mapping.
     */
    protected void createScnlMapping(String network, List<NmxField> ids, String[] chanStrings, String location) {
        // The mapping is built as triples and then parsed by the same code that reads files, so
        // in-memory and loaded tables hold the same shape. Channels whose metadata lookup fails
        // produce no triples and are absent from the map.
        setScnlMap(makeScnlMap(makeTriplesBundle(ids, network, chanStrings, location)));
    }

    /**
     * Read a file and return a turtle model.
     */
    protected RdfModel load(String fileName) throws IOException {
        // The stream is closed in finally on both success and failure. Read errors are logged and
        // rethrown to the caller.
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(new File(fileName));

            TurtleReader reader = new TurtleReader();
            return reader.read(fis);
        }
        catch (IOException e) {
            Log.error(this, 10, "Couldn't read file: " + fileName, e);
            throw e;
        }
        finally {
            if ( fis != null ) {
                fis.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Object clone() {
        try {
            ScnlTable result = (ScnlTable) super.clone();

            // Goes through getFileName, so a clone of a table with no name gets
            // STATION_TABLE_FILE_NAME set explicitly.
            result.m_fileName = getFileName();

            // A fresh map keeps puts on the clone from reaching the original. The ChannelMapItem
            // values themselves are shared, not copied.
            result.m_map = new HashMap<>();

            for ( NmxField channel : getScnMap().keySet() ) {
                result.m_map.put(channel, get(channel));
            }

            return result;
        }
        catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Load a turtle bundle with triples for the supplied list of resources and SNCL strings.
     */
    protected RdfModel makeTriplesBundle(List<NmxField> channels, String network, String[] chanStrings,
            String location) {
        GlobalMetadata globalMetadata = MetadataFinder.getGlobal();
        // Capacity is sized for 14 triples per channel.
        RdfModel triples = RdfModelFactory.load(TRIPLES_PER_CHANNEL * channels.size());
        NmxField networkNameField = NmxFieldFactory.loadLiteral(network);
        NmxField locationNameField = NmxFieldFactory.loadLiteral(location);
        // chanStrings must hold at least three names. Each channel's name is picked by that
        // channel's index on its instrument, e.g. index 0 takes chanStrings[0]. Network and
        // location are shared by all channels; station is derived per instrument.
        NmxField[] channelNameFields = new NmxField[3];
        channelNameFields[0] = NmxFieldFactory.loadLiteral(chanStrings[0]);
        channelNameFields[1] = NmxFieldFactory.loadLiteral(chanStrings[1]);
        channelNameFields[2] = NmxFieldFactory.loadLiteral(chanStrings[2]);

        for ( NmxField channel : channels ) {
            InstrumentId instrumentId = globalMetadata.getInstrumentIdForResource(channel);
            NmxField stationNameField = NmxFieldFactory.loadLiteral(getStationFromInstumentId(instrumentId));

            contributeTimeSeriesChannelTriples(triples, globalMetadata, instrumentId, channelNameFields, channel,
                    stationNameField, networkNameField, locationNameField);
        }

        return triples;
    }

    /**
     * Create from the supplied arguments the minimum set of triples required to represent a time series channel.
     */
    public static void contributeTimeSeriesChannelTriples(RdfModel triples, GlobalMetadata storeGlobalMetadata,
        InstrumentId instrumentId, NmxField[] channelNameFields, NmxField channel, NmxField stationNameField,
        NmxField networkNameField, NmxField locationNameField) {
        try {
            // The index is resolved before any triple is added, and only this call throws
            // MetadataException. A failing channel therefore contributes none of its 14 triples
            // rather than a partial set.
            int channelIndex = getChannelIndex(storeGlobalMetadata, instrumentId, channel);
            NmxField channelName = channelNameFields[channelIndex];

            addChannelTriples(triples, channel, channelIndex, channelName);
            addChannelTypeTriple(triples, channel);
            addNetworkTriples(triples, networkNameField, channel);
            addStationTriples(triples, stationNameField, channel);
            addLocationTriples(triples, locationNameField, channel);
        }
        catch (MetadataException e) {
            Log.warning(CLASS_NAME, 1, "Channel: " + channel + " was not added to scnl map", e);
        }
    }

    /**
     * Creates a turtle bundle from the in-memory map and triple values from an existing file (if one exists).
     */
    protected RdfModel makeTriplesBundleFromMap() {
        Map<NmxField, ChannelMapItem> onDiskScnlMap = null;
        RdfModel onDiskTriples = null;

        // If the file cannot be read, onDiskTriples stays null and the empty map makes every
        // lookup below return null. Under the equals contract every channel then takes the
        // regenerate branch, so addTriplesFromDisk is never given null.
        try {
            onDiskTriples = load(getFileName());
            onDiskScnlMap = makeScnlMap(onDiskTriples);
        }
        catch (IOException e) {
            // Oh well, we will just progress as if the file isn't there....it will get written over later.
            Log.warning(this, 11, "Problem reading existing file assuming empty ...", e);
            onDiskScnlMap = new HashMap<>();
        }

        GlobalMetadata globalMetadata = MetadataFinder.getGlobal();
        RdfModel triples = RdfModelFactory.load(TRIPLES_PER_CHANNEL * getScnMap().size());

        for ( NmxField channel : getScnMap().keySet() ) {
            ChannelMapItem channelMapItem = get(channel);
            ChannelMapItem onDiskMapItem;

            // Entries whose SCNL was incomplete when loaded are skipped, so they are dropped from
            // the written file.
            if ( channelMapItem == null ) {
                continue;
            }

            onDiskMapItem = get(onDiskScnlMap, channel);

            // An unchanged entry reuses its on-disk triples as they are, keeping any extra triples
            // stored on the channel or its parts. A changed or new entry is regenerated from the
            // item and the current metadata.
            if ( channelMapItem.equals(onDiskMapItem) ) {
                try {
                    triples.addTriples(addTriplesFromDisk(channel, onDiskTriples).getTriples());
                }
                catch (SchemaException e) {
                    Log.warning(this, 12, "Problem adding triples from disk for channel: " + channel, e);
                }
            }
            else {
                createAndAddTriples(globalMetadata, triples, channel, channelMapItem);
            }
        }

        return triples;
    }

    /**
     * Retrieve triples for the supplied subject from the previously read triples.
     */
    protected RdfModel addTriplesFromDisk(NmxField subject, RdfModel onDiskTriples) throws SchemaException {
        // Recurses through every has-part child, so the result holds the channel's own triples
        // plus those of its network, station, location and channel parts, and of any parts below
        // them.
        RdfModel triples = RdfModelFactory.load(TRIPLES_PER_CHANNEL);
        RdfModel triplesWithSubject = onDiskTriples.getWithSubject(subject);

        triples.addTriples(triplesWithSubject.getTriples());

        NmxRdfModel metaBundle = RdfModelFactory.loadNmxRdfModel(triplesWithSubject);
        Collection<NmxField> parts = metaBundle.getParts(subject);

        for ( NmxField partSubject : parts ) {
            triples.addTriples(addTriplesFromDisk(partSubject, onDiskTriples).getTriples());
        }

        return triples;
    }

    /**
     * Create new triples for the supplied arguments.
     */
    protected void createAndAddTriples(GlobalMetadata globalMetadata, RdfModel triples, NmxField channel,
            ChannelMapItem channelMapItem) {
        try {
            // Only the channel index comes from current metadata; the names come from the map
            // item. A MetadataException here is thrown before any triple is added and leaves the
            // channel out of the written file.
            InstrumentId instrumentId = globalMetadata.getInstrumentIdForResource(channel);

            addChannelTriples(triples, NmxFieldFactory.loadLiteral(channelMapItem.getChannel()), channel, instrumentId);
            addChannelTypeTriple(triples, channel);
            addNetworkTriples(triples, NmxFieldFactory.loadLiteral(channelMapItem.getNetwork()), channel);
            addStationTriples(triples, NmxFieldFactory.loadLiteral(channelMapItem.getStation()), channel);
            addLocationTriples(triples, NmxFieldFactory.loadLiteral(channelMapItem.getLocation()), channel);
        }
        catch (MetadataException e) {
            Log.warning(this, 15, "Channel: " + channel + " was not added to scnl map", e);
        }
    }

    /**
     * Add the triple &lt;TimeSeriesUri, RDF Type, NMX Time Series&gt; to the specified model
     */
    public static void addChannelTypeTriple(RdfModel triples, NmxField channel) {
        triples.addTriple(TripleFactory.triple(channel, PredefinedTokens.RDF_TYPE, PredefinedTokens.NMX_TYPE_TIME_SERIES,
                false));
    }

    /**
     * Update the supplied triples bundle with a channel name triple.
     */
    protected void addChannelTriples(RdfModel triples, NmxField[] channelNameFields, NmxField channel,
            InstrumentId instrumentId) throws MetadataException {
        int channelIndex = getChannelIndex(instrumentId, channel);
        NmxField channelName = channelNameFields[channelIndex];

        addChannelTriples(triples, channel, channelIndex, channelName);
    }

    /**
     * Update the supplied triples bundle with the triples associated with a channel.
     */
    protected void addChannelTriples(RdfModel triples, NmxField channelName, NmxField channel,
            InstrumentId instrumentId) throws MetadataException {
        int channelIndex = getChannelIndex(instrumentId, channel);

        addChannelTriples(triples, channel, channelIndex, channelName);
    }

    /**
     * Add the following triples to the specified model:
     * <ul>
     * <li><code>&lt;<b>TimeSeriesUri</b>, DC Has Part, ChannelUri&gt;</code></li>
     * <li><code>&lt;ChannelUri, RDF Value, <b>channelName</b>&gt;</code></li>
     * <li><code>&lt;ChannelUri, RDF Type, NMX Type Channel Name&gt;</code></li>
     * <li><code>&lt;ChannelUri, NMX Index, <b>channelIndex</b>&gt;</code></li>
     * </ul>
     */
    public static void addChannelTriples(RdfModel triples, NmxField channel, int channelIndex, NmxField channelName) {
        // Index 0 to 2 selects CHANNEL1 to CHANNEL3, and the stored NMX index is written 1-based
        // again, e.g. channelIndex 2 gives CHANNEL3 with index 3.
        NmxField channelField = MultiField.get(channel, CHANNEL_URIS[channelIndex]);

        triples.addTriple(TripleFactory.triple(channel, PredefinedTokens.DC_HAS_PART, channelField, false));
        triples.addTriple(TripleFactory.triple(channelField, RdfSchema.RDF_VALUE, channelName, true));
        triples.addTriple(TripleFactory.triple(channelField, PredefinedTokens.RDF_TYPE, NMX_TYPE_SEED_CHANNEL_NAME,
                false));
        triples.addTriple(TripleFactory.triple(channelField, PredefinedTokens.NMX_TERMS_INDEX,
                NmxNumber.get(channelIndex + 1), true));
    }

    /**
     * Create location triples for the supplied arguments and add them to the supplied model.
     */
    public static void addLocationTriples(RdfModel triples, NmxField locationNameField, NmxField channel) {
        NmxField locationField = MultiField.get(channel, LOCATION);

        triples.addTriple(TripleFactory.triple(channel, PredefinedTokens.DC_HAS_PART, locationField, false));
        triples.addTriple(TripleFactory.triple(locationField, RdfSchema.RDF_VALUE, locationNameField, true));
        triples.addTriple(TripleFactory.triple(locationField, PredefinedTokens.RDF_TYPE, NMX_TYPE_SEED_LOCATION, false));
    }

    /**
     * Add station triples for the supplied arguments to the specified model.
     */
    public static void addStationTriples(RdfModel triples, NmxField stationNameField, NmxField channel) {
        NmxField stationField = MultiField.get(channel, STATION);

        triples.addTriple(TripleFactory.triple(channel, PredefinedTokens.DC_HAS_PART, stationField, false));
        triples.addTriple(TripleFactory.triple(stationField, RdfSchema.RDF_VALUE, stationNameField, true));
        triples.addTriple(TripleFactory.triple(stationField, PredefinedTokens.RDF_TYPE, NMX_TYPE_SEED_STATION_NAME,
                false));
    }

    /**
     * Add network triples for the supplied arguments to the specified model.
     */
    public static void addNetworkTriples(RdfModel triples, NmxField networkNameField, NmxField channel) {
        NmxField networkField = MultiField.get(channel, NETWORK);

        triples.addTriple(TripleFactory.triple(channel, PredefinedTokens.DC_HAS_PART, networkField, false));
        triples.addTriple(TripleFactory.triple(networkField, RdfSchema.RDF_VALUE, networkNameField, true));
        triples.addTriple(TripleFactory.triple(networkField, PredefinedTokens.RDF_TYPE, NMX_TYPE_SEED_NETWORK_NAME,
                false));
    }

    /**
     * Get the active global metadata and return the channel index for the specified arguments.
     */
    protected int getChannelIndex(InstrumentId instrumentId, NmxField channel) throws MetadataException {
        GlobalMetadata globalMetadata = MetadataFinder.getGlobal();

        return getChannelIndex(globalMetadata, instrumentId, channel);
    }

    /**
     * Return the index of the specified channel for the specified model.
     *
     * @throws MetadataException
     *             if the metadata isn't found or the index of the channel wasn't found
     */
    public static int getChannelIndex(GlobalMetadata globalMetadata, InstrumentId instrumentId, NmxField channel)
            throws MetadataException {
        InstrumentMetadata metadata = globalMetadata.getInstrumentMetadata(instrumentId);

        if ( metadata == null ) {
            throw new MetadataException("Couldn't get instrument metadata for: " + instrumentId);
        }

        // Channel indices are 1-based in the metadata; return them 0-based to work with arrays.
        int index = metadata.getRdfModel().getIndex(channel);

        // -1 means the channel is not in the instrument's model. Example: metadata index 3 returns
        // 2.
        if ( index == -1 ) {
            String msg = "Couldn't get the index of channel: " + channel + " for instrument: " + instrumentId;
            throw new MetadataException(msg);
        }

        return index - 1;
    }

    /**
     * Makes an SCNL map from the specified file.
     *
     * @return a map of channel URIs to SCNL items
     * @throws IOException
     *             if anything goes wrong reading the file
     */
    protected Map<NmxField, ChannelMapItem> makeScnlMap(String fileName) throws IOException {
        RdfModel bundle = load(fileName);
        return makeScnlMap(bundle);
    }

    /**
     * Creates an SCNL mapping from the specified turtle bundle.
     *
     * @return a map of channel URIs to SCNL items
     */
    protected Map<NmxField, ChannelMapItem> makeScnlMap(RdfModel bundle) {
        Map<NmxField, ChannelMapItem> map = new HashMap<>();
        NmxRdfModel metaBundle = RdfModelFactory.loadNmxRdfModel(bundle);
        // Only resources typed as NMX time series become keys; this is the type triple that
        // addChannelTypeTriple writes.
        Collection<NmxField> channels = metaBundle.getResourcesOfType(PredefinedTokens.NMX_TYPE_TIME_SERIES);

        for ( NmxField channel : channels ) {
            // createChannelMapItem may return null. The key is still stored, so size() counts it
            // and get() cannot tell it from an absent channel.
            map.put(channel, createChannelMapItem(metaBundle, channel));
        }

        return map;
    }

    /**
     * Builds the channel strings array from the provided string.
     *
     * @param channels
     *            the string containing the channel names as comma-delimited
     * @return the channels array
     * @throws Exception
     *             if the string does not contain exactly three values
     */
    protected String[] buildChannelStrings(String channels) throws Exception {
        // StringTokenizer drops empty tokens and keeps spaces. "HHZ,,HHN,HHE" passes as three
        // names, and "HHZ, HHN, HHE" yields " HHN" with a leading space.
        StringTokenizer st = new StringTokenizer(channels, ",");

        if ( st.countTokens() != 3 ) {
            throw new Exception("The channels, " + channels + " must be a comma-delimited String with three values.");
        }

        String[] retStrs = new String[3];
        for ( int i = 0; i < retStrs.length; i++ ) {
            retStrs[i] = st.nextToken();
        }

        return retStrs;
    }

    /**
     * Writes the map to a turtle file.
     *
     * @throws IOException
     *             if there's a problem writing the file
     */
    public void writeScnTable() throws IOException {
        FileOutputStream fos = null;

        try {
            TurtleWriter writer = new TurtleWriter();
            // The bundle is built before the output stream is opened because
            // makeTriplesBundleFromMap reads the current file, and opening a FileOutputStream
            // truncates it. A failure while building leaves the old file untouched.
            byte[] bytes = writer.write(makeTriplesBundleFromMap());

            fos = new FileOutputStream(getFileName());
            fos.write(bytes);
        }
        finally {
            if ( fos != null ) {
                fos.flush();
                fos.close();
            }
        }
    }

    /**
     * Writes the map to a turtle file.
     *
     * @throws IOException
     *             if there's a problem writing the file
     */
    public void writeScnTable(String fileName) throws IOException {
        // The new name is kept, so later writeScnTable() calls and the on-disk comparison both use
        // this file.
        setFileName(fileName);
        writeScnTable();
    }

    /**
     * Creates an item that describes the SCNL of a channel.
     *
     * @return a ChannelMapItem of the network, station, channel, and location. null is returned if any of the items are bad
     */
    protected ChannelMapItem createChannelMapItem(NmxRdfModel metaBundle, NmxField channel) {
        String networkName = getValueOfType(metaBundle, channel, "Network name", NMX_TYPE_SEED_NETWORK_NAME);
        String stationName = getValueOfType(metaBundle, channel, "Station name", NMX_TYPE_SEED_STATION_NAME);
        String location = getValueOfType(metaBundle, channel, "Location", NMX_TYPE_SEED_LOCATION);
        String channelName = getValueOfType(metaBundle, channel, "Channel name", NMX_TYPE_SEED_CHANNEL_NAME);

        // Location is checked for length only, not trimmed, so a whitespace-only location such as
        // two spaces is valid. Whitespace-only network, station or channel names make the item
        // null.
        if ( networkName == null
            || networkName.trim().length() == 0
            || stationName == null
            || stationName.trim().length() == 0
            || location == null
            || location.length() == 0
            || channelName == null
            || channelName.trim().length() == 0 ) {

            return null;
        }

        // Argument order is network, station, channel, location.
        return new ChannelMapItem(networkName, stationName, channelName, location);
    }

    protected String getValueOfType(NmxRdfModel bundle, NmxField channel, String errorText, Token type) {
        try {
            // Any exception, including a missing part, is logged and turned into null, so a bad
            // channel yields a null item rather than aborting the whole load.
            NmxField subject = bundle.getPartOfType(channel, type);
            NmxField value = bundle.getValue(subject);

            if ( value == null ) {
                Log.error(this, 1, errorText + " not found for :" + channel);
                return null;
            }

            return value.toString();
        }
        catch (Exception e) {
            Log.error(this, 2, errorText + " not found for :" + channel, e);
        }

        return null;
    }

    /**
     * Retrieves the Channel Map Item with the specified Uri.
     *
     * @return null if no such item exists
     */
    public ChannelMapItem get(NmxField nmxUri) {
        return get(getScnMap(), nmxUri);
    }

    /**
     * Retrieves the Channel Map Item with the specified Uri.
     *
     * @return null if no such item exists
     */
    public ChannelMapItem get(Map<NmxField, ChannelMapItem> scnlMap, NmxField nmxUri) {
        return scnlMap.get(nmxUri);
    }

    /**
     * Puts an item into the map.
     */
    public void put(NmxField channel, ChannelMapItem item) {
        getScnMap().put(channel, item);
    }

    /**
     * Returns the size of the map.
     */
    public int size() {
        return getScnMap().size();
    }

    protected Map<NmxField, ChannelMapItem> getScnMap() {
        return m_map;
    }

    protected void setScnlMap(Map<NmxField, ChannelMapItem> map) {
        m_map = map;
    }

    protected void setFileName(String name) {
        m_fileName = name;
    }

    /**
     * Returns the name of the file the channel mapping was read from or written to.
     */
    public String getFileName() {
        // A null or blank name falls back to the default file name, resolved against the working
        // directory.
        return ( m_fileName == null || m_fileName.trim().length() == 0) ? STATION_TABLE_FILE_NAME : m_fileName;
    }

    public static String getStationFromInstumentId(InstrumentId instrumentId) {
        // Takes the second character of the model short string and characters 4 to 7 of the short
        // string, giving a five-character station name; e.g. model "XY" and id "abcd1234" give
        // "Y1234". Shorter strings throw StringIndexOutOfBoundsException.
        return instrumentId.getModelShortString().substring(1, 2) +
            instrumentId.getShortString().substring(4, 8);
    }
}
