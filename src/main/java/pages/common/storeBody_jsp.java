/*
 * Renders a store status page as HTML: it can flush or close the store on request, then writes a
 * summary table, a list of store commands, per-channel availability ranges and per-channel gaps.
 * All values come from the NPStore singleton, read again for each section. Request parameters
 * decide the commands, which run before any table is written, so the tables show the state after
 * the flush or close. A per-session time formatter and a shared ISO 8601 formatter are used by all
 * sections.
 */
package pages.common;

import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.GapRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.NPStore;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;
import ca.syberia.util.NmxTimeFormat;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;

/**
 * JSP page servlet whose whole response is built in _jspService; the page keeps no state of its
 * own between requests apart from the field below.
 */
public class storeBody_jsp extends org.apache.jasper.runtime.HttpJspBase {

/**
 * Divisor that turns the store's timestamps into milliseconds before they are formatted as dates;
 * integer division truncates, so 1,999,999 becomes 1.
 */
long		NS_PER_MS = 1000000;

  private static java.util.Vector _jspx_includes;

  public java.util.List getIncludes() {
    return _jspx_includes;
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      // The arguments set the error page that gets uncaught exceptions, turn on the session, and
      // give an 8192-byte buffer that flushes itself when full.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			"/pages/taurus/util/errorPage.jsp", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n");
      out.write("\r\n\r\n");
      out.write("\r\n\r\n");
      
					// get a time formatter instance from the saved session list, creating one if necessary
					if ( session.getAttribute("timeFormatter") == null )
					{
						// Kept in the session, so one formatter instance is reused by every
						// request of that session.
						session.setAttribute("timeFormatter", new NmxTimeFormat());
					}
				
			NmxTimeFormat	timeFormatter = (NmxTimeFormat)session.getAttribute("timeFormatter");
			DateFormatter	formatter = DateFormats.getISO8601WithMillis();
			NPStore			store = NPStore.instance();
			int			recordsFlushed = 0;
			
			// Only the presence of the parameter counts, not its value: the link store.page?flush
			// sends an empty value, which is not null and so turns the command on.
			boolean	flush = request.getParameter("flush") != null;
			boolean	close = request.getParameter("close") != null;
			boolean	discovery = request.getParameter("discovery") != null;

			if ((flush || close) && store != null)
			{
				// Close also triggers this flush, so buffered records are written before the close
				// below runs. If the store is null, recordsFlushed stays 0.
				recordsFlushed = store.flush();
				Log.report (this, 2, 0, "Flushing Store to File from web request");
			}

			if (close && store != null)
			{
				store.close();
				Log.report (this, 2, 0, "Closing Store from web request");
			}
			
			// With no store the summary is replaced by a message, but the sections further down
			// still write their headers and empty tables.
			if (store == null)
			{
	/* Output */
      out.write("\r\n    Store Not Available\r\n");
 
			}
			else
			{
				List	bandIds = store.getBandIds();
				// Sorts the returned list in place, so channels appear in BandId order; the
				// elements must be mutually comparable or the sort throws.
				Collections.sort (bandIds);
			
				// An empty store gives "No Data in Store" instead of the summary table and its
				// anchor links.
				if ( bandIds.size() > 0 )
				{
				
				
	/* Output */
      out.write("\r\n\r\n  ");
      out.write("<A href=\"#availabilityDetails\">Availability Details");
      out.write("</A>&nbsp;");
      out.write("<A href=\"#gapDetails\">Gap Details");
      out.write("</A>");
      out.write("<BR>\r\n\r\n  ");
      out.write("<TABLE style=\"border: black thick;\">\r\n    ");
      out.write("<CAPTION class=\"DATA\">\r\n      Store is ");
      out.print(store.percentUsed());
      out.write("% full.\r\n      ");
      out.write("<BR>\r\n      (");
      out.print(store.getNumUsedSegments());
      out.write(" Used Segments)\r\n    ");
      out.write("</CAPTION>\r\n\r\n    ");
      out.write("<CAPTION class=\"DATA\">Estimated Time Left: ");
      out.print(DisplayFormatter.formatAsTimeDuration(store.getEstimatedTimeRemaining(), 2));
      out.write(" ");
      out.write("</CAPTION>\r\n    ");
      out.write("<TR style=\"border: 1px;\">\r\n      ");
      out.write("<TH>Channel");
      out.write("</TH>");
      out.write("<TH>Oldest Time");
      out.write("</TH>");
      out.write("<TH>Most Recent Time");
      out.write("</TH>");
      out.write("<TH>Overall Duration");
      out.write("</TH>");
      out.write("<TH>Overall SeqNos");
      out.write("</TH>");
      out.write("<TH>Gaps");
      out.write("</TH>\r\n");
      
							Iterator<BandId>	bandItr = bandIds.iterator();
							while (bandItr.hasNext())
							{
								BandId			bandId	= bandItr.next();
								TimeRange		timeRange = store.getOverallAvailableTime	(bandId);
								SequenceRange	seqRange = store.getOverallAvailableSequence	(bandId);
								
				// Every row gets the same style, since cellBack is always set to this string.
				String	whiteBack = "border-top: solid black thin; text-align: center;";
				
				String	cellBack = whiteBack;
			
      out.write("\r\n    ");
      out.write("<TR>\r\n      ");
      out.write("<TD class=\"DATA\" style=\"");
      out.print(cellBack);
      out.write("\"> ");
      out.print(bandId);
      out.write("</TD>\r\n      ");
      out.write("<TD class=\"DATA\" style=\"");
      out.print(cellBack);
      out.write("\">");
      // Start and end times are divided by NS_PER_MS before formatting, but the duration column
      // below gets the raw difference with no division.
      out.print(formatter.format(timeRange.getStart()/NS_PER_MS));
      out.write("</TD>\r\n      ");
      out.write("<TD class=\"DATA\" style=\"");
      out.print(cellBack);
      out.write("\">");
      out.print(formatter.format(timeRange.getEnd()/NS_PER_MS));
      out.write("</TD>\r\n      ");
      out.write("<TD class=\"DATA\" style=\"");
      out.print(cellBack);
      out.write("\">");
      out.print(DisplayFormatter.formatAsTimeDuration(
									timeRange.getEnd() - timeRange.getStart(), 
									2));
      out.write("</TD>\r\n      ");
      out.write("<TD class=\"DATA\" style=\"");
      out.print(cellBack);
      out.write("\">");
      out.print(seqRange.getStart());
      out.write(" - ");
      // Prints one less than getEnd(), so a range with start 10 and end 20 is shown as 10 - 19.
      out.print(seqRange.getEnd() - 1);
      out.write("\t");
      out.write("</TD>\r\n      ");
      out.write("<TD class=\"DATA\" style=\"");
      out.print(cellBack);
      out.write("\">");
      out.print(store.getNumTimeGaps(bandId));
      out.write("</TD>\r\n    ");
      out.write("</TR>\r\n");
      
							}
						
      out.write("\r\n  ");
      out.write("</TABLE>\r\n");
      
				}
				else
				{
	/* Output */
      out.write("\r\n  No Data in Store\r\n");
      
				}
			}
      
			// This block does not check the store, so a close request with no store still prints
			// "Flushed 0 objects".
			if (flush || close)
			{
	/* Output */
      out.write("\r\n    ");
      out.write("<BR>Flushed ");
      out.print(recordsFlushed);
      out.write(" objects from Memory to File Store\r\n    ");
      
				if ( close ) 
				{
	/* Output */
      out.write(" and Store closed ");
      }
			
	/* Output */
      out.write("\r\n");
      
			}
	/* Output */
      out.write("\r\n    ");
      out.write("<BR>\r\n  ");
      out.write("<HR>\r\n  ");
      out.write("<B>Store Commands");
      out.write("</B>\r\n  ");
      out.write("<P>\r\n    ");
      out.write("<A href=\"store.page?flush\">Flush");
      out.write("</A>\r\n    ");
      out.write("<A href=\"store.page?close\">Close");
      out.write("</A>\r\n    ");
      out.write("<A href=\"store.page\">Refresh");
      out.write("</A>\r\n    ");
      out.write("<A href=\"wizards/storeReindex.page?Ask=true\">Reindex Store");
      out.write("</A>\r\n  ");
      out.write("</P>\r\n  ");
      out.write("<P>\r\n  ");
      // Time the page was built, formatted with the same ISO 8601 formatter as the tables.
      out.print(formatter.format(System.currentTimeMillis()));
      out.write("\r\n  ");
      out.write("<HR>\r\n  ");
      out.write("</P>\r\n  ");
      out.write("<P>\r\n    ");
      out.write("<B>");
      out.write("<A name=\"availabilityDetails\">Availability Details");
      out.write("</A>");
      out.write("</B>\r\n  ");
      out.write("</P>\r\n  ");
      out.write("<TABLE name=\"availabilityDetails\" style=\"border: black thick;\">\r\n    ");
      out.write("<TR style=\"border: 1px;\">\r\n      ");
      out.write("<TH>Channel");
      out.write("</TH>");
      out.write("<TH>Ranges");
      out.write("</TH>\r\n    ");
      out.write("</TR>\r\n");
      
			// Band ids are fetched and sorted again. The empty list used when the store is null
			// keeps both loops below from running, so store is never dereferenced on that path.
			List	bandIds = store != null ? store.getBandIds() : Collections.EMPTY_LIST;
			Collections.sort (bandIds);
			
			// Despite its name, this sums the raw end-minus-start differences of all ranges on all
			// channels; it is divided by NS_PER_MS only when printed in the caption.
			long	totalStoreMillis = 0;
			
			Iterator<BandId>	bandItr = bandIds.iterator();
			while (bandItr.hasNext())
			{
				BandId	curBandId = bandItr.next();
				// A clone of the ranges is taken, so the loop walks a separate list from the one
				// the store keeps.
				List	availRanges = store.getAvailableRangesClone(curBandId);
				
	/* Output */
      out.write("\r\n    ");
      out.write("<TR>\r\n      ");
      out.write("<TD class=\"DATA\" style=\"border-top: solid black thin; text-align: center; vertical-align: middle;\">\r\n      ");
      out.print(curBandId);
      out.write("\r\n      ");
      out.write("</TD>\r\n      ");
      out.write("<TD class=\"DATA\" style=\"border-top: solid black thin; text-align: center;\">\r\n");
      
				Iterator<PacketRange>	rangeItr = availRanges.iterator();
				while (rangeItr.hasNext())
				{
					PacketRange	range = rangeItr.next();
					// The duration is kept in raw units so the running total adds up before any
					// truncation; only the printed values are divided.
					long	duration = range.getEndTime () - range.getStartTime();
					totalStoreMillis += duration;
			
	/* Output */
      out.write("\r\n        ");
      out.print(formatter.format(range.getStartTime()/NS_PER_MS));
      out.write(" to\r\n        ");
      out.print(formatter.format(range.getEndTime()/NS_PER_MS));
      out.write("\r\n\r\n        Dur: ");
      out.print(timeFormatter.format(duration /NS_PER_MS));
      out.write("\r\n        ");
      out.write("<BR>\r\n        SeqNos:&nbsp;[");
      out.print(range.getFirstSeqNo ());
      out.write(", ");
      out.print(range.getLastSeqNo ());
      out.write("]&nbsp;\r\n        (Packets: ");
      // Sequence numbers are inclusive at both ends here, so first 5 and last 9 give 5 packets.
      out.print(range.getLastSeqNo () - range.getFirstSeqNo () + 1);
      out.write(" available)\r\n        ");
      out.write("<BR>\r\n");
      
				}
			
	/* Output */
      out.write("\r\n      ");
      out.write("</TD>\r\n");
      
			}
	/* Output */
      out.write("\r\n    ");
      out.write("</TR>\r\n    ");
      out.write("<CAPTION>Total Time Stored: ");
      out.print(timeFormatter.format(totalStoreMillis/NS_PER_MS));
      out.write("</CAPTION>\r\n  ");
      out.write("</TABLE>\r\n  ");
      out.write("<HR>\r\n  ");
      out.write("<P>\r\n    ");
      out.write("<B>");
      out.write("<A name=\"gapDetails\">Gap Details");
      out.write("</A>");
      out.write("</B>\r\n  ");
      out.write("</P>\r\n  ");
      out.write("<TABLE name=\"gapDetails\" style=\"border: black thick;\">\r\n    ");
      out.write("<TR style=\"border: 1px;\">\r\n      ");
      out.write("<TH>Channel");
      out.write("</TH>");
      out.write("<TH>Gaps");
      out.write("</TH>\r\n    ");
      out.write("</TR>\r\n");
      
			// Reuses the sorted list from the availability section, so both detail tables list
			// channels in the same order.
			bandItr = bandIds.iterator();
			while (bandItr.hasNext())
			{
				BandId	curBandId = bandItr.next();
				List	availGaps = store.getPacketGaps(curBandId);
				
	/* Output */
      out.write("\r\n    ");
      out.write("<TR>\r\n      ");
      out.write("<TD style=\"border-top: solid black thin; text-align: center;\">\r\n        ");
      out.print(curBandId);
      out.write("\r\n      ");
      out.write("</TD>\r\n      ");
      out.write("<TD style=\"border-top: solid black thin; text-align: center;\">\r\n");
      
				Iterator<GapRange>	gapItr = availGaps.iterator();
				while (gapItr.hasNext())
				{
					GapRange	gap = gapItr.next();
					
	/* Output */
      out.write("\r\n        ");
      out.print(formatter.format(gap.getStartTime () / NS_PER_MS));
      out.write(" to\r\n        ");
      out.print(formatter.format(gap.getEndTime () / NS_PER_MS ));
      out.write("\r\n        Dur: ");
      // The gap length is the raw difference divided by NS_PER_MS before formatting; a gap of
      // 3,000,000 units is passed as 3.
      out.print(timeFormatter.format((gap.getEndTime () - gap.getStartTime())/NS_PER_MS));
      out.write("ms\r\n        ");
      out.write("<BR>\r\n        SeqNos: [");
      out.print(gap.getFirstSeqNo ());
      out.write(", ");
      out.print(gap.getLastSeqNo ());
      out.write("]&nbsp;\r\n        (Packets: ");
      // Same inclusive count as for available ranges: first 100 and last 100 report 1 missing
      // packet.
      out.print(gap.getLastSeqNo () - gap.getFirstSeqNo () + 1);
      out.write(" missing.)\r\n        ");
      out.write("<BR>\r\n");
      
				}
			
	/* Output */
      out.write("\r\n      ");
      out.write("</TD>\r\n");
      
			}
	/* Output */
      out.write("\r\n    ");
      out.write("</TR>\r\n  ");
      out.write("</TABLE>\r\n");

    } catch (Throwable t) {
      out = _jspx_out;
      // Clears any partial output still in the buffer, so the error page can write its own
      // response.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // Hands the exception to the error page named when the page context was created.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on success and on failure, returning the page context to the factory once the
      // response is done.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
