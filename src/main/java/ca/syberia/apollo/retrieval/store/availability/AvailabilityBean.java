/*
 * Backs the availability pages. It keeps the view settings (page, row and movement spans, midnight
 * and Sunday alignment, row height, column width, selected channel, gap tolerance), reads them
 * from a request and writes them back into query strings. It reads packet ranges of the current
 * instrument's time-series bands from the default retrieval store and turns them into per-day
 * percentages, colour codes, per-pixel timeline periods and text gap reports. Whole-store ranges
 * are cached per instrument until refresh, and the current time and store bounds are reset from
 * them on construction and whenever the observed instrument bean notifies. Every link it builds is
 * "availability.page" followed by a query string whose keys take the "!{availabilityBean.<name>}"
 * form.
 */
package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.retrieval.store.StoreInstrumentBean;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.services.BinderService;
import ca.syberia.binder.services.BinderServiceLocator;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.StoreUtil;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.NumberFormatter;
import ca.syberia.util.PlatformHelper;
import ca.syberia.util.StringHelper;
import ca.syberia.util.Time;
import ca.syberia.util.datetime.ElapsedTimeFormat;
import ca.syberia.web.QueryString;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Observer lets a StoreInstrumentBean notify this bean, through update, that the instrument has
 * changed, so the time fields can be reset.
 */
public class AvailabilityBean implements Serializable, Observer {

    /**
     * Used only as the initial capacity of each per-source band list in
     * getSourceToTimeSeriesBandMap. It is a sizing hint and does not limit how many bands a list
     * can hold.
     */
    private static final int EXPECTED_NUMBER_OF_PRIMARY_TIMESERIES = 3;

    /**
     * Each view names the JSP that renders it and the tab it highlights. WEEK and DAY share the
     * timeline page, and TEXT and DETAILS share tab 4. setView resolves names with valueOf, so
     * request values must match these constant names exactly.
     */
    public enum AvailabilityView {
        MONTH("/pages/common/availability/month.jsp", 1),
        WEEK("/pages/common/availability/timeline.jsp", 2),
        DAY("/pages/common/availability/timeline.jsp", 3),
        TEXT("/pages/common/availability/text.jsp", 4),
        DETAILS("/pages/common/availability/textDetails.jsp", 4);

        private final int m_tab;
        private String m_page;

        AvailabilityView(String page, int tabIndex) {
            m_page = page;
            m_tab = tabIndex;
        }

        public int getTab() {
            return m_tab;
        }

        public String getPage() {
            return m_page;
        }
    }

    /**
     * Label/value pairs flattened into one array: even indexes hold labels and odd indexes hold
     * millisecond values as strings. A value is what setGapTolerance expects, and getGapsMessage
     * parses it as a long and scales it to nanoseconds, so "1 s" gives "1000" and then
     * 1,000,000,000 ns.
     */
    public static final String[] GAP_TOLERANCES = {
            "5 min", "300000",
            "1 min", "60000",
            "30 s", "30000",
            "1 s", "1000",
            "500 ms", "500",
            "none", "0",
    };

    /**
     * CSS class names carried by TimelinePeriod instances, which the timeline page uses to colour
     * each run of pixels.
     */
    public static final String CSS_CLASS_GOOD_PERIOD = "availabilityGoodPeriod";
    public static final String CSS_CLASS_BAD_PERIOD = "availabilityBadPeriod";
    public static final String CSS_CLASS_NEUTRAL_PERIOD = "availabilityNeutralPeriod";
    public static final String CSS_CLASS_MIXED_PERIOD = "availabilityMixedPeriod";

    /**
     * Percentage thresholds that getColor and getColorScale read against COLORS, from highest to
     * lowest. The repeated 100 and 0 at both ends make the exact-100 and exact-0 cases separate
     * from the open intervals between them.
     */
    public static final float[] PERCENTS = {100f, 100f, 99f, 95f, 50f, 0f, 0f};
    /**
     * Evaluated in int arithmetic (86,400,000 fits) and then widened to long, so products such as
     * daysSinceSunday * MS_PER_DAY are computed as long.
     */
    public static final long MS_PER_DAY = 24 * 60 * 60 * 1000;

    // Query string parameters
    public static final String MILLISECONDS_PARAM = "milliseconds";
    /**
     * processQuery reads these names raw from the request, while getQueryString writes them
     * wrapped by getBeanParam, so the two sides use different key forms for the same setting.
     */
    public static final String SECONDS_PER_ROW_PARAM = "secondsPerRow";
    public static final String SECONDS_PER_PAGE_PARAM = "secondsPerPage";
    public static final String SECONDS_PER_MOVEMENT_PARAM = "secondsPerMovement";
    public static final String ALIGN_TO_MIDNIGHT_PARAM = "alignToMidnight";
    public static final String ALIGN_TO_SUNDAY_PARAM = "alignToSunday";
    public static final String ROW_HEIGHT_PARAM = "rowHeight";
    public static final String COLUMN_WIDTH_PARAM = "columnWidth";
    public static final String LINKABLE_ROWS_PARAM = "linkableRows";
    /**
     * Possible values of m_showBands, compared ignoring case. getAvailableBandLinks treats any
     * value other than "other" as the time-series listing.
     */
    public static final String SHOW_BANDS_TIMESERIES = "data";
    public static final String SHOW_BANDS_NONTIMESERIES = "other";

    /**
     * Shared single-pixel periods that choosePeriod returns for every pixel. TimelinePeriod has no
     * setters, so one instance can sit in many result arrays.
     */
    private static final TimelinePeriod GOOD_PERIOD = new TimelinePeriod(1, CSS_CLASS_GOOD_PERIOD);
    private static final TimelinePeriod BAD_PERIOD = new TimelinePeriod(1, CSS_CLASS_BAD_PERIOD);
    private static final TimelinePeriod MIXED_PERIOD = new TimelinePeriod(1, CSS_CLASS_MIXED_PERIOD);
    private static final TimelinePeriod NEUTRAL_PERIOD = new TimelinePeriod(1, CSS_CLASS_NEUTRAL_PERIOD);
    /**
     * Prefix of every link built here. The query string produced by QueryString.toString is
     * appended directly after it.
     */
    private static final String AVAILABILITY_PAGE = "availability.page";
    private static final int SECONDS_PER_HOUR = 60 * 60;
    private static final int SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;
    private static final int SECONDS_PER_WEEK = SECONDS_PER_DAY * 7;
    /**
     * Has one entry fewer than PERCENTS. getColor returns COLORS[i - 1] for a percent in
     * (PERCENTS[i], PERCENTS[i - 1]], and getColorScale labels COLORS[i] with PERCENTS[i].
     */
    private final static String[] COLORS = {"#00FF00", "#66FFFF", "#FFFF00", "#FF9900", "#FF9999", "#FF0000"};
    /**
     * Pre-wrapped keys in the same "!{availabilityBean.<name>}" form that getBeanParam builds at
     * run time.
     */
    private static final String PARAM_SHOW_BANDS = "!{availabilityBean.showBands}";
    private static final String PARAM_VIEW = "!{availabilityBean.view}";
    private static final String PARAM_GAP_TOLERANCE = "!{availabilityBean.gapTolerance}";
    private static final String PARAM_CHANNEL_ID = "!{availabilityBean.channelId}";

    /**
     * Defaults to the month view. setView puts it back to MONTH whenever it is given a blank view.
     */
    private AvailabilityView m_view = AvailabilityView.MONTH;

    // Query parameters
    private long m_milliseconds = System.currentTimeMillis();
    /**
     * Filled by resetTimes from the cached whole-store ranges, in milliseconds. Both fields stay 0
     * when no store exists or when the range lookup fails.
     */
    private long m_storeStartMillis = 0L; // start time of currently selected store
    private long m_storeEndMillis = 0L; // end time of currently selected store
    /**
     * With these defaults a page covers one day in rows of four hours, which gives six rows, and
     * moving backward or forward shifts the page by one day.
     */
    private int m_secondsPerPage = SECONDS_PER_DAY;
    private int m_secondsPerRow = SECONDS_PER_HOUR * 4;
    private int m_secondsPerMovement = SECONDS_PER_DAY;
    private boolean m_alignToMidnight = true;
    private boolean m_alignToSunday = false;
    private int m_rowHeight = 30;
    private int m_columnWidth = 20;
    private boolean m_linkableRows = false;

