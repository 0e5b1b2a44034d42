/*
 * Holds the state of a multi-page web wizard for downloading stored data and turns it into one
 * retrieval request. Request parameters flow through processQuery into a RetrievalSettings object,
 * which keeps every chosen time in nanoseconds. The bean's own getters and setters work in
 * milliseconds, ISO 8601 text, separate date-selector fields and a pending duration that is added
 * to the start to form the end. getNextPage checks what is set so far and names the next page, and
 * the Iterator getters build summary rows and option lists for the JSP tags. The chosen store id
 * must be set first, because changing it clears all settings; sendFile then streams the data
 * through RetrievalManager.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.seismic.EventListFactory;
import ca.syberia.apollo.core.seismic.HypoCenter;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.ui.jsptags.ListGetter;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.licence.LicenceFinder;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.range.TimeRange;
import ca.syberia.store.FileStore;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.NmxTimeFormat;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.MultipartForm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * The chosen store id and the chosen store come from AbstractRetrievalBean. The ListGetter
 * contract is met by getListByName, which serves named option lists.
 */
public class RetrievalBean extends AbstractRetrievalBean implements ListGetter {
    /**
     * Settings hold times as nanoseconds since the epoch, so this converts between those and whole
     * seconds (getDurationInNanoseconds, getMinTime, getMaxTime).
     */
    private final static long NS_PER_S = 1000000000;

    /**
     * Page names returned by getNextPage and its helpers; the body-page getters append ".page" to
     * form link targets.
     */
    public static final String CHOOSE_DATATYPE_PAGE = "chooseDataType";
    public static final String CHOOSE_CHANNELS_PAGE = "chooseChannels";
    public static final String CHOOSE_TIME_PAGE = "chooseTime";
    public static final String CHOOSE_STATION_PAGE = "chooseStation";
    public static final String CHOOSE_FORMAT_PAGE = "chooseFormat";
    public static final String CHOOSE_EVENT_PAGE = "chooseByEvent";
    public static final String CHOOSE_TIME_BY_EVENT_PAGE = "chooseEventTime";
    public static final String CHOOSE_COLUMNS_PAGE = "chooseCsvColumns";
    public static final String CHOOSE_EXTRA_INFO_PAGE = "chooseExtraInfo";
    public static final String CONFIRM_PAGE = "confirm";
    public static final String DOWNLOAD_PAGE = "download";

    /**
     * The order is significant: m_durationUnits indexes this array, and the cases 0 to 4 in
     * getDurationInNanoseconds assume Days, Hours, Minutes, Seconds, Nanoseconds in exactly this
     * order. setDurationString also searches for the first letter of each entry.
     */
    public static final String AVAILABLE_DURATION_UNITS[] = { "Days", "Hours", "Minutes", "Seconds", "Nanoseconds"};

    /**
     * Divides nanosecond settings times into the milliseconds used by the bean's getters;
     * multiplies milliseconds back into nanoseconds in the setters.
     */
    private final static long NS_PER_MS = 1000000;

    /**
     * Request parameter names read by processQuery. getQueryMap writes the same names back, so a
     * query map can be replayed as a request and produce the same settings.
     */
    private static final String CHANNELS_PARAM = "channels";
    private static final String DATA_FORMAT_PARAM = "dataFormat";
    private static final String FILE_DESTINATION_PARAM = "fileDestination";
    private static final String DATA_FRAME_LENGTH_PARAM = "dataFrameLength";
    private static final String DATA_TYPE_PARAM = "dataType";
    private static final String DURATION_PARAM = "duration";
    private static final String NETWORK_PARAM = "network";
    private static final String STATION_PARAM = "station";
    private static final String CHANNELNAME_PARAM = "channelName";
    private static final String COLUMN_PARAM = "selectedColumn";
    /**
     * Names accepted by getListByName for the year, month and day option lists.
     */
    private static final String ALL_YEARS = "allYears";
    private static final String ALL_MONTHS = "allMonths";
    private static final String ALL_DAYS = "allDays";

    /**
     * Start and end can each arrive in three forms. processQuery takes the first one present, in
     * the order millis, nanos, then ISO 8601 text.
     */
    private static final String START_MILLIS_PARAM = "startMillis";
    private static final String START_NANOS_PARAM = "startNanos";
    private static final String START_TIME_PARAM = "startTime";
    private static final String END_MILLIS_PARAM = "endMillis";
    private static final String END_NANOS_PARAM = "endNanos";
    private static final String END_TIME_PARAM = "endTime";

    /**
     * Passed as the progress parameter in the URL built by getProgressURL.
     */
    public static final String MONITOR_ATTRIBUTE = "downloadProgress";

    /**
     * The checkbox value is a row index. The label, time, location and magnitude parameters carry
     * that index as a suffix, so row 2 reads "eventLabel2", "eventTime2" and so on (see
     * processEvents).
     */
    public static final String EVENT_LIST_FILE_TYPE_PARAM = "eventFileType";
    public static final String EVENT_CHECKBOX = "eventChecked";
    public static final String EVENT_LABEL = "eventLabel";
    public static final String EVENT_TIME = "eventTime";
    public static final String EVENT_LOCATION = "eventLocation";
    public static final String EVENT_MAGNITUDE = "eventMagnitude";

    // all time is stored in RetrievalSettings, this stores duration until time chosen
    private RetrievalSettings m_retrievalSettings;
    /**
     * Long.MIN_VALUE means no duration is pending; setDuration() and isTimeChosen test for it
     * before adding it to a start time. clear() does not reset it.
     */
    private long m_durationInNanoseconds;
    /**
     * Index into AVAILABLE_DURATION_UNITS; the constructor and setDurationUnits default it to 3
     * (Seconds).
     */
    private int m_durationUnits;

    /**
     * Reused by getStartCalendar and resynced to the current start time on each call, so its
     * contents change whenever the start changes.
     */
    private final Calendar m_startCalendar;
    /**
     * Set from the confirm page; getNextPage consumes it once and then resets it to false.
     */
    private boolean m_confirmed;

    /**
     * Date-selector inputs. -1, or "" for the month, means unset; getDateSelectorPanelTime fills
     * unset fields from the matching getStartX getter.
     */
    private int m_startYear;
    private String m_startMonth;
    private int m_startDay;
    private int m_startHour;
    private int m_startMinute;
    private int m_startSecond;

    /**
     * Built lazily by getAvailableColumns as label to list of channel strings; null until first
     * built and reset to null by clear().
     */
    private TreeMap m_availableColumns;
    /**
     * Events parsed from an uploaded file by uploadEventFile; reset by clear() and when
     * getNextPage moves to the download page.
     */
    private Collection m_availableEvents;

    /**
     * Single message for the page, set when by-event routing finds no data and cleared by clear().
     */
    private String m_message;

    /**
     * Placeholder shown in summary rows for an unset value. getTimeChoices compares strings to it
     * by equals, so the exact text matters.
     */
    private static final String NONE_ITALIC_STR = "<html><I>none</I></html>";

    /**
     * Starts with empty settings, no pending duration, units Seconds and every date-selector field
     * unset.
     */
    public RetrievalBean() {
        m_retrievalSettings = new RetrievalSettings();
        m_durationInNanoseconds = Long.MIN_VALUE;
        m_durationUnits = 3;    // seconds
        m_startCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        m_startYear = -1;
        m_startMonth = "";
        m_startDay = -1;
        m_startHour = -1;
        m_startMinute = -1;
        m_startSecond = -1;
    }

    /**
     * Any parameter that its setter rejects surfaces here as an InvalidParameterException from
     * processQuery.
     */
    public RetrievalBean(HttpServletRequest aRequest) {
        this();
        processQuery(aRequest);
    }

    /**
     * Asks the registry for its active retrieval store first; if the registry throws
     * NoStoreException, it falls back to the store chosen on this bean.
     */
    public boolean isReady() {
        try {
            return StoreRegistryFinder.get().getActiveRetrievalStore().isReady();
        } catch(NoStoreException e) {
            return getChosenStore().isReady();
        }
    }

    /**
     * Maps each channel string to a ChannelMapItem that combines the bean's current network and
     * station with the channel's custom or default name. A null array gives an empty table.
     * processQuery calls it only after network, station and channel names are loaded, so the table
     * reflects them.
     */
    private ScnTable buildScnNames(String[] channelsParamValue) {
    ScnTable scnTable = new ScnTable();
    if (channelsParamValue == null) {
        return scnTable;
    }
    String network = getNetwork();
    String station = getStation();
    for (int i = 0; i < channelsParamValue.length; i++) {
        // The key is the parsed field's toString rather than the raw parameter text, so both
        // spellings of one channel give the same key.
        NmxField channel = NmxFieldFactory.load(channelsParamValue[i]);
        String chanName = getChannelName(channel);
        scnTable.put(channel.toString(), new ChannelMapItem(network, station, chanName));

    }
    return scnTable;
    }

    // loads the settings from the request parameters
    private void processQuery(HttpServletRequest aRequest) {
    // All values are read up front; the setters below run in a fixed order because some depend on
    // others.
    String channelsParamValue[] = aRequest.getParameterValues(CHANNELS_PARAM);
    String dataFormatParamValue = aRequest.getParameter(DATA_FORMAT_PARAM);
    String fileDestinationParamValue = aRequest.getParameter(FILE_DESTINATION_PARAM);
    String dataFrameLengthParamValue = aRequest.getParameter(DATA_FRAME_LENGTH_PARAM);
    String dataTypeParamValue = aRequest.getParameter(DATA_TYPE_PARAM);
    String durationParamValue = aRequest.getParameter(DURATION_PARAM);
    String networkParamValue = aRequest.getParameter(NETWORK_PARAM);
    String stationParamValue = aRequest.getParameter(STATION_PARAM);
    String startMillisParamValue = aRequest.getParameter(START_MILLIS_PARAM);
    String startNanosParamValue = aRequest.getParameter(START_NANOS_PARAM);
    String startTimeParamValue = aRequest.getParameter(START_TIME_PARAM);
    String endMillisParamValue = aRequest.getParameter(END_MILLIS_PARAM);
    String endNanosParamValue = aRequest.getParameter(END_NANOS_PARAM);
    String endTimeParamValue = aRequest.getParameter(END_TIME_PARAM);
    String[] columnsParamValue = aRequest.getParameterValues(COLUMN_PARAM);

    String[] channelNameValues = aRequest.getParameterValues(CHANNELNAME_PARAM);
    String chosenStoreId = aRequest.getParameter("chosenStore");

    // Must come before the other setters: a changed store id calls clear(), which replaces the
    // settings object and would discard anything loaded before it.
    setChosenStoreId(chosenStoreId);

    // Load data from request
    eSetDataType(dataTypeParamValue);
    // Each eSet wrapper turns any setter failure into an InvalidParameterException, so one bad
    // parameter stops the rest of the load.
    eSetDataFormat(dataFormatParamValue);
    eSetSelectedChannels(channelsParamValue);
    eSetNetwork(networkParamValue);
    eSetStation(stationParamValue);
    eSetFileDestination(fileDestinationParamValue);
    eSetDataFrameLength(dataFrameLengthParamValue);

    // Each value has the form "channel|name" and is split at the first "|", so "C|a|b" names
    // channel C "a|b". Values without a "|" are skipped.
    if(channelNameValues != null) {
        for(int i = 0; i < channelNameValues.length; i++) {
            int delimIndex = channelNameValues[i].indexOf("|");
            if(delimIndex >= 0) {
                setChannelName(NmxFieldFactory.load(channelNameValues[i].substring(0, delimIndex)), channelNameValues[i].substring(delimIndex+1));
            }
        }
    }

    // build scn names table
    getRetrievalSettings().setScnTable(buildScnNames(channelsParamValue));

    getRetrievalSettings().setChosenStoreId(chosenStoreId);

    // Only one start form is applied. Start is set before end and duration, because a duration is
    // added to the current start time.
    if(startMillisParamValue != null) {
        eSetStartMillis(startMillisParamValue);
    }
    else if (startNanosParamValue != null) {
        eSetStartNanos(startNanosParamValue);
    }
    else if (startTimeParamValue != null) {
        eSetStartTimeString(startTimeParamValue);
    }
    // An explicit end wins over a duration; the duration is used only when no end form is present.
    if (endMillisParamValue != null) {
        eSetEndMillis(endMillisParamValue);
    }
    else if (endNanosParamValue != null) {
        eSetEndNanos(endNanosParamValue);
    }
    else if (endTimeParamValue != null) {
        eSetEndTimeString(endTimeParamValue);
    }
    else if (durationParamValue != null) {
        eSetDuration(durationParamValue);
    }
    // Columns are read only for state-of-health data in the user CSV format. Both checks depend on
    // the data type and format set above.
    if ((getRetrievalSettings().isStateOfHealth()) && (getRetrievalSettings().isFormatUserCSV()))
        eSetSelectedColumns(columnsParamValue);

    }

