/*
 * Renders an HTML availability timeline for one instrument or for every instrument, as a table
 * whose columns are the time-series bands of each data source and whose rows are fixed time
 * slices. Each request fetches or creates a session-scoped availability bean and instrument-list
 * bean, includes the instruments menu and the availability header pages, and then builds a list of
 * source-to-band maps from the bean's instrument filter. That list drives three passes over the
 * same maps: source headers, band headers, and per-row period cells whose heights the bean works
 * out for each row's time window in nanoseconds. Backward, forward, row and refresh links are
 * written as JavaScript gotoPage calls, each prefixed with the request's directory.
 */
package ca.syberia.pages.common.availability;

import ca.syberia.apollo.core.store.StoreInstrumentListBean;
import ca.syberia.apollo.core.store.availability.AvailabilityBean;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.web.HtmlUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

public final class timelineBody_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Nanoseconds per millisecond. Row bounds are kept in milliseconds, but the bean's height lookup
   * takes nanoseconds, so 1,000 ms is passed as 1,000,000,000.
   */
  final private static long NS_PER_MS = 1000000L;
  
  /**
   * Maps a band token to its column label: the three predefined time-series bands give "1", "2"
   * and "3", and anything else gives "UNK". It calls equals on the passed token, so a null
   * bandName throws NullPointerException.
   */
  String getBandNameLabel(NmxField bandName) {
    
    if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_1)) {
      return "1";
    } else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_2)) {
      return "2";
    } else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_3)) {
      return "3";
    } else {
      return "UNK";
    }
  }

  private static java.util.List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Renders one request. Every write goes through the page context's writer, and any failure is
   * handled by the catch block at the end.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // Sets up the page context with session support on, an 8192-byte buffer and auto-flush. The
      // session, the application, the config and the writer used later all come from it.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");

  AvailabilityBean availabilityBean = null;
  // The lookup and the create run under the session lock, so two concurrent requests in one
  // session cannot each create and store a different bean.
  synchronized (session) {
    availabilityBean = (AvailabilityBean) _jspx_page_context.getAttribute("availabilityBean", PageContext.SESSION_SCOPE);
    if (availabilityBean == null){
      availabilityBean = new AvailabilityBean();
      _jspx_page_context.setAttribute("availabilityBean", availabilityBean, PageContext.SESSION_SCOPE);
    }
  }
      out.write("\r\n\r\n<span id='instrumentSpan'> </span>\r\n\r\n");

  // Same guarded get-or-create, which places the instrument list bean in session scope before the
  // instruments menu page is included.
  StoreInstrumentListBean storeInstrumentListBean = null;
  synchronized (session) {
    storeInstrumentListBean = (StoreInstrumentListBean) _jspx_page_context.getAttribute("storeInstrumentListBean", PageContext.SESSION_SCOPE);
    if (storeInstrumentListBean == null){
      storeInstrumentListBean = new StoreInstrumentListBean();
      _jspx_page_context.setAttribute("storeInstrumentListBean", storeInstrumentListBean, PageContext.SESSION_SCOPE);
    }
  }
  out.write("\r\n\r\n");
  // Includes the menu with the query "instrumentList=instruments". The '?' test would choose '&'
  // only if the page name already carried a query string.
  org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "instrumentsMenu.jsp" + (("instrumentsMenu.jsp".indexOf('?')>0)? '&': '?') + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("instrumentList", request.getCharacterEncoding())+ "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("instruments", request.getCharacterEncoding()), out, false);
      out.write("\r\n  \r\n");
      out.write("\r\n\r\n");

  // A zero-offset GMT zone, so the calendar passed to the alignment and title methods works in
  // UTC.
  SimpleTimeZone timeZone = new SimpleTimeZone(0, "GMT");    

  String instrumentIdFilter = availabilityBean.getInstrumentFilter();  
  
  ArrayList sourceToBandMaps = new ArrayList();
  Map sourceToBandMap = new HashMap();
  
  // An empty, missing, "null" or "all" filter means every instrument. The filter is cleared in the
  // bean, and one map per instrument is collected in the order getInstruments yields them.
  if (instrumentIdFilter == null || instrumentIdFilter.length() < 1 
  || instrumentIdFilter.equals("null") || instrumentIdFilter.equals("all")) {
    //must be 'all' so get all available instruments
    availabilityBean.setInstrumentFilter(null);
    Collection instrumentIds = availabilityBean.getInstruments();
    Iterator it = instrumentIds.iterator();

    while (it.hasNext()) {
      String id = (String)it.next();
      sourceToBandMap = availabilityBean.getSourceToTimeSeriesBandMap(id);
      sourceToBandMaps.add(sourceToBandMap);
    }
    // From here on, a null filter tells the row loops to fetch heights per instrument, pairing
    // each map in sourceToBandMaps with the instrument at the same position.
    instrumentIdFilter = null;
    
  } else if (instrumentIdFilter != null) { 
    //instrument shouldn't be null here...get available data sources for timeseries
    sourceToBandMap = availabilityBean.getSourceToTimeSeriesBandMap(instrumentIdFilter);
    // With a filter, the list holds exactly one map, and the row loops fetch heights once for that
    // instrument.
    sourceToBandMaps.add(sourceToBandMap);
  }
  
  Calendar cal = Calendar.getInstance(timeZone);
  // Start of the page in milliseconds. Midnight alignment runs before Sunday alignment, so when
  // both are set the Sunday result is the one kept.
  long firstMilliseconds = availabilityBean.getMilliseconds();
  cal.setTimeInMillis(firstMilliseconds);
  
  
  //start at 00:00:00 if aligned to midnight
  if (availabilityBean.isAlignToMidnight()) {
    firstMilliseconds = AvailabilityBean.setToMidnight(cal);
  }
  //start at Sunday if aligned to Sunday
  if (availabilityBean.isAlignToSunday()) {
    firstMilliseconds = AvailabilityBean.setToPreviousSunday(cal);
  }
  
  long timeInMillis = firstMilliseconds;
  // Used only by the second header include branch below.
  long storeEndTime = availabilityBean.getStoreEndTimeForTimeSeriesChannels();
  
  // Week view when the bean says so. Otherwise the Day view is recorded in the session bean, and
  // that flag is read later when the header include is chosen.
  String tab = "Day";
  if (availabilityBean.isWeek()) { 
    tab = "Week";
  } else {
    availabilityBean.setWasDayTab(true);
  } 
    
    // The back target is one movement earlier, for example 86,400 seconds per movement moves the
    // start back 86,400,000 ms. isLinkBackward is asked about the current start, while
    // isLinkForward is asked about the shifted forward time.
    long linkTime = timeInMillis - (availabilityBean.getSecondsPerMovement() * 1000);
    boolean isBackwardLink = availabilityBean.isLinkBackward(timeInMillis);
    String backLink = availabilityBean.getTimelineLink(linkTime);
    
    linkTime = timeInMillis + (availabilityBean.getSecondsPerMovement() * 1000);
    boolean isForwardLink = availabilityBean.isLinkForward(linkTime);
    String forwardLink = availabilityBean.getTimelineLink(linkTime);

    //+1 for extra column on each row that states the row title
    int numColumns = 1;
    for (int i = 0; i < sourceToBandMaps.size(); i++) {
      sourceToBandMap = (HashMap)sourceToBandMaps.get(i);
      Iterator sources = sourceToBandMap.keySet().iterator();
      while (sources.hasNext()) {
        Object dataSource = sources.next();
        Collection bands = (Collection)sourceToBandMap.get(dataSource);
        if (bands != null) {
          numColumns = numColumns + bands.size();
        }
      }
    }
    // Directory part of the request URI, keeping the trailing slash: "/app/pages/timeline.jsp"
    // gives "/app/pages/". It is put in front of every relative link below.
    String contextPath = request.getRequestURI().substring(0, request.getRequestURI().lastIndexOf("/")+1);

      out.write('\r');
      out.write('\n');

    // The first branch passes the calendar's time to the header and clears the Day flag. The other
    // branch passes the store end time for time-series channels.
    if (!tab.equals("day") && availabilityBean.wasDayTab()) {
		
      out.write("\r\n\t\t");
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "availabilityHeader.jsp" + (("availabilityHeader.jsp".indexOf('?')>0)? '&': '?') + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("activeTab", request.getCharacterEncoding())+ "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(tab), request.getCharacterEncoding())+ "&" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("milliseconds", request.getCharacterEncoding())+ "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(cal.getTimeInMillis()), request.getCharacterEncoding()), out, false);
      out.write("\r\n\r\n\r\n");
      availabilityBean.setWasDayTab(false);
    } else {      
      out.write("\r\n\t\t");
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "availabilityHeader.jsp" + (("availabilityHeader.jsp".indexOf('?')>0)? '&': '?') + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("activeTab", request.getCharacterEncoding())+ "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(tab), request.getCharacterEncoding())+ "&" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("milliseconds", request.getCharacterEncoding())+ "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(storeEndTime), request.getCharacterEncoding()), out, false);
      out.write('\r');
      out.write('\n');
	}

      // The title row spans all numColumns, so it sits above the header cells and the data cells.
      out.write("\r\n\r\n  <TABLE class=\"timeline\" cellspacing=\"0\" align=\"center\" width=\"100%\">\r\n    <TR id=\"titleRow\">\r\n      <TD colspan=\"");
      out.print(numColumns);
      out.write("\" align=\"center\" style=\"text-align: center;\">\r\n        <TABLE width=\"100%\" align=\"center\" border=\"0\">\r\n          <TR>\r\n            <TH id=\"goBackward\" align=\"left\">      \r\n              ");
      out.write("\r\n              ");
   
              // The back arrow is a link only when the bean allows moving backward. Otherwise the
              // same image is shown without a link.
              if (isBackwardLink) {
              
      out.write("\r\n              \t\t<A href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath + backLink));
      out.write("')\"><img src=\"/images/back.png\" alt=\"<\" style=\"border: solid black 1px;\"></A>\r\n              ");
   
              } else {
              
      out.write("\r\n                  \t<img src=\"/images/back.png\" alt=\"<\" style=\"border: solid black 1px;\">\r\n               ");
   
              } 
                 
      out.write("\r\n            </TH>  \r\n            <TH id=\"title\" class=\"header\" style=\"width: 60%; padding: 1px;\" valign=\"middle\" align=\"center\">\r\n              <B>");
      // The title is built from the aligned calendar, not from timeInMillis.
      out.print(availabilityBean.getTitle(cal));
      out.write("</B>\r\n            </TH>\r\n            <TH id=\"goForward\" align=\"right\">    \r\n              ");
      out.write("  \r\n            ");
   
                // Mirrors the back arrow: it becomes a link only when the bean allows the forward
                // move computed earlier.
                if (isForwardLink) {
                
                  String url = forwardLink;
              
      out.write("\r\n              \t\t<A href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath + url));
      out.write("')\"><img src=\"/images/forward.png\" alt=\">\" style=\"border: solid black 1px;\"></A>\r\n            ");

                } else {
                
      out.write("\r\n            \t\t<img src=\"/images/forward.png\" alt=\">\" style=\"border: solid black 1px;\">\r\n            ");
   
                } 
                
      out.write("\r\n            \r\n            </TH>\r\n          </TR>\r\n        </TABLE>\r\n      </TD>  \r\n    </TR>\r\n    <TR id=\"sourceHeaders\">\r\n      <TD></TD>\r\n");

      // Each source gets one cell spanning its band count. Shading alternates, starting shaded,
      // and restarts with each instrument's map.
      boolean useOtherColor = true;  
      for (int i = 0; i < sourceToBandMaps.size(); i++) { 
        useOtherColor = true;
        sourceToBandMap = (HashMap)sourceToBandMaps.get(i);
        Iterator sources = sourceToBandMap.keySet().iterator();
        while (sources.hasNext()) {
          Object dataSource = sources.next();
          Collection bands = (Collection)sourceToBandMap.get(dataSource);
          int numBands = bands.size();
          

      out.write("          \r\n      <TD ");
      out.print( useOtherColor ? "bgcolor=\"#CCCCCC\"" : "");
      out.write(" align=\"center\" colspan=\"");
      out.print( numBands );
      out.write("\" ><B>\r\n  \r\n\r\n      \t");
      out.print( dataSource.toString() );
      out.write("\r\n           </B></TD>\r\n");
   
            useOtherColor = !useOtherColor;
        }
     }
      out.write("\r\n    </TR>\r\n    <TR id=\"bandHeaders\">\r\n      <TD></TD>  \r\n");
  
            
     // Sorts each source's band list in place. These lists are the same objects held in
     // sourceToBandMaps, so the data cells below go through the bands in this sorted order and
     // line up under their labels. Iterating the same HashMaps without changing them keeps the
     // source order the same across all three passes.
     for (int i = 0; i < sourceToBandMaps.size(); i++) {
      sourceToBandMap = (HashMap)sourceToBandMaps.get(i);

      useOtherColor = true;
      Iterator sources = sourceToBandMap.keySet().iterator();
      while (sources.hasNext()) {
        NmxField dataSource = (NmxField)sources.next();

        List bandList = (List)sourceToBandMap.get(dataSource);
        Collections.sort(bandList);
        Iterator bands = bandList.iterator(); 
        // Shading restarts for each source, so the first band of every source is shaded.
        useOtherColor = true;

        while (bands.hasNext()) { 
          BandId band =(BandId)bands.next();
          String bandLabel = getBandNameLabel(band.getBandName()); 
         
            

      out.write("          \r\n      <TD ");
      out.print( useOtherColor ? "bgcolor=\"#CCCCCC\"" : "");
      out.write(" align=\"center\" style=\"padding-left: 1em;\" ><B>");
      out.print( bandLabel );
      out.write("</B>&nbsp;</TD>\r\n");

  
        	useOtherColor = !useOtherColor;
      }
     }
    }
      out.write("\r\n    </TR>\r\n  \r\n");
  

    // For example, 86,400 seconds per page and 3,600 per row give 24 rows. Integer division drops
    // any partial row.
    int numRows = availabilityBean.getSecondsPerPage() / availabilityBean.getSecondsPerRow();

    for (int row = 0; row < numRows; row++) {
      // The first pass over a row only decides whether its title becomes a link. It fetches
      // heights for the window from timeInMillis to timeAfter, converted to nanoseconds.
      HashMap allTheHeights = new HashMap();
      long timeAfter = timeInMillis + 1000*availabilityBean.getSecondsPerRow();
            
      // With no filter, this iterator advances once per map. That relies on getInstruments
      // returning the same instruments in the same order as when the maps were built.
      Iterator it = availabilityBean.getInstruments().iterator();

      if (instrumentIdFilter != null) {
        availabilityBean.getAvailabilityHeightRanges(allTheHeights, timeInMillis*NS_PER_MS, timeAfter*NS_PER_MS, instrumentIdFilter);
      }
      
      // Any non-neutral period in a non-Day view marks the row linkable and breaks out of all the
      // loops at once. Otherwise each period visited sets the flag to false. If there are no
      // periods to scan, the flag keeps whatever the bean held from earlier.
      loop1:
	  for (int j = 0; j < sourceToBandMaps.size(); j++) {
              
        if (instrumentIdFilter == null) {
          allTheHeights = new HashMap();
          availabilityBean.getAvailabilityHeightRanges(allTheHeights, timeInMillis*NS_PER_MS, timeAfter*NS_PER_MS, (String)it.next());
        }
                        
        sourceToBandMap = (HashMap)sourceToBandMaps.get(j);
                  
        Iterator sources = sourceToBandMap.keySet().iterator();
        while (sources.hasNext()) {
          NmxField dataSource = (NmxField)sources.next();
          Iterator bands = ((Collection)sourceToBandMap.get(dataSource)).iterator();

          while (bands.hasNext()) {
            BandId bandId = (BandId)bands.next();
  	        AvailabilityBean.TimelinePeriod[] periods =  
	          (AvailabilityBean.TimelinePeriod[])allTheHeights.get(bandId);
	          
            for (int i = 0; i < periods.length; i++) {
              if (!periods[i].getCssClass().equals("neutralPeriod") && tab != "Day") {
                availabilityBean.setLinkableRows(true);
                break loop1;
              } else {
		        availabilityBean.setLinkableRows(false);
			  }
            }
          }
        }
      }
          
    
      out.write("\r\n    <TR id=\"row");
      out.print(row);
      out.write('"');
      out.write(' ');
      // Even-numbered rows get the shaded background.
      out.print( (row % 2 == 0) ? " bgcolor=\"#CCCCCC\"" : "" );
      out.write(">        \r\n");
   
          // A linkable row gets a title that links to getRowLink for the row start. Any other row
          // gets plain title text with the id rowTimeN.
          if (availabilityBean.isLinkableRows()) {
          	String url = availabilityBean.getRowLink(timeInMillis);
          
      out.write("\r\n      <TD valign=\"top\" style=\"padding-left: 1em;\" ><A href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath + url));
      out.write("')\">");
      out.print(availabilityBean.getRowTitle(timeInMillis));
      out.write("</A></TD>\r\n");
   
        } else {
          
      out.write("\r\n      <TD id=\"rowTime");
      out.print(row );
      out.write("\" valign=\"top\" style=\"padding-left: 1em;\" >");
      out.print(availabilityBean.getRowTitle(timeInMillis));
      out.write("</TD>\r\n");
   
          }
          
  
          // The second pass fetches heights again for the same window into a fresh map to draw the
          // cells. It follows the same instrument pairing rule as the first pass.
          timeAfter = timeInMillis + 1000*availabilityBean.getSecondsPerRow();
          HashMap allHeights = new HashMap();          
          int rowHeight = availabilityBean.getRowHeight();
                        
          Iterator iter = availabilityBean.getInstruments().iterator();
          //if instrument filter is null then it will need to have all of them
          //otherwise just get the one from the filter
          if (instrumentIdFilter != null) {
            availabilityBean.getAvailabilityHeightRanges(allHeights, timeInMillis*NS_PER_MS, timeAfter*NS_PER_MS, instrumentIdFilter);

          }
          for (int i = 0; i < sourceToBandMaps.size(); i++) {
             if (instrumentIdFilter == null) {
               allHeights = new HashMap();
               availabilityBean.getAvailabilityHeightRanges(allHeights, timeInMillis*NS_PER_MS, timeAfter*NS_PER_MS, (String)iter.next());
             }

             
             sourceToBandMap = (HashMap)sourceToBandMaps.get(i);
             Iterator sources = sourceToBandMap.keySet().iterator();
             while (sources.hasNext()) {
               NmxField dataSource = (NmxField)sources.next();
               Iterator bands = ((Collection)sourceToBandMap.get(dataSource)).iterator();
             
         
               while (bands.hasNext()) {
                 BandId bandId = (BandId)bands.next();
                       
                 // The first row uses periodTop, the last row uses periodBottom, and every other
                 // row uses period. With a single row, only periodTop applies.
                 String cssClass = "period";
                 if (row == 0) {
                 	cssClass = "periodTop";
                 } else if (row == (numRows - 1)) {
                 	cssClass = "periodBottom";
                 }
                 
                                   
      out.write("      \r\n              <TD id=\"timelineColumns");
      out.print(row );
      out.write("\" class=\"setOfPeriods\" align=\"center\" height=\"");
      out.print(rowHeight);
      out.write("px\" >\r\n               <TABLE cellspacing=\"0\" align=\"center\" class=\"");
      out.print(cssClass);
      out.write("\" height=\"");
      out.print(rowHeight);
      out.write("px\">\r\n");
    
           // Each band's period array becomes a vertical stack of 20px-wide cells, each with the
           // CSS class and pixel height that the bean supplied.
           AvailabilityBean.TimelinePeriod[] periods = (AvailabilityBean.TimelinePeriod[])allHeights.get(bandId);
           for (int j = 0; j < periods.length; j++) {
                           
                           
      out.write("\r\n          \t\t\t<TR id=\"period");
      out.print( j );
      out.write("\">\r\n          \t\t\t\r\n            \t\t<TD class=\"");
      out.print( periods[j].getCssClass() );
      out.write("\" height=\"");
      out.print( periods[j].getNumPixels() );
      out.write("px\" width=\"20px\">\r\n\r\n            \t\t</TD>\r\n         \t\t\t </TR>\r\n");
   
            } // for j. time series spans collection. 
      out.write("\r\n       \t\t\t </TABLE>\r\n     \t\t </TD>\r\n");
   
              } // while bands.hasnext
            }
           }            
    // The next row starts where this one ended, so the rows cover the page with no gap or overlap.
    timeInMillis = timeAfter;
      out.write("\r\n    </TR>\r\n");
  
    }
      out.write("\r\n</TABLE>\r\n<BR>   \r\n");
 
// The refresh link uses getTimelineLink with no argument, unlike the back and forward links, which
// pass a time.
String url = availabilityBean.getTimelineLink();

      out.write("\r\n<A href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath + url));
      out.write("')\">Refresh</A>&nbsp;\r\n<BR>\r\n");
    } catch (Throwable t) {
      // A SkipPageException ends the page quietly. Any other failure discards the buffered output,
      // if there is any, and passes the throwable to handlePageException.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // The page context is released whether rendering succeeded or failed.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
