/*
 * Holds one user's in-progress data playback request in a PlaybackSettings object and steers a
 * multi-page request wizard from it. Incoming request parameters go through private eSet wrappers
 * into the public setters, and any failure becomes an InvalidParameterException. The wrappers run
 * in a fixed order: type and format first, then channels, start, end or duration, and finally CSV
 * columns. Times are kept in nanoseconds and converted to and from milliseconds and ISO 8601
 * strings. A stored duration ties the end time to the start time. The state can be written back
 * out as hidden HTML inputs or as progress-page URL parameters, and getNextPage chooses the next
 * page from what is still unset. sendFile passes the settings and the NPStore to PlaybackManager.
 */
package ca.syberia.servlet.playback;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.seismic.EventListFactory;
import ca.syberia.apollo.seismic.HypoCenter;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.tokens.BandId;
import ca.syberia.store.NPStore;
import ca.syberia.util.DateFormats;
import ca.syberia.util.ProgressMonitor;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * The <code>PlaybackBean</code> class is the bean that stores an individual
 * user's current data playback specification.
 */
public class PlaybackBean {

	/**
	 * Nanoseconds per second, used to convert durations and truncate or round band times to whole
	 * seconds.
	 */
	private static final long NS_PER_S = 1000000000L;
	public static final String CHOOSE_DATATYPE_PAGE = "chooseDataType";
	public static final String CHOOSE_CHANNELS_PAGE = "chooseChannels";
	public static final String CHOOSE_TIME_PAGE = "chooseTime";
	public static final String CHOOSE_STATION_PAGE = "chooseStation";
	public static final String CHOOSE_FORMAT_PAGE = "chooseFormat";
	public static final String CHOOSE_EVENT_PAGE = "chooseByEvent";
	public static final String CHOOSE_TIME_BY_EVENT_PAGE = "chooseEventTime";
	public static final String CHOOSE_COLUMNS_PAGE = "chooseCsvColumns";
	public static final String CONFIRM_PAGE = "confirm";
	public static final String DOWNLOAD_PAGE = "download";

	/**
	 * A position in this array is the duration unit code held in m_durationUnits, and the switch
	 * cases in getDuration and getDurationInNanoseconds use these same positions, so reordering it
	 * changes every unit conversion. setDuration also matches the first letters d, h, m, s and n,
	 * which are all different.
	 */
	public static final String[] AVAILABLE_DURATION_UNITS =
		{ "Days", "Hours", "Minutes", "Seconds", "Nanoseconds" };
	/**
	 * Nanoseconds per millisecond; millisecond inputs are multiplied by it and nanosecond times
	 * are divided by it, which truncates.
	 */
	private static final long NS_PER_MS = 1000000L;

	/**
	 * processQuery reads these parameter names and getQueryMap writes them, so the hidden fields
	 * and progress URL built from the map come back as the same settings.
	 */
	private static final String CHANNELS_PARAM = "channels";
	private static final String DATA_FORMAT_PARAM = "dataFormat";
	private static final String DATA_TYPE_PARAM = "dataType";
	private static final String DURATION_PARAM = "duration";
	private static final String NETWORK_PARAM = "network";
	private static final String STATION_PARAM = "station";
	private static final String CHANNELNAME_PARAM = "channelName";
	private static final String COLUMN_PARAM = "selectedColumn";
	
	/**
	 * Start time may arrive in three forms; processQuery takes millis first, then nanos, then the
	 * time string, and ignores the rest.
	 */
	private static final String START_MILLIS_PARAM = "startMillis";
	private static final String START_NANOS_PARAM = "startNanos";
	private static final String START_TIME_PARAM = "startTime";
	
	private static final String END_MILLIS_PARAM = "endMillis";
	private static final String END_NANOS_PARAM = "endNanos";
	private static final String END_TIME_PARAM = "endTime";
	/**
	 * Passed as the progress parameter in getProgressURL.
	 */
	public static final String MONITOR_ATTRIBUTE = "downloadProgress";
    public static final String EVENT_LIST_FILE_TYPE_PARAM = "eventFileType";
    /**
     * The value of this parameter is an event index; processEvents appends that index to each of
     * the four names below to find the event's fields, for example eventLabel3 and eventTime3 for
     * index 3.
     */
    public static final String EVENT_CHECKBOX = "eventChecked";
	public static final String EVENT_LABEL = "eventLabel";
	public static final String EVENT_TIME = "eventTime";
	public static final String EVENT_LOCATION = "eventLocation";
	public static final String EVENT_MAGNITUDE = "eventMagnitude";
	
	
	/**
	 * Holds all request state; clear() swaps in a fresh instance rather than emptying this one.
	 */
	private PlaybackSettings m_playbackSettings = new PlaybackSettings();
	/**
	 * Long.MIN_VALUE means no duration has been given; setDuration() checks for it before moving
	 * the end time.
	 */
	private long m_durationInNanoseconds = Long.MIN_VALUE;
	/**
	 * Index into AVAILABLE_DURATION_UNITS; 3 is "Seconds".
	 */
	private int m_durationUnits = 3; // seconds is default
	/**
	 * Cached GMT calendar that getStartCalendar resynchronises to the start time before the year,
	 * month, day, hour, minute and second getters read it.
	 */
	private Calendar m_startCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

