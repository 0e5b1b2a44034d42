/*
 * Holds one data retrieval request: the data type, the output format, a nanosecond time range, the
 * selected channels with their bands and output names, station codes, CSV columns for
 * state-of-health formats, and seismic events. Choosing a data type resets channels, format and
 * times. Choosing a predefined state-of-health format builds its columns from global or instrument
 * metadata and then selects and names a channel for each. Event phases plus pre- and post-event
 * seconds drive a cached travel-time list, which rewrites the start and end times. Stores come
 * from the store registry, and each constructor registers an observer that restores the default
 * network and station codes when the retrieval resource changes.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.apollo.core.seismic.HypoCentre;
import ca.syberia.apollo.core.seismic.SeismicTravelTime;
import ca.syberia.apollo.core.store.DataAvailabilityHelper;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.retrieval.store.ResourceOwnerRetrieval;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapLocation;
import ca.syberia.geographic.Position;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.Metadata;
import ca.syberia.store.FileStore;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.StoreUtil;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Instances are mutable and have no locking. Every getter that returns a collection hands back the
 * internal object, so callers that change it change the settings directly.
 */
public class RetrievalSettings
{
    /**
     * Both messages are passed to the NoStoreException thrown by getTravelTimes and
     * isDataAvailable when no store can be found.
     */
    private static final String NO_STORE = "No Store";
    private static final String NO_STORE_FOR = "No store for ";
    private static final String EMPTY_STRING = "";

    /**
     * setDataType stores these constants, matched without regard to case, so the is... predicates
     * below can compare case-sensitively.
     */
    public static final String TYPE_CONFIGURATION       = "SystemConfiguration";
    public static final String TYPE_CONFIGURATION_LABEL = "System configuration";
    public static final String TYPE_LOG_LABEL           = "System logs";
    public static final String TYPE_SOH                 = "StateOfHealth";
    public static final String TYPE_SOH_LABEL           = "State of health";
    public static final String TYPE_TIME_SERIES         = "TimeSeries";
    public static final String TYPE_TIME_SERIES_LABEL   = "Time series";
    public static final String TYPE_TIME_SERIES_BY_EVENT = "TimeSeriesByEvent";
    public static final String TYPE_TIME_SERIES_BY_EVENT_LABEL = "Time series by event";
    public static final String TYPE_STORE               = "Store";
    public static final String TYPE_STORE_LABEL         = "All Data in Store";
    public static final String TYPE_MULTI_APOLLO_TIME_SERIES = "MultiStoreTimeSeries";
    public static final String TYPE_MULTI_APOLLO_TS_LABEL = "Multiple Store time series";

    /**
     * getDefaultFileName appends MINISEED_EXT and CSV_EXTENSION.
     */
    public static final String MINISEED_EXT = ".seed";
    public static final String SAC_EXT = ".sac";
    public static final String CSV_EXTENSION = ".csv";

    //this is the set of FIELD TYPES that comprises the GPS Satellite section
    private static final NmxField[] GPS_SATELLITE_SUB_TYPES = new NmxField[] { PredefinedTokens.NMX_TYPE_ACQ_FLAG,
                                                                            PredefinedTokens.NMX_TYPE_SATELLITE_AZIMUTH,
                                                                            PredefinedTokens.NMX_TYPE_SATELLITE_ELEVATION,
                                                                            PredefinedTokens.NMX_TYPE_PRN,
                                                                            PredefinedTokens.NMX_TYPE_SIGNAL_LEVEL,
                                                                            PredefinedTokens.NMX_TYPE_LAST_UPDATE_TIME};
    // same for Trigger section
    private static final NmxField[] TRIGGER_SUB_TYPES = new NmxField[] { PredefinedTokens.NMX_TYPE_TRIGGER_START_TIME,
                                                                          PredefinedTokens.NMX_TYPE_TRIGGER_DURATION,
                                                                          PredefinedTokens.NMX_TYPE_TRIGGER_CHANNEL,
                                                                          PredefinedTokens.NMX_TYPE_TRIGGER_START_STA,
                                                                          PredefinedTokens.NMX_TYPE_TRIGGER_START_LTA,
                                                                          PredefinedTokens.NMX_TYPE_TRIGGER_VOTES};

    /**
     * addAcquisitionColumnsToList uses this list twice: once under the acquisition totals parent
     * and once under the acquisition time-series parent.
     */
    private static final NmxField[] SOH_ACQUISITION_STATISTICS_TYPES = new NmxField[] {
                                                                             PredefinedTokens.NMX_TYPE_BYTES_RECIEVED,
                                                                             PredefinedTokens.NMX_TYPE_DUPLICATE_RETX_RECEIVED,
                                                                             PredefinedTokens.NMX_TYPE_GAPS,
                                                                             PredefinedTokens.NMX_TYPE_MAXIMUM_LATENCY_NON_RETX,
                                                                             PredefinedTokens.NMX_TYPE_MAXIMUM_LATENCY_RETX,
                                                                             PredefinedTokens.NMX_TYPE_MINIMUM_LATENCY_NON_RETX,
                                                                             PredefinedTokens.NMX_TYPE_MINIMUM_LATENCY_RETX,
                                                                             PredefinedTokens.NMX_TYPE_TIME_MISSED,
                                                                             PredefinedTokens.NMX_TYPE_PACKETS_MISSED,
                                                                             PredefinedTokens.NMX_TYPE_PACKETS_RECEIVED,
                                                                             PredefinedTokens.NMX_TYPE_RETX_PACKETS_RECEIVED,
                                                                             PredefinedTokens.NMX_TYPE_RETX_PACKETS_REQUESTED,
                                                                             PredefinedTokens.NMX_TYPE_RETX_PACKETS_RE_REQUESTED,
                                                                             PredefinedTokens.NMX_TYPE_RETX_REQUESTS,
                                                                             PredefinedTokens.NMX_TYPE_TOTAL_LATENCY_NON_RETX,
                                                                             PredefinedTokens.NMX_TYPE_TOTAL_LATENCY_RETX
                                                                           };
    /**
     * Looked up only under the acquisition time-series parent, after the two full passes over
     * SOH_ACQUISITION_STATISTICS_TYPES.
     */
    private static final NmxField[] TIME_SERIES_SOH_ACQUISITION_STATISTICS_TYPES = new NmxField[] {
                                                                             PredefinedTokens.NMX_TYPE_TOTAL_SAMPLES_RECEIVED,
                                                                             PredefinedTokens.NMX_TYPE_TOTAL_DATA_BYTES_RECEIVED
                                                                           };
    /**
     * Each type is looked up under the TDMA slot receive-statistics parent, and the results are
     * appended in the order of this array.
     */
    private static final NmxField[] SOH_TDMA_RX_SLOT_TYPES = new NmxField[] {
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_BAD_BURSTS,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_BAD_CRC_PKTS,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_BURST_STATE,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_BURSTS_LOST_LOCK,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_CARRIER_OFFSET,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_DCL_AGC_GAIN,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_DISCARDED_BYTES,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_FEC_BITS_CORRECTED,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_FEC_BLOCK_ERRORS,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_FEC_CHECKSUMS_FAILED,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_FEC_TOTAL_BLOCKS,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_FILLER_BYTES,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_GOOD_BURSTS,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_LOOPBACK_PKTS,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_PACKET_ERRORS,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_QUEUE_ERRORS,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_DQT_AGC_GAIN,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_QUEUED_PKTS,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_RECEIVE_POWER,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_SYMBOL_OFFSET,
                                                                             PredefinedTokens.NMX_TYPE_TDMA_RXSLOT_TOTAL_BYTES
                                                                            };
    /**
     * Same as the receive list but under the TDMA slot transmit-statistics parent.
     */
    private static final NmxField[] SOH_TDMA_TX_SLOT_TYPES = new NmxField[] { PredefinedTokens.NMX_TYPE_TDMA_TXSLOT_BAD_PWR,
                                                                            PredefinedTokens.NMX_TYPE_TDMA_TXSLOT_NO_LOCKS,
                                                                            PredefinedTokens.NMX_TYPE_TDMA_TXSLOT_LOST_LOCKS,
                                                                            PredefinedTokens.NMX_TYPE_TDMA_TXSLOT_DISCARDED_PKTS,
                                                                            PredefinedTokens.NMX_TYPE_TDMA_TXSLOT_FILLER_BYTES,
                                                                            PredefinedTokens.NMX_TYPE_TDMA_TXSLOT_TOTAL_BURSTS,
                                                                            PredefinedTokens.NMX_TYPE_TDMA_TXSLOT_TOTAL_BYTES,
                                                                            PredefinedTokens.NMX_TYPE_TDMA_TXSLOT_TOTAL_PKTS};
    /**
     * Maps each canonical type constant to its display label. A null or unrecognised type has no
     * entry, so getDataTypeLabel returns null for it.
     */
    private static final Map<String, String> DATA_TYPE_LABELS = new HashMap<String, String>();

