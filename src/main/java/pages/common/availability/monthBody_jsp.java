package pages.common.availability;

import ca.syberia.np.tokens.BandId;
import ca.syberia.range.PacketRange;
import ca.syberia.servlet.playback.AvailabilityBean;
import ca.syberia.store.NPStore;
import ca.syberia.util.Log;

import java.beans.Beans;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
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

/**
 * One month of the store as a calendar: a row per week from Sunday, each day coloured by the
 * percent of data that the store holds for it, averaged over the time-series bands. The month is
 * the one holding the session availabilityBean's milliseconds. Days with data link to their day
 * timeline, weeks with data to their week timeline.
 */
public class monthBody_jsp extends HttpJspBase {

  /**
   * Nanoseconds per millisecond: store times are in nanoseconds, calendar times in milliseconds.
   */
  private static final long NS_PER_MS = 1000000L;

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
    JspWriter out = null;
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

    // session-scoped bean, created on first use. The week and day links set its properties
    // through the action servlet, which finds it in the session only once it is there.
    AvailabilityBean availabilityBean = null;
    synchronized (session) {
        availabilityBean = (AvailabilityBean) pageContext.getAttribute("availabilityBean", PageContext.SESSION_SCOPE);
        if (availabilityBean == null) {
            try {
                availabilityBean = (AvailabilityBean) Beans.instantiate(getClass().getClassLoader(),
                        "ca.syberia.servlet.playback.AvailabilityBean");
            } catch (ClassNotFoundException exc) {
                throw new InstantiationException(exc.getMessage());
            } catch (Exception exc) {
                throw new ServletException("Cannot create bean of class ca.syberia.servlet.playback.AvailabilityBean", exc);
            }
            pageContext.setAttribute("availabilityBean", availabilityBean, PageContext.SESSION_SCOPE);
        }
    }

	long millisecondsChoice = availabilityBean.getMilliseconds();

	// The ranges of each time-series band, one collection per band, and the span they cover
	// together in nanoseconds.
	Collection collectionOfRanges = new ArrayList();
	long storeStart = Long.MAX_VALUE;
	long storeEnd = Long.MIN_VALUE;
	try {
		NPStore store = NPStore.instance();
		for (Iterator it = availabilityBean.getAvailableTimeSeriesBands().iterator(); it.hasNext();) {
			BandId band = (BandId) it.next();
			List ranges = store.getAvailableRangesClone(band);
			collectionOfRanges.add(ranges);
			for (Iterator rangeIt = ranges.iterator(); rangeIt.hasNext();) {
				PacketRange range = (PacketRange) rangeIt.next();
				storeStart = Math.min(storeStart, range.getStartTime());
				storeEnd = Math.max(storeEnd, range.getEndTime());
			}
		}
	}
	catch (Exception e) {
		// The calendar is still drawn, with no day holding data.
		Log.error(this, 12, "Could not get a Store", e);
	}

	// The calendar is in GMT, as the timelines are.
	Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
	cal.setTimeInMillis(millisecondsChoice);
	int month = cal.get(Calendar.MONTH);
	int year = cal.get(Calendar.YEAR);
	cal.set(Calendar.DAY_OF_MONTH, 1);
	long monthStart = AvailabilityBean.setToMidnight(cal);
	int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	// The day before the first and the day after the last lie in the months either side.
	long previousMonth = monthStart - AvailabilityBean.MS_PER_DAY;
	long nextMonth = monthStart + daysInMonth * AvailabilityBean.MS_PER_DAY;

      out.write("\r\n");
      JspRuntimeLibrary.include(request, response, "availabilityHeader.jsp?activeTab=Month&milliseconds=" + URLEncoder.encode("" + millisecondsChoice), out, false);
      out.write("\r\n\r\n");
      out.write("<TABLE align=\"center\" width=\"100%\">\r\n  ");
      out.write("<TR id=\"titleRow\">\r\n    ");
      out.write("<TH id=\"goBackward\" align=\"left\">");
      out.write("<A href=\"");
      out.print("availabilityMonth.page?!{availabilityBean.milliseconds}=" + previousMonth);
      out.write("\">");
      out.write("<img src=\"/images/back.png\" alt=\"<\" style=\"border: solid black 1px;\">");
      out.write("</A>");
      out.write("</TH>\r\n    ");
      out.write("<TH id=\"title\" colspan=\"6\" align=\"center\">");
      out.write("<B>");
      out.print(availabilityBean.getMonthName(month));
      out.write(" ");
      out.print(year);
      out.write("</B>");
      out.write("</TH>\r\n    ");
      out.write("<TH id=\"goForward\" align=\"right\">");
      out.write("<A href=\"");
      out.print("availabilityMonth.page?!{availabilityBean.milliseconds}=" + nextMonth);
      out.write("\">");
      out.write("<img src=\"/images/forward.png\" alt=\">\" style=\"border: solid black 1px;\">");
      out.write("</A>");
      out.write("</TH>\r\n  ");
      out.write("</TR>\r\n  ");
      out.write("<TR id=\"dayNames\">\r\n    ");
      out.write("<TD>");
      out.write("</TD>");
      out.write("<TH>S</TH><TH>M</TH><TH>T</TH><TH>W</TH><TH>T</TH><TH>F</TH><TH>S</TH>\r\n  ");
      out.write("</TR>\r\n");