	private boolean m_confirmed = false;
	private String[] m_availableColumns;
	/**
	 * Column id to label map, filled only by getAvailableColumns; getLabelForColumn needs that
	 * call first.
	 */
	private HashMap m_labelMap;
	/**
	 * Events parsed from an uploaded file; cleared by clear() and when getNextPage consumes a
	 * confirmation.
	 */
	private Collection m_availableEvents;
	/**
	 * Set when the by-event flow finds no data for the chosen phases or times, and cleared by
	 * clear() or clearMessage().
	 */
	private String m_message;

/**
 * Creates a new <code>PlaybackBean</code>
 */
	public PlaybackBean() {
	// all initialization done at creation of member data
	}

/**
 * Creates and initializes new <code>PlaybackBean</code>
 * @param aRequest the HttpRequest to process
 */
	public PlaybackBean( HttpServletRequest aRequest ) {
		// processQuery can throw InvalidParameterException, which is unchecked, so a bad parameter
		// fails construction.
		this();

		// Parse query string parameters
		processQuery( aRequest );
	}
	
/**
 * @return true if the NPStore has initialized correctly and is ready to be used.
 */
	public boolean isReady() {
		// Reports the state of the shared NPStore singleton, not anything held by this bean.
		return NPStore.instance().isReady();
	}
	
/**
 * @return true if the NPStore reindexing is in progress.
 */
	public boolean isStoreReindexing() {
		return NPStore.instance().isReindexInProgress();
	}

/**
 * Parses query string parameters from the supplied request.
 * @param aRequest the HttpRequest to process
 */
	private void processQuery( HttpServletRequest aRequest ) {
		// get Query Strings
		String[] channelsParamValue = aRequest.getParameterValues( CHANNELS_PARAM );
		// All parameters are read before any setter runs, so the setting order below can be chosen
		// freely.
		String dataFormatParamValue = aRequest.getParameter( DATA_FORMAT_PARAM );
		String dataTypeParamValue = aRequest.getParameter( DATA_TYPE_PARAM );
		String durationParamValue = aRequest.getParameter( DURATION_PARAM );
		String networkParamValue = aRequest.getParameter( NETWORK_PARAM );
		String stationParamValue = aRequest.getParameter( STATION_PARAM );
		
		String startMillisParamValue = aRequest.getParameter( START_MILLIS_PARAM );
		String startNanosParamValue = aRequest.getParameter( START_NANOS_PARAM );
		String startTimeParamValue = aRequest.getParameter( START_TIME_PARAM );
		
		String endMillisParamValue = aRequest.getParameter( END_MILLIS_PARAM );
		String endNanosParamValue = aRequest.getParameter( END_NANOS_PARAM );
		String endTimeParamValue = aRequest.getParameter( END_TIME_PARAM );
		
		
		String[] columnsParamValue = aRequest.getParameterValues( COLUMN_PARAM );
		String[] channelNameValues = aRequest.getParameterValues( CHANNELNAME_PARAM );

		// set this object's member data from Query Params
		eSetDataType( dataTypeParamValue );
		// The data type and format are set before the columns step at the end, which depends on
		// both. Missing type, format, network or station parameters are passed on as null, whereas
		// channels and columns are only replaced when present.
		eSetDataFormat( dataFormatParamValue );
		eSetSelectedChannels( channelsParamValue );
		eSetNetwork( networkParamValue );
		eSetStation( stationParamValue );

		// Each channelName value has the form channel|name and is split at the first '|'; for
		// "A|B" channel A gets name B. Values without '|' are skipped.
		if(channelNameValues != null) {
			for( int i = 0; i < channelNameValues.length; i++ ) {
				int delimIndex = channelNameValues[i].indexOf("|");
				if(delimIndex >= 0)
					setChannelName(channelNameValues[i].substring(0,delimIndex),
							channelNameValues[i].substring(delimIndex+1));
			}
		}
		
		// At most one start form is applied. Setting the start also reapplies any stored duration
		// to the end time.
		if(startMillisParamValue != null) {
			eSetStartMillis(startMillisParamValue);
		} else if(startNanosParamValue != null) {
			eSetStartNanos(startNanosParamValue);
		} else if(startTimeParamValue != null) {
			eSetStartTimeString(startTimeParamValue);
		}
		
		// note endtime is set after starttime so that if both duration and endtime
		// are specified, setting the starttime doesn't overwrite the endtime
		if(endMillisParamValue != null) {
			eSetEndMillis(endMillisParamValue);	
		} else if(endNanosParamValue != null) {
			eSetEndNanos(endNanosParamValue);
		} else if(endTimeParamValue != null) {
			eSetEndTimeString(endTimeParamValue);
		} else if(durationParamValue != null) {
			eSetDuration( durationParamValue );
		}
		
		// Columns are taken only for state-of-health requests in user CSV format, so the type and
		// format must already be set from this same request.
		if(getPlaybackSettings().isStateOfHealth()
			&& getPlaybackSettings().isFormatUserCSV())
			eSetSelectedColumns(columnsParamValue);
	}

/**
 * Returns a Map representing the current query state.
 * @return a Map of query parameter names to values representing the query.
 */
	public Map getQueryMap() {
		// Builds a map of parameter name to value, where multi-valued entries are Lists.
		// processQuery can read it back once it has been written out by getHiddenHTMLValues or
		// getProgressURL.
		Map queryMap = new HashMap();
		queryMap.put( DATA_TYPE_PARAM, getDataType() );
		String[] selectedChannels = getSelectedChannels();
		addToQueryMap( queryMap, CHANNELS_PARAM, selectedChannels );
		queryMap.put( DATA_FORMAT_PARAM, getDataFormat() );
		queryMap.put( DATA_TYPE_PARAM, getDataType() );
		queryMap.put( NETWORK_PARAM, getNetwork() );
		queryMap.put( STATION_PARAM, getStation() );
		
		// save nanoseconds in milliseconds value (truncated!)
		queryMap.put( START_MILLIS_PARAM, Long.toString(getStartTimeMillis()) );
		queryMap.put( END_MILLIS_PARAM, Long.toString(getEndTimeMillis()) );
		
		
		// Rebuilds channel|name pairs in the format processQuery splits, using the default name
		// when no explicit one is stored.
		Collection channelNameParams = new ArrayList(selectedChannels.length);
		for( int i = 0; i < selectedChannels.length; i++ ) {
			channelNameParams.add(
				new StringBuffer().append(selectedChannels[i]).append("|").
					append(getChannelName(selectedChannels[i])).toString());
		}
		queryMap.put( CHANNELNAME_PARAM, channelNameParams);
		// An empty column selection still yields an empty List under this key.
		addToQueryMap( queryMap, COLUMN_PARAM, getSelectedColumns() );
		return queryMap;
	}

	/**
	 * Null arrays are left out of the map entirely; other arrays are stored as Lists so that
	 * callers expand them into repeated parameters.
	 */
	private void addToQueryMap(Map queryMap, String param, String[] values) {
		if( values != null )
			queryMap.put( param, Arrays.asList( values) );
	}
	
	public String getNamesAdjustedForSize() {
	    return getPlaybackSettings().getNamesAdjustedForSize();
	}
	
/**
 * Returns as a single string formatted as HTML hidden variables
 * a mapping of query parameters and values representing the current
 * settings.
 * @return HTML hidden variables expressing the current query
 */
	public String getHiddenHTMLValues() {
		// One hidden input per scalar entry and one per element of a List entry, all under the
		// same name, so getParameterValues reads them back as an array. Key order follows the
		// HashMap and is unspecified.
		StringBuffer result = new StringBuffer();
		Map queryMap = getQueryMap();
		Iterator it = queryMap.keySet().iterator();
		while( it.hasNext() ) {
			String key = (String)it.next();
			appendHiddenHTMLValue( result, key, queryMap.get( key ) );
		}
		return result.toString();
	}

