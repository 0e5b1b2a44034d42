/*
 * Holds a set of data-retrieval choices made through a series of web form pages, and builds them
 * into a RetrievalSettings object that sendFile hands to RetrievalManager to produce the download.
 * Request values come in through processQuery and the page-bound setters. The e-prefixed wrappers
 * rethrow setter failures as IllegalArgumentException, and the values end up in
 * m_retrievalSettings. getQueryMap writes the same keys back out, and getNextPage picks the next
 * form page from whichever choices are still missing. Start, duration and end are linked: each
 * start setter recomputes the end from any stored duration, and the date-panel fields reach the
 * settings only when isTimeChosen runs. Values derived from instrument metadata and store
 * availability are cached in fields and dropped on channel changes, on clear, or when the observed
 * instrument bean notifies update.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.apollo.core.seismic.EventListFactory;
import ca.syberia.apollo.core.seismic.EventListLoader;
import ca.syberia.apollo.core.seismic.HypoCentre;
import ca.syberia.apollo.core.store.DataAvailabilityHelper;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.retrieval.store.StoreInstrumentBean;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.LocationFormat;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionFactory;
import ca.syberia.licence.LicenceFinder;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.StringHelper;
import ca.syberia.util.Time;
import ca.syberia.util.collections.ArrayBuilder;
import ca.syberia.util.datetime.ElapsedTimeFormat;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.MultipartForm;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * Registered as an Observer of the StoreInstrumentBean given to setStoreInstrumentBean, so update
 * runs whenever that bean notifies. The retrieval choices themselves live in the RetrievalSettings
 * field; the other fields are caches and raw form values.
 */
public class RetrievalBean extends AbstractRetrievalBean implements Serializable, Observer
{

	/**
	 * Shown for hour, minute and second when neither a form field nor a chosen time supplies a
	 * value.
	 */
	private static final String ZERO_TIME = "00";
	/**
	 * Returned by getCheckedDataType and getCheckedChannel to be placed in an HTML input tag.
	 */
	private static final String HTML_ATTRIBUTE_CHECKED = "checked";
	/**
	 * Month names that getMonthNumber matches case-insensitively and getMonthString produces;
	 * those methods map them to Calendar's 0-based month numbers.
	 */
	private static final String DECEMBER = "December";
	private static final String NOVEMBER = "November";
	private static final String OCTOBER = "October";
	private static final String SEPTEMBER = "September";
	private static final String AUGUST = "August";
	private static final String JULY = "July";
	private static final String JUNE = "June";
	private static final String MAY = "May";
	private static final String APRIL = "April";
	private static final String MARCH = "March";
	private static final String FEBRUARY = "February";
	private static final String JANUARY = "January";
	private static final String IS_NOT_AN_INTEGER = " is not an integer";
	/**
	 * Separators used by split for multi-valued parameters; BAR also separates the 'channel|name'
	 * pairs that processQuery reads and getQueryMap writes.
	 */
	private static final String BLANK = " ";
	private static final char COMMA = ',';
	private static final char BAR = '|';
	private static final String STATION = "Station: ";
	private static final String LOCATION = "Location: ";
	private static final String NETWORK = "Network: ";
	private static final String DOT_PAGE = ".page";
	private static final String END_TIME = "End Time: ";
	private static final String SEC = "sec";
	private static final String UNDERSCORE = "_";
	private static final String GMT = "GMT";
	/**
	 * Page names returned by getNextPage; the summary rows append DOT_PAGE to them to build links.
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
	 * Formatter used to render event locations in getSelectedEventList, with its HTML option
	 * enabled.
	 */
	public static final LocationFormat LOCATION_FORMAT = new LocationFormat(EnumSet.of(LocationFormat.Option.USE_HTML), 4);
	/**
	 * Relative path, resolved under "web/", whose readability decides whether getAvailableFormats
	 * offers the converter-based formats.
	 */
	public static final String STORE_DATA_CONVERTER_ZIP = "support/StoreDataConverters.zip";


	/**
	 * Request parameter names. processQuery looks most of them up case-insensitively, and
	 * getQueryMap writes them back under these exact spellings.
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
	private static final String START_MILLIS_PARAM = "startMillis";
	private static final String START_NANOS_PARAM = "startNanos";
	private static final String START_TIME_PARAM = "startTime";
	private static final String END_MILLIS_PARAM = "endMillis";
	private static final String END_NANOS_PARAM = "endNanos";
	private static final String END_TIME_PARAM = "endTime";
	public static final String ATTRIBUTE_DOWNLOAD_MONITOR = "downloadProgress";
	public static final String EVENT_LIST_FILE_TYPE_PARAM = "eventFileType";
	public static final String EVENT_CHECKBOX = "eventChecked";
	public static final String EVENT_LABEL = "eventLabel";
	public static final String EVENT_TIME = "eventTime";
	public static final String EVENT_LOCATION = "eventLocation";
	public static final String EVENT_MAGNITUDE = "eventMagnitude";

	/**
	 * Units a duration can be given in. setDurationUnitsString and getDurationUnit prefix-match
	 * against these display strings, so 'h' or 'hour' both resolve to HOURS.
	 */
	enum DurationUnit
	{
		DAYS("Days"),
		HOURS("Hours"),
		MINUTES("Minutes"),
		SECONDS("Seconds"),
		NANOSECONDS("Nanoseconds");

		private final String M_STRING;

		DurationUnit(String string)
		{
			M_STRING = string;
		}

		public String toString()
		{
			return M_STRING;
		}
	}


	/**
	 * Every choice that RetrievalManager acts on. clear replaces the whole object, so a reference
	 * kept from before a clear no longer reflects the bean.
	 */
	private RetrievalSettings m_retrievalSettings = new RetrievalSettings();
	/**
	 * Set by setDurationString or setDuration(String). Long.MIN_VALUE means no duration, which
	 * stops setDuration() and isTimeChosen from deriving an end time.
	 */
	private long m_durationInNanoseconds = Long.MIN_VALUE;
	/**
	 * Units last parsed or chosen. getDuration may also switch them to the largest unit that
	 * divides the chosen span exactly.
	 */
	private DurationUnit m_durationUnits = DurationUnit.DAYS;
	/**
	 * Reused by getHour, getMinute and getSecond through getStartCalendar, which resets it
	 * whenever the start time has moved.
	 */
	private final Calendar m_startCalendar = Calendar.getInstance(TimeZone.getTimeZone(GMT));
	/**
	 * Set from the confirm form. getNextPage sends the user to the download page once and then
	 * resets this flag.
	 */
	private boolean m_confirmed;
	/**
	 * Raw date-panel fields: -1, or an empty month, means the field is unset.
	 * getDateSelectorPanelTime fills such gaps from the current start time.
	 */
	private int m_startYear = -1;
	private String m_startMonth = "";
	private int m_startDay = -1;
	private int m_startHour = -1;
	private int m_startMinute = -1;
	private int m_startSecond = -1;
	/**
	 * Cache of column label to channel strings built by getAvailableColumns from instrument
	 * metadata; clear and update set it back to null.
	 */
	private Map<String, List<String>> m_availableColumns;
	/**
	 * Events parsed from an uploaded list or set directly; setEventIndex picks from this list by
	 * position.
	 */
	private List<HypoCentre> m_availableEvents;
	/**
	 * Cache for getAvailableFormats. Neither clear nor update resets it, so the converter zip is
	 * checked once per bean.
	 */
	private String[] m_availableDataFormats;
	private String m_message;
	/**
	 * Year, month and day choices for the date panel, derived from getMinTime and getMaxTime and
	 * dropped by clearTimeCaches.
	 */
	private String[] m_allYears;
	private String[] m_allMonths;
	private String[] m_allDays;
	/**
	 * Cached earliest data start in milliseconds; -1 means either not computed yet or no data
	 * found.
	 */
	private long m_minTime = -1;
	private StoreInstrumentBean m_instrumentBean;
	/**
	 * Manually entered event fields. setEventIndex builds a HypoCentre from them when the index is
	 * past the end of the available events.
	 */
	private String m_eventFileType;
	private Position m_eventLocation;
	private long m_eventTime = -1;
	private String m_eventLabel;
	private static final String NONE_ITALIC_STR = "<I>none</I>";


	/**
	 * Points the settings at the bean's current instrument straight away and subscribes to the
	 * bean, so later instrument changes reach update.
	 */
	public void setStoreInstrumentBean(StoreInstrumentBean bean)
	{
		m_instrumentBean = bean;
		getRetrievalSettings().setAssociatedInstrument(bean.getCurrentInstrument());
		bean.addObserver(this);
	}

	/**
	 * Falls back to MyInstrumentId.get() when no instrument bean is attached or the bean reports
	 * no instrument.
	 */
	InstrumentId getCurrentInstrument()
	{
		if (m_instrumentBean == null)
			return MyInstrumentId.get();
		InstrumentId instrumentId = m_instrumentBean.getCurrentInstrument();
		if (instrumentId == null)
			return MyInstrumentId.get();
		return instrumentId;
	}

	/**
	 * Looked up on every call, so the result follows instrument changes without any caching here.
	 */
	private InstrumentMetadata getCurrentMetadata()
	{
		return MetadataFinder.getGlobal().getInstrumentMetadata(getCurrentInstrument());
	}

	/**
	 * Rebuilds the channel naming table from the current network, station and location plus each
	 * selected channel's name. For the predefined CSV format the table is stored empty.
	 */
	public void setScnlTable()
	{
		String network = getNetwork();
		String station = getStation();
		String location = getLocation();

		ScnlTable scnTable = new ScnlTable();
		boolean isCSV = getRetrievalSettings().isDataFormatPredefinedCsv();

		if (!isCSV)
		{
			NmxField[] selectedChannels = getSelectedChannelsAsNmxField();
			for (NmxField channel : selectedChannels)
			{
				scnTable.put(channel,
						new ChannelMapItem(network, station, getChannelName(channel), location));
			}
		}
		getRetrievalSettings().setScnlTable(scnTable);
	}

	/**
	 * Builds the naming table from the raw channels parameter rather than from the settings. Null
	 * input yields an empty table, and each element is loaded as a resource field.
	 */
	private ScnlTable buildScnNames(String[] channelsParamValue)
	{
		ScnlTable scnTable = new ScnlTable();
		if (channelsParamValue == null)
			return scnTable;

		String network = getNetwork();
		String station = getStation();
		String location = getLocation();
		for (String element : channelsParamValue)
		{
			NmxField channel = NmxFieldFactory.loadResource(element);
			String channelName = getChannelName(channel);
			scnTable.put(channel, new ChannelMapItem(network, station, channelName, location));
		}
		return scnTable;
	}

	/**
	 * set parameters up with form data from request object
	 */

