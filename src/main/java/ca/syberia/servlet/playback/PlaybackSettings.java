/*
 * Holds one set of download choices for playback: the data type, the output format code, a start
 * and end time in nanoseconds, the selected channel ids, optional state-of-health columns, the
 * network, station and channel names, and, for event-based downloads, seismic events with chosen
 * phases. Setting a new data type first clears the channels, format and times, then fills in
 * whatever that type fixes. Choosing a state-of-health format by its string builds columns from
 * the store's metadata and selects the band behind each column. For event downloads, the events
 * and selected channels give travel times, and changing a phase or padding recomputes the start
 * and end from phase arrivals. Each constructed instance registers a weakly held observer with the
 * resource owner, which resets the names to defaults when resources change.
 */
package ca.syberia.servlet.playback;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.configuration.PlaybackResourceOwner;
import ca.syberia.apollo.seismic.HypoCenter;
import ca.syberia.apollo.seismic.TravelTime;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapLocation;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.MetaManager;
import ca.syberia.store.NPStore;
import ca.syberia.store.StoreUtil;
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

/**
 * Description: This class holds the data profile to be downloaded.
 */
public class PlaybackSettings {

    /**
     * Every time here is in nanoseconds: NS_PER_S truncates to whole seconds and scales padding
     * seconds, while NS_PER_MS converts to millisecond Dates and from millisecond arrival times.
     */
    private static final long NS_PER_S = 1000000000L;
    private static final long NS_PER_MS = 1000000L;

    /**
     * setDataType matches these ids case-insensitively but stores the constant itself, so the
     * isXxx checks can use an exact equals.
     */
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

    /**
     * Format codes are positive and -1 means none chosen. getDataFormatString and
     * setDataFormatString map each code to its string and back.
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
    public static final short FORMAT_ENVIRONMENT_SOH = 6;
    public static final String FORMAT_ENVIRONMENT_SOH_STRING = "EnvironmentSOH(csv)";
    public static final short FORMAT_GPS_SATELLITE_SOH = 7;
    public static final String FORMAT_GPS_SATELLITE_SOH_STRING = "GPSSatellites(csv)";
    public static final short FORMAT_GPS_TIME_SOH = 8;
    public static final String FORMAT_GPS_TIME_SOH_STRING = "GPSTime(csv)";
    public static final short FORMAT_INSTRUMENT_SOH = 9;
    public static final String FORMAT_INSTRUMENT_SOH_STRING = "Instrument(csv)";
    public static final short FORMAT_PPC_SOH = 10;
    public static final String FORMAT_PPC_SOH_STRING = "PowerPC(csv)";
    public static final short FORMAT_LOG = 11;
    public static final String FORMAT_LOG_STRING = "Log";
    public static final short FORMAT_CONFIGURATION = 12;
    public static final String FORMAT_CONFIGURATION_STRING = "Configuration";
    public static final short FORMAT_USER_SELECTED_CSV = 13;
    public static final String FORMAT_USER_SELECTED_STRING = "User Selected(csv)";
    public static final short FORMAT_SEISAN = 14;
    public static final String FORMAT_SEISAN_STRING = "Seisan";

    /**
     * Channel ids as strings. setChannels replaces this set with the caller's own set, so it need
     * not stay the HashSet created here.
     */
    private Set m_selectedChannels = new HashSet();

    /**
     * -1 marks an unset time for both ends; see isTimeChosen and getTimeRange.
     */
    private long m_startTime = -1L;
    private long m_endTime = -1L;
    private short m_dataFormat = -1;
    /**
     * Null until a recognised type is set; afterwards always one of the TYPE_ constants.
     */
    private String m_dataType;
    private String m_networkName;
    private String m_stationName;
    /**
     * Null means no columns chosen. An empty list still counts as chosen, because clearColumns
     * empties the list but does not null it.
     */
    private List m_columns;

    /**
     * Channel id to display name, normally one entry per selected channel. getChannelNames fills
     * in missing entries on demand.
     */
    private Map m_channelNames = new HashMap(3);

    /**
     * Events chosen for by-event downloads. m_travelTimes is a cache that getTravelTimes rebuilds
     * when its size differs from the event count; every event change clears it to force that
     * rebuild.
     */
    private Set m_events = new HashSet();
    private List m_travelTimes = new ArrayList();
    /**
     * A null start phase disables setTimesFromPhases. A null end phase makes it reuse the start
     * phase's arrival for the end.
     */
    private String m_startEventPhase;
    private String m_endEventPhase;
    /**
     * Padding in seconds: subtracted from the earliest start-phase arrival and added to the latest
     * end-phase arrival.
     */
    private int m_preEventTime = 60;
    private int m_postEventTime = 180;

    /**
     * Leaves every choice unset; the only work done is observer registration.
     */
    public PlaybackSettings() {
        registerObserver();
    }