	/**
	 * Collection elements are turned into Strings before the recursive call, so that call always
	 * takes the scalar branch. A null value is written as the text "null", which
	 * setSelectedChannels and setSelectedColumns skip when it is posted back.
	 */
	private void appendHiddenHTMLValue( StringBuffer result, String name, Object value ) {
		if( value instanceof Collection ) {
			Iterator it = ((Collection)value).iterator();
			while( it.hasNext() )
				appendHiddenHTMLValue( result, name, it.next().toString() );
		} else
			result.append( "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escapeHtml( String.valueOf( value ) ) + "\">\n" );
	}

	// escapes characters that would break out of an HTML attribute value
	private static String escapeHtml( String s ) {
		// For example the value a"b<c is written as a&quot;b&lt;c.
		StringBuffer out = new StringBuffer( s.length() );
		for( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			switch( c ) {
				case '&' : out.append( "&amp;" ); break;
				case '<' : out.append( "&lt;" ); break;
				case '>' : out.append( "&gt;" ); break;
				case '"' : out.append( "&quot;" ); break;
				case '\'' : out.append( "&#39;" ); break;
				default : out.append( c );
			}
		}
		return out.toString();
	}

	/**
	 * Each eSet wrapper passes its value to the matching setter and turns any exception into an
	 * InvalidParameterException carrying the offending value; the original exception is not kept
	 * as the cause. A null column array leaves the current columns unchanged.
	 */
	private void eSetSelectedColumns( String[] columns ) throws InvalidParameterException {
		try {
			if( columns != null )
				setSelectedColumns( columns );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid Columns Parameter." );
		}
	}
	
	private void eSetStation( String stationParamValue ) throws InvalidParameterException {
		try {
			setStation( stationParamValue );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid Station Parameter: " + stationParamValue );
		}
	}

	private void eSetNetwork( String networkParamValue ) throws InvalidParameterException {
		try {
			setNetwork( networkParamValue );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid Network Parameter: " + networkParamValue );
		}
	}

	/**
	 * Parse failures in setDuration, such as a non-numeric count, end up here.
	 */
	private void eSetDuration( String durationParamValue ) throws InvalidParameterException {
		try {
			setDuration( durationParamValue );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid Duration Parameter:o " + durationParamValue );
		}
	}

	private void eSetDataFormat( String dataFormatParamValue ) throws InvalidParameterException {
		try {
			setDataFormat( dataFormatParamValue );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid Data Format Parameter: " + dataFormatParamValue );
		}
	}

	/**
	 * A null channel array keeps the current selection rather than clearing it.
	 */
	private void eSetSelectedChannels( String[] channelsParamValue ) throws InvalidParameterException {
		try {
		    if( channelsParamValue != null )
		        setSelectedChannels( channelsParamValue );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid Channels Parameter: " + Arrays.toString( channelsParamValue ) );
		}
	}

	private void eSetDataType( String dataTypeParamValue ) throws InvalidParameterException {
		try {
			setDataType( dataTypeParamValue );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid Data Type Parameter: " + dataTypeParamValue );
		}
	}
	
	private void eSetStartMillis( String millis ) throws InvalidParameterException {
		try {
			setStartMillis(  millis );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid Start Millis Parameter: " + millis );
		}
	}	
	
	private void eSetStartNanos( String nanos ) throws InvalidParameterException {
		try {
			setStartNanos(  nanos );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid Start Nanos Parameter: " + nanos );
		}
	}
	
	private void eSetStartTimeString( String timeString ) throws InvalidParameterException {
		try {
			setStartTimeString(  timeString );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid Start Time Parameter: " + timeString );
		}
	}
	
	private void eSetEndMillis( String millis ) throws InvalidParameterException {
		try {
			setEndMillis(  millis );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid End Millis Parameter: " + millis );
		}
	}	
	
	private void eSetEndNanos( String nanos ) throws InvalidParameterException {
		try {
			setEndNanos(  nanos );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid End Nanos Parameter: " + nanos );
		}
	}
	
	private void eSetEndTimeString( String timeString ) throws InvalidParameterException {
		try {
			setEndTimeString(  timeString );
		} catch ( Exception e ) {
			throw new InvalidParameterException( "Invalid End Time Parameter: " + timeString );
		}
	}
	
/**
 * Clears the current specification.
 */
	public void clear() {
		// Resets the wizard to its first page. m_durationInNanoseconds, m_durationUnits and the
		// cached calendar are left as they are.
		m_confirmed = false;
		m_playbackSettings = new PlaybackSettings();

		m_availableEvents = null;
		m_availableColumns = null;
		m_labelMap = null;
		
		clearMessage();
	}

/**
 * Returns the current settings.
 * @return the current PlaybackSettings
 */
	public PlaybackSettings getPlaybackSettings() {
		return m_playbackSettings;
	}

/**
 * Create a BandInfo item for the specified BandId
 * @param bandId the BandId
 * @return the BandInfo object representing the information about the band
 */
	public BandInfo getAvailableBandInfo( BandId bandId ) {
		// Returns null only for a null id; otherwise it always creates a new BandInfo.
		if ( bandId != null ) {
			return new BandInfo( bandId );
		} else
			return null;
	}

/**
 * Returns available time series Bands as unique BandInfo objects
 * @return a List of BandInfo objects for each time series channel-source pair currently available in the NPStore
 */
	public List getAvailableTsBandInfo() {
		// A null band list from the store gives an empty list. Otherwise the ids are sorted and
		// only time-series bands are kept; the capacity of 3 is just a starting size.
		List bandIds = NPStore.instance().getBandIds();
		if ( bandIds == null )
			return new ArrayList( 0 );
		List result = new ArrayList(3); 
		Collections.sort( bandIds );		
		Iterator it = bandIds.iterator();		
		while ( it.hasNext() ) {
			BandId bandId = (BandId) it.next();
			if (bandId.isTimeSeries()) {
				BandInfo info = getAvailableBandInfo( bandId );
				result.add( info );
			}
		}
		return result;
	}
/**
 * Returns the currently selected time series bands
 * @return a List of BandInfo objects for each selected time series channel
 */
	public List getSelectedBandInfo() {
		// The selected set is copied into a list so that it can be sorted, and each channel string
		// is turned back into a BandId.
		List selectedChannels = new ArrayList(getPlaybackSettings().getSelectedChannels());
		Collections.sort( selectedChannels );
		List result = new ArrayList( selectedChannels.size() );
		Iterator it = selectedChannels.iterator();
		while ( it.hasNext() ) {
			BandInfo info = getAvailableBandInfo( new BandId( it.next().toString() ) );
			if(info != null)
				result.add( info );
		}
		return result;
	}

