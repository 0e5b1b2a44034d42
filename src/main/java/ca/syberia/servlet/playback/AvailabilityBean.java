/*
 * Holds the settings of an availability timeline page and turns band availability from the store
 * into display data. Settings start with defaults, can be overwritten from request parameters by
 * the request constructor, and are written back out as query strings whose keys are
 * "!{beanName.param}" placeholders; each setter drops the cached query string so the next read
 * rebuilds it. Time-series bands come from NPStore, which is looked up afresh on each call, and
 * their packet ranges become either arrays of TimelinePeriod pixel runs tagged with CSS classes or
 * availability percentages mapped to colours. The static helpers move a Calendar back to midnight
 * or Sunday, and the link helpers build day and week pages from fresh beans.
 */
package ca.syberia.servlet.playback;

import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.Token;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.NPStore;
import ca.syberia.store.StoreUtil;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Mutable, per-page state with no synchronization, so one instance serves one request or page
 * render.
 */
public class AvailabilityBean
{

	/**
	 * CSS class names given to timeline runs: good where data covers the span, bad where none
	 * does, neutral from the neutral start onward or after a lone range ends, mixed where data
	 * covers only part of a pixel.
	 */
	public static final String CSS_CLASS_GOOD_PERIOD = "goodPeriod";
	public static final String CSS_CLASS_BAD_PERIOD = "badPeriod";
	public static final String CSS_CLASS_NEUTRAL_PERIOD = "neutralPeriod";
	public static final String CSS_CLASS_MIXED_PERIOD = "mixedPeriod";

	/**
	 * One-pixel runs reused for every pixel in the sampled path of getHeightRangesOfPeriod. They
	 * are instance fields because TimelinePeriod is an inner class and needs an enclosing bean to
	 * be created.
	 */
	private final TimelinePeriod GOOD_PERIOD = new TimelinePeriod(1,
			CSS_CLASS_GOOD_PERIOD);
	private final TimelinePeriod BAD_PERIOD = new TimelinePeriod(1,
			CSS_CLASS_BAD_PERIOD);
	private final TimelinePeriod MIXED_PERIOD = new TimelinePeriod(1,
			CSS_CLASS_MIXED_PERIOD);
	private final TimelinePeriod NEUTRAL_PERIOD = new TimelinePeriod(1,
			CSS_CLASS_NEUTRAL_PERIOD);

	/**
	 * Page name that both getTimelineLink forms put before the "?".
	 */
	private static final String AVAILABILITY_TIMELINE_PAGE = "availabilityTimeline.page";
	private static final int SECONDS_PER_HOUR = 60 * 60;
	private static final int SECONDS_PER_DAY = 24 * SECONDS_PER_HOUR;
	private static final int SECONDS_PER_WEEK = 7 * SECONDS_PER_DAY;
	/**
	 * Six colours from best to worst, indexed together with PERCENTS by getColor and
	 * getColorScale.
	 */
	private static final String[] COLORS = new String[]
	{ "#00FF00", "#66FFFF", "#FFFF00", "#FF9900", "#FF9999", "#FF0000" };
	private static final int WEEKS_TO_SHOW_PER_MONTH = 6;
	/**
	 * Seven bounds, one more than COLORS, so each colour i sits between PERCENTS[i + 1] and
	 * PERCENTS[i]. The trailing 0 only gives the last loop step a lower bound.
	 */
	public static final float PERCENTS[] = new float[]
	{ 100, 100, 99, 95, 50, 0, 0 };

	/**
	 * Always a fixed 86,400,000, so day windows are 24 hours long whatever the calendar says about
	 * that date.
	 */
	public static final long MS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Names read from the request by processQuery; getQueryString writes them inside
	 * "!{beanName.name}" placeholders rather than bare.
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

	/**
	 * Only used as the prefix inside query-string placeholders.
	 */
	private String m_beanName = "availabilityBean";

