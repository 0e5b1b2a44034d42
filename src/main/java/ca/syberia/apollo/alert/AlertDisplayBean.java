package ca.syberia.apollo.alert;

import ca.syberia.range.SequenceRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.TreeSet;

/**
 * Displays a simple list of all alerts in the system, one page at a time.
 * If no page index is passed in, the current page is displayed.
 * Otherwise the page with the given (pageToShow) index is displayed.
 */

public class AlertDisplayBean 
{
	
    /**
     * Request parameter name written by getLinkText() and read back as getPage()'s argument.
     */
    public static final String PAGE_TO_SHOW = "pageToShow";
	
    // number of alerts shown per page
	private static final int ALERTS_PER_PAGE = 15;
	
	// max number of char to show per line for konqueror
	private static final int VIEWABLE_MSG_LEN = 30;
	
    private static final DateFormatter m_dateFormatter
		     = new DateFormatter( "yyyy-MMM-dd" );
    private static final DateFormatter m_timeFormatter
		     = new DateFormatter( "HH:mm:ss" );
	
	// packet days are determined in GMT
	private static final SimpleTimeZone m_zone = new SimpleTimeZone(
						0, "GMT" );
	
	
    /**
     * End sequence number of each page, newest page at index 0.
     */
    private ArrayList m_pageStartSeqNum = new ArrayList();
    private int m_pageIndex = 0;
	
	// for tracking the day a message is dated, so we don't unnecessarily
	// print dates on same day
	private int m_currentDayOfYear = Integer.MIN_VALUE;
	
	// a "konqueror" client just needs a more simple-minded webpage
	private boolean m_isKonqueror = false;
	
    public AlertDisplayBean() 
	{
        reindexPages();
    }
	
	// page optimization for konqueror clients
	public void setKonqueror() { m_isKonqueror = true; }