    /**
     * Get an internal representation of the query that can be passed to downloads or stored for later execution.
     * Each key is the name of a parameter and the values are a single String for single-value parameters or a
     * Collection of Strings for multi-value parameters.
     */
    public Map getQueryMap() {
    // Times are written as milliseconds from getStartTime and getEndTime, so a fallback to the
    // channels' data range becomes an explicit value, and -1 when there is none. Channel names are
    // packed as "channel|name", the form processQuery splits again. Multi-value entries are
    // Collections or arrays passed to addToQueryMap.
    Map queryMap = new HashMap();
    queryMap.put(DATA_TYPE_PARAM, getDataType());
    NmxField[] selectedChannels = getSelectedChannelsAsNmxField();
    addToQueryMap(queryMap, CHANNELS_PARAM, selectedChannels);
    queryMap.put(DATA_FORMAT_PARAM, getDataFormat());
    queryMap.put(FILE_DESTINATION_PARAM, getFileDestination());
    queryMap.put(DATA_FRAME_LENGTH_PARAM, getDataFrameLength());
    queryMap.put(NETWORK_PARAM, getNetwork());
    queryMap.put(STATION_PARAM, getStation());
    queryMap.put(START_MILLIS_PARAM, Long.toString(getStartTime()));
    queryMap.put(END_MILLIS_PARAM, Long.toString(getEndTime()));
    queryMap.put("chosenStore", getChosenStoreId());

    // One "channel|name" entry for each selected channel, with the default name filled in when
    // none was set.
    Collection channelNameParams = new ArrayList(selectedChannels.length);
    for(int i=0; i < selectedChannels.length; i++) {
        channelNameParams.add(new StringBuffer().append(selectedChannels[i]).append("|").append(getChannelName(selectedChannels[i])).toString());
    }
    queryMap.put(CHANNELNAME_PARAM, channelNameParams);
    addToQueryMap(queryMap, COLUMN_PARAM, getSelectedColumns());

    return queryMap;
    }

    /**
     * @return retrievalInfoString with list of adjusted SCNs
     */
    public String getNamesAdjustedForSize() {
        return(getRetrievalSettings().getNamesAdjustedForSize());
    }

    /**
     * A null array leaves the current columns as they are; any failure from setSelectedColumns,
     * such as an unknown label, becomes an InvalidParameterException.
     */
    private void eSetSelectedColumns(String[] columns) throws InvalidParameterException {
        try {
            if (columns!=null)
                setSelectedColumns(columns);
        }
        catch(Exception e) {
        throw new InvalidParameterException("Invalid Columns Parameter.");
        }
    }
    /**
     * Like the other eSet wrappers, this puts the raw parameter value in the exception message.
     */
    private void eSetStation(String stationParamValue) throws InvalidParameterException {
    try {
        setStation(stationParamValue);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid Station Parameter: "+stationParamValue);
    }
    }

    private void eSetNetwork(String networkParamValue) throws InvalidParameterException {
    try {
        setNetwork(networkParamValue);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid Network Parameter: "+networkParamValue);
    }
    }

    private void eSetDuration(String durationParamValue) throws InvalidParameterException {
    try {
        setDurationString(durationParamValue);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid Duration Parameter:o "+durationParamValue);
    }
    }

    private void eSetDataFormat(String dataFormatParamValue) throws InvalidParameterException {
    try {
        setDataFormat(dataFormatParamValue);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid Data Format Parameter: "+dataFormatParamValue);
    }
    }

    private void eSetFileDestination(String fileDestinationParamValue) throws InvalidParameterException {
    try {
        setFileDestination(fileDestinationParamValue);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid File Destination Parameter: "+fileDestinationParamValue);
    }
    }

