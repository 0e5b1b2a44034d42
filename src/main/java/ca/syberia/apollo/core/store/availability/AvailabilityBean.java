/*
 * Backs the store availability pages: it turns the packet ranges a retrieval store holds for each
 * band into timeline rows, percentages, colour scales, links and gap text. The no-argument
 * constructor reads the chosen store once to set the instrument filter, the current time and the
 * store start and end times; the request constructor then overrides these from query parameters.
 * Timeline rows come from getHeightRangesOfPeriod, which hands single ranges to
 * getHeightRangeOfPeriod and builds multi-range rows pixel by pixel through makeTimeRangeList and
 * choosePeriod. Each setter that feeds the query string clears the cached m_queryString, so
 * getQueryString rebuilds it on the next call.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.store.StoreChooserBean;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.ui.DisplayFormatter;
import ca.syberia.apollo.core.ui.jsptags.ListGetter;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.FileStore;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.StoreUtil;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.NmxTimeFormat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * This class should be refactored to handle only what the JSP components care about and then the rest of the
 * logics should be pushed into other classes. 
 */
public class AvailabilityBean extends StoreChooserBean implements ListGetter {
	/**
	 * CSS classes given to timeline periods: good for pixels fully covered by data, bad for
	 * uncovered pixels inside the data span, mixed for partly covered pixels, neutral for time
	 * outside the data span.
	 */
	public static final String CSS_CLASS_GOOD_PERIOD = "goodPeriod";
	public static final String CSS_CLASS_BAD_PERIOD = "badPeriod";
	public static final String CSS_CLASS_NEUTRAL_PERIOD = "neutralPeriod";
	public static final String CSS_CLASS_MIXED_PERIOD = "mixedPeriod";
	
	/**
	 * One-pixel periods shared by every slot that choosePeriod fills, so a multi-range row array
	 * holds repeated references to these four instances rather than new objects.
	 */
	private final TimelinePeriod GOOD_PERIOD = new TimelinePeriod(1, CSS_CLASS_GOOD_PERIOD);
	private final TimelinePeriod BAD_PERIOD = new TimelinePeriod(1, CSS_CLASS_BAD_PERIOD);
	private final TimelinePeriod MIXED_PERIOD = new TimelinePeriod(1, CSS_CLASS_MIXED_PERIOD);
	private final TimelinePeriod NEUTRAL_PERIOD = new TimelinePeriod(1, CSS_CLASS_NEUTRAL_PERIOD);
	
    private static final String AVAILABILITY_TIMELINE_PAGE = "availabilityTimeline.page";
	private static final int SECONDS_PER_HOUR = 60*60;
	private static final int SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;
    private static final int SECONDS_PER_WEEK = SECONDS_PER_DAY * 7;
    
    /**
     * COLORS has six entries and PERCENTS seven; getColor picks COLORS[i-1] for a percent in the
     * band (PERCENTS[i], PERCENTS[i-1]], and getColorScale labels each colour with PERCENTS at the
     * same index.
     */
    private static final String[] COLORS = {"#00FF00", "#66FFFF", "#FFFF00", "#FF9900", "#FF9999", "#FF0000"};
    public static final float[] PERCENTS = {100, 100, 99, 95, 50, 0, 0};

	/**
	 * 1000 * 86400 = 86,400,000, which fits in an int before being widened to long.
	 */
	public static final long MS_PER_DAY = 1000 * SECONDS_PER_DAY;
    
    /**
     * Names of the request parameters processQuery reads; getQueryString writes the same names
     * wrapped by getBeanParam as "!{beanName.param}".
     */
    public static final String MILLISECONDS_PARAM = "milliseconds";
    public static final String SECONDS_PER_ROW_PARAM = "secondsPerRow";
    public static final String SECONDS_PER_PAGE_PARAM = "secondsPerPage";
    public static final String SECONDS_PER_MOVEMENT_PARAM = "secondsPerMovement";
    public static final String ALIGN_TO_MIDNIGHT_PARAM = "alignToMidnight";
    public static final String ALIGN_TO_SUNDAY_PARAM = "alignToSunday";
    public static final String ROW_HEIGHT_PARAM = "rowHeight";
    public static final String COLUMN_WIDTH_PARAM = "columnWidth";
    public static final String LINKABLE_ROWS_PARAM = "linkableRows";
    public static final String GAP_TOLERANCES = "gapTolerances";
    
    // showBands options
    public static final String TIMESERIES = "data";
    public static final String NON_TIMESERIES = "other";
    
    private String m_beanName = "availabilityBean";

    /**
     * Time the timeline is positioned at, in milliseconds; it starts as the current time and the
     * constructor replaces it with the latest data end time when a store is chosen.
     */
    private long m_milliseconds = System.currentTimeMillis();
    private long m_storeStartMillis = 0;
    private long m_storeEndMillis = 0;
    /**
     * With a one-day page and four-hour rows, the default day view has six rows.
     */
    private int m_secondsPerPage = SECONDS_PER_DAY;
    private int m_secondsPerRow = SECONDS_PER_HOUR * 4;
    private int m_secondsPerMovement = SECONDS_PER_DAY;
    private boolean m_alignToMidnight = true;
    private boolean m_alignToSunday = false;
    private int m_rowHeight = 30;
    private int m_columnWidth = 20;
    private boolean m_linkableRows = false;
    private String m_instrumentFilter = null;
    /**
     * Cached query string; null means getQueryString must rebuild it from the current settings.
     */
    private String m_selection;
    private Collection m_instruments;
    private String m_queryString = null;
    /**
     * A collection whose elements are themselves collections of packet ranges, one per time-series
     * channel; getRangesStartTimeMillis and getRangesEndTimeMillis cast each element to
     * Collection.
     */
    Collection m_storeCollectionOfRanges;
    private final long NS_PER_MS = 1000000;
	private String m_showBands = TIMESERIES;
	private String m_currentChannelId;
	/**
	 * Gap tolerance in milliseconds as text, parsed by getGapsMessage; its values match the keys
	 * offered by getListByName for GAP_TOLERANCES.
	 */
	private String m_gapTolerance = "0";
	private boolean m_wasDayTab = false;
    
    /**
     * The order matters: the instrument filter must be set first, because the range, end time and
     * start time lookups all read m_instrumentFilter. With no chosen store every field keeps its
     * default and m_instruments stays null.
     */
    public AvailabilityBean () {
        super();
        // retrieve some values from the store
        if (getChosenStore() != null) {
            m_instrumentFilter = getInstrumentIdWithMostRecentTime(InstrumentId.getModelString(11), getChosenStore());
            // Both time lookups below fetch the ranges again and overwrite this field, so this
            // value is only kept until the next line runs.
            m_storeCollectionOfRanges = getRangesForTimeSeriesChannels(m_instrumentFilter); 
            m_milliseconds = getStoreEndTimeForTimeSeriesChannels();
            m_storeEndMillis = m_milliseconds;
            m_storeStartMillis = getStoreStartTimeForTimeSeriesChannels();
            m_instruments = fillInstrumentList(getChosenStore());
        }
    }
    
    /**
     * this() runs the store lookups first, so any parameter present in the request overrides the
     * store-derived defaults.
     */
    public AvailabilityBean(HttpServletRequest request){
    	this();
    	processQuery(request);
    }
    
    /**
     * Returns the store's data source ids as strings in natural sorted order; the cast requires
     * getDataSources to return a HashSet, and a null store throws NoStoreException.
     */
    private TreeSet fillInstrumentList(RetrievalStore store){
    	if (store == null){
    		throw new NoStoreException();
    	} else {
    		TreeSet orderedIds = new TreeSet();
        		
    		HashSet instrumentIds = (HashSet)store.getDataSources();
    		Iterator it = instrumentIds.iterator();
    			
    		while (it.hasNext()) {
    			String id = ((InstrumentId)it.next()).getString();
    		    orderedIds.add(id);
    		}
    		    		
    		return orderedIds;
    	}
    }
    