	private String getAlertText( long timeInMillis, Alert alert ) 
	{
		if (alert == null) return null;
		
		StringBuffer alertText = new StringBuffer( "<TR><TD>" );
		
		// indent the line reporting the number of similar messages
		if ( alert.getNumDuplicates() > 1 )
		{
			alertText.append( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" );
			alertText.append("...&nbsp;").append( alert.getNumDuplicates() - 1 ).append( 
				"&nbsp;similar messages&nbsp;...<BR>" );
		}
		alertText.append( "&nbsp<B>" );
		alertText.append( m_timeFormatter.format( new Date( timeInMillis ) ) );
		alertText.append( "</B>&nbsp;" );
		
		// message truncation for konqueror
		String msgString = alert.getUserString();
		// Truncation happens before escaping so an entity such as &amp; is never cut in half.
		if ( msgString.length() > VIEWABLE_MSG_LEN && m_isKonqueror )
			msgString = msgString.substring( 0, VIEWABLE_MSG_LEN );
			
		alertText.append( escapeHtml( msgString ) );
		alertText.append( "</TD></TR>\n" );
		return alertText.toString();
	}
	
	// encodes plain text for inclusion in an HTML page
	private static String escapeHtml( String text )
	{
		// Null text becomes an empty string.
		if ( text == null ) return "";
		StringBuffer sb = new StringBuffer( text.length() );
		for ( int i = 0; i < text.length(); i++ )
		{
			char c = text.charAt( i );
			switch ( c )
			{
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}
	
    public String getLinkText( int pageIndexForLink ) 
	{
        return new String( PAGE_TO_SHOW + "=" + pageIndexForLink );
    }
	
	
    // 0-based
    public boolean pageExists( int requestedPageIndex ) 
	{
		return m_pageStartSeqNum.size() > requestedPageIndex;
    }
	
	
    public boolean isLastPage( int requestedPageIndex ) 
	{
		// True for the last existing index and for any index past it.
		return m_pageStartSeqNum.size() <= requestedPageIndex + 1;
    }
	
	
    // pageIndexStr is 0-based
    public String getPageNumString( String pageIndexStr ) 
	{
		// Converts the 0-based index to a 1-based page number, e.g. "2" gives "3"; a non-numeric
		// string throws NumberFormatException.
		int pageNum = m_pageIndex + 1;
		if ( pageIndexStr != null && pageIndexStr.length() > 0 )
		{
			pageNum = Integer.parseInt( pageIndexStr ) + 1;
		}
		
		// all pages are 1-based
		return new String( "" + pageNum );
    }
	
	// returns a "new day" header when appropriate
	public String getNewDayText( long packetTimeInMillis )
	{
		// Days are compared by GMT day of year only; the first call after a reset always emits a
		// header.
		Calendar packetTime = Calendar.getInstance( m_zone );
     	packetTime.setTimeInMillis( packetTimeInMillis );
	
		boolean isOnSameDate = false;
		if ( m_currentDayOfYear != Integer.MIN_VALUE 
			&& packetTime.get( Calendar.DAY_OF_YEAR ) == m_currentDayOfYear )
			isOnSameDate = true;
		else
		{
			isOnSameDate = false;
			m_currentDayOfYear = packetTime.get( Calendar.DAY_OF_YEAR );
		}
		
		StringBuffer dateBuf = new StringBuffer();
		if ( !isOnSameDate )
		{
			dateBuf.append( "<TR><TD style=\"font-size: 9pt;\" ><B>" );
			dateBuf.append( m_dateFormatter.format(
					new Date( packetTimeInMillis ) ) );
			dateBuf.append( "</B></TD></TR>\n" );
		}			
		
		return dateBuf.toString();
		
	}

	//
	// Makes an index of all the alert pages and their sequence
	// numbers
	//
    private void reindexPages() 
	{
		m_pageStartSeqNum.clear();
		
		// A StoreException leaves the index empty, so getPage reports no alerts.
		try
		{
			SequenceRange seqRange = AlertManager.instance().getAlertsSequenceRange();
			// The store range includes its end; pages end one past it.
			int end = seqRange.getEnd() + 1;
			int start = seqRange.getStart();
			// Example: start 0, end 40 gives page ends 40, 25, 10; equal start and end gives no
			// pages.
			int remain = end - start;
			
			while ( remain > 0 )
			{
				m_pageStartSeqNum.add( new Integer( end ) );
				end -= ALERTS_PER_PAGE;
				remain -= ALERTS_PER_PAGE;
			}
		}
		catch ( StoreException e ) { }
    }

	private Collection getAlertsCollection( int pageIndex )
	{
		Collection alerts = null;
        try
		{
			// An index past the end is caught below and null returned, which getPage shows as an
			// empty page.
			int pageStartSeqNum = ((Integer)m_pageStartSeqNum.get( pageIndex )).intValue();
			int pageEndSeqNum = pageStartSeqNum;
			// Example: a page ending at 25 passes 10 and ALERTS_PER_PAGE; near the store start the
			// value is clamped to 0.
			pageStartSeqNum -= ALERTS_PER_PAGE;
			if ( pageStartSeqNum < 0 )
			{
				// don't read before the start of the store
				pageStartSeqNum = 0;
			}
			Collection newestAlerts = AlertManager.instance().getAlertsUsingSequence ( pageStartSeqNum, pageEndSeqNum - pageStartSeqNum );

			// reverse sort the loaded alerts, so the newest are shown first
			alerts = new TreeSet( new ReverseAlertComparator() );
			// The comparator never returns 0, so the TreeSet keeps alerts with equal timestamps
			// instead of dropping them.
			alerts.addAll( newestAlerts );
        }
        catch (IOException e) 
		{
			// A read failure is shown as a single log entry in place of the page.
			Alert le = new LogEntry( 
				1, new String( e.toString() ),
				4, new String( toString() ), "",
				System.currentTimeMillis() );
			
			if ( alerts == null )
				alerts = new ArrayList();
			alerts.add( le );
        }
        catch (IndexOutOfBoundsException e) { }

		return alerts;
	}
	
    public String getPage( String pageIndexStr ) 
	{
		if ( pageIndexStr != null && pageIndexStr.length() > 0 )
		{
			// The index persists across calls; a non-numeric value throws NumberFormatException.
			m_pageIndex = Integer.parseInt( pageIndexStr );
		}
	
		//
		// always reindex on the first page, because data may have been added to store
		//
		if ( m_pageIndex == 0 )
		{
			// Runs before the existence check, so page 0 sees alerts added since the last index.
			reindexPages();
		}
		
		//
		// check that the requested page exists
		//
		if ( !pageExists( m_pageIndex ) )
		{
			if ( m_pageIndex == 0 )
				return new String( "<B>No Alerts Available.</B>" );
			else
				return new String( "" );
		}
		
		//
		// get the page
		//
		Collection alerts = getAlertsCollection( m_pageIndex );
		if ( alerts == null || alerts.size() == 0 )
			return new String( "" );

		// reset state to default
		m_currentDayOfYear = Integer.MIN_VALUE;		
		
		StringBuffer packetsText = new StringBuffer( "" );
		int alertsShown = 0;
		
		// iterate over alerts, and add text to return buffer					
		Iterator iter = alerts.iterator();
		// Caps output at ALERTS_PER_PAGE; only null alerts, which yield no text, go uncounted.
		while ( iter.hasNext() && alertsShown < ALERTS_PER_PAGE )
		{
			Alert alert = (Alert) iter.next();
			long packetTimeInMillis = alert.getTimeInMillis();
			
			packetsText.append( getNewDayText( packetTimeInMillis ) );
			
			String alertText = getAlertText( packetTimeInMillis, alert );
			if ( alertText != null )
			{
				packetsText.append( alertText );
				alertsShown++;
			}
			
		} // for each alert in collection
			
		return packetsText.toString();
	}
	
    
    public int getPageIndex() 
	{
		return m_pageIndex;
    }
	
    public int getLastPageIndex() 
	{
		// Gives -1 when there are no pages.
		return m_pageStartSeqNum.size() - 1;
    }

	
	// compares the timestamp of two alerts and reverse-sorts them by time.
	// i.e. the "greatest" is the oldest.
	class ReverseAlertComparator implements Comparator
	{
		public int compare( Object a, Object b )
		{
			Alert ai = (Alert) a;
			Alert bi = (Alert) b;
			
			// Ties return -1, so two alerts never compare as equal; newer alerts sort first.
			if ( ai.getTimeInMillis() >= bi.getTimeInMillis() )
				return -1;
			else
				return 1;
		}
	}
		
	
}