    private void eSetDataFrameLength(String dataFrameLengthParamValue) throws InvalidParameterException {
    try {
        setDataFrameLength(dataFrameLengthParamValue);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid Data Frame Length Parameter: "+
                            dataFrameLengthParamValue);
    }
    }

    /**
     * A null array leaves the current selection untouched; otherwise setSelectedChannels replaces
     * it completely.
     */
    private void eSetSelectedChannels(String[] channelsParamValue) throws InvalidParameterException {
    try {
        if (channelsParamValue!=null)
                setSelectedChannels(channelsParamValue);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid Channels Parameter: "+Arrays.toString(channelsParamValue));
    }
    }

    private void eSetDataType(String dataTypeParamValue) throws InvalidParameterException {
    try {
        setDataType(dataTypeParamValue);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid Data Type Parameter: "+dataTypeParamValue);
    }
    }

    private void eSetStartMillis(String millis) throws InvalidParameterException {
    try {
        setStartMillis(millis);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid Start Millis Parameter: "+millis);
    }
    }

    private void eSetStartNanos(String nanos) throws InvalidParameterException {
    try {
        setStartNanos(nanos);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid Start Nanos Parameter: "+nanos);
    }
    }

    private void eSetStartTimeString(String timeString) throws InvalidParameterException {
    try {
        setStartTimeString(timeString);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid Start Time Parameter: "+timeString);
    }
    }

    private void eSetEndMillis(String millis) throws InvalidParameterException {
    try {
        setEndMillis(millis);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid End Millis Parameter: "+millis);
    }
    }

    private void eSetEndNanos(String nanos) throws InvalidParameterException {
    try {
        setEndNanos(nanos);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid End Nanos Parameter: "+nanos);
    }
    }

    private void eSetEndTimeString(String timeString) throws InvalidParameterException {
    try {
        setEndTimeString(timeString);
    }
    catch(Exception e) {
        throw new InvalidParameterException("Invalid End Time Parameter: "+timeString);
    }
    }


    /**
     * Resets settings, events, columns, the date selector, confirmation and message. The pending
     * duration, its units and the chosen store id are kept.
     */
    public void clear() {
        m_confirmed = false;
        m_retrievalSettings = new RetrievalSettings();
        m_availableEvents = null;
        m_availableColumns = null;
        m_startYear = -1;
        m_startMonth = "";
        m_startDay = -1;
        m_startHour = -1;
        m_startMinute = -1;
        m_startSecond = -1;
        clearMessage();
    }

    public RetrievalSettings getRetrievalSettings() {
        return m_retrievalSettings;
    }

    /**
     * Walks every data source of the chosen store, looks up its instrument metadata, and wraps
     * each time-series resource with the store. The result is sorted by StoreChannelInfo's natural
     * order.
     */
    public Iterator getAvaiableTsChannelInfo() {
        RetrievalStore store = getChosenStore();
        GlobalMetadata metadata = ApolloServiceLocator.getServiceLocator().getMetadata();
        ArrayList list = new ArrayList();
        Iterator iter = store.getDataSources().iterator();
        while (iter.hasNext()) {
            InstrumentId id = (InstrumentId) iter.next();
            InstrumentMetadata imd = metadata.getInstrumentMetadata(id);
            Set set = imd.getResourcesOfType(PredefinedTokens.NMX_TYPE_TIME_SERIES, -1);
            Iterator iter2 = set.iterator();
            while (iter2.hasNext()) {
                NmxField channel = (NmxField) iter2.next();
                StoreChannelInfo channelInfo = new StoreChannelInfo(channel, store);
                list.add(channelInfo);
            }
        }
        Collections.sort(list);
        return list.iterator();
    }

    /**
     * Copies the selected set before sorting so the settings' own set is not reordered; each
     * channel is paired with the chosen store. getMinTime, getMaxTime and getAvailableTimesList
     * build on this list.
     */
    private List getSelectedChannelInfo() {
        List selectedChannels = new ArrayList(getRetrievalSettings().getSelectedChannels());
        Collections.sort(selectedChannels);
        List result = new ArrayList(selectedChannels.size());
        Iterator iter = selectedChannels.iterator();
        while (iter.hasNext()) {
            MultiField channel = (MultiField) iter.next();
            StoreChannelInfo info = new StoreChannelInfo(channel, getChosenStore());
            result.add(info);
        }
        return result;
    }

    public boolean containsChannel(String channel) {
        return getRetrievalSettings().containsChannel(channel);
    }

    /**
     * Returns "checked" when the item is a selected channel or equals the data type ignoring case,
     * and "" otherwise, so one method serves both channel and data-type inputs.
     */
    public String getChecked(String checkItem) {
        if (containsChannel(checkItem))
            return "checked";
        else if (getDataType().equalsIgnoreCase(checkItem))
            return "checked";
        else
            return "";
    }

    public Map getChannelNames() {
        return getRetrievalSettings().getChannelNames();
    }

    public String getChannelName(String channel) {
        return getChannelName(NmxFieldFactory.load(channel));
    }

    /**
     * A name stored in the channel-name map wins; otherwise the settings supply a default name for
     * the channel.
     */
    public String getChannelName(NmxField channel) {
        String name = (String)getChannelNames().get(channel);
        if(name == null) {
            name = getRetrievalSettings().getDefaultNameForChannel(channel);
        }

        return name;
    }

    public String getDataFormat() {
        return getRetrievalSettings().getDataFormatString();
    }

    public String getDataType() {
        return getRetrievalSettings().getDataType();
    }

    /**
     * The whole-store option appears only when the licence finder reports the feature enabled; the
     * other five entries are always listed.
     */
    public Iterator getAvailableDataTypes() {
        ArrayList list = new ArrayList();
        list.add(new DataType("TimeSeries", "Time Series"));
        list.add(new DataType("TimeSeriesByEvent", "Time Series By Event"));
        list.add(new DataType("StateOfHealth", "State Of Health"));
        list.add(new DataType("SystemLogs", "System Logs"));
        if(canDownloadStoreFormat()) {
            list.add(new DataType("Store", "All Data in Store"));
        }
        list.add(new DataType("SystemConfiguration", "System Configuration"));
        return list.iterator();
    }

    private boolean canDownloadStoreFormat() {
        return LicenceFinder.get().isFeatureEnabled("http://nmx.ca/05/features/retrieval/store");
    }

    /**
     * Returns five format labels for the two time-series types and null for every other type.
     */
    public String[] getAvailableFormats() {
    if (isTimeSeries() || isTimeSeriesByEvent())
        {
    String[] result = new String[5];
        result[0]= "MiniSEED";
        result[0+1]= "MiniSEED Sorted";
        result[1+1]= "ASCII";
        result[2+1]= "Segy";
            result[3+1]= "Seisan";
        return result;
        }
        else
        return null;
    }

    public boolean isMiniSeed() {
        return getRetrievalSettings().isFormatMiniSeed();
    }

    public boolean isAscii() {
        return getRetrievalSettings().isFormatAscii();
    }

    public String getDefaultFileName() {
        return getRetrievalSettings().getDefaultFileName();
    }

    /**
     * Result is in the current units, whole multiples only. With units Hours and a 5400 s span:
     * 5400 % 3600 is 1800, 5400 % 60 is 0, so units switch to Minutes and "90" is returned. Call
     * it before getDurationUnits, since it may change them. Milliseconds are truncated to whole
     * seconds first.
     */
    public String getDuration() {
        long start = getStartTime();
        long end = getEndTime();
        // Without a start or end, the span of the selected channels' data range is given in
        // seconds, and the units are not consulted.
        if(start < 0 || end < 0) {
            return String.valueOf(Math.abs(getMaxTime() - getMinTime())/1000);
        }

        long duration = (getEndTime() - getStartTime())/1000;            // put in seconds for now

        String units = getDurationUnits();

        // Seconds needs no conversion; each coarser unit tries to divide evenly, otherwise it
        // steps down to the next finer unit that does.
        if (!units.equalsIgnoreCase(RetrievalConstants.SECONDS)) {
        if (units.equalsIgnoreCase(RetrievalConstants.MINUTES)) {
            if ((duration%60)==0) {
                duration = duration/60;
            } else {
            setDurationUnits(RetrievalConstants.SECONDS);
            }
        } else if (units.equalsIgnoreCase(RetrievalConstants.HOURS)) {
        if ((duration%3600)==0) {
            duration=duration/3600;
        } else if ((duration%60)==0) {
            setDurationUnits(RetrievalConstants.MINUTES);
            duration=duration/60;
        } else {
            setDurationUnits(RetrievalConstants.SECONDS);
        }
            } else if (units.equalsIgnoreCase(RetrievalConstants.DAYS)) {
        if ((duration%86400)==0) {
            duration=duration/86400;
        } else if ((duration%3600)==0) {
            setDurationUnits(RetrievalConstants.HOURS);
            duration=duration/3600;
        } else if ((duration%60)==0) {
            setDurationUnits(RetrievalConstants.MINUTES);
            duration=duration/60;
        } else {
            setDurationUnits(RetrievalConstants.SECONDS);
        }
            } else if (units.equalsIgnoreCase(AVAILABLE_DURATION_UNITS[4])) {
        duration = duration*1000*NS_PER_MS;
            }
        }
        return String.valueOf(duration);
    }

    /**
     * Converts an amount in the unit at the given index to nanoseconds, so 2 at index 1 (Hours)
     * gives 2 * 3600 * 1e9 = 7.2e12. The multiplication is plain long arithmetic, so amounts past
     * Long.MAX_VALUE nanoseconds (above about 106751 days) wrap. An index outside 0 to 4 gives 1.
     */
    private long getDurationInNanoseconds(long duration, int durationUnits) {

        switch (durationUnits) {
    case 0: return duration*86400*NS_PER_S;
    case 1: return duration*3600*NS_PER_S;
    case 2: return duration*60*NS_PER_S;
    case 3: return duration*NS_PER_S;
    case 4: return duration;
    default: return 1;
        }
    }

    public String getDurationUnits() {
        return AVAILABLE_DURATION_UNITS[m_durationUnits];
    }

    /**
     * Converts the settings' nanosecond end to milliseconds, e.g. 5,000,000,000 ns gives 5000 ms.
     * A value of zero or less falls back to the latest data end of the selected channels, and -1
     * is returned when there is none either.
     */
    public long getEndTime() {
    long end = getRetrievalSettings().getEndTime() / NS_PER_MS;
    if ( end <= 0 )
        end = getMaxTime();

    if ( end == Long.MIN_VALUE )
        return -1;

    return end;
    }

    public String getNetwork() {
        return getRetrievalSettings().getNetworkName();
    }

    public int getNumSelectedChannels() {
        return getRetrievalSettings().getNumSelectedChannels();
    }

    public boolean isAvailableTsChannels() {
        if (getAvaiableTsChannelInfo().hasNext())
            return true;
        else
            return false;
    }

    /**
     * The text is parsed with the Integer constructor, so non-numeric text, including null, throws
     * NumberFormatException, which eSetDataFrameLength rewraps.
     */
    public void setDataFrameLength(String size) {
        Integer integer = new Integer(size);
        getRetrievalSettings().setDataFrameLength(integer);
    }

    public String getDataFrameLength() {
        // convert to String
        return "" + getRetrievalSettings().getDataFrameLength();
    }

    public void setFileDestination(String fileName) {
        getRetrievalSettings().setFileDestination(fileName);
    }

    public String getFileDestination() {
        return getRetrievalSettings().getFileDestination();
    }

    /**
     * Copies the selected set into an array in the set's iteration order.
     */
    public NmxField[] getSelectedChannelsAsNmxField() {
        Set channels = getRetrievalSettings().getSelectedChannels();
        NmxField[] result = new NmxField[channels.size()];
        int i = 0;
        for(Iterator it = channels.iterator(); it.hasNext(); i++) {
            result[i] = (NmxField)it.next();
        }

        return result;
    }

    /**
     * Same order as getSelectedChannelsAsNmxField, with each field turned into its string form.
     */
    public String[] getSelectedChannels() {
        Set channels = getRetrievalSettings().getSelectedChannels();
        String[] result = new String[channels.size()];
        int i = 0;
        for(Iterator it = channels.iterator(); it.hasNext(); i++) {
            result[i] = ((NmxField)it.next()).toString();
        }

        return result;
    }

    /**
     * Replaces the whole selection. Entries that are null, the text "null", or one character or
     * shorter are skipped.
     */
    public void setSelectedChannels(String[] channels) {
        removeChannels();
        for(int i = 0; i < channels.length; i++) {
            // The length test runs before trimming, so " x" passes and then becomes "x".
            if((channels[i] != null && !channels[i].equals("null") && channels[i].length() > 1)) {
                String channel = channels[i].trim();
                // An entry with a comma or space holds several channels, split on commas and
                // whitespace: "A, B" adds A and B.
                if (channel.indexOf(",") > -1 || channel.indexOf(" ") > -1) {
                    // process comma-separated list of channels
                    StringTokenizer tokenizer = new StringTokenizer(channel, ", \t\n\r\f" );
                    while(tokenizer.hasMoreTokens()) {
                        NmxField channelField = NmxFieldFactory.load(tokenizer.nextToken());
                        getRetrievalSettings().addChannel(channelField);
                    }
                } else {
                    NmxField channelField = NmxFieldFactory.load(channel);
                    getRetrievalSettings().addChannel(channelField);
                }
            }
        }
    }
    /**
     * @return Map whose keys are the channel labels and the values are a list of channel uris.
     */
    public TreeMap getAvailableColumns() {
        // Built once and cached until clear(). When the metadata has no channel collection, an
        // empty map is returned without caching, so the next call tries again.
        if (m_availableColumns==null) {

            GlobalMetadata metadata = ApolloServiceLocator.getServiceLocator().getMetadata();
            Collection channels = metadata.getChannels();
            // Labels are grouped in a TreeMap, so keys come back sorted; a label shared by several
            // channels maps to all of their strings.
            if(channels == null) {
                return new TreeMap();
            }
            TreeMap result = new TreeMap();

            Iterator it = channels.iterator();
            while (it.hasNext()) {
                NmxField channel = (NmxField) it.next();
                String label = metadata.getLabelString(channel);
                // channels without a label are ignored
                if(label != null) {
                    if(result.get(label) == null) {
                        ArrayList channelsWithSameLabel = new ArrayList();
                        channelsWithSameLabel.add(channel.getString());
                        result.put(label, channelsWithSameLabel);
                    }
                    else {
                        ArrayList channelsWithSameLabel = (ArrayList)result.get(label);
                        channelsWithSameLabel.add(channel.getString());
                    }
                }
            }

            m_availableColumns = result;
        }
        return m_availableColumns;
    }

    public String[] getAvailableColumnLabels() {
        TreeMap availableColumns = getAvailableColumns();
        if (availableColumns.size() > 0) {
            return (String[]) availableColumns.keySet().toArray(new String[availableColumns.keySet().size()]);
        } else
            return new String[0];
    }

    /**
     * Reverse lookup by list equality. m_availableColumns must already be built; an empty list or
     * a list with no matching label gives "[Nothing Available]".
     */
    public String getLabelForColumn(ArrayList column) {
        if (column.size()==0)
            return "[Nothing Available]";
        Iterator it = m_availableColumns.keySet().iterator();
        while(it.hasNext()) {
            String key = (String) it.next();
            if (m_availableColumns.get(key).equals(column))
                return key;
        }
        return "[Nothing Available]";
    }
    /**
     * Maps each stored column back to the first label whose list contains it, skipping labels
     * already added. Needs m_availableColumns to be built, as setSelectedColumns does.
     */
    public String[] getSelectedColumns() {
        Collection columns = getRetrievalSettings().getColumns();
        if (columns==null)
            return new String[0];
        ArrayList result = new ArrayList();
        Iterator it = columns.iterator();
        while (it.hasNext()) {
            String column = it.next().toString();
            Iterator columnsIter = m_availableColumns.keySet().iterator();
            while (columnsIter.hasNext()) {
                String columnLabel = (String)columnsIter.next();
                ArrayList items = (ArrayList)m_availableColumns.get(columnLabel);
                if (items.contains(column) && !result.contains(columnLabel)) {
                    result.add(columnLabel);
                    break;
                }
            }
        }
        return (String[])result.toArray(new String[result.size()]);
    }
    /**
     * Each entry is a column label, not a channel. Every channel string under that label is added
     * as a column. Both columns and selected channels are cleared first. The map is built before
     * the loop because it is read directly.
     */
    public void setSelectedColumns(String[] columns) {
        clearColumns();
        removeChannels();
        getAvailableColumns();
        for(int i = 0; i < columns.length; i++) {
            if((columns[i] != null && !columns[i].equals("null") && columns[i].length() > 1)) {
                String column = columns[i].trim();
                // Check if columns[i] is label of column
                ArrayList channelURIs = (ArrayList)m_availableColumns.get(column);
                for (int j=0;j<channelURIs.size(); j++) {
                    String channelURI = (String)channelURIs.get(j);
                    // The test is on the label text, but the split applies to each channel string
                    // under that label, on commas and whitespace.
                    if (column.indexOf(",") > -1 || column.indexOf(" ") > -1) {
                        // process comma-separated list of columns
                        StringTokenizer tokenizer = new StringTokenizer(channelURI, ", \t\n\r\f" );
                        while(tokenizer.hasMoreTokens()) {
                            getRetrievalSettings().addColumn(tokenizer.nextToken());
                        }
                    } else {
                        getRetrievalSettings().addColumn(channelURI);
                    }
                }
            }
        }
    }
    /**
     * Replaces the selected events with at most one: the row whose index the checkbox sends. With
     * eventChecked=2, it reads eventLabel2, eventTime2, eventLocation2 and eventMagnitude2.
     */
    public void processEvents(HttpServletRequest request) {
        getRetrievalSettings().removeEvents();

        // Get the event
        String indexString = request.getParameter(RetrievalBean.EVENT_CHECKBOX);
        if(indexString == null) {
            return;
        }
        // A non-numeric index throws NumberFormatException out of this method.
        int index = Integer.parseInt(indexString);
        String label = request.getParameter(RetrievalBean.EVENT_LABEL + index);
        long time = parseTime(request.getParameter(RetrievalBean.EVENT_TIME + index));
        EarthLocation location = parseLocation(request.getParameter(RetrievalBean.EVENT_LOCATION + index));
        float magnitude = parseMagnitude(request.getParameter(RetrievalBean.EVENT_MAGNITUDE+index));

        // parseTime returns Long.MIN_VALUE for a missing or unparseable time. Either that or an
        // unparsed location drops the event.
        if(time <= Long.MIN_VALUE || location == null) {
            return;
        }

        HypoCenter event = new HypoCenter(label, time, location, magnitude);
        getRetrievalSettings().addEvent(event);
    }

    /**
     * Length of the zone-less ISO 8601 pattern string used by getTimeString and parseTime.
     */
    public int getTimeStringWidth() {
        return DateFormats.getISO8601NoZone().getPattern().length();
    }

    public String getTimeString(HypoCenter event) {
        return DateFormats.getISO8601NoZone().format(event.getTime());
    }

    /**
     * Zone-less ISO 8601 text to milliseconds, or Long.MIN_VALUE when null or unparseable.
     */
    private long parseTime(String timeString) {
        long time = Long.MIN_VALUE;
        if(timeString != null) {
            try {
                time = DateFormats.getISO8601NoZone().parseToMillis(timeString);
            } catch(ParseException e) {
                // unparseable times are left unset
            }
        }
        return time;
    }

    /**
     * Null for missing or unparseable text; the argument 1 is passed on as given.
     */
    private EarthLocation parseLocation(String locationString) {
        EarthLocation location = null;
        try {
            location = (locationString == null ? null : EarthLocation.parseLocation(locationString, 1));
        } catch (ParseException e) {
            // unparseable locations are left unset
        }
        return location;
    }

    /**
     * A missing magnitude becomes -1; non-numeric text throws NumberFormatException.
     */
    private float parseMagnitude(String magString) {
        return (magString == null ? -1 : Float.parseFloat(magString));
    }

    public Collection getSelectedEvents() {
        return getRetrievalSettings().getEvents();
    }

    public Collection getAvailablePhases() {
        return getRetrievalSettings().getAvailablePhases();
    }

    public String getStartEventPhase() {
        return getRetrievalSettings().getStartEventPhase();
    }

    public void setStartEventPhase(String phase) {
        getRetrievalSettings().setStartEventPhase(phase);
    }

    /**
     * With no end phase set, the start phase is reported as the end phase.
     */
    public String getEndEventPhase() {
        String endEventPhase = getRetrievalSettings().getEndEventPhase();
        if (endEventPhase==null)
            return getStartEventPhase();
        else
            return endEventPhase;
    }

    /**
     * The text "none" stores null, so getEndEventPhase then reports the start phase.
     */
    public void setEndEventPhase(String phase) {
        if (phase.equals("none"))
            getRetrievalSettings().setEndEventPhase(null);
        else
            getRetrievalSettings().setEndEventPhase(phase);
    }

    public String getPreEventTime() {
        return String.valueOf(getRetrievalSettings().getPreEventTime());
    }

    /**
     * Negative results from parseSeconds are ignored and the previous value is kept.
     */
    public void setPreEventTime(String seconds) {
        int s = -1;
        s = parseSeconds(seconds);
        if(s > -1) {
            getRetrievalSettings().setPreEventTime(s);
        }
    }

    /**
     * Accepts "30", "30s" or "30sec", each giving 30. Text that is not a plain integer and ends in
     * neither suffix gives -1. The "s" test runs first, so "30secs" is cut to "30sec", and that
     * parse throws NumberFormatException.
     */
    private int parseSeconds(String seconds) {
        int s = -1;
        try {
            s = Integer.parseInt(seconds);
        } catch (NumberFormatException e) {
            if (seconds.toLowerCase().endsWith("s")) {
                s= Integer.parseInt(seconds.substring(0, seconds.length()-1));
            } else if (seconds.toLowerCase().endsWith("sec")) {
                s= Integer.parseInt(seconds.substring(0, seconds.length()-3));
            }
        }
        return s;
    }

    public String getPostEventTime() {
        return String.valueOf(getRetrievalSettings().getPostEventTime());
    }

    public void setPostEventTime(String seconds) {
        int s = parseSeconds(seconds);

        if(s > -1) {
            getRetrievalSettings().setPostEventTime(s);
        }
    }

    /**
     * Earliest start across the selected channels, in nanoseconds. Channels reporting 0 or failing
     * to answer are skipped, and failures are logged.
     */
    public long getMinTime() {
        long result = Long.MAX_VALUE;
        Iterator it = getSelectedChannelInfo().iterator();
        while (it.hasNext()) {
            StoreChannelInfo chanInfo = (StoreChannelInfo)it.next();
            long start = 0;
            try {
                start = chanInfo.getStart();
                if(start == 0)
                    continue;
            } catch(Exception e) {
                Log.error(this, 1, "Failed to get the start time of channel: "+chanInfo, e);
                continue;
            }
            result = Math.min(result, start);
        }
        // Truncates to whole seconds before scaling: 1,234,567,890,123 ns becomes 1234 s, then
        // 1,234,000 ms. With no usable channel, Long.MAX_VALUE is returned unconverted.
        if(result < Long.MAX_VALUE) {
            return ((result/NS_PER_S) * 1000);
        }
        else {
            return result;
        }
    }

    /**
     * Latest end across the selected channels; skip rules match getMinTime. Rounds up instead of
     * down: 1,234,000,000,001 ns gives ceil(1234.000000001) = 1235 s, then 1,235,000 ms. With no
     * usable channel, Long.MIN_VALUE is returned.
     */
    public long getMaxTime() {
        long result = Long.MIN_VALUE;
        Iterator it = getSelectedChannelInfo().iterator();
        while (it.hasNext()) {
            StoreChannelInfo chanInfo = (StoreChannelInfo)it.next();
            long end = 0;
            try {
                end = chanInfo.getEnd();
                if(end == 0)
                    continue;
            } catch(Exception e) {
                Log.error(this, 1, "Failed to get the end time of channel: "+chanInfo);
                continue;
            }
            if(result == Long.MIN_VALUE)
                result = end;
            else
                result = Math.max(result, end);
        }
        if(result > Long.MIN_VALUE) {
            // scale to millis and round up to nearest second
            result = 1000 * (long) Math.ceil(result/1e9);
        }
        return result;
    }

    /**
     * Mirror of getEndTime: settings start in milliseconds, else the earliest data start of the
     * channels, else -1.
     */
    public long getStartTime() {
    long start = getRetrievalSettings().getStartTime() / NS_PER_MS;
    if ( start <= 0 )
        start = getMinTime();

    if ( start == Long.MAX_VALUE )
        return -1;

    return start;
    }

    public String getStation() {
    return getRetrievalSettings().getStationName();
    }

    public boolean isChannelChosen() {
        return getRetrievalSettings().isChannelChosen();
    }

    public boolean isFormatChosen() {
        return getRetrievalSettings().isFormatChosen();
    }

    public boolean isInfoSet() {
        return getRetrievalSettings().isInfoSet();
    }

    /**
     * Has a side effect. When any date-selector field is set, the selector time becomes the start
     * and start plus the pending duration becomes the end, both written into the settings. A
     * selector time of 1000 ms with 60 s pending gives start 1,000,000,000 ns and end
     * 61,000,000,000 ns.
     */
    public boolean isTimeChosen() {

        long datePanelTime = getDateSelectorPanelTime();
        if(datePanelTime > 0) {
            // With a selector time but no pending duration, the answer is false even if the
            // settings already hold times.
            if(m_durationInNanoseconds <= Long.MIN_VALUE) {
                return false;
            }
            getRetrievalSettings().setStartTime(datePanelTime * NS_PER_MS);
            long endTime = datePanelTime*NS_PER_MS + m_durationInNanoseconds;
            getRetrievalSettings().setEndTime(endTime);
        }

        return getRetrievalSettings().isTimeChosen();
    }

    /**
     * Returns -1 only when all six fields are unset. A field set to 0 also counts as unset in this
     * test, but once any field is set, a 0 is used as given.
     */
    private long getDateSelectorPanelTime() {
        if(m_startYear <= 0 && m_startMonth.length() <= 0 &&
           m_startDay <= 0 && m_startHour <= 0 &&
           m_startMinute <= 0 && m_startSecond <= 0) {
            return -1;
        }

        // Fields are read as GMT and milliseconds are zeroed, so the result is whole seconds.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.MILLISECOND, 0);
        int year = m_startYear;
        if(year < 0) {
            year = new Integer(getStartYear()).intValue();
        }

        String monthName = m_startMonth;
        if(monthName.length() == 0) {
            monthName = getStartMonth();
        }

        // Unrecognised month names map to 0 (January).
        int month = getMonthNumber(monthName);

        int day = m_startDay;
        if(day < 0) {
            day = new Integer(getStartDay()).intValue();
        }

        int hour = m_startHour;
        if(hour < 0) {
            hour = new Integer(getStartHour()).intValue();
        }

        int minute = m_startMinute;
        if(minute < 0) {
            minute = new Integer(getStartMinute()).intValue();
        }

        int second = m_startSecond;
        if(second < 0) {
            second = new Integer(getStartSecond()).intValue();
        }

        cal.set(year, month, day, hour, minute, second);
        return cal.getTimeInMillis();
    }

    public void removeChannel(String channel) {
        getRetrievalSettings().removeChannel(channel);
    }

    public void clearColumns() {
        getRetrievalSettings().clearColumns();
    }

    public void removeChannels() {
        getRetrievalSettings().removeChannels();
    }

    public void setChannelNames(Map channelNames) {
        getRetrievalSettings().setChannelNames(channelNames);
    }

    private void setChannelName(NmxField channel, String channelName) {
        getRetrievalSettings().setChannelName(channel, channelName);
    }

    /**
     * Each selected channel's string is also the name of its request parameter. A missing
     * parameter keeps the current name. The next page is returned so this can act as a form
     * action.
     */
    public String processChannelNames(HttpServletRequest request) {
        NmxField[] channels = getSelectedChannelsAsNmxField();
        for(int i = 0; i < channels.length; i++) {
            String channelName = request.getParameter(channels[i].toString());
            if(channelName != null) {
                setChannelName(channels[i], channelName);
            }
        }
        return getNextPage();
    }

    public void setDataFormat(String dataFormat) {
        getRetrievalSettings().setDataFormatString(dataFormat);
    }

    /**
     * The bean's store id is copied into the settings before the data type is applied.
     */
    public void setDataType(String dataType) {
        if (getChosenStoreId()!=null)
            getRetrievalSettings().setChosenStoreId(getChosenStoreId());
        getRetrievalSettings().setDataType(dataType);
    }

    // input should be in format "10_hours"  or "10 hours"
    public void setDurationString(String value) {
    if (value==null || value.length()<=0)
        return;
    // The delimiter index is found in the trimmed, lower-cased copy, and the number and the unit
    // are cut from that copy. Order of search: "_", then a space, then the earliest first letter
    // of any unit name (d, h, m, s, n). A letter only counts at index 1 or later,
    // so a number must come first. Examples: "10_hours" gives unit "hours" and 10; "45m" finds no
    // d or h, finds m at index 2, and gives unit "m" (Minutes). Text with no delimiter is ignored.
    String trimmedValue = value.trim().toLowerCase();
    int delimiter = (trimmedValue.indexOf("_"));
    int delimiterOffset = 1;
    if (delimiter<1) {
        delimiter = trimmedValue.indexOf(" ");
        if (delimiter<1){
    // Look for a delimiter from allowed units
        int i = 0;
        while (i<AVAILABLE_DURATION_UNITS.length)
        {
            int unitIndex = trimmedValue.indexOf((AVAILABLE_DURATION_UNITS[i].toLowerCase()).charAt(0));
            if (unitIndex>0 && (delimiter<1 || unitIndex<delimiter))
                delimiter = unitIndex;
            i+=1;
        }
        if (delimiter<1)
        {
            return;
        }
        delimiterOffset = 0;
        }
    }
    // After "_" or a space, the offset 1 skips the delimiter. After a unit letter, the offset 0
    // keeps it. Unit text that matches no unit sets Seconds.
    setDurationUnits(trimmedValue.substring(delimiter+delimiterOffset));     // portion after "_"
    // The number must be a whole long: "1.5h" throws NumberFormatException, which eSetDuration
    // rewraps.
    long duration = Long.parseLong(trimmedValue.substring(0,delimiter).trim());  // portion before "_" as number

    // The pending duration is stored in nanoseconds, e.g. "10_hours" gives 10 * 3600 * 1e9 =
    // 3.6e13.
    m_durationInNanoseconds = getDurationInNanoseconds(duration, m_durationUnits);

    // The end is re-derived at once from the current start.
    setDuration();
    }

    /**
     * Sets end = start (ms) * 1,000,000 + duration. A start of 1000 ms with 90 s pending gives
     * 91,000,000,000 ns. The start is taken from getStartTime, so any sub-millisecond part of it
     * is dropped, and -1 is used when no start exists.
     */
    private void setDuration() {
    if (m_durationInNanoseconds > Long.MIN_VALUE) {
        setEndNanos(getStartTime()*NS_PER_MS+m_durationInNanoseconds);
    }
    }

    /**
     * @param durationStr must be an integer representing the duration in the current duration units
     */
    public void setDuration(String durationStr) {


    // Cleared first, so empty or unparseable text leaves no duration pending.
    m_durationInNanoseconds = Long.MIN_VALUE;

    if (durationStr.trim().length()==0)
        return;

    long duration = 0;

    try {
        // A plain number is read in the current units. Otherwise the text before "_" is used, so
        // "10_hours" gives 10, but the "hours" part does not change the units; set them first with
        // setDurationUnits. Unlike setDurationString, this does not update the end time.
        duration = Long.parseLong(durationStr);
    }
    catch(NumberFormatException e) {
        int index = durationStr.indexOf("_");
        String durStr = durationStr;
        if(index > 0) {
            durStr = durationStr.substring(0, index);
        }

        duration = Long.parseLong(durStr);
    }

    m_durationInNanoseconds = getDurationInNanoseconds(duration, getDurationUnitsIndex());
    }

    /**
     * The name comes from the array itself, so the loop finds the same index as m_durationUnits.
     */
    private int getDurationUnitsIndex() {
        String units = getDurationUnits();
        for(int i = 0; i < AVAILABLE_DURATION_UNITS.length; i++) {
            if(units.equalsIgnoreCase(AVAILABLE_DURATION_UNITS[i]) || AVAILABLE_DURATION_UNITS[i].toLowerCase().startsWith(units.toLowerCase())) {
                return i;
            }
        }

        return 1; // hours
    }

    /**
     * Null or empty text keeps the current units. Otherwise the units reset to Seconds and the
     * first entry that equals the text or starts with it wins: "m" gives Minutes, "n" gives
     * Nanoseconds, "hrs" matches nothing and leaves Seconds.
     */
    public void setDurationUnits(String durationUnits) {
        if(durationUnits == null || durationUnits.length() <= 0) {
            return;
        }

        m_durationUnits = 3;
        for(int i = 0; i < AVAILABLE_DURATION_UNITS.length; i++) {
            if(durationUnits.equalsIgnoreCase(AVAILABLE_DURATION_UNITS[i])
               || AVAILABLE_DURATION_UNITS[i].toLowerCase().startsWith(durationUnits.toLowerCase())) {
                m_durationUnits = i;
                return;
            }
        }
    }

    public void setNetwork(String network) {
    getRetrievalSettings().setNetworkName(network);
    }

    /**
     * Trimmed before parsing; null or non-numeric text throws, which the eSet wrapper rewraps.
     */
    private void setStartMillis(String millis) {
    long time = Long.parseLong(millis.trim());
    setStartMillis(time);
    }

    /**
    * sets start time in NS since epoch
    * @param nanos: string value for start time in nanoseconds since epoch
    */
    public void setStartNanos(String nanos) {
    // The value is a nanosecond count and is stored unscaled; a pending duration is then reapplied
    // to the end.
    long time = Long.parseLong(nanos.trim());
    setStartNanos(time);
    }


    /**
       Gets the current start time as a number of milliseconds since epoch
     * @return String value of start time in milliseconds since epoch
     */
    public String getStartNanos() {
    // Returns getStartTime, which is in milliseconds, as text.
    return ( Long.toString(getStartTime()) );
    }


    /**
       Gets the current start time as a string in ISO8601 format
     * @return String value of current start time in ISO8601 format
     */
    public String getStartTimeString() {
    long start = getStartTime();
    return DateFormats.getISO8601NoZone().format(start);
    }

    /**
     * sets start time using a time in ISO8601 format
     *
     * @param timeString: time in ISO8601 format
     */
    public void setStartTimeString(String  timeString) {
    // Blank text is ignored. A parse failure is logged and leaves the start unchanged, unlike
    // setEndTimeString, which throws. Parsing uses getISO8601, while getStartTimeString formats
    // with the zone-less format.
    if (timeString==null || timeString.trim().length()==0)
        return;
    long time = 0;
    try {
        time = DateFormats.getISO8601().parseToMillis(timeString);
    }
    catch(ParseException e) {
        Log.error(this, 222, "Failed to parse start time: "+timeString, e);
        return;
    }
    setStartMillis(time);
    }

        /**
         * Milliseconds become nanoseconds. The end is then re-derived from any pending duration,
         * so it keeps following the start.
         */
        private void setStartMillis(long timeInMillis) {
    getRetrievalSettings().setStartTime(timeInMillis * NS_PER_MS);
    setDuration();
    }

    /**
     * The argument is stored unscaled as nanoseconds, then the pending duration is reapplied, as
     * in the millisecond form.
     */
    private void setStartNanos(long timeInMillis) {
    getRetrievalSettings().setStartTime(timeInMillis);
    setDuration();
    }

    /**
     * End setters write only the end; they never read or clear the pending duration.
     */
    public void setEndMillis(String millis) {
    long time = Long.parseLong(millis.trim());
    setEndMillis(time);
    }

    public void setEndNanos(String nanos) {
    long time = Long.parseLong(nanos.trim());
    setEndNanos(time);
    }

    public String getEndNanos() {
    return ( Long.toString(getEndTime()) );
    }

    public String getEndTimeString() {
    return ( DateFormats.getISO8601NoZone().format(getEndTime()) );
    }

    /**
     * Parse failures propagate to the caller; in processQuery, eSetEndTimeString rewraps them.
     */
    public void setEndTimeString(String timeString) throws ParseException {
    long time = DateFormats.getISO8601().parseToMillis(timeString);
    setEndMillis(time);
    }

    public void setEndMillis(long millis) {
    getRetrievalSettings().setEndTime(millis * NS_PER_MS);
    }

    public void setEndNanos(long nanos) {
    getRetrievalSettings().setEndTime(nanos);
    }

    /**
     * The single calendar is shared by getHour, getMinute and getSecond. It is reset only when its
     * time differs from the current start.
     */
    private Calendar getStartCalendar() {
        if(m_startCalendar.getTimeInMillis() != getStartTime()) {
            m_startCalendar.setTimeInMillis(getStartTime());
        }
        return m_startCalendar;
    }

    /**
     * Gets the specific time item for the time given in milliseconds.
     * @param time in milliseconds
     * @param item must be a UPPER_CASE value from Calendar: ( ERA, YEAR, MONTH,
     * WEEK_OF_YEAR, WEEK_OF_MONTH, DATE, DAY_OF_MONTH, DAY_OF_YEAR, DAY_OF_WEEK,
     * DAY_OF_WEEK_IN_MONTH, AM_PM, HOUR, HOUR_OF_DAY, MINUTE, SECOND,
     * MILLISECOND, ZONE_OFFSET, DST_OFFSET )
     * @return int value of time requested in item
     */
    public int getTimeItem(long time, int item) {
        // Uses a fresh GMT calendar per call. 90,061,000 ms is one day plus 1 h 1 min 1 s after
        // the epoch, so HOUR_OF_DAY gives 1, SECOND gives 1 and DAY_OF_MONTH gives 2.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(time);
        return cal.get(item);
    }

    /**
     * An explicit selection wins. Next comes the year of the chosen start time, then the first
     * year of the selected channels' data range.
     */
    public String getStartYear() {
        if(m_startYear < 0) {
            if(getRetrievalSettings().isTimeChosen()) {
                long time = getRetrievalSettings().getStartTime() / NS_PER_MS;
                return String.valueOf(getTimeItem(time, Calendar.YEAR));
            }

            return getAllYears()[0];
        }

        return String.valueOf(m_startYear);
    }

    /**
     * Empty text is ignored; non-integer text is logged and the previous year kept. The same
     * pattern holds for day, hour and minute.
     */
    public void setStartYear(String year) {
        try {
            if(year.length() == 0) {
                return;
            }
            Integer integer = new Integer(year);
            m_startYear = integer.intValue();
        } catch (NumberFormatException e) {
            Log.error(this, 1, "Year "+year+" is not an integer", e);
        }
    }

    /**
     * Month names follow getMonthString; the fallback order matches getStartYear.
     */
    public String getStartMonth() {
        if(m_startMonth.length() == 0) {
            if(getRetrievalSettings().isTimeChosen()) {
                long time = getRetrievalSettings().getStartTime() / NS_PER_MS;
                return getMonthString(getTimeItem(time, Calendar.MONTH));
            }

            return getAllMonths()[0];
        }

        return m_startMonth;
    }

    public void setStartMonth(String month) {
        if(month.length() == 0) {
            return;
        }
        m_startMonth = month;
    }

    /**
     * Unlike the other fields, the last fallback is the day of the earliest data start, not the
     * first entry of a list.
     */
    public String getStartDay() {
        if(m_startDay < 0) {
            if(getRetrievalSettings().isTimeChosen()) {
                long time = getRetrievalSettings().getStartTime() / NS_PER_MS;
                return String.valueOf(getTimeItem(time, Calendar.DAY_OF_MONTH));
            }

            return String.valueOf(getStartTimeItem(Calendar.DAY_OF_MONTH));
        }

        return String.valueOf(m_startDay);
    }

    public void setStartDay(String day) {
        try {
            if(day.length() == 0) {
                return;
            }
            Integer integer = new Integer(day);
            m_startDay = integer.intValue();
        } catch (NumberFormatException e) {
            Log.error(this, 1, "Day "+day+" is not an integer", e);
        }
    }

    public String getStartHour() {
        if(m_startHour < 0) {
            if(getRetrievalSettings().isTimeChosen()) {
                long time = getRetrievalSettings().getStartTime() / NS_PER_MS;
                return String.valueOf(getTimeItem(time, Calendar.HOUR_OF_DAY));
            }

            return getAllHours()[0];
        }

        return String.valueOf(m_startHour);
    }

    public void setStartHour(String hour) {
        try {
            if(hour.length() == 0) {
                return;
            }
            Integer integer = new Integer(hour);
            m_startHour = integer.intValue();
        } catch (NumberFormatException e) {
            Log.error(this, 1, "Hour "+hour+" is not an integer", e);
        }
    }

    public String getStartMinute() {
        if(m_startMinute < 0) {
            if(getRetrievalSettings().isTimeChosen()) {
                long time = getRetrievalSettings().getStartTime() / NS_PER_MS;
                return String.valueOf(getTimeItem(time, Calendar.MINUTE));
            }

            return getAllMinutes()[0];
        }

        return String.valueOf(m_startMinute);
    }

    public void setStartMinute(String minute) {
        try {
            if(minute.length() == 0) {
                return;
            }
            Integer integer = new Integer(minute);
            m_startMinute = integer.intValue();
        } catch (NumberFormatException e) {
            Log.error(this, 1, "Minute "+minute+" is not an integer", e);
        }
    }

    public String getStartSecond() {
        if(m_startSecond < 0) {
            if(getRetrievalSettings().isTimeChosen()) {
                long time = getRetrievalSettings().getStartTime() / NS_PER_MS;
                return String.valueOf(getTimeItem(time, Calendar.SECOND));
            }

            return getAllSeconds()[0];
        }

        return String.valueOf(m_startSecond);
    }

    /**
     * Unlike the other field setters, empty text stores the current effective second, which marks
     * the seconds field as set.
     */
    public void setStartSecond(String second) {
        try {
            if(second.length() == 0) {
                second = getStartSecond();
            }
            Integer integer = new Integer(second);
            m_startSecond = integer.intValue();
        } catch (NumberFormatException e) {
            Log.error(this, 1, "Second "+second+" is not an integer", e);
        }
    }

    /**
     * Read from the shared start calendar, so these follow getStartTime rather than the
     * date-selector fields.
     */
    public String getHour() {
        return ("" + getStartCalendar().get(Calendar.HOUR_OF_DAY));
    }

    public String getMinute() {
        return ("" + getStartCalendar().get(Calendar.MINUTE));
    }

    public String getSecond() {
        return ("" + getStartCalendar().get(Calendar.SECOND));
    }

    public void setStation(String station) {
        getRetrievalSettings().setStationName(station);
    }

    /**
     * Only "true", in any case, gives true; any other text or null gives false.
     */
    public void setConfirmed(String confirmed) {
        m_confirmed = Boolean.valueOf(confirmed).booleanValue();
    }

    public String getConfirmed() {
        return ("" + m_confirmed);
    }

    /**
     * The routing rule for the whole wizard: after confirmation the download page is shown once,
     * then each data type checks its own required settings in order and returns the first page
     * whose setting is missing.
     */
    public String getNextPage() {
        if (m_confirmed) {
            m_confirmed = false;
            m_availableEvents = null;

            return DOWNLOAD_PAGE;
        }

        // Nothing else can be routed until a data type is set.
        if (!getRetrievalSettings().isTypeChosen())
            return CHOOSE_DATATYPE_PAGE;

        if (getRetrievalSettings().isTimeSeries())
            return getNextPageForTimeSeries();
        else if (getRetrievalSettings().isTimeSeriesByEvent())
            return getNextPageForTimeSeriesByEvent();
        else if (getRetrievalSettings().isStateOfHealth())
            return getNextPageForStateOfHealth();
        else if (getRetrievalSettings().isSystemLogs())
            return getNextPageForSystem();
        else if (getRetrievalSettings().isSystemConfiguration())
            return getNextPageForSystem();
        else if (getRetrievalSettings().isStore())
            return CONFIRM_PAGE;

        return CONFIRM_PAGE;
    }

    /**
     * System logs and configuration need only a time. This uses the bean's isTimeChosen, so
     * date-selector input is applied here.
     */
    private String getNextPageForSystem() {

        if (!isTimeChosen())
            return CHOOSE_TIME_PAGE;

        return CONFIRM_PAGE;
    }


    /**
     * Needs a format and, for the user CSV format, chosen columns; otherwise the columns page is
     * shown. After that, only the time is required.
     */
    private String getNextPageForStateOfHealth() {
        if ((getRetrievalSettings().isFormatChosen()) &&
        ((!getRetrievalSettings().isFormatUserCSV()) || (getRetrievalSettings().isColumnsChosen())))
            {
            if (!isTimeChosen())
            return CHOOSE_TIME_PAGE;

            return CONFIRM_PAGE;
            }
        else return CHOOSE_COLUMNS_PAGE;
    }

    /**
     * The store id in the settings is synced to the bean's first. This path checks the settings'
     * isTimeChosen directly, so date-selector input is not applied.
     */
    private String getNextPageForTimeSeriesByEvent() {

        if (!getChosenStoreId().equals(m_retrievalSettings.getChosenStoreId()))
            m_retrievalSettings.setChosenStoreId(getChosenStoreId());

        if (!getRetrievalSettings().isChannelChosen())
            return CHOOSE_CHANNELS_PAGE;

        if (!getRetrievalSettings().isTimeChosen())
            return CHOOSE_EVENT_PAGE;

        // Times derived from events can still cover no stored data; the message explains why the
        // phase page is shown again.
        if (getRetrievalSettings().isTimeChosen() && !getRetrievalSettings().isDataAvailable())  {
            setMessage("No data available for selected phases/times.");
            return CHOOSE_TIME_BY_EVENT_PAGE;
        }

        if (!getRetrievalSettings().isFormatChosen())
            return CHOOSE_FORMAT_PAGE;

        if (!getRetrievalSettings().isInfoSet())
            return CHOOSE_STATION_PAGE;

        return CONFIRM_PAGE;
    }


    /**
     * Channels, then time (with date-selector input applied), then format, then extra info for the
     * two formats named below, then station info.
     */
    private String getNextPageForTimeSeries() {
        if (!getRetrievalSettings().isChannelChosen())
            return CHOOSE_CHANNELS_PAGE;

        if (!isTimeChosen())
            return CHOOSE_TIME_PAGE;

        if (!getRetrievalSettings().isFormatChosen())
            return CHOOSE_FORMAT_PAGE;

        // formats 16 and 17 need extra info before confirming
        if (((getRetrievalSettings().getDataFormat()==16) ||
            (getRetrievalSettings().getDataFormat()==17)) &&
           !getRetrievalSettings().isExtraInfoChoosen())
            return CHOOSE_EXTRA_INFO_PAGE;

        if (!getRetrievalSettings().isInfoSet())
            return CHOOSE_STATION_PAGE;

        return CONFIRM_PAGE;
    }

    private void setMessage(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }

    public void clearMessage() {
        m_message = null;
    }

    public String getFileName() {
        return getRetrievalSettings().getDefaultFileName();
    }

    /**
     * A null chosen store throws NoStoreException. Otherwise the call returns
     * RetrievalManager.sendData's result, reporting progress to the given monitor.
     */
    public long sendFile(ProgressMonitor monitor, HttpServletResponse response) {
        RetrievalStore store = getChosenStore();
        if (store==null)
            throw new NoStoreException("No store for id: " + getChosenStoreId(), "No Store Found.");
        return RetrievalManager.sendData(monitor, getRetrievalSettings(), store, response);
    }

    /**
     * True only when at least one selected channel reports a start and at least one reports an
     * end.
     */
    public boolean isHaveMinMaxTimes() {
        if (getMinTime() < Long.MAX_VALUE && getMaxTime() > Long.MIN_VALUE)
            return true;
        else
            return false;
    }

    public boolean isTimeSeries() {
        return getRetrievalSettings().isTimeSeries();
    }

    public boolean isFormatSegy() {
        return getRetrievalSettings().isFormatSegy();
    }

    public boolean isFormatMiniSeedSorted() {
        return getRetrievalSettings().isFormatMiniSeedSorted();
    }

    public boolean isRequireExtraInfo() {
        return getRetrievalSettings().isRequireExtraInfo();
    }

    public boolean isTimeSeriesByEvent() {
        return (getRetrievalSettings().isTimeSeriesByEvent());
    }

    public boolean isTimeSeriesChannels() {
        return (isTimeSeries() || isTimeSeriesByEvent());
    }

    public boolean isStateOfHealth() {
        return (getRetrievalSettings().isStateOfHealth());
    }

    public boolean isSystemLogs() {
        return (getRetrievalSettings().isSystemLogs());
    }

    public boolean isSystemConfiguration() {
        return (getRetrievalSettings().isSystemConfiguration());
    }

    public boolean isStore() {
        return getRetrievalSettings().isStore();
    }

    /**
     * Unlike isReady, there is no fallback: without a default store the answer is false.
     */
    public boolean isStoreReady() {
        StoreRegistry storeRegistry = StoreRegistryFinder.get();
        if(storeRegistry.defaultStoreExists())
            return storeRegistry.getActiveRetrievalStore().isReady();
        else
            return false;
    }

    /**
     * True for any data type with non-blank text.
     */
    public boolean isSelectedDataType() {
        if (getDataType()==null)
            return false;
        if (getDataType().trim().length()>0)
            return true;
        else
            return false;
    }

    /**
     * Builds a relative URL for the progress page. The current query map is appended as numbered
     * pairs so the download target can rebuild the same request.
     */
    public String getProgressURL() {
        StringBuffer progressPage = new StringBuffer("../util/progress.page?progress=");
        progressPage.append(MONITOR_ATTRIBUTE);
        progressPage.append("&processName=");
            progressPage.append("Data Download");
        progressPage.append("&message=");
        progressPage.append("Another Data Download already in progress.  Your download will begin when complete.");
            progressPage.append("&goto=");
        progressPage.append("/retrieval/download/");
        appendProgressQueryParams(progressPage, getQueryMap());
        return progressPage.toString();
    }

    /**
     * One counter runs across all keys, and each Collection element takes its own number. With
     * dataType then channels [a, b], the pairs are gotoName1/gotoValue1 for dataType and pairs 2
     * and 3 for a and b. Null values and empty collections use no number. Key order follows the
     * map's iteration order.
     */
    private void appendProgressQueryParams(StringBuffer progressPage, Map params) {
        int i = 1;
        for(Iterator keyIterator = params.keySet().iterator(); keyIterator.hasNext();) {
            Object key = keyIterator.next();
            Object value = params.get(key);

            if(value == null) {
                continue;
            }
            else if(value instanceof Collection) {
                for(Iterator valueIterator = ((Collection)value).iterator(); valueIterator.hasNext(); i++) {
                    appendProgressQueryParam(progressPage, key.toString(), valueIterator.next().toString(), i);
                }
            }
            else {
                appendProgressQueryParam(progressPage, key.toString(), value.toString(), i);
                i++;
            }
        }
    }

    /**
     * Key and value are URL-encoded separately, so "|" in a channel-name value survives the round
     * trip.
     */
    private void appendProgressQueryParam(StringBuffer progressPage, String key, String value, int i) {
        progressPage.append("&gotoName");
        progressPage.append(i);
        progressPage.append("=");
        progressPage.append(urlEncode(key));
        progressPage.append("&gotoValue");
        progressPage.append(i);
        progressPage.append("=");
        progressPage.append(urlEncode(value));
    }

    /**
     * The fallback returns the text unencoded; every Java platform is required to support UTF-8.
     */
    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Copied before sorting so the factory's own collection is not reordered.
     */
    public Collection getAvailableEventListTypes() {
        List availableEventListTypes = new ArrayList(EventListFactory.instance().getAvailableEventListTypes());
        Collections.sort(availableEventListTypes);
        return availableEventListTypes;
    }

    /**
     * Reads the multipart upload and replaces the available events with the factory's parse of the
     * file content for the chosen list type. Upload, parse and I/O errors propagate.
     */
    public void uploadEventFile(HttpServletRequest request) throws FileUploadException, ParseException, IOException {
        MultipartForm form = new MultipartForm(request);
        String fileContent = form.getStringContent();
        String fileType = form.getParameter(EVENT_LIST_FILE_TYPE_PARAM);

        m_availableEvents = EventListFactory.instance().getEventList(fileContent, fileType);
    }

    /**
     * This is really just a glorified name, value pair data type
     */
    public class DataType {
        private final String m_type;
        private final String m_label;
        public DataType(String type, String label) {
            m_type = type;
            m_label = label;
        }

        public String getType() {
            return m_type;
        }

        public String getLabel() {
            return m_label;
        }
    }

    /**
     * One channel's label with its links to available time ranges; getTimesList returns a fresh
     * iterator on each call.
     */
    public class AvailableTimesList {
        private final String m_label;
        private final List m_timesList;
        public AvailableTimesList(String label, List timesList) {
            m_label = label;
            m_timesList = timesList;
        }
        public String getLabel() {
            return m_label;
        }
        public Iterator getTimesList() {
            return m_timesList.iterator();
        }
    }

    /**
     * Wraps one availability range for display as a link.
     */
    public class AvailableTimeLink {
        private final TimeRange m_timeRange;
        public AvailableTimeLink(TimeRange timeRange) {
            m_timeRange = timeRange;
        }
        /**
         * Start and end are shown at millisecond precision, followed by the span in parentheses
         * and an HTML line break.
         */
        public String getLinkLabel() {
            NmxTimeFormat timeFormatter = new NmxTimeFormat();
            String label = new StringBuffer().append( DateFormats.getISO8601WithMillis().format(m_timeRange.getStartMillis()))
                                             .append(" - ")
                                             .append( DateFormats.getISO8601WithMillis().format(m_timeRange.getEndMillis()))
                                             .append("&nbsp&nbsp")
                                             .append("(")
                                             .append(timeFormatter.format(getSpanInMillis()))
                                             .append(")")
                                             .append("<BR>")
                                             .toString();
            return label;
        }

        /**
         * The range span is in nanoseconds; dividing by NS_PER_MS gives milliseconds for the span
         * formatter.
         */
        private long getSpanInMillis() {
            return m_timeRange.getSpan()/NS_PER_MS;
        }

        /**
         * Start and end are placed in the link unscaled, as nanoseconds, next to the startNanos
         * and endNanos names, whose string setters expect nanoseconds.
         */
        public String getBodyPage() {
            String bodyPage = new StringBuffer().append("chooseTime.page?!{retrievalBean.startNanos}=")
                                                .append(m_timeRange.getStart())
                                                .append( "&!{retrievalBean.endNanos}=" )
                                                .append(m_timeRange.getEnd())
                                                .append("&action=!{retrievalBean.getNextPage}")
                                                .toString();

            return bodyPage;
        }
    }

    /**
     * Null until a file is uploaded, and again after clear() or a confirmed download.
     */
    public Collection getAvailableEvents() {
        return m_availableEvents;
    }


    /**
     * One option per phase; the option whose text equals the selected phase is marked selected. A
     * null selection marks none.
     */
    public String getPhaseHtmlOptions(String selected) {
        StringBuffer buffer = new StringBuffer();
        Iterator phases = getAvailablePhases().iterator();
        while (phases.hasNext()) {
            String phase = (String)phases.next();
            if (selected!=null && phase.equals(selected))
                buffer.append("<OPTION VALUE=\"" + phase + "\" selected>" + phase + "</OPTION>");
            else
                buffer.append("<OPTION VALUE=\"" + phase + "\">" + phase + "</OPTION>");
        }
        return buffer.toString();
    }

    /**
     * Delegates to the settings, so two beans holding equal settings hash alike.
     */
    public int hashCode() {
        return getRetrievalSettings().hashCode();
    }

    public String toString() {
        return getRetrievalSettings().toString();
    }




    /**
     * True when the selected channels' earliest start and latest end fall in the same year.
     */
    public boolean isSingleYear() {
        if (getAllYears().length==1)
            return true;
        else
            return false;
    }

    /**
     * Calendar fields of the earliest data start (and, below, the latest data end), read in GMT.
     */
    public int getStartTimeItem(int item) {
        return getTimeItem(getMinTime(), item);
    }

    public int getEndTimeItem(int item) {
        return getTimeItem(getMaxTime(), item);
    }

    /**
     * Consecutive years counted upward from the start year, one entry per year in the span. A span
     * of two years, for example, gives three entries.
     */
    private String[] getAllYears() {
        int startYear = getStartTimeItem(Calendar.YEAR);
        int endYear = getEndTimeItem(Calendar.YEAR);
        int numYears = Math.abs(endYear - startYear) + 1;
        if(numYears < 1) {
            numYears = 1;
        }

        String[] years = new String[numYears];
        int year = startYear;
        for(int i = 0; i < years.length; i++) {
            years[i] = String.valueOf(year++);
        }

        return years;
    }

    /**
     * With start and end in one month, the days run from the start day through the end day;
     * otherwise all 31 day numbers are offered.
     */
    private String[] getAllDays() {
        int numDays = 1;
        int startDay = 1;

        // isSingleMonth compares only month numbers, so the same month in different years also
        // counts as single.
        if(isSingleMonth()) {
            startDay = getStartTimeItem(Calendar.DAY_OF_MONTH);
            int endDay = getEndTimeItem(Calendar.DAY_OF_MONTH);
            numDays = Math.abs(endDay - startDay) + 1;

            if(numDays < 1) {
                numDays = 1;
            }
        }
        else {
            numDays = 31;
        }

        String[] days = new String[numDays];
        int day = startDay;
        for(int i = 0; i < days.length; i++) {
            days[i] = String.valueOf(day++);
        }

        return days;
    }

    /**
     * Counts from the start hour using only the hour fields of the range: hours 9 and 12 give 9,
     * 10, 11, 12. Minutes and seconds below follow the same rule.
     */
    private String[] getAllHours() {
        int startHour = getStartTimeItem(Calendar.HOUR_OF_DAY);
        int endHour = getEndTimeItem(Calendar.HOUR_OF_DAY);
        int numHours = Math.abs(endHour - startHour) + 1;
        if(numHours < 1) {
            numHours = 1;
        }

        String[] hours = new String[numHours];
        int hour = startHour;
        for(int i = 0; i < hours.length; i++) {
            hours[i] = String.valueOf(hour++);
        }

        return hours;
    }

    private String[] getAllMinutes() {
        int startMinute = getStartTimeItem(Calendar.MINUTE);
        int endMinute = getEndTimeItem(Calendar.MINUTE);
        int numMinutes = Math.abs(endMinute - startMinute) + 1;
        if(numMinutes < 1) {
            numMinutes = 1;
        }

        String[] minutes = new String[numMinutes];
        int minute = startMinute;
        for(int i = 0; i < minutes.length; i++) {
            minutes[i] = String.valueOf(minute++);
        }

        return minutes;
    }

    private String[] getAllSeconds() {
        int startSecond = getStartTimeItem(Calendar.SECOND);
        int endSecond = getEndTimeItem(Calendar.SECOND);
        int numSeconds = Math.abs(endSecond - startSecond) + 1;
        if(numSeconds < 1) {
            numSeconds = 1;
        }

        String[] seconds = new String[numSeconds];
        int second = startSecond;
        for(int i = 0; i < seconds.length; i++) {
            seconds[i] = String.valueOf(second++);
        }

        return seconds;
    }

    public boolean isSingleDay() {
        if (getAllDays().length==1)
            return true;
        else
            return false;
    }

    public boolean isSingleMonth() {
        if (getAllMonths().length==1)
            return true;
        else
            return false;
    }

    /**
     * No absolute value here: months 3 to 5 give April, May and June by index. An end month before
     * the start month clamps to one entry.
     */
    private String[] getAllMonths() {
        int startMonth = getStartTimeItem(Calendar.MONTH);
        int endMonth = getEndTimeItem(Calendar.MONTH);
        int numMonths = endMonth - startMonth + 1;
        if(numMonths < 1) {
            numMonths = 1;
        }

        String[] months = new String[numMonths];
        int month = startMonth;
        for (int i = 0; i < months.length; i++) {
            months[i] = getMonthString(month);
            month++;
        }
        return months;
    }

    /**
     * Case-insensitive; any other text gives 0 (January). This is the inverse of getMonthString.
     */
    private int getMonthNumber(String month) {
        if (month.equalsIgnoreCase("January"))
            return 0;
        else if (month.equalsIgnoreCase("February"))
            return 1;
        else if (month.equalsIgnoreCase("March"))
            return 2;
        else if (month.equalsIgnoreCase("April"))
            return 3;
        else if (month.equalsIgnoreCase("May"))
            return 4;
        else if (month.equalsIgnoreCase("June"))
            return 5;
        else if (month.equalsIgnoreCase("July"))
            return 6;
        else if (month.equalsIgnoreCase("August"))
            return 7;
        else if (month.equalsIgnoreCase("September"))
            return 8;
        else if (month.equalsIgnoreCase("October"))
            return 9;
        else if (month.equalsIgnoreCase("November"))
            return 10;
        else if (month.equalsIgnoreCase("December"))
            return 11;
        else
            return 0;
    }

    /**
     * Calendar month index to English name; anything outside 0 to 11 gives "".
     */
    private String getMonthString(int month) {

        switch (month) {
        case 0: return "January";
        case 1: return "February";
        case 2: return "March";
        case 3: return "April";
        case 4: return "May";
        case 5: return "June";
        case 6: return "July";
        case 7: return "August";
        case 8: return "September";
        case 9: return "October";
        case 10: return "November";
            case 11: return "December";
        }
        return "";
    }

    /**
     * Returns entries of an insertion-ordered map whose key and value are the same text, so
     * duplicates collapse and order is kept. An unrecognised name gives an empty set.
     */
    public Set getListByName(String name) {
        LinkedHashMap itemMap = new LinkedHashMap();

        if(name.equalsIgnoreCase("storeChoices")) {
            Iterator iter = ApolloServiceLocator.getServiceLocator().getStoreRegistry().getAllRetrievalStores().iterator();
            while(iter.hasNext()) {
                // Each retrieval store is cast to FileStore, and its id serves as both key and
                // label.
                FileStore store = (FileStore) iter.next();
                itemMap.put(store.getId(), store.getId());
            }
        }
        else if(name.equalsIgnoreCase(RetrievalConstants.DATA_FRAME_LENGTHS)) {
            String[] items = RetrievalConstants.AVAILABLE_DATA_FRAME_LENGTHS;
            for(int i = 0; i < items.length; i++) {
                itemMap.put(items[i], items[i]);
            }
        }
        else if(name.equalsIgnoreCase("timeDurationUnits")) {
            String[] items = RetrievalConstants.AVAILABLE_DURATION_UNITS;
            for(int i = 0; i < items.length; i++) {
                itemMap.put(items[i], items[i]);
            }
        }
        else if(name.equalsIgnoreCase(RetrievalBean.ALL_YEARS)) {
            String[] items = getAllYears();
            for(int i = 0; i < items.length; i++) {
                itemMap.put(items[i], items[i]);
            }
        }
        else if(name.equalsIgnoreCase(RetrievalBean.ALL_MONTHS)) {
            String[] items = getAllMonths();
            for(int i = 0; i < items.length; i++) {
                itemMap.put(items[i], items[i]);
            }
        }
        else if(name.equalsIgnoreCase(RetrievalBean.ALL_DAYS)) {
            String[] items = getAllDays();
            for(int i = 0; i < items.length; i++) {
                itemMap.put(items[i], items[i]);
            }
        }
        return itemMap.entrySet();
    }

    public void setChosenStoreId(String id) {
        // The old id is read before the superclass updates it, so the comparison sees the change.
        String oldId = getChosenStoreId();
        super.setChosenStoreId(id);
        // Any change of store discards the whole selection, since channels and times belong to the
        // previous store.
        if(!oldId.equals(getChosenStoreId())) {
            clear();
        }
        // Runs after the possible clear(), so the fresh settings object also receives the id.
        m_retrievalSettings.setChosenStoreId(id);
    }


