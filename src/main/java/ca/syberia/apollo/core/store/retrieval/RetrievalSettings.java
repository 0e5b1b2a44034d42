/*
 * Holds one data retrieval request: a data type, an output format code, a start and end time in
 * nanoseconds, the selected channels with their output names, and, for event-based retrieval, the
 * events, phases and pre- and post-event windows that derive the times. Choosing a type through
 * setDataType, or a CSV state-of-health format through setDataFormatString, clears and refills the
 * channels and resets dependent fields, so those calls should come before channel or time choices.
 * Stores are looked up in the store registry by the chosen store id. Default names come from the
 * retrieval resource owner in the configuration registry. Each instance registers an observer that
 * rewrites station and channel names whenever that configuration changes.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.DataSource;
import ca.syberia.apollo.core.configuration.registry.GeneralResourceRegistry;
import ca.syberia.apollo.core.seismic.HypoCenter;
import ca.syberia.apollo.seismic.TravelTime;
import ca.syberia.apollo.core.store.availability.DataAvailabilityHelper;
import ca.syberia.apollo.core.store.availability.DataAvailabilityHelperImpl;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapLocation;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.InstrumentMetadata;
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
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

public class RetrievalSettings {
	/**
	 * Times are kept in nanoseconds; these constants convert them to whole seconds and to the
	 * milliseconds used by Date and by travel-time arrivals.
	 */
	private static final long NS_PER_S = 1000000000L;
	private static final long NS_PER_MS = 1000000L;

	public static final String TYPE_CONFIGURATION = "SystemConfiguration";
	public static final String TYPE_CONFIGURATION_LABEL = "System Configuration";
	public static final String TYPE_LOG = "SystemLogs";
	public static final String TYPE_LOG_LABEL = "System Logs";
	public static final String TYPE_SOH = "StateOfHealth";
	public static final String TYPE_SOH_LABEL = "State Of Health";
	public static final String TYPE_TIME_SERIES = "TimeSeries";
	public static final String TYPE_TIME_SERIES_LABEL = "Time Series";
	public static final String TYPE_TIME_SERIES_BY_EVENT = "TimeSeriesByEvent";
	public static final String TYPE_TIME_SERIES_BY_EVENT_LABEL = "Time Series By Event";
	public static final String TYPE_STORE = "Store";
	public static final String TYPE_STORE_LABEL = "All Data in Store";
	public static final String TYPE_MULTI_APOLLO_TIME_SERIES = "MultiStoreTimeSeries";
	public static final String TYPE_MULTI_APOLLO_TS_LABEL = "Multi Store Time Series";

	public static final String MINISEED_EXT = ".seed";
	/**
	 * Format codes stored in m_dataFormat; codes 6 to 10 and 13 have no constant here and are
	 * matched by literal in getDataFormatString, setDataFormatString and getDefaultFileName.
	 */
	public static final short FORMAT_STORE = 1;
	public static final String FORMAT_STORE_STRING = "NmxStore";
	public static final short FORMAT_RBF = 2;
	public static final String FORMAT_RBF_STRING = "NmxRingbuffer";
	public static final short FORMAT_YFILE = 3;
	public static final String FORMAT_YFILE_STRING = "YFile";
	public static final short FORMAT_MINISEED = 4;
	public static final String FORMAT_MINISEED_STRING = "MiniSEED";
	public static final short FORMAT_ASCII = 5;
	public static final String FORMAT_ASCII_STRING = "ASCII";
	public static final short FORMAT_LOG = 11;
	public static final String FORMAT_LOG_STRING = "Log";
	public static final short FORMAT_CONFIGURATION = 12;
	public static final String FORMAT_CONFIGURATION_STRING = "Configuration";
	public static final short FORMAT_SEISAN = 14;
	public static final String FORMAT_SEISAN_STRING = "Seisan";
	public static final short FORMAT_TURTLE = 15;
	public static final String FORMAT_TURTLE_STRING = "Turtle";
	public static final short FORMAT_SEGY = 16;
	public static final String FORMAT_SEGY_STRING = "Segy";
	public static final short FORMAT_MINISEED_SORTED = 17;
	public static final String FORMAT_MINISEED_SORTED_STRING = "MiniSEED Sorted";

	/**
	 * The channels to retrieve, as NmxField objects; the set is returned and replaced by
	 * reference, not copied.
	 */
	private Set m_selectedChannels = new HashSet();
	/**
	 * Nanoseconds, or -1 while unset; setStartTime and the constructor keep the start on
	 * whole-second boundaries.
	 */
	private long m_startTime = -1L;
	private long m_endTime = -1L;
	/**
	 * -1 means no format chosen; isFormatChosen tests for a positive code.
	 */
	private short m_dataFormat = -1;
	private String m_dataType;
	private String m_networkName;
	private String m_stationName;
	private List m_columns;
	/**
	 * Maps each selected NmxField to its output name; setDefaultStationInfo and getChannelNames
	 * fill it from configured defaults.
	 */
	private Map m_channelNames = new HashMap(3);
	private ScnTable m_scnTable;

	private static final String BLANK_LOCATION = "";
	private String m_chosenStoreId;
	private int m_dataFrameLength = 512;
	private String m_fileDestination = "";
	private Set m_events = new HashSet();
	/**
	 * Cached TravelTime list holding one entry for every selected channel and event pair, rebuilt
	 * by getTravelTimes.
	 */
	private List m_travelTimes = new ArrayList();
	/**
	 * Copies of the event and channel sets the cache was last built for; getTravelTimes compares
	 * against them to decide whether to rebuild.
	 */
	private Set m_travelTimeEvents = new HashSet();
	private Set m_travelTimeChannels = new HashSet();
	private String m_startEventPhase;
	private String m_endEventPhase;
	/**
	 * Seconds of data kept before the earliest start-phase arrival and after the latest end-phase
	 * arrival, applied in setTimesFromPhases.
	 */
	private int m_preEventTime = 60;
	private int m_postEventTime = 180;

	public RetrievalSettings() {
		registerObserver();
	}

	public RetrievalSettings(short format, long start, long duration) {
		m_dataFormat = format;
		// The start is truncated to whole seconds before the end is derived, so the window keeps
		// its full duration. For a start of 1,234,567,890,123 ns and a 60 s duration
		// (60,000,000,000), the start becomes 1,234,000,000,000 and the end 1,294,000,000,000. A
		// negative duration leaves the end unset at -1.
		m_startTime = (start / NS_PER_S) * NS_PER_S;
		if (duration > -1) {
			m_endTime = m_startTime + duration;
		}
		registerObserver();
	}

	public boolean isTypeChosen() {
		return m_dataType != null;
	}

	public boolean isChannelChosen() {
		return m_selectedChannels.size() > 0;
	}

	public boolean isTimeSeries() {
		// Matches the stored constant exactly; setDataType stores the constant itself, so a type
		// given in another letter case still matches here.
		return getDataType() != null && TYPE_TIME_SERIES.equals(getDataType());
	}

	public boolean isMultiApolloTimeSeries() {
		return getDataType() != null && TYPE_MULTI_APOLLO_TIME_SERIES.equals(getDataType());
	}

	public boolean isTimeSeriesByEvent() {
		return getDataType() != null && TYPE_TIME_SERIES_BY_EVENT.equals(getDataType());
	}

	public boolean isStateOfHealth() {
		return getDataType() != null && TYPE_SOH.equals(getDataType());
	}

	public boolean isSystemLogs() {
		return getDataType() != null && TYPE_LOG.equals(getDataType());
	}

	public boolean isSystemConfiguration() {
		return getDataType() != null && TYPE_CONFIGURATION.equals(getDataType());
	}

	public boolean isStore() {
		return getDataType() != null && TYPE_STORE.equals(getDataType());
	}

	public boolean isTimeChosen() {
		// Both ends must be set; getTimeRange, by contrast, returns the empty range only when both
		// ends are unset.
		return m_startTime != -1 && m_endTime != -1;
	}

	public boolean isFormatChosen() {
		return m_dataFormat > 0;
	}

	/**
	 * Extra information counts as chosen once a non-empty file destination is set.
	 */
	public boolean isExtraInfoChoosen() {
		return isFileDestinationChoosen();
	}

	public boolean isFileDestinationChoosen() {
		// The destination starts as the empty string, so this is false until one is set.
		return getFileDestination() != null && getFileDestination().length() > 0;
	}

	public boolean isColumnsChosen() {
		return m_columns != null;
	}

	/**
	 * Reads the fields directly, so unlike getNetworkName and getStationName it does not fill in
	 * defaults.
	 */
	public boolean isInfoSet() {
		return m_networkName != null && m_stationName != null && m_networkName.length() > 0
				&& m_stationName.length() > 0;
	}

	public boolean isFormatMiniSeed() {
		return m_dataFormat == FORMAT_MINISEED;
	}

	public boolean isFormatSeisan() {
		return m_dataFormat == FORMAT_SEISAN;
	}

	public boolean isFormatSegy() {
		return m_dataFormat == FORMAT_SEGY;
	}

	public boolean isFormatMiniSeedSorted() {
		return m_dataFormat == FORMAT_MINISEED_SORTED;
	}

	public boolean isFormatAscii() {
		return m_dataFormat == FORMAT_ASCII;
	}

	public boolean isFormatRbf() {
		return m_dataFormat == FORMAT_RBF;
	}

	/**
	 * Code 13 is the format named "User Selected(csv)" in getDataFormatString.
	 */
	public boolean isFormatUserCSV() {
		return m_dataFormat == 13;
	}

	/**
	 * A range is built whenever either end is set, so a half-set time passes -1 for the missing
	 * end.
	 */
	public TimeRange getTimeRange() {
		if (m_startTime == -1 && m_endTime == -1) {
			return EmptyTimeRange.instance();
		}
		return new InclusiveExclusiveTimeRange(getStartTime(), getEndTime());
	}

	public long getStartTime() {
		return m_startTime;
	}

	public long getEndTime() {
		return m_endTime;
	}

	/**
	 * Integer division turns nanoseconds into milliseconds, so an unset start of -1 gives the Date
	 * for millisecond 0.
	 */
	public Date getStartDate() {
		return new Date(m_startTime / NS_PER_MS);
	}

	public Date getEndDate() {
		return new Date(m_endTime / NS_PER_MS);
	}

	private String getStartString() {
		return DateFormats.getISO8601NoZone().format(getStartDate());
	}

	private String getEndString() {
		return DateFormats.getISO8601NoZone().format(getEndDate());
	}

	public short getDataFormat() {
		return m_dataFormat;
	}

	/**
	 * Maps the code back to the name that setDataFormatString accepts; any code without a case,
	 * including the unset -1, gives an empty string.
	 */
	public String getDataFormatString() {
		switch (m_dataFormat) {
		case FORMAT_ASCII:
			return FORMAT_ASCII_STRING;
		case FORMAT_MINISEED:
			return FORMAT_MINISEED_STRING;
		case 6:
			return "EnvironmentSOH(csv)";
		case 7:
			return "GPSSatellites(csv)";
		case 8:
			return "GPSTime(csv)";
		case 9:
			return "Instrument(csv)";
		case 10:
			return "PowerPC(csv)";
		case FORMAT_MINISEED_SORTED:
			return FORMAT_MINISEED_SORTED_STRING;
		case FORMAT_SEGY:
			return FORMAT_SEGY_STRING;
		case FORMAT_RBF:
			return FORMAT_RBF_STRING;
		case FORMAT_YFILE:
			return FORMAT_YFILE_STRING;
		case FORMAT_LOG:
			return FORMAT_LOG_STRING;
		case FORMAT_CONFIGURATION:
			return FORMAT_CONFIGURATION_STRING;
		case 13:
			return "User Selected(csv)";
		case FORMAT_STORE:
			return FORMAT_STORE_STRING;
		case FORMAT_SEISAN:
			return FORMAT_SEISAN_STRING;
		case FORMAT_TURTLE:
			return FORMAT_TURTLE_STRING;
		default:
			return "";
		}
	}

	public String getDataType() {
		return m_dataType;
	}

	public Set getSelectedChannels() {
		return m_selectedChannels;
	}

	/**
	 * Values under one millisecond, including 0 and negatives, clear the start to -1; other values
	 * are truncated to whole seconds. For example, 999,999 ns gives -1 and 2,500,000,000 ns gives
	 * 2,000,000,000.
	 */
	public void setStartTime(long nanoseconds) {
		if (nanoseconds / NS_PER_MS > 0) {
			m_startTime = (nanoseconds / NS_PER_S) * NS_PER_S;
		} else {
			m_startTime = -1;
		}
	}

	/**
	 * The end is not rounded, and any value of 0 or less clears it to -1.
	 */
	public void setEndTime(long nanoseconds) {
		if (nanoseconds > 0) {
			m_endTime = nanoseconds;
		} else {
			m_endTime = -1;
		}
	}

	/**
	 * Zero or a negative code clears the format to -1.
	 */
	public void setDataFormat(short format) {
		if (format > 0) {
			m_dataFormat = format;
		} else {
			m_dataFormat = -1;
		}
	}

	/**
	 * Matching ignores case, and a null name changes nothing. The five CSV state-of-health names
	 * also replace the selected channels and columns with a set read from metadata. An unknown
	 * name clears the format and is logged.
	 */
	public void setDataFormatString(String s) {
		if (s == null) {
			return;
		}
		if (FORMAT_STORE_STRING.equalsIgnoreCase(s)) {
			m_dataFormat = FORMAT_STORE;
		} else if (FORMAT_RBF_STRING.equalsIgnoreCase(s)) {
			m_dataFormat = FORMAT_RBF;
		} else if (FORMAT_MINISEED_STRING.equalsIgnoreCase(s)) {
			m_dataFormat = FORMAT_MINISEED;
		} else if (FORMAT_ASCII_STRING.equalsIgnoreCase(s)) {
			m_dataFormat = FORMAT_ASCII;
		} else if (FORMAT_YFILE_STRING.equalsIgnoreCase(s)) {
			m_dataFormat = FORMAT_YFILE;
		} else if ("User Selected(csv)".equalsIgnoreCase(s)) {
			m_dataFormat = 13;
		} else if ("EnvironmentSOH(csv)".equalsIgnoreCase(s)) {
			m_dataFormat = 6;
			setSohDataFormat(getColumnsForEnvironment());
		} else if ("GPSSatellites(csv)".equalsIgnoreCase(s)) {
			m_dataFormat = 7;
			setSohDataFormat(getColumnsForGpsSatellite());
		} else if ("GPSTime(csv)".equalsIgnoreCase(s)) {
			m_dataFormat = 8;
			setSohDataFormat(getColumnsForGpsTime());
		} else if ("Instrument(csv)".equalsIgnoreCase(s)) {
			m_dataFormat = 9;
			setSohDataFormat(getColumnsForInstrument());
		} else if ("PowerPC(csv)".equalsIgnoreCase(s)) {
			m_dataFormat = 10;
			setSohDataFormat(getColumnsForPpc());
		} else if (FORMAT_LOG_STRING.equalsIgnoreCase(s)) {
			m_dataFormat = FORMAT_LOG;
		} else if (FORMAT_CONFIGURATION_STRING.equalsIgnoreCase(s)) {
			m_dataFormat = FORMAT_CONFIGURATION;
		} else if (FORMAT_SEISAN_STRING.equalsIgnoreCase(s)) {
			m_dataFormat = FORMAT_SEISAN;
		} else if (FORMAT_SEGY_STRING.equalsIgnoreCase(s)) {
			m_dataFormat = FORMAT_SEGY;
		} else if (FORMAT_MINISEED_SORTED_STRING.equalsIgnoreCase(s)) {
			m_dataFormat = FORMAT_MINISEED_SORTED;
		} else if (FORMAT_TURTLE_STRING.equalsIgnoreCase(s)) {
			m_dataFormat = FORMAT_TURTLE;
		} else {
			m_dataFormat = -1;
			Log.report(this, 7, 0, "Invalid Data Format String: " + s);
		}
	}

	/**
	 * Order matters here. Channels are cleared first, then setColumns resets both times if the
	 * column list changed, and finally the columns are added as channels, which also resets
	 * station and channel names to defaults. The list must hold NmxField objects because
	 * setChannelsForColumns casts each item.
	 */
	private void setSohDataFormat(List columns) {
		removeChannels();
		setColumns(columns);
		setChannelsForColumns(columns);
	}

	/**
	 * Collects every log-typed resource of every instrument that the chosen store lists as a data
	 * source; with no chosen store the result is empty.
	 */
	private Collection getLogChannels() {
		Collection logChannels = new ArrayList();
		RetrievalStore store = getChosenStore();
		if (store == null) {
			return logChannels;
		}
		GlobalMetadata metadata = ApolloServiceLocator.getServiceLocator().getMetadata();
		Iterator iter = store.getDataSources().iterator();
		while (iter.hasNext()) {
			InstrumentId id = (InstrumentId) iter.next();
			InstrumentMetadata imd = metadata.getInstrumentMetadata(id);
			Set set = imd.getResourcesOfType(PredefinedTokens.NMX_TYPE_LOG, -1);
			Iterator iter2 = set.iterator();
			while (iter2.hasNext()) {
				NmxField channel = (NmxField) iter2.next();
				logChannels.add(channel);
			}
		}
		return logChannels;
	}

	/**
	 * Nothing happens when the new type equals the current one, ignoring case. Otherwise channels,
	 * format and times are cleared before the new type is applied, and the log and configuration
	 * types also preset their format and fill channels from the chosen store. An unrecognised
	 * non-null type is logged and leaves m_dataType as it was, with the other fields still
	 * cleared; a null type only clears.
	 */
	public void setDataType(String type) {
		if (m_dataType == null || !m_dataType.equalsIgnoreCase(type)) {
			removeChannels();
			m_dataFormat = -1;
			m_startTime = -1;
			m_endTime = -1;
			if (TYPE_LOG.equalsIgnoreCase(type)) {
				m_dataType = TYPE_LOG;
				m_dataFormat = FORMAT_LOG;
				Collection channels = getLogChannels();
				addChannels(channels);
			} else if (TYPE_CONFIGURATION.equalsIgnoreCase(type)) {
				m_dataType = TYPE_CONFIGURATION;
				m_dataFormat = FORMAT_CONFIGURATION;
				// Each configuration band of the chosen store becomes one selected channel.
				for (BandId bandId : StoreUtil.getConfigBands(null, getChosenStore())) {
					addChannel(bandId.toField());
				}
			} else if (TYPE_SOH.equalsIgnoreCase(type)) {
				m_dataType = TYPE_SOH;
			} else if (TYPE_TIME_SERIES.equalsIgnoreCase(type)) {
				m_dataType = TYPE_TIME_SERIES;
			} else if (TYPE_TIME_SERIES_BY_EVENT.equalsIgnoreCase(type)) {
				m_dataType = TYPE_TIME_SERIES_BY_EVENT;
			} else if (TYPE_STORE.equalsIgnoreCase(type)) {
				m_dataType = TYPE_STORE;
				setDataFormat(FORMAT_STORE);
			} else if (type != null) {
				Log.report(this, 8, 0, "Invalid Data Type: " + type);
			}
		}
	}

	public int getNumSelectedChannels() {
		return m_selectedChannels.size();
	}

	public boolean containsChannel(String c) {
		return c != null && m_selectedChannels.contains(c);
	}

	public boolean containsChannels(Set c) {
		return m_selectedChannels.containsAll(c);
	}

	/**
	 * Every added channel calls setDefaultStationInfo, which resets the network, the station and
	 * all channel names to their defaults, so custom names have to be set after the last channel
	 * is added.
	 */
	public void addChannel(NmxField c) {
		if (c != null) {
			m_selectedChannels.add(c);
			setDefaultStationInfo();
		}
	}

	/**
	 * Each element is cast to NmxField.
	 */
	public void addChannels(Collection c) {
		for (Iterator iterator = c.iterator(); iterator.hasNext();) {
			addChannel((NmxField) iterator.next());
		}
	}

	private void addChannelForColumn(NmxField column) throws Exception {
		if (column != null) {
			addChannel(column);
		}
	}

	/**
	 * Matches by the channel's string form and drops its name as well; every matching channel is
	 * removed.
	 */
	public void removeChannel(String c) {
		if (c != null) {
			for (Iterator it = m_selectedChannels.iterator(); it.hasNext();) {
				Object channel = it.next();
				if (c.equals(channel.toString())) {
					it.remove();
					m_channelNames.remove(channel);
				}
			}
		}
	}

	public void removeChannels() {
		m_selectedChannels.clear();
		m_channelNames.clear();
	}

	/**
	 * The given set is kept as it is, not copied, and a null set is ignored.
	 */
	public void setChannels(Set c) {
		if (c != null) {
			m_selectedChannels = c;
			setDefaultStationInfo();
		}
	}

	/**
	 * Rebuilds the names map for exactly the selected channels, which drops any name set for a
	 * channel that is no longer selected.
	 */
	void setDefaultStationInfo() {
		setNetworkName(getDefaultNetworkName());
		setStationName(getDefaultStationName());
		m_channelNames.clear();
		for (Iterator iter = getSelectedChannels().iterator(); iter.hasNext();) {
			NmxField channelId = (NmxField) iter.next();
			m_channelNames.put(channelId, getDefaultNameForChannel(channelId));
		}
	}

	/**
	 * gets the channel names as set by the user and corresponding to the selected channels.
	 * 
	 * @return map of channels(keys) and their respective names(values).
	 */
	public Map getChannelNames() {
		// when user has only read in a list of channels,
		// will use default name
		if (m_channelNames.size() != getSelectedChannels().size()) {
			// The fill-in runs only when the counts differ, so a map of the same size with
			// different keys is returned unchanged.
			Set selectedChannels = getSelectedChannels();
			for (Iterator it = selectedChannels.iterator(); it.hasNext();) {
				NmxField channel = (NmxField) it.next();
				Object channelName = m_channelNames.get(channel);
				if (channelName == null) {
					channelName = getDefaultNameForChannel(channel);
					if (channelName != null) {
						m_channelNames.put(channel, channelName);
					}
				}
			}
		}
		return m_channelNames;
	}

	/**
	 * Looked up anew on each call from this instrument's configuration registry;
	 * getDefaultChannelNames calls it three times.
	 */
	private ResourceOwnerRetrieval getResourceOwnerRetrieval() {
		return ((GeneralResourceRegistry) ConfigServiceFinder.get().getResourceRegistry(MyInstrumentId.get()))
				.getRetrievalResourceOwner();
	}

	/**
	 * Keys are the three digitizer time-series resource names; getDefaultNameForChannel looks up a
	 * channel's resource name here.
	 */
	private Map getDefaultChannelNames() {
		HashMap map = new HashMap(3);
		map.put(PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_1, getResourceOwnerRetrieval().getDefaultChannel1Name());
		map.put(PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_2, getResourceOwnerRetrieval().getDefaultChannel2Name());
		map.put(PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_3, getResourceOwnerRetrieval().getDefaultChannel3Name());
		return map;
	}

	/**
	 * @return network/station/channel names truncated to 2, 5 and 3 characters
	 */
	public String getNamesAdjustedForSize() {
		// For network "ABC" and station "STATION7" the result starts "AB.STATI.". The channel part
		// uses whichever name the map's values yield first, cut to three characters, and is empty
		// when there are none.
		String network = getStringToMaxLength(getNetworkName(), 2);
		String station = getStringToMaxLength(getStationName(), 5);
		List channelNames = new ArrayList(getChannelNames().values());
		String channel = "";
		if (channelNames.size() > 0) {
			channel = getStringToMaxLength((String) channelNames.get(0), 3);
		}
		return new StringBuffer().append(network).append(".").append(station).append(".").append(channel)
				.toString();
	}

	/**
	 * A null name becomes empty; for example ("HHZX", 3) gives "HHZ".
	 */
	protected String getStringToMaxLength(String name, int length) {
		String shortName = "";
		if (name != null) {
			shortName = name;
			if (shortName.length() > length) {
				shortName = shortName.substring(0, length);
			}
		}
		return shortName;
	}

	public String getNetworkName() {
		// Fills in the default from configuration on the first read; if the configured default is
		// null, it is looked up again on every call.
		if (m_networkName == null) {
			setNetworkName(getDefaultNetworkName());
		}
		return m_networkName;
	}

	private String getDefaultNetworkName() {
		return getResourceOwnerRetrieval().getDefaultNetworkName();
	}

	public String getStationName() {
		if (m_stationName == null) {
			setStationName(getDefaultStationName());
		}
		return m_stationName;
	}

	private String getDefaultStationName() {
		return getResourceOwnerRetrieval().getDefaultStationName();
	}

	public void setChannelName(NmxField channel, String channelName) {
		m_channelNames.put(channel, channelName);
	}

	public void setChannelNames(Map aMap) {
		if (aMap != null) {
			m_channelNames = aMap;
		}
	}

	public void setNetworkName(String string) {
		m_networkName = string;
	}

	public void setStationName(String string) {
		m_stationName = string;
	}

	/**
	 * Each item is turned into an NmxField through its string form. When the converted list
	 * differs from the current columns, both times are cleared through setStartTime(0) and
	 * setEndTime(0), so any chosen window must be set again.
	 */
	public void setColumns(List set) {
		List list = convertToFields(set);
		if (!list.equals(m_columns)) {
			setStartTime(0);
			setEndTime(0);
		}
		m_columns = list;
	}

	private List convertToFields(List set) {
		List result = new ArrayList(set.size());
		for (Iterator it = set.iterator(); it.hasNext();) {
			String next = it.next().toString();
			result.add(NmxFieldFactory.load(next));
		}
		return result;
	}

	public Collection getColumns() {
		return m_columns;
	}

	/**
	 * The field is added as a channel before it is appended, so it also resets names to their
	 * defaults. If loading throws, a warning is logged and neither list changes; a null field is
	 * appended to the columns without a channel.
	 */
	public void addColumn(String column) {
		if (m_columns == null) {
			m_columns = new ArrayList();
		}
		try {
			NmxField field = NmxFieldFactory.load(column);
			addChannelForColumn(field);
			m_columns.add(field);
		} catch (Exception e) {
			Log.warning(this, 51, e.getMessage());
		}
	}

	/**
	 * Selected channels are kept; getChannelNames later refills the cleared names from defaults.
	 */
	public void clearColumns() {
		if (m_columns != null) {
			m_columns.clear();
		}
		if (m_channelNames != null) {
			m_channelNames.clear();
		}
	}

	/**
	 * The set is kept by reference. Clearing the cached list and its event copy forces
	 * getTravelTimes to rebuild.
	 */
	public void setEvents(Set c) {
		m_events = c;
		m_travelTimes.clear();
		m_travelTimeEvents.clear();
	}

	public Collection getEvents() {
		return m_events;
	}

	/**
	 * m_travelTimeEvents is left as it is, but it no longer equals the emptied event set, so the
	 * next getTravelTimes call rebuilds an empty list.
	 */
	public void removeEvents() {
		m_events.clear();
		m_travelTimes.clear();
	}

	public void addEvent(HypoCenter event) {
		if (event != null) {
			m_events.add(event);
			// Reset the travel time list
			m_travelTimes.clear();
			m_travelTimeEvents.clear();
		}
	}

	public Collection getTravelTimes() {
		// The cached list is rebuilt only when the events or selected channels differ from those
		// it was built for. Each selected channel is paired with every event.
		if (!m_travelTimeEvents.equals(m_events) || !m_travelTimeChannels.equals(getSelectedChannels())) {
			m_travelTimes.clear();
			for (Iterator channels = getSelectedChannels().iterator(); channels.hasNext();) {
				// The store is fetched per channel and prefers the active store over the chosen
				// one. A missing store throws, but only when at least one channel is selected. For
				// 2 channels and 3 events the rebuilt list holds 6 travel times.
				RetrievalStore store = getStore();
				if (store == null) {
					throw new NoStoreException("No store for " + getChosenStoreId(), "No Store");
				}
				NmxField channel = (NmxField) channels.next();
				BandId bandId = getBandIdFromChannel(channel);
				// A channel with no band is skipped, so the list then holds fewer entries than
				// channels times events.
				if (bandId == null) {
					Log.error(this, 1, "Failed to retrieve BandId from channel for travel times." + channel);
					continue;
				}
				// Every event for this channel is timed to the centre of the band's available map
				// region.
				MapLocation bandCenter = store.getAvailableMapRegion(bandId).getCenter();
				EarthLocation arrival = new EarthLocation(bandCenter, 0);
				for (Iterator events = getEvents().iterator(); events.hasNext();) {
					HypoCenter event = (HypoCenter) events.next();
					TravelTime travelTime = new TravelTime(event.getTime(), event.getLocation(), arrival);
					m_travelTimes.add(travelTime);
				}
			}
			// Copies are stored so that later changes to the live event or channel sets show up as
			// differences.
			m_travelTimeEvents = new HashSet(m_events);
			m_travelTimeChannels = new HashSet(getSelectedChannels());
		}
		return m_travelTimes;
	}

	/**
	 * @param channel
	 * @return A BandId for a channel or null if no BandId found.
	 */
	private BandId getBandIdFromChannel(NmxField channel) {
		// A new helper is created for every lookup.
		DataAvailabilityHelper helper = new DataAvailabilityHelperImpl();
		return helper.getBandIdFromChannel(channel);
	}

	/**
	 * Union of every phase from every cached travel time; the TreeSet removes duplicates and sorts
	 * the names. The call may rebuild the travel times and can throw NoStoreException.
	 */
	public Collection getAvailablePhases() {
		Collection result = new TreeSet();
		for (Iterator it = getTravelTimes().iterator(); it.hasNext();) {
			TravelTime travelTime = (TravelTime) it.next();
			result.addAll(travelTime.getAvailablePhases());
		}
		return result;
	}

	public String getStartEventPhase() {
		return m_startEventPhase;
	}

	/**
	 * Each phase or window setter recomputes the times at once from the current travel times.
	 */
	public void setStartEventPhase(String phase) {
		m_startEventPhase = phase;
		setTimesFromPhases();
	}

	public String getEndEventPhase() {
		return m_endEventPhase;
	}

	public void setEndEventPhase(String phase) {
		m_endEventPhase = phase;
		setTimesFromPhases();
	}

	public int getPreEventTime() {
		return m_preEventTime;
	}

	public void setPreEventTime(int preEventTime) {
		m_preEventTime = preEventTime;
		setTimesFromPhases();
	}

	public int getPostEventTime() {
		return m_postEventTime;
	}

	public void setPostEventTime(int postEventTime) {
		m_postEventTime = postEventTime;
		setTimesFromPhases();
	}

	/**
	 * The start is the earliest start-phase arrival minus the pre-event seconds. The end is the
	 * latest end-phase arrival plus the post-event seconds, or the start arrival plus the
	 * post-event seconds when no end phase is set. For an earliest arrival at 100,000 ms with the
	 * defaults of 60 and 180 s, the start becomes 40,000,000,000 ns and the end 280,000,000,000
	 * ns. The times change only when a start phase is set and yields a non-negative value.
	 */
	private void setTimesFromPhases() {
		String startEventPhase = getStartEventPhase();
		String endEventPhase = getEndEventPhase();
		long startTimeFromPhase = -1;
		long endTimeFromPhase = -1;
		if (startEventPhase != null) {
			startTimeFromPhase = getEarliestTimeFromPhase(startEventPhase);
		}
		if (endEventPhase != null) {
			endTimeFromPhase = getLatestTimeFromPhase(endEventPhase);
		} else {
			endTimeFromPhase = startTimeFromPhase;
		}
		if (startTimeFromPhase > -1) {
			setStartTime(startTimeFromPhase - ((long) getPreEventTime() * NS_PER_S));
			setEndTime(endTimeFromPhase + ((long) getPostEventTime() * NS_PER_S));
		}
	}

	/**
	 * Arrivals are in milliseconds, and the minimum is scaled to nanoseconds. With no travel times
	 * the minimum stays Long.MAX_VALUE and the product wraps to -1,000,000, so setTimesFromPhases
	 * leaves the times alone.
	 */
	private long getEarliestTimeFromPhase(String phase) {
		long startTime = Long.MAX_VALUE;
		for (Iterator travelTimes = getTravelTimes().iterator(); travelTimes.hasNext();) {
			TravelTime travelTime = (TravelTime) travelTimes.next();
			long arrival = travelTime.getArrivalTime(phase, false);
			if (arrival < startTime) {
				startTime = arrival;
			}
		}
		return startTime * NS_PER_MS;
	}

	/**
	 * The maximum arrival is scaled from milliseconds to nanoseconds; with no travel times,
	 * Long.MIN_VALUE times NS_PER_MS wraps to 0.
	 */
	private long getLatestTimeFromPhase(String phase) {
		long endTime = Long.MIN_VALUE;
		for (Iterator travelTimes = getTravelTimes().iterator(); travelTimes.hasNext();) {
			TravelTime travelTime = (TravelTime) travelTimes.next();
			long arrival = travelTime.getArrivalTime(phase, true);
			if (arrival > endTime) {
				endTime = arrival;
			}
		}
		return endTime * NS_PER_MS;
	}

	/**
	 * Returns true at the first channel with any data in the window on the chosen store, and false
	 * when no channel has any, including when no channels are selected. Unlike getTravelTimes it
	 * uses only the chosen store, and it throws if that store is missing while a channel is
	 * selected.
	 */
	public boolean isDataAvailable() {
		TimeRange range = new InclusiveExclusiveTimeRange(getStartTime(), getEndTime());
		for (Iterator it = getSelectedChannels().iterator(); it.hasNext();) {
			BandId bandId = getBandIdFromChannel((NmxField) it.next());
			RetrievalStore store = getChosenStore();
			if (store == null) {
				throw new NoStoreException("No store for " + getChosenStoreId(), "No Store");
			}
			if (store.isPartiallyAvailableTime(bandId, range)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each column is cast to NmxField and added as a channel, and each addition resets names to
	 * their defaults.
	 */
	public void setChannelsForColumns(Collection columns) {
		for (Iterator it = columns.iterator(); it.hasNext();) {
			NmxField column = (NmxField) it.next();
			addChannel(column);
		}
	}

	/**
	 * Each metadata group is sorted on its own and then appended, so the result keeps the group
	 * order; a null group is skipped.
	 */
	private List getColumnsForPpc() {
		List columns = new ArrayList(10);
		Metadata metaManager = ApolloServiceLocator.getServiceLocator().getMetadata();
		List channels = metaManager.getChannelsInGroup(PredefinedTokens.NMX_TYPE_OLDESTSEQNUM,
				PredefinedTokens.NMX_TYPE_SEQNUM);
		if (channels != null) {
			Collections.sort(channels);
			columns.addAll(channels);
		}
		channels = metaManager.getChannelsInGroup(PredefinedTokens.NMX_TYPE_OLDESTSEQNUM,
				PredefinedTokens.NMX_TYPE_TIME);
		if (channels != null) {
			Collections.sort(channels);
			columns.addAll(channels);
		}
		channels = metaManager.getChannels(PredefinedTokens.NMX_TYPE_SPACE_USED,
				PredefinedTokens.NMX_TYPE_STORE_DIVISION);
		if (channels != null) {
			Collections.sort(channels);
			columns.addAll(channels);
		}
		return columns;
	}

	/**
	 * Both voltage groups are sorted separately and appended in order; a null group adds nothing.
	 */
	private List getColumnsForEnvironment() {
		List columns = new ArrayList(8);
		Metadata metaManager = ApolloServiceLocator.getServiceLocator().getMetadata();
		List channels = metaManager.getChannels(PredefinedTokens.NMX_TYPE_VOLTAGE, PredefinedTokens.NMX_TYPE_EXTERNAL_SOH);
		if (channels != null) {
			Collections.sort(channels);
			columns.addAll(channels);
		}
		channels = metaManager.getChannels(PredefinedTokens.NMX_TYPE_VOLTAGE, PredefinedTokens.NMX_TYPE_SENSOR_SOH);
		if (channels != null) {
			Collections.sort(channels);
			columns.addAll(channels);
		}
		return columns;
	}

	/**
	 * Each lookup that returns null is skipped, so the list can hold fewer than seven columns.
	 */
	private List getColumnsForInstrument() {
		List columns = new ArrayList(7);
		Metadata metaManager = ApolloServiceLocator.getServiceLocator().getMetadata();
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_VOLTAGE, -1,
				PredefinedTokens.NMX_TYPE_POWERSUPPLY, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_TEMPERATURE, -1,
				PredefinedTokens.NMX_TYPE_DIGITIZER, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_CURRENT, -1,
				PredefinedTokens.NMX_TYPE_NMXBUS, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_CURRENT, -1,
				PredefinedTokens.NMX_TYPE_SENSOR, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_CURRENT, -1,
				PredefinedTokens.NMX_TYPE_SERIAL, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_CURRENT, -1,
				PredefinedTokens.NMX_TYPE_CONTROLLER, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_CURRENT, -1,
				PredefinedTokens.NMX_TYPE_DIGITIZER, -1));
		return columns;
	}

	/**
	 * Each missing GPS or timing channel is skipped, keeping the remaining ones in the order
	 * listed.
	 */
	private List getColumnsForGpsTime() {
		List columns = new ArrayList(9);
		Metadata metaManager = ApolloServiceLocator.getServiceLocator().getMetadata();
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_GPS_STATUS, -1,
				PredefinedTokens.NMX_TYPE_GPS, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_GPS_NUMBER_OF_SATELLITES, -1,
				PredefinedTokens.NMX_TYPE_GPS, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_GPS_PDOP, -1,
				PredefinedTokens.NMX_TYPE_GPS, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_GPS_TDOP, -1,
				PredefinedTokens.NMX_TYPE_GPS, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_PHASELOCK, -1,
				PredefinedTokens.NMX_TYPE_TIMING, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_TIME_UNCERTAINTY, -1,
				PredefinedTokens.NMX_TYPE_TIMING, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_DACCOUNT, -1,
				PredefinedTokens.NMX_TYPE_TIMING, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_TIME_ERROR, -1,
				PredefinedTokens.NMX_TYPE_TIMING, -1));
		addCheckingNull(columns, metaManager.getChannel(PredefinedTokens.NMX_TYPE_LAST_UPDATE_TIME, -1,
				PredefinedTokens.NMX_TYPE_GPS, -1));
		return columns;
	}

	/**
	 * addCheckingNull sorts each group list in place before appending it.
	 */
	private List getColumnsForGpsSatellite() {
		List columns = new ArrayList(48);
		Metadata metaManager = ApolloServiceLocator.getServiceLocator().getMetadata();
		addCheckingNull(columns,
				metaManager.getChannelsInGroup(PredefinedTokens.NMX_TYPE_SATELLITE, PredefinedTokens.NMX_TYPE_ACQ_FLAG));
		addCheckingNull(columns, metaManager.getChannelsInGroup(PredefinedTokens.NMX_TYPE_SATELLITE,
				PredefinedTokens.NMX_TYPE_SATELLITE_AZIMUTH));
		addCheckingNull(columns, metaManager.getChannelsInGroup(PredefinedTokens.NMX_TYPE_SATELLITE,
				PredefinedTokens.NMX_TYPE_SATELLITE_ELEVATION));
		addCheckingNull(columns,
				metaManager.getChannelsInGroup(PredefinedTokens.NMX_TYPE_SATELLITE, PredefinedTokens.NMX_TYPE_PRN));
		addCheckingNull(columns, metaManager.getChannelsInGroup(PredefinedTokens.NMX_TYPE_SATELLITE,
				PredefinedTokens.NMX_TYPE_SIGNAL_LEVEL));
		addCheckingNull(columns, metaManager.getChannelsInGroup(PredefinedTokens.NMX_TYPE_SATELLITE,
				PredefinedTokens.NMX_TYPE_LAST_UPDATE_TIME));
		return columns;
	}

	private void addCheckingNull(Collection c, NmxField object) {
		if (object != null) {
			c.add(object);
		}
	}

	private void addCheckingNull(List masterList, List sourceList) {
		if (sourceList != null) {
			Collections.sort(sourceList);
			masterList.addAll(sourceList);
		}
	}

	/**
	 * Names begin with the station name and the data source, joined by underscores, and most
	 * formats then add the start time in file-name form and an extension. The store format
	 * delegates naming to FileStore. Any code without a case, such as Turtle or an unset format,
	 * gives "temp.bin".
	 */
	public String getDefaultFileName() {
		String start = DateFormats.getFileName().format(getStartDate());
		String prefix = new StringBuffer().append(getStationName()).append("_")
				.append(DataSource.get().toString()).append("_").toString();
		switch (getDataFormat()) {
		case FORMAT_RBF:
			return prefix + "R";
		case FORMAT_STORE:
			return FileStore.getFileName(prefix, FORMAT_STORE);
		case FORMAT_MINISEED:
			return prefix + start + MINISEED_EXT;
		case FORMAT_ASCII:
			return prefix + start + ".txt";
		case 6:
			return prefix + "EnvironmentSoh_" + start + ".csv";
		case 7:
			return prefix + "GpsSatellite_" + start + ".csv";
		case 8:
			return prefix + "GpsTime_" + start + ".csv";
		case 9:
			return prefix + "Instrument_" + start + ".csv";
		case 10:
			return prefix + "PowerPC_" + start + ".csv";
		case FORMAT_LOG:
			return prefix + start + ".log";
		case FORMAT_CONFIGURATION:
			return prefix + start + ".cfg";
		case 13:
			return prefix + "SOH_" + start + ".csv";
		case FORMAT_SEISAN:
			return prefix + start + ".ms2seisan";
		case FORMAT_SEGY:
			return prefix + start + ".ms2segy";
		case FORMAT_MINISEED_SORTED:
			return prefix + start + ".ms2ms";
		default:
			// UNKNOWN or NULL Format
			return "temp.bin";
		}
	}

	/**
	 * With no channels the text starts with "null"; otherwise it uses whichever channel the set
	 * yields first.
	 */
	public String toString() {
		Set selectedChannels = getSelectedChannels();
		String channelId = null;
		if (selectedChannels != null && !selectedChannels.isEmpty()) {
			channelId = selectedChannels.iterator().next().toString();
		}
		return new StringBuffer().append(channelId).append(" ").append(getStartString()).append("-")
				.append(getEndString()).append(" ").append(getDataFormatString()).toString();
	}

	/**
	 * gets the channel default name corresponding to a channel. The default names and channels are configuration parameters.
	 * 
	 * @param channel
	 * @return name
	 */
	public String getDefaultNameForChannel(NmxField channel) {
		// Any exception in the configured-name lookup falls through to the name taken from the
		// string.
		try {
			Map defaultChannelNames = getDefaultChannelNames();
			Object channelName = defaultChannelNames.get(BandId.getTimeSeriesResourceName(BandId.getTimeSeriesBandId(channel)));
			if (channelName != null) {
				return channelName.toString();
			}
		} catch (Exception e) {
			if (Log.isVerbose()) {
				Log.verbose(this, 9, "Could not find channel name for: " + channel);
			}
		}
		// fall back to a name taken from the channel string
		String channelString = channel.toString();
		// Returns the three characters before the last one; for a string ending in "ABCDE" that is
		// "BCD".
		return channelString.substring(channelString.length() - 4, channelString.length() - 1);
	}

	private void registerObserver() {
		// Both constructors register an observer. Any retrieval configuration change then resets
		// the station and channel names to their defaults. The observer holds this instance
		// weakly, so settings no longer in use can be collected.
		getResourceOwnerRetrieval().addAllResourceObserver(new RetrievalConfigurationObserver(this));
	}

	public ScnTable getScnTable() {
		return m_scnTable;
	}

	/**
	 * The SCN table, whose items also carry each channel's SEED location code.
	 */
	public ScnTable getScnlTable() {
		return getScnTable();
	}

	/**
	 * Gets the SEED location code written before a band's own location is looked up in the SCN
	 * table. Retrieval has no location code setting, so this is the blank location code.
	 */
	public String getLocation() {
		return BLANK_LOCATION;
	}

	public void setScnTable(ScnTable scnTable) {
		m_scnTable = scnTable;
	}

	/**
	 * Prefers the registry's active store and falls back to the chosen one only when the registry
	 * throws NoStoreException; the fallback may still return null.
	 */
	private RetrievalStore getStore() {
		RetrievalStore store = null;
		// get active store
		try {
			store = StoreRegistryFinder.get().getActiveRetrievalStore();
		} catch (NoStoreException e) {
			// get the chosen one
			store = getChosenStore();
		}
		return store;
	}

	/**
	 * A missing store is logged and returned as null instead of thrown, so callers must check for
	 * null.
	 */
	private RetrievalStore getChosenStore() {
		RetrievalStore store = null;
		try {
			store = StoreRegistryFinder.get().getRetrievalStore(getChosenStoreId());
		} catch (NoStoreException e) {
			Log.error(this, 77, "Chosen store: " + getChosenStoreId() + " unavailable.");
		}
		return store;
	}

	public String getChosenStoreId() {
		return m_chosenStoreId;
	}

	/**
	 * Store lookups use this id; setting it does not change channels already chosen from another
	 * store.
	 */
	public void setChosenStoreId(String id) {
		m_chosenStoreId = id;
	}

	protected static class RetrievalConfigurationObserver implements Observer {
		private final WeakReference m_settings;

		RetrievalConfigurationObserver(RetrievalSettings settings) {
			m_settings = new WeakReference(settings);
		}

		public void update(Observable o, Object arg) {
			// Configuration updates overwrite names the user may have set. An observer whose
			// settings were collected removes itself instead.
			RetrievalSettings settings = (RetrievalSettings) m_settings.get();
			if (settings == null) {
				o.deleteObserver(this);
			} else {
				settings.setDefaultStationInfo();
			}
		}
	} // end RetrievalConfigurationObserver

	public int getDataFrameLength() {
		return m_dataFrameLength;
	}

	public void setDataFrameLength(int dataFormatLength) {
		m_dataFrameLength = dataFormatLength;
	}

	public String getFileDestination() {
		return m_fileDestination;
	}

	public void setFileDestination(String outputFileName) {
		m_fileDestination = outputFileName;
	}

	/**
	 * Only SEG-Y and sorted MiniSEED ask for extra input, which isExtraInfoChoosen treats as
	 * satisfied once a file destination is set.
	 */
	public boolean isRequireExtraInfo() {
		return isFormatSegy() || isFormatMiniSeedSorted();
	}
}