	public boolean containsChannel(String c) {
		return getPlaybackSettings().containsChannel(c);
	}

	public Map getChannelNames() {
		return getPlaybackSettings().getChannelNames();
	}
	
	public String getChannelName(String channel) {
		// Uses the explicit name if one was stored, otherwise the settings' default name for that
		// channel.
		String name = (String)getChannelNames().get(channel);
		if(name == null)
			name = getPlaybackSettings().getDefaultNameForChannel(channel);

		return name;
	}

	public String getDataFormat() {
		return getPlaybackSettings().getDataFormatString();
	}

	public String getDataType() {
		return getPlaybackSettings().getDataType();
	}

	public String[][] getAvailableDataTypes() {
		// Each row is {type id, display label}; the id is what comes back as the dataType
		// parameter. The "Store" row appears only when the licence enables that feature, so the
		// array has 6 rows instead of 5.
		if ( MissionControl.instance().getLicence().isFeatureEnabled("http://nmx.ca/05/features/playback/store")) {
			String[][] result = new String[6][2];
			result[0][0] = "TimeSeries";
			result[1][0] = "TimeSeriesByEvent";
			result[2][0] = "StateOfHealth";
			result[3][0] = "SystemLogs";
			result[4][0] = "Store";
			result[5][0] = "SystemConfiguration";

			result[0][1] = "Time Series";
			result[1][1] = "Time Series By Event";
			result[2][1] = "State Of Health";
			result[3][1] = "System Logs";
			result[4][1] = "All Data in Store";
			result[5][1] = "System Configuration";
			return result;
		} else {
			String[][] result = new String[5][2];
			result[0][0] = "TimeSeries";
			result[1][0] = "TimeSeriesByEvent";
			result[2][0] = "StateOfHealth";
			result[3][0] = "SystemLogs";
			result[4][0] = "SystemConfiguration";

			result[0][1] = "Time Series";
			result[1][1] = "Time Series By Event";
			result[2][1] = "State Of Health";
			result[3][1] = "System Logs";
			result[4][1] = "System Configuration";
			return result;
		}
	}

	public String[] getAvailableFormats() {
		// Only time-series types offer file formats; for any other type this returns null, not an
		// empty array.
		if (isTimeSeries() || isTimeSeriesByEvent()){
			String[] result = new String[3];
			result[0] = "MiniSEED";
			result[1] = "Seisan";
			result[2] = "ASCII";
			return result;
		} else {
			return null;
		}
	}

	public boolean isMiniSeed() {
		return getPlaybackSettings().isFormatMiniSeed();
	}

	public boolean isAscii() {
		return getPlaybackSettings().isFormatAscii();
	}

	public String getDefaultFileName() {
		return getPlaybackSettings().getDefaultFileName();
	}

	public String getDuration() {
		// For nanosecond units the raw end minus start is returned. Other units go through whole
		// seconds and integer division, so a 90-minute span shown in Hours gives 5400 / 3600 = 1.
		if ( m_durationUnits == 4 )
			return String.valueOf( getEndTime() - getStartTime() );
		return String.valueOf( getDuration( getDurationInSeconds(), m_durationUnits ) );
	}

	private long getDuration( long durationInSeconds, int durationUnits ) {
		// Unit codes 0 to 3 divide whole seconds down; code 4 is handled by the caller, and any
		// other code yields 1.
		switch ( durationUnits ) {
			case 0 : return durationInSeconds / 86400 ; // day
			case 1 : return durationInSeconds / 3600 ; // hour
			case 2 : return durationInSeconds / 60 ; // minute
			case 3 : return durationInSeconds ; // seconds
			default : return 1;
		}
	}

	private long getDurationInNanoseconds( long duration, int durationUnits ) {
		// Multiplies the count up to nanoseconds; for example 2 days is 2 * 86400 * NS_PER_S =
		// 172800000000000. Counts above about 106751 days overflow a long without any error.
		switch ( durationUnits ) {
			case 0 : return (duration * 86400) * NS_PER_S; // day
			case 1 : return (duration * 3600) * NS_PER_S; // hour
			case 2 : return (duration * 60) *NS_PER_S; // minute
			case 3 : return duration * NS_PER_S; // seconds
			case 4 : return duration; // nanoseconds
			default : return 1;
		}
	}
	public long getDurationInSeconds() {
		// Truncates toward zero, so any sub-second remainder is dropped.
		return (getEndTime() - getStartTime()) / NS_PER_S;
	}

	public String getDurationUnits() {
		return AVAILABLE_DURATION_UNITS[m_durationUnits];
	}

	public long getEndTime() {
		return getPlaybackSettings().getEndTime();
	}
	
	public long getEndTimeMillis() {
		// Integer division, so the sub-millisecond part is lost.
		return getEndTime()/NS_PER_MS;
	}

	public String getNetwork() {
		return getPlaybackSettings().getNetworkName();
	}

	public int getNumSelectedChannels() {
		return getPlaybackSettings().getNumSelectedChannels();
	}

	public int getNumAvailableTsChannels() {
		List availableTsBandInfo = getAvailableTsBandInfo();
		if (availableTsBandInfo == null)
			return 0;
		else
			return availableTsBandInfo.size();
	}

	public String[] getSelectedChannels() {
		Set channels = getPlaybackSettings().getSelectedChannels();
		// Copies the set into an array in the set's iteration order.
		String[] result = new String[channels.size()];
		int i = 0;
		Iterator it = channels.iterator();
		while ( it.hasNext() ) {
			result[i] = (String) it.next();
			i++;
		}
		
		return result;
	}

	public void setSelectedChannels( String[] channels ) {
		// Replaces the whole selection. Entries that are null, the text "null" or at most one
		// character long are skipped. An entry containing a comma or space is split on commas and
		// whitespace, so " A, B" becomes A and B.
		getPlaybackSettings().removeChannels();
		for ( int i = 0; i < channels.length; i++ ) {
			if ( channels[i] != null && !channels[i].equals("null") && channels[i].length()>1) {
				String channel = channels[i].trim();
				if(channel.indexOf(",") > -1 || channel.indexOf(" ") > -1) {
					StringTokenizer tokenizer = new StringTokenizer(channel, ", \t\n\r\f");
					while(tokenizer.hasMoreTokens())
						getPlaybackSettings().addChannel(tokenizer.nextToken());
				} else {
					getPlaybackSettings().addChannel( channel );	
				}
			}
		}
	}