    static
    {
        DATA_TYPE_LABELS.put(TYPE_CONFIGURATION, TYPE_CONFIGURATION_LABEL);
        DATA_TYPE_LABELS.put(TYPE_MULTI_APOLLO_TIME_SERIES, TYPE_MULTI_APOLLO_TS_LABEL);
        DATA_TYPE_LABELS.put(TYPE_SOH, TYPE_SOH_LABEL);
        DATA_TYPE_LABELS.put(TYPE_STORE, TYPE_STORE_LABEL);
        DATA_TYPE_LABELS.put(TYPE_TIME_SERIES, TYPE_TIME_SERIES_LABEL);
        DATA_TYPE_LABELS.put(TYPE_TIME_SERIES_BY_EVENT, TYPE_TIME_SERIES_BY_EVENT_LABEL);
    }

    //for the default
    static final int NOT_SET = -1;

    /**
     * Keys are the selected channels and values are the bands found for them. Being a
     * LinkedHashMap, it keeps insertion order, so toString reports the first channel added.
     * Re-adding a channel replaces its band but keeps its position.
     */
    private final Map<NmxField, BandId> m_selectedChannels = new LinkedHashMap<NmxField, BandId>();
    /**
     * Both times are nanoseconds since the epoch. -1 equals NOT_SET and means the time is not
     * chosen.
     */
    private long m_startTime = - 1;
    private long m_endTime =  - 1;
    /**
     * NONE means no format is chosen. setDataType resets it to NONE and then may assign
     * CONFIGURATION or STORE.
     */
    private RetrievalConstants.Output m_output = RetrievalConstants.Output.NONE;
    /**
     * Stays null until setDataType matches a known type. An unknown type leaves the previous value
     * in place.
     */
    private String m_dataType;
    private String m_networkName;
    private String m_stationName;

    /**
     * Filled lazily from the retrieval defaults by getLocationName.
     */
    private String m_locationName;

    /**
     * Output names of the selected channels
     */
    private Map<NmxField, String> m_channelNames = new HashMap<NmxField, String>(9);

    /**
     * When null, column lookups use the global metadata and getDefaultFileName uses
     * MyInstrumentId.get().
     */
    private InstrumentId m_associatedInstrument;

    //for soh/comm items
    private List<NmxField> m_columns;

    /**Each entry contains a source, channel, network and location*/
    private ScnlTable m_scnlTable;

    /**
     * Used for band lookups, for channel indexes in getDefaultNameForChannel, and, when no
     * instrument is associated, for columns.
     */
    private final GlobalMetadata m_globalMetadata;

    //data request stuff

    //the length of the data frame
    private int m_dataFrameLength = 512;
    /**
     * An empty or null value counts as no destination chosen in isFileDestinationChoosen.
     */
    private String m_fileDestination = EMPTY_STRING;

    //events
    private Set<HypoCentre> m_events = new HashSet<HypoCentre>();

    /**
     * One SeismicTravelTime for each selected channel and each event. It is rebuilt lazily by
     * getTravelTimes.
     */
    private final List<SeismicTravelTime> m_travelTimes = new ArrayList<SeismicTravelTime>();
    /**
     * Copies of the events and channels that m_travelTimes was last built for. getTravelTimes
     * compares them with the current ones to decide whether to rebuild.
     */
    private Set<HypoCentre> m_travelTimeEvents = new HashSet<HypoCentre>();
    private Set<NmxField> m_travelTimeChannels = new HashSet<NmxField>();

    /**
     * When null, setTimesFromPhases leaves the start and end times unchanged.
     */
    private String m_startEventPhase;

    private String m_endEventPhase;

    /**
     * Both values are seconds, multiplied by 1,000,000,000 when applied to nanosecond times: 60
     * seconds before the earliest start-phase arrival and 180 seconds after the latest end-phase
     * arrival.
     */
    private int m_preEventTime = 60;

    private int m_postEventTime = 180;

    public RetrievalSettings()
    {
        this(null);
    }

    public RetrievalSettings(InstrumentId associatedInstrument)
    {
        this(associatedInstrument, MetadataFinder.getGlobal());
    }

    /**
     * registerObserver runs before either field is assigned, so the observer is registered even if
     * the rest of construction later fails.
     */
    public RetrievalSettings(InstrumentId associatedInstrument, GlobalMetadata globalMetadata)
    {
        registerObserver();
        m_associatedInstrument = associatedInstrument;
        m_globalMetadata = globalMetadata;
    }

    public RetrievalSettings(short format, long start, long duration)
    {
        this(format, start, duration, null);
    }

    /**
     * The numeric format is mapped through Output.getByNumber. The end time is measured from the
     * rounded start, not from the raw start argument.
     */
    public RetrievalSettings(short format, long start, long duration,
                             InstrumentId associatedInstrument)
    {
        m_output = RetrievalConstants.Output.getByNumber(format);
        // Integer division truncates the start to a whole second. For example, 1,500,000,123 ns
        // becomes 1,000,000,000 ns, and with a duration of 2,000,000,000 the end becomes
        // 3,000,000,000.
        m_startTime = start / 1000000000L * 1000000000L;
        //if the duration is set to -1 then leave the endTime as -1
        if(duration != -1)
            m_endTime = m_startTime + duration;

        registerObserver();
        m_associatedInstrument = associatedInstrument;
        m_globalMetadata = MetadataFinder.getGlobal();
    }

    public boolean isTypeChosen()
    {
        return m_dataType != null;
    }

    public boolean isChannelChosen()
    {
        return !m_selectedChannels.isEmpty();
    }

    /**
     * Each type predicate checks for null and then compares exactly with the canonical constant.
     * Only setDataType writes m_dataType, and it normalises the case first.
     */
    public boolean isTimeSeries()
    {
        return getDataType() != null && TYPE_TIME_SERIES.equals(getDataType());
    }

    public boolean isMultiApolloTimeSeries()
    {
        return getDataType() != null && TYPE_MULTI_APOLLO_TIME_SERIES.equals(getDataType());
    }

    public boolean isTimeSeriesByEvent()
    {
        return getDataType() != null && TYPE_TIME_SERIES_BY_EVENT.equals(getDataType());
    }

    public boolean isStateOfHealth()
    {
        return getDataType() != null && TYPE_SOH.equals(getDataType());
    }

    public boolean isSystemConfiguration()
    {
        return getDataType() != null && TYPE_CONFIGURATION.equals(getDataType());
    }

    public boolean isStore()
    {
        return getDataType() != null && TYPE_STORE.equals(getDataType());
    }

    /**
     * Both bounds must be set. A start time alone, or an end reset by setEndTime(0), counts as no
     * time chosen.
     */
    public boolean isTimeChosen()
    {
        return m_startTime != NOT_SET && m_endTime != NOT_SET;
    }

    public boolean isFormatChosen()
    {
        return m_output != RetrievalConstants.Output.NONE;
    }