    private String m_selection;
    /**
     * Lazily built by getQueryString(). Every setter of a value that goes into the query string
     * sets it back to null so the next call rebuilds it. Setters of values that are not in the
     * query (store bounds, selection, channel, tolerance) leave it untouched.
     */
    private QueryString m_queryString = null;
    private String m_showBands = SHOW_BANDS_TIMESERIES;
    private String m_currentChannelId;
    /**
     * Milliseconds as text. getGapsMessage parses it with Long.parseLong, so any non-numeric value
     * there throws NumberFormatException.
     */
    private String m_gapTolerance = "0"; // in milliseconds

    // Cache the values accross multiple page views so that we don't recalc all the time
    private final Map<InstrumentId, Collection<List<PacketRange>>> m_rangesForTimeSeriesChannelsCache = new HashMap<InstrumentId, Collection<List<PacketRange>>>();
    /**
     * When null, getCurrentInstrument and getCurrentInstrumentString fall back to
     * MyInstrumentId.get().
     */
    private StoreInstrumentBean m_instrumentBean;

    /**
     * resetTimes replaces the default m_milliseconds (the time the bean was created) with the
     * store end when a store is present. StoreException must be unchecked, because the static link
     * builders call this constructor without declaring or catching it.
     */
    public AvailabilityBean() throws StoreException {
        resetTimes();
    }

    /**
     * Registers this bean as an observer, so every notification from the instrument bean runs
     * update. java.util.Observable ignores a repeated registration of the same observer.
     */
    public void setStoreInstrumentBean(StoreInstrumentBean instrumentBean) {
        m_instrumentBean = instrumentBean;
        instrumentBean.addObserver(this);
    }

    /**
     * Ignores both arguments. The cache is not cleared here, but it is keyed by instrument, so a
     * newly selected instrument gets its own whole-store lookup.
     */
    @Override
    public void update(Observable o, Object arg) {
        resetTimes();
    }

    /**
     * Moves the current time to the latest end of any time-series channel and records the store
     * start and end in milliseconds. Both lookups pass a null range of interest and so share one
     * cached store query per instrument. TooManyGapsInStoreException is only logged, and the
     * previous values remain.
     */
    private void resetTimes() throws StoreException {
        if (getStore() != null) {
            try {
                m_milliseconds = getStoreEndTimeForTimeSeriesChannels();
                m_storeEndMillis = m_milliseconds;
                m_storeStartMillis = getStoreStartTimeForTimeSeriesChannels();
            }
            catch (TooManyGapsInStoreException e) {
                Log.warning(this, 1, "Could not reset times", e);
            }
        }
    }

    /**
     * Settings come first from the store through this() and are then overridden by any request
     * parameters. processQuery calls resetTimes again, but that second pass is served from the
     * cache.
     */
    public AvailabilityBean(HttpServletRequest request) throws StoreException {
        this();
        processQuery(request);
    }

    /**
     * Makes the next whole-store lookup query the store again and asks the instrument bean to
     * reload its list. It does not recompute the time fields itself.
     */
    public void refresh() {
        m_rangesForTimeSeriesChannelsCache.clear();
        if (m_instrumentBean != null) {
            m_instrumentBean.refreshInstrumentList();
        }
    }

    /**
     * Carries only the view term. WEEK is chosen when the page is exactly one week long and DAY in
     * every other case.
     */
    public String getTimelineLink() {
        QueryString query = new QueryString();
        query.addTerm(PARAM_VIEW, (isWeek() ? AvailabilityView.WEEK : AvailabilityView.DAY).toString());
        return AVAILABILITY_PAGE + query.toString();
    }

    /**
     * Same choice of view as the method above, but the link also carries every current setting,
     * positioned at the given time.
     */
    public String getTimelineLink(long milliseconds) {
        QueryString query = getQueryString(milliseconds);
        query.addTerm(PARAM_VIEW, (isWeek() ? AvailabilityView.WEEK : AvailabilityView.DAY).toString());
        return AVAILABILITY_PAGE + query.toString();
    }

    /**
     * Both bound checks compare a millisecond time with the cached whole-store bounds, and both
     * bounds are inclusive. The link is allowed when the target is at or after the store start, or
     * at or before the store end.
     */
    public boolean isLinkBackward(final long timeMillis) throws StoreException, TooManyGapsInStoreException {
        return timeMillis >= getStoreStartTimeForTimeSeriesChannels();
    }

    public boolean isLinkForward(final long timeMillis) throws StoreException, TooManyGapsInStoreException {
        return timeMillis <= getStoreEndTimeForTimeSeriesChannels();
    }

    /**
     * Reuses the cached query until a setter clears it. The cached query is always built for the
     * current m_milliseconds.
     */
    public QueryString getQueryString() {
        if (m_queryString == null) {
            m_queryString = getQueryString(getMilliseconds());
        }
        return m_queryString;
    }

    /**
     * Builds a new query each time and does not touch the cache, so a link for any time can be
     * made without disturbing the current one.
     */
    public QueryString getQueryString(long milliseconds) {
        QueryString query = new QueryString();
        query.addTerm(getBeanParam(MILLISECONDS_PARAM), milliseconds);
        query.addTerm(getBeanParam(SECONDS_PER_PAGE_PARAM), getSecondsPerPage());
        query.addTerm(getBeanParam(SECONDS_PER_ROW_PARAM), getSecondsPerRow());
        query.addTerm(getBeanParam(SECONDS_PER_MOVEMENT_PARAM), getSecondsPerMovement());
        query.addTerm(getBeanParam(ALIGN_TO_MIDNIGHT_PARAM), isAlignToMidnight());
        query.addTerm(getBeanParam(ALIGN_TO_SUNDAY_PARAM), isAlignToSunday());
        query.addTerm(getBeanParam(ROW_HEIGHT_PARAM), getRowHeight());
        query.addTerm(getBeanParam(COLUMN_WIDTH_PARAM), getColumnWidth());
        query.addTerm(getBeanParam(LINKABLE_ROWS_PARAM), isLinkableRows());
        return query;
    }

    /**
     * Steps the calendar through up to seven fixed 24-hour days from its current time and reports
     * whether any step falls within [firstDayInStoreTime, lastDayInStoreTime]. The calendar is put
     * back to its starting time before returning. For example, with cal at a Sunday midnight and
     * the first stored day on the following Wednesday midnight, the step at i = 3 matches and the
     * result is true.
     */
    public boolean makeWeekLink(Calendar cal, long firstDayInStoreTime, long lastDayInStoreTime) {
        boolean weekLink = false;
        long weekStart = cal.getTimeInMillis();
        for (int i = 0; i < 7; i++) {
            if (cal.getTimeInMillis() >= firstDayInStoreTime && cal.getTimeInMillis() <= lastDayInStoreTime) {
                weekLink = true;
                break;
            }
            cal.setTimeInMillis(cal.getTimeInMillis() + MS_PER_DAY);
        }
        cal.setTimeInMillis(weekStart);

        return weekLink;
    }

    /**
     * Sets the calendar to the exact store end time, not to the start of that month. Any alignment
     * to the month is left to the caller.
     */
    public void setCalendarToLastMonthWithData(Calendar cal) throws StoreException, TooManyGapsInStoreException {
        final long storeEndTime = getStoreEndTimeForTimeSeriesChannels();
        cal.setTimeInMillis(storeEndTime);
    }

    /**
     * For example, "milliseconds" becomes "!{availabilityBean.milliseconds}".
     */
    private String getBeanParam(String param) {
        return "!{availabilityBean." + param + "}";
    }

    public long getStoreStartTimeMillis() {
        return m_storeStartMillis;
    }

    /**
     * This setter and the setters below it that feed getQueryString clear the cached query before
     * storing the new value.
     */
    public void setMilliseconds(long milliseconds) {
        m_queryString = null;
        m_milliseconds = milliseconds;
    }

    public boolean isAlignToMidnight() {
        return m_alignToMidnight;
    }

    public void setAlignToMidnight(boolean alignToMidnight) {
        m_queryString = null;
        m_alignToMidnight = alignToMidnight;
    }