	public String[] getAvailableColumns() {
		// Built once from the store's channel metadata and reused until clear(); the label map is
		// filled in the same pass so that the two stay aligned.
		if(m_availableColumns == null) {
			m_labelMap = new HashMap();
			Collection channels = NPStore.instance().getMetaManager().getChannels();
			String[] result = new String[channels.size()];
			int i = 0;
			Iterator it = channels.iterator();
			while ( it.hasNext() ) {
				result[i] = it.next().toString();
				m_labelMap.put(result[i], NPStore.instance().getMetaManager().getLabelForChannel(result[i]));
				i++;
			}
			m_availableColumns = result;
		}
		return m_availableColumns;
	}

	public String getLabelForColumn(String column) {
		// Throws NullPointerException if getAvailableColumns has not been called since creation or
		// clear().
		return (String)m_labelMap.get(column);
	}
	
	public String[] getSelectedColumns() {
		Collection columns = getPlaybackSettings().getColumns();
		// A null column collection is reported as an empty array.
		if(columns == null)
			return new String[0];
		String[] result = new String[columns.size()];
		int i = 0;
		Iterator it = columns.iterator();
		while ( it.hasNext() ) {
			result[i] = it.next().toString();
			i++;
		}
		
		return result;
	}

	public void setSelectedColumns( String[] columns ) {
		// Uses the same rules as setSelectedChannels: it replaces all columns, skips null, "null"
		// and one-character entries, and splits on commas and whitespace.
		getPlaybackSettings().clearColumns();
		for ( int i = 0; i < columns.length; i++ ) {
			if ( columns[i] != null && !columns[i].equals("null") && columns[i].length()>1) {
				String column = columns[i].trim();
				if(column.indexOf(",") > -1 || column.indexOf(" ") > -1) {
					StringTokenizer tokenizer = new StringTokenizer(column, ", \t\n\r\f");
					while(tokenizer.hasMoreTokens())
						getPlaybackSettings().addColumn(tokenizer.nextToken());
				} else {
					getPlaybackSettings().addColumn( column );	
				}
			}
		}
	}

	public void processEvents(HttpServletRequest request) {
	    // Earlier events are removed first, so a request without a checked event leaves none
	    // selected. Only one event is taken, the one whose index the checkbox carries, and a
	    // non-numeric index throws NumberFormatException.
	    getPlaybackSettings().removeEvents();
		String indexString = request.getParameter(EVENT_CHECKBOX);
		if(indexString == null)
			return;
		int index = Integer.parseInt(indexString);
		String label = request.getParameter(new StringBuffer().append(EVENT_LABEL).append(index).toString());
		long time = parseTime(request.getParameter(new StringBuffer().append(EVENT_TIME).append(index).toString()));
		EarthLocation location = parseLocation(request.getParameter(new StringBuffer().append(EVENT_LOCATION).append(index).toString()));
		float magnitude = parseMagnitude(request.getParameter(new StringBuffer().append(EVENT_MAGNITUDE).append(index).toString()));
		
		// The event is added only if both its time and its location parsed. A missing magnitude
		// becomes -1, but malformed magnitude text throws from parseFloat.
		if(time > Long.MIN_VALUE && location != null) {
			HypoCenter event = new HypoCenter(label, time, location, magnitude);
			getPlaybackSettings().addEvent(event);
		}
	}
	
	public int getTimeStringWidth() {
		// The pattern's character count is used as the width of a formatted time field.
		return DateFormats.getISO8601NoZone().getPattern().length();
	}
	
	public String getTimeString(HypoCenter event) {
		return DateFormats.getISO8601NoZone().format(event.getTime());
	}
	
	private long parseTime(String timeString) {
		// Long.MIN_VALUE is the failure marker that processEvents checks; a successful parse gives
		// milliseconds.
		long time = Long.MIN_VALUE;

		if( timeString != null) {
			try {
				time = DateFormats.getISO8601NoZone().parseToMillis(timeString);
			} catch(ParseException ignored) {
				// stay as MIN_VALUE
			}
		}
		
		return time;
	}
	
	private EarthLocation parseLocation (String locationString) {
		EarthLocation location = null;
		try {
			// A null string or a parse failure both give a null location, which makes
			// processEvents skip the event.
			location = (locationString == null)? null: EarthLocation.parseLocation(locationString, 1);
		} catch ( ParseException pe) {
			// stay null
		}
		return location;
	}
	
	private float parseMagnitude (String magString) {
		// Absent magnitude yields -1; non-numeric text throws NumberFormatException.
		return (magString == null) ? -1 : Float.parseFloat(magString);
	}

	public Collection getSelectedEvents() {
		return getPlaybackSettings().getEvents();
	}	

	public Collection getAvailablePhases() {
		return getPlaybackSettings().getAvailablePhases();
	}
	
	public String getStartEventPhase() {
		return getPlaybackSettings().getStartEventPhase();
	}
	
	public void setStartEventPhase(String phase) {
	    getPlaybackSettings().setStartEventPhase(phase);
	}

	public String getEndEventPhase() {
		// With no end phase stored, the start phase is used for both ends.
		String endEventPhase = getPlaybackSettings().getEndEventPhase();
	    if(endEventPhase == null)
			return getStartEventPhase();
		else
		    return endEventPhase;
	}
	
	public void setEndEventPhase(String phase) {
	    // "none" stores null, which makes getEndEventPhase fall back to the start phase.
	    if(phase.equals("none"))
	        getPlaybackSettings().setEndEventPhase(null);
	    else
	        getPlaybackSettings().setEndEventPhase(phase);
	}
	
	public String getPreEventTime() {
		return String.valueOf(getPlaybackSettings().getPreEventTime());
	}
	
	public void setPreEventTime(String seconds) {
		// Negative or unparsable input leaves the stored pre-event time unchanged.
		int s = -1;
		s = parseSeconds(seconds);
		if (s > -1)
			getPlaybackSettings().setPreEventTime(s);
	}
	
	private int parseSeconds(String seconds) {
		// Accepts plain integers, a trailing s and a trailing sec in any case: "30", "30S" and
		// "30sec" all give 30. Other forms such as "30 s" give -1.
		int s = -1;
		try {
			s = Integer.parseInt(seconds);
		} catch(NumberFormatException e) {
		    try {
		    if (seconds.toLowerCase().endsWith("s")) {
			    s = Integer.parseInt(seconds.substring(0,seconds.length()-1));
		    } else if(seconds.toLowerCase().endsWith("sec")) {
		        s = Integer.parseInt(seconds.substring(0,seconds.length()-3));
		    }
		    } catch(NumberFormatException e2) {
		        s = -1;
		    }
		}
		return s;
	}
	
