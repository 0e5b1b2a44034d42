/*
 * Renders the text view of store availability: a table with an entry per band showing its gaps,
 * time tears, percentage and covered time range with its length. The showBands parameter splits
 * bands into two groups, time-series bands by default and non-time-series ones when it is "other",
 * and decides both the active sub-tab and which bands are listed. The page includes the
 * availability header with the Text tab active, then a two-tab strip, then the table, and ends
 * with a Refresh link keeping the same showBands value.
 */
package pages.common.availability;

import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.TimeRange;
import ca.syberia.store.NPStore;
import ca.syberia.util.Log;

import java.util.ArrayList;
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

import org.apache.jasper.runtime.HttpJspBase;

public class textBody_jsp extends HttpJspBase {

  /**
   * Store times are divided by this to turn nanoseconds into the milliseconds java.util.Date
   * expects.
   */
  private final static long NS_PER_MS = 1000000L;
  
  /**
   * Chooses the unit suffix by comparing the span against one day, one hour and one minute in
   * milliseconds, largest first; the comparisons are strict, so exactly 60000 falls through to the
   * " s" branch.
   */
  String formatTimeSpan(long milliseconds)
  {
    if(milliseconds > 86400000)
    {
      return "" + DisplayFormatter.format((milliseconds/86400), -3, 1, "N/A") + " d";
    }
    else if(milliseconds >3600000)
    {
      return "" + DisplayFormatter.format((milliseconds/3600), -3, 1, "N/A") + " h";
    }
    else if(milliseconds >60000)
    {
      return "" + DisplayFormatter.format((milliseconds/60), -3, 1, "N/A") + " min";
    }
    else
    {
      return "" + DisplayFormatter.format((milliseconds), -3, 1, "N/A") + " s";
    }
    
  }  // format time span


