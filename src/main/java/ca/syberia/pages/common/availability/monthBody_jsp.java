/*
 * Renders an HTML month calendar of data availability for time-series channels, with one table row
 * per week and one colored cell per day. A session-scoped AvailabilityBean is fetched or created
 * under a session lock, then supplies the instrument filter, the availability ranges, the store
 * start and end times and the month position in milliseconds. From that position the code finds
 * the month's last day, then steps back to the Sunday that opens the first week shown. A GMT
 * calendar is advanced one day at a time through the grid, and each day's percentage picks its
 * color and decides whether it gets a link. Back, forward, week, day and refresh links all call
 * the page's gotoPage script with a millisecond value.
 */
package ca.syberia.pages.common.availability;

import ca.syberia.apollo.core.store.availability.AvailabilityBean;
import ca.syberia.web.HtmlUtilities;

import java.util.Calendar;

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

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

public final class monthBody_jsp extends HttpJspBase
    implements JspSourceDependent {


  	/**
  	 * Milliseconds in one day (24 * 60 * 60 * 1000); every day step adds this fixed amount, which
  	 * matches calendar days only because the calendar below uses a zero-offset GMT zone with no
  	 * daylight saving.
  	 */
  	static final long MS_PER_DAY = 86400000;

  
  private static java.util.List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Gets the page context, writer and session, renders the page, hands any failure to the page
   * context, and always releases the context at the end.
   */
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
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // Passing true for the session argument means a session exists, which the lock on the bean
      // below depends on; output goes through an 8192-byte buffer with autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n\r\n");
 			AvailabilityBean availabilityBean = null;
			// Locking the session keeps two concurrent requests from the same session from each
			// creating a bean and overwriting the other; only the first request stores a new bean.
			synchronized (session) {
				availabilityBean = 
					(AvailabilityBean) 
					_jspx_page_context.getAttribute(
						"availabilityBean", PageContext.SESSION_SCOPE);
			    if (availabilityBean == null) {
			      availabilityBean = new AvailabilityBean();
			      _jspx_page_context.setAttribute("availabilityBean", availabilityBean, PageContext.SESSION_SCOPE);
			    }
			}
			
      out.write("\r\n\r\n");
      out.write("\r\n\r\n\r\n");
      // Includes the instruments menu with instrumentList=instruments; the indexOf check picks '&'
      // or '?' as separator, and since this literal has no '?', '?' is used.
      JspRuntimeLibrary.include(request, response,"" + "instrumentsMenu.jsp" + ("instrumentsMenu.jsp".indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("instrumentList", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode("instruments", request.getCharacterEncoding()), out, false);
      out.write("\r\n\r\n\r\n\r\n");
      // A zero-offset GMT calendar makes day boundaries fall on UTC midnight, so adding MS_PER_DAY
      // always lands on the same time of day.
      java.util.Calendar cal = java.util.Calendar.getInstance(new java.util.SimpleTimeZone(0,"GMT"));
      String instrumentFilter = null;
      // pick out any instrument filter
	    String ifilt = availabilityBean.getInstrumentFilter();
	    // Null, empty, the literal text "null" and "all" all mean no filter; in those cases the
	    // bean's stored filter is also cleared so it does not linger in the session.
	    if(ifilt!=null 
		&& ifilt.length()>=1 
		&& !ifilt.equals("null") 
		&& !ifilt.equals("all")){
		instrumentFilter = ifilt;
	    }else{
		//remove session attribute
		availabilityBean.setInstrumentFilter(null);
	    }
	    
      availabilityBean.setCollectionOfRanges( 
			    availabilityBean.getRangesForTimeSeriesChannels(instrumentFilter));
      // This local collection is the one passed to getPercentAvailable for every day cell in the
      // loop below.
      java.util.Collection collectionOfRanges = availabilityBean.getRangesForTimeSeriesChannels(instrumentFilter);
      availabilityBean.setStoreStartMillis(
			    availabilityBean.getStoreStartTimeForTimeSeriesChannels());
      availabilityBean.setStoreEndMillis(
			    availabilityBean.getStoreEndTimeForTimeSeriesChannels());
      long firstMilliseconds;
      long finalMilliseconds;
      // take end of store time and calculate last day milli.
      long storeEndTime = availabilityBean.getStoreEndTimeForTimeSeriesChannels();
      cal.setTimeInMillis(storeEndTime);
      long ms = availabilityBean.getMillisSinceMidnight(cal);
      // Subtracting the bean's millis-since-midnight value from the store end time gives the start
      // of the store's last day; for example an end of 2 days plus 5 hours gives 2 days.
      long lastDayInStoreTime = cal.getTimeInMillis() - ms;
      int lastDayOfYearInStore = cal.get(java.util.Calendar.DAY_OF_YEAR);
      cal.setTimeInMillis(availabilityBean.getStoreStartTimeForTimeSeriesChannels());
      ms = availabilityBean.getMillisSinceMidnight(cal);
      // One day is added, so this is the start of the day after the store's first day; the partly
      // covered first day is recognised instead by its day-of-year below.
      long firstDayInStoreTime = cal.getTimeInMillis() - ms + MS_PER_DAY;
      int firstDayOfYearInStore = cal.get(java.util.Calendar.DAY_OF_YEAR);
	
      cal.setTimeInMillis(storeEndTime);
      
      finalMilliseconds= availabilityBean.getMilliseconds();
      int finalDayOfMonth;
      firstMilliseconds = availabilityBean.getStoreStartTimeMillis();
      cal.setTimeInMillis(finalMilliseconds);
      finalDayOfMonth = cal.get(java.util.Calendar.DAY_OF_MONTH);
      //do a check that finalDayOfMonth is last day of month
      if(finalDayOfMonth!=cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)){
		// Moves forward to the last day of the month at the same time of day; for example day 10
		// of a 30-day month adds 20 days and lands on day 30.
		int daysTilEndOfMonth = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) - 
				cal.get(java.util.Calendar.DAY_OF_MONTH);
		finalMilliseconds = finalMilliseconds + daysTilEndOfMonth * MS_PER_DAY;
      }
      cal.setTimeInMillis(finalMilliseconds);
      int finalYear = cal.get(java.util.Calendar.YEAR);
      int finalMonth = cal.get(java.util.Calendar.MONTH);
      finalDayOfMonth = cal.get(java.util.Calendar.DAY_OF_MONTH);
      int finalWeekOfYear = cal.get(java.util.Calendar.WEEK_OF_YEAR);
      int finalWeekOfMonth = cal.get(java.util.Calendar.WEEK_OF_MONTH);
      
      //if aligned to midnight, set finalMilliseconds to midnight
      if(availabilityBean.isAlignToMidnight()){
		// When the bean asks for midnight alignment, the final time becomes whatever setToMidnight
		// returns for the calendar.
		finalMilliseconds = availabilityBean.setToMidnight(cal);
      }
      
      
      int numOfWeeksToShow = availabilityBean.getWeeksToShowPerMonth(cal);
      

      // go forward to the Saturday ending the final week, then back up
      // to the first day shown
      int daysInLastWeekPastMonthEnd = 0;
      // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so 7 minus it counts the days to the
      // Saturday; a month ending on a Wednesday (4) needs 3 more days.
      if(cal.get(java.util.Calendar.DAY_OF_WEEK)!=java.util.Calendar.SATURDAY){
	  daysInLastWeekPastMonthEnd = 7 - 
	      cal.get(java.util.Calendar.DAY_OF_WEEK);
      }
      // From the Saturday that closes the final week, going back 7 * weeks - 1 days reaches the
      // Sunday that opens the grid; with 5 weeks that is 34 days back, giving 35 cells.
      firstMilliseconds = finalMilliseconds + 
	  daysInLastWeekPastMonthEnd * MS_PER_DAY -
	  MS_PER_DAY * (7*numOfWeeksToShow - 1);
      cal.setTimeInMillis(firstMilliseconds);
      int firstYear = cal.get(java.util.Calendar.YEAR);
      int firstMonth = cal.get(java.util.Calendar.MONTH);
      int firstDayOfMonth = cal.get(java.util.Calendar.DAY_OF_MONTH);
      int firstWeekOfYear = cal.get(java.util.Calendar.WEEK_OF_YEAR);
      if(availabilityBean.isAlignToMidnight()){
	  firstMilliseconds = availabilityBean.setToMidnight(cal);
      }
      String borderStyle = "";
      // The thick borders trace the boundary between two months inside the week where a new month
      // begins: a bottom border before day one, left and top on day one, and top after it.
      String borderStyleBeforeDayOne = "border-bottom: solid black thick;";
      String borderStyleDayOne = "border-left: solid black thick; border-top: solid black thick;";
      String borderStyleAfterDayOne = "border-top: solid black thick;";
      boolean firstWeekOfMonthFound = false;
      boolean firstDayOfMonthFound = false;
      // Starts at the first shown day's day-of-month so the first week's boundary test works
      // before any cell is drawn.
      int date = cal.get(java.util.Calendar.DAY_OF_MONTH);
      availabilityBean.setWasDayTab(false);  // month has not come from day
      
      // Keeps the request URI up to and including its last slash, escaped for a javascript href;
      // for example "/a/b/page" becomes "/a/b/".
      String availabilityMonthPageRoot = HtmlUtilities.jsStringInHref(request.getRequestURI().substring(
      		0, request.getRequestURI().lastIndexOf("/")+1));
      

      out.write("\r\n\r\n\r\n");
      // Includes the header with the Month tab active and the store end time as its milliseconds
      // value.
      JspRuntimeLibrary.include(request, response,"" + "availabilityHeader.jsp" + ("availabilityHeader.jsp".indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("activeTab", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode("Month", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("milliseconds", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(storeEndTime), request.getCharacterEncoding()), out, false);
      out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n<DIV align=\"center\">\r\n<table class=\"calendar\" style=\"width: 100%;\">\r\n\t<tr class=\"calendar\">\r\n\t\t<th class=\"blank\" style=\"width: 20%;\" valign=\"middle\" align=\"center\">\r\n\t\t");

		// back arrow is a link only if the first day shown is not before store start time
	    long savedTime = cal.getTimeInMillis();
	    cal.setTimeInMillis(finalMilliseconds);
	    // The back arrow is a plain image when the grid already starts before the store's first
	    // time.
	    if(firstMilliseconds <
			availabilityBean.getStoreStartTimeForTimeSeriesChannels()){

			
      out.write("\r\n\t\t   \t\t\t<img src=\"/images/back.png\" alt=\"<\"  height=\"20\" width=\"20\"\r\n\t\t\t\t\t\tstyle=\"border: solid black 1px;\">\r\n\t\t");
 	} else {
			// The back target goes back from the month's last day by the month's maximum week
			// count times 7 days; from 31 March with 5 weeks that is 35 days back, 24 February,
			// which the next request moves to the end of February.
			String moveBackALink = availabilityMonthPageRoot +
					"availabilityMonth.page?!{availabilityBean.milliseconds}=" +
					(finalMilliseconds - 
							cal.getActualMaximum(Calendar.WEEK_OF_MONTH) * 7 * MS_PER_DAY);
			
      out.write("\r\n          <a href=\"javascript:gotoPage('");
      out.print(moveBackALink);
      out.write("')\" >\r\n\t\t\t    \t\t\t<img src=\"/images/back.png\" alt=\"<\"  height=\"20\" width=\"20\"\r\n\t\t\t\t\t\t\t\tstyle=\"border: solid black 1px;\">\r\n\t\t\t\t\t</a>\r\n\t\t");
			
	} 
	
      out.write("\r\n\t\t</th>\r\n\t\t<th class=\"calheader\" style=\"width: 60%; padding: 1px;\"\r\n\t\t\tvalign=\"middle\" align=\"center\">");
      // Shows the first three letters of the month name, so getMonthName must return at least
      // three characters.
      out.print(availabilityBean.getMonthName(finalMonth).substring(0,3));
      out.write("\r\n\t\t");
      out.print(finalYear);
      out.write("</th>\r\n\t\t<th class=\"blank\" style=\"width: 20%;\" valign=\"middle\" align=\"center\">\r\n\t\t");
	    
	    // go ahead one month
	    cal.setTimeInMillis(finalMilliseconds + MS_PER_DAY);
	    // The calendar now sits on the first day of the next month; if that is past the store end,
	    // the forward arrow is a plain image.
	    if(cal.getTimeInMillis() > availabilityBean.getStoreEndTimeForTimeSeriesChannels()){

      out.write("\r\n\t\t\t\t<img\r\n\t\t\t\t\tsrc=\"/images/forward.png\" alt=\">\" height=\"20\" width=\"20\"\r\n\t\t\t\t\tstyle=\"border: solid black 1px;\">\r\n\t\t");
 	}else{

      out.write("\r\n\r\n\t\t\t<a\r\n\t\t\t\thref=\"javascript:gotoPage('availabilityMonth.page?!{availabilityBean.milliseconds}=");
      // Adding the next month's length to this month's last day lands on the next month's last
      // day; from 31 January with a 28-day February that gives 28 February.
      out.print(finalMilliseconds + cal.getActualMaximum(Calendar.DAY_OF_MONTH) * MS_PER_DAY);
      out.write("')\"><img\r\n\t\t\t\t\tsrc=\"/images/forward.png\" alt=\">\" height=\"20\" width=\"20\"\r\n\t\t\t\t\tstyle=\"border: solid black 1px;\">\r\n\t\t\t</a>\r\n\t\t");

			}
			
			cal.setTimeInMillis(savedTime);
			
      out.write("\r\n\t </th>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td colspan=\"3\" class=\"blank\" align=\"center\"\r\n\t\t\tstyle=\"text-align: center;\">\r\n\t\t<table class=\"calendar\" cellspacing=\"0\" align=\"center\"\r\n\t\t\tstyle=\"width: 100%;\">\r\n\t\t\t<tr class=\"calendar\">\r\n\t\t\t\t<td class=\"blank\"></td>\r\n\t\t\t\t<td class=\"calheader\">S</td>\r\n\t\t\t\t<td class=\"calheader\">M</td>\r\n\t\t\t\t<td class=\"calheader\">T</td>\r\n\t\t\t\t<td class=\"calheader\">W</td>\r\n\t\t\t\t<td class=\"calheader\">T</td>\r\n\t\t\t\t<td class=\"calheader\">F</td>\r\n\t\t\t\t<td class=\"calheader\">S</td>\r\n\t\t\t</tr>\r\n\r\n");

	boolean makeLink = false;	
	boolean makeWeekLink = false;
	boolean isLastDayInStore = false;
	boolean isFirstDayInStore = false;
	boolean isOutsideStore = false;
	float percentAvailable; 
	// Each pass draws one week row; the inner loop leaves the calendar on the following Sunday.
	for(int weekOfMonth=0;weekOfMonth<numOfWeeksToShow;weekOfMonth++){
		// A week starting in the last seven days of a month holds the next month's day one, so
		// that row gets the boundary borders.
		if(cal.getActualMaximum(Calendar.DAY_OF_MONTH) - date <7 ){
			firstWeekOfMonthFound = true;
		}
		
		makeWeekLink = availabilityBean.makeWeekLink(cal, firstDayInStoreTime,
				lastDayInStoreTime);
		

      out.write("\r\n\t\t\t<tr class=\"calendar\" id=\"week_");
      // Row ids use the week-of-year of the row's Sunday.
      out.print(cal.get(Calendar.WEEK_OF_YEAR));
      out.write("\">\r\n\t\t\t\t");
 

      out.write("\r\n\t\t\t\t<td class=\"blank\" valign=\"middle\" align=\"center\">\r\n\t\t\t\t");

				if(makeWeekLink){
					String weekALink = availabilityMonthPageRoot +
					AvailabilityBean.getWeekLink(cal.getTimeInMillis());
	
		
      out.write("\r\n\t\t\t\t\t<a\r\n\t\t\t\t\t\thref=\"javascript:gotoPage('");
      out.print(weekALink);
      out.write("')\">\r\n\t\t\t\t\t\t<img src=\"/images/forward_small.png\" alt=\">\" height=\"10\" width=\"10\"\r\n\t\t\t\t\t\t\t\tstyle=\"border: solid black 1px;\">\r\n\t\t\t\t\t</a>\r\n\t\t\t\t");

				} else {

		
      out.write("\r\n\t\t\t\t\t<img src=\"/images/forward_small.png\" alt=\">\" height=\"10\" width=\"10\"\r\n\t\t\t\t\t\t\t\tstyle=\"border: solid black 1px;\">\r\n\r\n\t\t\t\t");

				}

      out.write("\r\n\t\t\t\t</td>\r\n");


		for(int i=0;i<7;i++){
			//make this sensitive to a store boundary
			date = cal.get(Calendar.DAY_OF_MONTH);

			
			isOutsideStore = false;
			isLastDayInStore = false;
			isFirstDayInStore = false;
			// Days strictly between the two store day marks count as full days. Otherwise the
			// store's first or last day, matched by day-of-year, is flagged as partial, and any
			// other day is outside the store if it falls before the first mark or at or after the
			// last. A day exactly at firstDayInStoreTime matches neither test, so it is treated as
			// a full day.
			if(cal.getTimeInMillis() >= lastDayInStoreTime ||
					cal.getTimeInMillis() <= firstDayInStoreTime){
				if(cal.get(Calendar.DAY_OF_YEAR)==firstDayOfYearInStore){
					isFirstDayInStore = true;
				}else if(cal.get(Calendar.DAY_OF_YEAR)==lastDayOfYearInStore){
					isLastDayInStore = true;
				}else{
					// leave percentAvailable at 0
					if(cal.getTimeInMillis() < firstDayInStoreTime ||
							cal.getTimeInMillis() >= lastDayInStoreTime){	
						isOutsideStore = true;
					}
				}
			}else{
				isLastDayInStore = false;
				isFirstDayInStore = false;
			}

			
			// Days outside the store keep 0 percent and are drawn without a background color.
			percentAvailable = 0;		
			if(! isOutsideStore){
			  percentAvailable=
			    availabilityBean.getPercentAvailable(cal, 
							       collectionOfRanges, isLastDayInStore, isFirstDayInStore);

			}
			
			makeLink = false;
// 			FIXME: this here will not allow greyed out days
//			to have links
			if(!isOutsideStore &&
					percentAvailable < AvailabilityBean.PERCENTS[0] &&
					percentAvailable> AvailabilityBean.PERCENTS[
					       AvailabilityBean.PERCENTS.length - 1]){
				makeLink = true;
			}
			// Day one of a month takes the left and top border and marks the rest of that week's
			// cells for a top border.
			if(date==cal.getActualMinimum(Calendar.DAY_OF_MONTH)){
				firstDayOfMonthFound = true;
				borderStyle = borderStyleDayOne;
				// Cells inside the store get the background color for their percentage; cells
				// outside get only the border style.
				if(!isOutsideStore){
		
      out.write("\r\n\t\t\t\t<td class=\"calendar\"\r\n\t\t\t\t\tstyle=\"background: ");
      out.print(availabilityBean.getColor(percentAvailable));
      out.write(';');
      out.write(' ');
      out.print(borderStyle);
      out.write("\">\r\n\t\t\t\t");
   					
				}else{
				

      out.write("\r\n\t\t\t\t<td class=\"calendar\" style=\"");
      out.print(borderStyle);
      out.write("\">\r\n\t\t\t  ");

				}
				

				
			}else{
					// Cells other than day one get a border only in the boundary week: a top
					// border after day one, and a bottom border before it.
					borderStyle = "";
					if(firstWeekOfMonthFound){
						if(firstDayOfMonthFound){
							borderStyle = borderStyleAfterDayOne;
						}else{
							borderStyle = borderStyleBeforeDayOne;
						}
					}
					if(!isOutsideStore){
					
      out.write("\r\n\t\t\t\t<td class=\"calendar\"\r\n\t\t\t\t\tstyle=\"background: ");
      out.print(availabilityBean.getColor(percentAvailable));
      out.write(';');
      out.write(' ');
      out.print(borderStyle);
      out.write("\">\r\n");

					}else{
						
      out.write("\r\n\t\t\t\t<td class=\"calendar\" style=\"");
      out.print(borderStyle);
      out.write('"');
      out.write('>');

					}
			}

				
				
					if(makeLink){
						String dayALink = availabilityMonthPageRoot +
						AvailabilityBean.getDayLink(cal.getTimeInMillis());
					
      out.write("\r\n            <a id=\"day_");
      out.print(date);
      out.write("\"\r\n\t\t\t\t\thref=\"javascript:gotoPage('");
      out.print(dayALink);
      out.write("')\">");
      out.print(date);
      out.write("</a>\r\n");
					} else {
					
      out.write(" \t\t\t\t");
      out.print(date);
      out.write("\r\n");
					} 

      out.write("\r\n\t\t\t\t</td>\r\n\t\t\t\t");
 						
			// Moving forward exactly one day is safe because the GMT calendar has no daylight
			// shifts.
			cal.setTimeInMillis(cal.getTimeInMillis() + MS_PER_DAY);
		}

		// The boundary flags start each new week cleared, so the borders appear only in the week
		// that holds day one.
		firstWeekOfMonthFound = false;
		firstDayOfMonthFound = false;

      out.write("\r\n\t\t\t</tr>\r\n\t\t\t");

			}

      out.write("\r\n\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n\r\n");
      out.write("\r\n<table style=\"border: none;\" cellspacing=\"0px\" align=\"center\"\r\n\twidth=\"100%\">\r\n\t<tr style=\"border: none; padding-bottom: 5px;\">\r\n\t\t<td style=\"text-align: center;\"><b>Percent Data Available</b></td>\r\n\t</tr>\r\n\t<tr style=\"border: none;\">\r\n\t\t<td style=\"border: none;\" align=\"center\">\r\n\t\t<table class=\"calendar\" cellspacing=\"0px\"\r\n\t\t\tstyle=\"border: black solid 1px;\" width=\"100%\">\r\n\t\t\t<tr style=\"border: none; padding: 0px; margin: 0px;\">\r\n\t\t\t\t");
      // The bean supplies the legend cells that link colors to percentage bands.
      out.print(availabilityBean.getColorScale());
      out.write("\r\n\t\t\t</tr>\r\n\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n</DIV>\r\n<br>\r\n\r\n");
 // The refresh link asks for the same month again using its last day.
 String refreshLink = availabilityMonthPageRoot+
			"availabilityMonth.page?!{availabilityBean.milliseconds}=" + 
			finalMilliseconds;

      out.write("\r\n<a\r\n\thref=\"javascript:gotoPage('");
      out.print(refreshLink);
      out.write("')\">Refresh</a>\r\n&nbsp;\r\n<br>\r\n\r\n");
    } catch (Throwable t) {
      // SkipPageException ends the page with no error handling; any other failure discards
      // buffered output and passes the error to the page context.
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