	public String getPostEventTime() {
		return String.valueOf(getPlaybackSettings().getPostEventTime());
	}
	
	public void setPostEventTime(String seconds) {		
		int s = parseSeconds(seconds);
		
		if (s > -1)
			getPlaybackSettings().setPostEventTime(s);
	}

	public long getOldestAvailableTimeForSelected() {
		// Takes the earliest start across the selected bands in nanoseconds, cuts it to the whole
		// second and returns milliseconds; 1500000000 ns becomes 1000 ms. With no selected bands
		// the Long.MAX_VALUE marker is returned as is.
		long result = Long.MAX_VALUE;
		Iterator it = getSelectedBandInfo().iterator();
		while(it.hasNext()) {
			result = Math.min(result, ((BandInfo)it.next()).getOverallTime().getStart());
		}
		if(result < Long.MAX_VALUE)
			// truncate to the second and return milliseconds
			return 1000*(result/NS_PER_S);
		else
			return result;
	}
	
	public long getMostRecentAvailableTimeForSelected() {
		// Takes the latest end across the selected bands in nanoseconds, rounds it up to the next
		// second and returns milliseconds; 1500000000 ns becomes 2000 ms. With no selected bands
		// the Long.MIN_VALUE marker is returned.
		long result = Long.MIN_VALUE;
		Iterator it = getSelectedBandInfo().iterator();
		while(it.hasNext())
			result = Math.max(result, ((BandInfo)it.next()).getOverallTime().getEnd());
		if(result > Long.MIN_VALUE)
			// round up to the next second and return milliseconds
			return 1000*(long)Math.ceil(result/(1.0*NS_PER_S));
		else
			return result;
	}
	
	public Date getStartDate() {
		return getPlaybackSettings().getStartDate();
	}

	public long getStartTime() {
		return getPlaybackSettings().getStartTime();
	}

	public long getStartTimeMillis() {
		return getStartTime()/NS_PER_MS;
	}
	
	public String getStation() {
		return getPlaybackSettings().getStationName();
	}

	public boolean isChannelChosen() {
		return getPlaybackSettings().isChannelChosen();
	}

	public boolean isFormatChosen() {
		return getPlaybackSettings().isFormatChosen();
	}

	public boolean isInfoSet() {
		return getPlaybackSettings().isInfoSet();
	}

	public boolean isTimeChosen() {
		return getPlaybackSettings().isTimeChosen();
	}

	public void removeChannel( String c ) {
		getPlaybackSettings().removeChannel( c );
	}

	public void removeChannels() {
		getPlaybackSettings().removeChannels();
	}

	public void setChannelNames( Map aMap ) {
		getPlaybackSettings().setChannelNames( aMap );
	}
	
	private void setChannelName(String channel, String channelName) {
		getPlaybackSettings().setChannelName(channel, channelName);
	}

	public String processChannelNames(HttpServletRequest request) {
		// Each selected channel's new name is read from a request parameter named by the channel
		// id itself. Channels without such a parameter keep their name.
		String[] channels = getSelectedChannels();
		for(int i = 0; i < channels.length; i++) {
			String channelName = request.getParameter(channels[i]);
			if(channelName != null)
				setChannelName(channels[i], channelName);
		}
		return getNextPage();
	}
	
	public void setDataFormat( String s ) {
		getPlaybackSettings().setDataFormatString( s );
	}

	public void setDataType( String s ) {
		getPlaybackSettings().setDataType( s );
	}

	/**
	 * Accepts forms like "10_minutes", "10 minutes" or "10m". Without "_" or a space, the number
	 * ends at the earliest occurrence of the first letter of any unit name (d, h, m, s, n).
	 * For example "5h" finds 'h' at index 1, reads 5 hours and stores 5 * 3600 * NS_PER_S =
	 * 18000000000000 ns. A delimiter at index 0 means there is no number, so the value is ignored.
	 */
	public void setDuration( String value ) {
		// Null or empty input changes nothing.
		if ( value != null )
			if ( value.length() > 0 ) {
				String trimmedValue = value.trim().toLowerCase();
				
				/* Find either underscore or space between duration and units,
				 * otherwise look for first character of available units:
				 */
				int delimiter = trimmedValue.indexOf("_"); // get delim
				int delimiterOffset = 1;
				// A delimiter below 1 means none was found or it sits at index 0 with no number
				// before it, so the next form is tried.
				if(delimiter < 1) {
					delimiter = trimmedValue.indexOf(" "); // backup space
					if(delimiter < 1) {
						for(int i = 0; i < AVAILABLE_DURATION_UNITS.length; i++) {
							int unitIndex = trimmedValue.indexOf(AVAILABLE_DURATION_UNITS[i].toLowerCase().charAt(0));
							// Keeps the earliest unit letter after index 0; "10m" gives 2, and for
							// "10 minutes" this loop is not reached because the space at index 2
							// is used.
							if(unitIndex > 0 && (delimiter < 1 || unitIndex < delimiter))
								delimiter = unitIndex;
						}
						if(delimiter < 1)
							return;
						// With a letter as the delimiter, the unit text starts at the letter
						// itself rather than after it.
						delimiterOffset = 0;
					}						
				}
				// Units are stored before the number is parsed, so a non-numeric count still
				// changes the displayed units before the exception.
				setDurationUnits( trimmedValue.substring(delimiter+delimiterOffset) );
				long duration = Long.parseLong( trimmedValue.substring(0, delimiter).trim() );
				// For example "10_minutes" gives units 2 and 10 * 60 * NS_PER_S = 600000000000 ns.
				m_durationInNanoseconds = getDurationInNanoseconds( duration, m_durationUnits );
				setDuration();
			}
	}
	private void setDuration() {
		// Keeps the end time equal to start plus duration. It is called again from
		// setStartNanoseconds, so moving the start also moves the end once a duration has been
		// given.
		if ( m_durationInNanoseconds > Long.MIN_VALUE )
			setEndNanoseconds( getStartTime() + m_durationInNanoseconds );
	}

	private void setDurationUnits( String durationUnits ) {
		if ( durationUnits != null)
			if ( durationUnits.length() > 0 ) {
				// Resets to seconds first, so an unknown unit such as "x" falls back to Seconds. A
				// full name or any prefix of one matches, and the first match in array order wins,
				// so "m" means Minutes and "n" means Nanoseconds. Empty text keeps the previous
				// units.
				m_durationUnits = 3; // default is seconds;
				for ( int i = 0; i < AVAILABLE_DURATION_UNITS.length; i++ ) {
					if ( durationUnits.equalsIgnoreCase( AVAILABLE_DURATION_UNITS[i] ) ||
						 AVAILABLE_DURATION_UNITS[i].toLowerCase().startsWith( durationUnits.toLowerCase() ) ) {
						 m_durationUnits = i;
						 return;
					} 
				}
			}
	}
	