    /**
     * Uses the cached query string, so the link reflects the settings as of the last setter call.
     */
    public String getTimelineLink(){
        StringBuffer buffer = new StringBuffer(AVAILABILITY_TIMELINE_PAGE);
        buffer.append("?");
        buffer.append(getQueryString());
        return buffer.toString();
    }
    
    /**
     * Builds a fresh query string for the given time without touching the cache.
     */
    public String getTimelineLink(long milliseconds){
        StringBuffer buffer = new StringBuffer(AVAILABILITY_TIMELINE_PAGE);
        buffer.append("?");
        buffer.append(getQueryString(milliseconds));
        return buffer.toString();
    }
    
    /**
     * Each call fetches the store ranges again; a link back is offered while the time is at or
     * after the earliest data start.
     */
    public boolean isLinkBackward(long timeMillis) {
        return timeMillis >= this.getStoreStartTimeForTimeSeriesChannels();
    }
    
    /**
     * Likewise refetches ranges; a link forward is offered while the time is at or before the
     * latest data end.
     */
    public boolean isLinkForward(long timeMillis) {
        return timeMillis <= this.getStoreEndTimeForTimeSeriesChannels();
    }
    
    /**
     * Built lazily and reused until one of the setters clears m_queryString.
     */
    public String getQueryString() {
        if (m_queryString == null){
            m_queryString = getQueryString(getMilliseconds());
        }
        return m_queryString;
    }
    
    /**
     * Produces eight name=value pairs joined by "&"; with the default bean name the first is
     * "!{availabilityBean.milliseconds}=" followed by the time.
     */
    public String getQueryString(long milliseconds) {
        StringBuffer buffer = new StringBuffer();
        // add the parameters to the query:
        buffer.append(getBeanParam(MILLISECONDS_PARAM));
        buffer.append("=");
        buffer.append(milliseconds);
        
        buffer.append("&");
        buffer.append(getBeanParam(SECONDS_PER_PAGE_PARAM));
        buffer.append("=");
        buffer.append(this.getSecondsPerPage());
        
        buffer.append("&");
        buffer.append(getBeanParam(SECONDS_PER_ROW_PARAM));
        buffer.append("=");
        buffer.append(this.getSecondsPerRow());
        
        buffer.append("&");
        buffer.append(getBeanParam(SECONDS_PER_MOVEMENT_PARAM));
        buffer.append("=");
        buffer.append(this.getSecondsPerMovement());
        
        buffer.append("&");
        buffer.append(getBeanParam(ALIGN_TO_MIDNIGHT_PARAM));
        buffer.append("=");
        buffer.append(this.isAlignToMidnight());

        buffer.append("&");
        buffer.append(getBeanParam(ALIGN_TO_SUNDAY_PARAM));
        buffer.append("=");
        buffer.append(this.isAlignToSunday());
        
        buffer.append("&");
        buffer.append(getBeanParam(ROW_HEIGHT_PARAM));
        buffer.append("=");
        buffer.append(this.getRowHeight());
        
        buffer.append("&");
        buffer.append(getBeanParam(COLUMN_WIDTH_PARAM));
        buffer.append("=");
        buffer.append(this.getColumnWidth());

        buffer.append("&");
        buffer.append(getBeanParam(LINKABLE_ROWS_PARAM));
        buffer.append("=");
        buffer.append(this.isLinkableRows());

        return buffer.toString();
    }
    
    
    /**
     * Tests the week's seven days, stepping a fixed 86,400,000 ms from the calendar's current
     * time, and stops at the first instant inside the inclusive store range. The calendar is
     * restored to the week start before returning, so the caller's calendar is unchanged.
     */
    public boolean makeWeekLink (Calendar cal, long firstDayInStoreTime, long lastDayInStoreTime){
    	boolean weekLink = false;
    	long weekStart = cal.getTimeInMillis();
    	
    	for (int i=0; i<7; i++) {					
    		if (cal.getTimeInMillis() >= firstDayInStoreTime && cal.getTimeInMillis() <= lastDayInStoreTime) {
    			weekLink = true;
    			break;
    		} else {
    			cal.setTimeInMillis(cal.getTimeInMillis() + MS_PER_DAY);
    		} 
    	}		
    	cal.setTimeInMillis(weekStart);
    	
    	return weekLink;
    }
    
	  /**
	   * Moves the calendar to the latest data end instant, refetching the ranges; any alignment to
	   * a month or day is left to the caller.
	   */
	  public void setCalendarToLastMonthWithData(Calendar cal){
		  long storeEndTime = getStoreEndTimeForTimeSeriesChannels();
		  cal.setTimeInMillis(storeEndTime);
	  }
	  
	    /**
	     * Wraps a parameter name as "!{" + bean name + "." + name + "}", e.g.
	     * "!{availabilityBean.rowHeight}".
	     */
	    private String getBeanParam (String param) {
	        return new StringBuffer ().append ("!{").append (getBeanName ()).append (".").append (param).append ("}").toString ();
	    }

	    public long getStoreStartTimeMillis() {
	        return m_storeStartMillis;
	    }
	
	    public void setMilliseconds(long milliseconds) {
	        m_queryString = null; // reset the query string when setting a parameter
	        m_milliseconds = milliseconds;
	    }
	
	    public boolean isAlignToMidnight() {
	        return m_alignToMidnight;
	    }
	
	    public void setAlignToMidnight(boolean alignToMidnight) {
	        m_queryString = null; // reset the query string when setting a parameter
	        m_alignToMidnight = alignToMidnight;
	    }
	
	    public boolean isAlignToSunday() {
	        return m_alignToSunday;
	    }
	
	    public void setAlignToSunday(boolean alignToSunday) {
	        m_queryString = null; // reset the query string when setting a parameter
	        m_alignToSunday = alignToSunday;
	    }
	
	    public int getSecondsPerPage() {
	        return m_secondsPerPage;
	    }
	
	    public void setSecondsPerPage(int secondsPerPage) {
	        m_queryString = null; // reset the query string when setting a parameter
	        m_secondsPerPage = secondsPerPage;
	    }
	
	    public int getSecondsPerRow() {
	        return m_secondsPerRow;
	    }
	
	    public void setSecondsPerRow(int secondsPerRow) {
	        m_queryString = null; // reset the query string when setting a parameter
	        m_secondsPerRow = secondsPerRow;
	    }
	
	    public int getSecondsPerMovement() {
	        return m_secondsPerMovement;
	    }
	
	    public void setSecondsPerMovement(int secondsPerMovement) {
	        m_queryString = null; // reset the query string when setting a parameter
	        m_secondsPerMovement = secondsPerMovement;
	    }
	
	    public int getRowHeight() {
	        return m_rowHeight;
	    }
	
	    public void setRowHeight(int rowHeight) {
	        m_queryString = null; // reset the query string when setting a parameter
	        m_rowHeight = rowHeight;
	    }
	
	    public int getColumnWidth() {
	        return m_columnWidth;
	    }
	
	    public void setColumnWidth(int columnWidth) {
	        m_queryString = null; // reset the query string when setting a parameter
	        m_columnWidth = columnWidth;
	    }

	    public boolean isLinkableRows() {
	        return m_linkableRows;
	    }
	
	    public void setLinkableRows(boolean linkableRows) {
	        m_queryString = null; // reset the query string when setting a parameter
	        m_linkableRows = linkableRows;
	    }
	    
	    /**
	     * Rows spanning a day or more link to the single-day view of that time; shorter rows link
	     * to the week view. Both static builders create a new bean, which queries the store in its
	     * constructor.
	     */
	    public String getRowLink(long timeInMillis) {
	        if (this.getSecondsPerRow() >= SECONDS_PER_DAY)
	            return this.getDayLink(timeInMillis);
	        else
	            return this.getWeekLink(timeInMillis);
	            
	    }
	    