	/**
	 * Defaults to the time the bean is built, so a page without a milliseconds parameter shows the
	 * current time.
	 */
	private long m_milliseconds = System.currentTimeMillis();
	private int m_secondsPerPage = SECONDS_PER_DAY;
	/**
	 * A day page with the default four-hour rows has six rows.
	 */
	private int m_secondsPerRow = SECONDS_PER_HOUR * 4;
	private int m_secondsPerMovement = SECONDS_PER_DAY;
	private boolean m_alignToMidnight = true;
	private boolean m_alignToSunday = false;
	private int m_rowHeight = 30;
	private int m_columnWidth = 20;
	private boolean m_linkableRows = false;

	/**
	 * Keeps getStore from logging the same store failure on every call made through this bean.
	 */
	private boolean m_storeExceptionLogged = false;

	/**
	 * Cached result of getQueryString(); null means stale, and every setter resets it.
	 */
	private String m_queryString = null;

	long mixedStartTime = -1;

	public AvailabilityBean()
	{
	}

	/**
	 * Absent parameters keep the field defaults; a non-numeric numeric parameter throws
	 * NumberFormatException out of this constructor.
	 */
	public AvailabilityBean(HttpServletRequest request)
	{
		processQuery(request);
	}

	public String getBeanName()
	{
		return this.m_beanName;
	}

	public void setBeanName(String name)
	{
		this.m_beanName = name;
	}

	public String getTimelineLink()
	{
		StringBuffer buffer = new StringBuffer(AVAILABILITY_TIMELINE_PAGE);
		buffer.append("?");
		buffer.append(getQueryString());
		return buffer.toString();
	}

	public String getTimelineLink(long milliseconds)
	{
		StringBuffer buffer = new StringBuffer(AVAILABILITY_TIMELINE_PAGE);
		buffer.append("?");
		buffer.append(getQueryString(milliseconds));
		return buffer.toString();
	}

	/**
	 * Builds the string once for the current milliseconds and reuses it until a setter clears it.
	 */
	public String getQueryString()
	{
		if (m_queryString == null)
		{
			m_queryString = getQueryString(getMilliseconds());
		}
		return m_queryString;
	}