  private static java.util.Vector includes;
  public java.util.List getIncludes() {
    return includes;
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
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n\r\n");
      out.write("\r\n\r\n");

  // Only the exact value "other" selects the non-time-series group; absent, "data" or anything
  // else shows time-series bands.
  boolean otherBands = false;
  String otherBandsStr = request.getParameter("showBands");
  if((otherBandsStr != null) && (otherBandsStr.equals("other"))){
  	otherBands = true;
  }

      out.write("\r\n\r\n");
      // When showBands is absent, "" + null sends the text "null" to the header, which treats it
      // as absent.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "availabilityHeader.jsp?activeTab=" + "Text" + "&showBands=" +  java.net.URLEncoder.encode(("" + otherBandsStr)), out, false);
      out.write("\r\n\r\n");

  // Starts empty so a failing store lookup leaves the list empty and the page shows No Data in
  // Store instead of throwing.
  List bandList = new ArrayList();
  NPStore store = null;
  try {
      store = NPStore.instance();
      bandList = store.getBandIds();
    }
    catch(Exception e){
      // The exception is only logged; store may stay null, but every use of it sits inside the
      // non-empty branch, which an empty list never enters.
      Log.error(this, 12, "Could not get a Store", e);
    }

  if(bandList.size() > 0) {
    // Sorts in place by natural ordering, so the band ids must be Comparable; rows appear in this
    // order.
    Collections.sort(bandList);
    Iterator cIt = bandList.iterator();


      out.write("\r\n\t");
      // Sub-tab 1 lists time-series bands and 2 the others; each URL passes through encodeURL for
      // session tracking and is then encoded as one parameter value.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/util/tabs.jsp?activeTab=" + java.net.URLEncoder.encode("" + ( otherBands ? "2":"1")) + "&" + "tabName1=" + "Time+Series" + "&" + "tabUrl1=" + java.net.URLEncoder.encode(("" + response.encodeURL("availabilityText.page?showBands=data"))) + "&" + "tabName2=" + "Other" + "&" + "tabUrl2=" + java.net.URLEncoder.encode(("" + response.encodeURL("availabilityText.page?showBands=other"))), out, false);
      out.write("\r\n\r\n      ");
      out.write("<TABLE align=\"center\" width=\"100%\" STYLE=\"border-collapse: collapse;\">\r\n\t      ");
      out.write("<TR>\r\n\t      \t");
      out.write("<TH width=\"80%\" valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">\r\n\t      \t\tBand");
      out.write("<BR>\r\n\t      \t\t&nbsp;&nbsp;Available Time Range\r\n\t      \t");
      out.write("</TH>\r\n\t      \t");
      out.write("<TH valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">\r\n\t      \t\tGaps\r\n\t      \t");
      out.write("</TH>\r\n\t      \t");
      out.write("<TH valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">\r\n\t      \t\tTime Tears\r\n\t      \t");
      out.write("</TH>\r\n\t      \t");
      out.write("<TH valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">\r\n\t      \t\t% of Total\r\n\t      \t");
      out.write("</TH>\r\n\t      \t");
      out.write("</TR>\r\n");

while(cIt.hasNext()) {
      BandId bandBand = (BandId)cIt.next();

      // Meta bands are always skipped; the ternary then skips time-series bands when showing the
      // other group and non-time-series bands otherwise, e.g. showBands=other with a time-series
      // band yields true and the band is left out.
      if(bandBand.isMeta() || 
         (bandBand.isTimeSeries()? otherBands:!otherBands)){
          continue;
          }

   // May be null, in which case the start, end and span cells show N/A.
   TimeRange times = store.getOverallAvailableTime(bandBand);


      out.write(" \r\n\t\t        ");
      out.write("<TR>\r\n\t\t        \t");
      out.write("<TD> ");
      out.write("\r\n\t\t        \t\t");
      out.write("<A HREF=\"");
      // The band's string form becomes the channelID, and showBands is carried on to the details
      // page.
      out.print( response.encodeURL("availabilityTextDetails.page?channelID=" + bandBand + "&showBands=" + java.net.URLEncoder.encode("" + otherBandsStr)));
      out.write("\">\r\n\t\t\t\t\t\t\t");
      out.print(  bandBand );
      out.write("\r\n\t\t\t\t\t\t");
      out.write("</A>\r\n\t\t\t\t\t");
      out.write("</TD>\r\n\t              \t");
      out.write("<TD ALIGN=\"center\"> ");
      out.write("\r\n\t\t\t\t\t\t");
      out.print( store.getNumDataGaps(bandBand) );
      out.write("\r\n\t\t\t\t\t");
      out.write("</TD>\r\n\t\t\t\t\t\r\n\t              \t");
      out.write("<TD ALIGN=\"center\"> ");
      out.write("\r\n\t\t\t\t\t\t");
      out.print( store.getNumTimeGaps(bandBand) );
      out.write("\r\n\t\t\t\t\t");
      out.write("</TD>\r\n\t            \t");
      out.write("<TD> ");
      out.write("\r\n\t\t\t\t\t\t");
      out.print( bandBand==null? "N/A": DisplayFormatter.truncToPrecision(String.valueOf(store.percentUsed(bandBand)), 1) );
      out.write("%\r\n\t            \t");
      out.write("</TD>\t              \r\n\t            ");
      out.write("</TR>\r\n\t\t        ");
      out.write("<TR CLASS=\"DATA\">\r\n\t\t        \t");
      out.write("<TD colspan=\"3\">\r\n\t                ");
      out.write("<TABLE>\r\n\t                \t");
      out.write("<TR>\r\n\t                  \t\t");
      out.write("<TD>");
      out.write("</TD>\r\n\t                    \t");
      out.write("<TD> ");
      out.write("\r\n\t                    \t\t");
      // Nanoseconds become milliseconds before formatting, e.g. a start of
      // 1,700,000,000,000,000,000 ns becomes 1,700,000,000,000 ms for the Date.
      out.print(times==null?"N/A":ca.syberia.util.DateFormats.getISO8601NoZone().format(new java.util.Date(times.getStart()/NS_PER_MS)));
      out.write("\r\n\t                    \t");
      out.write("</TD>\r\n\t\t\t\t\t\t");
      out.write("</TR>\r\n\t                  \t");
      out.write("<TR>\r\n\t                  \t\t");
      out.write("<TD>\r\n\t                  \t\t\t&nbsp;to&nbsp;\r\n\t                  \t\t");
      out.write("</TD>\r\n\t                      \t");
      out.write("<TD> ");
      out.write("\r\n\t                      \t\t");
      out.print(times==null?"N/A":ca.syberia.util.DateFormats.getISO8601NoZone().format(new java.util.Date(times.getEnd()/NS_PER_MS)));
      out.write("\r\n\t                      \t");
      out.write("</TD>\r\n\t\t\t\t\t\t");
      out.write("</TR>\r\n\t                ");
      out.write("</TABLE>\r\n\t            \t");
      out.write("</TD>\r\n\t            \t");
      out.write("<TD>\t");
      out.write("\r\n                  \t\t");
      // The span is end minus start in milliseconds; a range of 90,000,000,000 ns gives 90,000 ms,
      // above one minute and below one hour, so formatTimeSpan takes the min branch.
      out.print( times==null?"N/A": formatTimeSpan((times.getEnd()-times.getStart())/NS_PER_MS) );
      out.write("\r\n\t            \t");
      out.write("</TD>\r\n\t            ");
      out.write("</TR>\r\n");
}
      out.write("\r\n      ");
      out.write("</TABLE>\r\n");
} // end if(bandList.size() > 0)
else {
      out.write("\r\n      No Data in Store");
      out.write("<BR>");
      out.write("<BR>\r\n");
}
      out.write("\r\n    ");
      out.write("<A HREF=\"");
      // When showBands was absent the link carries the text "null", which the header and this page
      // both treat as the time-series default.
      out.print( response.encodeURL("availabilityText.page?showBands=" + java.net.URLEncoder.encode("" + otherBandsStr)));
      out.write("\">Refresh");
      out.write("</A>\r\n    ");
      out.write("<BR>    \r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      // Discards buffered output so a partial table is not sent before the exception is handled.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on success and failure so the page context obtained at the start is returned to the
      // factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