	public void processQuery(HttpServletRequest request)
	{
		// sync up with the current instrument.
		if (m_instrumentBean != null)
			getRetrievalSettings().setAssociatedInstrument(getCurrentInstrument());

		// grab all parameters
		Map<String, String[]> requestMap = request.getParameterMap();
		// Keys are lowercased so that lookups through getParameter and getParameterValues ignore
		// case; a request key of 'StartMillis' is still found.
		Map<String, String[]> parameters = new HashMap<>(requestMap.size());
		for (String key : requestMap.keySet())
			parameters.put(key.toLowerCase(), requestMap.get(key));

		// Channel values come back already split on commas and spaces, so 'A,B C' gives three
		// channel strings.
		String []channelsParamValue = getParameterValues(parameters, CHANNELS_PARAM);
		String dataFormatParamValue = getParameter(parameters, DATA_FORMAT_PARAM);
		String fileDestinationParamValue = getParameter(parameters, FILE_DESTINATION_PARAM);
		String dataFrameLengthParamValue = getParameter(parameters, DATA_FRAME_LENGTH_PARAM);
		String dataTypeParamValue = getParameter(parameters, DATA_TYPE_PARAM);
		String durationParamValue = getParameter(parameters, DURATION_PARAM);
		String networkParamValue = getParameter(parameters, NETWORK_PARAM);
		String stationParamValue = getParameter(parameters, STATION_PARAM);
		String startMillisParamValue = getParameter(parameters, START_MILLIS_PARAM);
		String startNanosParamValue = getParameter(parameters, START_NANOS_PARAM);
		String startTimeParamValue = getParameter(parameters, START_TIME_PARAM);
		String endMillisParamValue = getParameter(parameters, END_MILLIS_PARAM);
		String endNanosParamValue = getParameter(parameters, END_NANOS_PARAM);
		String endTimeParamValue = getParameter(parameters, END_TIME_PARAM);

		// multi value these need to be checked...
		String[] columnsParamValue = request.getParameterValues(COLUMN_PARAM);
		// These two are read directly from the request, so unlike the values above their names
		// must match exactly, including case.
		String[] channelNameValues = request.getParameterValues(CHANNELNAME_PARAM);

		// Network and station must be set before buildScnNames below, because it reads them. The
		// data format set here is also what gates eSetSelectedColumns at the end.
		eSetDataType(dataTypeParamValue);
		eSetDataFormat(dataFormatParamValue);
		eSetSelectedChannels(channelsParamValue);
		eSetNetwork(networkParamValue);
		eSetStation(stationParamValue);
		eSetFileDestination(fileDestinationParamValue);
		eSetDataFrameLength(dataFrameLengthParamValue);

		// set up channel names
		if (channelNameValues != null)
			for (String channelNameValue : channelNameValues)
			{
				// Each value has the form 'channel|name' and is split at the first bar, so a name
				// may itself contain bars. A value with no bar is ignored.
				int delimIndex = channelNameValue.indexOf(BAR);
				if (delimIndex >= 0)
					setChannelName(
							NmxFieldFactory.loadResource(channelNameValue.substring(0, delimIndex)),
							channelNameValue.substring(delimIndex + 1));
			}

		// Replaces any table set earlier; when no channels parameter arrived, the table becomes
		// empty.
		getRetrievalSettings().setScnlTable(buildScnNames(channelsParamValue));

		// set up times
		if (startMillisParamValue != null)
			eSetStartMillis(startMillisParamValue);
		else if (startNanosParamValue != null)
			eSetStartNanos(startNanosParamValue);
		else if (startTimeParamValue != null)
			eSetStartTimeString(startTimeParamValue);
		// The end is applied after the start because each start setter recomputes the end from a
		// stored duration. An explicit end then overrides that, and a duration on its own is added
		// to the start just set. Only the first form present is used: millis, then nanos, then the
		// ISO string.
		if (endMillisParamValue != null)
			eSetEndMillis(endMillisParamValue);
		else if (endNanosParamValue != null)
			eSetEndNanos(endNanosParamValue);
		else if (endTimeParamValue != null)
			eSetEndTimeString(endTimeParamValue);
		else if (durationParamValue != null)
			eSetDuration(durationParamValue);

		// set up user CSV column parameters
		if (getRetrievalSettings().isStateOfHealth() && getRetrievalSettings().isFormatUserCSV())
			eSetSelectedColumns(columnsParamValue);
	}

	/**
	 * Returns the first value only, or null when the key is absent or has no values.
	 */
	private String getParameter(Map<String, String[]> parameters, String parameter)
	{
		String []values = parameters.get(parameter.toLowerCase());
		return (values == null || values.length == 0 ? null : values[0]);
	}

	/**
	 * Same case-insensitive lookup, but every value is split into tokens; a missing key gives an
	 * empty array.
	 */
	private String[] getParameterValues(Map<String, String[]> parameters, String parameter)
	{
		return split(parameters.get(parameter.toLowerCase()));
	}

	/**
	 * Writes the current choices back under the keys that processQuery reads, so replaying the map
	 * through it restores them. Times are written as millisecond strings, the form processQuery
	 * checks first.
	 */
	@Override
	public Map<String, Object> getQueryMap()
	{
		Map<String, Object> queryMap = new HashMap<>();
		queryMap.put(DATA_TYPE_PARAM, getDataType());

		// The predefined CSV format has no channel choices, so channels
		// are only added for the other formats.
		if (!getRetrievalSettings().isDataFormatPredefinedCsv())
		{
			NmxField[] selectedChannels = getSelectedChannelsAsNmxField();
			addToQueryMap(queryMap, CHANNELS_PARAM, selectedChannels);
			// Each entry has the form 'channel|name', the same shape that processQuery splits at
			// the bar.
			Collection<Object> channelNameParams = new ArrayList<>(selectedChannels.length);
			for (NmxField selectedChannel : selectedChannels)
				channelNameParams.add(selectedChannel.toString() + BAR + getChannelName(selectedChannel));
			queryMap.put(CHANNELNAME_PARAM, channelNameParams);
		}

		queryMap.put(DATA_FORMAT_PARAM, getDataFormat());
		queryMap.put(FILE_DESTINATION_PARAM, getFileDestination());
		queryMap.put(DATA_FRAME_LENGTH_PARAM, getDataFrameLength());

		queryMap.put(NETWORK_PARAM, getNetwork());
		queryMap.put(STATION_PARAM, getStation());

		// getEndTimeMillis falls back to start plus one day, so the map holds an explicit end even
		// when none was chosen.
		queryMap.put(START_MILLIS_PARAM, Long.toString(getStartTimeMillis()));
		queryMap.put(END_MILLIS_PARAM, Long.toString(getEndTimeMillis()));

		addToQueryMap(queryMap, COLUMN_PARAM, getSelectedColumns());

		return queryMap;
	}

	public String getNamesAdjustedForSize()
	{
		return getRetrievalSettings().getNamesAdjustedForSize();
	}

	/* -----------------------------------------------------
	 * e format values
	 * ----------------------------------------------------- */

	private void eSetSelectedColumns(String []columns) throws IllegalArgumentException
	{
		// Any failure from the setter, including a NumberFormatException or an error from the
		// settings, is rethrown as IllegalArgumentException with the cause attached. The
		// e-prefixed wrappers below follow the same pattern, and most of them skip null values.
		try
		{
			if (columns != null)
				setSelectedColumns(columns);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid Columns Parameter.", e);
		}
	}

	private void eSetStation(String stationParamValue) throws IllegalArgumentException
	{
		try
		{
			if (stationParamValue != null)
				setStation(stationParamValue);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid Station Parameter: " + stationParamValue, e);
		}
	}

	private void eSetNetwork(String networkParamValue) throws IllegalArgumentException
	{
		try
		{
			if (networkParamValue != null)
				setNetwork(networkParamValue);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid Network Parameter: " + networkParamValue, e);
		}
	}

	private void eSetDuration(String durationParamValue) throws IllegalArgumentException
	{
		try
		{
			// Called even for null. setDurationString ignores null or empty input and reports a
			// bad number through the message instead of throwing.
			setDurationString(durationParamValue);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid Duration Parameter:o " + durationParamValue, e);
		}
	}

	private void eSetDataFormat(String dataFormatParamValue) throws IllegalArgumentException
	{
		try
		{
			if (dataFormatParamValue != null)
				setDataFormat(dataFormatParamValue);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid Data Format Parameter: " + dataFormatParamValue, e);
		}
	}

	private void eSetFileDestination(String fileDestinationParamValue) throws IllegalArgumentException
	{
		try
		{
			if (fileDestinationParamValue != null)
				setFileDestination(fileDestinationParamValue);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid File Destination Parameter: " + fileDestinationParamValue, e);
		}
	}

	private void eSetDataFrameLength(String dataFrameLengthParamValue) throws IllegalArgumentException
	{
		try
		{
			if (dataFrameLengthParamValue != null)
				setDataFrameLength(dataFrameLengthParamValue);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid Data Frame Length Parameter: " + dataFrameLengthParamValue, e);
		}
	}

	private void eSetSelectedChannels(String[] channelsParamValue) throws IllegalArgumentException
	{
		try
		{
			if (channelsParamValue != null)
				setSelectedChannels(channelsParamValue);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid Channels Parameter: " + Arrays.toString(channelsParamValue), e);
		}
	}

	private void eSetDataType(String dataTypeParamValue) throws IllegalArgumentException
	{
		try
		{
			if (dataTypeParamValue != null)
				setDataType(dataTypeParamValue);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid Data Type Parameter: " + dataTypeParamValue, e);
		}
	}

	private void eSetStartMillis(String millis) throws IllegalArgumentException
	{
		try
		{
			// Reached only when the parameter is present. A non-numeric value fails in
			// Long.parseLong and is rethrown below.
			setStartMillis(millis);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid Start Millis Parameter: " + millis, e);
		}
	}

	private void eSetStartNanos(String nanos) throws IllegalArgumentException
	{
		try
		{
			setStartNanos(nanos);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid Start Nanos Parameter: " + nanos, e);
		}
	}

	private void eSetStartTimeString(String timeString) throws IllegalArgumentException
	{
		try
		{
			setStartTimeString(timeString);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid Start Time Parameter: " + timeString, e);
		}
	}

	private void eSetEndMillis(String millis) throws IllegalArgumentException
	{
		try
		{
			setEndMillis(millis);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid End Millis Parameter: " + millis, e);
		}
	}

	private void eSetEndNanos(String nanos) throws IllegalArgumentException
	{
		try
		{
			setEndNanos(nanos);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid End Nanos Parameter: " + nanos, e);
		}
	}

	private void eSetEndTimeString(String timeString) throws IllegalArgumentException
	{
		try
		{
			setEndTimeString(timeString);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid End Time Parameter: " + timeString, e);
		}
	}


	/* -----------------------------------------------------
	 * Clear
	 * ----------------------------------------------------- */

	public void clear()
	{
		// Drops the choices by replacing the settings object. The duration and its units, the
		// manual event fields, the cached format list and the instrument bean link all survive.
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
		clearTimeCaches();
		clearMessage();
	}

	/**
	 * Called whenever the channel set changes, because the minimum time and the year, month and
	 * day lists are all derived from the selected bands.
	 */
	private void clearTimeCaches()
	{
		m_minTime = -1;
		m_allYears = null;
		m_allMonths = null;
		m_allDays = null;
	}

	/* -----------------------------------------------------
	 * Data Members
	 * ----------------------------------------------------- */

	public RetrievalSettings getRetrievalSettings()
	{
		return m_retrievalSettings;
	}

	/**
	 * Looked up on every call; isStoreReady treats a NoStoreException from this same lookup as not
	 * ready.
	 */
	private RetrievalStore getStore()
	{
		return StoreRegistryFinder.get().getDefaultStore();
	}

	/**
	 * Builds one StoreBandInfo per time-series resource of the current instrument, from that
	 * channel's band, then sorts them by StoreBandInfo's own ordering.
	 */
	public Iterator<StoreBandInfo> getAvailableTsChannelInfo()
	{
		RetrievalStore store = getStore();
		InstrumentMetadata imd = getCurrentMetadata();
		List<StoreBandInfo> list = new ArrayList<>();
		Collection<NmxField> channels =
				imd.getResourcesOfType(PredefinedTokens.NMX_TYPE_TIME_SERIES, -1);
		for (NmxField channel : channels)
		{
			BandId bandId = DataAvailabilityHelper.getBandForChannel(channel);
			StoreBandInfo channelInfo = new StoreBandInfo(bandId, store);
			list.add(channelInfo);
		}
		Collections.sort(list);

		return list.iterator();
	}

	/**
	 * Same as getAvailableTsChannelInfo, but for the instrument's log resources.
	 */
	public Iterator<StoreBandInfo> getAvailableLogChannelInfo()
	{
		RetrievalStore store = getStore();
		InstrumentMetadata imd = getCurrentMetadata();
		List<StoreBandInfo> list = new ArrayList<>();
		Collection<NmxField> channels = imd.getResourcesOfType(PredefinedTokens.NMX_TYPE_LOG, -1);
		for (NmxField channel : channels)
		{
			BandId bandId = DataAvailabilityHelper.getBandForChannel(channel);
			StoreBandInfo channelInfo = new StoreBandInfo(bandId, store);
			list.add(channelInfo);
		}
		Collections.sort(list);
		return list.iterator();
	}

	/**
	 * Copies the selected bands before sorting so the settings' own collection is left as it is. A
	 * new StoreBandInfo is built for each band on every call.
	 */
	private List<StoreBandInfo> getSelectedBandInfo()
	{
		List<BandId> selectedBands = new ArrayList<>(getRetrievalSettings().getSelectedBands());
		Collections.sort(selectedBands);
		List<StoreBandInfo> result = new ArrayList<>(selectedBands.size());
		for (BandId band : selectedBands)
		{
			StoreBandInfo info = new StoreBandInfo(band, getStore());
			result.add(info);
		}
		return result;
	}