	    /**
	     * Only parameters present in the request change the bean. Numeric values that fail to
	     * parse throw NumberFormatException out of the constructor; boolean values become true
	     * only for "true" in any case, and any other text sets false.
	     */
	    private void processQuery(HttpServletRequest request) {
	        String millisecondsParam = request.getParameter(MILLISECONDS_PARAM);
	        String secondsPerPageParam = request.getParameter(SECONDS_PER_PAGE_PARAM);
	        String secondsPerRowParam = request.getParameter(SECONDS_PER_ROW_PARAM);
	        String secondsPerMovementParam = request.getParameter(SECONDS_PER_MOVEMENT_PARAM);
	        String alignToMidnightParam = request.getParameter(ALIGN_TO_MIDNIGHT_PARAM);
	        String alignToSundayParam = request.getParameter(ALIGN_TO_SUNDAY_PARAM);
	        String rowHeightParam = request.getParameter(ROW_HEIGHT_PARAM);
	        String columnWidthParam = request.getParameter(COLUMN_WIDTH_PARAM);
	        String linkableRowsParam = request.getParameter(LINKABLE_ROWS_PARAM);
	        
	        if (millisecondsParam != null){
	            this.setMilliseconds(Long.parseLong(millisecondsParam));
	        }
	        
	        if (secondsPerPageParam != null){
	            this.setSecondsPerPage((Integer.parseInt(secondsPerPageParam)));
	        }
	        if (secondsPerRowParam != null){
	            this.setSecondsPerRow((Integer.parseInt(secondsPerRowParam)));
	        }
	        if (secondsPerMovementParam != null){
	            this.setSecondsPerMovement((Integer.parseInt(secondsPerMovementParam)));
	        }
	        if (alignToMidnightParam != null){
	            if (alignToMidnightParam.equalsIgnoreCase("true")){
	                this.setAlignToMidnight(true);
	            } else {
	                this.setAlignToMidnight(false);
	            }
	            
	        }
	        if (alignToSundayParam != null){
	            if (alignToSundayParam.equalsIgnoreCase("true")){
	                this.setAlignToSunday(true);
	            } else {
	                this.setAlignToSunday(false);
	            }
	        }
	        // Row height is the only value range-checked: zero or a negative number is ignored,
	        // since it divides the row span into pixels.
	        if (rowHeightParam != null){
	            int rowHeight = Integer.parseInt(rowHeightParam);
	            if (rowHeight > 0){
	                this.setRowHeight(rowHeight);
	            }
	        }
	        if (columnWidthParam != null){
	            this.setColumnWidth((Integer.parseInt(columnWidthParam)));
	        }
	        if (linkableRowsParam != null){
	            if (linkableRowsParam.equalsIgnoreCase("true")){
	                this.setLinkableRows(true);
	            } else {
	                this.setLinkableRows(false);
	            }
	        }
	    }
	    
	    /**
	     * Subtracts the time of day taken from the calendar's own fields in its time zone; e.g.
	     * 14:30:00.000 loses 52,200,000 ms. The calendar is moved as well as the value returned.
	     */
	    public static long setToMidnight(Calendar cal){
	        long milliseconds = cal.getTimeInMillis();
	        int msSinceMidnight = getMillisSinceMidnight(cal);
	        milliseconds -= msSinceMidnight;
	        cal.setTimeInMillis(milliseconds);
	        return milliseconds;
	    }
	    
	    /**
	     * DAY_OF_WEEK counts Sunday as 1, so Wednesday (4) steps back 3 fixed-length days, then
	     * the time of day is stripped as in setToMidnight. The calendar ends at that Sunday
	     * midnight.
	     */
	    public static long setToPreviousSunday(Calendar cal){
	        long milliseconds = cal.getTimeInMillis();
	        int day = cal.get(cal.DAY_OF_WEEK);
	        if ( day != cal.SUNDAY){ 
	            int daysSinceSunday = cal.get(cal.DAY_OF_WEEK) - 1;  
	            milliseconds -= (MS_PER_DAY * daysSinceSunday);
	        }
	        cal.setTimeInMillis(milliseconds);
	        int msSinceMidnight = cal.get(cal.HOUR_OF_DAY) * 60 * 60 * 1000;
	        msSinceMidnight += cal.get(cal.MINUTE) * 60 * 1000;
	        msSinceMidnight += cal.get(cal.SECOND) * 1000;
	        msSinceMidnight += cal.get(cal.MILLISECOND);
	        milliseconds -= msSinceMidnight;
	        cal.setTimeInMillis(milliseconds);
	        return milliseconds;
	    }
	
	    
	    /**
	     * The data source's string form is used as the band filter passed to StoreUtil.
	     */
	    public Collection getTimeSeriesBands(NmxField dataSource){
	        return StoreUtil.getTimeSeriesBands(dataSource.toString(), getChosenStore());
	    }
	
	    /**
	     * Band ids are sorted first, so each source's list keeps sorted order; a band is skipped
	     * when a non-null filter is not a substring of its id, and only time-series bands are
	     * grouped. Keys are data sources in a HashMap, so source order is unspecified; no chosen
	     * store gives an empty map.
	     */
	    public Map getSourceToTimeSeriesBandMap(String acceptFilter) {
	        Map result = new HashMap();
	        RetrievalStore store = getChosenStore();
	
	        if (store != null) {
	            List bandIds = new ArrayList(store.getBandIds());
	            Collections.sort(bandIds);
	
	            for (Iterator bands = bandIds.iterator(); bands.hasNext();) {
	                BandId band = (BandId) bands.next();
	
	                // skip the bands that are not acceptable (according to the filter)
	                if (acceptFilter != null && band.toString().indexOf(acceptFilter) <= -1) {
	                    continue;
	                }
	
	                if (band.isTimeSeries()) {
	                    NmxField dataSource = band.getDataSource();
	                    Collection theseBands = (Collection) result.get(dataSource);
	
	                    if (theseBands == null) {
	                        theseBands = new ArrayList(3);
	                        result.put(dataSource, theseBands);
	                    }
	
	                    theseBands.add(band);
	                }
	            }
	        }
	
	        return result;
	    }
	
	    /**
	     * Returns the filtered time-series bands sorted by the TreeSet; an empty set when no store
	     * is chosen.
	     */
	    public SortedSet getAvailableTimeSeriesBands(String acceptFilter) {
	        SortedSet result = new TreeSet();
	        RetrievalStore store = getChosenStore();
	
	        if (store != null) {
	            for (Iterator bands = StoreUtil.getTimeSeriesBands(acceptFilter, store).iterator(); bands.hasNext();) {
	                BandId band = (BandId) bands.next();
	                result.add(band);
	            }
	        }
	
	        return result;
	    }
	    
	    /**
	     * Falls back to the active retrieval store when none is chosen, and returns an empty
	     * iterator if there is none. Meta bands are always left out; the NON_TIMESERIES mode keeps
	     * only non-time-series bands and every other mode keeps only time-series bands, sorted by
	     * band id text via BandLink.compareTo.
	     */
	    public Iterator getAvailableBandLinks() {
			String acceptFilter = getInstrumentFilter();
			RetrievalStore store = getChosenStore();
			if(store == null){
				try {
					store = StoreRegistryFinder.get().getActiveRetrievalStore();
				} catch (NoStoreException e) {
					return new ArrayList(0).iterator();
				}
			}
			Collection bands = StoreUtil.getBandsForFilter(store,acceptFilter);
	    	ArrayList retBands = new ArrayList();
	    	boolean other = getShowBands().equalsIgnoreCase(NON_TIMESERIES);
	    	for(Iterator iter = bands.iterator(); iter.hasNext();){
	    		BandId band = (BandId)iter.next();
	            
	            if(band.isMeta()){
	            	continue;
	            }
	            if(other){	//when non timeseries are being looked for.
		            if(!band.isTimeSeries()){
	        			retBands.add(new BandLink(band, store));
		            }
	            } else {	//when data is being looked for
		        	if(band.isTimeSeries()){
		        		retBands.add(new BandLink(band, store));
		        	}
	            }
	    	}
	    	Collections.sort(retBands);
	        return retBands.iterator();
	    }
	       
