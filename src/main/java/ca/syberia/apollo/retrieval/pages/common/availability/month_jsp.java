/*
 * Draws a month calendar of data availability for the session's AvailabilityBean. It sets the
 * bean's store start and end from the time-series channel bounds, moves the selected time to the
 * last day of its month, then backs up to the Sunday that starts a grid of whole weeks ending on
 * the Saturday of that last week. Each row gets a week-number cell, linked when the bean allows,
 * and seven day cells colored by percent available, with day links only for partly covered days.
 * Previous and next links are disabled beyond the store's bounds, and a color legend and a Refresh
 * link follow.
 */
package ca.syberia.apollo.retrieval.pages.common.availability;

import ca.syberia.apollo.retrieval.store.availability.AvailabilityBean;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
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

public final
class month_jsp 
    extends HttpJspBase
    implements JspSourceDependent {

  private static List dependants;

  public Object
  getDependants() {
    return dependants;
  }

  public void
  _jspService(
        HttpServletRequest 	request , 
        HttpServletResponse 	response)
      throws 	IOException	, 
      				ServletException 		{

    JspFactory 	_jspxFactory 	= 	null;
    PageContext 	pageContext 	= 	null;
    HttpSession 	session 	= 	null;
    JspWriter 	out 		= 	null;
    JspWriter 	_jspx_out 	= 	null;
    PageContext 	_jspx_page_context = 	null;

    try {

      _jspxFactory 			= 	JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      pageContext 	= 	
        _jspxFactory.getPageContext(this, request, response,
                      null, true, 8192, true);
      _jspx_page_context 		= 	pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session 				= 	pageContext.getSession();
      out 				= 	pageContext.getOut();
      _jspx_out 			= 	out;


      out.write("\r\n\r\n\r\n");
      //  jsp:useBean
      AvailabilityBean availabilityBean = null;
      // Session-locked get-or-create, sharing one bean per session with the other availability
      // pages.
      synchronized (session) {

        availabilityBean 	= 	
          (AvailabilityBean) 
            _jspx_page_context.getAttribute("availabilityBean", PageContext.SESSION_SCOPE);
        if (availabilityBean == null){

          availabilityBean 	= 	new AvailabilityBean();
          _jspx_page_context.setAttribute("availabilityBean", 
                                          availabilityBean, 
                                          PageContext.SESSION_SCOPE);
        }

      }
      out.write(" \r\n\r\n");


      // A zero-offset zone has no daylight saving shifts, so every day is exactly 86400000 ms and
      // adding that amount always lands on the same time of the next day.
      Calendar cal = 	Calendar.getInstance (new SimpleTimeZone(0, "GMT"));


      // The bean's store range is reset from the time-series channel bounds on every render,
      // before any of the bounds are read below.
      availabilityBean.setStoreStartMillis(availabilityBean.getStoreStartTimeForTimeSeriesChannels());
      availabilityBean.setStoreEndMillis(availabilityBean.getStoreEndTimeForTimeSeriesChannels());


      long firstDayInStoreTime 	= 	0;
      long lastDayInStoreTime 	= 	0;
      int  lastDayOfYearInStore 	= 	0;
      int  firstDayOfYearInStore 	= 	0;

      long millisSinceMidnight 	= 	0;
      long storeEndTime 		= 	availabilityBean.getStoreEndTimeForTimeSeriesChannels();



      cal.setTimeInMillis(storeEndTime);
      millisSinceMidnight 	= 	AvailabilityBean.getMillisSinceMidnight(cal);
      // The end time minus getMillisSinceMidnight(cal) gives the lower bound of the store's last
      // day; cells at or after it are never treated as interior days.
      lastDayInStoreTime 	= 	cal.getTimeInMillis() - millisSinceMidnight;
      lastDayOfYearInStore 	= 	cal.get(Calendar.DAY_OF_YEAR);


      cal.setTimeInMillis(availabilityBean.getStoreStartTimeForTimeSeriesChannels());
      millisSinceMidnight 	= 	AvailabilityBean.getMillisSinceMidnight(cal);
      // One day is added, so this is the start of the day after the store's first day; cells
      // strictly between this and lastDayInStoreTime count as fully inside the store.
      firstDayInStoreTime 	= 	cal.getTimeInMillis() - millisSinceMidnight + 86400000L;
      firstDayOfYearInStore 	= 	cal.get(Calendar.DAY_OF_YEAR);


      long milliseconds 	= 	0;
      int  year 		= 	0;
      int  month 		= 	0;

      cal.setTimeInMillis(storeEndTime);
      milliseconds = availabilityBean.getMilliseconds();
      cal.setTimeInMillis(milliseconds);


      // if milliseconds is not at the end of month, find end of month.
      if (cal.get(Calendar.DAY_OF_MONTH) != cal.getActualMaximum(Calendar.DAY_OF_MONTH))
      {
        int daysTilMonthEnd 	= 
          cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 
          cal.get(Calendar.DAY_OF_MONTH);

        milliseconds 		+= 	daysTilMonthEnd * 86400000L;
      }


      cal.setTimeInMillis(milliseconds);
      year 		= 	cal.get(Calendar.YEAR);
      month 		= 	cal.get(Calendar.MONTH);


      // When alignment is on, the month-end time is replaced by the value setToMidnight returns
      // for the calendar.
      if (availabilityBean.isAlignToMidnight())
        milliseconds 		= 	AvailabilityBean.setToMidnight(cal);


      long firstMilliseconds 	= 	0;
      int  numOfWeeksToShow 	= 	
        availabilityBean.getWeeksToShowPerMonth(cal);

      int  daysTilMonthEnd 	= 	0;

      // Calendar numbers Sunday as 1 and Saturday as 7, so a Wednesday month end gives 7 - 4 = 3
      // days to the Saturday closing its week; a Saturday month end leaves 0.
      if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)
        daysTilMonthEnd = 	Calendar.SATURDAY -  cal.get(Calendar.DAY_OF_WEEK);


      // From that Saturday, (weeks * 7 - 1) days back reaches the Sunday that opens the grid; for
      // example, 5 weeks goes back 34 days, so the grid holds 35 days ending on that Saturday.
      firstMilliseconds 	= 	milliseconds + 
              (daysTilMonthEnd * 
               86400000L ) - 
              ((numOfWeeksToShow * 7 - 1) * 86400000L);



      cal.setTimeInMillis(firstMilliseconds);


      if (availabilityBean.isAlignToMidnight())
        firstMilliseconds		= 	AvailabilityBean.setToMidnight(cal);


      // Borders outline the first of the month: cells before day one in its row get a bottom
      // border, day one gets left and top borders, and later cells in that row get a top border.
      String borderStyleBeforeDayOne = "border-bottom: thin solid black;";
      String borderStyleDayOne = "border-left: thin solid black; border-top: thin solid black;";
      String borderStyleAfterDayOne = "border-top: thin solid black;";
      String borderStyle = "";

      boolean firstWeekOfMonthFound = false;
      boolean firstDayOfMonthFound = false;
      // Holds the day of month used to detect the row that contains the first of the month; inside
      // the loop it ends each row holding the row's Saturday.
      int  date = cal.get(Calendar.DAY_OF_MONTH);

      String contextPath = request.getContextPath();

      String url;


      out.write("\r\n\r\n<DIV align=\"center\">\r\n<table class=\"availabilityCalendar\" style=\"width: 100%;\">\r\n  <tr>\r\n    <th></th>\r\n    <th class=\"availabilityNav\">\r\n");
      
      // The grid's first Sunday is saved because the navigation code below moves the calendar; it
      // is restored before the rows are drawn.
      long startTime = cal.getTimeInMillis(); 
        
      cal.setTimeInMillis(milliseconds);
      // The previous link is disabled when the grid's first day is before the store's start.
      if (firstMilliseconds < availabilityBean.getStoreStartTimeForTimeSeriesChannels()) 
      {

        out.write("\r\n      <span class=\"nav_inactive\">&lt;&lt;</span>\r\n");

      }
      else {

        // With the calendar at the month end, subtracting that month's length steps back into the
        // previous month; for example, March 31 minus 31 days is February 28 in a non-leap year.
        url = contextPath + AvailabilityBean.getMonthLink(milliseconds - (cal.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L));

        out.write("\r\n      <a href=\"javascript:gotoPage('");
        out.print( url );
        out.write("')\" class=\"nav_active\">&lt;&lt;</a>\r\n");

      }

      out.write("\r\n    </th>\r\n    <th class=\"availabilityTitle\" colspan=\"5\">");
      // Calendar.MONTH is zero-based and is passed unchanged; the first three letters of the name
      // form the title, followed by the year.
      out.print( availabilityBean.getMonthName(month).substring(0,3));
      out.write(' ');
      out.print( year );
      out.write("</th>\r\n    <th class=\"availabilityNav\">\r\n");


      // The day after the month end lies in the next month, so its length is used; for example,
      // March 31 plus April's 30 days gives April 30, and the link is disabled when that next day
      // is past the store's end.
      cal.setTimeInMillis(milliseconds + 86400000L);
      if (cal.getTimeInMillis() > availabilityBean.getStoreEndTimeForTimeSeriesChannels())	
      {

        out.write("\r\n      <span class=\"nav_inactive\">&gt;&gt;</span>\r\n");

      }
      else {      


        url = contextPath + AvailabilityBean.getMonthLink(milliseconds + (cal.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L));

        out.write("\r\n      <a href=\"javascript:gotoPage('");
        out.print( url );
        out.write("')\" class=\"nav_active\">&gt;&gt;</a>\r\n");

      }

      cal.setTimeInMillis(startTime);

      out.write("\r\n    </th>\r\n  </tr>\r\n  <tr>\r\n    <th class=\"availabilityDayTitle\">Wk</th>\r\n    <th class=\"availabilityDayTitle\">S</th>\r\n    <th class=\"availabilityDayTitle\">M</th>\r\n    <th class=\"availabilityDayTitle\">T</th>\r\n    <th class=\"availabilityDayTitle\">W</th>\r\n    <th class=\"availabilityDayTitle\">T</th>\r\n    <th class=\"availabilityDayTitle\">F</th>\r\n    <th class=\"availabilityDayTitle\">S</th>\r\n  </tr>\r\n");


      boolean isLastDayInStore = false;
      boolean isFirstDayInStore = false;
      boolean isOutsideStore = false;


      for (int i = 0; i < numOfWeeksToShow; i++)
      {        
        // Flags the row as the one that crosses into a new month: if the previous Saturday was the
        // 25th of a 30-day month, 30 - 25 = 5 is below 7 and the row runs 26 to 30 and then 1 and
        // 2.
        if ((cal.getActualMaximum(Calendar.DAY_OF_MONTH) - date) < 7)
        {
          firstWeekOfMonthFound = true;
        }


        // The calendar sits on the row's Sunday here, so the week link and week number both come
        // from that day.
        boolean weekLink = availabilityBean.makeWeekLink(cal, firstDayInStoreTime, lastDayInStoreTime);


        out.write("\r\n    <tr>\r\n      <td class=\"availabilityWeek\" valign=\"middle\" align=\"center\">\r\n");


        if (weekLink) 
        {
          url = contextPath + AvailabilityBean.getWeekLink(cal.getTimeInMillis());


          out.write("\r\n          <a href=\"javascript:gotoPage('");
          out.print( url );
          out.write("')\">");
          out.print(cal.get(Calendar.WEEK_OF_YEAR));
          out.write("</a>\r\n");


        }
        else {
          out.write("\r\n          ");
          out.print(cal.get(Calendar.WEEK_OF_YEAR));
          out.write("\r\n");
        }


        out.write("\r\n      </td>\r\n");


        for (int j=0; j<7; j++)
        {          
          date = cal.get(Calendar.DAY_OF_MONTH);
          boolean makeLink = false;
          isOutsideStore = false;
          isLastDayInStore = false;
          isFirstDayInStore = false;


          int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);


          // Days strictly inside the store's full-day range need no edge handling; any other day
          // is checked against the first and last store days by day of year.
          if ((cal.getTimeInMillis() < lastDayInStoreTime) &&
              (cal.getTimeInMillis() > firstDayInStoreTime))
          {
            // reset each flag
            isLastDayInStore = false;
            isFirstDayInStore = false;
          }
          else {

            if (dayOfYear == firstDayOfYearInStore)
            {
              isFirstDayInStore = true;
            }		
            else if (dayOfYear == lastDayOfYearInStore)
            {
              isLastDayInStore = true;
            }
            else {

              // A cell exactly at firstDayInStoreTime matches none of these tests and keeps all
              // flags false, so it is handled like an interior day.
              if ((cal.getTimeInMillis() < firstDayInStoreTime) ||
                  (cal.getTimeInMillis() >= lastDayInStoreTime))
              {
                isOutsideStore = true;
              }
            }
          }
          // Days outside the store stay at 0 percent and never call getPercentAvailable.
          float percentAvailable = 0;
          if (!isOutsideStore)
          {
            percentAvailable = availabilityBean.getPercentAvailable(cal, isLastDayInStore, isFirstDayInStore);
          }		


          // Only partly covered days get a link: 40 percent links, 100 percent links only on the
          // store's first or last day, and 0 percent or outside days never link.
          makeLink = ((!isOutsideStore) && 
              ((percentAvailable < 100) || isFirstDayInStore || isLastDayInStore)) 
              &&
              (percentAvailable > 0);



          // Day one uses its own border whether or not it has data; only days inside the store get
          // a background color.
          if (date == cal.getActualMinimum(Calendar.DAY_OF_MONTH))
          {

            firstDayOfMonthFound = true;

            if (!isOutsideStore)
            {
              out.write("\r\n          <td class=\"availabilityDay\" style=\"background: ");
              out.print( availabilityBean.getColor(percentAvailable));
              out.write(';');
              out.write(' ');
              out.print( borderStyleDayOne );
              out.write("\">\r\n");
            }
            else {
              out.write("\r\n          <td class=\"availabilityDay\" style=\"");
              out.print( borderStyleDayOne );
              out.write("\">\r\n");

            }

          }
          else {


            // Outside the month-crossing row no border is drawn; inside it, cells before day one
            // get the bottom border and those after get the top border.
            borderStyle = firstWeekOfMonthFound?
                firstDayOfMonthFound? borderStyleAfterDayOne: borderStyleBeforeDayOne:
                  "";

            if (!isOutsideStore)
            {
              out.write("        <td class=\"availabilityDay\" style=\"background: ");
              out.print( availabilityBean.getColor(percentAvailable));
              out.write(';');
              out.write(' ');
              out.print( borderStyle );
              out.write("\">\r\n");
            }

            else {
              out.write("        <td class=\"availabilityDay\" style=\"");
              out.print( borderStyle );
              out.write("\">");

            }

          }


          if (makeLink) {

            url = contextPath + AvailabilityBean.getDayLink(cal.getTimeInMillis());

            out.write("\r\n            <a href=\"javascript:gotoPage('");
            out.print( url );
            out.write("')\">");
            out.print(date);
            out.write("</a>\r\n");


          }
          else {
            out.write("          ");
            out.print(date);
            out.write("\r\n");
          }


          out.write("\r\n        </td>\r\n        ");


          //  increment to next day
          cal.setTimeInMillis(cal.getTimeInMillis() + 86400000L);

        }


        //  Reset flags
        firstWeekOfMonthFound = false;
        // Both flags apply to one row only, so they are cleared before the next row is checked.
        firstDayOfMonthFound = false;


        out.write("\r\n      </tr>\r\n");

      }


      out.write("\r\n</table>\r\n\r\n");

      out.write("\r\n<table class=\"grid\">\r\n  <tr>\r\n    <td style=\"text-align: center;padding: 4px 0px 1px 0px;\"><b>Percent Data Available</b></td>\r\n  </tr>\r\n  <tr>\r\n    <td>\r\n      <table class=\"grid\">\r\n        <tr>\r\n          ");
      // The bean supplies the color scale cells, and the N/A cell matches day cells drawn without
      // a background color.
      out.print( availabilityBean.getColorScale() );
      out.write("\r\n          <td class=\"availabilityScale\" style=\"background: white;\">N/A</td>\r\n        </tr>\r\n      </table>\r\n    </td>\r\n  </tr>\r\n</table>\r\n</DIV>\r\n\r\n<br>\r\n\r\n");


      // Refresh requests the same month again from the month-end time.
      url = contextPath + AvailabilityBean.getMonthLink(milliseconds);

      out.write("\r\n<a href=\"javascript:gotoPage('");
      out.print( url );
      out.write("')\">Refresh</a>\r\n&nbsp;\r\n<br>\r\n\r\n");



    } catch (Throwable t) {
      // A SkipPageException ends the page on purpose and is not reported.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Clearing the buffer keeps half-drawn calendar markup out of the error output.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } 

    finally {
      // The page context is returned to the factory whether rendering succeeded or failed.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