	/**
	 * @param channel either the channel name or the band
	 * @return true if contains either, else false
	 */
	public boolean containsChannel(NmxField channel)
	{
		return getRetrievalSettings().containsChannel(channel);
	}

	/**
	 * Case-insensitive match against the chosen data type; null on either side gives an empty
	 * string.
	 */
	public String getCheckedDataType(String type)
	{
		if (type != null && getDataType() != null &&
		    getDataType().equalsIgnoreCase(type))
			return HTML_ATTRIBUTE_CHECKED;
		return "";
	}

	/**
	 * Before any channel is chosen, every box comes back checked. Afterwards only channels in the
	 * selection are checked, and a null channel is unchecked.
	 */
	public String getCheckedChannel(NmxField channel)
	{
		if (getRetrievalSettings().isChannelChosen() &&
		    (channel == null || !containsChannel(channel)))
			return "";
		return HTML_ATTRIBUTE_CHECKED;
	}

	/**
	 * @return all of the custom channel names
	 */
	public Map<NmxField, String> getChannelNames()
	{
		return getRetrievalSettings().getChannelNames();
	}

	/**
	 * Loads the string with loadLiteral, whereas the rest of this class uses loadResource.
	 */
	public String getChannelName(String channel)
	{
		return getChannelName(NmxFieldFactory.loadLiteral(channel));
	}

	/**
	 * @return channel name for a band if there is one, else the default name
	 */
	public String getChannelName(NmxField channel)
	{
		// A custom name takes priority; otherwise the settings supply a default name for the
		// channel.
		String name = getChannelNames().get(channel);
		if (name == null)
			name = getRetrievalSettings().getDefaultNameForChannel(channel, true);
		return name;
	}

	public String getDataFormat()
	{
		return getRetrievalSettings().getDataFormatString();
	}

	/**
	 * Exact, case-sensitive comparison, unlike getCheckedDataType; a null argument throws.
	 */
	public String getDataFormatSelectedString(String dataFormat)
	{
		if (dataFormat.equals(getDataFormat()))
			return "selected=\"selected\"";
		return "";
	}

	public boolean isDataFormat(int format)
	{
		return getRetrievalSettings().isDataFormat(format);
	}

	public String getDataType()
	{
		return getRetrievalSettings().getDataType();
	}

	public String getDataTypeLabel()
	{
	   return getRetrievalSettings().getDataTypeLabel();
	}



	/**
	 * The store option appears only when the licence enables that feature, and it is placed before
	 * system configuration in the list.
	 */
	public List<DataType> getAvailableDataTypes()
	{
		List<DataType> list = new ArrayList<>();
		list.add(new DataType("TimeSeries", "Time series"));
		list.add(
		    new DataType(
		        "TimeSeriesByEvent", "Time series by event"));
		list.add(new DataType("StateOfHealth", "State of health"));
	    if (canDownloadStoreFormat())
	        list.add(new DataType("Store", "All Data in Store"));
		list.add(new DataType("SystemConfiguration", "System configuration"));
		return list;
	}






	private boolean canDownloadStoreFormat()
    {
        // licence must have the download store feature enabled
        return LicenceFinder.get().isFeatureEnabled(
            "http://nmx.ca/05/features/retrieval/store");

    }

    /**
     * Get the SOH Groups which actually have associated data.
     *
     * @return A list of groups which have data.
     *
    */
	public List<RetrievalConstants.Output> getAvailableSohGroups()
	{
		// Keeps the order of RetrievalConstants.AVAILABLE_SOH_GROUPS and drops any group for which
		// the settings report no data.
		List<RetrievalConstants.Output> groups = new ArrayList<>();
		for(RetrievalConstants.Output group : RetrievalConstants.AVAILABLE_SOH_GROUPS)
		{
			if (getRetrievalSettings().isAnyDataAvailable(group))
				groups.add(group);
		}

		return groups;
	}

	/**
	 * @return string array of available formats, or null for this data type
	 */
	public String[] getAvailableFormats()
	{
		// formats only available for timeSeries and timeSeries by event data types
		if (!isTimeSeries() && !isTimeSeriesByEvent())
			return null;

		// Built once and then reused, so the converter zip is checked only on the first call. Each
		// call returns a clone, so callers cannot change the cache. With the zip readable the
		// order is MINISEED, MINISEED_SORTED, ASCII, SEGY, SEISAN, SAC; without it the list is
		// only MINISEED and ASCII.
		if (m_availableDataFormats == null)
		{
			List<String> formats = new ArrayList<>();
			formats.add(RetrievalConstants.Output.MINISEED.getTitle());
			// add postprocessed formats for converter
			boolean doesFormatConverterZipExist = doesFormatConverterZipExist(
			    STORE_DATA_CONVERTER_ZIP);
			if (doesFormatConverterZipExist)
				formats.add(RetrievalConstants.Output.MINISEED_SORTED.getTitle());
			formats.add(RetrievalConstants.Output.ASCII.getTitle());
			if (doesFormatConverterZipExist)
			{
                formats.add(RetrievalConstants.Output.SEGY.getTitle());
                formats.add(RetrievalConstants.Output.SEISAN.getTitle());
                formats.add(RetrievalConstants.Output.SAC.getTitle());
            }
			m_availableDataFormats = formats.toArray(new String[formats.size()]);
		}
		return m_availableDataFormats.clone();
	}

	/**
	 * A relative File resolves against the process working directory, so the result depends on
	 * where the server was started.
	 */
	private boolean doesFormatConverterZipExist(String zipFileName)
	{
		File file = new File("web/" + zipFileName);
		return file.canRead();
	}

	public boolean isMiniSeed()
	{
		return getRetrievalSettings().isFormatMiniSeed();
	}

	public boolean isAscii()
	{
		return getRetrievalSettings().isFormatAscii();
	}

	public String getDefaultFileName()
	{
		return getRetrievalSettings().getDefaultFileName();
	}

	/**
	 * Expresses the chosen span in the current units when it divides evenly; otherwise it switches
	 * down to the largest unit that does. A 5400 s span in HOURS is not a whole number of hours
	 * but is 90 whole minutes, so the units become MINUTES and '90' is returned. It also calls
	 * isTimeChosen, which can write the date-panel time into the settings.
	 */
	public String getDuration()
	{
		// With no time chosen it shows a default of 1 and, as a side effect, resets the units to
		// DAYS.
		if (!isTimeChosen())
		{
			setDurationUnitsString(RetrievalConstants.DAYS);
			return String.valueOf(1);
		}
		// Whole seconds: integer division drops any sub-second part of the span.
		long duration = (getEndTimeMillis() - getStartTimeMillis()) / 1000; // in seconds
		String units = getDurationUnitsString();
		if (!units.equalsIgnoreCase(RetrievalConstants.SECONDS))
		{
			if (units.equalsIgnoreCase(RetrievalConstants.MINUTES))
			{
				if ((duration % 60) == 0)
					duration = duration / 60;
				else
					setDurationUnitsString(RetrievalConstants.SECONDS);
			}
			else if (units.equalsIgnoreCase(RetrievalConstants.HOURS))
			{
				if ((duration % 3600) == 0)
					duration = duration / 3600;
				else if ((duration % 60) == 0)
				{
					setDurationUnitsString(RetrievalConstants.MINUTES);
					duration = duration / 60;
				}
				else
					setDurationUnitsString(RetrievalConstants.SECONDS);
			}
			else if (units.equalsIgnoreCase(RetrievalConstants.DAYS))
			{
				if ((duration % 86400) == 0)
					duration = duration / 86400;
				else if ((duration % 3600) == 0)
				{
					setDurationUnitsString(RetrievalConstants.HOURS);
					duration = duration / 3600;
				}
				else if ((duration % 60) == 0)
				{
					setDurationUnitsString(RetrievalConstants.MINUTES);
					duration = duration / 60;
				}
				else
					setDurationUnitsString(RetrievalConstants.SECONDS);
			}
			else if (units.equalsIgnoreCase(DurationUnit.NANOSECONDS.toString()))
				duration = Time.secondsToNanos(duration);
		}
		return String.valueOf(duration);
	}

	/**
	 * Converts the value through Time helpers as a double and then casts to long. NANOSECONDS only
	 * casts, so 1.9 becomes 1.
	 */
	private long getDurationInNanoseconds(double duration, DurationUnit durationUnits)
	{
		switch (durationUnits)
		{
			case DAYS:
				return (long) Time.daysToNanos(duration);
			case HOURS:
				return (long) Time.hoursToNanos(duration);
			case MINUTES:
				return (long) Time.minutesToNanos(duration);
			case SECONDS:
				return (long) Time.secondsToNanos(duration);
			case NANOSECONDS:
				return (long) duration;
			default:
				return 1;
		}
	}

	public String getDurationUnitsString()
	{
		return m_durationUnits.toString();
	}

	/**
	 * A stored end of Long.MIN_VALUE means no end and yields start plus 86,400,000 ms (one day).
	 * Any other negative value is returned without conversion; non-negative values are nanoseconds
	 * converted to milliseconds.
	 */
	public long getEndTimeMillis()
	{
		long end = getRetrievalSettings().getEndTime();
		if (end == Long.MIN_VALUE)
		{
			return getStartTimeMillis() + 86400000L;
		}
		return (end < 0 ? end : Time.nanosToMillis(end));
	}

	public String getNetwork()
	{
		return getRetrievalSettings().getNetworkName();
	}

	public int getNumSelectedChannels()
	{
		return getRetrievalSettings().getNumSelectedChannels();
	}

	/**
	 * Integer.valueOf throws NumberFormatException on non-numeric input, which eSetDataFrameLength
	 * wraps.
	 */
	public void setDataFrameLength(String size)
	{
		Integer integer = Integer.valueOf(size);
		getRetrievalSettings().setDataFrameLength(integer);
	}

	public String getDataFrameLength()
	{
		return "" + getRetrievalSettings().getDataFrameLength();
	}

	/**
	 * A blank name only sets the user message and keeps the previous destination.
	 */
	public void setFileDestination(String fileName)
	{
		RetrievalSettings retrievalSettings = getRetrievalSettings();
		if (StringHelper.isBlank(fileName))
			setMessage("File Destination cannot be blank.");
		else
			retrievalSettings.setFileDestination(fileName);
	}

	public String getFileDestination()
	{
		return getRetrievalSettings().getFileDestination();
	}

	/**
	 * return channel list as an array of NmxField
	 */
	public NmxField[] getSelectedChannelsAsNmxField()
	{
		// The array follows the iteration order of the settings' channel set.
		Set<NmxField> channels = getRetrievalSettings().getSelectedChannels();
		NmxField result[] = new NmxField[channels.size()];
		return channels.toArray(result);
	}

	/**
	 * return channel list as array of string, as needed for GUI (multi select lists)
	 */
	public String[] getSelectedChannels()
	{
		Set<NmxField> channels = getRetrievalSettings().getSelectedChannels();
		String []result = new String[channels.size()];
		int i = 0;
		for (NmxField channel : channels)
			result[i++] = channel.toString();
		return result;
	}

	/**
	 * Replaces rather than adds. Caches, channels and columns are cleared first, then each token
	 * from split is loaded as a resource and stored through addColumn.
	 */
	public void setSelectedChannels(String []channels)
	{
		// clear existing values so that setting them is easier
		clearTimeCaches();
		clearChannels();
		clearColumns();
	    for (String channel : split(channels))
		{
			NmxField channelField = NmxFieldFactory.loadResource(channel);
			getRetrievalSettings().addColumn(channelField);
		}
	}

	/*
	 * A default split command doesn't handle web multiselect lists that well
	 * This one will handle whitespace as well as commas
	 */
	private String []split(String []values)
	{
		// Null yields an empty array, so callers can iterate without a null check.
		if (values == null)
			return new String[0];
		ArrayBuilder<String>builder = new ArrayBuilder<>(String.class, values.length);
		// Each value is trimmed, cut at commas, and each piece is cut again at spaces. For example
		// {"A, B C"} gives A, B and C; null or empty values are skipped.
		for (String value : values)
			if (value != null && !StringHelper.isEmpty(value))
				for (String part : StringHelper.split(value.trim(), COMMA))
					for (String token : StringHelper.split(part.trim(), BLANK.charAt(0)))
						builder.add(token.trim());

		return builder.toArray();
	}