    /**
     * At present the only extra information checked is a non-empty file destination.
     */
    public boolean isExtraInfoChosen()
    {
        return isFileDestinationChoosen();
    }

    public boolean isFileDestinationChoosen()
    {
        return getFileDestination() != null && getFileDestination().length() > 0;
    }

    public boolean isColumnsChosen()
    {
        return m_columns != null;
    }

    /**
     * Reads the fields directly, so unlike getNetworkName and getStationName it applies no
     * defaults. Null or empty codes report false.
     */
    public boolean isInfoSet()
    {
        return m_networkName != null && m_stationName != null && m_networkName.length() > 0
               && m_stationName.length() > 0;
    }

    /**
     * The number is mapped with Output.getByNumber, the same mapping used by setDataFormat and the
     * numeric constructors.
     */
    public boolean isDataFormat(int format)
    {
        return m_output == RetrievalConstants.Output.getByNumber(format);
    }

    public boolean isFormatMiniSeed()
    {
        return m_output == RetrievalConstants.Output.MINISEED;
    }

    public boolean isFormatSeisan()
    {
        return m_output == RetrievalConstants.Output.SEISAN;
    }

    public boolean isFormatSac()
    {
        return m_output == RetrievalConstants.Output.SAC;
    }

    public boolean isFormatSegy()
    {
        return m_output == RetrievalConstants.Output.SEGY;
    }

    public boolean isFormatMiniSeedSorted()
    {
        return m_output == RetrievalConstants.Output.MINISEED_SORTED;
    }

    public boolean isFormatAscii()
    {
        return m_output == RetrievalConstants.Output.ASCII;
    }

    public boolean isFormatRbf()
    {
        return m_output == RetrievalConstants.Output.RBF;
    }

    public boolean isFormatUserCSV()
    {
        return m_output == RetrievalConstants.Output.USER_SELECTED_CSV;
    }

    protected GlobalMetadata getGlobalMetadata()
    {
        return m_globalMetadata;
    }