	    /**
	     * Fills the given map with one array of timeline periods per time-series band; startTime
	     * and endTime are nanoseconds, as getHeightRangesOfPeriod expects. The cast requires the
	     * chosen store to be a FileStore.
	     */
	    public void getAvailabilityHeightRanges(Map result, long startTime, long endTime, String acceptFilter) {
	        int rowHeight = this.getRowHeight();
	        
	        FileStore store = (FileStore) this.getChosenStore();
	        if (store != null) {
	            
	            Iterator bands = this.getAvailableTimeSeriesBands(acceptFilter).iterator();
	            
	            while(bands.hasNext()) {
	                BandId band = (BandId) bands.next();
	                
	                // have the store make a clone of the ranges for our display based on the band
	                Collection ranges = store.getAvailableRangesClone(band);
	                
	                TimelinePeriod [] heights = getHeightRangesOfPeriod(ranges, 
								                        				startTime, 
								                        				endTime, 
								                        				rowHeight);
                    result.put(band, heights);
	            }
	            
	        }
	    }
	    
	    public String getShowBands(){
			return m_showBands;
		}
		public void setShowBands(String showBands) {
			m_showBands = showBands;
		}
		
		/**
		 * Pages longer than one day are titled by week number and year from the calendar; one-day
		 * or shorter pages by weekday and date.
		 */
		public String getTitle(Calendar cal){
	        if (this.getSecondsPerPage() > AvailabilityBean.SECONDS_PER_DAY){
	            return (new StringBuffer().append("Week ")
	                    						.append(cal.get(Calendar.WEEK_OF_YEAR))
	                    						.append(" of ")
	                    						.append(cal.get(Calendar.YEAR))
	                    						.toString());
	        } else {
	            long timeInMillis = cal.getTimeInMillis();
	            return (new StringBuffer().append(DateFormats.getDayOfWeek().format(timeInMillis))
	                    						.append(", ")
	                    						.append(DateFormats.getDateOnly().format(timeInMillis))
	                    						.toString());
	        }            
	    }
	    
	    /**
	     * Rows of a day or more show weekday and date, separated by two spaces; shorter rows show
	     * only the time of day.
	     */
	    public String getRowTitle(long timeInMillis){
	        if (this.getSecondsPerRow() >= AvailabilityBean.SECONDS_PER_DAY){
	            return (new StringBuffer().append(DateFormats.getDayOfWeek().format(timeInMillis))
	                    						.append(" ")
	                    						.append(" ")
	                    						.append(DateFormats.getDateOnly().format(timeInMillis))
	                    						.toString());
	        } else {
	            return (new StringBuffer().append(DateFormats.getTimeOnly().format(timeInMillis))
	                    						.toString());
	        }            
	    }

	    /**
	     * Configures a week page of day-long rows aligned to Sunday midnight with linkable rows,
	     * so each row can in turn link to its day view through getRowLink.
	     */
	    public static String getWeekLink(long timeInMillis) {
	        AvailabilityBean bean = new AvailabilityBean();
	        
	        bean.setAlignToSunday(true);
	        bean.setAlignToMidnight(true);
	        bean.setLinkableRows(true);
	        bean.setSecondsPerMovement(AvailabilityBean.SECONDS_PER_WEEK);
	        bean.setSecondsPerPage(AvailabilityBean.SECONDS_PER_WEEK);
	        bean.setSecondsPerRow(AvailabilityBean.SECONDS_PER_DAY);

	        bean.setMilliseconds(timeInMillis);
	        
	        return bean.getTimelineLink();
	    }
	    
	    /**
	     * Configures a one-day page of four-hour rows aligned to midnight without row links.
	     */
	    public static String getDayLink(long timeInMillis) {
	        AvailabilityBean bean = new AvailabilityBean();
	        
	        bean.setAlignToSunday(false);
	        bean.setAlignToMidnight(true);
	        bean.setLinkableRows(false);
	        bean.setSecondsPerMovement(AvailabilityBean.SECONDS_PER_DAY);
	        bean.setSecondsPerPage(AvailabilityBean.SECONDS_PER_DAY);
	        bean.setSecondsPerRow(AvailabilityBean.SECONDS_PER_HOUR * 4);

	        bean.setMilliseconds(timeInMillis);
	        
	        return bean.getTimelineLink();
	    }
	    
	    /**
	     * Exact comparison, so a page length other than one day or one week is neither a day nor a
	     * week.
	     */
	    public boolean isDay(){
	        return this.getSecondsPerPage() == AvailabilityBean.SECONDS_PER_DAY;
	    }
	    
	    public boolean isWeek(){
	        return this.getSecondsPerPage() == AvailabilityBean.SECONDS_PER_WEEK;
	    }
	    
	    /**
	     * The result depends on the calendar's first-day-of-week and minimal-days settings as well
	     * as on its month.
	     */
	    public int getWeeksToShowPerMonth(Calendar cal) {
	        return cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
	    }
	    
	    /**
	     * Traced on PERCENTS: exactly 100 gives COLORS[0]; above 99 up to below 100 gives
	     * COLORS[1]; above 95 to 99 gives COLORS[2]; above 50 to 95 gives COLORS[3]; above 0 to 50
	     * gives COLORS[4]; 0, negatives and values above 100 give COLORS[5]. For example, 97 falls
	     * in the third band.
	     */
	    public String getColor (float percent) {
	    	if (percent == PERCENTS[0]) return COLORS[0];
	    	if (percent == PERCENTS[PERCENTS.length-1]) return COLORS[COLORS.length-1];
	    	for (int i=1; i<PERCENTS.length; i++) {
	    		if (PERCENTS[i] < percent && percent <= PERCENTS[i-1]) return COLORS[i-1];
	    	}
	    	return COLORS[COLORS.length-1];
	    }
	    
	    /**
	     * Emits six table cells from COLORS[5] down to COLORS[0], each 100/6 = 16 percent wide,
	     * labelled 0, &lt;50, &lt;95, &lt;99, &lt;100 and 100; PERCENTS[6] is not shown.
	     */
	    public String getColorScale(){
	    	StringBuffer result = new StringBuffer();
	    	DecimalFormat format = new DecimalFormat("0");
	    	int width = 100/COLORS.length;
	    	for (int i=COLORS.length-1; i>=0; i--) {
	    		result.append(new StringBuffer().append("<td class=\"scale\" style=\"border: none; text-align: center; width: ")
	    				.append(width).append("%; background-color: ").append(COLORS[i]).append(";\">").toString());
	    		if (i != COLORS.length-1 && i != 0) {
	    			result.append("&lt;");
	    		}
	    		result.append(format.format(PERCENTS[i]));
	    		result.append("</td>");
	    	}
	    	return result.toString();
	    }
	    
	    /**
	     * Takes Calendar month constants, 0 for January to 11 for December; any other value gives
	     * an empty string.
	     */
	    public String getMonthName (int monthField) {
	        switch (monthField) {
	        case Calendar.JANUARY:
	            return "January";
	        case Calendar.FEBRUARY:
	            return "February";
	        case Calendar.MARCH:
	            return "March";
	        case Calendar.APRIL:
	            return "April";
	        case Calendar.MAY:
	            return "May";
	        case Calendar.JUNE:
	            return "June";
	        case Calendar.JULY:
	            return "July";
	        case Calendar.AUGUST:
	            return "August";
	        case Calendar.SEPTEMBER:
	            return "September";
	        case Calendar.OCTOBER:
	            return "October";
	        case Calendar.NOVEMBER:
	            return "November";
	        case Calendar.DECEMBER:
	            return "December";
	        }
	        return "";
	    }

	    

