/*
 * Renders the time series availability grid. It fetches or creates the session-scoped
 * StoreInstrumentBean and AvailabilityBean and builds one source-to-bands map, either for the
 * selected instrument or for each known instrument. It aligns the start time in GMT, then writes a
 * title row with backward and forward links, a row of instrument headers and a row of band
 * headers. It then writes one table row per time slice, whose band cells hold period cells sized
 * from the availability height ranges. Each row scans the heights twice: once to decide whether
 * the row label becomes a link, and once to draw the cells.
 */
package ca.syberia.apollo.retrieval.pages.common.availability;

import ca.syberia.apollo.retrieval.store.StoreInstrumentBean;
import ca.syberia.apollo.retrieval.store.availability.AvailabilityBean;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.web.BrowserUtilities;
import ca.syberia.web.HtmlUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Time Series part of the Availability tab.
 * Shows time series availability as a web page.
 */
public final class timeline_jsp extends HttpJspBase implements JspSourceDependent {

  /**
   * Nothing in the shown code assigns this after the static block, so getDependants returns null.
   */
  private static List dependants;
  static {
    dependants = null;
  }

  public Object getDependants() {
    return dependants;
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse  response)
        throws IOException, ServletException {

    JspFactory factory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      factory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      pageContext = factory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n\r\n");
      StoreInstrumentBean storeInstrumentBean = null;
      // Locking on the session stops concurrent requests of one session from creating duplicate
      // beans; unlike the text view, nothing is set on a newly created bean.
      synchronized (session) {
        storeInstrumentBean = (StoreInstrumentBean) _jspx_page_context.getAttribute("storeInstrumentBean", PageContext.SESSION_SCOPE);
        if (storeInstrumentBean == null){
          storeInstrumentBean = new StoreInstrumentBean();
          _jspx_page_context.setAttribute("storeInstrumentBean", storeInstrumentBean, PageContext.SESSION_SCOPE);
        }
      }
      out.write('\r');
      out.write('\n');
      AvailabilityBean availabilityBean = null;
      synchronized (session) {
        availabilityBean = (AvailabilityBean) _jspx_page_context.getAttribute("availabilityBean", PageContext.SESSION_SCOPE);
        if (availabilityBean == null){
          availabilityBean = new AvailabilityBean();
          _jspx_page_context.setAttribute("availabilityBean", availabilityBean, PageContext.SESSION_SCOPE);
        }
      }
      out.write("\r\n\r\n");


  long currentTimeMillis;
  SimpleTimeZone gmt;

  // used in scriptlet:
  Calendar calMs;
  int numColumns;
  String contextPath;
  Map theHeights;
  String url;
  Map theHeights2;


  // All calendar work uses a zero-offset zone, so midnight and Sunday alignment happen in GMT
  // rather than in the server's local zone.
  gmt = new SimpleTimeZone(0,"GMT");

  InstrumentId currentSources = availabilityBean.getCurrentInstrument();

  // Holds one map per instrument when no instrument is selected, otherwise a single map for the
  // current instrument; the row loops below test currentSources to know which of these shapes
  // applies.
  ArrayList sourcesToBandsMaps = new ArrayList();  // Map<instr#, List<bands>>

  if (currentSources == null){
    // Maps are added in the order getInstruments returns instruments; the row loops later walk a
    // fresh getInstruments iterator alongside these maps, so the two orders must match.
    for (InstrumentId source : storeInstrumentBean.getInstruments()) {
      sourcesToBandsMaps.add(availabilityBean.getSourceToTimeSeriesBandMap(source.toString()));
    }
  } else {
    sourcesToBandsMaps.add(availabilityBean.getSourceToTimeSeriesBandMap());
  }


  calMs = Calendar.getInstance(gmt);
  currentTimeMillis = availabilityBean.getMilliseconds();
  calMs.setTimeInMillis(currentTimeMillis);

  // Each alignment replaces the start time with the value the calendar call returns; when both
  // flags are set, the Sunday result is the one kept.
  if (availabilityBean.isAlignToMidnight())
    currentTimeMillis = AvailabilityBean.setToMidnight(calMs);

  if (availabilityBean.isAlignToSunday())
    currentTimeMillis = AvailabilityBean.setToPreviousSunday(calMs);


  // Steps back by one movement, e.g. 86400 seconds per movement moves the start back 86,400,000
  // ms.
  long backLinkStartMs = currentTimeMillis - availabilityBean.getSecondsPerMovement() * 1000;
  // isLinkBackward receives the current start, while isLinkForward below receives the already
  // shifted forward start.
  boolean isBackLinkValid = availabilityBean.isLinkBackward(currentTimeMillis);
  String backLink = availabilityBean.getTimelineLink(backLinkStartMs);

  long forwardLinkStartMs = currentTimeMillis + availabilityBean.getSecondsPerMovement() * 1000;
  boolean isForwardLinkValid = availabilityBean.isLinkForward(forwardLinkStartMs);
  String forwardLink = availabilityBean.getTimelineLink(forwardLinkStartMs);

  // calculate the number of column...which is based on number of sources and bands
  numColumns = 1;

  // The count starts at one for the time label column, and each band in every map adds one more.
  // For example, two sources with 3 and 2 bands give 6, which becomes the title row's colspan. A
  // null band list adds nothing.
  for (Iterator iter=sourcesToBandsMaps.iterator(); iter.hasNext();) {
    Map sourceToBandsMap = (Map) iter.next();

    for (Iterator bandListIter=sourceToBandsMap.values().iterator(); bandListIter.hasNext();) {
      List bands = (List) bandListIter.next();
      if (bands != null)
        numColumns += bands.size();
    }
  }

  contextPath = request.getRequestURI().substring(0, request.getRequestURI().lastIndexOf("/")+1);

      out.write("\r\n\r\n  <TABLE class=\"availabilityTimeline\" cellspacing=\"0\" align=\"center\" width=\"100%\">\r\n    <TR id=\"titleRow\">\r\n      <TD colspan=\"");
      out.print(numColumns);
      out.write("\" align=\"center\" style=\"text-align: center;\">\r\n        <TABLE width=\"100%\" align=\"center\" border=\"0\">\r\n          <TR>\r\n            <TH id=\"goBackward\" align=\"left\">\r\n              ");

                // If the backward step is not allowed, the arrows appear as an inactive span
                // instead of a link.
                if (isBackLinkValid) {
              
      out.write("\r\n                  <A href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath) + backLink);
      out.write("')\" class=\"nav_active\">&lt;&lt;</A>\r\n              ");
} else {
      out.write("\r\n                    <span class=\"nav_inactive\">&lt;&lt;</span>\r\n               ");
}
      out.write("\r\n            </TH>\r\n            <TH id=\"title\" class=\"availabilityTitle\" style=\"width: 60%; padding: 1px;\" valign=\"middle\" align=\"center\">\r\n              <B>");
      out.print(availabilityBean.getTitle(calMs));
      out.write("</B>\r\n            </TH>\r\n            <TH id=\"goForward\" align=\"right\">\r\n            ");
			       if (isForwardLinkValid){
			        url = (String) forwardLink;
			   
      out.write("\r\n                  <A href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath) + url);
      out.write("')\" class=\"nav_active\">&gt;&gt;</A>\r\n            ");
} else {
      out.write("\r\n                <span class=\"nav_inactive\">&gt;&gt;</span>\r\n            ");
}
      out.write("\r\n            </TH>\r\n          </TR>\r\n        </TABLE>\r\n      </TD>\r\n    </TR>\r\n    <TR id=\"sourceHeaders\">\r\n      <TD></TD>\r\n");

      // The gray flag alternates the background between source headers and restarts at gray for
      // each map.
      boolean gray = true;
      for (Iterator iter=sourcesToBandsMaps.iterator(); iter.hasNext();) {
        Map sourcesToBandsMap = (Map) iter.next();
        gray = true;

        for (Iterator instrIdIter=sourcesToBandsMap.keySet().iterator(); instrIdIter.hasNext();) {
          InstrumentId source = (InstrumentId) instrIdIter.next();
          List bands = (List) sourcesToBandsMap.get(source);
          // Each source header spans as many columns as its source has bands, keeping it above its
          // own band columns; unlike the column count, this line does not skip a null band list.
          int sizeofShortBandsList = bands.size();
          
      out.write("\r\n      <TD ");
      out.print(gray ? "style=\"background: #CCCCCC\"": "");
      out.write(" align=\"center\" colspan=\"");
      out.print(sizeofShortBandsList);
      out.write("\" ><B>\r\n\r\n\r\n        ");
      out.print(availabilityBean.getInstrumentLabel(source));
      out.write("\r\n           </B></TD>\r\n");

          gray = !gray;
        }
      }
      
      out.write("\r\n    </TR>\r\n    <TR id=\"bandHeaders\">\r\n      <TD></TD>\r\n");

          // Computed once per request and passed to getBandLabel for every band header.
          boolean isKonqueror = BrowserUtilities.isTaurusBrowser(request);
          for (Iterator iter=sourcesToBandsMaps.iterator(); iter.hasNext();) {
            Map sourcesToBandsMap = (Map) iter.next();
            gray = true;

            for (Iterator instrIdIter=sourcesToBandsMap.keySet().iterator(); instrIdIter.hasNext();) {
              InstrumentId source = (InstrumentId) instrIdIter.next();
              List bands = (List) sourcesToBandsMap.get(source);
              // Sorts each band list in place inside the shared map, so the band cells written
              // later in each row follow the same order as these headers; the shading restarts at
              // gray for each source.
              Collections.sort(bands);

              String shortBandLabel;
              gray = true;

              for (Iterator bandIter=bands.iterator(); bandIter.hasNext();)
              {
                BandId bandId = (BandId) bandIter.next();
                shortBandLabel = availabilityBean.getBandLabel(bandId, isKonqueror);
                
      out.write("\r\n      <TD style=\"");
      out.print(gray ? "background: #CCCCCC; " : "");
      out.write("padding-left: 1em;\" align=\"center\"  ><B>");
      out.print(shortBandLabel);
      out.write("</B>&nbsp;</TD>\r\n");

                gray = !gray;
              }
            }
          }
      
      out.write("\r\n    </TR>\r\n");

    long linkableRowStartMs;
    long rowEndMs;

    // todo: I should not be iterating through the list twice for each row  -- How to make it better? Is it possible with Java???

    // calculate the number of rows in a page
    int rows = availabilityBean.getSecondsPerPage() / availabilityBean.getSecondsPerRow();

    // Rows per page is seconds per page divided by seconds per row in integer arithmetic, e.g.
    // 86400 / 3600 gives 24, and any remainder is dropped. Each pass starts at currentTimeMillis,
    // which advances by one row length at the end of the pass.
    for (int i = 0; i < rows; i++) {
      theHeights = new HashMap();
      // Despite its name, this holds the end of the current row, one row length after its start.
      linkableRowStartMs = currentTimeMillis + availabilityBean.getSecondsPerRow() * 1000;
      // Reset before each scan so that a previous row's linkable state does not carry over.
      availabilityBean.setLinkableRows(false);

      Iterator instrumentIterator = storeInstrumentBean.getInstruments().iterator();

      // With one selected instrument, heights for all of its bands are fetched once into
      // theHeights. The times are multiplied by 1,000,000, turning milliseconds into nanoseconds.
      if (currentSources != null) {
        // get the bands heights for the current page to decide whether the row is linkable

        availabilityBean.getAvailabilityHeightRanges(theHeights, currentTimeMillis * 1000000, linkableRowStartMs * 1000000);
      }
// The label lets the first non-neutral period end the whole scan across every map and band at
// once.
tagLoop1:
      for (Iterator iter = sourcesToBandsMaps.iterator(); iter.hasNext();) {
        Map sourcesToBandsMap = (Map) iter.next();

        if (currentSources == null) {
          // for multiple sources the heights are fetched separately for each source
          theHeights = new HashMap();
          // With no instrument selected, each map gets freshly fetched heights for the next
          // instrument from the iterator, pairing the maps with instruments by position.
          availabilityBean.getAvailabilityHeightRanges(theHeights, currentTimeMillis * 1000000, linkableRowStartMs * 1000000, ((InstrumentId) instrumentIterator.next()).toString());
        }

        // todo: combine to a single iteration/loop
        for (Iterator bandListIter=sourcesToBandsMap.values().iterator(); bandListIter.hasNext();) {
          List bands = (List) bandListIter.next();
          // all bands from a data source in loops
          Iterator bandIterator = bands.iterator();

          // If any period of a band is not neutral (outside Day mode),
          // set the Time label linkable
          while(bandIterator.hasNext()) {
            BandId bandId = (BandId) bandIterator.next();
            AvailabilityBean.TimelinePeriod[] periods = (AvailabilityBean.TimelinePeriod[]) theHeights.get(bandId);

            // even though there is one source, it's possible that none of the bands (tuples) has data per time range
            if (periods != null) {
              for (int j=0; j<periods.length; j++) {
                String bandPeriodCss = periods[j].getCssClass();

                // A row becomes linkable only if some period has a CSS class other than
                // "neutralPeriod" and the bean is not in Day mode, so in Day mode no row label is
                // a link. A neutral period sets the flag back to false, which matters only while
                // no break has happened.
                if (!bandPeriodCss.equals("neutralPeriod") && !availabilityBean.isDay()) {
                  availabilityBean.setLinkableRows(true);
                  break tagLoop1;
                } else {
                  availabilityBean.setLinkableRows(false);
                }
              }
            }
          }
        }
      }

      
      out.write("\r\n    <TR id=\"row");
      out.print(i);
      // out.write(int) writes one character each: a double quote closing the id, a space, and
      // after the optional style the closing angle bracket of the TR tag.
      out.write(34);
      out.write(32);
      // Even rows get a gray background, e.g. rows 0, 2 and 4.
      out.print(i%2 == 0 ? " style=\"background: #CCCCCC\"": "");
      out.write(62);
      out.write('\r');
      out.write('\n');

      // A linkable row shows its time label as a gotoPage link; other rows get a plain cell with
      // id "rowTime" followed by the row index.
      if (availabilityBean.isLinkableRows()) {
        url = (String) availabilityBean.getRowLink(currentTimeMillis);
        
      out.write("\r\n      <TD valign=\"middle\" style=\"padding-left: 1em;\" ><A href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath) + url);
      out.write("')\">");
      out.print(availabilityBean.getRowTitle(currentTimeMillis));
      out.write("</A></TD>\r\n");

      } else {
        
      out.write("\r\n      <TD id=\"rowTime");
      out.print(i);
      out.write("\" valign=\"middle\" style=\"padding-left: 1em;\" >");
      out.print(availabilityBean.getRowTitle(currentTimeMillis));
      out.write("</TD>\r\n");
}

      // This equals linkableRowStartMs for the same row, so heights are fetched a second time over
      // the same range for drawing.
      rowEndMs = currentTimeMillis + availabilityBean.getSecondsPerRow() * 1000;

      theHeights2 = new HashMap();
      int rowHeight = availabilityBean.getRowHeight();

      Iterator instrumentIds = storeInstrumentBean.getInstruments().iterator();

      if (currentSources != null) {
        // get the bands heights for the current page
        availabilityBean.getAvailabilityHeightRanges(theHeights2, currentTimeMillis * 1000000, rowEndMs * 1000000);
      }

      for (Iterator iter = sourcesToBandsMaps.iterator(); iter.hasNext();) {
        Map sourcesToBandsMap = (Map) iter.next();

        if (currentSources == null) {
          theHeights2 = new HashMap();
          availabilityBean.getAvailabilityHeightRanges(theHeights2,
            currentTimeMillis * 1000000, rowEndMs * 1000000, ((InstrumentId) instrumentIds.next()).toString());
        }
        for (Iterator bandListIter=sourcesToBandsMap.values().iterator(); bandListIter.hasNext();) {
          List bands = (List) bandListIter.next();
          // all bands from a data source
          Iterator bandIterator = bands.iterator();
          int bandNum = 0;
          String periodCss;

          // print every band
          while(bandIterator.hasNext()) {
            BandId bandId = (BandId) bandIterator.next();

            // The first row uses the top style and the last row the bottom style; when there is
            // only one row, i is 0, so the top style wins.
            periodCss = "availabilityPeriod";

            if ( i == 0) {
              periodCss = "availabilityPeriodTop"; // the first row
            } else if (i == rows-1) {
              periodCss = "availabilityPeriodBottom"; // the last row
            }

            
      out.write("\r\n              <TD id=\"row");
      out.print(i);
      out.write("_band");
      // bandNum restarts at zero for each band list, and the period ids below use bandNum - 1
      // because it has already been incremented here.
      out.print(bandNum++);
      out.write("\" class=\"availabilitySetOfPeriods\" align=\"center\" style=\"height: ");
      out.print(rowHeight);
      out.write("px;\" >\r\n               <TABLE cellspacing=\"0\" class=\"");
      out.print(periodCss);
      out.write("\" align=\"center\" style=\"height: ");
      out.print(rowHeight);
      out.write("px;\">\r\n");

            // A band with no entry in the heights map gets an empty inner table of rowHeight
            // pixels.
            AvailabilityBean.TimelinePeriod[] periods2 = (AvailabilityBean.TimelinePeriod[]) theHeights2.get(bandId);
            
            if (periods2 != null) {
              for (int j=0; j<periods2.length; j++) {
                
      out.write("\r\n                <TR id=\"row");
      out.print(i);
      out.write("_band");
      out.print(bandNum - 1);
      out.write("_period");
      out.print(j);
      out.write("\">\r\n\r\n                <TD class=\"");
      out.print(periods2[j].getCssClass());
      out.write("\" style=\"width: 20px; height: ");
      // Each period is a 20-pixel-wide cell with the height from getNumPixels, and the periods are
      // stacked vertically inside the band's cell.
      out.print(periods2[j].getNumPixels());
      out.write("px;\" >\r\n\r\n                </TD>\r\n                </TR>\r\n");
}
            }
            
      out.write("\r\n              </TABLE>\r\n          </TD>\r\n");
}
        }
      }

      // Moves to the next row's start, e.g. 3600 seconds per row adds 3,600,000 ms; the title and
      // navigation links above were built from the value before the loop.
      currentTimeMillis += availabilityBean.getSecondsPerRow() * 1000;
      
      out.write("\r\n    </TR>\r\n");
}

      
      out.write("\r\n</TABLE>\r\n<BR>\r\n<A href=\"javascript:gotoPage('");
      // The Refresh link uses the no-argument getTimelineLink rather than a link built from a
      // computed start time.
      out.print(HtmlUtilities.jsStringInHref(contextPath) + availabilityBean.getTimelineLink());
      out.write("')\">Refresh</A>\r\n\r\n");
    } catch (Throwable t) {
      // A SkipPageException ends the page quietly; any other throwable discards buffered output
      // before the page context handles it.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, so the page context is released even after an error.
      if (factory != null) factory.releasePageContext(_jspx_page_context);
    }
  }
}
