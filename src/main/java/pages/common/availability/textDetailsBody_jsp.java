/*
 * Writes the availability header with the Text tab active, then looks up one band and writes its
 * summary, ranges, gaps and tears. The band is resolved through the store; when the store cannot
 * be reached or nothing matches, only a not-found line is written. Because of that, every store
 * call in the else branch runs with both store and band set. Times are held in nanoseconds and
 * divided down to milliseconds for the one ISO 8601 formatter, while durations are formed from raw
 * nanosecond differences. The band name and the channelID text are HTML-escaped before they reach
 * the page, and the closing links carry both request parameters back.
 */
package pages.common.availability;

import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.GapRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.NPStore;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspRuntimeLibrary;

/**
 * The details behind one row of the text view, for the band named by the channelID parameter:
 * its overall time range and share of the store, its available ranges, its gaps (packets
 * missing, as the text view counts them) and its time tears. showBands is passed on so the way
 * back returns to the same band list.
 */
public class textDetailsBody_jsp extends HttpJspBase {

  /**
   * Store times are in nanoseconds; the date formatter takes milliseconds.
   */
  private static final long NS_PER_MS = 1000000L;

  /**
   * Escapes the five characters that can end an HTML text run or a quoted attribute. A null text
   * gives an empty string, so the not-found line still renders when channelID is missing. For
   * example, a<b becomes a&lt;b and every other character is copied unchanged.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return "";
    }
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '&': escaped.append("&amp;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  /**
   * Produces the whole page in one pass; all output goes through the buffered JspWriter, so the
   * error handler below can still discard it.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      // Asks for no error page, a session, an 8192-character buffer and auto-flush. Output beyond
      // the buffer is flushed early, and then clearBuffer in the handler can no longer take back
      // what was sent.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");

  String channelID = request.getParameter("channelID");
  // The text view sends "null" when it had no showBands; that too means time series.
  String showBands = request.getParameter("showBands");
  // One formatter serves all three tables and the summary, so every time on the page shares one
  // pattern without a zone.
  DateFormatter formatter = DateFormats.getISO8601NoZone();

      // "" + showBands turns an absent parameter into the text "null". The header page treats that
      // text as absent, so its Text tab then gets no showBands.
      JspRuntimeLibrary.include(request, response, "availabilityHeader.jsp?activeTab=Text&showBands=" + URLEncoder.encode("" + showBands), out, false);
      out.write("\r\n\r\n");

  NPStore store = null;
  BandId band = null;
  // store stays null if instance() throws, and band is then never set. That keeps the else branch
  // below from ever seeing a null store.
  try {
    store = NPStore.instance();
    if (channelID != null) {
      // Takes the full name of a band or a unique start of one.
      band = store.getBandId(channelID);
    }
  }
  catch (Exception e) {
    Log.error(this, 12, "Could not get a Store", e);
  }

  // Reached when channelID is missing, when the store failed, or when getBandId returns no match.
  if (band == null) {

      out.write("No Band ");
      out.print(escapeHtml(channelID));
      out.write(" in Store");
      out.write("<BR>");
      out.write("<BR>\r\n");

  } else {
    // The overall span in nanoseconds; it is used without a null check, so the store must return a
    // range for any band it resolved.
    TimeRange times = store.getOverallAvailableTime(band);

      out.write("<B id=\"band\">");
      out.print(escapeHtml(band.toString()));
      out.write("</B>");
      out.write("<BR>\r\n");
      out.write("<TABLE>\r\n  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Available from:</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      // Integer division drops the sub-millisecond part: a start of 1,500,000 ns is shown as 1 ms.
      out.print(formatter.format(times.getStart() / NS_PER_MS));
      out.write("</TD>");
      out.write("</TR>\r\n  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>to:</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      out.print(formatter.format(times.getEnd() / NS_PER_MS));
      out.write("</TD>");
      out.write("</TR>\r\n  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>% of Total:</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      // The percent is passed to DisplayFormatter in string form, with a precision argument of 1.
      out.print(DisplayFormatter.truncToPrecision(String.valueOf(store.percentUsed(band)), 1));
      out.write("%");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("</TABLE>\r\n");
      out.write("<BR>\r\n");

    // The ranges of packets held, each with its time span and sequence numbers.
    List ranges = store.getAvailableRangesClone(band);

      out.write("<B>Available Ranges: ");
      out.print(ranges.size());
      out.write("</B>\r\n");
      out.write("<TABLE id=\"ranges\" width=\"100%\" STYLE=\"border-collapse: collapse;\">\r\n  ");
      out.write("<TR>");
      out.write("<TH STYLE=\"border-bottom: solid black 1px;\">From</TH>");
      out.write("<TH STYLE=\"border-bottom: solid black 1px;\">To</TH>");
      out.write("<TH STYLE=\"border-bottom: solid black 1px;\">Duration</TH>");
      out.write("<TH STYLE=\"border-bottom: solid black 1px;\">Packets</TH>");
      out.write("</TR>\r\n");

    for (Iterator it = ranges.iterator(); it.hasNext();) {
      PacketRange range = (PacketRange) it.next();

      out.write("  ");
      out.write("<TR>");
      out.write("<TD>");
      out.print(formatter.format(range.getStartTime() / NS_PER_MS));
      out.write("</TD>");
      out.write("<TD>");
      out.print(formatter.format(range.getEndTime() / NS_PER_MS));
      out.write("</TD>");
      out.write("<TD>");
      // Unlike the From and To cells, the duration is passed in store nanoseconds, without
      // division. A range from 2,000,000 ns to 5,000,000 ns passes 3,000,000.
      out.print(DisplayFormatter.formatAsTimeDuration(range.getEndTime() - range.getStartTime(), 2));
      out.write("</TD>");
      out.write("<TD ALIGN=\"center\">");
      out.print(range.getFirstSeqNo());
      out.write(" - ");
      out.print(range.getLastSeqNo());
      out.write("</TD>");
      out.write("</TR>\r\n");

    }

      out.write("</TABLE>\r\n");
      out.write("<BR>\r\n");

    // Only the gaps that the text view counts: those with a positive sequence number.
    List gaps = store.getPacketGaps(band);

      out.write("<B>Gaps: ");
      // The heading number comes from the store's own count, not from the rows written below.
      out.print(store.getNumDataGaps(band));
      out.write("</B>\r\n");
      out.write("<TABLE id=\"gaps\" width=\"100%\" STYLE=\"border-collapse: collapse;\">\r\n  ");
      out.write("<TR>");
      out.write("<TH STYLE=\"border-bottom: solid black 1px;\">From</TH>");
      out.write("<TH STYLE=\"border-bottom: solid black 1px;\">To</TH>");
      out.write("<TH STYLE=\"border-bottom: solid black 1px;\">Duration</TH>");
      out.write("<TH STYLE=\"border-bottom: solid black 1px;\">Missing Packets</TH>");
      out.write("</TR>\r\n");

    for (Iterator it = gaps.iterator(); it.hasNext();) {
      GapRange gap = (GapRange) it.next();
      // A gap is skipped only when both ends are zero or less. A gap from 0 to 5 is still listed
      // and shows 6 missing packets.
      if ((gap.getFirstSeqNo() <= 0) && (gap.getLastSeqNo() <= 0)) {
        continue;
      }

      out.write("  ");
      out.write("<TR>");
      out.write("<TD>");
      out.print(formatter.format(gap.getStartTime() / NS_PER_MS));
      out.write("</TD>");
      out.write("<TD>");
      out.print(formatter.format(gap.getEndTime() / NS_PER_MS));
      out.write("</TD>");
      out.write("<TD>");
      out.print(DisplayFormatter.formatAsTimeDuration(gap.getEndTime() - gap.getStartTime(), 2));
      out.write("</TD>");
      out.write("<TD ALIGN=\"center\">");
      // The count is inclusive at both ends: sequence numbers 10 to 12 give 3 missing packets.
      out.print(gap.getLastSeqNo() - gap.getFirstSeqNo() + 1);
      out.write(" (");
      out.print(gap.getFirstSeqNo());
      out.write(" - ");
      out.print(gap.getLastSeqNo());
      out.write(")");
      out.write("</TD>");
      out.write("</TR>\r\n");

    }

      out.write("</TABLE>\r\n");
      out.write("<BR>\r\n");

    // Time tears: time missing between two ranges that follow each other.
    Collection tears = store.getTimeGaps(band);

      out.write("<B>Time Tears: ");
      // Unlike the gaps, every tear is listed, so the heading count matches the number of rows.
      out.print(tears.size());
      out.write("</B>\r\n");
      out.write("<TABLE id=\"timeTears\" width=\"100%\" STYLE=\"border-collapse: collapse;\">\r\n  ");
      out.write("<TR>");
      out.write("<TH STYLE=\"border-bottom: solid black 1px;\">From</TH>");
      out.write("<TH STYLE=\"border-bottom: solid black 1px;\">To</TH>");
      out.write("<TH STYLE=\"border-bottom: solid black 1px;\">Duration</TH>");
      out.write("</TR>\r\n");

    for (Iterator it = tears.iterator(); it.hasNext();) {
      TimeRange tear = (TimeRange) it.next();

      out.write("  ");
      out.write("<TR>");
      out.write("<TD>");
      out.print(formatter.format(tear.getStart() / NS_PER_MS));
      out.write("</TD>");
      out.write("<TD>");
      out.print(formatter.format(tear.getEnd() / NS_PER_MS));
      out.write("</TD>");
      out.write("<TD>");
      out.print(DisplayFormatter.formatAsTimeDuration(tear.getEnd() - tear.getStart(), 2));
      out.write("</TD>");
      out.write("</TR>\r\n");

    }

      out.write("</TABLE>\r\n");
      out.write("<BR>\r\n");
  }

      out.write("<A HREF=\"");
      // encodeURL lets the session survive without cookies. An absent showBands is again sent as
      // "null".
      out.print(response.encodeURL("availabilityText.page?showBands=" + URLEncoder.encode("" + showBands)));
      out.write("\">Band List");
      out.write("</A>&nbsp;\r\n");
      out.write("<A HREF=\"");
      // A missing channelID is sent as the text "null", so Refresh repeats the lookup with that
      // name.
      out.print(response.encodeURL("availabilityTextDetails.page?channelID=" + URLEncoder.encode("" + channelID) + "&showBands=" + URLEncoder.encode("" + showBands)));
      out.write("\">Refresh");
      out.write("</A>\r\n");
      out.write("<BR>\r\n");
    } catch (Throwable t) {
      // Discards the partial page still in the buffer, so the error output is not appended to a
      // half-written table.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on success and failure alike, so the page context goes back to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