	    /**
	     * Averages the day percentages of each channel's range collection; an empty outer
	     * collection divides 0 by 0 as floats and yields NaN.
	     */
	    public float getPercentAvailable(Calendar cal, Collection collectionOfRanges, 
	                                            boolean ignoreEndOfDayGap, boolean ignoreStartOfDayGap) {
	        float percent = 0;
	        for (Iterator it = collectionOfRanges.iterator(); it.hasNext();) {
	            Collection ranges = (Collection)it.next();
	            percent += AvailabilityBean.getPercentAvailableForDay(ranges, cal, ignoreEndOfDayGap, ignoreStartOfDayGap);
	        }
	        return percent / collectionOfRanges.size();
	    }

	    
	    /**
	     * Splits a time segment into timeline periods, one per pixel of the row height,
	     * depending on how the given packet ranges cover it.
	     * 
	     * @param ranges a collection of packet ranges
	     * @param timeSegmentStart time start in nanoseconds
	     * @param timeSegmentEnd time end in nanoseconds
	     * @param rowHeight the number of pixels of the row
	     * @return the periods making up the row
	     */
	    public TimelinePeriod[] getHeightRangesOfPeriod(
	        Collection ranges,
	        long timeSegmentStart,
	        long timeSegmentEnd,
	        int rowHeight) {
	        
            // For an empty collection these give Long.MAX_VALUE as start and 0 as end, so the test
            // below treats it as outside the segment and returns a neutral row.
            long rangesStartTimeNs = this.findRangesStartNanos(ranges);
            long rangesEndTimeNs = this.findRangesEndNanos(ranges);
	        // A segment wholly before or after all data is drawn as one neutral period covering
	        // the full row height.
	        if (timeSegmentStart >= rangesEndTimeNs || timeSegmentEnd <= rangesStartTimeNs){
	            return new TimelinePeriod[]{new TimelinePeriod(rowHeight, CSS_CLASS_NEUTRAL_PERIOD)};
	        } 
	        
	        if (ranges.size() == 0) {
	            return new TimelinePeriod[]{new TimelinePeriod(rowHeight, CSS_CLASS_BAD_PERIOD)};
	        }
	        
	        // A single range can only split the row into at most three periods, computed directly
	        // instead of pixel by pixel.
	        if (ranges.size() == 1) {
	            PacketRange range = (PacketRange) ranges.iterator().next();
	
	            return getHeightRangeOfPeriod(range, timeSegmentStart, timeSegmentEnd, rowHeight);
	        }
	
	        // we have to determine which time slices can be matched by data
	        LongRangeList timeRanges = makeTimeRangeList(ranges, timeSegmentStart, timeSegmentEnd);
	        // Integer division sets the time per pixel; e.g. a four-hour row of 14,400,000,000,000
	        // ns at 30 pixels gives 480,000,000,000 ns, eight minutes, per pixel. A row height of
	        // zero throws ArithmeticException here.
	        long totalSpan = timeSegmentEnd - timeSegmentStart;
	        long nsPerPixel = totalSpan / rowHeight;
	        TimelinePeriod[] result = new TimelinePeriod[rowHeight];
	        int i = 0;
	
	        // Each pixel covers [timeNs, timeNs + nsPerPixel) and gets one shared single-pixel
	        // period; the loop fills at most rowHeight slots.
	        for (long timeNs = timeSegmentStart; timeNs <= timeSegmentEnd && i < rowHeight; i++, timeNs += nsPerPixel){
            	result[i] = choosePeriod(timeRanges, timeNs, nsPerPixel, rangesStartTimeNs, rangesEndTimeNs);
	        }
	
	        // not really sure why, but sometimes if the segment is small enough
	        // the for loop bails before reaching all of the indexes as the
	        // timeNS can't be divided up far enough, so we have to make sure
	        // to fill in the rest with the bad colour
	        if (i < rowHeight) {
	            for ( /* leave as is */;i < rowHeight; i++) {
	                result[i] = BAD_PERIOD;
	            }
	        }
	
	        return result;
	    }
	
		/**
		 * A pixel entirely outside the overall data span is neutral; one that the range list
		 * contains is good; one that only overlaps some range is mixed; otherwise it stays null
		 * and becomes bad, meaning a gap inside the data span.
		 */
		private TimelinePeriod choosePeriod(LongRangeList timeRanges, long timeNs, long nsPerPixel, long rangesStartTime, long rangesEndTime) {
			TimelinePeriod resultRange = null;
	        
			if (timeNs >= rangesEndTime || timeNs+nsPerPixel <= rangesStartTime) {
        		resultRange = NEUTRAL_PERIOD;
        	} else {
            	TimeRange rangeToMatch = new InclusiveExclusiveTimeRange(timeNs,timeNs+nsPerPixel);
            	if (!timeRanges.contains(rangeToMatch)) {
            		for( Iterator it = timeRanges.iterator();it.hasNext();) {
                		TimeRange range = (TimeRange) it.next();
            			if (range.doesOverlap(rangeToMatch)) {
            				resultRange = MIXED_PERIOD;
	                        break;
	                    }
	                }
	            }
	            else {
	            	resultRange = GOOD_PERIOD;
	            }
	        }

	        if (resultRange == null) {
	        	resultRange = BAD_PERIOD;
	        }
	        
			return resultRange;
		}


		/**
	     * 
	     * Given a list of packet ranges from the store, and the metrics for the
	     * heights of the rows time segment start and end times in nanoseconds
	     * Produces a list of times ranges.
	     * 
	     * @param ranges a collection of packetRanges
	     * @param timeSegmentStart time start in nanoseconds
	     * @param timeSegmentEnd time end in nanoseconds
	     * @return LongRangeList 
	     */
		protected LongRangeList makeTimeRangeList(Collection ranges, long timeSegmentStart, long timeSegmentEnd) {
			// Keeps only ranges that contain the segment start or end or begin after the start and
			// end by the segment end, so ranges wholly before or after the segment never reach
			// choosePeriod. Each packet range becomes a half-open time range.
			LongRangeList timeRanges = new LongRangeList();

			for (Iterator it = ranges.iterator(); it.hasNext();) {
			    PacketRange range = (PacketRange) it.next();
			    TimeRange timeRange = new InclusiveExclusiveTimeRange (range.getStartTime(), range.getEndTime());
			
			    if (timeRange.contains(timeSegmentStart) || timeRange.contains(timeSegmentEnd) || 
			    			(timeSegmentStart < timeRange.getStart() && timeRange.getEnd() <= timeSegmentEnd)) {
			        timeRanges.add (timeRange);
			    }
			}
			return timeRanges;
		}


		/**
		 * Truncating division; e.g. 20 minutes at eight minutes per pixel gives 2 pixels.
		 */
		private int getNumPixels (long start, long end, long nsPerPixel) {
	
	        return (int)( (end - start)/nsPerPixel);
	    }
	
	    
	    /**
	     * Cases in order: the range covers the segment, so the whole row is good; it starts inside
	     * and runs past the end, giving neutral then good; it starts before and ends inside,
	     * giving good then neutral; otherwise it lies within the segment, giving neutral, good,
	     * neutral. With a 240-minute, 30-pixel row and a range starting at minute 200, good is 40
	     * / 8 = 5 pixels after 25 neutral ones.
	     */
	    private TimelinePeriod[] getHeightRangeOfPeriod(PacketRange range,
	                                             						long timeSegmentStart,
	                                             						long timeSegmentEnd,
	                                             						int rowHeight) {
	        
	        long nsPerPixel = (timeSegmentEnd-timeSegmentStart)/rowHeight; //must reflect the nsPerPixel resolution.
	        
	        if ((range.getStartTime() <= timeSegmentStart) && (range.getEndTime() >= timeSegmentEnd)) {
	            return new TimelinePeriod[]{new TimelinePeriod(rowHeight, CSS_CLASS_GOOD_PERIOD)};
	            
	        } else if ((range.getStartTime() > timeSegmentStart) && ((range.getStartTime() < timeSegmentEnd)) && (range.getEndTime() > timeSegmentEnd)) {
	            int good = getNumPixels(range.getStartTime(), timeSegmentEnd, nsPerPixel);
	            return new TimelinePeriod[]{new TimelinePeriod(rowHeight-good, CSS_CLASS_NEUTRAL_PERIOD), 
										        				new TimelinePeriod(good, CSS_CLASS_GOOD_PERIOD)};
	        } else if ((range.getStartTime() < timeSegmentStart) && ((range.getEndTime() > timeSegmentStart)) && (range.getEndTime() < timeSegmentEnd)) {
	            int good = getNumPixels(timeSegmentStart, range.getEndTime(), nsPerPixel);
	            return new TimelinePeriod[]{new TimelinePeriod(good, CSS_CLASS_GOOD_PERIOD), 
										        				new TimelinePeriod(rowHeight-good, CSS_CLASS_NEUTRAL_PERIOD)};
	        }
	        // Truncation can leave the first two counts short, so the last period takes whatever
	        // remains of rowHeight.
	        int firstBad = getNumPixels(timeSegmentStart, range.getStartTime(), nsPerPixel);
	        int good = getNumPixels(range.getStartTime(), range.getEndTime(), nsPerPixel);
	        
	        if (good == 0) {
		        // a range shorter than one pixel is still shown as one mixed pixel
		        good = 1;
		   		return new TimelinePeriod[]{new TimelinePeriod(firstBad, CSS_CLASS_NEUTRAL_PERIOD), 
							        						new TimelinePeriod(good, CSS_CLASS_MIXED_PERIOD),
							        						new TimelinePeriod(rowHeight-firstBad-good, CSS_CLASS_NEUTRAL_PERIOD)};
	        } 
	        return new TimelinePeriod[]{new TimelinePeriod(firstBad, CSS_CLASS_NEUTRAL_PERIOD), 
								        					new TimelinePeriod(good, CSS_CLASS_GOOD_PERIOD),
								        					new TimelinePeriod(rowHeight-firstBad-good, CSS_CLASS_NEUTRAL_PERIOD)};
	    }
	    