/********************************************************************************************************/
/********************************************************************************************************/
/**               Methods to support jsp tags                                                           */
/********************************************************************************************************/

    public Iterator getAvailableTimesList() {
    // One AvailableTimesList per selected channel, with one link per availability range.
    List list = new ArrayList();
    Iterator iter = getSelectedChannelInfo().iterator();
    while (iter.hasNext()) {
        StoreChannelInfo chanInfo = (StoreChannelInfo)iter.next();
        Object[] ranges = new Object[0];
        try {
            ranges = chanInfo.getDataAvailability().toArray();
        }
        catch (Exception e) {
            Log.error(this, 1, "Failed to retrieve data availability for channel: " +chanInfo.getChannelString());
            // A channel whose availability cannot be read is logged and left out entirely, not
            // listed with an empty range list.
            continue;
        }
        List timeLinks = new ArrayList();
        for (int i=0; i<ranges.length;i++) {
            AvailableTimeLink timeLink = new AvailableTimeLink((TimeRange)ranges[i]);
            timeLinks.add(timeLink);

        }
        // Each range element is cast to TimeRange above, so the availability collection must hold
        // only TimeRange objects.
        AvailableTimesList avalTimesList = new AvailableTimesList(chanInfo.getChannelString(),timeLinks);
        list.add(avalTimesList);
    }
    return list.iterator();
    }

    /**
     * A single summary row for the data type, linking to the data-type page.
     */
    public Iterator getDataTypeChoice() {
        CurrentChoicesItem dataType = new CurrentChoicesItem("Data Type: ",getDataType(),"chooseDataType.page","Change Data Type");
        List list = new ArrayList();
        list.add(dataType);
        return list.iterator();
    }



    /**
     * Wraps each escaped channel string, or the placeholder when none is selected, for display.
     */
    public Iterator getChannelSummaryList() {
        ArrayList list = new ArrayList();
        List channels = getChannelsDataSummary();
        Collections.sort(channels);
        Iterator iter = channels.iterator();
        while (iter.hasNext()) {
            NmxString channelString = new NmxString((String)iter.next());
            list.add(channelString);
        }
        return list.iterator();
    }

    // body page link for changing the channels
    public String getChannelsBodyPage() {
        return CHOOSE_CHANNELS_PAGE+".page";
    }

    // link label for the channels body page
    public String getChannelsLinkLabel() {
        return "Change Channels";
    }


    // body page link for choosing the columns
    public String getColumnsBodyPage() {
        return CHOOSE_COLUMNS_PAGE+".page";
    }
    // link label for the columns body page
    public String getColumnsLinkLabel() {
        return "Choose Columns";
    }

    // body page link for choosing the station info
    public String getStationInfoBodyPage() {
        return CHOOSE_STATION_PAGE+".page";
    }
    // link label for the station info body page
    public String getStationInfoLinkLabel() {
        return "Choose Station Info";
    }
    /**
     * State-of-health data links to the columns page, time-series types link to the format page,
     * and every other type gives no row.
     */
    public Iterator getDataFormatChoice() {
        ArrayList choices = new ArrayList();
        if (isStateOfHealth()) {
            String dataFmtStr = NONE_ITALIC_STR;
            if(getDataFormat() != null && getDataFormat().trim().length() > 0) {
            dataFmtStr = getDataFormat();
            }
            CurrentChoicesItem sohRow = new CurrentChoicesItem("Soh Data: ", dataFmtStr,CHOOSE_COLUMNS_PAGE + ".page","Change SOH Data");
            choices.add(sohRow);
        }
        else if (isTimeSeries() || isTimeSeriesByEvent()) {
            String dataFmtStr = NONE_ITALIC_STR;
            if(getDataFormat() != null && getDataFormat().trim().length() > 0) {
            dataFmtStr = getDataFormat();
            }
            CurrentChoicesItem fmtRow = new CurrentChoicesItem ("Data Format: ", dataFmtStr,CHOOSE_FORMAT_PAGE+".page","Change Format");
            choices.add(fmtRow);
        }
        return choices.iterator();
    }

    // rows showing the download time info, for all data types
    public Iterator getTimeChoices() {
        // Whole-store downloads show only a warning row. Other types show a start row and an end
        // row with the placeholder for unset values.
        List choices = new ArrayList();
        if (isStore()) {
            String warningSummary = "This may take a long time."+
            "\nNew data will be buffered outside the store and delivered to the store after.";
            CurrentChoicesItem storeWarning = new CurrentChoicesItem("Store Warning: ",warningSummary,null,"");
            choices.add(storeWarning);
        } else {
        String startTimeString = NONE_ITALIC_STR;
        long start = getStartTime();
        // getStartTime returns -1 when nothing is known, so the check against zero also covers
        // that case.
        if (start>0 && start!=Long.MAX_VALUE) {
            startTimeString = getStartTimeString();
        }
        // By event, the start gets the phase and pre-event seconds appended: phase P with 30 s
        // gives "<time> P-30sec". Without a start phase the row falls back to the placeholder.
        if (isTimeSeriesByEvent() && !startTimeString.equals(NONE_ITALIC_STR)){
            if (getStartEventPhase()!=null)
                startTimeString = startTimeString + " " + getStartEventPhase() + "-" + getPreEventTime()+"sec";
            else
                startTimeString = NONE_ITALIC_STR;
        }
        CurrentChoicesItem startTimeRow = new CurrentChoicesItem("Start Time: ",startTimeString,CHOOSE_TIME_PAGE+".page","Change Time");
        choices.add(startTimeRow);

        String endTimeString = NONE_ITALIC_STR;
        long end = getEndTime();
        if (end>0 && end!=Long.MIN_VALUE) {
            endTimeString = getEndTimeString();
        }
        if (isTimeSeriesByEvent() && !endTimeString.equals(NONE_ITALIC_STR)){
            if (getEndEventPhase()!=null)
                endTimeString = endTimeString + " " + getEndEventPhase() + "-" + getPostEventTime()+"sec";
            else
                endTimeString = NONE_ITALIC_STR;
        }
        // Only by-event downloads get a link on the end row, to the phase page; other end rows
        // carry no link.
        if (isTimeSeriesByEvent()) {
            CurrentChoicesItem phaseRow = new CurrentChoicesItem("End Time: ",endTimeString,CHOOSE_TIME_BY_EVENT_PAGE+".page","Change Time By Phase");
            choices.add(phaseRow);
        }else {
            CurrentChoicesItem endTimeRow = new CurrentChoicesItem("End Time: ",endTimeString,null,"");
            choices.add(endTimeRow);
        }
    }
    return choices.iterator();
    }
    /**
     * Rows appear only for time-series types whose format requires extra info. The destination is
     * HTML-escaped, and the frame-length row is added only for the sorted format.
     */
    public Iterator getExtraInfoChoices() {
        List choices = new ArrayList();
        if ((isTimeSeries() || isTimeSeriesByEvent()) && isRequireExtraInfo()) {
            String extraInfoString = NONE_ITALIC_STR;
            if(getFileDestination() != null && getFileDestination().trim().length() > 0)
            extraInfoString = escapeHtml(getFileDestination());
            CurrentChoicesItem extraInfoRow = new CurrentChoicesItem("File Destination: ", extraInfoString,CHOOSE_EXTRA_INFO_PAGE+".page","Change File Destination");
            choices.add(extraInfoRow);
            if (isFormatMiniSeedSorted()) {
            CurrentChoicesItem miniSeedSortedRow = new CurrentChoicesItem("Data Frame Length: ", getDataFrameLength(),CHOOSE_EXTRA_INFO_PAGE+".page","Change Data Frame Length");
            choices.add(miniSeedSortedRow);
            }
        }
        return choices.iterator();
    }
    /**
     * Network and station come first, then each selected channel as "channel: name", sorted and
     * escaped. Non-time-series types give an empty list.
     */
    public Iterator getStationInfoList() {
        ArrayList channelListNames = new ArrayList();
        if (isTimeSeries() || isTimeSeriesByEvent()) {
            String networkStr = "Network: "+NONE_ITALIC_STR;
            if(getNetwork() != null && getNetwork().trim().length() > 0) {
            networkStr = "Network: "+escapeHtml(getNetwork());
            }
            channelListNames.add (new NmxString(networkStr));
            String stationStr = "Station: "+NONE_ITALIC_STR;
            if (getStation()!=null  && getStation().trim().length()>0)
            stationStr = "Station: "+escapeHtml(getStation());
            channelListNames.add(new NmxString(stationStr));
            String noChannelStr = "No Channels Selected";
            if (getNumSelectedChannels() > 0) {
                NmxField[] channels =      getSelectedChannelsAsNmxField();
                Arrays.sort(channels);
                for(int i = 0; i < channels.length; i++) {
                String channelStr = escapeHtml(channels[i].toString()+": "+getChannelName(channels[i]));
                channelListNames.add (new NmxString(channelStr));
                }
            }
            else {
            channelListNames.add (new NmxString(noChannelStr));
            }
        }
        return channelListNames.iterator();
    }

    /**
     * A single row with an empty value, shown only for by-event downloads, linking to the event
     * page.
     */
    public Iterator getSelectedEventChoice() {
        ArrayList choices = new ArrayList();
        if (isTimeSeriesByEvent()) {
            CurrentChoicesItem selectedEventRow = new CurrentChoicesItem("Selected Event: ","",CHOOSE_EVENT_PAGE+".page","Change Event");
            choices.add(selectedEventRow);
        }
        return choices.iterator();
    }

    /**
     * Three fixed strings, independent of the bean's state.
     */
    public Iterator getTestStringsList() {
        List strings = new ArrayList();
        strings.add(new NmxString("The first item"));
        strings.add(new NmxString("The second item long%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%"));
        strings.add(new NmxString("item 3"));
        return strings.iterator();
    }



    /**
     * For by-event downloads, each event becomes one line of escaped label, zone-less time and
     * location with depth. A placeholder line is used when no event is selected.
     */
    public Iterator getSelectedEventList() {
        List events = new ArrayList();
        if (isTimeSeriesByEvent()) {
            Collection selectedEvents = getSelectedEvents();
            if (selectedEvents == null || selectedEvents.size()==0) {
                events.add(new NmxString("No Events Selected"));
            } else {
                Iterator iter = selectedEvents.iterator();
                while (iter.hasNext()) {
                    HypoCenter event = (HypoCenter)iter.next();
                    String eventStr = "";
                    if (event.getLabel()!=null)
                        eventStr = eventStr+ escapeHtml(event.getLabel())+ " ";
                    eventStr = eventStr + DateFormats.getISO8601NoZone().format(event.getTime());
                    eventStr = eventStr + event.getLocation().getDecimalDegreeDepthString(3,1);
                    // Magnitude is shown only when above zero, so the -1 set for a missing
                    // magnitude is left out.
                    if (event.getMagnitude()>0)
                        eventStr = eventStr + event.getMagnitude()+ "M";
                    events.add(new NmxString(eventStr));
                }
            }
        }
        return events.iterator();
    }

    /**
     * Null passes through. The five HTML-special characters are replaced, so "a<b" becomes
     * "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Escaped, sorted channel strings, or a one-item list holding the placeholder when none is
     * selected.
     */
    private List getChannelsDataSummary() {
    List list = new ArrayList();
        String[] channels = getSelectedChannels();
        if (channels.length==0) {
            list.add(NONE_ITALIC_STR);
        }
        for (int i = 0; i < channels.length; i++) {
            list.add(escapeHtml(channels[i]));
        }
        Collections.sort(list);
        return list;
    }

}