	public void setNetwork( String string ) {
		getPlaybackSettings().setNetworkName( string );
	}

	/**
	 * Returns the same nanosecond start as getStartNanos.
	 */
	public String getStartNanoseconds() {
		return Long.toString(getStartTime());
	}
	
	public String getStartNanos() {
		return Long.toString(getStartTime());
	}
	
	public void setStartNanos( String n ) {
		// Whitespace is trimmed before parsing; non-numeric text throws NumberFormatException,
		// which eSetStartNanos reports.
		long time = Long.parseLong( n.trim() );
		setStartNanoseconds( time );
	}
	
	public void setStartMillis( String millis ) {
		long time = Long.parseLong( millis.trim() );
		// For example 1500 ms is stored as 1500000000 ns.
		setStartNanoseconds( time * NS_PER_MS );
	}
	
	public String getStartTimeString() {
		return DateFormats.getISO8601NoZone().format( getStartTimeMillis() );
	}
	
	public void setStartTimeString( String timeString ) throws ParseException {
		// Input is parsed with DateFormats.getISO8601(), while getStartTimeString formats with
		// getISO8601NoZone().
		long time = DateFormats.getISO8601().parseToMillis( timeString );
		setStartNanoseconds( time*NS_PER_MS );
	}
	
	private void setStartNanoseconds( long time ) {
		// The start is stored before setDuration() so that the end is computed from the new start.
		getPlaybackSettings().setStartTime( time );
		setDuration();
	}

	public String getEndNanos() {
		return Long.toString(getEndTime());
	}
	public void setEndNanos( String n ) {
		long time = Long.parseLong( n.trim() );
		setEndNanoseconds( time );
	}
	
	public void setEndMillis( String millis ) {
		long time = Long.parseLong( millis.trim() );
		setEndNanoseconds( time * NS_PER_MS );
	}
	
	public String getEndTimeString() {
		return DateFormats.getISO8601NoZone().format( getEndTimeMillis() );
	}
	
	public void setEndTimeString( String timeString ) throws ParseException {
		long time = DateFormats.getISO8601().parseToMillis( timeString );
		setEndNanoseconds( time*NS_PER_MS );
	}
	
	
	private void setEndNanoseconds( long time ) {
		// Does not touch the stored duration, so a later start change recomputes the end from that
		// duration and replaces this value.
		getPlaybackSettings().setEndTime( time );
	}

	private Calendar getStartCalendar() {
		// determine if the Calendar needs updating
		if ( m_startCalendar.getTimeInMillis() != getStartTimeMillis())
			m_startCalendar.setTimeInMillis( getStartTimeMillis() );
		return m_startCalendar;
	}

	public String getYear() {
		return "" + getStartCalendar().get( Calendar.YEAR );
	}

	public String getMonth() {
		// Calendar.MONTH counts from 0, so 1 is added to give 1 for January.
		return "" + (getStartCalendar().get( Calendar.MONTH ) + 1);
	}

	public String getDay() {
		return "" + getStartCalendar().get( Calendar.DAY_OF_MONTH );
	}

	public String getHour() {
		return "" + getStartCalendar().get( Calendar.HOUR_OF_DAY );
	}

	public String getMinute() {
		return "" + getStartCalendar().get( Calendar.MINUTE );
	}

	public String getSecond() {
		return "" + getStartCalendar().get( Calendar.SECOND );
	}

	public void setStation( String string ) {
		getPlaybackSettings().setStationName( string );
	}

	public void setConfirmed( String confirmed ) {
		// Only "true" in any case gives true; null or any other text gives false.
		m_confirmed = Boolean.valueOf( confirmed ).booleanValue();
	}

	public String getConfirmed() {
		return "" + m_confirmed;
	}

	public String getNextPage() {
		// A confirmation is used once: the flag and the uploaded events are reset and the download
		// page is returned. Further calls then walk the wizard again.
		if ( m_confirmed ) {
			m_confirmed = false;
			m_availableEvents = null;
			return DOWNLOAD_PAGE;
		} else if ( ! getPlaybackSettings().isTypeChosen() ) {
			return CHOOSE_DATATYPE_PAGE;
		} else { 
			if ( getPlaybackSettings().isTimeSeries() ) {
				return getNextPageForTimeSeries();
			} else if ( getPlaybackSettings().isTimeSeriesByEvent() ) {
				return getNextPageForTimeSeriesByEvent();
			} else if ( getPlaybackSettings().isStateOfHealth() ) {
				return getNextPageForStateOfHealth();
			} else if ( getPlaybackSettings().isSystemLogs() ) {
				return getNextPageForSystem();
			} else if ( getPlaybackSettings().isSystemConfiguration() ) {
				return getNextPageForSystem();
			} else if ( getPlaybackSettings().isStore() ) {
				// Store requests, and any type not matched above, go straight to confirmation.
				return CONFIRM_PAGE;
			} else {
				return CONFIRM_PAGE;
			}
		}
	}
	
	private String getNextPageForSystem() {
		if ( ! getPlaybackSettings().isTimeChosen() ) {
			return CHOOSE_TIME_PAGE;
		} else {
			return CONFIRM_PAGE;						
		}
	}
	
	private String getNextPageForStateOfHealth() {
		// The columns page is shown whenever the format is unset, or the format is user CSV
		// without chosen columns; only after that are the time and confirmation pages reached.
		if(getPlaybackSettings().isFormatChosen() &&
		   (!getPlaybackSettings().isFormatUserCSV() || 
		   getPlaybackSettings().isColumnsChosen())) {
			if ( ! getPlaybackSettings().isTimeChosen() ) {
				return CHOOSE_TIME_PAGE;
			} else {
				return CONFIRM_PAGE;						
			}
		} else {
		    return CHOOSE_COLUMNS_PAGE;
		}
	}
	