    /**
     * Returns the empty range only when both bounds are unset. If just one is set, the range is
     * built with -1 as the other bound.
     */
    public TimeRange getTimeRange()
    {
        if (m_startTime == NOT_SET && m_endTime == NOT_SET)
            return EmptyTimeRange.instance();
        else
            return new InclusiveExclusiveTimeRange(getStartTime(), getEndTime());
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    public long getEndTime()
    {
        return m_endTime;
    }

    /**
     * Divides nanoseconds by 1,000,000 to get the milliseconds that Date expects. An unset start
     * of -1 truncates to 0 and gives the epoch.
     */
    public Date getStartDate()
    {
        return new Date(m_startTime / 1000000L);
    }

    public Date getEndDate()
    {
        return new Date(m_endTime / 1000000L);
    }

    /**
     * Used only by toString. It formats with an ISO 8601 pattern that carries no zone.
     */
    private String getStartString()
    {
        return DateFormats.getISO8601NoZone().format(getStartDate());
    }

    private String getEndString()
    {
        return DateFormats.getISO8601NoZone().format(getEndDate());
    }

    public RetrievalConstants.Output getDataFormat()
    {
        return m_output;
    }

    public String getDataFormatString()
    {
        return m_output.getTitle();
    }

    public String getDataType()
    {
        return m_dataType;
    }

    public String getDataTypeLabel()
    {
        return DATA_TYPE_LABELS.get(m_dataType);
    }

    /**
     * The returned key set is a live view, so removing an element from it deselects that channel.
     */
    public Set<NmxField> getSelectedChannels()
    {
        return m_selectedChannels.keySet();
    }

    public Map<NmxField, BandId> getSelectedChannelsMap()
    {
        return m_selectedChannels;
    }

    /**
     * NB The bands could be null
     */
    public Collection<BandId>  getSelectedBands()
    {
        // A copy of the bands. Channels that share a band contribute it only once.
        return new HashSet<BandId>(m_selectedChannels.values());
    }

    public void setStartTime(long nanoseconds)
    {

        // No check is made. A value of -1 marks the start as unset again.
        m_startTime = nanoseconds;
    }

    /**
     * Example: setEndTime(0) and setEndTime(-5) both store -1, so isTimeChosen becomes false.
     */
    public void setEndTime(long nanoseconds)
    {

        //if the end time is less-than or equal to 0 then it has not
        //been set and should default to -1
        if(nanoseconds > 0)
            m_endTime = nanoseconds;
        else
            m_endTime = -1;
    }

    /**
     * Unlike setOutputFormat and setDataFormatString, this does not rebuild the columns or
     * channels for state-of-health formats.
     */
    public void setDataFormat(short format)
    {

        m_output = RetrievalConstants.Output.getByNumber(format);
    }

    /**
     * For a state-of-health format with available columns, this replaces the selected channels and
     * may reset the times (see setupColumnsIfNecessary).
     */
    public void setOutputFormat(RetrievalConstants.Output format)
    {
        m_output = format;
        setupColumnsIfNecessary();
    }

    /**
     * Lists the eight CSV state-of-health formats. TRIGGERS_SOH is not among them, although
     * getColumns does give it columns.
     */
    public boolean isDataFormatPredefinedCsv()
    {
        switch (getDataFormat())
        {
            case ENVIRONMENT_SOH:
            case GPS_SATELLITE_SOH:
            case GPS_TIME_SOH:
            case INSTRUMENT_SOH:
            case PPC_SOH:
            case ACQUISITION_SOH:
            case TDMA_RX_SLOT_SOH:
            case TDMA_TX_SLOT_SOH:
                return true;
        }

        return false;
    }

    /**
     * m_output is assigned before validation, so an unrecognised title clears any format chosen
     * earlier to NONE, logs the title, and skips column setup.
     */
    public void setDataFormatString(String s)
    {
        if (s == null)
            return;
        m_output = RetrievalConstants.Output.getByTitleIgnoreCase(s);
        if (m_output == RetrievalConstants.Output.NONE)
        {
            Log.report(this, 7, Log.DEBUG,
                       "Invalid Data Format String: " + s);
            return;
        }
        setupColumnsIfNecessary();
    }

    /**
     * Empty columns, either for a non-state-of-health format or for metadata with no matching
     * channels, leave the current channels and columns untouched. Otherwise setColumns runs before
     * the channels are added, so a changed column list first resets both times to -1.
     */
    private void setupColumnsIfNecessary()
    {
        List<NmxField> columns = getColumns(m_output);
        if (!columns.isEmpty())
        {
            clearChannels();
            setColumns(columns);
            setChannelsForColumns(columns);
        }
    }

    /**
     * Every format not listed, and NONE after it is logged, ends in the empty list. This empty
     * list is what keeps setupColumnsIfNecessary from changing anything.
     */
    protected List<NmxField> getColumns(RetrievalConstants.Output output)
    {
        switch (output)
        {
            case ENVIRONMENT_SOH:
                return getColumnsForEnvironment();
            case GPS_SATELLITE_SOH:
                return getColumnsForGpsSatellite();
            case GPS_TIME_SOH:
                return getColumnsForGpsTime();
            case INSTRUMENT_SOH:
                return getColumnsForInstrument();
            case PPC_SOH:
                return getColumnsForPpc();
            case ACQUISITION_SOH:
                return getColumnsForAcquisition();
            case TDMA_RX_SLOT_SOH:
                return getColumnsForTdmaRxSlot();
            case TDMA_TX_SLOT_SOH:
                return getColumnsForTdmaTxSlot();
            case TRIGGERS_SOH:
                return getColumnsForTriggers();
            case NONE:
                Log.report(this, 7, Log.DEBUG, "Invalid Output Format");
            default:
                break;
        }
        return Collections.emptyList();
    }

    /**
     * Runs only when no type is set yet or the new type differs ignoring case, so repeating the
     * current type keeps the selections. Any other call clears channels, format and times first.
     * An unknown or null type therefore wipes them but leaves the previous m_dataType.
     */
    public void setDataType(String type)
    {
        if (m_dataType == null || !m_dataType.equalsIgnoreCase(type))
        {
            clearChannels();
            m_output = RetrievalConstants.Output.NONE;
            m_startTime = -1;
            m_endTime = -1;

            if (TYPE_CONFIGURATION.equalsIgnoreCase(type))
            {
                m_dataType = TYPE_CONFIGURATION;
                m_output = RetrievalConstants.Output.CONFIGURATION;

                // Configuration retrieval selects a channel for every configuration band of the
                // chosen store. Each goes through addChannel, so its time-series band is tried
                // first.
                Collection<BandId> configBands = StoreUtil.getConfigBands(null, getChosenStore());
                for (Iterator<BandId> iterator = configBands.iterator(); iterator.hasNext();)
                {
                    BandId bandId = iterator.next();
                    addChannel(bandId.toField());
                }
            } else if (TYPE_SOH.equalsIgnoreCase(type))
                m_dataType = TYPE_SOH;
            else if (TYPE_TIME_SERIES.equalsIgnoreCase(type))
                m_dataType = TYPE_TIME_SERIES;
            else if (TYPE_TIME_SERIES_BY_EVENT.equalsIgnoreCase(type))
                m_dataType = TYPE_TIME_SERIES_BY_EVENT;
            else if (TYPE_STORE.equalsIgnoreCase(type))
            {
                m_dataType = TYPE_STORE;
                m_output = RetrievalConstants.Output.STORE;
            } else if (type != null)
                Log.report(this, 8, Log.DEBUG, "Invalid Data Type: " + type);
        }
    }

    public int getNumSelectedChannels()
    {
        return m_selectedChannels.size();
    }

    /**
     * Null never matches, even though a null key is never put in the map by doAddChannel.
     */
    public boolean containsChannel(NmxField c)
    {
        return c != null && m_selectedChannels.containsKey(c);
    }

    /**
     * An empty argument set returns true, because containsAll of nothing holds.
     */
    public boolean containsChannels(Set<NmxField> c)
    {
        return this.getSelectedChannels().containsAll(c);
    }

    /**
     * Adding any channel discards all stored output names, including ones set through
     * setChannelName. getChannelNames then regenerates the defaults.
     */
    public void addChannel(NmxField c)
    {
        doAddChannel(c, true);
        clearChannelNames();
    }

    private void clearChannelNames()
    {
        m_channelNames.clear();
    }

    /**
     * Null is ignored. A channel with no band is logged and left unselected, so callers cannot
     * assume every added channel appears in getSelectedChannels.
     */
    private void doAddChannel(NmxField channel, boolean expectedTimeSeries)
    {
        if (channel != null)
        {
            BandId bandForChannel = determineBandForChannel(channel, expectedTimeSeries);
            if (bandForChannel == null)
                Log.warning(this, 5, "No band for channel: " + channel);
            else
                addSelectedChannel(channel, bandForChannel);
        }
    }

    /**
     * Bypasses the band lookup and keeps the existing output names, unlike addChannel.
     */
    public final void addSelectedChannel(NmxField channel, BandId bandForChannel)
    {
        m_selectedChannels.put(channel, bandForChannel);
    }

    public final void addSelectedChannels(Map<NmxField, BandId> channelToBand)
    {
        this.m_selectedChannels.putAll(channelToBand);
    }

    /**
     * True if any data is available for any channel.
     */
    boolean isAnyDataAvailable(RetrievalConstants.Output output)
    {
        // Resolves each column's band without the time-series lookup and returns true at the first
        // band the store lists. An output with no columns returns false.
        for (NmxField column : getColumns(output))
        {
            BandId band = determineBandForChannel(column, false);
            if (getStore().getBandIds().contains(band))
                return true;
        }

        return false;
    }

    //TODO passing in boolean is bit yuk for API!
    protected BandId determineBandForChannel(NmxField channel, boolean expectedTimeSeries)
    {
        BandId bandId = null;
        if(expectedTimeSeries)
        {
            bandId = BandId.getTimeSeriesBandId(channel);
            if (bandId != null)
                return bandId;
        }

        return DataAvailabilityHelper.getBandForChannel(channel, m_globalMetadata);
    }

    /**
     * Each addChannel call clears the output names again, so the net effect is one clear after all
     * channels are added.
     */
    public void addChannels(Collection<NmxField> c)
    {
        for (Iterator<NmxField> iterator = c.iterator(); iterator.hasNext();)
        {
            NmxField nmxField = iterator.next();
            addChannel(nmxField);
        }
    }

    /**
     * Add the information required for this column to the settings
     * (channel etc).
     * @param column Must already be loaded fully from the database (can do with the
     *          NmxFieldFactory).
     */
    private void addChannelForColumn(NmxField column) throws Exception
    {
        if (column != null)
        {

            NmxField finalChannel = null;
            finalChannel = column;

            // Because the column goes through addChannel, its time-series band is tried before the
            // metadata lookup. setChannelsForColumns skips that step.
            addChannel(finalChannel);
        }
    }

    public void removeChannel(String c)
    {
        if (c != null)
        {
            // The string is turned back into a field resource, and that field is removed from both
            // the selection and the output names.
            NmxField field = NmxFieldFactory.loadResource(c);
            m_selectedChannels.remove(field);
            m_channelNames.remove(field);
        }
    }

    public void clearChannels()
    {
        m_selectedChannels.clear();
        clearChannelNames();
    }

    /**
     * Only network and station are reset. The location name is left as it was.
     */
    void setDefaultStationInfo()
    {
        setNetworkName(ResourceOwnerRetrieval.getDefaultNetworkCode());
        setStationName(ResourceOwnerRetrieval.getDefaultStationCode());
    }

    /**
     * Only a size mismatch triggers filling. Each selected channel without a name gets the default
     * time-series name, for example a third name computed when three channels have two names. A
     * map with as many entries as selected channels is returned unchanged, even if its keys differ
     * from the selection.
     */
    public Map<NmxField, String> getChannelNames()
    {
        if (m_channelNames.size() != getSelectedChannels().size())
        {
            Set<NmxField> selectedChannels = getSelectedChannels();
            for (NmxField channel : selectedChannels)
            {
                String channelName = m_channelNames.get(channel);
                if (channelName == null)
                {
                    channelName = getDefaultNameForChannel(channel, true);
                    if (channelName != null)
                        m_channelNames.put(channel, channelName);
                }
            }
        }
        return m_channelNames;
    }

    /**
     * Gets the names.
     * @return dot separated names network.station.channel
     */
    public String getNamesAdjustedForSize()
    {
        String network = getStringToMaxLength(getNetworkName(), 2);
        String station = getStringToMaxLength(getStationName(), 5);
        List<Object> channelNames = new ArrayList<Object>(getChannelNames().values());
        String channel = "";
        if (channelNames.size() > 0)
            channel = getStringToMaxLength((String)channelNames.get(0), 3);

        return network + "." + station + "." + channel;
    }

    /**
     * Null gives the empty string. A name within the limit is returned as it is.
     */
    protected String getStringToMaxLength(String name, int length)
    {
        String shortName = "";
        if (name != null)
        {
            shortName = name; 
            if (shortName.length() > length)
                shortName = shortName.substring(0, length);
        }
        return shortName;
    }

    /**
     * The default is fetched only while the field is null. If the default itself is null, it is
     * fetched again on the next call.
     */
    public String getNetworkName()
    {
        if (m_networkName == null)
        {
            setNetworkName(ResourceOwnerRetrieval.getDefaultNetworkCode());
        }

        return m_networkName;
    }

    public String getStationName()
    {
        if (m_stationName == null)
        {
            setStationName(ResourceOwnerRetrieval.getDefaultStationCode());
        }

        return m_stationName;
    }

    /**
     * Filled lazily from getDefaultLocationCodes, in the same way as network and station.
     */
    public String getLocationName()
    {
        if (m_locationName == null)
        {
            setLocationName(ResourceOwnerRetrieval.getDefaultLocationCodes());
        }

        return m_locationName;
    }

    public void setChannelName(NmxField channel, String channelName)
    {
        m_channelNames.put(channel, channelName);
    }

    /**
     * The caller's map is adopted, not copied. Later puts and clears, such as the one in
     * addChannel, modify that map. Null is ignored.
     */
    public void setChannelNames(Map<NmxField, String> aMap)
    {
        if (aMap != null)
        {
            m_channelNames = aMap;
        }
    }

    public void setNetworkName(String string)
    {
        m_networkName = string;
    }

    public void setStationName(String string)
    {
        m_stationName = string;
    }

    public void setLocationName(String string)
    {
        m_locationName = string;
    }

    /**
     * After this, the next getNetworkName, getStationName or getLocationName call refills its
     * field from the retrieval defaults.
     */
    public void clearStationInfo()
    {
        m_networkName = null;
        m_stationName = null;
        m_locationName = null;
    }

    /**
     * Any difference between the reloaded list and the current columns resets start and end to -1.
     * The first call, made while m_columns is null, therefore always resets them. Passing an equal
     * list keeps the times.
     */
    public void setColumns(List<NmxField> set)
    {
        List<NmxField> list = convertToFields(set);
        if (!list.equals(m_columns))
        {
            setStartTime(-1);
            setEndTime(-1);
        }
        m_columns = list;
    }

    /**
     * Reloads each field from its string form through NmxFieldFactory. The new list keeps the
     * input order and leaves the argument untouched.
     */
    private List<NmxField> convertToFields(List<NmxField> set)
    {
        List<NmxField> result = new ArrayList<NmxField>(set.size());
        for (NmxField nmxField : set)
        {
            String next = (nmxField).toString();
            result.add(NmxFieldFactory.loadResource(next));
        }
        return result;
    }

    /**
     * Returns null until columns are first set or added. Otherwise it returns the internal list.
     */
    public Collection<NmxField> getColumns()
    {
        return m_columns;
    }

    public void addColumn(String column)
    {
        addColumn(NmxFieldFactory.loadResource(column));
    }

    /**
     * The list is created on first use. The channel is added before the column, so if
     * addChannelForColumn throws, the column is not appended and only a warning is logged.
     */
    void addColumn(NmxField field)
    {
        if (m_columns == null)
            m_columns = new ArrayList<NmxField>();
        try
        {
            addChannelForColumn(field);
            m_columns.add(field);
        }
        catch (Exception e)
        {
            Log.warning(this, 51, e.getMessage());
        }
    }

    /**
     * The list is emptied but stays non-null, so isColumnsChosen still reports true afterwards.
     */
    public void clearColumns()
    {
        if (m_columns != null)
            m_columns.clear();
        if (m_channelNames != null)
            clearChannelNames();
    }

    /**
     * Adopts the caller's set. Clearing the cache and its event snapshot forces the next
     * getTravelTimes call to rebuild.
     */
    public void setEvents(Set<HypoCentre> c)
    {
        m_events = c;
        m_travelTimes.clear();
        m_travelTimeEvents.clear();
    }

    public Collection<HypoCentre> getEvents()
    {
        return m_events;
    }

    public boolean isEventChosen()
    {
        return m_events != null && !m_events.isEmpty();
    }

    /**
     * Clears the event set in place, so a set adopted through setEvents is emptied for its owner
     * too. The stale event snapshot then triggers a rebuild to an empty list.
     */
    public void removeEvents()
    {
        m_events.clear();
        m_travelTimes.clear();
    }

    /**
     * The cache is invalidated only when an event is actually given. A null event changes nothing.
     */
    public void addEvent(HypoCentre event)
    {
        if (event != null)
        {
            m_events.add(event);
            m_travelTimes.clear();
            m_travelTimeEvents.clear();
        }
    }

    public Collection<SeismicTravelTime> getTravelTimes()
    {
        // The cache holds one entry per selected channel per event. It is rebuilt whenever the
        // events or selected channels differ from those it was built for.
        if (!m_travelTimeEvents.equals(m_events) || !m_travelTimeChannels.equals(getSelectedChannels()))
        {
            // The snapshots are taken only after the loop finishes. If a NoStoreException escapes
            // midway, the cache stays partly filled and the next call rebuilds it.
            m_travelTimes.clear();
            for (NmxField channel : getSelectedChannels())
            {
                // The store is needed only when a channel is selected. With no channels the
                // rebuilt list is empty and no store is checked.
                RetrievalStore store = getStore();
                if (store == null)
                {
                    throw new NoStoreException(NO_STORE_FOR + getChosenStoreId(), NO_STORE);
                }
                BandId bandId = getBandForChannel(channel);
                if(bandId == null)
                {
                    Log.error(this, 1, "Failed to retrieve BandId from channel for travel times." + channel);
                    continue;
                }
               
                // The arrival point is the centre of the band's available map region, given in
                // microdegrees, with 0 as the third Position argument.
                MapLocation bandCentre = store.getAvailableMapRegion(bandId).getCenter();
                Position arrival = new Position(bandCentre.getLatitudeMicrodegrees(),
                                                bandCentre.getLongitudeMicrodegrees(), 0);

                // Events form the inner loop, so entries are grouped by channel. Two channels and
                // three events give six entries, the first three for the first channel.
                for (HypoCentre event : getEvents())
                {
                    SeismicTravelTime seismicTravelTime = new SeismicTravelTime(event.getTime(), event.getLocation(),
                                                                                arrival);
                    m_travelTimes.add(seismicTravelTime);
                }
            }
            m_travelTimeEvents = new HashSet<HypoCentre>(m_events);
            m_travelTimeChannels = new HashSet<NmxField>(getSelectedChannels());
        }
        return m_travelTimes;
    }

    /**
     * A band recorded at selection time takes precedence. Otherwise the band comes from
     * DataAvailabilityHelper without the settings' metadata.
     */
    private BandId getBandForChannel(NmxField channel)
    {
        BandId band = m_selectedChannels.get(channel);
        if(band != null)
            return band;
        return DataAvailabilityHelper.getBandForChannel(channel);
    }

    /**
     * The TreeSet yields each phase once, sorted. Calling this may rebuild the travel-time cache,
     * and it returns an empty set when there are no events or channels.
     */
    public Collection<String> getAvailablePhases()
    {
        Collection<String> result = new TreeSet<String>();

        for (SeismicTravelTime seismicTravelTime : getTravelTimes())
        {
            result.addAll(seismicTravelTime.getAvailablePhases());
        }
        return result;
    }

    public String getStartEventPhase()
    {
        return m_startEventPhase;
    }

    /**
     * Each phase and padding setter recomputes the time window immediately, so setting the phase
     * before the events can leave the times as they were.
     */
    public void setStartEventPhase(String phase)
    {
        m_startEventPhase = phase;
        setTimesFromPhases();
    }

    public String getEndEventPhase()
    {
        return m_endEventPhase;
    }

    public void setEndEventPhase(String phase)
    {
        m_endEventPhase = phase;
        setTimesFromPhases();
    }

    public int getPreEventTime()
    {
        return m_preEventTime;
    }

    public void setPreEventTime(int preEventTime)
    {
        m_preEventTime = preEventTime;
        setTimesFromPhases();
    }

    public int getPostEventTime()
    {
        return m_postEventTime;
    }

    public void setPostEventTime(int postEventTime)
    {
        m_postEventTime = postEventTime;
        setTimesFromPhases();
    }

    private void setTimesFromPhases()
    {
        String startEventPhase = getStartEventPhase();
        String endEventPhase = getEndEventPhase();
        long startTimeFromPhase = NOT_SET;
        long endTimeFromPhase = NOT_SET;
        if (startEventPhase != null)
        {
            // Without a start phase, startTimeFromPhase stays NOT_SET and the check below leaves
            // both times unchanged.
            startTimeFromPhase = getEarliestTimeFromPhase(startEventPhase);
        }

        if (endEventPhase != null)
        {
            // Without an end phase, the window ends at the start-phase arrival plus the post-event
            // padding.
            endTimeFromPhase = getLatestTimeFromPhase(endEventPhase);
        } else
            endTimeFromPhase = startTimeFromPhase;

        // Example: earliest start arrival 1,000,000 ms gives 1,000,000,000,000 ns. With a 60 s
        // pre-event time the start becomes 940,000,000,000. With no end phase and 180 s after, the
        // end becomes 1,180,000,000,000.
        if (startTimeFromPhase > -1)
        {
            setStartTime(startTimeFromPhase - (1000000000L * getPreEventTime()));
            setEndTime(endTimeFromPhase + (1000000000L * getPostEventTime()));
        }
    }

    /**
     * Takes the minimum over all cached travel times. Multiplying by 1,000,000 reverses the
     * nanosecond-to-millisecond division used by getStartDate.
     */
    private long getEarliestTimeFromPhase(String phase)
    {
        long startTime = Long.MAX_VALUE;
        for (SeismicTravelTime seismicTravelTime : getTravelTimes())
        {
            long arrival = seismicTravelTime.getArrivalTime(phase, false);
            if (arrival < startTime)
            {
                startTime = arrival;
            }
        }
        return (startTime * 1000000L);
    }

    /**
     * The mirror of getEarliestTimeFromPhase, keeping the maximum arrival. It passes true where
     * that method passes false.
     */
    private long getLatestTimeFromPhase(String phase)
    {
        long endTime = Long.MIN_VALUE;
        for (SeismicTravelTime seismicTravelTime : getTravelTimes())
        {
            long arrival = seismicTravelTime.getArrivalTime(phase, true);
            if (arrival > endTime)
            {
                endTime = arrival;
            }
        }
        return (endTime * 1000000L);
    }

    public boolean isDataAvailable()
    {
        // The range is built even when the times are unset, with -1 as the missing bound.
        TimeRange range = new InclusiveExclusiveTimeRange(getStartTime(), getEndTime());
        for (NmxField channel : getSelectedChannels())
        {
            BandId bandId = getBandForChannel(channel);
            // Unlike getTravelTimes, this uses only the chosen store and not the registry's
            // default store. It throws if that store is missing and at least one channel is
            // selected.
            RetrievalStore store = getChosenStore();
            if (store == null)
            {
                throw new NoStoreException(NO_STORE_FOR + getChosenStoreId(), NO_STORE);
            }
            if (store.isPartiallyAvailableTime(bandId, range))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Bands are found without the time-series lookup, and columns with no band are skipped. After
     * that, every selected channel, including ones chosen earlier, receives its non-time-series
     * default name, replacing all previous names.
     */
    public void setChannelsForColumns(Collection<NmxField> columns)
    {
        for (NmxField column : columns)
        {
            doAddChannel(column, false);
        }
        clearChannelNames();
        for (NmxField channelId : getSelectedChannels())
        {
            m_channelNames.put(channelId, getDefaultNameForChannel(channelId, false));
        }
    }

    /**
     * Changing the instrument does not rebuild columns. A later setOutputFormat or
     * setDataFormatString picks up the new metadata.
     */
    public void setAssociatedInstrument(InstrumentId associatedInstrument)
    {
        m_associatedInstrument = associatedInstrument;
    }

    public InstrumentId getAssociatedInstrument()
    {
        return m_associatedInstrument;
    }

    /**
     * With an associated instrument, the instrument's metadata from the global metadata is used.
     * Otherwise the global metadata itself is used.
     */
    private Metadata getAppropriateMetadata()
    {
        Metadata m_globalMetadata = this.m_globalMetadata;
        if (m_associatedInstrument != null)
            m_globalMetadata = this.m_globalMetadata.getInstrumentMetadata(m_associatedInstrument);
        return m_globalMetadata;
    }

    private List<NmxField> getColumnsForTdmaRxSlot()
    {
        List<NmxField> columns = new ArrayList<NmxField>(10);
        addTdmaRxSlotColumnsToList(getAppropriateMetadata(), columns);
        return columns;
    }

    /**
     * These public static builders take the metadata as an argument, so columns can be listed
     * without a settings instance.
     */
    public static void addTdmaRxSlotColumnsToList(Metadata meta, List<NmxField> destinationList)
    {
        addColumnsToList(meta, destinationList, SOH_TDMA_RX_SLOT_TYPES,
                         PredefinedTokens.NMX_TYPE_MODEM_TDMA_SLOT_RXSTATS);
    }

    private List<NmxField> getColumnsForTdmaTxSlot()
    {
        List<NmxField> columns = new ArrayList<NmxField>(10);
        addTdmaTxSlotColumnsToList(getAppropriateMetadata(), columns);
        return columns;
    }

    public static void addTdmaTxSlotColumnsToList(Metadata meta, List<NmxField> destinationList)
    {
        addColumnsToList(meta, destinationList, SOH_TDMA_TX_SLOT_TYPES,
                         PredefinedTokens.NMX_TYPE_MODEM_TDMA_SLOT_TXSTATS);
    }

    private List<NmxField> getColumnsForPpc()
    {
        List<NmxField> columns = new ArrayList<NmxField>(10);
        addPpcColumnsToList(getAppropriateMetadata(), columns);
        return columns;
    }

    /**
     * Order: space used under the store, then under the store division, then the controller's
     * ethernet, free memory, total memory and packet-count channels. Missing ones are skipped.
     */
    public static void addPpcColumnsToList(Metadata meta, List<NmxField> destinationList)
    {
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_SPACE_USED, PredefinedTokens.NMX_TYPE_STORE);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_SPACE_USED,
                           PredefinedTokens.NMX_TYPE_STORE_DIVISION);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_ETHERNET,
                           PredefinedTokens.NMX_TYPE_CONTROLLER);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_FREE_MEMORY,
                           PredefinedTokens.NMX_TYPE_CONTROLLER);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_TOTAL_MEMORY,
                           PredefinedTokens.NMX_TYPE_CONTROLLER);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_NUM_PACKET,
                           PredefinedTokens.NMX_TYPE_CONTROLLER);
    }

    private List<NmxField> getColumnsForAcquisition()
    {
        List<NmxField> columns = new ArrayList<NmxField>(10);
        addAcquisitionColumnsToList(getAppropriateMetadata(), columns);
        return columns;
    }

    /**
     * Up to three groups are appended: every statistic under the totals parent, every statistic
     * under the time-series parent, then the two sample and byte totals under the time-series
     * parent.
     */
    public static void addAcquisitionColumnsToList(Metadata meta, List<NmxField> destinationList)
    {
        addColumnsToList(meta, destinationList, SOH_ACQUISITION_STATISTICS_TYPES,
                         PredefinedTokens.NMX_TYPE_ACQUISITION_STATISTICS_TOTALS);
        {
            addColumnsToList(meta, destinationList, SOH_ACQUISITION_STATISTICS_TYPES,
                             PredefinedTokens.NMX_TYPE_ACQUISITION_STATISTICS_TIME_SERIES);
        }
        addColumnsToList(meta, destinationList, TIME_SERIES_SOH_ACQUISITION_STATISTICS_TYPES,
                         PredefinedTokens.NMX_TYPE_ACQUISITION_STATISTICS_TIME_SERIES);
    }

    /**
     * Results are grouped by type in array order. Within each type they are sorted.
     */
    private static void addColumnsToList(Metadata meta, List<NmxField> destinationList, NmxField[] types,
                                         NmxField parentType)
    {
        for (NmxField type : types)
        {
            addChannelsIfExist(meta, destinationList, type, parentType);
        }
    }

    private static void addChannelsIfExist(Metadata meta, List<NmxField> columns, NmxField type, NmxField parentType)
    {
        // A null result is skipped. A copy is sorted in the natural order of NmxField, so the
        // collection returned by the metadata is never reordered here.
        Collection<NmxField> channels = meta.getChannels(type, parentType);
        if (channels != null)
        {
            List<NmxField> result = new ArrayList<NmxField>(channels);
            Collections.sort(result);
            columns.addAll(result);
        }
    }

    /**
     * Adds at most one channel, and nothing when the lookup returns null.
     */
    public static void addChannelIfExists(Metadata meta, List<NmxField> columns, NmxField type, NmxField parentType)
    {
        addCheckingNull(columns, getChannel(meta, type, parentType));
    }

    public static NmxField getChannel(Metadata meta, NmxField type, NmxField parentType)
    {
        return meta.getChannel(type, -1, parentType, -1);
    }

    private List<NmxField> getColumnsForEnvironment()
    {
        List<NmxField> columns = new ArrayList<NmxField>(8);

        addEnvironmentColumnsToList(getAppropriateMetadata(), columns);

        return columns;
    }

    /**
     * Voltage channels under external state of health, followed by those under sensor state of
     * health.
     */
    public static void addEnvironmentColumnsToList(Metadata meta, List<NmxField> destinationList)
    {
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_VOLTAGE,
                           PredefinedTokens.NMX_TYPE_EXTERNAL_SOH);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_VOLTAGE,
                           PredefinedTokens.NMX_TYPE_SENSOR_SOH);
    }

    private List<NmxField> getColumnsForInstrument()
    {
        List<NmxField> columns = new ArrayList<NmxField>(7);

        addInstrumentColumnsToList(getAppropriateMetadata(), columns);
        return columns;
    }

    /**
     * Power-supply voltage and digitizer temperature come first, then current channels under the
     * NMX bus, sensor, serial, controller and digitizer parents.
     */
    public static void addInstrumentColumnsToList(Metadata meta, List<NmxField> destinationList)
    {
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_VOLTAGE,
                           PredefinedTokens.NMX_TYPE_POWERSUPPLY);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_TEMPERATURE,
                           PredefinedTokens.NMX_TYPE_DIGITIZER);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_CURRENT, PredefinedTokens.NMX_TYPE_NMXBUS);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_CURRENT, PredefinedTokens.NMX_TYPE_SENSOR);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_CURRENT, PredefinedTokens.NMX_TYPE_SERIAL);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_CURRENT,
                           PredefinedTokens.NMX_TYPE_CONTROLLER);
        addChannelsIfExist(meta, destinationList, PredefinedTokens.NMX_TYPE_CURRENT,
                           PredefinedTokens.NMX_TYPE_DIGITIZER);
    }

    private List<NmxField> getColumnsForGpsTime()
    {
        List<NmxField> columns = new ArrayList<NmxField>(9);
        addGpsTimeColumnsToList(getAppropriateMetadata(), columns);
        return columns;
    }

    public static void addGpsTimeColumnsToList(Metadata meta, List<NmxField> destinationList)
    {
        // order chosen so that altitude is first or earth location latitude is first

        if (getChannel(meta, PredefinedTokens.NMX_TYPE_ALTITUDE, PredefinedTokens.NMX_TYPE_EARTH_LOCATION) != null)
            addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_ALTITUDE,
                               PredefinedTokens.NMX_TYPE_EARTH_LOCATION);
        else
            addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_EARTH_LOCATION, null);

        // The remaining GPS and timing entries add at most one channel each, in this fixed order.
        addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_GPS_STATUS, PredefinedTokens.NMX_TYPE_GPS);
        addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_GPS_NUMBER_OF_SATELLITES,
                           PredefinedTokens.NMX_TYPE_GPS);
        addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_GPS_PDOP, PredefinedTokens.NMX_TYPE_GPS);
        addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_GPS_TDOP, PredefinedTokens.NMX_TYPE_GPS);
        addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_PHASELOCK, PredefinedTokens.NMX_TYPE_TIMING);
        addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_TIME_UNCERTAINTY,
                           PredefinedTokens.NMX_TYPE_TIMING);
        addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_DACCOUNT, PredefinedTokens.NMX_TYPE_TIMING);
        addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_TIME_ERROR,
                           PredefinedTokens.NMX_TYPE_TIMING);
        addChannelIfExists(meta, destinationList, PredefinedTokens.NMX_TYPE_LAST_UPDATE_TIME,
                           PredefinedTokens.NMX_TYPE_GPS);
    }

    private List<NmxField> getColumnsForGpsSatellite()
    {
        List<NmxField> columns = new ArrayList<NmxField>(48);
        addGpsSatelliteColumnsToList(getAppropriateMetadata(), columns);

        return columns;
    }

    /**
     * Columns are grouped by field kind in GPS_SATELLITE_SUB_TYPES order. Each group holds every
     * satellite's channel of that kind, sorted, not one block per satellite.
     */
    public static void addGpsSatelliteColumnsToList(Metadata meta, List<NmxField> destinationList)
    {
        for (NmxField element : GPS_SATELLITE_SUB_TYPES)
        {
            addCheckingNull(destinationList, meta.getChannelsInGroup(PredefinedTokens.NMX_TYPE_SATELLITE_INFO, element));
        }
    }

    /**
     * Same grouping as the satellite columns, using the trigger group and TRIGGER_SUB_TYPES.
     */
    public static void addTriggerColumnsToList(Metadata meta, List<NmxField> destinationList)
    {
        for (NmxField element : TRIGGER_SUB_TYPES)
        {
            addCheckingNull(destinationList, meta.getChannelsInGroup(PredefinedTokens.NMX_TYPE_TRIGGER, element));
        }
    }

    private List<NmxField> getColumnsForTriggers()
    {
        List<NmxField> columns = new ArrayList<NmxField>(TRIGGER_SUB_TYPES.length);
        addTriggerColumnsToList(getAppropriateMetadata(), columns);

        return columns;
    }

    private static void addCheckingNull(Collection<NmxField> c, NmxField object)
    {
        if (object != null)
            c.add(object);
    }

    /**
     * The collection overload sorts a copy before appending and ignores a null collection. The
     * single-field overload just skips null.
     */
    private static void addCheckingNull(List<NmxField> masterList, Collection<NmxField> source)
    {
        if (source != null)
        {
            ArrayList<NmxField> sourceList = new ArrayList<NmxField>(source);
            Collections.sort(sourceList);
            masterList.addAll(sourceList);
        }
    }

    public String getDefaultFileName()
    {
        // An unset start is formatted as the epoch, because getStartDate truncates -1 to 0
        // milliseconds.
        String start = DateFormats.getFileName().format(getStartDate());
        InstrumentId instrument = (m_associatedInstrument == null) ? MyInstrumentId.get() : m_associatedInstrument;
        // Example: station "STA" and instrument string "X" give the prefix "STA_X_", so MINISEED
        // yields "STA_X_" followed by the start and ".seed". getStationName may fill in the
        // default station first.
        String prefix = getStationName() + '_' + instrument.toString() + '_';
        String str = "temp.bin";
        switch(m_output)
        {
            case ENVIRONMENT_SOH:
                str = prefix + "EnvironmentSoh_" + start + CSV_EXTENSION;
                break;
            case GPS_SATELLITE_SOH:
                str = prefix + "GpsSatellite_" + start + CSV_EXTENSION;
                break;
            case GPS_TIME_SOH:
                str = prefix + "GpsTime_" + start + CSV_EXTENSION;
                break;
            case INSTRUMENT_SOH:
                str = prefix + "Instrument_" + start + CSV_EXTENSION;
                break;
            case PPC_SOH:
                str = prefix + "PowerPC_" + start + CSV_EXTENSION;
                break;
            case ACQUISITION_SOH:
                str = prefix + "AcquisitionStats_" + start + CSV_EXTENSION;
                break;
            case TDMA_RX_SLOT_SOH:
                str = prefix + "TdmaRxSlot_" + start + CSV_EXTENSION;
                break;
            case TDMA_TX_SLOT_SOH:
                str = prefix + "TdmaTxSlot_" + start + CSV_EXTENSION;
                break;
            case TRIGGERS_SOH:
                str = prefix + "Triggers_" + start + CSV_EXTENSION;
                break;
            case ASCII:
                str = prefix + start + ".txt";
                break;
            case MINISEED:
                str = prefix + start + MINISEED_EXT;
                break;
            case RBF:
                // RBF and STORE names leave out the start time. STORE builds its name through
                // FileStore.getFileName with the prefix.
                str = prefix + "R";
                break;
            case CONFIGURATION:
                str = prefix + start + ".ttl";
                break;
            case USER_SELECTED_CSV:
                str = prefix + "SOH_" + start + CSV_EXTENSION;
                break;
            case LOG:
                str = prefix + start + ".log";
                break;
            case STORE:
                str = FileStore.getFileName(prefix, 1);
                break;
            case SEISAN:
                str = prefix + start + ".ms2seisan";
                break;
            case SAC:
                str = prefix + start + ".ms2sac";
                break;
            case SEGY:
                str = prefix + start + ".ms2segy";
                break;
            case MINISEED_SORTED:
                str = prefix + start + ".ms2ms";
                break;

            // NONE and any format not listed fall back to "temp.bin".
            default:
                str = "temp.bin";
                break;
        }
        return str;
    }

    public String toString()
    {
        Set<NmxField> selectedChannels = getSelectedChannels();
        String channelId = null;
        if(selectedChannels != null && !(selectedChannels.isEmpty()))
        {
            NmxField next = selectedChannels.iterator().next();
            if(next == null)
                channelId = "channel?";
            else
                channelId = next.toString();
        }

        // With no channel selected, channelId stays null and string concatenation prints it as
        // "null". Unset times print as the epoch.
        return channelId + ' ' + getStartString() + '-' + getEndString() + ' ' + getDataFormatString();
    }

    public String getDefaultNameForChannel(NmxField channel, boolean expectedTimeSeries)
    {
        try
        {
            // Index 0 means not found yet. The time-series index is tried first, then the band's
            // time-series channel, then the RDF index.
            int index = 0;
            if (expectedTimeSeries)
            {
                //try time series string
                index = BandId.getTimeSeriesIndexFromChannel(channel);
                if (index == 0)
                    index = getChannelIndexIfBandId(channel, index);
            }

            //if zero then not a time series then use channel index
            if (index == 0)
                index = getGlobalMetadata().getRdfModel().getIndex(channel);

            // Only indexes 1 to 3 map to a default channel code. Any other index, a null code, or
            // an exception during lookup falls through to the "UN" name.
            if (index >= 1 && index <= 3)
            {
				String canonicalCode = ResourceOwnerRetrieval.getDefaultChannelCode(index);
				if( null != canonicalCode )
					return canonicalCode;
			}
        }
        catch (Exception e)
        {
            if (Log.isVerbose())
            {
                Log.verbose(this, 9, "Could not find channel name for: " + channel);
            }
        }

        // The fallback is "UN" plus the last character of the channel string, so a string ending
        // in "7" gives "UN7".
        String channelString = channel.getString();
        return "UN" + channelString.charAt(channelString.length() - 1);
    }

    /**
     * The index argument is overwritten on success. Any exception from the band lookups yields 0,
     * which sends the caller on to the RDF index.
     */
    private int getChannelIndexIfBandId(NmxField channel, int index)
    {
        //see if bandId for index
        try
        {
            BandId bandId = BandId.get(channel);
            index = BandId.getTimeSeriesIndexFromChannel(BandId.getTimeSeriesChannel(bandId));
        }
        catch(Exception e)
        {
            return 0;
        }

        return index;
    }

    protected void registerObserver()
    {
        // This is called from every constructor before any field is assigned, so an override sees
        // an incomplete instance. Every instance registers its own observer, which holds this
        // instance weakly, so settings no longer in use can be collected.
        InstrumentConfigService service = getConfigService();

        final NmxField retrievalResource =
            service.getResourceByName(PredefinedTokens.RESOURCE_RETRIEVAL);

        service.addAsynchronousAcceptObserver(retrievalResource,
                                              new RetrievalConfigurationObserver(this, retrievalResource));
    }

    /**
     * Each call asks ConfigServiceFinder for the service, and the observer removes itself through
     * the finder as well.
     */
    private InstrumentConfigService getConfigService()
    {
        return ConfigServiceFinder.get();
    }

    public ScnlTable getScnlTable()
    {
        return m_scnlTable;
    }

    public void setScnlTable(ScnlTable scnTable)
    {
        m_scnlTable = scnTable;
    }

    /**
     * The registry's default store is preferred. If the registry throws NoStoreException, the
     * chosen store is used instead, and that can be null.
     */
    private RetrievalStore getStore()
    {
        RetrievalStore store = null;
        try
        {
            store = StoreRegistryFinder.get().getDefaultStore();
        }
        catch (NoStoreException e)
        {
            //So, no default store. Get some other one :)
            store = getChosenStore();
        }
        return store;
    }

    /**
     * Returns null after logging when the registry has no store for the chosen id, including the
     * empty id returned for an empty registry.
     */
    private RetrievalStore getChosenStore()
    {
        RetrievalStore store = null;
        try
        {
            store = StoreRegistryFinder.get().getRetrievalStore(getChosenStoreId());
        }
        catch (NoStoreException e)
        {
            Log.error(this, 77, "Chosen store: " + getChosenStoreId() + " unavailable.");
        }
        return store;
    }

    /**
     * Uses the first store in the store registry.
     */
    public String getChosenStoreId()
    {
        // With an empty registry the empty string is returned and logged as an error. With several
        // stores, whichever the registry collection yields first is used, and a warning is logged
        // on every call.
        Collection<RetrievalStore> stores = StoreRegistryFinder.get().getAllRetrievalStores();
        if (stores.isEmpty())
        {
            Log.error(this, 78, "There are no stores in the store registry");
            return EMPTY_STRING;
        }
        String storeId = stores.iterator().next().getStoreId();
        if(stores.size() > 1)
        {
            Log.warning(this, 79,
                    "There is more than one store in the store registry. Using the first one: " + storeId);
        }
        return storeId;
    }

    /**
     * Resets the default station info when the retrieval resource changes
     */
    protected static class RetrievalConfigurationObserver implements ResourceValueObserver
    {
        private final WeakReference<RetrievalSettings> m_settings;
        /**
         * Kept so the observer can unregister itself from the same resource once its settings are
         * gone.
         */
        private final NmxField m_retrievalResource;

        RetrievalConfigurationObserver(RetrievalSettings settings, NmxField retrievalResource)
        {
            m_settings = new WeakReference<RetrievalSettings>(settings);
            m_retrievalResource = retrievalResource;
        }

        public void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue)
        {
            // A change to the retrieval resource resets network and station to the defaults,
            // replacing names the user set. Location is kept. This runs asynchronously. An
            // observer whose settings were collected removes itself instead.
            RetrievalSettings settings = m_settings.get();
            if (settings == null)
                ConfigServiceFinder.get().removeObserver(m_retrievalResource, this);
            else
                settings.setDefaultStationInfo();
        }
    }

    /**
     * Defaults to 512. Nothing here validates it or uses it further.
     */
    public int getDataFrameLength()
    {
        return m_dataFrameLength;
    }

    public void setDataFrameLength(int dataFormatLength)
    {
        m_dataFrameLength = dataFormatLength;
    }

    public String getFileDestination()
    {
        return m_fileDestination;
    }

    /**
     * Null is accepted, and isFileDestinationChoosen treats it like an empty destination.
     */
    public void setFileDestination(String outputFileName)
    {
        m_fileDestination = outputFileName;
    }
    
    /**
     * SEGY, sorted MiniSEED and SAC need extra information. SEISAN, which also gets an .ms2 file
     * name, does not.
     */
    public boolean isRequireExtraInfo()
    {
        return isFormatSegy() || isFormatMiniSeedSorted() || isFormatSac();
    }
}