	    /**
	     * Read from the calendar's fields in its time zone; the maximum, 86,399,999, fits in an
	     * int.
	     */
	    public static int getMillisSinceMidnight(Calendar cal){
	        int msSinceMidnight = cal.get(cal.HOUR_OF_DAY) * 60 * 60 * 1000;
	        msSinceMidnight += cal.get(cal.MINUTE) * 60 * 1000;
	        msSinceMidnight += cal.get(cal.SECOND) * 1000;
	        msSinceMidnight += cal.get(cal.MILLISECOND);
	        return msSinceMidnight;
	    }
	    
	    
	     /**
	      * Inner class, so each period belongs to a bean instance; numPixels is how many pixels
	      * tall the period is drawn and cssClass selects its colour.
	      */
	     public class TimelinePeriod {
	        private int m_numPixels = -1;
	        private final String m_cssClass;
	        
	        TimelinePeriod (int numPixels, String cssClass) {
	           m_numPixels = numPixels;
	           m_cssClass = cssClass;
	        }
	        
	        public String getCssClass() {
	           return m_cssClass;
	        }
	        
	        public int getNumPixels(){
	        	return m_numPixels;
	        }
	    }
	     
	     /**
	      * The day window runs from the calendar's midnight for a fixed 86,400,000 ms.
	      */
	     public static float getPercentAvailableForDay(Collection packetRanges, 
	                Calendar cal, boolean ignoreEndOfDayGap, boolean ignoreStartOfDayGap) {
	        int msSinceMidnight = getMillisSinceMidnight(cal);
	        long millisecondsStart = cal.getTimeInMillis() - msSinceMidnight;
	        long millisecondsEnd = millisecondsStart + MS_PER_DAY;

	        return getPercentAvailable(packetRanges, millisecondsStart, millisecondsEnd, ignoreEndOfDayGap, ignoreStartOfDayGap);
	    }
	    
	    /**
	     * Works in nanoseconds: a range covering the whole window returns 100 at once, and partial
	     * overlaps add only the overlapping span. The ignore flags shrink the window to the first
	     * iterated range's start or the last iterated range's end, so they rely on the
	     * collection's iteration order. Null or empty input gives 0.
	     */
	    public static float getPercentAvailable (Collection packetRanges, 
	    			long millisecondsStart, long millisecondsEnd, boolean ignoreGapAtEnd, boolean ignoreGapAtStart) {
	        if (packetRanges == null || packetRanges.size() < 1) {
	            return 0;
	        }
	        
	        long nanoStart = millisecondsStart * 1000000;
	        long nanoEnd = millisecondsEnd * 1000000;
	        
	        long timeAvailable = 0;
	        PacketRange range = null;
	        PacketRange firstRange = null;
	        for (Iterator it = packetRanges.iterator(); it.hasNext(); ) {
	            range = (PacketRange) it.next();
	                if (firstRange == null) firstRange = range;
	                if (nanoStart >= range.getStartTime() && nanoEnd <= range.getEndTime()) {
	                    return 100f;
	                } else if (nanoStart < range.getStartTime() && nanoEnd > range.getStartTime() && nanoEnd < range.getEndTime()) {
	                    timeAvailable += (nanoEnd - range.getStartTime());
	                } else if (nanoStart > range.getStartTime() && nanoStart < range.getEndTime() && nanoEnd > range.getEndTime()) {
	                    timeAvailable += (range.getEndTime() - nanoStart);
	                } else if (nanoStart <= range.getStartTime() && nanoEnd >= range.getEndTime()) {
	                    timeAvailable += (range.getEndTime() - range.getStartTime());
	                } 
	        }
	        if (ignoreGapAtEnd && range != null && range.getEndTime() < nanoEnd) {
	            nanoEnd = range.getEndTime();  
	        }
	        if (ignoreGapAtStart && firstRange != null && firstRange.getStartTime() > nanoStart) {
	            nanoStart = firstRange.getStartTime(); 
	        }
	        // Long division truncates: 6 hours of data in a day gives 100 * 21,600 / 86,400 = 25;
	        // if ignoring the end gap shrinks the window to 12 hours, the same data gives 50.
	        long percent = 100 * timeAvailable / (nanoEnd - nanoStart); 
	        // Any availability that rounds down below 1 percent is reported as 1, so a little data
	        // never shows as none.
	        return (timeAvailable > 0 && percent < 1) ? 1 : percent; // if there is some availability we'll set to at least 1%  
	    }
	    
	    
	    
	    
	    /**
	     * The superclass lists take priority; only when it returns an empty set is GAP_TOLERANCES
	     * answered with millisecond keys in the insertion order of the LinkedHashMap. Any other
	     * unknown name gives an empty set.
	     */
	    public Set getListByName(String name) {
	        LinkedHashMap itemMap = new LinkedHashMap();
	        Set set = super.getListByName(name);
	        if(set.size()>0){
	            return set;
	        } else if (name.equalsIgnoreCase(GAP_TOLERANCES)) {
		        itemMap.put("300000","5 min");
		        itemMap.put("60000","1 min");
		        itemMap.put("30000","30 s");
		        itemMap.put("1000","1 s");
		        itemMap.put("500","500 ms");
		        itemMap.put("0","none");
	        }
	        return itemMap.entrySet();
	    }
	    	    
	    /**
	     * Input is milliseconds; spans over one day use the day suffix, over one hour the hour
	     * suffix, over one minute the minute suffix, else seconds. For example, 7,200,000 ms takes
	     * the hour branch and passes 2000 to the formatter.
	     */
	    protected String formatTimeSpan(long milliseconds) {
	        if (milliseconds > SECONDS_PER_DAY * 1000)
	            return "" + DisplayFormatter.format(milliseconds/SECONDS_PER_DAY, -3, 1, "N/A") + " d";
	        if (milliseconds > 60*60*1000)
	            return "" + DisplayFormatter.format(milliseconds/3600, -3, 1, "N/A") + " h";
	        if (milliseconds > 60*1000)
	            return "" + DisplayFormatter.format(milliseconds/60, -3, 1, "N/A") + " min";
	        return "" + DisplayFormatter.format(milliseconds, -3, 1, "N/A") + " s";
	          
	    }
	    
	    /**
	     * Page links set showBands through the bean-param form used by getBeanParam.
	     */
	    public  String getTimeSeriesPage() {
	        return "availabilityText.page?!{availabilityBean.showBands}="+TIMESERIES;
	    }
	    public String getNonTimeSeriesPage() {
	        return "availabilityText.page?!{availabilityBean.showBands}="+NON_TIMESERIES;
	    }
	
	    /**
	     * Tab "2" is the non-time-series list and "1" the time-series list; setActiveTab treats
	     * any value other than "2" as time series.
	     */
	    public String getActiveTab(){
	    	if(getShowBands().equalsIgnoreCase(NON_TIMESERIES)){
	    		return "2";
	    	} else {
	    		return "1";
	    	}
	    }
	    