	// The grid starts on the Sunday at or before the first of the month.
	AvailabilityBean.setToPreviousSunday(cal);
	int numWeeks = availabilityBean.getWeeksToShowPerMonth();
	for (int week = 0; week < numWeeks; week++) {
		long weekStart = cal.getTimeInMillis();
		long weekEnd = weekStart + 7 * AvailabilityBean.MS_PER_DAY;
		// A week with any stored data links to its week timeline.
		boolean weekHasData = weekEnd * NS_PER_MS > storeStart && weekStart * NS_PER_MS < storeEnd;

      out.write("  ");
      out.write("<TR id=\"week");
      out.print(week);
      out.write("\">\r\n    ");
      out.write("<TD align=\"center\" valign=\"middle\">");
		if (weekHasData) {
      out.write("<A href=\"");
      out.print(AvailabilityBean.getWeekLink(weekStart));
      out.write("\">");
      out.write("<img src=\"/images/forward.png\" alt=\"Week\" height=\"10\" width=\"10\" style=\"border: solid black 1px;\">");
      out.write("</A>");
		}
      out.write("</TD>\r\n");

		for (int day = 0; day < 7; day++) {
			long dayStart = cal.getTimeInMillis();
			long dayEnd = dayStart + AvailabilityBean.MS_PER_DAY;
			int date = cal.get(Calendar.DAY_OF_MONTH);
			boolean inMonth = cal.get(Calendar.MONTH) == month;
			boolean dayHasData = dayEnd * NS_PER_MS > storeStart && dayStart * NS_PER_MS < storeEnd;

			if (dayHasData) {
				// On the day the store ends the rest of the day has not been recorded yet, so it
				// is measured only up to the end of the data.
				boolean lastDay = dayEnd * NS_PER_MS > storeEnd;
				float percent = availabilityBean.getPercentAvailable(cal, collectionOfRanges, lastDay);

      out.write("    ");
      out.write("<TD id=\"day");
      out.print(dayStart);
      out.write("\" align=\"center\" title=\"");
      out.print((int) percent);
      out.write("%\" style=\"border: solid black 1px; background-color: ");
      out.print(availabilityBean.getColor(percent));
      out.write(";\">");
      out.write("<A href=\"");
      out.print(AvailabilityBean.getDayLink(dayStart));
      out.write("\">");
      out.print(inMonth ? "<B>" + date + "</B>" : "" + date);
      out.write("</A>");
      out.write("</TD>\r\n");

			} else {

      out.write("    ");
      out.write("<TD align=\"center\" style=\"border: solid #999999 1px;\">");
      out.print(inMonth ? "<B>" + date + "</B>" : "" + date);
      out.write("</TD>\r\n");

			}
			cal.setTimeInMillis(dayEnd);
		}

      out.write("  ");
      out.write("</TR>\r\n");

	}

      out.write("</TABLE>\r\n");
      out.write("<BR>\r\n");

	if (storeStart > storeEnd) {

      out.write("No Data in Store");
      out.write("<BR>\r\n");

	}

      out.write("<CENTER>");
      out.write("<B>Percent Data Available</B>");
      out.write("</CENTER>\r\n");
      out.write("<TABLE align=\"center\" width=\"100%\" cellspacing=\"0\">\r\n  ");
      out.write("<TR>");
      out.print(availabilityBean.getColorScale());
      out.write("</TR>\r\n");
      out.write("</TABLE>\r\n");
      out.write("<BR>\r\n");
      out.write("<A href=\"");
      out.print("availabilityMonth.page?!{availabilityBean.milliseconds}=" + millisecondsChoice);
      out.write("\">Refresh");
      out.write("</A>&nbsp;\r\n");
      out.write("<BR>\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