    public boolean isAlignToSunday() {
        return m_alignToSunday;
    }

    public void setAlignToSunday(boolean alignToSunday) {
        m_queryString = null;
        m_alignToSunday = alignToSunday;
    }

    public int getSecondsPerPage() {
        return m_secondsPerPage;
    }

    public void setSecondsPerPage(int secondsPerPage) {
        m_queryString = null;
        m_secondsPerPage = secondsPerPage;
    }

    public int getSecondsPerRow() {
        return m_secondsPerRow;
    }

    public void setSecondsPerRow(int secondsPerRow) {
        m_queryString = null;
        m_secondsPerRow = secondsPerRow;
    }

    public int getSecondsPerMovement() {
        return m_secondsPerMovement;
    }

    public void setSecondsPerMovement(int secondsPerMovement) {
        m_queryString = null;
        m_secondsPerMovement = secondsPerMovement;
    }

    public int getRowHeight() {
        return m_rowHeight;
    }

    public void setRowHeight(int height) {
        m_queryString = null;
        m_rowHeight = height;
    }

    public int getColumnWidth() {
        return m_columnWidth;
    }

    public void setColumnWidth(int width) {
        m_queryString = null;
        m_columnWidth = width;
    }

    public boolean isLinkableRows() {
        return m_linkableRows;
    }

    public void setLinkableRows(boolean b) {
        m_queryString = null;
        m_linkableRows = b;
    }

    /**
     * Rows of a day or longer (the week view) link to the day holding the row. Shorter rows (for
     * example the four-hour rows of the day view) link to a week page at that time.
     */
    public String getRowLink(long timeInMillis) {
        if (getSecondsPerRow() >= SECONDS_PER_DAY) {
            return getDayLink(timeInMillis);
        }
        return getWeekLink(timeInMillis);
    }

    /**
     * Runs resetTimes first, so a milliseconds parameter overrides the store end. Absent
     * parameters keep their current values. Numeric parameters that do not parse throw
     * NumberFormatException. For the boolean parameters, any value other than "true" (ignoring
     * case) sets false.
     */
    private void processQuery(HttpServletRequest request) {
        resetTimes();
        String millisecondsParam = request.getParameter(MILLISECONDS_PARAM);
        String secondsPerPageParam = request.getParameter(SECONDS_PER_PAGE_PARAM);
        String secondsPerRowParam = request.getParameter(SECONDS_PER_ROW_PARAM);
        String secondsPerMovementParam = request.getParameter(SECONDS_PER_MOVEMENT_PARAM);
        String alignToMidnightParam = request.getParameter(ALIGN_TO_MIDNIGHT_PARAM);
        String alignToSundayParam = request.getParameter(ALIGN_TO_SUNDAY_PARAM);
        String rowHeightParam = request.getParameter(ROW_HEIGHT_PARAM);
        String columnWidthParam = request.getParameter(COLUMN_WIDTH_PARAM);
        String linkableRowsParam = request.getParameter(LINKABLE_ROWS_PARAM);

        if (millisecondsParam != null) {
            setMilliseconds(Long.parseLong(millisecondsParam));
        }
        if (secondsPerPageParam != null) {
            setSecondsPerPage(Integer.parseInt(secondsPerPageParam));
        }
        if (secondsPerRowParam != null) {
            setSecondsPerRow(Integer.parseInt(secondsPerRowParam));
        }
        if (secondsPerMovementParam != null) {
            setSecondsPerMovement(Integer.parseInt(secondsPerMovementParam));
        }
        if (alignToMidnightParam != null) {
            if (alignToMidnightParam.equalsIgnoreCase("true")) {
                setAlignToMidnight(true);
            } else {
                setAlignToMidnight(false);
            }
        }
        if (alignToSundayParam != null) {
            if (alignToSundayParam.equalsIgnoreCase("true")) {
                setAlignToSunday(true);
            } else {
                setAlignToSunday(false);
            }
        }
        if (rowHeightParam != null) {
            setRowHeight(Integer.parseInt(rowHeightParam));
        }
        if (columnWidthParam != null) {
            setColumnWidth(Integer.parseInt(columnWidthParam));
        }
        if (linkableRowsParam != null) {
            if (linkableRowsParam.equalsIgnoreCase("true")) {
                setLinkableRows(true);
            } else {
                setLinkableRows(false);
            }
        }
    }

    /**
     * Subtracts the time of day, read from the calendar's own fields, so the result is midnight in
     * the calendar's time zone. For example, 14:30:15.250 is 52,215,250 ms past midnight, and that
     * amount is taken off.
     */
    public static long setToMidnight(Calendar cal) {
        long milliseconds = cal.getTimeInMillis();
        int msSinceMidnight = getMillisSinceMidnight(cal);
        milliseconds -= msSinceMidnight;
        cal.setTimeInMillis(milliseconds);

        return milliseconds;
    }

    /**
     * Calendar.SUNDAY is 1, so DAY_OF_WEEK minus SUNDAY is the number of days since Sunday. A
     * Wednesday (4) moves back 3 fixed 24-hour days.
     */
    public static long setToPreviousSunday(Calendar cal) {
        long milliseconds = cal.getTimeInMillis();
        final int day = cal.get(Calendar.DAY_OF_WEEK);
        if (day != Calendar.SUNDAY) {
            int daysSinceSunday = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            milliseconds -= daysSinceSunday * MS_PER_DAY;
        }
        cal.setTimeInMillis(milliseconds);

        // The calendar was moved first, so these fields are read from the Sunday being aligned.
        // Removing them leaves that Sunday at midnight.
        int msSinceMidnight = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
        msSinceMidnight += cal.get(Calendar.MINUTE) * 60 * 1000;
        msSinceMidnight += cal.get(Calendar.SECOND) * 1000;
        msSinceMidnight += cal.get(Calendar.MILLISECOND);
        milliseconds -= msSinceMidnight;
        cal.setTimeInMillis(milliseconds);

        return milliseconds;
    }

    /**
     * The data source's string form is passed to StoreUtil as the filter for band selection.
     */
    public Collection<BandId> getTimeSeriesBands(NmxField dataSource) {
        return StoreUtil.getTimeSeriesBands(dataSource.toString(), getStore());
    }

    public Map<InstrumentId, List<BandId>> getSourceToTimeSeriesBandMap() {
        return getSourceToTimeSeriesBandMap(getCurrentInstrumentString());
    }

    /**
     * A band is kept when it is time series and its string contains the filter, or when the filter
     * is null. Bands are sorted before grouping, so each source's list is in BandId order, while
     * the order of sources in the HashMap is unspecified. With no store the map is empty.
     */
    public Map<InstrumentId, List<BandId>> getSourceToTimeSeriesBandMap(String filter) {
        Map<InstrumentId, List<BandId>> result = new HashMap<InstrumentId, List<BandId>>();

        final RetrievalStore store = getStore();
        if (store != null) {
            List<BandId> bandIds = new ArrayList<BandId>(store.getBandIds());
            Collections.sort(bandIds);
            for (BandId band : bandIds) {
                if (band.isTimeSeries() && (filter == null || band.toString().indexOf(filter) > -1)) {
                    InstrumentId dataSource = band.getDataSource();
                    List<BandId> theseBands = result.get(dataSource);
                    if (theseBands == null) {
                        theseBands = new ArrayList<BandId>(EXPECTED_NUMBER_OF_PRIMARY_TIMESERIES);
                        result.put(dataSource, theseBands);
                    }
                    theseBands.add(band);
                }
            }
        }
        return result;
    }


    /**
     * The TreeSet sorts the bands and drops duplicates from what StoreUtil returns.
     */
    public SortedSet<BandId> getAvailableTimeSeriesBands(String acceptFilter) {
        SortedSet<BandId> result = new TreeSet<BandId>();
        RetrievalStore store = getStore();
        for (BandId band : StoreUtil.getTimeSeriesBands(acceptFilter, store)) {
            result.add(band);
        }

        return result;
    }