	/**
	 * Each closed group stands in for its member channels. The map is keyed by label in sorted
	 * order, and channels sharing a label form one column. Unlabelled, on-demand and config
	 * channels are left out. The result is cached until clear() or an instrument change.
	 */
	public Map<String, List<String>> getAvailableColumns()
	{
		if (m_availableColumns == null)
		{
			InstrumentMetadata metadata = getCurrentMetadata();
			Collection<NmxField> groups = metadata.getRdfModel().getClosedGroups();

			Collection<NmxField> channels = metadata.getChannels();
			for (NmxField group : groups)
			{
				channels.removeAll(metadata.getChannelsInGroup(group));
				channels.add(group);
			}

			Map<String, List<String>> result;
			if (channels == null)
			{
				result = Collections.emptyMap();
			}
			else
			{
				// Within one label's list, channels keep the order in which the metadata
				// collection returned them.
				result = new TreeMap<>();
				for (NmxField channel : channels)
				{
					if (isColumnTheoreticallyAvailable(channel))
					{
						String label = metadata.getLabelString(channel);
						if (label != null)
						{
							if (result.get(label) == null)
							{
								List<String> channelsWithSameLabel = new ArrayList<>();
								channelsWithSameLabel.add(channel.getString());
								result.put(label, channelsWithSameLabel);
							}
							else
							{
								List<String> channelsWithSameLabel = result.get(label);
								channelsWithSameLabel.add(channel.getString());
							}
						}
					}
				}
			}
			m_availableColumns = result;
		}
		return m_availableColumns;
	}

	/**
	 * Excludes on-demand channels and channels whose band is a config band. A channel with no band
	 * is not treated as config.
	 */
	private boolean isColumnTheoreticallyAvailable(NmxField channel)
	{
		InstrumentMetadata metadata = getCurrentMetadata();
		// config channels are filtered out explicitly here
		boolean isConfigChannel = false;
		NmxField band = metadata.getBandIdForChannel(channel);
		if (band != null)
			isConfigChannel = BandId.get(band).isConfig();

		return !(metadata.getRdfModel().isOnDemand(channel) || isConfigChannel);
	}

	/**
	 * Returns an empty array, not null, when there are no columns.
	 */
	public String[] getAvailableColumnLabels()
	{
		Map<String, List<String>> availableColumns = getAvailableColumns();
		if (!availableColumns.isEmpty())
			return availableColumns.keySet().toArray(new String[availableColumns.keySet().size()]);
		else
			return new String[0];
	}

	/**
	 * Returns the column label that corresponds to the list of channels specified in the
	 * 	column parameter.
	 */
	public String getLabelForColumn(List<String> column)
	{
		// A match needs the whole channel list to be equal in content and order. An empty list or
		// no match returns the placeholder text.
		if (column.isEmpty()) return "[Nothing Available]";

		for (String key : getAvailableColumns().keySet())
		{
			if (getAvailableColumns().get(key).equals(column))
				return key.toString();
		}
		return "[Nothing Available]";
	}