    /**
     * The start is cut down to a whole second, e.g. 12_345_678_901 ns becomes 12_000_000_000. The
     * end is measured from that truncated start. A negative duration leaves the end at -1.
     */
    public PlaybackSettings(short format, long start, long duration) {
        m_dataFormat = format;
        m_startTime = (start / NS_PER_S) * NS_PER_S;
        if (duration > -1) {
            m_endTime = m_startTime + duration;
        }
        registerObserver();
    }

    public boolean isTypeChosen() {
        return (m_dataType != null);
    }

    public boolean isChannelChosen() {
        return (m_selectedChannels.size() > 0);
    }

    /**
     * The null test guards nothing extra, since equals on a constant is false for null. The same
     * pattern repeats for each type check below.
     */
    public boolean isTimeSeries() {
        return (getDataType() != null &&
                PlaybackSettings.TYPE_TIME_SERIES.equals(getDataType()));
    }

    public boolean isTimeSeriesByEvent() {
        return (getDataType() != null &&
                PlaybackSettings.TYPE_TIME_SERIES_BY_EVENT.equals(getDataType()));
    }


    public boolean isStateOfHealth() {
        return (getDataType() != null &&
                PlaybackSettings.TYPE_SOH.equals(getDataType()));
    }

    public boolean isSystemLogs() {
        return (getDataType() != null &&
                PlaybackSettings.TYPE_LOG.equals(getDataType()));
    }

    public boolean isSystemConfiguration() {
        return (getDataType() != null &&
                PlaybackSettings.TYPE_CONFIGURATION.equals(getDataType()));
    }

    public boolean isStore() {
        return (getDataType() != null &&
                PlaybackSettings.TYPE_STORE.equals(getDataType()));
    }


    /**
     * Both ends must be set. setStartTime can reset the start to -1 and make this false again.
     */
    public boolean isTimeChosen() {
        return (m_startTime != -1L && m_endTime != -1L);
    }

    /**
     * Both -1 and 0 count as no format.
     */
    public boolean isFormatChosen() {
        return (m_dataFormat > 0);
    }

    public boolean isColumnsChosen() {
        return (m_columns != null);
    }

    /**
     * Reads the fields directly, so, unlike getNetworkName and getStationName, this never falls
     * back to the defaults. Empty strings fail the check.
     */
    public boolean isInfoSet() {
        return (m_networkName != null && m_stationName != null &&
                m_networkName.length() > 0 && m_stationName.length() > 0);
    }

    public boolean isFormatMiniSeed() {
        return (m_dataFormat == PlaybackSettings.FORMAT_MINISEED);
    }

    public boolean isFormatSeisan() {
        return (m_dataFormat == PlaybackSettings.FORMAT_SEISAN);
    }

    public boolean isFormatAscii() {
        return (m_dataFormat == PlaybackSettings.FORMAT_ASCII);
    }

    public boolean isFormatRbf() {
        return (m_dataFormat == PlaybackSettings.FORMAT_RBF);
    }

    public boolean isFormatUserCSV() {
        return (m_dataFormat == PlaybackSettings.FORMAT_USER_SELECTED_CSV);
    }

    public long getStartTime() {
        return m_startTime;
    }

    public long getEndTime() {
        return m_endTime;
    }

    /**
     * The range is empty only when both ends are -1. If just one end is set, the other bound is
     * passed on as -1.
     */
    public TimeRange getTimeRange() {
        if (getStartTime() == -1L && getEndTime() == -1L) {
            return EmptyTimeRange.instance();
        }
        return new InclusiveExclusiveTimeRange(getStartTime(), getEndTime());
    }

    /**
     * Integer division turns an unset -1 into 0 ms, the epoch.
     */
    public Date getStartDate() {
        return new Date(m_startTime / NS_PER_MS);
    }

    public Date getEndDate() {
        return new Date(m_endTime / NS_PER_MS);
    }

    /**
     * Both string forms use the ISO-8601 pattern without a zone and serve only toString.
     */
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
     * Inverse of setDataFormatString. Unset or unrecognised codes give an empty string.
     */
    public String getDataFormatString() {
        switch (m_dataFormat) {
            case FORMAT_STORE:
                return FORMAT_STORE_STRING;
            case FORMAT_RBF:
                return FORMAT_RBF_STRING;
            case FORMAT_MINISEED:
                return FORMAT_MINISEED_STRING;
            case FORMAT_YFILE:
                return FORMAT_YFILE_STRING;
            case FORMAT_ASCII:
                return FORMAT_ASCII_STRING;
            case FORMAT_ENVIRONMENT_SOH:
                return FORMAT_ENVIRONMENT_SOH_STRING;
            case FORMAT_GPS_SATELLITE_SOH:
                return FORMAT_GPS_SATELLITE_SOH_STRING;
            case FORMAT_GPS_TIME_SOH:
                return FORMAT_GPS_TIME_SOH_STRING;
            case FORMAT_INSTRUMENT_SOH:
                return FORMAT_INSTRUMENT_SOH_STRING;
            case FORMAT_PPC_SOH:
                return FORMAT_PPC_SOH_STRING;
            case FORMAT_CONFIGURATION:
                return FORMAT_CONFIGURATION_STRING;
            case FORMAT_LOG:
                return FORMAT_LOG_STRING;
            case FORMAT_USER_SELECTED_CSV:
                return FORMAT_USER_SELECTED_STRING;
            case FORMAT_SEISAN:
                return FORMAT_SEISAN_STRING;
        }
        return "";
    }