    /**
     * A NoStoreException yields an empty list. Meta bands are always skipped. When showBands is
     * "other" only non-time-series bands are listed, otherwise only time-series bands. Sorting
     * uses BandLink.compareTo, which is BandId order.
     */
    public List<BandLink> getAvailableBandLinks() {
        RetrievalStore store;
        try {
            store = getStore();
        } catch (NoStoreException e) {
            return Collections.emptyList();
        }

        final Collection<BandId> bands = StoreUtil.getBandsForFilter(store, getCurrentInstrumentString());
        final List<BandLink> result = new ArrayList<BandLink>();
        final boolean other = getShowBands().equalsIgnoreCase(SHOW_BANDS_NONTIMESERIES);
        for (BandId band : bands) {
            if (!band.isMeta()) {
                if (other) {
                    if (!band.isTimeSeries()) {
                        result.add(new BandLink(band, store));
                    }
                } else if (band.isTimeSeries()) {
                    result.add(new BandLink(band, store));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Filters by the current instrument string.
     */
    public void getAvailabilityHeightRanges(Map<BandId, TimelinePeriod[]> result, long startTime, long endTime)
            throws StoreException, TooManyGapsInStoreException {
        getAvailabilityHeightRanges(result, startTime, endTime, getCurrentInstrumentString());
    }

    /**
     * Adds or replaces one entry per matching time-series band in the caller's map. The bounds go
     * into an InclusiveExclusiveTimeRange and are compared with PacketRange times, so they are
     * nanoseconds. With no store the map is left unchanged.
     */
    public void getAvailabilityHeightRanges(Map<BandId, TimelinePeriod[]> result, long startTime, long endTime, String acceptFilter)
            throws StoreException, TooManyGapsInStoreException {

        final int rowHeight = getRowHeight();
        RetrievalStore store = getStore();
        if (store != null) {
            for (BandId band : getAvailableTimeSeriesBands(acceptFilter)) {
                final Collection<PacketRange> ranges = store.getAvailableRanges(band, new InclusiveExclusiveTimeRange(startTime, endTime));
                final TimelinePeriod[] heights = getHeightRangesOfPeriod(ranges, startTime, endTime, rowHeight);
                result.put(band, heights);
            }
        }
    }

    /**
     * True only for "data", ignoring case. Any other value, including an unrecognised one, gives
     * false.
     */
    public boolean isShowTimeSeries() {
        return getShowBands().equalsIgnoreCase(SHOW_BANDS_TIMESERIES);
    }

    public String getShowBands() {
        return m_showBands;
    }

    /**
     * Stores the value as given. getAvailableBandLinks decides what it means.
     */
    public void setShowBands(String showBands) {
        m_showBands = showBands;
    }

    /**
     * Pages longer than a day get a week title, whose WEEK_OF_YEAR follows the calendar's locale
     * rules. Pages of a day or shorter get the weekday and date.
     */
    public String getTitle(Calendar cal) {
        if (getSecondsPerPage() > SECONDS_PER_DAY) {
            return "Week " + cal.get(Calendar.WEEK_OF_YEAR) + " of " + cal.get(Calendar.YEAR);
        }
        final long timeInMillis = cal.getTimeInMillis();
        return DateFormats.getDayOfWeek().format(timeInMillis) + ", " + DateFormats.getDateOnly().format(timeInMillis);
    }

    /**
     * Rows of a day or more show the weekday and date. Shorter rows show only the time of day.
     */
    public String getRowTitle(long timeInMillis) {
        if (getSecondsPerRow() >= SECONDS_PER_DAY) {
            return DateFormats.getDayOfWeek().format(timeInMillis) + "  " + DateFormats.getDateOnly().format(timeInMillis);
        }
        return DateFormats.getTimeOnly().format(timeInMillis);
    }

    public static String getMonthLink() {
        QueryString query = new QueryString(PARAM_VIEW, AvailabilityView.MONTH.toString());
        return AVAILABILITY_PAGE + query.toString();
    }

    /**
     * Builds the milliseconds key inline in the same form getBeanParam produces, because this
     * static method has no bean to call it on.
     */
    public static String getMonthLink(long milliseconds) {
        QueryString query = new QueryString(PARAM_VIEW, AvailabilityView.MONTH.toString());
        query.addTerm("!{availabilityBean." + MILLISECONDS_PARAM + "}", milliseconds);
        return AVAILABILITY_PAGE + query.toString();
    }

    /**
     * Creates a temporary bean only to reuse getQueryString with week settings: a one-week page of
     * one-day rows (seven rows), aligned to Sunday midnight, with clickable rows. Construction
     * still runs resetTimes against the store. The bean's own time is not used, because
     * timeInMillis is passed in explicitly.
     */
    public static String getWeekLink(long timeInMillis) {
        AvailabilityBean bean = new AvailabilityBean();
        bean.setAlignToSunday(true);
        bean.setAlignToMidnight(true);
        bean.setLinkableRows(true);
        bean.setSecondsPerMovement(SECONDS_PER_WEEK);
        bean.setSecondsPerPage(SECONDS_PER_WEEK);
        bean.setSecondsPerRow(SECONDS_PER_DAY);

        QueryString query = bean.getQueryString(timeInMillis);
        query.addTerm(PARAM_VIEW, AvailabilityView.WEEK.toString());
        return AVAILABILITY_PAGE + query.toString();
    }

    /**
     * Same approach for a one-day page. SECONDS_PER_DAY / 6 is 14,400 s, which gives six rows of
     * four hours, and rows are not linkable.
     */
    public static String getDayLink(long timeInMillis) {
        AvailabilityBean bean = new AvailabilityBean();
        bean.setAlignToSunday(false);
        bean.setAlignToMidnight(true);
        bean.setLinkableRows(false);
        bean.setSecondsPerMovement(SECONDS_PER_DAY);
        bean.setSecondsPerPage(SECONDS_PER_DAY);
        bean.setSecondsPerRow(SECONDS_PER_DAY / 6);

        QueryString query = bean.getQueryString(timeInMillis);
        query.addTerm(PARAM_VIEW, AvailabilityView.DAY.toString());
        return AVAILABILITY_PAGE + query.toString();
    }

    /**
     * Exact comparisons: a page of any other length is neither a day nor a week.
     */
    public boolean isDay() {
        return getSecondsPerPage() == SECONDS_PER_DAY;
    }

    public boolean isWeek() {
        return getSecondsPerPage() == SECONDS_PER_WEEK;
    }

    /**
     * Adds one extra row on Linux to the calendar's actual maximum WEEK_OF_MONTH. A month whose
     * maximum is 5 gets 6 rows there and 5 rows on other platforms.
     */
    public int getWeeksToShowPerMonth(Calendar cal) {
        if (PlatformHelper.isLinux()) {
            return cal.getActualMaximum(Calendar.WEEK_OF_MONTH) + 1;
        }
        else {
            return cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
        }
    }

    /**
     * Worked bands: exactly 100 returns COLORS[0], exactly 0 returns the last colour, 99.5 returns
     * COLORS[1], 97 returns COLORS[2], 60 returns COLORS[3] and 10 returns COLORS[4]. The loop
     * step at i = 1 never matches, because it would need 100 < percent <= 100. Values outside 0 to
     * 100 reach the final return.
     */
    public String getColor(float percent) {
        if (percent == PERCENTS[0]) {
            return COLORS[0];
        }
        if (percent == PERCENTS[PERCENTS.length - 1]) {
            return COLORS[COLORS.length - 1];
        }

        for (int i = 1; i < PERCENTS.length; i++) {
            if (PERCENTS[i] < percent && percent <= PERCENTS[i - 1]) {
                return COLORS[i - 1];
            }
        }

        return COLORS[COLORS.length - 1];
    }

    /**
     * Emits one HTML table cell per colour, from the last colour to the first. The first and last
     * cells print a bare 0 and 100, and the cells between them print "&lt;" before the threshold,
     * so the labels read 0, <50, <95, <99, <100, 100.
     */
    public String getColorScale() {
        StringBuilder result = new StringBuilder();
        DecimalFormat format = new DecimalFormat("0");
        for (int i = COLORS.length - 1; i >= 0; i--) {
            result.append("<td class=\"availabilityScale\" style=\"background-color: " + COLORS[i] + ";\">");
            if (i != COLORS.length - 1 && i != 0) {
                result.append("&lt;");
            }
            result.append(format.format(PERCENTS[i]));
            result.append("</td>");
        }
        return result.toString();
    }

    /**
     * Indexes match Calendar.MONTH, where JANUARY is 0. Any index outside 0 to 11 returns an empty
     * string.
     */
    public String getMonthName(int monthField) {
        switch (monthField) {
            case 0:
                return "January";
            case 1:
                return "February";
            case 2:
                return "March";
            case 3:
                return "April";
            case 4:
                return "May";
            case 5:
                return "June";
            case 6:
                return "July";
            case 7:
                return "August";
            case 8:
                return "September";
            case 9:
                return "October";
            case 10:
                return "November";
            case 11:
                return "December";
        }
        return "";
    }

    /**
     * Averages the per-channel percentages for the day holding cal. For example, channels at 100,
     * 50 and 0 give 50. A range of interest is passed, so this always queries the store instead of
     * the cache. If no channel lists come back, 0f / 0 gives NaN.
     */
    public float getPercentAvailable(Calendar cal, boolean ignoreEndOfDayGap, boolean ignoreStartOfDayGap)
            throws StoreException, TooManyGapsInStoreException {

        float percent = 0.0f;

        TimeRange time = getTimeRangeForContainingDay(cal);
        Collection<List<PacketRange>> timeSeriesRanges = getRangesForTimeSeriesChannels(time);
        for (List<PacketRange> ranges : timeSeriesRanges) {
            percent += getPercentAvailableForDay(ranges, time, ignoreEndOfDayGap, ignoreStartOfDayGap);
        }
        percent /= timeSeriesRanges.size();

        return percent;
    }

    /**
     * Runs from midnight of cal's day, in its time zone, for a fixed 24 hours, converted to
     * nanoseconds.
     */
    private TimeRange getTimeRangeForContainingDay(Calendar cal) {
        int msSinceMidnight = getMillisSinceMidnight(cal);
        long millisecondsStart = cal.getTimeInMillis() - msSinceMidnight;
        long millisecondsEnd = millisecondsStart + MS_PER_DAY;
        return new InclusiveExclusiveTimeRange(Time.millisToNanos(millisecondsStart), Time.millisToNanos(millisecondsEnd));
    }

    /**
     * All times are nanoseconds, and the result's pixel counts add up to rowHeight. The
     * multi-range path returns rowHeight one-pixel periods, while the other paths return a few
     * periods that each span several pixels, so renderers must use getNumPixels rather than the
     * array length.
     */
    public TimelinePeriod[] getHeightRangesOfPeriod(Collection<PacketRange> ranges, long timeSegmentStart, long timeSegmentEnd, int rowHeight) {
        final long rangesStartTimeNs = findRangesStartNanos(ranges);
        final long rangesEndTimeNs = findRangesEndNanos(ranges);

        // The segment lies wholly before the earliest start or wholly after the latest end, so the
        // entire row is one neutral block.
        if (timeSegmentStart >= rangesEndTimeNs || timeSegmentEnd <= rangesStartTimeNs) {
            // NO available time in this period
            return new TimelinePeriod[]{new TimelinePeriod(rowHeight, CSS_CLASS_NEUTRAL_PERIOD)};
        }

        if (ranges.size() == 0) {
            return new TimelinePeriod[]{new TimelinePeriod(rowHeight, CSS_CLASS_BAD_PERIOD)};
        }

        // A single range can be described by block boundaries, so the pixel-by-pixel
        // classification below is not needed.
        if (ranges.size() == 1) {
            PacketRange range = ranges.iterator().next();
            return getHeightRangeOfPeriod(range, timeSegmentStart, timeSegmentEnd, rowHeight);
        }

        // Multiple ranges to process
        LongRangeList<TimeRange> timeRanges = makeTimeRangeList(ranges, timeSegmentStart, timeSegmentEnd);

        // Next we must deal with availability between packetRangeStart and packetRangeEnd, and
        // maybe a gap between timeSegmentStart and packetRangeStart and/or between packetRangeEnd and timeSegmentEnd
        long totalSpan = timeSegmentEnd - timeSegmentStart;
        // Integer division drops the remainder. For example, a four-hour segment
        // (14,400,000,000,000 ns) over 30 pixels gives 480,000,000,000 ns per pixel.
        long nsPerPixel = totalSpan / rowHeight;

        TimelinePeriod[] result = new TimelinePeriod[rowHeight];
        int i = 0;
        long timeNs = timeSegmentStart;
        // Each pixel covers [timeNs, timeNs + nsPerPixel). The loop ends once rowHeight entries
        // are filled, and any slots it leaves empty are filled as bad below, so no entry stays
        // null.
        while (timeNs <= timeSegmentEnd && i < rowHeight) { // pixel by pixel
            result[i] = choosePeriod(timeRanges, timeNs, nsPerPixel, rangesStartTimeNs, rangesEndTimeNs);
            timeNs += nsPerPixel;
            i++;
        }
        if (i < rowHeight) {
            for (; i < rowHeight; i++) {
                result[i] = BAD_PERIOD;
            }
        }
        return result;
    }

    /**
     * Returns neutral when the pixel lies outside the overall span from the earliest start to the
     * latest end. Inside that span it returns good when the range list contains the pixel, mixed
     * when any range overlaps it, and bad otherwise. With ranges 0–100 and 150–300, the pixel [90,
     * 110) overlaps the first range and is mixed, while [110, 140) overlaps neither and is bad.
     */
    private TimelinePeriod choosePeriod(LongRangeList<TimeRange> timeRanges, long timeNs, long nsPerPixel, long rangesStartTime, long rangesEndTime) {
        TimelinePeriod resultRange = null;

        if (timeNs < rangesEndTime && (timeNs + nsPerPixel) > rangesStartTime) {
            TimeRange rangeToMatch = new InclusiveExclusiveTimeRange(timeNs, (timeNs + nsPerPixel));
            if (timeRanges.contains(rangeToMatch)) {
                resultRange = GOOD_PERIOD;
            } else {
                // Check for partial overlap
                for (TimeRange range : timeRanges) {
                    if (range.doesOverlap(rangeToMatch)) {
                        resultRange = MIXED_PERIOD;
                        break;
                    }
                }
            }
        } else { // This context range is NEUTRAL
            resultRange = NEUTRAL_PERIOD;
        }

        if (resultRange == null) { // It is not in any range
            resultRange = BAD_PERIOD;
        }

        return resultRange;
    }

    /**
     * A range is kept when it contains either end of the segment, or when it starts after the
     * segment start and ends no later than the segment end. Ranges wholly before or after the
     * segment are dropped. For the segment 100–200: 50–80 is skipped, 120–180 is kept, and 90–150
     * is kept because it contains 100.
     */
    protected LongRangeList<TimeRange> makeTimeRangeList(Collection<PacketRange> ranges, long timeSegmentStart, long timeSegmentEnd) {
        LongRangeList<TimeRange> timeRanges = new LongRangeList<TimeRange>();
        for (PacketRange range : ranges) {
            TimeRange timeRange = new InclusiveExclusiveTimeRange(range.getStartTime(), range.getEndTime());
            if (!timeRange.contains(timeSegmentStart) && !timeRange.contains(timeSegmentEnd)) {
                // neither end of the segment is covered, so only keep ranges lying inside the segment
                if (timeSegmentStart >= timeRange.getStart() || timeRange.getEnd() > timeSegmentEnd) {
                    continue;
                }
            }
            timeRanges.add(timeRange);
        }
        return timeRanges;
    }

    /**
     * Truncating division. For example, a 1,000 ns span at 300 ns per pixel gives 3 pixels.
     */
    private int getNumPixels(long start, long end, long nsPerPixel) {
        return (int) ((end - start) / nsPerPixel);
    }

    /**
     * Handles four cases: the range covers the whole segment (all good), starts inside and runs
     * past the end (neutral then good), starts before and ends inside (good then neutral), or
     * anything else (neutral, good, neutral). The last block always takes rowHeight minus the
     * others, so rounding losses land there.
     */
    private TimelinePeriod[] getHeightRangeOfPeriod(PacketRange range, long timeSegmentStart, long timeSegmentEnd, int rowHeight) {
        long nsPerPixel = (timeSegmentEnd - timeSegmentStart) / rowHeight;
        if (range.getStartTime() <= timeSegmentStart &&
                range.getEndTime() >= timeSegmentEnd) {
            return new TimelinePeriod[]{new TimelinePeriod(rowHeight, CSS_CLASS_GOOD_PERIOD)};
        }
        if (range.getStartTime() > timeSegmentStart &&
                range.getStartTime() < timeSegmentEnd &&
                range.getEndTime() > timeSegmentEnd) {
            int good = getNumPixels(range.getStartTime(), timeSegmentEnd, nsPerPixel);
            return new TimelinePeriod[]{
                    new TimelinePeriod(rowHeight - good, CSS_CLASS_NEUTRAL_PERIOD),
                    new TimelinePeriod(good, CSS_CLASS_GOOD_PERIOD)
            };
        }
        if (range.getStartTime() < timeSegmentStart &&
                range.getEndTime() > timeSegmentStart &&
                range.getEndTime() < timeSegmentEnd) {
            int good = getNumPixels(timeSegmentStart, range.getEndTime(), nsPerPixel);
            return new TimelinePeriod[]{
                    new TimelinePeriod(good, CSS_CLASS_GOOD_PERIOD),
                    new TimelinePeriod(rowHeight - good, CSS_CLASS_NEUTRAL_PERIOD),
            };
        }

        // Fall through case is for when range is completely within the time period
        int firstBad = getNumPixels(timeSegmentStart, range.getStartTime(), nsPerPixel);
        int good = getNumPixels(range.getStartTime(), range.getEndTime(), nsPerPixel);
        // Data shorter than one pixel would otherwise vanish, so it is drawn as a single mixed
        // pixel, and the trailing neutral block shrinks by one to keep the total at rowHeight.
        if (good == 0) {
            good = 1;
            return new TimelinePeriod[]{
                    new TimelinePeriod(firstBad, CSS_CLASS_NEUTRAL_PERIOD),
                    new TimelinePeriod(good, CSS_CLASS_MIXED_PERIOD),
                    new TimelinePeriod(rowHeight - firstBad - good, CSS_CLASS_NEUTRAL_PERIOD),
            };
        }
        return new TimelinePeriod[]{
                new TimelinePeriod(firstBad, CSS_CLASS_NEUTRAL_PERIOD),
                new TimelinePeriod(good, CSS_CLASS_GOOD_PERIOD),
                new TimelinePeriod(rowHeight - firstBad - good, CSS_CLASS_NEUTRAL_PERIOD),
        };
    }

    /**
     * Read from the calendar's fields in its own time zone. The maximum, 86,399,999, fits in an
     * int.
     */
    public static int getMillisSinceMidnight(Calendar cal) {
        int msSinceMidnight = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
        msSinceMidnight += cal.get(Calendar.MINUTE) * 60 * 1000;
        msSinceMidnight += cal.get(Calendar.SECOND) * 1000;
        msSinceMidnight += cal.get(Calendar.MILLISECOND);
        return msSinceMidnight;
    }


    /**
     * Passes the two flags on in the same order: end of day first, then start of day.
     */
    public static float getPercentAvailableForDay(Collection<PacketRange> packetRanges, TimeRange time,
                                                  boolean ignoreEndOfDayGap, boolean ignoreStartOfDayGap) {


        return getPercentAvailable(packetRanges, time, ignoreEndOfDayGap, ignoreStartOfDayGap);
    }

    /**
     * Returns 0 for null or empty input, and 100 as soon as one range covers the whole window.
     * Otherwise it adds up each range's overlap with the window. First and last are taken in
     * iteration order, so the ignore flags assume ranges sorted by time. The result is an integer
     * percentage returned as a float.
     */
    public static float getPercentAvailable(Collection<PacketRange> packetRanges, TimeRange time, boolean ignoreGapAtEnd,
                                            boolean ignoreGapAtStart) {
        if (packetRanges == null || packetRanges.size() < 1) {
            return 0f;
        }

        long nanoStart = time.getStart();
        long nanoEnd = time.getEnd();
        long timeAvailable = 0L;

        PacketRange range;
        PacketRange firstRange = null, lastRange = null;
        for (Iterator<PacketRange> iterator = packetRanges.iterator(); iterator.hasNext(); ) {
            range = iterator.next();
            if (firstRange == null) {
                firstRange = range;
            }
            if (nanoStart >= range.getStartTime() && nanoEnd <= range.getEndTime()) {
                return 100f; // end and begining are in the same range.  100% available.
            }
            if (nanoStart < range.getStartTime() && nanoEnd > range.getStartTime() && nanoEnd < range.getEndTime()) {
                timeAvailable += nanoEnd - range.getStartTime();
            } else if (nanoStart > range.getStartTime() && nanoStart < range.getEndTime() && nanoEnd > range.getEndTime()) {
                timeAvailable += range.getEndTime() - nanoStart;
            } else if (nanoStart <= range.getStartTime() && nanoEnd >= range.getEndTime()) {
                timeAvailable += range.getEndTime() - range.getStartTime();
            }
            lastRange = range;
        }

        // Example: window 0–1,000 ns with ranges 200–500 and 700–1,200 gives 300 + 300 = 600,
        // which is 60%. With ignoreGapAtStart the start moves to 200, giving 600 * 100 / 800 = 75.
        // Either move narrows the denominator only, because the available time was already summed.
        if (ignoreGapAtEnd && lastRange != null && lastRange.getEndTime() < nanoEnd) { // if it ignores the end and the lastRange is before, then reset the end
            nanoEnd = lastRange.getEndTime();
        }
        if (ignoreGapAtStart && firstRange != null && firstRange.getStartTime() > nanoStart) { // If it ignores the beginning of the day, reset it off of the first Range time.
            nanoStart = firstRange.getStartTime();
        }
        long percent = (100 * timeAvailable) / (nanoEnd - nanoStart);
        if (timeAvailable > 0 && percent < 1) // some data is available but the percent rounds down to 0, so report 1
        {
            percent = 1;
        }

        return percent;
    }

    /**
     * A run of numPixels rows drawn with one CSS class. The constructor is package-private and
     * there are no setters, so instances are built only in this package and never change after
     * construction.
     */
    public static class TimelinePeriod {
        private int m_numPixels = -1;
        private final String m_cssClass;

        TimelinePeriod(int numPixels, String cssClass) {
            m_numPixels = numPixels;
            m_cssClass = cssClass;
        }

        public String getCssClass() {
            return m_cssClass;
        }

        public int getNumPixels() {
            return m_numPixels;
        }
    }

    /**
     * Chooses the unit by comparing the millisecond span with one day, one hour and one minute,
     * checking the largest first. NumberFormatter supplies the digits, with "N/A" as its fallback
     * text.
     */
    protected String formatTimeSpan(long milliseconds) {
        if (milliseconds > MS_PER_DAY) {
            return NumberFormatter.format(milliseconds / SECONDS_PER_DAY, -3, 1, "N/A") + " d";
        }
        if (milliseconds > SECONDS_PER_HOUR * 1000) {
            return NumberFormatter.format(milliseconds / SECONDS_PER_HOUR, -3, 1, "N/A") + " h";
        }
        if (milliseconds > 60 * 1000) {
            return NumberFormatter.format(milliseconds / 60, -3, 1, "N/A") + " min";
        }
        return NumberFormatter.format(milliseconds, -3, 1, "N/A") + " s";
    }

    public static String getTextLink() {
        return getTextLink(SHOW_BANDS_TIMESERIES);
    }

    /**
     * The type becomes the show-bands term, so "data" or "other" selects which listing the text
     * page shows.
     */
    public static String getTextLink(String type) {
        QueryString query = new QueryString(PARAM_VIEW, AvailabilityView.TEXT.toString());
        query.addTerm(PARAM_SHOW_BANDS, type);
        return AVAILABILITY_PAGE + query.toString();
    }

    public String getChannelId() {
        return m_currentChannelId;
    }

    /**
     * A blank or whitespace-only id becomes null, so later checks only need to handle null. A null
     * id stays null.
     */
    public void setChannelId(String id) {
        if (id != null && id.trim().length() == 0) {
            m_currentChannelId = null;
        } else {
            m_currentChannelId = id;
        }
    }

    public String getGapTolerance() {
        return m_gapTolerance;
    }

    /**
     * Stored without checks. An unparseable value only fails later, in getGapsMessage.
     */
    public void setGapTolerance(String tolerance) {
        m_gapTolerance = tolerance;
    }

    /**
     * Requires a store and a channel id. The percentage is truncated to one decimal place by
     * NumberFormatter.
     */
    public String getPercentUsedFromChannelId() {
        final RetrievalStore store = getStore();
        final String channelId = getChannelId();
        final BandId bandId = BandId.get(channelId);
        return NumberFormatter.truncToPrecision(String.valueOf(store.percentUsed(bandId)), 1) + "% of Used Space in Store";
    }

    /**
     * Store times are nanoseconds, so dividing by 1,000,000 gives the milliseconds that Date
     * expects.
     */
    public String getFormattedStartFromChannelId() {
        final RetrievalStore store = getStore();
        final String channelId = getChannelId();
        final BandId bandId = BandId.get(channelId);
        final TimeRange time = store.getOverallAvailableTime(bandId);
        return DateFormats.getISO8601NoZone().format(new Date(time.getStart() / 1000000L));
    }

    public String getFormattedEndFromChannelId() {
        final RetrievalStore store = getStore();
        final String channelId = getChannelId();
        final BandId bandId = BandId.get(channelId);
        final TimeRange time = store.getOverallAvailableTime(bandId);
        return DateFormats.getISO8601NoZone().format(new Date(time.getEnd() / 1000000L));
    }

    public boolean isHaveGapsFromChannelId() throws StoreException {
        final List<GapRange> list = getPacketGapsFromChannelId();
        return !list.isEmpty();
    }

    private List<GapRange> getPacketGapsFromChannelId() throws StoreException {
        final RetrievalStore store = getStore();
        final String channelId = getChannelId();
        final BandId bandId = BandId.get(channelId);
        return store.getPacketGaps(bandId);
    }

    /**
     * Wraps each gap in the order the store returns them. An empty gap list gives an empty result.
     */
    public List<GapDetailStrings> getGapDetailsFromChannelId() throws StoreException {
        final List<GapRange> list = getPacketGapsFromChannelId();
        final ArrayList<GapDetailStrings> pktDetailStrings = new ArrayList<GapDetailStrings>();

        for (GapRange gapRange : list) {
            pktDetailStrings.add(new GapDetailStrings(gapRange));
        }
        return pktDetailStrings;
    }

    /**
     * Returns an empty string when no channel is selected or no store exists. A positive tolerance
     * removes shorter gaps from the collection the store returned. For example, tolerance "1000"
     * is 1,000,000,000 ns, and with 5 gaps of which 3 are shorter the message is "2 of 5 Gaps
     * exceed tolerance". A zero or negative tolerance gives "5 Gaps".
     */
    public String getGapsMessage() throws StoreException {
        String retStr = "";

        final String chanId = getChannelId();
        final RetrievalStore store = getStore();

        if ((chanId == null) || (chanId.trim().length() == 0) || (store == null)) {
            return retStr;
        }

        long adjTolerance = 0;
        final long tolerance = Long.parseLong(getGapTolerance());
        adjTolerance = tolerance * 1000000L;

        final BandId bandId = BandId.get(chanId);
        final Collection<GapRange> gaps = store.getPacketGaps(bandId);
        final int origSize = gaps.size();

        if (adjTolerance > 0) {
            for (Iterator<GapRange> it = gaps.iterator(); it.hasNext(); ) {
                final GapRange gap = it.next();

                if ((gap.getEndTime() - gap.getStartTime()) < adjTolerance) {
                    it.remove();
                }
            }
            retStr = gaps.size() + " of " + origSize + " Gaps exceed tolerance";
        } else {
            retStr = gaps.size() + " Gaps";
        }

        return retStr;
    }

    /**
     * A null range of interest means the whole store. That result is cached per instrument (a null
     * instrument is a valid HashMap key) until refresh. Lookups with a range are never read from
     * or written to the cache. Each list in the result is passed on as one channel's ranges.
     */
    public Collection<List<PacketRange>> getRangesForTimeSeriesChannels(TimeRange rangeOfInterest) throws StoreException, TooManyGapsInStoreException {
        InstrumentId currentInstrument = getCurrentInstrument();
        Collection<List<PacketRange>> ranges = rangeOfInterest == null ? m_rangesForTimeSeriesChannelsCache.get(currentInstrument) : null;
        if (ranges == null) {
            ranges = StoreUtil.getRangesForTimeSeriesChannels(currentInstrument == null ? null : currentInstrument.toString(), getStore(), rangeOfInterest);
            if (rangeOfInterest == null) {
                m_rangesForTimeSeriesChannelsCache.put(currentInstrument, ranges);
            }
        }
        return ranges;
    }

    /**
     * Both instrument getters fall back to MyInstrumentId when no instrument bean has been set.
     */
    public InstrumentId getCurrentInstrument() {
        return m_instrumentBean == null ? MyInstrumentId.get() : m_instrumentBean.getCurrentInstrument();
    }

    public String getCurrentInstrumentString() {
        return m_instrumentBean == null ? MyInstrumentId.get().toString() : m_instrumentBean.getCurrentInstrumentString();
    }

    /**
     * Latest end in nanoseconds. Null or empty input gives 0.
     */
    public long findRangesEndNanos(Collection<PacketRange> ranges) {
        long latestTime = 0L;

        if (ranges != null && ranges.size() > 0) {
            long endTime;
            for (PacketRange range : ranges) {
                endTime = range.getEndTime();
                if (latestTime < endTime) {
                    latestTime = endTime;
                }
            }
        }
        return latestTime;
    }

    /**
     * Converts each list's latest end to milliseconds and keeps the largest. A null or empty outer
     * collection gives 0.
     */
    public long getRangesEndTimeMillis(Collection<List<PacketRange>> ranges) {
        if (ranges != null && ranges.size() > 0) {
            long rangesEndTimeMillis = 0L;

            for (List<PacketRange> list : ranges) {
                List<PacketRange> allRanges = list;

                long endTime = Time.nanosToMillis(findRangesEndNanos(allRanges));
                if (rangesEndTimeMillis < endTime) {
                    rangesEndTimeMillis = endTime;
                }
            }
            return rangesEndTimeMillis;
        }

        return 0L;
    }

    /**
     * Earliest start in nanoseconds. Null or empty input gives Long.MAX_VALUE, which callers
     * comparing with < treat as no start.
     */
    public long findRangesStartNanos(Collection<PacketRange> ranges) {
        long earliestTime = Long.MAX_VALUE;

        if (ranges != null && ranges.size() > 0) {
            long startTime;
            for (PacketRange range : ranges) {
                startTime = range.getStartTime();
                if (startTime < earliestTime) {
                    earliestTime = startTime;
                }
            }
        }
        return earliestTime;
    }

    /**
     * Only a null argument returns 0. An empty outer collection returns Long.MAX_VALUE, and an
     * empty inner list contributes nanosToMillis(Long.MAX_VALUE) to the minimum.
     */
    public long getRangesStartTimeMillis(Collection<List<PacketRange>> ranges) {
        if (ranges != null) {
            long storeStartTimeMillis = Long.MAX_VALUE;

            for (List<PacketRange> allRanges : ranges) {
                long startTime = Time.nanosToMillis(findRangesStartNanos(allRanges));
                if (storeStartTimeMillis > startTime) {
                    storeStartTimeMillis = startTime;
                }
            }
            return storeStartTimeMillis;
        }

        return 0L;
    }

    /**
     * A non-static inner class, so getTextDetailsLink reads the enclosing bean's show-bands
     * setting at the moment it is called. Each statistic getter queries the store again and
     * nothing is cached.
     */
    public class BandLink implements Comparable<BandLink> {
        private final BandId m_bandId;
        private final RetrievalStore m_store;

        public BandLink(BandId bandId, RetrievalStore store) {
            m_bandId = bandId;
            m_store = store;
        }

        /**
         * Builds a DETAILS link for this band that keeps the current show-bands choice.
         */
        public String getTextDetailsLink() {
            QueryString query = new QueryString();
            query.addTerm(PARAM_VIEW, AvailabilityView.DETAILS.toString());
            query.addTerm(PARAM_CHANNEL_ID, m_bandId.toString());
            query.addTerm(PARAM_SHOW_BANDS, getShowBands());
            return AVAILABILITY_PAGE + query.toString();
        }

        public String getLinkLabel() {
            return m_bandId.toString();
        }

        public String getNumDataGaps() {
            return Integer.toString(m_store.getNumDataGaps(m_bandId));
        }

        public String getNumTimeGaps() {
            return Integer.toString(m_store.getNumTimeGaps(m_bandId));
        }

        public String getPercentUsed() {
            return NumberFormatter.truncToPrecision(String.valueOf(m_store.percentUsed(m_bandId)), 1) + "%";
        }

        public String getStartTimeString() {
            final TimeRange time = m_store.getOverallAvailableTime(m_bandId);
            return getTimeString(time.getStart());
        }

        public String getEndTimeString() {
            final TimeRange time = m_store.getOverallAvailableTime(m_bandId);
            return getTimeString(time.getEnd());
        }

        /**
         * Converts the nanosecond span to milliseconds before formatting.
         */
        public String getTimeIntervalString() {
            final TimeRange time = m_store.getOverallAvailableTime(m_bandId);
            return formatTimeSpan(Time.nanosToMillis(time.getEnd() - time.getStart()));
        }

        private String getTimeString(long time) {
            return DateFormats.getISO8601NoZone().format(Time.nanosToMillis(time));
        }

        /**
         * Orders by BandId, which is the order used by Collections.sort in getAvailableBandLinks.
         */
        @Override
        public int compareTo(BandLink that) {
            return m_bandId.compareTo(that.m_bandId);
        }

        @Override
        public String toString() {
            return m_bandId.toString();
        }
    }

    /**
     * Repeats the details view with the current show-bands choice, gap tolerance and channel, so
     * reloading the page keeps all three.
     */
    public String getRefreshTagForTextDetails() {
        QueryString query = new QueryString();
        query.addTerm(PARAM_VIEW, AvailabilityView.DETAILS.toString());
        query.addTerm(PARAM_SHOW_BANDS, getShowBands());
        query.addTerm(PARAM_GAP_TOLERANCE, getGapTolerance());
        query.addTerm(PARAM_CHANNEL_ID, getChannelId());
        return AVAILABILITY_PAGE + query.toString();
    }

    /**
     * Sends an empty channel id; setChannelId turns a blank id into null.
     */
    public String getMainTextPage() {
        QueryString query = new QueryString();
        query.addTerm(PARAM_VIEW, AvailabilityView.TEXT.toString());
        query.addTerm(PARAM_SHOW_BANDS, SHOW_BANDS_TIMESERIES);
        query.addTerm(PARAM_CHANNEL_ID, "");
        return AVAILABILITY_PAGE + query.toString();
    }

    public class GapDetailStrings {
        private final GapRange m_range;

        public GapDetailStrings(GapRange range) {
            m_range = range;
        }

        public String getGapStartTimeString() {
            return DateFormats.getISO8601NoZone().format(new Date(m_range.getStartTime() / 1000000L));
        }

        /**
         * A time tear counts as 0 missing packets. When both sequence numbers are non-negative the
         * count is inclusive, so 10 and 14 give 5. Otherwise it shows "N/A" as italic HTML.
         */
        public String getMissingPktsString() {
            int numPacketsMissing = 0;

            if (m_range.isTimeTear()) {
                numPacketsMissing = 0;
            } else if ((m_range.getLastSeqNo() >= 0) && (m_range.getFirstSeqNo() >= 0)) {
                numPacketsMissing = m_range.getLastSeqNo() - m_range.getFirstSeqNo() + 1;
            } else {
                numPacketsMissing = -1;
            }

            return (numPacketsMissing < 0) ? "<I>N/A</I>" : Integer.toString(numPacketsMissing);
        }

        public String getDurationString() {
            return ElapsedTimeFormat.format(Time.nanosToMillis(m_range.getEndTime() - m_range.getStartTime()));
        }
    }

    /**
     * Both store-bound getters read the cached whole-store ranges and return milliseconds.
     */
    public long getStoreStartTimeForTimeSeriesChannels() throws StoreException, TooManyGapsInStoreException {
        return getRangesStartTimeMillis(getRangesForTimeSeriesChannels(null));
    }

    public long getStoreEndTimeForTimeSeriesChannels() throws StoreException, TooManyGapsInStoreException {
        return getRangesEndTimeMillis(getRangesForTimeSeriesChannels(null));
    }

    public String formatTime(long millis) {
        final DateFormatter formatter = DateFormats.getISO8601NoZone();
        return formatter.format(millis);
    }

    public String getSelection() {
        return m_selection;
    }

    public void setSelection(String selection) {
        m_selection = selection;
    }

    public long getStoreStartMillis() {
        return m_storeStartMillis;
    }

    public void setStoreStartMillis(long startMillis) {
        m_storeStartMillis = startMillis;
    }

    public long getStoreEndMillis() {
        return m_storeEndMillis;
    }

    public void setStoreEndMillis(long endMillis) {
        m_storeEndMillis = endMillis;
    }

    public long getMilliseconds() {
        return m_milliseconds;
    }

    /**
     * A blank argument falls back to the latest store end. Anything else must parse as a long, or
     * NumberFormatException is thrown.
     */
    public long getMilliseconds(String milliseconds) throws StoreException, TooManyGapsInStoreException {
        if (StringHelper.isBlank(milliseconds)) {
            return getStoreEndTimeForTimeSeriesChannels();
        }
        return Long.parseLong(milliseconds);
    }

    /**
     * A blank value selects MONTH. Any other value must exactly match a constant name, or valueOf
     * throws IllegalArgumentException.
     */
    public void setView(String view) {
        m_view = StringHelper.isBlank(view) ? AvailabilityView.MONTH : AvailabilityView.valueOf(view);
    }

    public String getView() {
        return m_view.toString();
    }

    public AvailabilityView getAvailabilityView() {
        return m_view;
    }

    /**
     * Asks the registry for the default store on every call, so nothing here holds on to a store.
     */
    private RetrievalStore getStore() {
        return StoreRegistryFinder.get().getDefaultStore();
    }

    /**
     * Unless singleDigit is set, it tries the binder's channel code first; any failure is logged
     * and falls back to the numeric index, as does a null record. An index above 100 is shifted
     * down by the char code of 'a' (97), so 101 becomes 4.
     */
    public String getBandLabel(BandId band, boolean singleDigit) {
        if (!singleDigit) {
            try {
                ChannelRecord channelRecord = getChannelRecord(band);
                if (channelRecord != null) {
                    return channelRecord.getChannelCode();
                }
            }
            catch (Exception e) {
                Log.warning(this, 543, "Could not determine channel name for " + band, e);
            }
        }
        int index = BandId.getTimeSeriesChannelIndex(band);
        if (index > 100) {
            // relabel as alphabetic
            index -= 'a';
        }
        return Integer.toString(index);
    }

    /**
     * Casts the global service locator to BinderServiceLocator, so another locator type throws
     * ClassCastException. The channel is looked up as of the current time.
     */
    private ChannelRecord getChannelRecord(BandId band) throws IOException {
        BinderService service = ((BinderServiceLocator) GlobalServiceLocator.getServiceLocator()).getBinderService();
        return service.getBinder().findChannel(band, Time.nowNanos());
    }

    /**
     * Uses the record of the instrument's first time-series band. The label is the station path,
     * plus "." and the location code when that is not blank, followed by the long id in
     * parentheses. Any exception, including one from a null record, falls back to the long id
     * alone.
     */
    public String getInstrumentLabel(InstrumentId id) {
        try {
            ChannelRecord channelRecord = getChannelRecord(BandId.get(id, PredefinedTokens.BAND_TIME_SERIES_1));
            String locationCode = channelRecord.getLocationCode();
            return (StringHelper.isBlank(locationCode) ? channelRecord.getStationPath().toString() : channelRecord.getStationPath().toString() + '.' + locationCode) + " (" + id.getLongString() + ')';
        }
        catch (Exception e) {
            Log.warning(this, 543, "Could not determine instrument name for " + id, e);
            return id.getLongString();
        }
    }

}
