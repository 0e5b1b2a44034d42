package ca.syberia.apollo.core.alert;

import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TreeSet;

/**
 * Implements 2 properties to provide JSP web page log display.
 */
public class AlertDisplayBean
	{
	/**
	 * Shown when page 0 does not exist or a page loads no alerts.
	 */
	private static final String NO_ALERTS = "<B>No Alerts Available.</B>";

	/** Property used for getting/setting the page index to show. */
	public static final String PAGE_TO_SHOW = "pageToShow";

	/**
	 * Also the step between page start sequence numbers in reindexPages.
	 */
	private static final int ALERTS_PER_PAGE = 15;
	/**
	 * Messages longer than this are cut only when setKonqueror was called.
	 */
	private static final int VIEWABLE_MSG_LEN = 30;

	private static final DateFormatter DATE_FORMATTER = DateFormats.getDateOnly();
	private static final DateFormatter TIME_FORMATTER = DateFormats.getTimeOnly();

	/**
	 * Days are worked out in GMT, so the date headers follow GMT midnight.
	 */
	private static final SimpleTimeZone TIMEZONE = new SimpleTimeZone(0, "GMT");

	//-------------------------------------------------------------------------

	private final List<Integer> m_pageStartSeqNum = new ArrayList<Integer>();
	/**
	 * Set once by setKonqueror and never cleared.
	 */
	private boolean m_isKonqueror = false;

	private int m_pageIndex = 0;
	/**
	 * MIN_VALUE means no date header has been written yet.
	 */
	private int m_currentDayOfYear = java.lang.Integer.MIN_VALUE;

	//-------------------------------------------------------------------------

	/** Creates a new AlertDisplayBean. */
	public AlertDisplayBean()
		{
		// Builds the page index from the alert store as soon as the bean is created.
		reindexPages();
		}

	//-------------------------------------------------------------------------

	/** Sets to disable some DHTML which does not work with Konqueror. */
	public void setKonqueror()
		{
		m_isKonqueror = true;
		}

	/** Creates HTML formatted alert text.
	 *
	 * @param timeInMillis  the time the alert occurred.
	 * @param alert  alert packet to be formatted.
	 */
	private String getAlertText( long timeInMillis, Alert alert )
		{
		if (alert == null)
			return null;

		StringBuilder alertText = new StringBuilder("<TR><TD>");

		// Report if dupilicates
		if (alert.getNumDuplicates() > 1)
			{
			alertText.append(
					"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			// The count includes the alert itself. A count of 4 shows "... 3 similar messages
			// ..."; a count of 1 shows nothing.
			alertText.append("...&nbsp;" + (alert.getNumDuplicates() - 1) + "&nbsp;similar messages&nbsp;...<BR>");
			}

		alertText.append("&nbsp<B>");
		alertText.append( TIME_FORMATTER.format(new Date(timeInMillis)) );

		alertText.append( "</B>&nbsp;" );
		String msgString = alert.getUserString();
		// Only in Konqueror mode is the message cut to its first 30 characters.
		if ((msgString.length() > VIEWABLE_MSG_LEN) && m_isKonqueror)
			msgString = msgString.substring(0, VIEWABLE_MSG_LEN);
		alertText.append(msgString);
		alertText.append("</TD></TR>\n");

		return alertText.toString();
		}

	/** Returns property string for web page links.
	 *
	 * @param pageIndexForLink page index of page to show
	 * @return property string.
	 */
	public String getLinkText( int pageIndexForLink )
		{
		return (PAGE_TO_SHOW + "=" + pageIndexForLink);
		}

	/** Returns if page exists.
	 *
	 * @param requestedPageIndex  page index
	 * @return true if page exists.
	 */
	public boolean pageExists( int requestedPageIndex )
		{
		return (m_pageStartSeqNum.size() > requestedPageIndex);
		}

	/** Returns true if page specified by requestedPageIndex is the last page of availble data
	 *
	 * @param requestedPageIndex  page index
	 * @return true if page is the last page of data
	 */
	public boolean isLastPage( int requestedPageIndex )
		{
		// True for the final index and for any index past it.
		return ((m_pageStartSeqNum.size()) <= requestedPageIndex+1);
		}

	/**
	 * Returns HTML formatted page number string.
	 * @param pageIndexStr page index string
	 * @return HTML formatted page number string.
	 */
	public String getPageNumString(String pageIndexStr)
		{
		int pageNum = m_pageIndex + 1;
		if ((pageIndexStr != null) && (pageIndexStr.length() > 0)) {
			// A non-numeric string throws NumberFormatException; the stored page index is not
			// changed.
			pageNum = Integer.parseInt(pageIndexStr) + 1;
		}
		return ("" + pageNum);
		}

	/**
	 * Returns the date if the date is different from the previously set date.
	 * @param packetTimeInMillis time of alert(s) that follow
	 * @return new date labels
	 */
	public String getNewDayText( long packetTimeInMillis )
		{
	  	Calendar alertDate = Calendar.getInstance(TIMEZONE);
	  	alertDate.setTimeInMillis(packetTimeInMillis);

		boolean sameDate = false;
		// Only the day of the year is compared, so the same day in two different years gets no new
		// header.
		if ( (m_currentDayOfYear != java.lang.Integer.MIN_VALUE) &&
			 (alertDate.get(Calendar.DAY_OF_YEAR) == m_currentDayOfYear) )
			{
			sameDate = true;
			}
		else
			{
			sameDate = false;
	   		// Remembered so that the next alerts on the same day get no date header.
	   		m_currentDayOfYear = alertDate.get(Calendar.DAY_OF_YEAR);
			}

	   	StringBuilder buffer = new StringBuilder();
	   	if (!sameDate)
	   		{
	  		buffer.append("<TR><TD style=\"font-size: 9pt;\" ><B>");
	   		buffer.append( DATE_FORMATTER.format(new Date(packetTimeInMillis)) );
	   		buffer.append( "</B></TD></TR>\n" );
	   		}

		return buffer.toString();
		}

	//-------------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------------

	/** Calculates and indexes alert 'pages'. */
	private void reindexPages()
		{
		// Cleared first; if the store lookup throws, the bean is left with no pages.
		m_pageStartSeqNum.clear();

		try
			{
			final AlertPacketSource alerts = AlertPacketSource.instance();

			int alertsRemaining = alerts.getNumberOfAlerts();
			int newestSeqNum = alerts.getLastAlertRange().getLastSeqNo();

			// make list of page start seq numbers
			while(alertsRemaining > 0)
				{
				// Each entry is the newest sequence number on that page. With newest number 100
				// and 40 alerts the pages start at 100, 85 and 70.
				m_pageStartSeqNum.add(newestSeqNum);
				newestSeqNum -= ALERTS_PER_PAGE;
				alertsRemaining -= ALERTS_PER_PAGE;
				}
			}
		catch (StoreException se)
			{
			// no alerts
			return;
			}
		}

	/** Gets the alerts for page 'pageIndex'.
	 * from newest to oldest
	 *
	 * @param pageIndex page to retrieve
	 * @return collection of sorted alerts sorted from newest to oldest.
	 */
	private Collection<Alert> getAlertsCollection( int pageIndex )
		{
		Collection<Alert> sortedAlerts = null;

		try
			{
   			// Reads the 15 numbers below the page's start. For start 100 it reads from 85; a
   			// negative result is clamped to 0, and then only the numbers up to the page's start
   			// are read, so the last page repeats none of the page before it.
   			int pageStartSeqNum = m_pageStartSeqNum.get(pageIndex) - ALERTS_PER_PAGE;
   			if (pageStartSeqNum<0) pageStartSeqNum=0;

			final Collection<Alert> alerts = AlertPacketSource
			.instance()
			.getAlertsUsingSequence(pageStartSeqNum, m_pageStartSeqNum.get(pageIndex) - pageStartSeqNum);

			// sort starting with newest
			sortedAlerts = new TreeSet<Alert>(new ReverseAlertComparator());
			sortedAlerts.addAll(alerts);
			}
		catch (IOException ioe)
			{
			Log.warning(this, 5, "Could not load alerts for page " + pageIndex, ioe);
			}
		catch (java.lang.IndexOutOfBoundsException ioobe)
			{
			// do nothing
			}

		return sortedAlerts;
		}

	/** Returns HTML formatted alert page.
	 *
	 * @param pageIndexStr page index string
	 * @return HTML formatted page
	 */
	public String getPage( String pageIndexStr )
		{
		// store requested page index
		if ((pageIndexStr != null) && (pageIndexStr.length() > 0))
			m_pageIndex = Integer.parseInt(pageIndexStr);

		// The pages are rebuilt only when the newest page is shown, so later pages keep stable
		// start numbers while paging back.
		if (m_pageIndex == 0)	// rebuild list of pages if newest page requested
			reindexPages();

		// check if page exists
		if (!pageExists(m_pageIndex))
			{
				if (m_pageIndex ==0)
					return NO_ALERTS;
				else
					return "";
			}

		Collection<Alert> alertPackets = getAlertsCollection(m_pageIndex);
		if ( (alertPackets == null) || (alertPackets.size() == 0) )
			return NO_ALERTS;

		// get alerts for page and write the packets in time order
		m_currentDayOfYear = java.lang.Integer.MIN_VALUE;
		StringBuilder buffer = new StringBuilder("");
		int alertsShown = 0;
		Iterator<Alert> it = alertPackets.iterator();
		while ( it.hasNext() && (alertsShown < ALERTS_PER_PAGE) )
			{
				Alert alertPacket = it.next();

				long packetTimeInMillis = alertPacket.getTimeInMillis();

    			buffer.append( getNewDayText(packetTimeInMillis) );

    			String alertText = getAlertText( packetTimeInMillis, alertPacket );
    			// Does not count towards the page's 15 alerts.
    			if (alertText == null)
    				continue;

    			buffer.append(alertText);
    			alertsShown++;
			}

		return buffer.toString();
		}

	//-------------------------------------------------------------------------

	/** Gets the last viewed page index.
	 *
	 * @return current page index
	 */
	public int getPageIndex()
		{
		return m_pageIndex;
		}

	/**
	 * Returns last page in Alert set.
	 * A maximum of ALERTS_PER_PAGE alerts are shown on each page.
	 * Alerts are displayed using reverse order (newest first).
	 * Page zero is the most recent page.
	 *
	 * @return max page index
	 *
	 */
	public int getLastPageIndex()
		{
		// Gives -1 when no alerts exist.
		return (m_pageStartSeqNum.size() - 1);
		}

	//-------------------------------------------------------------------------

	/** Used for sorting alerts newest to oldest. */
	static class ReverseAlertComparator implements Comparator<Alert>
		{
        public int compare(Alert o1, Alert o2)
        	{
        	// Equal times count as "before", so the result is never 0.
        	if (o1.getTimeInMillis() >= o2.getTimeInMillis())
        		return -1;
        	else
        		return 1;
        	}
  		}
	}