    public String getDataType() {
        return m_dataType;
    }

    /**
     * Returns the live set, so changes made by the caller act directly on these settings.
     */
    public Set getSelectedChannels() {
        return m_selectedChannels;
    }

    /**
     * Values below one millisecond, including 0 and negatives, unset the start. Otherwise the
     * value is truncated to whole seconds, e.g. 999_999 ns / 1_000_000 = 0 gives -1, while
     * 5_700_000_000 becomes 5_000_000_000.
     */
    public void setStartTime(final long nanoseconds) {
        if (nanoseconds / NS_PER_MS > 0) {
            m_startTime = (nanoseconds / NS_PER_S) * NS_PER_S;
        } else {
            m_startTime = -1L;
        }
    }

    /**
     * Only positive values are stored, and they are not truncated. Zero or negative input leaves
     * the current end unchanged, so this setter cannot unset the end.
     */
    public void setEndTime(final long nanoseconds) {
        if (nanoseconds > 0) {
            m_endTime = nanoseconds;
        }
    }

    /**
     * Any positive code is stored as given, even one no constant names; zero and negatives reset
     * to -1.
     */
    public void setDataFormat(final short format) {
        if (format > 0) {
            m_dataFormat = format;
        } else {
            m_dataFormat = -1;
        }
    }

    /**
     * Matching ignores case. The five state-of-health formats also replace the selected channels
     * and columns with those the store reports for that format; the other formats leave both
     * alone. Null leaves the format as it was, while an unknown string resets it to -1 and is
     * logged.
     */
    public void setDataFormatString(final String formatString) {
        if (formatString == null) {
            return;
        }

        if (FORMAT_STORE_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_STORE;
        } else if (FORMAT_RBF_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_RBF;
        } else if (FORMAT_MINISEED_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_MINISEED;
        } else if (FORMAT_ASCII_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_ASCII;
        } else if (FORMAT_YFILE_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_YFILE;
        } else if (FORMAT_USER_SELECTED_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_USER_SELECTED_CSV;
        } else if (FORMAT_ENVIRONMENT_SOH_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_ENVIRONMENT_SOH;
            setSohDataFormat(getColumnsForEnvironment());
        } else if (FORMAT_GPS_SATELLITE_SOH_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_GPS_SATELLITE_SOH;
            setSohDataFormat(getColumnsForGpsSatellite());
        } else if (FORMAT_GPS_TIME_SOH_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_GPS_TIME_SOH;
            setSohDataFormat(getColumnsForGpsTime());
        } else if (FORMAT_INSTRUMENT_SOH_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_INSTRUMENT_SOH;
            setSohDataFormat(getColumnsForInstrument());
        } else if (FORMAT_PPC_SOH_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_PPC_SOH;
            setSohDataFormat(getColumnsForPpc());
        } else if (FORMAT_LOG_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_LOG;
        } else if (FORMAT_CONFIGURATION_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_CONFIGURATION;
        } else if (FORMAT_SEISAN_STRING.equalsIgnoreCase(formatString)) {
            m_dataFormat = FORMAT_SEISAN;
        } else {
            m_dataFormat = -1;
            Log.report(this, 7, 0, "Invalid Data Format String: " + formatString);
        }
    }

    /**
     * The order matters: channels and names are cleared first, then the columns are stored, then
     * each column's band is added. The selection ends up holding only this format's bands.
     */
    private void setSohDataFormat(final List columns) {
        removeChannels();
        setColumns(columns);
        setChannelsForColumns(columns);
    }

