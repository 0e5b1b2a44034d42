/*
 * parseTime turns the three millisecond parameters into times, with safe fallbacks. A GMT Calendar
 * then gives the year range and, set last to the selected time, every pre-selected field.
 * writeNumberOptions writes the year and day options, and a loop over MONTHS writes the month
 * options. A missing oldest or newest time falls back to the current time, and a missing selected
 * time falls back to the oldest, so the page still renders when a request carries none of the
 * parameters.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.util.DateFormats;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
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

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Start time fields of the retrieval wizard's time page, in GMT. The parameters "oldestTime",
 * "selectedTime" and "newestTime" are in milliseconds: the years offered run from the oldest to
 * the newest time, and the fields start at the selected time. The fields set the retrievalBean's
 * startYear, startMonth (by name), startDay, startHour, startMinute and startSecond.
 */
public final class dateSelectorPanel_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * The index matches Calendar.MONTH, which counts from 0, so MONTHS[0] is January. The options
   * submit the month name, not its number.
   */
  static final String[] MONTHS = { "January", "February", "March", "April", "May", "June", "July",
    "August", "September", "October", "November", "December" };

  /**
   * Reads a time parameter in milliseconds; a missing, non-numeric or negative one gives the
   * fallback.
   */
  private static long parseTime(String millis, long fallback) {
    // For example, " 1000 " is trimmed and gives 1000, while "abc" and "-5" give the fallback. A
    // number too large for a long also throws NumberFormatException and gives the fallback.
    if (millis == null)
      return fallback;
    try {
      long time = Long.parseLong(millis.trim());
      return time < 0 ? fallback : time;
    }
    catch (NumberFormatException e) {
      return fallback;
    }
  }

  // writes the options from first to last, selecting the one equal to selected
  private static void writeNumberOptions(JspWriter out, int first, int last, int selected) throws IOException {
    // Both bounds are included, so first 2001 and last 2003 give three options. If first is
    // greater than last, nothing is written.
    for (int i = first; i <= last; i++) {
      out.write("    <OPTION value=\"");
      out.print(i);
      out.write('"');
      if (i == selected)
        out.write(" selected");
      out.write('>');
      out.print(i);
      out.write("</OPTION>\r\n");
    }
  }

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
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
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");

  // The clock is read once, so both fallbacks below share the same instant.
  long now = System.currentTimeMillis();
  long oldestTime = parseTime(request.getParameter("oldestTime"), now);
  long newestTime = parseTime(request.getParameter("newestTime"), now);
  // The fallback is oldestTime after its own fallback, so with no parameters at all every time
  // equals now.
  long selectedTime = parseTime(request.getParameter("selectedTime"), oldestTime);

  // A zero-offset zone makes every field below GMT whatever the server's zone is.
  Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
  cal.setTimeInMillis(oldestTime);
  int firstYear = cal.get(Calendar.YEAR);
  cal.setTimeInMillis(newestTime);
  // Math.max keeps the range non-empty. If oldest falls in 2005 and newest in 2003, lastYear is
  // 2005 and a single year is offered.
  int lastYear = Math.max(firstYear, cal.get(Calendar.YEAR));
  // This must be the last setTimeInMillis, because every pre-selected year, month, day and time
  // field below reads the calendar at this instant.
  cal.setTimeInMillis(selectedTime);

      out.write("Data is available from ");
      out.print(DateFormats.getISO8601NoZone().format(oldestTime));
      out.write(" to ");
      out.print(DateFormats.getISO8601NoZone().format(newestTime));
      out.write(" (GMT)<BR>\r\n<TABLE border=\"0\">\r\n  <TR>\r\n    <TD align=\"center\">Year</TD>\r\n    <TD align=\"center\">Month</TD>\r\n    <TD align=\"center\">Day</TD>\r\n    <TD align=\"center\">Time</TD>\r\n  </TR>\r\n  <TR>\r\n    <TD><SELECT name=\"!{retrievalBean.startYear}\">\r\n");
  writeNumberOptions(out, firstYear, lastYear, cal.get(Calendar.YEAR));
      out.write("    </SELECT></TD>\r\n    <TD><SELECT name=\"!{retrievalBean.startMonth}\">\r\n");
  for (int i = 0; i < MONTHS.length; i++) {
      out.write("    <OPTION value=\"");
      out.print(MONTHS[i]);
      out.write('"');
      if (i == cal.get(Calendar.MONTH))
        out.write(" selected");
      out.write('>');
      out.print(MONTHS[i]);
      out.write("</OPTION>\r\n");
  }
      out.write("    </SELECT></TD>\r\n    <TD><SELECT name=\"!{retrievalBean.startDay}\">\r\n");
  // The day list is always 1 to 31, whatever the month.
  writeNumberOptions(out, 1, 31, cal.get(Calendar.DAY_OF_MONTH));
      out.write("    </SELECT></TD>\r\n    <TD><INPUT type=\"text\" name=\"!{retrievalBean.startHour}\" size=\"2\" maxlength=\"2\" value=\"");
      // The hour is printed without padding, so 5 o'clock shows as "5". Values 0 to 23 fit the
      // two-character limit, as do the minute and second.
      out.print(cal.get(Calendar.HOUR_OF_DAY));
      out.write("\">:<INPUT type=\"text\" name=\"!{retrievalBean.startMinute}\" size=\"2\" maxlength=\"2\" value=\"");
      out.print(cal.get(Calendar.MINUTE));
      out.write("\">:<INPUT type=\"text\" name=\"!{retrievalBean.startSecond}\" size=\"2\" maxlength=\"2\" value=\"");
      out.print(cal.get(Calendar.SECOND));
      out.write("\"></TD>\r\n  </TR>\r\n</TABLE>\r\n");
    } catch (Throwable t) {
      // Any throwable other than SkipPageException discards the buffered options and goes to
      // handlePageException.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
