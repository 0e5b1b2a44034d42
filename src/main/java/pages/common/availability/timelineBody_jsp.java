/*
 * Renders an HTML availability timeline from a session-scoped AvailabilityBean. The bean supplies
 * the start time, the alignment flags, the page and row spans, the links, the titles and the
 * per-row period heights. It first fetches or creates the bean under a session lock and picks an
 * aligned start time. It then writes a navigation title row, a row of source headers and a row of
 * band labels. After that it writes one row per time slice, each holding a nested table of period
 * cells for every band. Any throwable clears the buffered output and goes to the page exception
 * handler, and the page context is released in every case.
 */
package pages.common.availability;

import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.servlet.playback.AvailabilityBean;

import java.beans.Beans;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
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

public class timelineBody_jsp extends HttpJspBase {

    
    /**
    * 
    * @param bandName the band name.
    *
    * @return a String to display to denote this band type
    */
    String getBandNameLabel(Token bandName){
        
        // Maps the three time-series band tokens to "1", "2" and "3" by Token.equals, and any
        // other token to "UNK". A null bandName throws NullPointerException, because equals is
        // called on it.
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
    
    
  /**
   * Converts milliseconds to nanoseconds for the height-range query; 1,500 ms times this factor
   * gives 1,500,000,000 ns.
   */
  private static final long NS_PER_MS    = 1000000L;
    private static Vector _jspx_includes;
    
    public List getIncludes() {
        return _jspx_includes;
    }
    
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
        
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out=null;
        Object page = this;
        JspWriter _jspx_out = null;
        

        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html;charset=ISO-8859-1");
            pageContext = _jspxFactory.getPageContext(this, request, response, 
			null, true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            out.write("\r\n");
            out.write("\r\n\r\n");
    
    // session-scoped bean, created on first use
    AvailabilityBean availabilityBean = null;
    // Locking the session makes the look-up, create and store one step, so two concurrent requests
    // of the same session cannot each create and store their own bean.
    synchronized (session) {
        availabilityBean = (AvailabilityBean) pageContext.getAttribute("availabilityBean", PageContext.SESSION_SCOPE);
        if (availabilityBean == null) {
            try {
                availabilityBean = (AvailabilityBean) Beans.instantiate(getClass().getClassLoader(),
                        "ca.syberia.servlet.playback.AvailabilityBean");
            } catch (ClassNotFoundException exc) {
                // Inside the outer try, this and the ServletException below reach the Throwable
                // handler at the end rather than the container directly.
                throw new InstantiationException(exc.getMessage());
            } catch (Exception exc) {
                throw new ServletException("Cannot create bean of class ca.syberia.servlet.playback.AvailabilityBean", exc);
            }
            // Stored only when newly created, so later requests in the session reuse the same bean
            // and its settings.
            pageContext.setAttribute("availabilityBean", availabilityBean, PageContext.SESSION_SCOPE);
        }
    }

            out.write("\r\n\r\n");

	// Create a SimpleTimeZone instance with GMT.
	SimpleTimeZone timeZone = new SimpleTimeZone(0,"GMT");
	// Setting the zone to GMT changes only the calendar fields used for alignment and the title;
	// todayMilliseconds is still the current instant, later passed to the height query.
	Calendar cal = Calendar.getInstance(timeZone);
	long todayMilliseconds = cal.getTimeInMillis();

	long millisecondsChoice;
	long firstMilliseconds = availabilityBean.getMilliseconds();
	// The unaligned time is kept apart from firstMilliseconds, so the header tab shows the chosen
	// moment even after the start is moved back.
	millisecondsChoice = availabilityBean.getMilliseconds(); // this is what we wish to indicate in the Tabs
	
	// The calendar must hold the chosen time before the alignment helpers run on it. Both can
	// apply in turn: midnight first, then the previous Sunday. The aligned calendar is also what
	// getTitle reads later.
	cal.setTimeInMillis(firstMilliseconds);
	// align to 24hr time or Sunday?
	if (availabilityBean.isAlignToMidnight()) {
		firstMilliseconds = AvailabilityBean.setToMidnight(cal);
	}
	if (availabilityBean.isAlignToSunday()) {
		firstMilliseconds = AvailabilityBean.setToPreviousSunday(cal);
	}

	// A user may have used the filter for band (e.g. 1, 2, 3)
	String bandFilter = request.getParameter("bandFilter"); 
	// A missing parameter, an empty one and the literal text "null" all mean no band filter, so
	// the bean receives a real null.
	if (bandFilter == null || bandFilter.length()<1 || bandFilter.equals("null")) {
		bandFilter = null;
	}

    long timeInMillis = firstMilliseconds;
	Map sourceToBandMap = availabilityBean.getSourceToTimeSeriesBandMap(bandFilter);
	String tab = availabilityBean.isWeek() ? "Week" : "Day";

	// Back and forward links shift the aligned start by one movement each way; with 86,400 seconds
	// per movement, the back link targets 86,400,000 ms earlier.
	long linkTime = timeInMillis - availabilityBean.getSecondsPerMovement() * 1000 ;
    String backLink = availabilityBean.getTimelineLink(linkTime);
	linkTime = timeInMillis + availabilityBean.getSecondsPerMovement() * 1000 ;
    String forwardLink = availabilityBean.getTimelineLink(linkTime);
	
	// One column for the row times plus one per band across all sources; two sources with 3 and 1
	// bands give 5, which the title cell spans.
	int numColumns = 1; // the column of row times
	for (Iterator iter = sourceToBandMap.keySet().iterator(); iter.hasNext();) {
		Object dataSource = iter.next();
		Collection bands = (Collection) sourceToBandMap.get(dataSource);
		if (bands != null) {
			numColumns += bands.size();
		}
	}

            out.write("\r\n\r\n");
            JspRuntimeLibrary.include(request, response, "availabilityHeader.jsp?activeTab=" + URLEncoder.encode("" + tab) + "&" + "milliseconds=" + URLEncoder.encode("" + millisecondsChoice), out, false);
            out.write("\r\n\r\n  ");
            out.write("<TABLE class=\"timeline\" cellspacing=\"0\" align=\"center\" width=\"100%\">\r\n    ");
            out.write("<TR id=\"titleRow\">\r\n      ");
            out.write("<TD colspan=\"");
            out.print(numColumns);
            out.write("\" align=\"center\" style=\"text-align: center;\">\r\n        ");
            out.write("<TABLE width=\"100%\" align=\"center\" border=\"0\">\r\n          ");
            out.write("<TR>\r\n            ");
            out.write("<TH id=\"goBackward\" align=\"left\">      \r\n              ");
            out.write("\r\n              ");
            out.write("<A href=\"");
            out.print(backLink);
            out.write("\">");
            out.write("<img src=\"/images/back.png\" alt=\"");
            out.write("<\" style=\"border: solid black 1px;\">");
            out.write("</A>\r\n            ");
            out.write("</TH>  \r\n            ");
            out.write("<TH id=\"title\" class=\"header\" style=\"width: 60%; padding: 1px;\" valign=\"middle\" align=\"center\">\r\n              ");
            out.write("<B>");
            out.print(availabilityBean.getTitle(cal));
            out.write("</B>\r\n            ");
            out.write("</TH>\r\n            ");
            out.write("<TH id=\"goForward\" align=\"right\">    \r\n              ");
            out.write("          \r\n              ");
            out.write("<A href=\"");
            out.print(forwardLink);
            out.write("\">");
            out.write("<img src=\"/images/forward.png\" alt=\">\" style=\"border: solid black 1px;\">");
            out.write("</A>\r\n            ");
            out.write("</TH>\r\n          ");
            out.write("</TR>\r\n        ");
            out.write("</TABLE>\r\n      ");
            out.write("</TD>  \r\n    ");
            out.write("</TR>\r\n    ");
            out.write("<TR id=\"sourceHeaders\">\r\n      ");
            out.write("<TD>");
            out.write("</TD>\r\n");

      // Source header cells alternate grey and plain, starting grey, across the whole row.
      boolean useOtherColor = true;
      for (Iterator iter = sourceToBandMap.keySet().iterator(); iter.hasNext();) {
        Object dataSource = iter.next();
        Collection bands = (Collection) sourceToBandMap.get(dataSource);
        int numBands = bands.size();
        
            out.write("          \r\n      ");
            out.write("<TD ");
            out.print(useOtherColor ? "bgcolor=\"#CCCCCC\"" : "");
            out.write(" align=\"center\" colspan=\"");
            out.print(numBands);
            out.write("\">");
            out.write("<B>");
            out.print(dataSource.toString());
            out.write("</B>");
            out.write("</TD>\r\n");
 		useOtherColor = ! useOtherColor; 
      }
            out.write("\r\n    ");
            out.write("</TR>\r\n    ");
            out.write("<TR id=\"bandHeaders\">\r\n      ");
            out.write("<TD>");
            out.write("</TD>  \r\n");

      for (Iterator iter = sourceToBandMap.keySet().iterator(); iter.hasNext();) {
        Token dataSource = (Token) iter.next();
        List bandList = (List) sourceToBandMap.get(dataSource);
        // The list is sorted in place. The period loop below fetches the same list object from the
        // same map, so its cells follow the same band order as these labels.
        Collections.sort(bandList);
        // Colouring restarts at grey for each source, so band labels alternate only within a
        // source.
        useOtherColor = true;
        for (Iterator iter2 = bandList.iterator(); iter2.hasNext();) {
            BandId band = (BandId) iter2.next();
            String bandLabel = getBandNameLabel(band.getBandName());
            
            out.write("          \r\n      ");
            out.write("<TD ");
            out.print(useOtherColor ? "bgcolor=\"#CCCCCC\"" : "");
            out.write(" align=\"center\" style=\"padding-left: 1em;\">");
            out.write("<B>");
            out.print(bandLabel);
            out.write("</B>&nbsp;");
            out.write("</TD>\r\n");
 
           		useOtherColor = ! useOtherColor; 
        }      
      }
            out.write("\r\n    ");
            out.write("</TR>\r\n  \r\n");

	// One row per secondsPerRow within the page
	//
	int numRows = availabilityBean.getSecondsPerPage()/availabilityBean.getSecondsPerRow();
	// numRows comes from integer division, so any remainder of the page span is dropped; 86,400
	// seconds per page over 3,600 per row gives 24 rows. Each row covers the half-open span from
	// timeInMillis to timeAfter.
	for (int row = 0; row < numRows; row++) {

            out.write("\r\n    ");
            out.write("<TR id=\"row");
            out.print(row);
            out.write("\" ");
            // Even-numbered rows get the grey background, starting with row 0.
            out.print(row % 2 == 0 ? " bgcolor=\"#CCCCCC\"" : "");
            out.write(">        \r\n");

		// Time associated with this row, as a link if the bean allows it
		//
		if (availabilityBean.isLinkableRows()) {
		
            out.write("\r\n      ");
            out.write("<TD valign=\"top\" style=\"padding-left: 1em;\">");
            out.write("<A href=\"");
            out.print(availabilityBean.getRowLink(timeInMillis));
            out.write("\">");
            out.print(availabilityBean.getRowTitle(timeInMillis));
            out.write("</A>&nbsp;&nbsp;&nbsp;");
            out.write("</TD>\r\n");
  
		} else {  
            out.write("\r\n      ");
            out.write("<TD id=\"rowTime");
            out.print(row);
            out.write("\" valign=\"top\" style=\"padding-left: 1em;\">");
            out.print(availabilityBean.getRowTitle(timeInMillis));
            out.write("&nbsp;&nbsp;&nbsp;");
            out.write("</TD>\r\n");
 
		} 
		
		// End of this row's slice, which also becomes the next row's start.
		long timeAfter = timeInMillis + availabilityBean.getSecondsPerRow() * 1000;

		// The height ranges for this row are calculated here
		// and put in allHeights keyed by band
		//
		HashMap allHeights = new HashMap();
		// The bean fills allHeights with TimelinePeriod arrays keyed by BandId, for the span from
		// this row's start to its end. All three times are passed in nanoseconds.
		int rowHeight = availabilityBean.getRowHeight();
		availabilityBean.getAvailabilityHeightRanges( allHeights,
													  timeInMillis * NS_PER_MS, timeAfter * NS_PER_MS, todayMilliseconds * NS_PER_MS);
 
		// Output the hit or miss ranges for all bands requested
		for (Iterator srcIter = sourceToBandMap.keySet().iterator(); srcIter.hasNext();) {
			Token dataSource = (Token) srcIter.next();
			Collection bands = (Collection) sourceToBandMap.get(dataSource);
			for (Iterator bandIter = bands.iterator(); bandIter.hasNext();) {
				BandId bandId = (BandId) bandIter.next();
				String cssClass = "period";
				// The first row uses periodTop and the last uses periodBottom. With a single row,
				// only periodTop applies, because the row == 0 test comes first.
				if (row == 0) {
					cssClass = "periodTop";
				} else if (row == numRows-1) {
					cssClass = "periodBottom";
				}

            out.write("      \r\n      ");
            out.write("<TD id=\"timelineColumns");
            out.print(row);
            out.write("\" class=\"setOfPeriods\" align=\"center\" height=\"");
            out.print(rowHeight);
            out.write("\">\r\n        ");
            out.write("<TABLE cellspacing=\"0\" align=\"center\" class=\"");
            out.print(cssClass);
            out.write("\" height=\"");
            out.print(rowHeight);
            out.write("\">\r\n");

    			// one table row per period
    			AvailabilityBean.TimelinePeriod[] periods = (AvailabilityBean.TimelinePeriod[]) allHeights.get(bandId);
    			// This needs the bean to have put an entry for every band shown. A band with no
    			// entry yields null here, and the resulting exception goes to the page exception
    			// handler.
    			for (int i=0; i<periods.length; i++) {

            out.write("\r\n          ");
            out.write("<TR id=\"period");
            out.print(i);
            out.write("\">\r\n            ");
            out.write("<TD class=\"");
            // Each period becomes one stacked cell whose pixel height and CSS class come from the
            // bean. The cell width is the bean's fixed column width.
            out.print(periods[i].getCssClass());
            out.write("\" height=\"");
            out.print(periods[i].getNumPixels());
            out.write("px\" width=\"");
            out.print(availabilityBean.getColumnWidth());
            out.write("px\">");
            out.write("</TD>\r\n          ");
            out.write("</TR>\r\n");

				}

            out.write("\r\n        ");
            out.write("</TABLE>\r\n      ");
            out.write("</TD>\r\n");

			}
		}

		// Moving to timeAfter keeps the row slices contiguous and non-overlapping through the
		// page.
		timeInMillis = timeAfter;

            out.write("\r\n    ");
            out.write("</TR>\r\n");

	}

            out.write("\r\n");
            out.write("</TABLE>\r\n");
            out.write("<BR>   \r\n");
            out.write("<A href=\"");
            // The refresh link uses the bean's argument-free timeline link, unlike the back and
            // forward links, which pass an explicit time.
            out.print(availabilityBean.getTimelineLink());
            out.write("\">Refresh");
            out.write("</A>&nbsp;\r\n");
            out.write("<BR>\r\n");
        } catch (Throwable t) {
            // Output already buffered is discarded, when a buffer exists, so the error page is not
            // mixed with a partial table.
            out = _jspx_out;
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            if (pageContext != null) pageContext.handlePageException(t);
        } finally {
            // Runs on success and on failure, returning the page context obtained at the start to
            // the factory.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