    /**
     * Does nothing when the type is unchanged, ignoring case, so choices made for the current type
     * survive a repeated call. On a change, it clears the channels, format and times, then applies
     * the new type. Log and configuration fix their format and preselect their bands, and store
     * fixes the store format. State of health and both time-series types leave format and channels
     * to later steps. A null or unknown type still causes the reset but keeps the previous
     * m_dataType; only an unknown non-null type is logged.
     */
    public void setDataType(final String type) {
        if (m_dataType == null || !m_dataType.equalsIgnoreCase(type)) {
            removeChannels();
            m_dataFormat = -1;
            m_startTime = -1L;
            m_endTime = -1L;
            if (TYPE_LOG.equalsIgnoreCase(type)) {
                m_dataType = TYPE_LOG;
                m_dataFormat = FORMAT_LOG;
                // Log bands are looked up with the mission control's metadata source filter
                // string; configuration bands are looked up with null.
                final String filter = MissionControl.instance().getMetadataSourceFilter().getString();
                addChannels(StoreUtil.getLogBands(filter));
            } else if (TYPE_CONFIGURATION.equalsIgnoreCase(type)) {
                m_dataType = TYPE_CONFIGURATION;
                m_dataFormat = FORMAT_CONFIGURATION;
                addChannels(StoreUtil.getConfigBands(null));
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
        return (c != null && m_selectedChannels.contains(c));
    }

    /**
     * True for an empty argument, since containsAll of nothing holds.
     */
    public boolean containsChannels(Set c) {
        return (m_selectedChannels.containsAll(c));
    }

    /**
     * Every call, even for a channel already selected, recomputes the default network and station
     * names and rebuilds all channel names from defaults, so earlier custom names are replaced.
     */
    public void addChannel(final String c) {
        if (c != null) {
            m_selectedChannels.add(c);
            setDefaultStationInfo();
        }
    }

    /**
     * Elements are added by their toString, one by one, so the default names are rebuilt once per
     * element.
     */
    public void addChannels(final Collection c) {
        for (Iterator iterator = c.iterator(); iterator.hasNext();) {
            addChannel(iterator.next().toString());
        }
    }

    /**
     * Asks the store's metadata manager for the column's band id and adds it in BandId's string
     * form. A missing band and an NPException from the lookup or the BandId parse both surface as
     * a plain Exception naming the column, which addColumn relies on.
     */
    public void addChannelForColumn(final Object column) throws Exception {
        try {
            final String bandIdForColumn =
                    NPStore.instance().getMetaManager().getBandIdForChannel(column);
            if (bandIdForColumn == null) {
                throw new Exception("No Band for column: " + column.toString());
            }
            addChannel(new BandId(bandIdForColumn).toString());
        } catch (NPException e) {
            throw new Exception("Invalid Band for column: " + column.toString());
        }
    }

    /**
     * Removes the name together with the channel, so the names map stays in step with the
     * selection.
     */
    public void removeChannel(final String c) {
        if (c != null) {
            m_selectedChannels.remove(c);
            m_channelNames.remove(c);
        }
    }

    /**
     * Clears the names as well, so no name outlives its channel.
     */
    public void removeChannels() {
        m_selectedChannels.clear();
        m_channelNames.clear();
    }

    /**
     * Keeps the given set itself, then resets the network, station and channel names to defaults.
     * Null is ignored.
     */
    public void setChannels(final Set c) {
        if (c != null) {
            m_selectedChannels = c;
            setDefaultStationInfo();
        }
    }

    /**
     * Package-private so the observer can call it. Network and station are overwritten with
     * defaults, the names map is emptied, and every selected channel then gets its default name.
     */
    void setDefaultStationInfo() {
        setNetworkName(getDefaultNetworkName());
        setStationName(getDefaultStationName());
        m_channelNames.clear();
        for (final Iterator iter = getSelectedChannels().iterator(); iter.hasNext();) {
            final String channelId = (String) iter.next();
            m_channelNames.put(channelId, getDefaultNameForChannel(channelId));
        }
    }

    /**
     * Find the channel names that match the selected channels.<br>
     * There can't be more names than channels. There can be less names in the
     * case where something new has been added or something old has been
     * removed.
     * @return The channel/name pairs.
     */
    public Map getChannelNames() {
        // The size comparison is the only trigger: when the counts already match, no lookup is
        // done. Existing names are kept and only channels without one receive a default. The live
        // map is returned.
        if (m_channelNames.size() != getSelectedChannels().size()) {
            final Set selectedChannels = getSelectedChannels();
            for (final Iterator it = selectedChannels.iterator(); it.hasNext();) {
                final String channel = (String) it.next();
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
     * Built afresh on each call, so the defaults follow the resource owner's current values. The
     * keys are the three predefined time-series band tokens, matched against a BandId's band name.
     */
    private Map getDefaultChannelNames() {
        final HashMap map = new HashMap(3);
        map.put(PredefinedTokens.BAND_TIME_SERIES_1,
                PlaybackResourceOwner.instance().getDefaultChannel1Name());
        map.put(PredefinedTokens.BAND_TIME_SERIES_2,
                PlaybackResourceOwner.instance().getDefaultChannel2Name());
        map.put(PredefinedTokens.BAND_TIME_SERIES_3,
                PlaybackResourceOwner.instance().getDefaultChannel3Name());
        return map;
    }

    /**
     * Joins network, station and first channel name with dots, cut to 2, 5 and 3 characters. e.g.
     * "ABC", "STATION", "XYZW" gives "AB.STATI.XYZ". The channel name is the first value of a
     * HashMap, whose order is not defined, and is empty when there are no names.
     */
    public String getNamesAdjustedForSize() {
        final String network = getStringToMaxLength(getNetworkName(), 2);
        final String station = getStringToMaxLength(getStationName(), 5);
        final List channelNames = new ArrayList(getChannelNames().values());
        String channel = "";
        if (channelNames.size() > 0) {
            channel = getStringToMaxLength((String) channelNames.get(0), 3);
        }
        return network + "." + station + "." + channel;
    }

    /**
     * Null becomes the empty string; longer names keep their first length characters and shorter
     * ones pass unchanged.
     */
    protected String getStringToMaxLength(final String name, final int length) {
        String shortName = "";
        if (name != null) {
            shortName = name;
            if (shortName.length() > length) {
                shortName = shortName.substring(0, length);
            }
        }
        return shortName;
    }

    /**
     * Lazily stores the resource owner's default the first time. Later changes to that default
     * reach this field only through setDefaultStationInfo or the setter.
     */
    public String getNetworkName() {
        if (m_networkName == null) {
            setNetworkName(getDefaultNetworkName());
        }
        return m_networkName;
    }

    private String getDefaultNetworkName() {
        return PlaybackResourceOwner.instance().getDefaultNetworkName();
    }

    /**
     * Same lazy default as the network name, using the default station name.
     */
    public String getStationName() {
        if (m_stationName == null) {
            setStationName(getDefaultStationName());
        }
        return m_stationName;
    }

    private String getDefaultStationName() {
        return PlaybackResourceOwner.instance().getDefaultStationName();
    }

    /**
     * Overrides one name; the channel does not have to be among the selected ones.
     */
    public void setChannelName(final String channel, final String channelName) {
        m_channelNames.put(channel, channelName);
    }

    /**
     * Keeps the caller's map itself; null is ignored.
     */
    public void setChannelNames(final Map channelNames) {
        if (channelNames != null) {
            m_channelNames = channelNames;
        }
    }

    public void setNetworkName(final String networkName) {
        m_networkName = networkName;
    }

    public void setStationName(final String stationName) {
        m_stationName = stationName;
    }

    /**
     * Stores the list as given, null included, and leaves the selected channels untouched;
     * setSohDataFormat pairs it with setChannelsForColumns.
     */
    public void setColumns(final List columns) {
        m_columns = columns;
    }

    public Collection getColumns() {
        return m_columns;
    }

    /**
     * The column is appended only after its band has been added as a channel. If the band lookup
     * fails, the warning is logged and the column is skipped, so columns without a band never
     * enter the list.
     */
    public void addColumn(final Object column) {
        if (m_columns == null) {
            m_columns = new ArrayList();
        }
        try {
            addChannelForColumn(column);
            m_columns.add(column);
        } catch (Exception e) {
            Log.warning(this, 51, e.getMessage());
        }
    }

    /**
     * Empties the list but keeps it, so isColumnsChosen stays true. Channel names are cleared
     * while the selected channels remain.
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
     * The given set is stored as is, and the travel times are cleared so they are rebuilt.
     */
    public void setEvents(final Set c) {
        m_events = c;
        m_travelTimes.clear();
    }

    public Collection getEvents() {
        return m_events;
    }

    /**
     * Clears the event set in place, which after setEvents is the caller's own set.
     */
    public void removeEvents() {
        m_events.clear();
        m_travelTimes.clear();
    }

    /**
     * Null is ignored; any added event clears the cached travel times.
     */
    public void addEvent(final HypoCenter event) {
        if (event != null) {
            m_events.add(event);
            m_travelTimes.clear();
        }
    }

    /**
     * The rebuild goes channel by channel, taking the centre of each channel's available map
     * region as the arrival point. It then adds one TravelTime per event, from the event's time
     * and location to that point, so the list holds channels × events entries grouped by channel.
     * With exactly one selected channel the length equals the event count, and later calls reuse
     * the list until the events change.
     */
    public Collection getTravelTimes() {
        if (m_travelTimes.size() != m_events.size()) {
            m_travelTimes.clear();
            for (final Iterator channels = getSelectedChannels().iterator();
                 channels.hasNext();) {
                final MapLocation bandCenter = NPStore.instance().getAvailableMapRegion(
                        (String) channels.next()).getCenter();
                // The arrival point is the band centre with 0 passed as the EarthLocation's second
                // argument.
                final EarthLocation arrival = new EarthLocation(bandCenter, 0);
                for (final Iterator events = getEvents().iterator(); events.hasNext();) {
                    final HypoCenter event = (HypoCenter) events.next();
                    TravelTime travelTime =
                            new TravelTime(event.getTime(), event.getLocation(),
                                    arrival);
                    m_travelTimes.add(travelTime);
                }
            }
        }
        return m_travelTimes;
    }

    /**
     * Union of the phases every travel time offers; the TreeSet drops duplicates and returns them
     * in natural order.
     */
    public Collection getAvailablePhases() {
        final Collection result = new TreeSet();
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
     * Each phase and padding setter recomputes the times at once, so they can be called in any
     * order. The times change only once a start phase is set.
     */
    public void setStartEventPhase(final String phase) {
        m_startEventPhase = phase;
        setTimesFromPhases();
    }

    public String getEndEventPhase() {
        return m_endEventPhase;
    }

    public void setEndEventPhase(final String phase) {
        m_endEventPhase = phase;
        setTimesFromPhases();
    }

    public int getPreEventTime() {
        return m_preEventTime;
    }

    public void setPreEventTime(final int preEventTime) {
        m_preEventTime = preEventTime;
        setTimesFromPhases();
    }

    public int getPostEventTime() {
        return m_postEventTime;
    }

    public void setPostEventTime(final int postEventTime) {
        m_postEventTime = postEventTime;
        setTimesFromPhases();
    }

    /**
     * Start = earliest start-phase arrival minus the pre-event seconds; end = latest end-phase
     * arrival plus the post-event seconds. e.g. with the earliest start arrival at 1000 s, no end
     * phase and the defaults 60 and 180, the start becomes 940 s and the end 1180 s, both in
     * nanoseconds. setStartTime then truncates to whole seconds, and setEndTime ignores a
     * non-positive value.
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
        // Only the start decides: an end phase with no start phase changes nothing.
        if (startTimeFromPhase > -1) {
            setStartTime(startTimeFromPhase - (getPreEventTime() * NS_PER_S));
            setEndTime(endTimeFromPhase + (getPostEventTime() * NS_PER_S));
        }
    }

    /**
     * Takes the minimum millisecond arrival across all travel times and scales it to nanoseconds.
     * It passes false to getArrivalTime, where the latest-arrival search passes true.
     */
    private long getEarliestTimeFromPhase(final String phase) {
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
     * Mirror of the earliest search: the maximum arrival, scaled from milliseconds to nanoseconds.
     */
    private long getLatestTimeFromPhase(final String phase) {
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
     * True as soon as one selected channel has any data in [start, end). False when no channel is
     * selected. The range is built from the raw fields even if they are -1.
     */
    public boolean isDataAvailable() {
        final TimeRange range =
                new InclusiveExclusiveTimeRange(getStartTime(), getEndTime());
        for (Iterator it = getSelectedChannels().iterator(); it.hasNext();) {
            String channel = (String) it.next();
            BandId bandId = new BandId(channel);
            if (NPStore.instance().isPartiallyAvailableTime(bandId, range)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds to the current selection without clearing it. Unlike addChannelForColumn, the band id
     * is used as returned, without BandId normalisation, and a missing band is logged instead of
     * thrown.
     */
    public void setChannelsForColumns(final Collection columns) {
        final MetaManager metaManager = NPStore.instance().getMetaManager();
        for (Iterator it = columns.iterator(); it.hasNext();) {
            final String column = it.next().toString();
            final String bandIdForChannel = metaManager.getBandIdForChannel(column);
            if (bandIdForChannel != null) {
                addChannel(bandIdForChannel.toString());
            } else {
                Log.warning(this, 51,
                        "No Band for column: " + column);
            }
        }
    }

    /**
     * Builds the list in fixed order: the sorted sequence-number group, then the sorted time
     * group, then the sorted space-used channels. Each part is sorted on its own, so the parts
     * stay in this order, and null results are skipped.
     */
    private List getColumnsForPpc() {
        final List columns = new ArrayList(10);
        final MetaManager metaManager = NPStore.instance().getMetaManager();
        List channels = metaManager.getChannelsInGroup(
                PredefinedTokens.NMX_TYPE_OLDESTSEQNUM,
                PredefinedTokens.NMX_TYPE_SEQNUM);
        if (channels != null) {
            Collections.sort(channels);
            columns.addAll(channels);
        }
        channels = metaManager.getChannelsInGroup(
                PredefinedTokens.NMX_TYPE_OLDESTSEQNUM,
                PredefinedTokens.NMX_TYPE_TIME);
        if (channels != null) {
            Collections.sort(channels);
            columns.addAll(channels);
        }
        channels = metaManager.getChannels(
                PredefinedTokens.NMX_TYPE_SPACE_USED,
                PredefinedTokens.NMX_TYPE_STORE_DIVISION);
        if (channels != null) {
            Collections.sort(channels);
            columns.addAll(channels);
        }
        return columns;
    }

    /**
     * Sorted external-SOH voltage channels come first, followed by sorted sensor-SOH voltage
     * channels.
     */
    private List getColumnsForEnvironment() {
        final List columns = new ArrayList(8);
        final MetaManager metaManager = NPStore.instance().getMetaManager();
        List channels = metaManager.getChannels(
                PredefinedTokens.NMX_TYPE_VOLTAGE,
                PredefinedTokens.NMX_TYPE_EXTERNAL_SOH);
        if (channels != null) {
            Collections.sort(channels);
            columns.addAll(channels);
        }
        channels = metaManager.getChannels(
                PredefinedTokens.NMX_TYPE_VOLTAGE,
                PredefinedTokens.NMX_TYPE_SENSOR_SOH);
        if (channels != null) {
            Collections.sort(channels);
            columns.addAll(channels);
        }
        return columns;
    }

    /**
     * Seven single channels in the order listed here. Any the metadata manager does not return are
     * dropped, so the list can be shorter.
     */
    private List getColumnsForInstrument() {
        final List columns = new ArrayList(7);
        final MetaManager metaManager = NPStore.instance().getMetaManager();
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_VOLTAGE, -1,
                PredefinedTokens.NMX_TYPE_POWERSUPPLY, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_TEMPERATURE, -1,
                PredefinedTokens.NMX_TYPE_DIGITIZER, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_CURRENT, -1,
                PredefinedTokens.NMX_TYPE_NMXBUS, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_CURRENT, -1,
                PredefinedTokens.NMX_TYPE_SENSOR, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_CURRENT, -1,
                PredefinedTokens.NMX_TYPE_SERIAL, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_CURRENT, -1,
                PredefinedTokens.NMX_TYPE_CONTROLLER, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_CURRENT, -1,
                PredefinedTokens.NMX_TYPE_DIGITIZER, -1));
        return columns;
    }

    /**
     * Nine GPS and timing channels in the order listed here, with absent ones dropped.
     */
    private List getColumnsForGpsTime() {
        final List columns = new ArrayList(9);
        final MetaManager metaManager = NPStore.instance().getMetaManager();
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_GPS_STATUS, -1,
                PredefinedTokens.NMX_TYPE_GPS, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_GPS_NUMBER_OF_SATELLITES, -1,
                PredefinedTokens.NMX_TYPE_GPS, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_GPS_PDOP, -1,
                PredefinedTokens.NMX_TYPE_GPS, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_GPS_TDOP, -1,
                PredefinedTokens.NMX_TYPE_GPS, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_PHASELOCK, -1,
                PredefinedTokens.NMX_TYPE_TIMING, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_TIME_UNCERTAINTY, -1,
                PredefinedTokens.NMX_TYPE_TIMING, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_DACCOUNT, -1,
                PredefinedTokens.NMX_TYPE_TIMING, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_TIME_ERROR, -1,
                PredefinedTokens.NMX_TYPE_TIMING, -1));
        addCheckingNull(columns, metaManager.getChannel(
                PredefinedTokens.NMX_TYPE_LAST_UPDATE_TIME, -1,
                PredefinedTokens.NMX_TYPE_GPS, -1));
        return columns;
    }

    /**
     * Six satellite groups appended in this order, each sorted, so every channel of one quantity
     * comes before the next; null groups are skipped.
     */
    private List getColumnsForGpsSatellite() {
        final List columns = new ArrayList(48);
        final MetaManager metaManager = NPStore.instance().getMetaManager();
        addCheckingNull(columns, metaManager.getChannelsInGroup(
                PredefinedTokens.NMX_TYPE_SATELLITE,
                PredefinedTokens.NMX_TYPE_ACQ_FLAG));
        addCheckingNull(columns, metaManager.getChannelsInGroup(
                PredefinedTokens.NMX_TYPE_SATELLITE,
                PredefinedTokens.NMX_TYPE_SATELLITE_AZIMUTH));
        addCheckingNull(columns, metaManager.getChannelsInGroup(
                PredefinedTokens.NMX_TYPE_SATELLITE,
                PredefinedTokens.NMX_TYPE_SATELLITE_ELEVATION));
        addCheckingNull(columns, metaManager.getChannelsInGroup(
                PredefinedTokens.NMX_TYPE_SATELLITE,
                PredefinedTokens.NMX_TYPE_PRN));
        addCheckingNull(columns, metaManager.getChannelsInGroup(
                PredefinedTokens.NMX_TYPE_SATELLITE,
                PredefinedTokens.NMX_TYPE_SIGNAL_LEVEL));
        addCheckingNull(columns, metaManager.getChannelsInGroup(
                PredefinedTokens.NMX_TYPE_SATELLITE,
                PredefinedTokens.NMX_TYPE_LAST_UPDATE_TIME));
        return columns;
    }

    /**
     * Overload for a single token: drops null, otherwise appends.
     */
    private void addCheckingNull(final Collection c, final Token object) {
        if (object != null) {
            c.add(object);
        }
    }

    /**
     * Sorts the returned list itself in place, then appends all of it; a null list is skipped.
     */
    private void addCheckingNull(final List masterList, final List sourceList) {
        if (sourceList != null) {
            Collections.sort(sourceList);
            masterList.addAll(sourceList);
        }
    }

    /**
     * Every name starts with "<station>_<instrument id>_", where the station may be filled in from
     * the default. The store format defers to NPStore, and RBF adds only "R". The others add the
     * start time in the file-name date pattern and an extension. An unset or unknown format gives
     * "temp.bin".
     */
    public String getDefaultFileName() {
        final String start = DateFormats.getFileName().format(getStartDate());
        final String prefix = getStationName() + "_" +
                MissionControl.instance().getInstrumentId().toString() + "_";
        switch (getDataFormat()) {
            case FORMAT_STORE:
                return NPStore.getFileName(prefix, FORMAT_STORE);
            case FORMAT_RBF:
                return prefix + "R";
            case FORMAT_MINISEED:
                return prefix + start + ".seed";
            case FORMAT_ASCII:
                return prefix + start + ".txt";
            case FORMAT_ENVIRONMENT_SOH:
                return prefix + "EnvironmentSoh_" + start + ".csv";
            case FORMAT_GPS_SATELLITE_SOH:
                return prefix + "GpsSatellite_" + start + ".csv";
            case FORMAT_GPS_TIME_SOH:
                return prefix + "GpsTime_" + start + ".csv";
            case FORMAT_INSTRUMENT_SOH:
                return prefix + "Instrument_" + start + ".csv";
            case FORMAT_PPC_SOH:
                return prefix + "PowerPC_" + start + ".csv";
            case FORMAT_LOG:
                return prefix + start + ".log";
            case FORMAT_CONFIGURATION:
                return prefix + start + ".cfg";
            case FORMAT_USER_SELECTED_CSV:
                return prefix + "SOH_" + start + ".csv";
            case FORMAT_SEISAN:
                return prefix + start + ".ms2seisan";
        }
        return "temp.bin";
    }

    /**
     * Produces "<channel> <start>-<end> <format>" using the first channel the set's iterator
     * yields. With nothing selected, StringBuffer appends the text "null".
     */
    public String toString() {
        final Set selectedChannels = getSelectedChannels();
        String channelId = null;
        if (selectedChannels != null && !selectedChannels.isEmpty()) {
            channelId = (String) selectedChannels.iterator().next();
        }

        final StringBuffer buffer = new StringBuffer();
        buffer.append(channelId).append(" ");
        buffer.append(getStartString()).append("-").append(getEndString()).append(
                " ");
        buffer.append(getDataFormatString());
        return buffer.toString();
    }

    /**
     * Parses the id as a BandId and looks up its band name among the three default time-series
     * names. Any exception on the way is caught and logged only in verbose mode.
     */
    public String getDefaultNameForChannel(final String c) {
        try {
            final Map defaultChannelNames = getDefaultChannelNames();
            BandId bandId = new BandId(c);
            Token bandName = bandId.getBandName();
            final Object channelName = defaultChannelNames.get(bandName);
            if (channelName != null) {
                return channelName.toString();
            }
        } catch (Exception e) {
            if (Log.isVerbose()) {
                Log.verbose(this, 9,
                        "Could not find channel name for: " + c);
            }
        }
        // Fallback: the three characters before the last one, e.g. an id ending in "ABCD" gives
        // "ABC". An id shorter than four characters makes substring throw.
        return c.substring(c.length() - 4, c.length() - 1);
    }

    /**
     * Each constructed instance adds its own observer to the resource owner. The observer holds
     * this instance weakly, so settings no longer in use can be collected.
     */
    private void registerObserver() {
        PlaybackResourceOwner.instance().addAllResourceObserver(new PlaybackConfigurationObserver(this));
    }

    /**
     * Any resource change resets the network, station and channel names to their defaults,
     * dropping user edits. After its settings are collected, the observer removes itself at the
     * next change.
     */
    static class PlaybackConfigurationObserver implements Observer {
        private final WeakReference m_settings;

        PlaybackConfigurationObserver(final PlaybackSettings settings) {
            m_settings = new WeakReference(settings);
        }

        /**
         * Called by the resource owner as an Observable. o is the notifier itself, so
         * deleteObserver removes this observer from the very list being notified.
         */
        public void update(final Observable o, final Object arg) {
            final PlaybackSettings settings = (PlaybackSettings) m_settings.get();
            if (settings == null) {
                o.deleteObserver(this);
            } else {
                // The same reset that follows adding channels: default network and station, and
                // default names for every selected channel.
                settings.setDefaultStationInfo();
            }
        }
    }
}