	    public void setActiveTab(String tab){
	    	if(tab.equalsIgnoreCase("2")){
	    		setShowBands(NON_TIMESERIES);
	    	} else {
	    		setShowBands(TIMESERIES);
	    	}
	    }
	    public String getChannelId(){
	    	return m_currentChannelId;
	    }
	    public void setChannelId(String id){
	    	m_currentChannelId = id;
	    }
	    
	    public String getGapTolerance(){
	    	return m_gapTolerance;
	    }
	    public void setGapTolerance(String tolerance){
	    	m_gapTolerance = tolerance;
	    }
	    /**
	     * Needs a chosen store and a channel id set through setChannelId; the store's percentage
	     * is cut to precision 1 by DisplayFormatter.truncToPrecision.
	     */
	    public String getPercentUsedFromChannelId(){
	    	RetrievalStore store = getChosenStore();
	    	BandId bandId = new BandId(getChannelId());
			String retStr = (new StringBuffer()
		    .append(DisplayFormatter.truncToPrecision(String.valueOf(store.percentUsed(bandId)),1))
		    .append("% of Used Space in Store").toString());
		    return retStr;
	    }
	    
	    /**
	     * The store's nanosecond start time is divided by NS_PER_MS for a millisecond Date.
	     */
	    public String getFormattedStartFromChannelId(){
	    	RetrievalStore store = getChosenStore();
	    	BandId bandId = new BandId(getChannelId());
	    	TimeRange time = store.getOverallAvailableTime(bandId);
			return DateFormats.getISO8601NoZone().format(new Date(time.getStart() / NS_PER_MS));
	    }
	    
	    public String getFormattedEndFromChannelId(){
	    	RetrievalStore store = getChosenStore();
	    	BandId bandId = new BandId(getChannelId());
	    	TimeRange time = store.getOverallAvailableTime(bandId);
			return DateFormats.getISO8601NoZone().format(new Date(time.getEnd() / NS_PER_MS));
	    }
		/**
		 * True when the store reports at least one packet gap for the current channel.
		 */
		public boolean isHaveGapsFromChannelId() {
			List list = getPacketGapsFromChannelId();
	    	return (list.size() > 0);
		}
 
	    private List getPacketGapsFromChannelId(){
	    	RetrievalStore store = getChosenStore();
	    	BandId bandId = new BandId(getChannelId());
			return store.getPacketGaps(bandId);
	    }
	    
	    /**
	     * Wraps each gap in GapDetailStrings so the page can iterate display strings.
	     */
	    public Iterator getGapDetailsFromChannelId() {
			List list = getPacketGapsFromChannelId();
	    	ArrayList pktDetailStrings = new ArrayList();
	    	for (Iterator iter = list.iterator(); iter.hasNext();) {
	    		pktDetailStrings.add(new GapDetailStrings((GapRange)iter.next()));
	    	}
	    	return pktDetailStrings.iterator();
	    }
	    
	    /**
	     * Returns an empty string when no channel id or store is available. The tolerance text is
	     * milliseconds, converted to nanoseconds; e.g. "1000" gives 1,000,000,000 ns, so gaps of
	     * 0.5 s and 3 s give "1 of 2 Gaps exceed tolerance". A non-numeric tolerance throws
	     * NumberFormatException.
	     */
	    public String getGapsMessage (){
	    	String retStr = "";
	    	String chanId = getChannelId();
	    	RetrievalStore store = getChosenStore();
	    	
	    	if ( !(chanId == null || chanId.trim().length() == 0) && store != null) {
	    		long adjTolerance = 0;
	    		long tolerance = Long.parseLong(getGapTolerance());
		    	adjTolerance = ( tolerance*NS_PER_MS );

	    		BandId bandId = new BandId(chanId);
		    	Collection gaps =  store.getPacketGaps(bandId);
	    		int origSize = gaps.size();

	    		if(adjTolerance > 0){
		    		
		    		// Shorter gaps are removed from the collection returned by getPacketGaps
		    		// through its iterator; origSize was taken before removal.
		    		for (Iterator it = gaps.iterator(); it.hasNext();) {
					GapRange gap = (GapRange)it.next();
						if ((gap.getEndTime()-gap.getStartTime()) < adjTolerance) {
						it.remove();
						}
		    		}
		    		retStr = new StringBuffer().append(gaps.size())
		    								.append(" of ")
		    								.append(origSize)
		    								.append(" Gaps exceed tolerance")
		    								.toString();
	    		} else {
		    		retStr = new StringBuffer().append(gaps.size())
											.append(" Gaps")
											.toString();
	    		}
	    	} else {
	    		return retStr;
	    	}
	    	
    	return retStr;
		}
	    
	    public Collection getRangesForTimeSeriesChannels(String instrumentId) {
	        return StoreUtil.getRangesForTimeSeriesChannels(instrumentId, getChosenStore());
	    }
    
	    /**
	     * Scans every range of each filtered time-series band, comparing end times in
	     * milliseconds, and keeps the first band with the largest end. It returns that band's data
	     * source string, or null when no range ends after time zero or the band has no data
	     * source.
	     */
	    public static String getInstrumentIdWithMostRecentTime(String acceptFilter, RetrievalStore store) {
	    	
	        BandId aBandId = null;
	        BandId latestBandId = null;
	        long anEndTime = 0;
	        long latestTime = 0;
	        
	        Collection channels = StoreUtil.getTimeSeriesBands(acceptFilter, store);
	        
	        for (Iterator it = channels.iterator(); it.hasNext(); ) {
	
	            aBandId = (BandId) it.next();
	
	            Collection ranges = store.getAvailableRangesClone(aBandId);
	            if (ranges != null && ranges.size() > 0) {
	
	                for (Iterator iter = ranges.iterator(); iter.hasNext(); ) {
	                    PacketRange aRange = (PacketRange) iter.next();
	                    anEndTime = (aRange.getEndTime() / 1000000L); 
	                    if (latestTime < anEndTime) {
	                        latestTime = anEndTime;     
	                        latestBandId = aBandId;           
	                    }
	                }
	            }   
	        }
	
	        if (latestBandId != null && latestBandId.getDataSource() != null) {
	            return latestBandId.getDataSource().getString();
	        }
	
	        return null;
	    }
	
	    // return time in nanoseconds
	    public long findRangesEndNanos(Collection ranges) {
	        long anEndTime = 0;
	        long latestTime = 0;
	        if (ranges != null && ranges.size() > 0) {
	
	            for (Iterator iter = ranges.iterator(); iter.hasNext(); ) {
	                PacketRange aRange = (PacketRange) iter.next();
	                anEndTime = aRange.getEndTime(); 
	                if (latestTime < anEndTime) {
	                    latestTime = anEndTime;     
	                }
	            }
	        }   
	        return latestTime;
	    }
	    
	    /**
	     * returns end time from the packet ranges in milliseconds
	     */
	    public long getRangesEndTimeMillis(Collection ranges) {
	        if (ranges != null && ranges.size() > 0) {
	            Collection allRanges = null;
	            long anEndTime = 0;
	            long rangesEndTime = 0;
	            
    		    for (Iterator iter = ranges.iterator(); iter.hasNext(); ) {
    		        allRanges = (Collection)iter.next();
	                anEndTime = this.findRangesEndNanos(allRanges) / NS_PER_MS;
	                if (rangesEndTime < anEndTime) {
	                    rangesEndTime = anEndTime;     
	                }
    		    }
    		    
    		    return rangesEndTime;
	        }
    		
	        return 0;
	    }
	    
	    // return time in nanoseconds
	    public long findRangesStartNanos(Collection ranges) {
	        long aStartTime = 0;
	        long earliestTime = Long.MAX_VALUE;
	        if (ranges != null && ranges.size() > 0) {
	
	            for (Iterator iter = ranges.iterator(); iter.hasNext(); ) {
	                PacketRange aRange = (PacketRange) iter.next();
	                aStartTime = aRange.getStartTime(); 
	                if (aStartTime < earliestTime) {
	                    earliestTime = aStartTime;     
	                }
	            }
	        }   
	        return earliestTime;
	    }
	    