	/**
	 * Maps each chosen channel back to the first label whose list contains it and adds each label
	 * only once. Two chosen channels that share label X give just X. Channels under no label are
	 * dropped.
	 */
	public String[] getSelectedColumns()
	{
		Collection<NmxField> columns = getRetrievalSettings().getColumns();
		if (columns == null)
			return new String[0];

		List<String> result = new ArrayList<>();
		for(NmxField column : columns)
		{
			for (String columnLabel : getAvailableColumns().keySet())
			{
				List<String> items = getAvailableColumns().get(columnLabel);
				if (items.contains(column.getString()) && !(result.contains(columnLabel)))
				{
					result.add(columnLabel);
					break;
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Does nothing unless the format is user-selected CSV, so the format must be set before the
	 * columns, as processQuery does. Each label expands to all of its channels; an unknown label
	 * is logged and skipped.
	 */
	public void setSelectedColumns(String[] columns)
	{
		if (!getDataFormat().equals(RetrievalConstants.Output.USER_SELECTED_CSV.getTitle()))
			return;
		clearColumns();
		clearChannels();
		getAvailableColumns();
		if (columns == null)
			Log.warning(this, 1213, "Trying to set null selected columns");
		else
			for (String column : split(columns))
			{
				List<String> channels = getAvailableColumns().get(column);
				if (channels == null || channels.isEmpty())
					Log.warning(this, 1222, "Did not find any available channels for " + column);
				else
				{
					for (String channel : channels)
						getRetrievalSettings().addColumn(channel);
				}
			}
	}

	/**
	 * Length in characters of the no-zone ISO 8601 pattern string.
	 */
	public int getTimeStringWidth()
	{
		return DateFormats.getISO8601NoZone().getPattern().length();
	}

	public String getTimeString(HypoCentre event)
	{
		return DateFormats.getISO8601NoZone().format(event.getTime());
	}

	/**
	 * Returns Long.MIN_VALUE for null or unparseable input instead of throwing.
	 */
	private long parseTime(String timeString)
	{
		long time = Long.MIN_VALUE;
		if (timeString != null)
		{
			try
			{
			    time = DateFormats.getISO8601NoZone().parseToMillis(timeString);
			}
			catch (ParseException e)
			{
				time = Long.MIN_VALUE;
			}
		}
		return time;
	}

	/**
	 * Replaces the Unicode replacement character with a space, then parses the altitude as depth
	 * in kilometres. Empty, null or unparseable input gives null.
	 */
	private Position parseLocation(String locationString)
	{
		Position location = null;
		try
		{
			if (locationString != null && locationString.length() > 0)
			{
				String s = locationString.replaceAll("\ufffd", " ");
				location = PositionFactory.get().parseLocationWithAltitude(s,
						Position.AltitudeUnits.DEPTH_KILOMETERS);
			}
		}
		catch (ParseException e)
		{
			// junk in junk out
		}
		return location;
	}

	public Collection<HypoCentre> getSelectedEvents()
	{
		return getRetrievalSettings().getEvents();
	}

	public Collection<String> getAvailablePhases()
	{
		return getRetrievalSettings().getAvailablePhases();
	}

	public String getStartEventPhase()
	{
		return getRetrievalSettings().getStartEventPhase();
	}

	public void setStartEventPhase(String phase)
	{
		getRetrievalSettings().setStartEventPhase(phase);
	}

	/**
	 * Falls back to the start phase when no end phase is stored, so setting 'none' makes the end
	 * follow the start.
	 */
	public String getEndEventPhase()
	{
		String endEventPhase = getRetrievalSettings().getEndEventPhase();
		if (endEventPhase == null)
			return getStartEventPhase();
		return endEventPhase;
	}

	/**
	 * The literal 'none' clears the end phase; a null argument throws.
	 */
	public void setEndEventPhase(String phase)
	{
		if (phase.equals("none"))
			getRetrievalSettings().setEndEventPhase(null);
		else
			getRetrievalSettings().setEndEventPhase(phase);
	}

	public String getPreEventTime()
	{
		return String.valueOf(getRetrievalSettings().getPreEventTime());
	}

	/**
	 * Unparseable input, which parseSeconds reports as -1, leaves the previous value in place.
	 */
	public void setPreEventTime(String seconds)
	{
		int value = parseSeconds(seconds);
		if (value != -1)
			getRetrievalSettings().setPreEventTime(value);
	}

	/**
	 * Accepts '30', '30s' or '30sec' in any case. '30sec' does not end in 's', so it reaches the
	 * 'sec' branch; both give 30. Text without either suffix yields -1.
	 */
	private int parseSeconds(String seconds)
	{
		int parsed = -1;
		try
		{
			parsed = Integer.parseInt(seconds);
		}
		catch (NumberFormatException e)
		{
			if (seconds.toLowerCase().endsWith("s"))
				parsed = Integer.parseInt(seconds.substring(0, seconds.length() - 1));
			else if (seconds.toLowerCase().endsWith(SEC))
				parsed = Integer.parseInt(seconds.substring(0, seconds.length() - 3));
		}
		return parsed;
	}

	public String getPostEventTime()
	{
		return String.valueOf(getRetrievalSettings().getPostEventTime());
	}

	public void setPostEventTime(String seconds)
	{
		int value = parseSeconds(seconds);
		if (value != -1)
			getRetrievalSettings().setPostEventTime(value);
	}

	/**
	 * Finds the earliest start among the selected bands and caches it in m_minTime. Bands that
	 * report 0 or throw are skipped, and the nanosecond minimum is converted through seconds to
	 * milliseconds. When no band contributes, -1 is returned and nothing is cached, so the scan
	 * repeats on the next call.
	 */
	public long getMinTime()
	{
		if (m_minTime == -1)
		{
			long result = Long.MAX_VALUE;
			for (StoreBandInfo info : getSelectedBandInfo())
			{
				long start;
				try
				{
					start = info.getStart();
					if (start == 0)
						continue;
				}
				catch (Exception e)
				{
					Log.error(this, 1, "Failed to get the start time of channel: " + info, e);
					continue;
				}
				result = Math.min(result, start);
			}
			if (result < Long.MAX_VALUE)
			{
				result = Time.secondsToMillis(Time.nanosToSeconds(result));
				m_minTime = result;
			}
		}
		return m_minTime;
	}

	/**
	 * Not cached. Finds the latest end among the selected bands, skipping 0 and failures, and
	 * rounds it up to a whole second: an end of 1,500,000,000 ns becomes 2000 ms. Long.MIN_VALUE
	 * means no band contributed.
	 */
	public long getMaxTime()
	{
		long result = Long.MIN_VALUE;
		for (StoreBandInfo bandInfo : getSelectedBandInfo())
		{
			long end;
			try
			{
				end = bandInfo.getEnd();
				if (end == 0)
					continue;
			}
			catch (Exception e)
			{
				Log.error(this, 1, "Failed to get the end time of channel: " + bandInfo);
				continue;
			}
			if (result == Long.MIN_VALUE)
			{
				result = end;
				continue;
			}
			result = Math.max(result, end);
		}
		if (result > Long.MIN_VALUE)
		{
			result = 1000L * (long) Math.ceil(result / 1e9);
		}
		return result;
	}

	/**
	 * @return start time of retrieval selection in milliseconds, or if none set,
	 *    the start of the previous day, unless all selected channels have data
	 *    starting later, in which case the earliest of their start times.
	 */
	public long getStartTimeMillis()
	{
		// Both -1 and Long.MAX_VALUE mean that no start has been set.
		long start = getRetrievalSettings().getStartTime();
		if (start != -1 && start != Long.MAX_VALUE)
			return Time.nanosToMillis(start);

		// not found - make one up
		long millis = Time.nowMillis() - 86400000L;
		// Rounds down to midnight UTC of the previous day. With now = 200,000,000 ms, millis is
		// 113,600,000; subtracting its remainder of 27,200,000 gives 86,400,000.
		start = millis - (millis % 86400000L); // start of day
	    long minStart = Long.MAX_VALUE;
		// Any band with data before that midnight makes the method return the midnight; otherwise
		// the earliest band start is used. With no bands selected the loop never runs and
		// Long.MAX_VALUE is returned, which getTimeChoices shows as none.
		for (BandId band : getRetrievalSettings().getSelectedBands())
		{
			long overallStartTime = getStore().getOverallAvailableTime(band).getStartMillis();
			if (overallStartTime < start)
				return start;
			minStart = Math.min(minStart, overallStartTime);
		}
		return minStart;
   }


	public String getStation()
	{
		return getRetrievalSettings().getStationName();
	}

	public String getLocation()
	{
		return getRetrievalSettings().getLocationName();
	}

	public boolean isChannelChosen()
	{
		return getRetrievalSettings().isChannelChosen();
	}

	public boolean isTypeChosen()
	{
		return getRetrievalSettings().isTypeChosen();
	}

	public boolean isFormatChosen()
	{
		return getRetrievalSettings().isFormatChosen();
	}

	public boolean isInfoSet()
	{
		return getRetrievalSettings().isInfoSet();
	}

	/**
	 * Writes the date-panel fields into the settings as a side effect. With a panel time of
	 * 3,600,000 ms and a two-hour duration, the start becomes 3,600,000,000,000 ns and the end
	 * 10,800,000,000,000 ns. If panel fields are set but no duration is, it reports false even
	 * when the settings already hold times.
	 */
	public boolean isTimeChosen()
	{
		// a start time entered in the date panel needs a duration as well
		long datePanelTime = getDateSelectorPanelTime();
		if (datePanelTime > 0)
		{
			if (m_durationInNanoseconds <= Long.MIN_VALUE)
				return false;
			// set retrieval settings start and end times as a start.
			getRetrievalSettings().setStartTime(datePanelTime * 1000000L);
			long endTime = datePanelTime * 1000000L + m_durationInNanoseconds;
			getRetrievalSettings().setEndTime(endTime);
		}
		return getRetrievalSettings().isTimeChosen();
	}

	/**
	 * Builds a GMT instant from the panel fields, filling any unset field from the getters below,
	 * which derive it from the current start; an unknown month name counts as January. Returns -1
	 * when no field is set. The hour, minute and second getters call the settings' isTimeChosen
	 * rather than this class's, which would recurse back into this method.
	 */
	private long getDateSelectorPanelTime()
	{
		// if any time field is set
		if (isAnyTimeFieldsSet())
		{
			int year = m_startYear;
			// if year field is not anything
			if (year < 0)
				year = Integer.valueOf(getStartYear());

			String monthName = m_startMonth;
			if (monthName.length() == 0)
				monthName = getStartMonth();
			int month = getMonthNumber(monthName);

			int day = m_startDay;
			if (day < 0)
				day = Integer.valueOf(getStartDay());

			int hour = m_startHour;
			if (hour < 0)
				hour = Integer.valueOf(getStartHour());

			int minute = m_startMinute;
			if (minute < 0)
				minute = Integer.valueOf(getStartMinute());

			int second = m_startSecond;
			if (second < 0)
				second = Integer.valueOf(getStartSecond());

			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(GMT));
			cal.set(Calendar.MILLISECOND, 0);
			// The month is 0-based, as returned by getMonthNumber. Calendar is lenient by default,
			// so out-of-range values roll over into the next field.
			cal.set(year, month, day, hour, minute, second);
			return cal.getTimeInMillis();
		}
		else
			return -1;
	}

	/**
	 * True as soon as any one field is set, even if the others still come from the current start.
	 */
	private boolean isAnyTimeFieldsSet()
	{
		return m_startYear != -1 || m_startDay != -1 || m_startHour != -1 ||
		       m_startMinute != -1 || m_startSecond != -1 || m_startMonth.length() != 0;
	}

	public void removeChannel(String channel)
	{
		clearTimeCaches();
		getRetrievalSettings().removeChannel(channel);
	}

	public void clearColumns()
	{
		clearTimeCaches();
		getRetrievalSettings().clearColumns();
	}

	public void clearChannels()
	{
		clearTimeCaches();
		getRetrievalSettings().clearChannels();
	}

	public void setChannelNames(Map<NmxField, String> channelNames)
	{
		clearTimeCaches();
		getRetrievalSettings().setChannelNames(channelNames);
	}

	private void setChannelName(NmxField channel, String channelName)
	{
		getRetrievalSettings().setChannelName(channel, channelName);
	}

	/**
	 * Process channel naming for the selected channels
	 */
	public String processChannelNames(HttpServletRequest request)
	{
		// Each channel's request parameter is named by the channel's string; a missing parameter
		// leaves that channel's name unchanged.
		NmxField[] channels = getSelectedChannelsAsNmxField();
		for (NmxField channel : channels)
		{
			String channelName = request.getParameter(channel.toString());
			if (channelName != null)
				setChannelName(channel, channelName);
		}
		return getNextPage();
	}

	public void setDataFormat(String format)
	{
		getRetrievalSettings().setDataFormatString(format);
	}

	public void setDataType(String type)
	{
		getRetrievalSettings().setDataType(type);
	}

	// get in seconds
	public String getDurationString()
	{
		return Time.nanosToSeconds(m_durationInNanoseconds) + RetrievalConstants.SECONDS;
	}

	//duration_units
	public void setDurationString(String value)
	{
		try
		{
			if (value != null && value.length() > 0)
			{
				// Accepts '3_hours', '3 days' or '90m'. The number ends at the first underscore;
				// failing that, at the first space; failing that, at the earliest unit initial (d,
				// h, m, s, n) after the first character. A delimiter at position 0 is rejected,
				// and if none is found the method returns without changing anything.
				String trimmedValue = value.trim().toLowerCase();
				int delimiter = trimmedValue.indexOf(UNDERSCORE);
				int delimiterOffset = 1;

				// non-numeric characters are units
				if (delimiter < 1)
				{
					delimiter = trimmedValue.indexOf(BLANK);
					if (delimiter < 1)
					{
						for (DurationUnit unit : DurationUnit.values())
						{
							int unitIndex = trimmedValue.indexOf(unit.toString().toLowerCase().charAt(0));
							if (unitIndex > 0 && (delimiter < 1 || unitIndex < delimiter))
								delimiter = unitIndex;
						}
						if (delimiter < 1)
							return;
						// There is no separator character to skip, so the unit text starts at the
						// initial itself: '90m' gives 'm', which resolves to MINUTES.
						delimiterOffset = 0;
					}
				}
				// parse units
				setDurationUnitsString(trimmedValue.substring(delimiter + delimiterOffset));

				// parse duration
				long duration = Long.parseLong(trimmedValue.substring(0, delimiter).trim());
				// The units were set just above, so the number is read in those units;
				// setDuration() then recomputes the end from the stored start.
				m_durationInNanoseconds = getDurationInNanoseconds(duration, m_durationUnits);
				setDuration();
			}
		}
		catch (NumberFormatException e)
		{
			// Only a bad number is caught; it is reported through the message and the previous
			// duration is kept.
			setMessage("Invalid duration number: " + value);
		}
	}

	/**
	 * Set the end time from the start time and the duration, if a duration has been set.
	*/
	private void setDuration()
	{
		// Uses the stored start as it is, without checking whether a start has actually been set.
		if (m_durationInNanoseconds > Long.MIN_VALUE)
		    setEndNanos(getRetrievalSettings().getStartTime() + m_durationInNanoseconds);

	}

	/**
	 * Resets the duration to unset before parsing, so blank input clears it. A plain decimal is
	 * read in the current units. A number followed by units, with or without an underscore, is
	 * split: '1.5Hours' is cut after '1.5' and gives 5,400,000,000,000 ns.
	 */
	public void setDuration(String parameter)
	{
		m_durationInNanoseconds = Long.MIN_VALUE;
		if (parameter.trim().length() > 0)
		{
			double duration = 0;
			try
			{
				duration = Double.parseDouble(parameter);
			}
			catch (NumberFormatException e)
			{
				// non-numeric characters are units
				// units either follow an underscore, as in 9_Hours,
				// or directly follow the number, as in 9Hours
				String durationString = parameter;
				int index = parameter.indexOf(UNDERSCORE);
				// An underscore at index 0, or none at all, means the units follow directly after
				// the leading digits and dots.
				if (index <= 0)
				{
					index = 0;
					for (char c : parameter.toCharArray())
					{
						if (!Character.isDigit(c) && c != '.')
							break;
						index++;
					}
					durationString = parameter.substring(0, index);
					String durationUnitsString = parameter.substring(index);
					setDurationUnitsString(durationUnitsString);
				}
				else
				{
					durationString = parameter.substring(0, index);
					String durationUnitsString = parameter.substring(index+1);
					setDurationUnitsString(durationUnitsString);
				}
				duration = Double.parseDouble(durationString);
			}
			m_durationInNanoseconds = getDurationInNanoseconds(duration, getDurationUnit());

			// Only set end time if start time is previously set
			if (getRetrievalSettings().getStartTime() != -1)
				setEndNanos(getRetrievalSettings().getStartTime() + m_durationInNanoseconds);
		}
	}

	/**
	 * Maps the stored units string back to its enum value; a unit also matches when its name
	 * starts with the string.
	 */
	private DurationUnit getDurationUnit()
	{
		String units = getDurationUnitsString();
		for (DurationUnit unit : DurationUnit.values())
			if (units.equalsIgnoreCase(unit.toString()) ||
			    unit.toString().toUpperCase().startsWith(units.toUpperCase()))
				return unit;
		return DurationUnit.HOURS;
	}

	/**
	 * Takes the first unit whose name equals or starts with the text, ignoring case, so 'm' gives
	 * MINUTES and 'n' gives NANOSECONDS. Text that matches none falls back to SECONDS; null or
	 * empty input leaves the units unchanged.
	 */
	public void setDurationUnitsString(String durationUnits)
	{
		if (durationUnits != null && durationUnits.length() > 0)
		{
			m_durationUnits = DurationUnit.SECONDS;
			for (DurationUnit unit : DurationUnit.values())
			{
				if (durationUnits.equalsIgnoreCase(unit.toString()) ||
				    unit.toString().toUpperCase().startsWith(durationUnits.toUpperCase()))
				{
					m_durationUnits = unit;
					return;
				}
			}
		}
	}

	// set in millis
	private void setStartMillis(String millis)
	{
		// Trims before parsing; Long.parseLong throws on anything other than digits with an
		// optional sign.
		long time = Long.parseLong(millis.trim());
		setStartMillis(time);
	}

	// set in nanos
	public void setStartNanos(String nanos)
	{
		long time = Long.parseLong(nanos.trim());
		setStartNanos(time);
	}

	public String getStartNanos()
	{
		return Long.toString(Time.millisToNanos(getStartTimeMillis()));
	}

	// get as ISO 8601 string
	public String getStartTimeString()
	{
	    long start = getStartTimeMillis();
	    return DateFormats.getISO8601NoZone().format(start);
	}

	// set from ISO 8601 string
	public void setStartTimeString(String timeString)
	{
		// Blank input is ignored so that a submitted empty field does not reset the start; an
		// unparseable string is logged and also ignored.
		if (timeString == null || timeString.trim().length() == 0)
			return; // ignore reset

		long time = 0;
		try
		{
			time = DateFormats.getISO8601NoZone().parseToNanos(timeString);
		}
		catch (ParseException e)
		{
			Log.error(this, 222, "Failed to parse start time: " + timeString, e);
			return;
		}
		setStartNanos(time);
	}

	// set in millis
	private void setStartMillis(long timeInMillis)
	{
		setStartNanos(timeInMillis * 1000000L);
	}

	// set in nanos
	private void setStartNanos(long timeInNanos)
	{
		getRetrievalSettings().setStartTime(timeInNanos);
		setDuration();
	}

	// set in millis
	public void setEndMillis(String millis)
	{
		long time = Long.parseLong(millis.trim());
		setEndMillis(time);
	}

	// set in nanos
	public void setEndNanos(String nanos)
	{
		long time = Long.parseLong(nanos.trim());
		setEndNanos(time);
	}

	public String getEndNanos()
	{
		return Long.toString(Time.millisToNanos(getEndTimeMillis()));
	}

	public String getEndTimeString()
	{
	    return DateFormats.getISO8601NoZone().format(getEndTimeMillis());
	}

	// set from ISO 8601 string
	public void setEndTimeString(String timeString) throws ParseException
	{
	    long time = DateFormats.getISO8601NoZone().parseToNanos(timeString);
		setEndNanos(time);
	}

	// set in millis
	public void setEndMillis(long millis)
	{
		setEndNanos(millis * 1000000L);
	}

	// set in nanos
	private void setEndNanos(long nanos)
	{
		getRetrievalSettings().setEndTime(nanos);
	}

	/**
	 * Compares in milliseconds on every call, and getStartTimeMillis may compute a default start
	 * each time.
	 */
	private Calendar getStartCalendar()
	{
		if (m_startCalendar.getTimeInMillis() != getStartTimeMillis())
			m_startCalendar.setTimeInMillis(getStartTimeMillis());
		return m_startCalendar;
	}

	/**
	 * Creates a new GMT calendar per call, so it shares no state with m_startCalendar. The field
	 * is a Calendar constant, and MONTH is 0-based.
	 */
	public int getTimeField(long time, int field)
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(GMT));
		cal.clear();
		cal.setTimeInMillis(time);
		return cal.get(field);
	}

	/**
	 * Pads one-character results to two: 7 becomes '07'.
	 */
	private String getTimeFieldForDisplay(int field)
	{
		String result = String.valueOf(field);
		if (result.length() < 2)
			return '0' + result;
		return result;
	}

	/**
	 * An unset year is taken from the current start time, which may be the computed default.
	 */
	public String getStartYear()
	{
		if (m_startYear < 0)
		{
			long time = getStartTimeMillis();
			return String.valueOf(getTimeField(time, Calendar.YEAR));
		}
		else
		    return String.valueOf(m_startYear);
	}

	/**
	 * Empty input is ignored and a non-integer is logged, leaving the field as it was; the day,
	 * hour and minute setters behave the same way.
	 */
	public void setStartYear(String year)
	{
		try
		{
			if (year.length() == 0)
				return;
			Integer integer = Integer.valueOf(year);
			m_startYear = integer;
		}
		catch (NumberFormatException e)
		{
			Log.error(this, 1, "Year " + year + IS_NOT_AN_INTEGER, e);
		}
	}

	public String getStartMonth()
	{
		if (m_startMonth.length() == 0)
		{
			long time = getStartTimeMillis();
			return getMonthString(getTimeField(time, Calendar.MONTH));
		}
		else
			return m_startMonth;
	}

	/**
	 * Stores the name as given; getMonthNumber later turns an unknown name into January.
	 */
	public void setStartMonth(String month)
	{
		if (month.length() == 0)
			return;
		m_startMonth = month;
	}

	public String getStartDay()
	{
		if (m_startDay < 0)
		{
			long time = getStartTimeMillis();
			return getTimeFieldForDisplay(getTimeField(time, Calendar.DAY_OF_MONTH));
		}
		else
		    return getTimeFieldForDisplay(m_startDay);
	}

	public void setStartDay(String day)
	{
		try
		{
			if (day.length() == 0)
				return;
			Integer integer = Integer.valueOf(day);
			m_startDay = integer;
		}
		catch (NumberFormatException e)
		{
			Log.error(this, 1, "Day " + day + IS_NOT_AN_INTEGER, e);
		}
	}

	/**
	 * With no hour field set, the hour comes from the stored start only when the settings report a
	 * chosen time; otherwise it is '00'.
	 */
	public String getStartHour()
	{
		if (m_startHour < 0)
		{
			if (getRetrievalSettings().isTimeChosen())
			{
				long time = getRetrievalSettings().getStartTime() / 1000000L;
				return getTimeFieldForDisplay(getTimeField(time, Calendar.HOUR_OF_DAY));
			}
			else
				return ZERO_TIME;
		}
		else
			return getTimeFieldForDisplay(m_startHour);
	}

	public void setStartHour(String hour)
	{
		try
		{
			if (hour.length() == 0)
				return;
			Integer integer = Integer.valueOf(hour);
			m_startHour = integer;
		}
		catch (NumberFormatException e)
		{
			Log.error(this, 1, "Hour " + hour + IS_NOT_AN_INTEGER, e);
		}
	}

	public String getStartMinute()
	{
		if (m_startMinute < 0)
		{
			if (getRetrievalSettings().isTimeChosen())
			{
				long time = getRetrievalSettings().getStartTime() / 1000000L;
				return getTimeFieldForDisplay(getTimeField(time, Calendar.MINUTE));
			}
			else
				return ZERO_TIME;
		}
		return getTimeFieldForDisplay(m_startMinute);
	}

	public void setStartMinute(String minute)
	{
		try
		{
			if (minute.length() == 0)
				return;
			Integer integer = Integer.valueOf(minute);
			m_startMinute = integer;
		}
		catch (NumberFormatException e)
		{
			Log.error(this, 1, "Minute " + minute + IS_NOT_AN_INTEGER, e);
		}
	}

	public String getStartSecond()
	{
		if (m_startSecond < 0)
		{
			if (getRetrievalSettings().isTimeChosen())
			{
				long time = getRetrievalSettings().getStartTime() / 1000000L;
				return getTimeFieldForDisplay(getTimeField(time, Calendar.SECOND));
			}
			else
				return ZERO_TIME;
		}
		return getTimeFieldForDisplay(m_startSecond);
	}

	/**
	 * Unlike the other setters, empty input stores the currently displayed second, so '00' becomes
	 * 0. That marks the panel as set and makes isTimeChosen use the panel time.
	 */
	public void setStartSecond(String second)
	{
		try
		{
			if (second.length() == 0)
				second = getStartSecond();
			Integer integer = Integer.valueOf(second);
			m_startSecond = integer;
		}
		catch (NumberFormatException e)
		{
			Log.error(this, 1, "Second " + second + IS_NOT_AN_INTEGER, e);
		}
	}

	/**
	 * Read from the shared start calendar and not zero-padded, unlike getStartHour.
	 */
	public String getHour()
	{
		return "" + getStartCalendar().get(Calendar.HOUR_OF_DAY);
	}

	public String getMinute()
	{
		return "" + getStartCalendar().get(Calendar.MINUTE);
	}

	public String getSecond()
	{
		return "" + getStartCalendar().get(Calendar.SECOND);
	}

	public void setNetwork(String name)
	{
		getRetrievalSettings().setNetworkName(name);
	}

	public void setStation(String name)
	{
		getRetrievalSettings().setStationName(name);
	}

	public void setLocation(String name)
	{
		getRetrievalSettings().setLocationName(name);
	}

	/**
	 * Boolean.valueOf treats only 'true', ignoring case, as true; anything else, including null,
	 * is false.
	 */
	public void setConfirmed(String confirmed)
	{
		m_confirmed = Boolean.valueOf(confirmed);
	}

	public String getConfirmed()
	{
		return "" + m_confirmed;
	}

	/**
	 * Chooses the first page whose choice is still missing for the chosen data type. A confirmed
	 * request goes to the download page once, and the flag and the event list are reset on the
	 * way.
	 */
	public String getNextPage()
	{
		// After downloading, clear all boolean flags
		if (m_confirmed)
		{
			m_confirmed = false;
			m_availableEvents = null;
			return DOWNLOAD_PAGE;
		}

		if (!getRetrievalSettings().isTypeChosen())
			return CHOOSE_DATATYPE_PAGE;
		else if (getRetrievalSettings().isTimeSeries())
			return getNextPageForTimeSeries();
		else if (getRetrievalSettings().isTimeSeriesByEvent())
			return getNextPageForTimeSeriesByEvent();
		else if (getRetrievalSettings().isStateOfHealth())
			return getNextPageForStateOfHealth();
		else if (getRetrievalSettings().isSystemConfiguration())
			return getNextPageForSystem();
		else if (getRetrievalSettings().isStore())
			return CONFIRM_PAGE;

		return CONFIRM_PAGE;
	}

	// handles the pages for system configuration
	private String getNextPageForSystem()
	{
		// Uses this class's isTimeChosen, so the date-panel fields count.
		if (!isTimeChosen())
			return CHOOSE_TIME_PAGE;

		return CONFIRM_PAGE;
	}

	// handles the pages for state of health data
	private String getNextPageForStateOfHealth()
	{
		// Stays on the columns page while no format is chosen, or while user CSV is chosen but no
		// columns are.
		if (!getRetrievalSettings().isFormatChosen() ||
		    (getRetrievalSettings().isFormatUserCSV() && !getRetrievalSettings().isColumnsChosen()))
			return CHOOSE_COLUMNS_PAGE;
		if (!isTimeChosen())
			return CHOOSE_TIME_PAGE;
		return CONFIRM_PAGE;
	}

	private String getNextPageForTimeSeriesByEvent()
	{
		// Uses the settings' isTimeChosen rather than this class's, so the date-panel fields are
		// not applied here. Once a time exists but no data falls inside it, the user is sent back
		// with a message.
		if (!getRetrievalSettings().isChannelChosen())
			return CHOOSE_CHANNELS_PAGE;
		else if (!getRetrievalSettings().isTimeChosen() && getRetrievalSettings().isEventChosen())
			return CHOOSE_TIME_BY_EVENT_PAGE;
		else if (!getRetrievalSettings().isTimeChosen())
			return CHOOSE_EVENT_PAGE;
		else if (getRetrievalSettings().isTimeChosen() && !getRetrievalSettings().isDataAvailable())
		{
			setMessage("No data available for selected phases/times.");
			return CHOOSE_TIME_BY_EVENT_PAGE;
		}
		else
			return getNextPageForTimeSeriesAfterTimeChosen();
	}

	private String getNextPageForTimeSeries()
	{
		if (!getRetrievalSettings().isChannelChosen())
			return CHOOSE_CHANNELS_PAGE;
		if (!isTimeChosen())
			return CHOOSE_TIME_PAGE;

		return getNextPageForTimeSeriesAfterTimeChosen();

	}

	/**
	 * Shared tail for both time-series types: format first, then extra info when the format needs
	 * it, then station naming, then confirm.
	 */
	private String getNextPageForTimeSeriesAfterTimeChosen()
	{
		if (!getRetrievalSettings().isFormatChosen())
			return CHOOSE_FORMAT_PAGE;
		if (isExtraInfoRequired() && !getRetrievalSettings().isExtraInfoChosen())
			return CHOOSE_EXTRA_INFO_PAGE;
		if (!getRetrievalSettings().isInfoSet())
			return CHOOSE_STATION_PAGE;
		return CONFIRM_PAGE;
	}

	/**
	 * The MINISEED_SORTED, SEGY and SAC formats are the ones that send the user to the extra-info
	 * page.
	 */
	private boolean isExtraInfoRequired()
	{
		return getRetrievalSettings().isFormatSegy() || getRetrievalSettings().isFormatMiniSeedSorted() || getRetrievalSettings().isFormatSac();
	}

	private void setMessage(String message)
	{
		m_message = message;
	}

	public String getMessage()
	{
		return m_message;
	}

	public void clearMessage()
	{
		m_message = null;
	}

	public String getFileName()
	{
		return getRetrievalSettings().getDefaultFileName();
	}

	public String cancel()
	{
		RetrievalManager.cancel();
		return CONFIRM_PAGE;
	}

	/**
	 * Throws NoStoreException when there is no default store. Returns the size reported by
	 * RetrievalManager; -100 marks a cancelled download and also sets a message.
	 */
	public long sendFile(ProgressMonitor monitor, HttpServletResponse response)
	{
		RetrievalStore store = getStore();
		if (store == null)
			throw new NoStoreException("No Store Found", "No Store Found");

		// sync up with the current instrument before starting
		getRetrievalSettings().setAssociatedInstrument(getCurrentInstrument());
		long size = RetrievalManager.start(monitor, getRetrievalSettings(), store, response);
		{
			if (size == -100L)
				setMessage("Download Cancelled!");
		}

		return size;
	}

	public boolean isHaveMinMaxTimes()
	{
		if (getMinTime() < Long.MAX_VALUE && getMaxTime() > Long.MIN_VALUE)
			return true;
		return false;
	}

	/**
	 * A band counts when its start or its end is non-zero. Bands that throw are skipped, and an
	 * empty selection gives false.
	 */
	public boolean isAnyDataAvailable()
	{
		for (StoreBandInfo info : getSelectedBandInfo())
		{
			try
			{
				if (info.getStart() == 0 && info.getEnd() == 0)
					continue;
				return true;
			}
			catch (Exception ignored)
			{
				// ignored
			}
		}
		return false;
	}

	public boolean isTimeSeries()
	{
		return getRetrievalSettings().isTimeSeries();
	}

	public boolean isFormatSegy()
	{
		return getRetrievalSettings().isFormatSegy();
	}

    public boolean isFormatMiniSeedSorted()
    {
        return getRetrievalSettings().isFormatMiniSeedSorted();
    }

	public boolean isRequireExtraInfo()
	{
		return getRetrievalSettings().isRequireExtraInfo();
	}

	public boolean isTimeSeriesByEvent()
	{
		return getRetrievalSettings().isTimeSeriesByEvent();
	}

	public boolean isChooseChannels()
	{
		return isTimeSeries() || isTimeSeriesByEvent();
	}

	public boolean isChooseColumns()
	{
		// True for state of health unless the predefined CSV format is the chosen one.
		return isStateOfHealth() && !getRetrievalSettings().isDataFormatPredefinedCsv();
	}

	public boolean isStateOfHealth()
	{
		return getRetrievalSettings().isStateOfHealth();
	}

	public boolean isSystemConfiguration()
	{
		return getRetrievalSettings().isSystemConfiguration();
	}

	public boolean isStore()
	{
		return getRetrievalSettings().isStore();
	}

	/**
	 * A missing store counts as not ready instead of throwing.
	 */
	public boolean isStoreReady()
	{
		try
		{
			return StoreRegistryFinder.get().getDefaultStore().isReady();
		}
		catch (NoStoreException e)
		{
			return false;
		}
	}

	/*
	 * Confirms that a data type is selected
	 */
	public boolean isSelectedDataType()
	{
		if (getDataType() != null && getDataType().trim().length() > 0)
			return true;
		return false;
	}

	/**
	 * Retrieve the types of event lists which are supported.
	 * @return a collection of supported event list types.
	 */
	public Collection<EventListLoader> getAvailableEventListTypes()
	{
		// Copied into a new list before sorting so the factory's own collection is not reordered.
		List<EventListLoader> availableEventListTypes = new ArrayList<>(
		    EventListFactory.instance().getAvailableEventListTypes());
		Collections.sort(availableEventListTypes);
		return availableEventListTypes;
	}

	public void uploadEventFile(HttpServletRequest request) throws FileUploadException
	{
		// The file type is read from the form before the events are parsed, because
		// setEventsFromFile reads it back through getEventFileType.
		MultipartForm form = new MultipartForm(request);
		String fileContent = form.getStringContent();
		setEventFileType(form.getParameter(EVENT_LIST_FILE_TYPE_PARAM));
		setEventsFromFile(fileContent);
	}

	public void setEventFileType(String type)
	{
		m_eventFileType = type;
	}

	public String getEventFileType()
	{
		return m_eventFileType;
	}

	/**
	 * Any parse failure sets a message and keeps the previous event list.
	 */
	public void setEventsFromFile(String fileContent)
	{
		try
		{
			m_availableEvents = new ArrayList<>(EventListFactory.instance().getEventList(fileContent, getEventFileType()));

		}
		catch (Exception e)
		{
			setMessage("Could not parse events file");
		}
	}

	/**
	 * An index below the list size picks that event. Any other index builds an event from the
	 * manually entered label, time and location, with magnitude -1. The result is passed to
	 * addEvent, and a non-numeric index throws NumberFormatException.
	 */
	public void setEventIndex(String index)
	{
		int i = Integer.valueOf(index);
		List<HypoCentre> availableEvents = getAvailableEvents();
		final HypoCentre event;

		if (i < availableEvents.size())
		    event = availableEvents.get(i);
		else
			event = new HypoCentre(m_eventLabel, m_eventTime, m_eventLocation, -1.0F);
		getRetrievalSettings().addEvent(event);
	}

	/*
	 * The event index is write-only; there is nothing to read back.
	 */
	public String getEventIndex()
	{
		return null;
	}

	public void setEventLabel(String label)
	{
		m_eventLabel = label;
	}

	public String getEventLabel()
	{
		return m_eventLabel;
	}

	public void setEventTime(String time)
	{
		m_eventTime = parseTime(time);
	}

	public String getEventTime()
	{
		// Empty text appears only while the time is -1, its initial value.
		return m_eventTime == -1 ? "" : Long.toString(m_eventTime);
	}

	public void setEventLocation(String location)
	{
		m_eventLocation = parseLocation(location);
	}

	public String getEventLocation()
	{
		return m_eventLocation == null ? "" : m_eventLocation.toString();
	}

	/**
	 * Fixed pair of a data-type key and its display label, as listed by getAvailableDataTypes.
	 */
	public static class DataType
	{
		private final String m_type;
		private final String m_label;

		public DataType(String type, String label)
		{
			m_type = type;
			m_label = label;
		}

		public String getType()
		{
			return m_type;
		}

		public String getLabel()
		{
			return m_label;
		}
	}

	/**
	 * A channel label paired with its time-range links, as built by getAvailableTimesList.
	 */
	public class AvailableTimesList
	{
		private final String m_label;
		private final List<AvailableTimeLink> m_timesList;

		public AvailableTimesList(String label, List<AvailableTimeLink> timesList)
		{
			m_label = label;
			m_timesList = timesList;
		}

		public String getLabel()
		{
			return m_label;
		}

		public List<AvailableTimeLink> getTimesList()
		{
			return m_timesList;
		}

		public String toString()
		{
			return m_label;
		}
	}

	/**
	 * One available time range, rendered as an HTML label and a page link that sets the start and
	 * end nanos and then asks for the next page.
	 */
	public class AvailableTimeLink
	{
		private final TimeRange m_timeRange;

		public AvailableTimeLink(TimeRange timeRange)
		{
			m_timeRange = timeRange;
		}

		/**
		 * Start and end with millisecond precision, two non-breaking-space entities, the elapsed
		 * span in parentheses, then a line break.
		 */
		public String getLinkLabel()
		{
			return new StringBuilder()
			.append(DateFormats.getISO8601WithMillis().format(m_timeRange.getStartMillis()))
			.append(" - ")
			.append(DateFormats.getISO8601WithMillis().format(m_timeRange.getEndMillis()))
			.append("&nbsp&nbsp")
			.append("(")
			.append(ElapsedTimeFormat.format(getSpanInMillis()))
			.append(")")
			.append("<BR>")
			.toString();
		}

		private long getSpanInMillis()
		{
			// The span is in nanoseconds; dividing by 1,000,000 gives milliseconds, so
			// 3,000,000,000 becomes 3000.
			return m_timeRange.getSpan() / 1000000L;
		}

		public String getBodyPage()
		{
			// Placeholders for retrievalBean.startNanos and endNanos carry the range bounds in
			// nanoseconds, matching the string setters setStartNanos and setEndNanos.
			return "chooseTime" + DOT_PAGE +
					"?!{" + "retrievalBean" + ".startNanos" +"}=" + m_timeRange.getStart() +
					"&!{" + "retrievalBean" + ".endNanos" +"}=" + m_timeRange.getEnd() +
					"&action=!{" + "retrievalBean" + ".getNextPage}";
		}
	}

	public List<HypoCentre> getAvailableEvents()
	{
		return m_availableEvents;
	}

	public void setAvailableEvents(Collection<HypoCentre> events)
	{
		// Copies the collection into a new list so that setEventIndex can index into it.
		m_availableEvents = new ArrayList<>(events);
	}

	public String getPhaseHtmlOptions(String selected)
	{
		StringBuilder buffer = new StringBuilder();
		for (String phase : getAvailablePhases())
		{
			buffer.append("<OPTION VALUE=\"");
			buffer.append(phase);
			buffer.append("\"");
			// Only an exact, case-sensitive match is marked selected.
			if (selected != null && phase.equals(selected))
				buffer.append(" selected");
			buffer.append('>');
			buffer.append(phase);
			buffer.append("</OPTION>");
		}
		return buffer.toString();
	}

	public int hashCode()
	{
		// Delegates to the settings, so two beans with equal settings hash alike.
		return getRetrievalSettings().hashCode();
	}

	public String toString()
	{
		return getRetrievalSettings().toString();
	}

	/* ---------------------------------------------------------------------
	 * time things
	 * --------------------------------------------------------------------- */

	public boolean isSingleYear()
	{
		if (getAllYears().length == 1)
			return true;
		return false;
	}

	public int getStartTimeItem(int item)
	{
		// Reads a Calendar field, such as Calendar.YEAR, of the earliest data time in GMT.
		return getTimeField(getMinTime(), item);
	}

	public int getEndTimeItem(int item)
	{
		return getTimeField(getMaxTime(), item);
	}

	/**
	 * Years from the earliest to the latest data time, cached until clearTimeCaches; a span from Y
	 * to Y+2 gives three entries. Math.abs makes a reversed range still count its size, while the
	 * years are listed upward from the start.
	 */
	public String[] getAllYears()
	{
		if (m_allYears == null)
		{
			int startYear = getStartTimeItem(Calendar.YEAR);
			int endYear = getEndTimeItem(Calendar.YEAR);
			int numYears = Math.abs(endYear - startYear) + 1;
			if (numYears < 1)
				numYears = 1;
			String[] years = new String[numYears];
			int year = startYear;
			for (int i = 0; i < years.length; i++)
				years[i] = String.valueOf(year++);
			m_allYears = years;
		}
		return m_allYears.clone();
	}

	/**
	 * Within a single month, days run from the start day to the end day, zero-padded; across
	 * months all 31 numbers, 01 to 31, are offered.
	 */
	public String[] getAllDays()
	{
		if (m_allDays == null)
		{
			int numDays = 1;
			int startDay = 1;
			if (isSingleMonth())
			{
				startDay = getStartTimeItem(Calendar.DAY_OF_MONTH);
				int endDay = getEndTimeItem(Calendar.DAY_OF_MONTH);
				numDays = Math.abs(endDay - startDay) + 1;
				if (numDays < 1)
					numDays = 1;
			}
			else
				numDays = 31;
			String[] days = new String[numDays];
			int day = startDay;
			for (int i = 0; i < days.length; i++)
				days[i] = getTimeFieldForDisplay(day++);
			m_allDays = days;
		}
		return m_allDays.clone();
	}

	public boolean isSingleDay()
	{
		if (getAllDays().length == 1)
			return true;
		return false;
	}

	public boolean isSingleMonth()
	{
		if (getAllMonths().length == 1)
			return true;
		return false;
	}

	/**
	 * One year lists the start month through the end month, with at least one entry. Two years
	 * with the start month after the end month wrap around: November (10) to February (1) gives 12
	 * - 10 + 1 + 1 = 4 names. Any other span lists all twelve months, beginning at the start
	 * month.
	 */
	public String[] getAllMonths()
	{
		if (m_allMonths == null)
		{
			int startMonth = getStartTimeItem(Calendar.MONTH);
			int endMonth = getEndTimeItem(Calendar.MONTH);
			int numYears = getAllYears().length;
			int numMonths;

			if (numYears == 1)
			{
				numMonths = Math.max(1, endMonth - startMonth + 1);
			}
			// two years, and start month is after end month
			else if (numYears <= 2 && startMonth > endMonth)
			{
				numMonths = 12 - startMonth + endMonth + 1;
				String[] months = new String[numMonths];

				int i = 0;
				// first year bit
				for (int month = startMonth; month < 12; month++)
				{
					months[i] = getMonthString(month);
					i++;
				}
				// second year bit
				for (int month = 0; month < endMonth + 1; month++)
				{
					months[i] = getMonthString(month);
					i++;
				}
				m_allMonths = months;
			}
			else
				numMonths = 12;

			if (m_allMonths == null)
			{
				String[] months = new String[numMonths];
				int month = startMonth;
				for (int i = 0; i < months.length; i++)
				{
					months[i] = getMonthString(month % 12);
					month++;
				}
				m_allMonths = months;
			}
		}
		return m_allMonths.clone();
	}

	private int getMonthNumber(String month)
	{
		// Case-insensitive; unknown names map to 0, which is January.
		if (month.equalsIgnoreCase(JANUARY))
			return 0;
		else if (month.equalsIgnoreCase(FEBRUARY))
			return 1;
		else if (month.equalsIgnoreCase(MARCH))
			return 2;
		else if (month.equalsIgnoreCase(APRIL))
			return 3;
		else if (month.equalsIgnoreCase(MAY))
			return 4;
		else if (month.equalsIgnoreCase(JUNE))
			return 5;
		else if (month.equalsIgnoreCase(JULY))
			return 6;
		else if (month.equalsIgnoreCase(AUGUST))
			return 7;
		else if (month.equalsIgnoreCase(SEPTEMBER))
			return 8;
		else if (month.equalsIgnoreCase(OCTOBER))
			return 9;
		else if (month.equalsIgnoreCase(NOVEMBER))
			return 10;
		else if (month.equalsIgnoreCase(DECEMBER))
			return 11;
		return 0;
	}

	private String getMonthString(int month)
	{
		// Converts Calendar's 0-based month number to its name; out-of-range values give an empty
		// string.
		switch (month)
		{
			case 0:
				return JANUARY;
			case 1:
				return FEBRUARY;
			case 2:
				return MARCH;
			case 3:
				return APRIL;
			case 4:
				return MAY;
			case 5:
				return JUNE;
			case 6:
				return JULY;
			case 7:
				return AUGUST;
			case 8:
				return SEPTEMBER;
			case 9:
				return OCTOBER;
			case 10:
				return NOVEMBER;
			case 11:
				return DECEMBER;
		}
		return "";
	}

	public List<AvailableTimesList> getAvailableTimesList()
	{
		List<AvailableTimesList>list = new ArrayList<>();
		// One entry per selected band, listing its available time ranges; a band whose
		// availability lookup fails is logged and left out.
		for (StoreBandInfo bandInfo : getSelectedBandInfo())
		{
			LongRangeList<TimeRange> dataAvailability;

			try
			{
				dataAvailability = bandInfo.getDataAvailability();
			}
			catch (Exception e)
			{
				Log.error(this, 1, "Failed to retrieve data availability for channel: " + bandInfo.getChannelString());
				continue;
			}
			List<AvailableTimeLink> timeLinks = new ArrayList<>();

			for(TimeRange element : dataAvailability)
			{
				AvailableTimeLink timeLink = new AvailableTimeLink(element);
				timeLinks.add(timeLink);
			}

			AvailableTimesList avalTimesList = new AvailableTimesList(bandInfo.getChannelString(),timeLinks);
			list.add(avalTimesList);
		}
		return list;
	}

	public List<CurrentChoicesItem> getDataTypeChoice()
	{
		// A single summary row linking back to the data type page.
		CurrentChoicesItem dataType = new CurrentChoicesItem("Data Type: ", getDataTypeLabel(), CHOOSE_DATATYPE_PAGE + DOT_PAGE,"Change Data Type");

		List<CurrentChoicesItem> list = new ArrayList<>();
		list.add(dataType);

		return list;
	}

	public List<NmxField> getChannelSummaryList()
	{
		List<NmxField> list = new ArrayList<>();
		// Channel strings are sorted, then loaded as fields; with nothing selected, the
		// placeholder text is the only entry.
		List<String> channels = getChannelsDataSummary();
		Collections.sort(channels);
		for(String string : channels)
		{
			NmxField channelField = NmxFieldFactory.loadResource(string);
			list.add(channelField);
		}
		return list;
	}

	public String getChannelsBodyPage()
	{
		return CHOOSE_CHANNELS_PAGE + DOT_PAGE;
	}

	public String getChannelsLinkLabel()
	{
		return "Change Channels";
	}

	public String getColumnsBodyPage()
	{
		return CHOOSE_COLUMNS_PAGE + DOT_PAGE;
	}

	public String getColumnsLinkLabel()
	{
		return "Choose Channels";
	}

	public String getStationInfoBodyPage()
	{
		return CHOOSE_STATION_PAGE + DOT_PAGE;
	}

	public String getStationInfoLinkLabel()
	{
		return "Choose Channel Naming";
	}

	public List<CurrentChoicesItem> getDataFormatChoice()
	{
		List<CurrentChoicesItem> choices = new ArrayList<>();
		// State of health gets a row linking to the columns page, the time-series types get a row
		// linking to the format page, and other types get no row.
		if(isStateOfHealth())
		{
			String dataFmtStr = "<I>none</I>";
			if(getDataFormat() != null && getDataFormat().trim().length() > 0)
			{
				dataFmtStr = getDataFormat();
			}
			CurrentChoicesItem sohRow = new CurrentChoicesItem("Soh Data: ", dataFmtStr, CHOOSE_COLUMNS_PAGE + DOT_PAGE,"Change SOH Data");
			choices.add(sohRow);
		}
		else if(isTimeSeries() || isTimeSeriesByEvent())
		{
			String dataFmtStr = "<I>none</I>";
			if(getDataFormat() != null && getDataFormat().trim().length() > 0)
			{
				dataFmtStr = getDataFormat();
			}
			CurrentChoicesItem fmtRow = new CurrentChoicesItem("Data Format: ", dataFmtStr, CHOOSE_FORMAT_PAGE + DOT_PAGE,"Change Format");
			choices.add(fmtRow);
		}
		return choices;
	}

	public List<CurrentChoicesItem> getTimeChoices()
	{
		List<CurrentChoicesItem> choices = new ArrayList<>();
		// Store retrievals show only a warning row. Otherwise start and end rows are built, and
		// for event retrievals the phase and offset are appended, giving text such as 'P-30sec'.
		if (isStore())
		{
			String warningSummary = "This may take a long time.\nNew data will be buffered outside the store and delivered to the store after.";
			CurrentChoicesItem storeWarning = new CurrentChoicesItem("Store Warning: ", warningSummary, null,"");
			choices.add(storeWarning);
		}
		else
		{
			String startTimeString = "<I>none</I>";
			long start = getStartTimeMillis();
			// Long.MAX_VALUE is what getStartTimeMillis returns when no bands are selected, and it
			// is shown as none.
			if (start > 0 && start != Long.MAX_VALUE)
				startTimeString = getStartTimeString();
			if (isTimeSeriesByEvent() && !startTimeString.equals("<I>none</I>"))
			{
				if (getStartEventPhase() != null)
					startTimeString += " "
							+ getStartEventPhase() + '-' + getPreEventTime() + SEC;
				else
					startTimeString = "<I>none</I>";
			}
			CurrentChoicesItem startTimeRow = new CurrentChoicesItem("Start Time: ", startTimeString, CHOOSE_TIME_PAGE + DOT_PAGE,"Change Time");
			choices.add(startTimeRow);

			String endTimeString = "<I>none</I>";
			long end = getEndTimeMillis();
			if (end > 0 && end != Long.MIN_VALUE)
				endTimeString = getEndTimeString();
			if (isTimeSeriesByEvent() && !endTimeString.equals("<I>none</I>"))
			{
				if (getEndEventPhase() != null)
					endTimeString += " "
							+ getEndEventPhase() + '-' + getPostEventTime() + SEC;
				else
					endTimeString = "<I>none</I>";
			}

			if (isTimeSeriesByEvent())
			{
				CurrentChoicesItem phaseRow = new CurrentChoicesItem(END_TIME, endTimeString, CHOOSE_TIME_BY_EVENT_PAGE + DOT_PAGE,"Change Time By Phase");
				choices.add(phaseRow);
			}
			else
			{
				CurrentChoicesItem endTimeRow = new CurrentChoicesItem(END_TIME, endTimeString, null,"");
				choices.add(endTimeRow);
			}
		}
		return choices;
	}

	public List<CurrentChoicesItem> getExtraInfoChoices()
	{
		List<CurrentChoicesItem> choices = new ArrayList<>();
		// Rows appear only for time-series types whose settings require extra info, and the frame
		// length row only when isFormatMiniSeedSorted is true.
		if (isTimeSeries() || isTimeSeriesByEvent())
		{
			if (isRequireExtraInfo())
			{
				String extraInfoString = "<I>none</I>";
				if (getFileDestination() != null && getFileDestination().trim().length() > 0)
				{
					extraInfoString = getFileDestination();
				}
				CurrentChoicesItem extraInfoRow = new CurrentChoicesItem("File Destination: ", extraInfoString, CHOOSE_EXTRA_INFO_PAGE + DOT_PAGE,"Change File Destination");
				choices.add(extraInfoRow);

				if (isFormatMiniSeedSorted())
				{
					CurrentChoicesItem miniSeedSortedRow = new CurrentChoicesItem("Data Frame Length: ", getDataFrameLength(), CHOOSE_EXTRA_INFO_PAGE + DOT_PAGE,"Change Data Frame Length");
					choices.add(miniSeedSortedRow);
				}
			}
		}
		return choices;
	}


	public List<NmxString> getStationInfoList()
	{
		List<NmxString> stationInfoList = new ArrayList<>();
		// Network, station and location rows always appear, with blank values shown as none;
		// sorted channel rows follow only for time-series types.
		addStationInfo(stationInfoList, NETWORK, getNetwork());

		addStationInfo(stationInfoList, STATION, getStation());

		addStationInfo(stationInfoList, LOCATION, getLocation());


		if (isTimeSeries() || isTimeSeriesByEvent())
		{
			String noChannelStr = "No Channels Selected";

			if (getNumSelectedChannels() > 0)
			{
				NmxField[] channels = getSelectedChannelsAsNmxField();
				Arrays.sort(channels);
				for (NmxField channel : channels)
				{
					addStationInfo(stationInfoList, channel.toString() + ": ", getChannelName(channel));
				}
			}
			else
			{
				stationInfoList.add(NmxString.getLiteral(noChannelStr));
			}
		}
		return stationInfoList;
	}

	private void addStationInfo(Collection<NmxString> result, String label, String value)
	{
		String valueString = label + "<I>none</I>";
		if (value != null && value.trim().length() > 0)
		{
			valueString = label + value;
		}
		result.add(NmxString.getLiteral(valueString));
	}

	public List<CurrentChoicesItem> getSelectedEventChoice()
	{
		List<CurrentChoicesItem> choices = new ArrayList<>();
		if (isTimeSeriesByEvent())
		{
			CurrentChoicesItem selectedEventRow = new CurrentChoicesItem(
					"Selected Event: ", "", CHOOSE_EVENT_PAGE + DOT_PAGE,"Change Event");
			choices.add(selectedEventRow);
		}
		return choices;
	}

	public Iterator<NmxString> getTestStringsList()
	{
		// Fixed sample strings, unrelated to the retrieval state.
		List<NmxString> strings = new ArrayList<>();
		strings.add(NmxString.getLiteral("The first item"));
		strings.add(NmxString.getLiteral("The second item long%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%"));
		strings.add(NmxString.getLiteral("item 3"));
		return strings.iterator();
	}

	public List<NmxString> getSelectedEventList()
	{
		List<NmxString> events = new ArrayList<>();
		// Each event line gives the label, ISO time, formatted location, and then the magnitude
		// with 'M' when it is above zero, such as '4.5M'. An empty selection gives one placeholder
		// line.
		if (isTimeSeriesByEvent())
		{
			Collection<HypoCentre> selectedEvents = getSelectedEvents();
			if (selectedEvents != null && !selectedEvents.isEmpty())
			{
				for (HypoCentre event : selectedEvents)
				{
					String str = "";
					if (event.getLabel() != null)
					{
						str += event.getLabel() + " ";
					}
					str += DateFormats.getISO8601NoZone().format(event.getTime());

					str += LOCATION_FORMAT.format(event.getLocation());

					if (event.getMagnitude() > 0)
					{
						str += event.getMagnitude() + "M";
					}
					events.add(NmxString.getLiteral(str));
				}
			}
			else
			{
				events.add(NmxString.getLiteral("No Events Selected"));
			}
		}
		return events;
	}

	private List<String> getChannelsDataSummary()
	{
		List<String> list = new ArrayList<>();
		String[] channels = getSelectedChannels();
		// The placeholder is added only when the selection is empty, so the sort has nothing to
		// reorder in that case.
		if (channels.length == 0)
			list.add("<I>none</I>");
		for (String channel : channels)
			list.add(channel);
		Collections.sort(list);
		return list;
	}



	/**
	 * Resets the instrument-specific selections when the current instrument changes.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		// Reads the new instrument from m_instrumentBean rather than from the Observable argument.
		// It clears the channel, column and station choices along with the column cache built from
		// the old metadata, but keeps the cached format list.
		RetrievalSettings settings = getRetrievalSettings();
		settings.setAssociatedInstrument(m_instrumentBean.getCurrentInstrument());
		settings.clearColumns();
		settings.clearChannels();
		settings.clearStationInfo();
		m_availableColumns = null;

		// fix data format
		settings.setDataFormatString(settings.getDataFormatString());
		// The time caches depend on the old channel selection, which was cleared above.
		clearTimeCaches();
	}

}