	/**
	 * Only milliseconds comes from the argument; every other value is the bean's current setting.
	 * With the default name and milliseconds 5 it starts
	 * "!{availabilityBean.milliseconds}=5&!{availabilityBean.secondsPerPage}=86400&" and ends with
	 * the linkableRows flag.
	 */
	public String getQueryString(long milliseconds)
	{
		StringBuffer buffer = new StringBuffer();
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
	 * Wraps a parameter name as "!{beanName.param}", e.g. "!{availabilityBean.rowHeight}".
	 */
	private String getBeanParam(String param)
	{
		return new StringBuffer().append("!{").append(getBeanName())
				.append(".").append(param).append("}").toString();
	}

	public long getMilliseconds()
	{
		return this.m_milliseconds;
	}

	/**
	 * Every setter clears the cached query string before storing, so getQueryString never returns
	 * text built from older values.
	 */
	public void setMilliseconds(long milliseconds)
	{
		m_queryString = null;
		this.m_milliseconds = milliseconds;
	}

	public boolean isAlignToMidnight()
	{
		return m_alignToMidnight;
	}

	public void setAlignToMidnight(boolean alignToMidnight)
	{
		m_queryString = null;
		this.m_alignToMidnight = alignToMidnight;
	}

	public boolean isAlignToSunday()
	{
		return m_alignToSunday;
	}

	public void setAlignToSunday(boolean alignToSunday)
	{
		m_queryString = null;
		this.m_alignToSunday = alignToSunday;
	}

	public int getSecondsPerPage()
	{
		return m_secondsPerPage;
	}

	public void setSecondsPerPage(int secondsPerPage)
	{
		m_queryString = null;
		this.m_secondsPerPage = secondsPerPage;
	}

	public int getSecondsPerRow()
	{
		return m_secondsPerRow;
	}

	public void setSecondsPerRow(int secondsPerRow)
	{
		m_queryString = null;
		this.m_secondsPerRow = secondsPerRow;
	}

	public int getSecondsPerMovement()
	{
		return m_secondsPerMovement;
	}

	public void setSecondsPerMovement(int secondsPerMovement)
	{
		m_queryString = null;
		this.m_secondsPerMovement = secondsPerMovement;
	}

	public int getRowHeight()
	{
		return m_rowHeight;
	}

	public void setRowHeight(int height)
	{
		m_queryString = null;
		this.m_rowHeight = height;
	}

	public int getColumnWidth()
	{
		return m_columnWidth;
	}

	public void setColumnWidth(int width)
	{
		m_queryString = null;
		this.m_columnWidth = width;
	}

	public boolean isLinkableRows()
	{
		return m_linkableRows;
	}

	public void setLinkableRows(boolean b)
	{
		m_queryString = null;
		this.m_linkableRows = b;
	}

	/**
	 * Rows of a day or longer link down to a day view; shorter rows link up to a week view. The
	 * default four-hour row gives a week link.
	 */
	public String getRowLink(long timeInMillis)
	{
		if (getSecondsPerRow() >= SECONDS_PER_DAY)
		{
			return getDayLink(timeInMillis);
		}
		else
		{
			return getWeekLink(timeInMillis);
		}
	}

	/**
	 * Each present parameter goes through its setter, so the cached query string is cleared. For
	 * boolean parameters any text other than "true", in any case, sets false.
	 */
	private void processQuery(HttpServletRequest request)
	{
		String millisecondsParam = request.getParameter(MILLISECONDS_PARAM);
		String secondsPerPageParam = request
				.getParameter(SECONDS_PER_PAGE_PARAM);
		String secondsPerRowParam = request.getParameter(SECONDS_PER_ROW_PARAM);
		String secondsPerMovementParam = request
				.getParameter(SECONDS_PER_MOVEMENT_PARAM);
		String alignToMidnightParam = request
				.getParameter(ALIGN_TO_MIDNIGHT_PARAM);
		String alignToSundayParam = request.getParameter(ALIGN_TO_SUNDAY_PARAM);
		String rowHeightParam = request.getParameter(ROW_HEIGHT_PARAM);
		String columnWidthParam = request.getParameter(COLUMN_WIDTH_PARAM);
		String linkableRowsParam = request.getParameter(LINKABLE_ROWS_PARAM);

		if (millisecondsParam != null)
		{
			setMilliseconds(Long.parseLong(millisecondsParam));
		}

		if (secondsPerPageParam != null)
		{
			setSecondsPerPage(Integer.parseInt(secondsPerPageParam));
		}

		if (secondsPerRowParam != null)
		{
			setSecondsPerRow(Integer.parseInt(secondsPerRowParam));
		}

		if (secondsPerMovementParam != null)
		{
			setSecondsPerMovement(Integer.parseInt(secondsPerMovementParam));
		}

		if (alignToMidnightParam != null)
		{
			if (alignToMidnightParam.equalsIgnoreCase("true"))
			{
				setAlignToMidnight(true);
			}
			else
			{
				setAlignToMidnight(false);
			}
		}

		if (alignToSundayParam != null)
		{
			if (alignToSundayParam.equalsIgnoreCase("true"))
			{
				setAlignToSunday(true);
			}
			else
			{
				setAlignToSunday(false);
			}
		}

		if (rowHeightParam != null)
		{
			setRowHeight(Integer.parseInt(rowHeightParam));
		}

		if (columnWidthParam != null)
		{
			setColumnWidth(Integer.parseInt(columnWidthParam));
		}

		if (linkableRowsParam != null)
		{
			if (linkableRowsParam.equalsIgnoreCase("true"))
			{
				setLinkableRows(true);
			}
			else
			{
				setLinkableRows(false);
			}
		}
	}

	/**
	 * Moves the calendar in place and returns the same instant. At 14:30:15.250 it subtracts
	 * 52,215,250 ms, read from the calendar's own time fields.
	 */
	public static long setToMidnight(Calendar cal)
	{
		long milliseconds = cal.getTimeInMillis();
		int msSinceMidnight = getMillisSinceMidnight(cal);
		milliseconds -= msSinceMidnight;
		cal.setTimeInMillis(milliseconds);

		return milliseconds;
	}

	/**
	 * Moves the calendar in place to midnight of the most recent Sunday, or of the same day when
	 * it is already Sunday. On a Wednesday DAY_OF_WEEK is 4, so 3 × MS_PER_DAY is taken off first;
	 * the time fields are then read from the moved calendar and subtracted.
	 */
	public static long setToPreviousSunday(Calendar cal)
	{
		long milliseconds = cal.getTimeInMillis();
		int day = cal.get(Calendar.DAY_OF_WEEK);
		if (day != Calendar.SUNDAY)
		{
			int daysSinceSunday = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			milliseconds -= MS_PER_DAY * daysSinceSunday;
		}
		cal.setTimeInMillis(milliseconds);

		// Now set it to midnight
		int msSinceMidnight = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
		msSinceMidnight += cal.get(Calendar.MINUTE) * 60 * 1000;
		msSinceMidnight += cal.get(Calendar.SECOND) * 1000;
		msSinceMidnight += cal.get(Calendar.MILLISECOND);
		milliseconds -= msSinceMidnight;
		cal.setTimeInMillis(milliseconds);

		return milliseconds;
	}

	public Collection getTimeSeriesBands(Token dataSource)
	{
		return StoreUtil.getTimeSeriesBands(dataSource.toString());
	}

	/**
	 * Groups time-series bands by their data-source token. A null filter keeps every band;
	 * otherwise the filter must occur somewhere in the band's string form. An unavailable store
	 * yields an empty map.
	 */
	public Map getSourceToTimeSeriesBandMap(String bandFilter)
	{
		Map result = new HashMap();
		NPStore store = getStore();
		if (store != null)
		{
			Iterator bands = store.getBandIds().iterator();
			while (bands.hasNext())
			{
				BandId band = (BandId) bands.next();
				if (bandFilter == null || band.toString().indexOf(bandFilter) > -1)
				{
					if (band.isTimeSeries() == true)
					{
						Token dataSource = band.getDataSource();
						Collection theseBands = (Collection) result
								.get(dataSource);
						if (theseBands == null)
						{
							theseBands = new ArrayList(3);
							result.put(dataSource, theseBands);
						}
						theseBands.add(band);
					}
				}
			}
		}
		return result;
	}

	public SortedSet getAvailableTimeSeriesBands()
	{
		// TreeSet orders the bands by their natural ordering, so BandId values have to be mutually
		// comparable.
		SortedSet result = new TreeSet();
		NPStore store = getStore();
		if (store != null)
		{
			Iterator bands = store.getBandIds().iterator();
			while (bands.hasNext())
			{
				BandId band = (BandId) bands.next();
				if (band.isTimeSeries() == true)
				{
					result.add(band);
				}
			}
		}
		return result;
	}

	/**
	 * Fills the caller's map with one TimelinePeriod array per time-series band, each summing to
	 * the row height in pixels. The store is looked up twice, here and inside
	 * getAvailableTimeSeriesBands.
	 */
	public void getAvailabilityHeightRanges(Map result, long startTime,
			long endTime, long neutralTime)
	{
		int rowHeight = getRowHeight();

		NPStore store = getStore();
		if (store != null)
		{
			Iterator bands = getAvailableTimeSeriesBands().iterator();
			while (bands.hasNext())
			{
				BandId band = (BandId) bands.next();
				Collection ranges = store.getAvailableRangesClone(band);
				TimelinePeriod[] heights = getHeightRangesOfPeriod(
						ranges,
						startTime,
						endTime,
						neutralTime,
						rowHeight);
				result.put(band, heights);
			}
		}
	}

	public String getTitle(Calendar cal)
	{
		// Pages longer than a day are titled by week number, which depends on the calendar's
		// first-day-of-week and minimal-days settings.
		if (getSecondsPerPage() > SECONDS_PER_DAY)
		{
			// This starts a week at 1 and goes to 53
			return new StringBuffer()
					.append("Week ")
					.append(cal.get(Calendar.WEEK_OF_YEAR))
					.append(" of ")
					.append(cal.get(Calendar.YEAR))
					.toString();
		}
		else
		{
			long timeInMillis = cal.getTimeInMillis();
			return new StringBuffer()
					.append(DateFormats.getDayOfWeek().format(timeInMillis))
					.append(", ")
					.append(DateFormats.getDateOnly().format(timeInMillis))
					.toString();
		}
	}

	/**
	 * Day-or-longer rows show the weekday and date on two lines split by an HTML break; shorter
	 * rows show only the time.
	 */
	public String getRowTitle(long timeInMillis)
	{
		if (getSecondsPerRow() >= SECONDS_PER_DAY)
		{
			return new StringBuffer()
					.append(DateFormats.getDayOfWeek().format(timeInMillis))
					.append("<BR>")
					.append(DateFormats.getDateOnly().format(timeInMillis))
					.toString();
		}
		else
		{
			return DateFormats.getTimeOnly().format(timeInMillis);
		}
	}

	/**
	 * A fresh bean keeps the default name, so its link placeholders use "availabilityBean"
	 * whatever this bean is called. The week page has seven one-day rows that can themselves be
	 * linked.
	 */
	public static String getWeekLink(long timeInMillis)
	{
		AvailabilityBean bean = new AvailabilityBean();
		bean.setAlignToSunday(true);
		bean.setAlignToMidnight(true);
		bean.setLinkableRows(true);
		bean.setSecondsPerMovement(SECONDS_PER_WEEK);
		bean.setSecondsPerPage(SECONDS_PER_WEEK);
		bean.setSecondsPerRow(SECONDS_PER_DAY);
		bean.setMilliseconds(timeInMillis);
		return bean.getTimelineLink();
	}

	/**
	 * A day page of six four-hour rows, aligned to midnight, with rows not linked.
	 */
	public static String getDayLink(long timeInMillis)
	{
		AvailabilityBean bean = new AvailabilityBean();
		bean.setAlignToSunday(false);
		bean.setAlignToMidnight(true);
		bean.setLinkableRows(false);
		bean.setSecondsPerMovement(SECONDS_PER_DAY);
		bean.setSecondsPerPage(SECONDS_PER_DAY);
		bean.setSecondsPerRow(SECONDS_PER_HOUR * 4);
		bean.setMilliseconds(timeInMillis);
		return bean.getTimelineLink();
	}

	/**
	 * Exact comparisons, so a page of any other length is neither a day nor a week.
	 */
	public boolean isDay()
	{
		return (getSecondsPerPage() == SECONDS_PER_DAY);
	}

	public boolean isWeek()
	{
		return (getSecondsPerPage() == SECONDS_PER_WEEK);
	}

	public int getWeeksToShowPerMonth()
	{
		return WEEKS_TO_SHOW_PER_MONTH;
	}

	/**
	 * 100 maps straight to the first colour and 0 to the last; others fall into the band where
	 * PERCENTS[i] < percent <= PERCENTS[i - 1]. For 97 that is i = 3 (95 < 97 <= 99), returning
	 * COLORS[2]; 30 gives COLORS[4]. Values above 100 or below 0 match no band and get the last
	 * colour.
	 */
	public String getColor(float percent)
	{
		if (percent == PERCENTS[0])
		{
			return COLORS[0];
		}

		if (percent == PERCENTS[PERCENTS.length - 1])
		{
			return COLORS[COLORS.length - 1];
		}

		for (int i = 1; i < PERCENTS.length; i++)
		{
			if (PERCENTS[i] < percent && percent <= PERCENTS[i - 1])
			{
				return COLORS[i - 1];
			}
		}

		return COLORS[COLORS.length - 1];
	}

	/**
	 * Writes the legend from worst to best: cells labelled 0, <50, <95, <99, <100 and 100. Integer
	 * division gives each of the six cells a width of 16%.
	 */
	public String getColorScale()
	{
		StringBuffer result = new StringBuffer();
		DecimalFormat format = new DecimalFormat("0");
		int width = 100 / COLORS.length;

		for (int i = COLORS.length - 1; i >= 0; i--)
		{
			result.append(new StringBuffer()
					.append(
							"<td class=\"scale\" style=\"border: none; text-align: center; width: ")
					.append(width)
					.append("%; background-color: ")
					.append(COLORS[i])
					.append(";\">")
					.toString());
			if (i != COLORS.length - 1 && i != 0)
			{
				result.append("&lt;");
			}
			result.append(format.format(PERCENTS[i]));
			result.append("</td>");
		}
		return result.toString();
	}

	public String getMonthName(int monthField)
	{
		switch (monthField)
		{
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
			default:
				return "";
		}
	}

	/**
	 * Averages each collection's percentage for the day holding cal. An empty outer collection
	 * divides 0 by 0 and returns NaN.
	 */
	public float getPercentAvailable(
			Calendar cal,
			Collection collectionOfRanges,
			boolean ignoreEndOfDayGap)
	{
		float percent = 0.0f;
		Iterator it = collectionOfRanges.iterator();
		while (it.hasNext())
		{
			Collection ranges = (Collection) it.next();
			percent += getPercentAvailableForDay(ranges, cal, ignoreEndOfDayGap);
		}
		return percent / collectionOfRanges.size();
	}

	/**
	 * Chooses among four ways to fill totalHeight pixels: all neutral when neutral time starts at
	 * or before the period, all bad with no ranges, exact run lengths for one range (which ignore
	 * neutralStart), or per-pixel sampling for several ranges. Height 0 throws ArithmeticException
	 * in the last two paths.
	 */
	public TimelinePeriod[] getHeightRangesOfPeriod(
			Collection ranges,
			long totalStart,
			long totalEnd,
			long neutralStart,
			int totalHeight)
	{
		if (neutralStart <= totalStart)
		{
			return new TimelinePeriod[]
			{ new TimelinePeriod(totalHeight, CSS_CLASS_NEUTRAL_PERIOD) };
		}
		else if (ranges.size() == 0)
		{
			return new TimelinePeriod[]
			{ new TimelinePeriod(totalHeight, CSS_CLASS_BAD_PERIOD) };
		}
		else if (ranges.size() == 1)
		{
			PacketRange range = (PacketRange) ranges.iterator().next();
			return getHeightRangeOfPeriod(range, totalStart, totalEnd, totalHeight);
		}
		else
		{
			LongRangeList timeRanges = makeTimeRangeList(
					ranges,
					totalStart,
					totalEnd);

			long totalSpan = totalEnd - totalStart;
			// Truncating step, e.g. span 3,000 over 30 pixels gives 100 per pixel. The samples
			// then start at 0, 100 … 2,900 after the period start, and any remainder at the end is
			// never sampled.
			long nsPerPixel = totalSpan / totalHeight;

			TimelinePeriod[] result = new TimelinePeriod[totalHeight];
			int i = 0;
			long time = totalStart;
			// While pixels remain, time stays at or below totalEnd whenever the span is not
			// negative, so this loop normally fills every pixel.
			for (; time <= totalEnd && i < totalHeight; i++, time += nsPerPixel)
			{
				result[i] = choosePeriod(timeRanges, time, nsPerPixel, neutralStart);
			}

			// Assume Bad from where we are now to the end
			if (i < totalHeight)
			{
				for (; i < totalHeight; i++)
				{
					result[i] = BAD_PERIOD;
				}
			}
			return result;
		}
	}

	/**
	 * Neutral wins over data for pixels starting at or after neutralStart. Otherwise a pixel fully
	 * covered by the list is good, one touched by any range is mixed, and one untouched is bad.
	 */
	private TimelinePeriod choosePeriod(
			LongRangeList timeRanges,
			long time,
			long nsPerPixel,
			long neutralStart)
	{
		TimelinePeriod resultRange = null;
		if (time >= neutralStart)
		{
			resultRange = NEUTRAL_PERIOD;
		}
		else
		{
			TimeRange rangeToMatch = new InclusiveExclusiveTimeRange(
					time,
					time + nsPerPixel);
			if (timeRanges.contains(rangeToMatch))
			{
				resultRange = GOOD_PERIOD;
			}
			else
			{
				// Now check for overlap
				Iterator it = timeRanges.iterator();
				while (it.hasNext())
				{
					TimeRange range = (TimeRange) it.next();
					if (range.doesOverlap(rangeToMatch))
					{
						resultRange = MIXED_PERIOD;
						break;
					}
				}
			}
		}
		if (resultRange == null)
		{
			resultRange = BAD_PERIOD;
		}
		return resultRange;
	}

	/**
	 * The times where we know there is data will be returned in timeRanges
	 */
	protected LongRangeList makeTimeRangeList(
			Collection ranges,
			long totalStart,
			long totalEnd)
	{
		LongRangeList timeRanges = new LongRangeList();
		Iterator it = ranges.iterator();
		while (it.hasNext())
		{
			PacketRange range = (PacketRange) it.next();
			TimeRange timeRange = new InclusiveExclusiveTimeRange(
					range.getStartTime(),
					range.getEndTime());
			if (timeRange.contains(totalStart) == true
					|| timeRange.contains(totalEnd) == true)
			{
				// Accept
			}
			else
			{
				if (totalStart < timeRange.getStart()
						&& timeRange.getEnd() <= totalEnd)
				{
					// Accept
				}
				else
				{
					// Reject
					continue;
				}
			}
			timeRanges.add(timeRange);
		}
		return timeRanges;
	}

	/**
	 * Truncating division, so partial pixels are dropped; a zero step throws ArithmeticException.
	 */
	private int getNumPixels(long start, long end, long nsPerPixel)
	{
		return (int) ((end - start) / nsPerPixel);
	}

	/**
	 * Builds runs from one range's exact position. Each branch takes the last run as totalHeight
	 * minus the others, so truncation never changes the total height.
	 */
	private TimelinePeriod[] getHeightRangeOfPeriod(
			PacketRange range,
			long periodStart,
			long periodEnd,
			int totalHeight)
	{
		long nsPerPixel = (periodEnd - periodStart) / totalHeight;
		// Base the height on what is available in the packet range

		// Note - quite a few special cases trying to visualize the packet range
		// in the period

		if (range.getEndTime() > periodStart && range.getStartTime() < periodEnd)
		{
			if (range.getStartTime() <= periodStart && range.getEndTime() >= periodEnd) // Data
			{
				return new TimelinePeriod[]
				{ new TimelinePeriod(totalHeight, CSS_CLASS_GOOD_PERIOD) };
			}
			else if (range.getStartTime() > periodStart
					&& range.getStartTime() < periodEnd
					&& range.getEndTime() > periodEnd) // Data
			{
				int good = getNumPixels(range.getStartTime(), periodEnd, nsPerPixel);
				return new TimelinePeriod[]
				{ new TimelinePeriod(totalHeight - good, CSS_CLASS_BAD_PERIOD),
						new TimelinePeriod(good, CSS_CLASS_GOOD_PERIOD) };
			}
			else if (range.getStartTime() < periodStart
					&& range.getEndTime() > periodStart
					&& range.getEndTime() < periodEnd) // Data
			{
				int good = getNumPixels(periodStart, range.getEndTime(), nsPerPixel);
				return new TimelinePeriod[]
				{ new TimelinePeriod(good, CSS_CLASS_GOOD_PERIOD),
						new TimelinePeriod(totalHeight - good, CSS_CLASS_NEUTRAL_PERIOD) };
			}
			else
			{
				int firstBad = getNumPixels(periodStart, range.getStartTime(), nsPerPixel);
				int good = getNumPixels(range.getStartTime(), range.getEndTime(), nsPerPixel);
				return new TimelinePeriod[]
				{ new TimelinePeriod(firstBad, CSS_CLASS_BAD_PERIOD),
						new TimelinePeriod(good, CSS_CLASS_GOOD_PERIOD),
						new TimelinePeriod(totalHeight - firstBad - good, CSS_CLASS_NEUTRAL_PERIOD) };
			}
		}
		return new TimelinePeriod[]
		{ new TimelinePeriod(totalHeight, CSS_CLASS_BAD_PERIOD) };
	}

	/**
	 * Built from the calendar's fields in its own time zone; the largest value, 86,399,999, fits
	 * an int.
	 */
	public static int getMillisSinceMidnight(Calendar cal)
	{
		int msSinceMidnight = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
		msSinceMidnight += cal.get(Calendar.MINUTE) * 60 * 1000;
		msSinceMidnight += cal.get(Calendar.SECOND) * 1000;
		msSinceMidnight += cal.get(Calendar.MILLISECOND);
		return msSinceMidnight;
	}

	/**
	 * The window starts at the calendar's local midnight and lasts MS_PER_DAY; unlike
	 * setToMidnight the calendar itself is not changed.
	 */
	public static float getPercentAvailableForDay(
			Collection packetRanges,
			Calendar cal,
			boolean ignoreEndOfDayGap)
	{
		int msSinceMidnight = getMillisSinceMidnight(cal);
		long millisecondsStart = cal.getTimeInMillis() - msSinceMidnight;
		long millisecondsEnd = millisecondsStart + MS_PER_DAY;
		return getPercentAvailable(
				packetRanges,
				millisecondsStart,
				millisecondsEnd,
				ignoreEndOfDayGap);
	}

	/**
	 * Null or empty input counts as 0%. The millisecond bounds are multiplied by 1,000,000 before
	 * they are compared with the packet-range times.
	 */
	public static float getPercentAvailable(
			Collection packetRanges,
			long millisecondsStart,
			long millisecondsEnd,
			boolean ignoreGapAtEnd)
	{
		if (packetRanges == null)
		{
			return 0;
		}
		else if (packetRanges.size() < 1)
		{
			return 0;
		}

		long nanoStart = millisecondsStart * 1000000;
		long nanoEnd = millisecondsEnd * 1000000;

		long timeAvailable = 0;
		PacketRange range = null;
		Iterator it = packetRanges.iterator();
		while (it.hasNext())
		{
			range = (PacketRange) it.next();
			// A single range covering the whole window returns 100 at once, without looking at the
			// remaining ranges.
			if (nanoStart >= range.getStartTime()
					&& nanoEnd <= range.getEndTime())
			{
				return 100;
			}
			else if (nanoStart < range.getStartTime()
					&& nanoEnd > range.getStartTime()
					&& nanoEnd < range.getEndTime())
			{
				timeAvailable += nanoEnd - range.getStartTime();
			}
			else if (nanoStart > range.getStartTime()
					&& nanoStart < range.getEndTime()
					&& nanoEnd > range.getEndTime())
			{
				timeAvailable += range.getEndTime() - nanoStart;
			}
			else if (nanoStart <= range.getStartTime()
					&& nanoEnd >= range.getEndTime())
			{
				timeAvailable += range.getEndTime() - range.getStartTime();
			}
		}
		// Uses the last range in iteration order: if it ends before the window does, the
		// denominator stops there. With ranges 0 to 40 and 50 to 80 in a window 0 to 100, 70 units
		// are available, giving 70%, or 87% with this flag.
		if (ignoreGapAtEnd)
		{
			if (range != null)
			{
				if (range.getEndTime() < nanoEnd)
				{
					// Measure only up to the end of the last range
					nanoEnd = range.getEndTime();
				}
			}
		}
		// Long arithmetic truncates, and any nonzero availability below 1% is raised to 1, e.g. 1
		// unit out of 200 reports 1 rather than 0.
		long percent = 100 * timeAvailable / (nanoEnd - nanoStart);
		if (timeAvailable > 0 && percent < 1)
		{
			return 1;
		}
		return percent;
	}

	/**
	 * A run of numPixels pixels drawn with one CSS class; the constructor is package-private, so
	 * runs are made inside this package.
	 */
	public class TimelinePeriod
	{
		private int m_numPixels = -1;
		private String m_cssClass;

		TimelinePeriod(int numPixels, String cssClass)
		{
			m_numPixels = numPixels;
			m_cssClass = cssClass;
		}

		public String getCssClass()
		{
			return m_cssClass;
		}

		public int getNumPixels()
		{
			return m_numPixels;
		}
	}

	/**
	 * Returns null when the store cannot be obtained, and every caller then treats it as having no
	 * bands. Only the first failure is logged for each bean.
	 */
	private NPStore getStore()
	{
		try
		{
			return NPStore.instance();
		}
		catch (StoreException e)
		{
			if (m_storeExceptionLogged == false)
			{
				Log.error(
						this,
						12,
						"Could not get a Store",
						e);
				m_storeExceptionLogged = true;
			}
			return null;
		}
	}

}