	    /**
	     * returns start time from the packet ranges in milliseconds
	     */
    	public long getRangesStartTimeMillis(Collection rangesCollections) {
    	    if (rangesCollections != null) {
    	        Collection allRanges = null;
                long aStartTime = 0;
                long storeStartTime = Long.MAX_VALUE;
                
    		    for (Iterator iter = rangesCollections.iterator(); iter.hasNext(); ) {
    		        allRanges = (Collection)iter.next();
                    aStartTime = this.findRangesStartNanos(allRanges) / NS_PER_MS;
                    if (storeStartTime > aStartTime) {
                        storeStartTime = aStartTime;     
                    }
    		    }
    		    
    		    return storeStartTime;
    	    }
	        
	        return 0;
        }
    	
	    /**
	     * One row of the band text list, tied to the store it was found in; its getters query that
	     * store on each call.
	     */
	    public class BandLink implements Comparable{
	    	private final BandId m_bandId;
	    	private final RetrievalStore m_store; 
	    
	        public BandLink(BandId bandId, RetrievalStore store) {
	        	m_bandId = bandId;
	        	m_store = store;
	        }
	    	
	        /**
	         * Links to the details page for this band, carrying the current showBands mode.
	         */
	        public String getBodyPage() {
	            return new StringBuffer().append("availabilityTextDetails.page?!{availabilityBean.channelId}=")
	            											.append(m_bandId.toString())
	            											.append("&!{availabilityBean.showBands}=")
	            											.append(AvailabilityBean.this.getShowBands())
	            											.toString();
	        }
	        
			public String getLinkLabel() {
				return m_bandId.toString();
			}
	
			public String getNumDataGaps(){
				return new StringBuffer()
				.append("")
				.append(m_store.getNumDataGaps(m_bandId)).toString();
			}

			public String getNumTimeGaps(){
				return new StringBuffer()
				.append("")
				.append(m_store.getNumTimeGaps(m_bandId)).toString();
			}
			public String getPercentUsed(){
				String ret = (new StringBuffer()
	            .append(DisplayFormatter.truncToPrecision(String.valueOf(m_store.percentUsed(m_bandId)),1))
	            .append("%").toString());
				return ret;
			}

			public String getStartTimeString(){
	        	TimeRange time = m_store.getOverallAvailableTime(m_bandId);
				return getTimeString(time.getStart());
			}

			public String getEndTimeString(){
	        	TimeRange time = m_store.getOverallAvailableTime(m_bandId);
				return getTimeString(time.getEnd());
			}
			/**
			 * The band's overall span is converted from nanoseconds to milliseconds before
			 * formatTimeSpan.
			 */
			public String getTimeIntervalString(){
	        	TimeRange time = m_store.getOverallAvailableTime(m_bandId);
				return formatTimeSpan((time.getEnd()-time.getStart())/NS_PER_MS);
			}

			private String getTimeString(long time){
				return DateFormats.getISO8601NoZone().format(new Date(time / NS_PER_MS));
			}
			
	       	/**
	       	 * Compares band id text with the other object's toString, which for another BandLink
	       	 * is its band id.
	       	 */
	       	public int compareTo(Object o) {
	       	    return m_bandId.toString().compareTo(o.toString());
            }
	
	       	public String toString(){
	       		return m_bandId.toString();
	       	}

	    }
	    
	    /**
	     * Uses the plain names tolerance, channelID and showBands rather than the bean-param form.
	     */
	    public String getRefreshTagForTextDetails(){
	    	String retStr ="availabilityTextDetails.page?tolerance=" + getGapTolerance() +
	    			"&channelID=" + getChannelId() +
	    			"&showBands=" + getShowBands();
	    	return retStr;
	    }

	    public String getMainTextPage(){
	    	return "availabilityText.page?showBands=" + getShowBands();
	    }

	    public class GapDetailStrings {
	    	private final GapRange m_range;
	    	
	    	public GapDetailStrings(GapRange range) {
	    		m_range = range;
	    	}
	    	
	    	public String getGapStartTimeString() {
	    		return DateFormats.getISO8601NoZone().format(new Date(m_range.getStartTime() / NS_PER_MS));
	    	}
	    	
	    	/**
	    	 * Both sequence numbers negative gives 0; both non-negative gives last minus first
	    	 * plus one, e.g. 10 to 14 is 5; a mix of signs shows an italic N/A.
	    	 */
	    	public String getMissingPktsString() {
	    		int numPacketsMissing = 0;

	    		if (m_range.getLastSeqNo() < 0 && m_range.getFirstSeqNo() < 0)
	    			numPacketsMissing = 0;
	    		else if (m_range.getLastSeqNo() >= 0 && m_range.getFirstSeqNo() >= 0)
	    			numPacketsMissing = m_range.getLastSeqNo() - m_range.getFirstSeqNo() + 1;
	    		else
	    			numPacketsMissing = -1;

	    		return ( (numPacketsMissing < 0 )  ? "<I>N/A</I>" : "" + numPacketsMissing);
	    	}
	    	
	        /**
	         * The gap's nanosecond duration is formatted as milliseconds by NmxTimeFormat.
	         */
	        public String getDurationString() { 
	        	NmxTimeFormat timeFormatter = new NmxTimeFormat();
	        	return timeFormatter.format((m_range.getEndTime() - m_range.getStartTime()) / NS_PER_MS);
	        }
	        
	    	
	    }
	    
	    
	    /**
	     * Each call refetches the ranges for the current instrument filter and overwrites
	     * m_storeCollectionOfRanges, including a collection set through setCollectionOfRanges.
	     */
	    public long getStoreStartTimeForTimeSeriesChannels() {
			m_storeCollectionOfRanges = getRangesForTimeSeriesChannels(m_instrumentFilter);
			return getRangesStartTimeMillis(m_storeCollectionOfRanges);
	    }
	    
	    public long getStoreEndTimeForTimeSeriesChannels() {
			m_storeCollectionOfRanges = getRangesForTimeSeriesChannels(m_instrumentFilter);
			return getRangesEndTimeMillis(m_storeCollectionOfRanges);
	    }
	    
	    public String formatTime(long millis){
	    	DateFormatter formatter = DateFormats.getISO8601NoZone();
	    	return formatter.format(millis);
	    }

        public String getSelection() {
            return m_selection;
        }

        public void setSelection(String selection) {
            m_selection = selection;
        }
        
        /**
         * Held only until the next start or end time lookup replaces it.
         */
        public void setCollectionOfRanges(Collection ranges){
        	m_storeCollectionOfRanges = ranges;
        }
        
	    public long getStoreStartMillis() {
	        return m_storeStartMillis;
	    }

	    public void setStoreStartMillis(long startMillis) {
	        m_storeStartMillis = startMillis;
	    }

	    public String getInstrumentFilter() {
	        return m_instrumentFilter;
	    }

	    /**
	     * Applies to the next band-link list and range lookup; it does not clear the cached query
	     * string, which does not include the filter.
	     */
	    public void setInstrumentFilter(String id) {
	        m_instrumentFilter = id;
	    }

	    public Collection getInstruments() {
	        return m_instruments;
	    }

	    public long getStoreEndMillis() {
	        return m_storeEndMillis;
	    }
	
	    public void setStoreEndMillis(long endMillis) {
	        m_storeEndMillis = endMillis;
	    }

	    public String getBeanName() {
	        return m_beanName;
	    }
	
	    /**
	     * Changes the prefix getBeanParam writes; a query string already cached keeps the prefix
	     * it was built with until a setter clears it.
	     */
	    public void setBeanName(String name) {
	        m_beanName = name;
	    }

	    public long getMilliseconds() {
	        return m_milliseconds;
	    }

	    /**
	     * Stored only; nothing else in this class reads it.
	     */
	    public boolean wasDayTab() {
	        return m_wasDayTab;
	    }

	    public void setWasDayTab(boolean dayTab) {
	        m_wasDayTab = dayTab;
	    }
	}