	private String getNextPageForTimeSeriesByEvent() {
		if ( ! getPlaybackSettings().isChannelChosen() ) {
			return CHOOSE_CHANNELS_PAGE;
		} else if ( ! getPlaybackSettings().isTimeChosen() ) {
			return CHOOSE_EVENT_PAGE; 
		} else if ( getPlaybackSettings().isTimeChosen() && !getPlaybackSettings().isDataAvailable() ) {
			setMessage("No data available for selected phases/times.");
			return CHOOSE_TIME_BY_EVENT_PAGE;
		} else if ( ! getPlaybackSettings().isFormatChosen() ) {
			return CHOOSE_FORMAT_PAGE;
		} else if ( ! getPlaybackSettings().isInfoSet() ) {
			return CHOOSE_STATION_PAGE;
		} else {
			return CONFIRM_PAGE;
		}
	}
	
	private String getNextPageForTimeSeries() {
		// Pages are asked in a fixed order: channels, time, format, then station info.
		if ( ! getPlaybackSettings().isChannelChosen() ) {
			return CHOOSE_CHANNELS_PAGE;
		} else if ( ! getPlaybackSettings().isTimeChosen() ) {
			return CHOOSE_TIME_PAGE;
		} else if ( ! getPlaybackSettings().isFormatChosen() ) {
			return CHOOSE_FORMAT_PAGE;
		} else if ( ! getPlaybackSettings().isInfoSet() ) {
			return CHOOSE_STATION_PAGE;
		} else {
			return CONFIRM_PAGE;
		}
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
		return getPlaybackSettings().getDefaultFileName();
	}

	public long sendFile( ProgressMonitor monitor, HttpServletResponse response ) {
		// The bean's own settings object is passed to PlaybackManager along with the store
		// singleton and the response, and the long it returns is passed back unchanged.
		return PlaybackManager.sendData( monitor, getPlaybackSettings(), NPStore.instance(), response );
	}

	public boolean isTimeSeries() {
		return getPlaybackSettings().isTimeSeries();
	}

	public boolean isTimeSeriesByEvent() {
		return getPlaybackSettings().isTimeSeriesByEvent();
	}

	public boolean isStateOfHealth() {
		return getPlaybackSettings().isStateOfHealth();
	}
	
	public boolean isSystemLogs() {
		return getPlaybackSettings().isSystemLogs();
	}
	
	public boolean isSystemConfiguration() {
		return getPlaybackSettings().isSystemConfiguration();
	}
	
	public boolean isStore() {
		return getPlaybackSettings().isStore();
	}
	
	public String getProgressURL() {
		// Builds a relative progress-page URL whose goto target is the download page. The current
		// query is carried in numbered gotoName and gotoValue pairs.
		StringBuffer progressPage = new StringBuffer("../util/progress.page?progress=");
		progressPage.append(MONITOR_ATTRIBUTE);
		progressPage.append("&processName=");
		progressPage.append("Data Download");
		progressPage.append("&message=Another Data Download already in progress.  Your download will begin when complete.&goto=");
		progressPage.append("/playback/download/");
		appendProgressQueryParams(progressPage, getQueryMap());
		return progressPage.toString();
	}
	
	private void appendProgressQueryParams( StringBuffer progressPage, Map params ) {
		// The counter runs across all keys, so list values get consecutive numbers: two channels A
		// and B become gotoName1=channels&gotoValue1=A&gotoName2=channels&gotoValue2=B. Null
		// values are skipped, and key order follows the HashMap.
		int i = 1;
		Iterator keyIterator = params.keySet().iterator();
		while( keyIterator.hasNext() ) {
			Object key = keyIterator.next();
			Object value = params.get(key);
			if( value != null) {
				if( value instanceof Collection ) {
					Iterator valueIterator = ((Collection)value).iterator();
					while( valueIterator.hasNext() ) {
						appendProgressQueryParam( progressPage, key.toString(), valueIterator.next().toString(), i );
						i++;
					}
				} else {
						appendProgressQueryParam( progressPage, key.toString(), value.toString(), i );
						i++;
				}
			}
		}
	}
	
	private void appendProgressQueryParam( StringBuffer progressPage, String key, String value, int i) {
		progressPage.append("&gotoName");
		progressPage.append(i);
		progressPage.append("=");
		// Both name and value are URL-encoded so that '&' and '=' inside them cannot split the
		// pair.
		progressPage.append(urlEncode(key));
		progressPage.append("&gotoValue");
		progressPage.append(i);
		progressPage.append("=");
		progressPage.append(urlEncode(value));
	}

	private static String urlEncode( String s ) {
		try {
			// Spaces become '+' and other unsafe characters become %XX of their UTF-8 bytes. UTF-8
			// support is required by the Java platform, so the catch does not run in practice.
			return URLEncoder.encode( s, "UTF-8" );
		} catch ( UnsupportedEncodingException e ) {
			throw new IllegalStateException( "UTF-8 encoding not supported" );
		}
	}
	
	public Collection getAvailableEventListTypes() {
		// The factory's types are copied before sorting so that only this list's order changes.
		List availableEventListTypes = new ArrayList(EventListFactory.instance().getAvailableEventListTypes());
		Collections.sort(availableEventListTypes);
		return availableEventListTypes;
	}
	
	public void uploadEventFile(HttpServletRequest request) throws FileUploadException, ParseException, IOException {
		// Reads the multipart body and the file-type field, and replaces the available events with
		// the parsed list. Upload, parse and I/O errors go to the caller.
		MultipartForm form = new MultipartForm(request);
		String fileContent = form.getStringContent();
		String fileType = form.getParameter(EVENT_LIST_FILE_TYPE_PARAM);
		m_availableEvents = EventListFactory.instance().getEventList(fileContent, fileType);
	}
	
	public Collection getAvailableEvents() {
		return m_availableEvents;
	}
	
	public String getPhaseHtmlOptions(String selected) {
	    // Emits one OPTION element per available phase and marks only the one equal to selected; a
	    // null selected marks none.
	    StringBuffer buffer = new StringBuffer();
	    
	    Iterator phases = getAvailablePhases().iterator();
	    while(phases.hasNext()) {
	        String phase = (String)(phases.next());
			if(selected != null && phase.equals(selected))
				buffer.append(
					new StringBuffer().append(
						"<OPTION VALUE=\"").append(	phase).append("\"").
					append(" selected>").append(phase).append("</OPTION>").
				toString());
			else
				buffer.append(
					new StringBuffer().append(
						"<OPTION VALUE=\"").append(	phase).append("\">").
					append(phase).append("</OPTION>").
				toString());
	    }
	    
	    return buffer.toString();
	}
	
	public int hashCode() {
		// hashCode and toString both delegate to the settings, so they change whenever clear()
		// swaps the settings object.
		return getPlaybackSettings().hashCode();
	}
	
	public String toString() {
		return getPlaybackSettings().toString();
	}

}
