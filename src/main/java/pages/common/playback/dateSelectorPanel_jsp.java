package pages.common.playback;

import ca.syberia.util.DateFormats;

import java.util.Calendar;
import java.util.SimpleTimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * Selects the start time of a download (GMT) with year, month, day, hour, minute and second
 * lists. The parameters "oldestTime" and "newestTime" (milliseconds) give the available data and
 * the span of the year list (without them, the current year), "selectedTime" the time shown
 * first. The lists write the chosen time
 * into the hidden !{playbackBean.startTimeString} field, which starts with the selected time.
 */
public class dateSelectorPanel_jsp
    extends HttpJspBase
{
  private static java.util.Vector _jspx_includes;

  public java.util.List
  getIncludes()
  {
    return _jspx_includes;
  }

  // a number from the request, or the default when it is absent or not a number
  private static long parseTime(String value, long defaultValue)
  {
    if (value == null)
      return defaultValue;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  // writes a list of the numbers first to last, the selected one chosen
  private static void writeSelect(JspWriter out, String id, int first, int last, int selected)
      throws java.io.IOException
  {
    out.write("<SELECT id=\"");
    out.print(id);
    out.write("\" onChange=\"updateStartTime()\">\r\n");
    for (int i = first; i <= last; i++) {
      out.write("<OPTION value=\"");
      out.print(i);
      out.write("\"");
      if (i == selected)
        out.write(" selected");
      out.write(">");
      if (i < 10)
        out.write("0");
      out.print(i);
      out.write("</OPTION>\r\n");
    }
    out.write("</SELECT>");
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
      throws java.io.IOException, ServletException {

    javax.servlet.jsp.JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    javax.servlet.http.HttpSession session = null;
    javax.servlet.ServletContext application = null;
    javax.servlet.ServletConfig config = null;
    javax.servlet.jsp.JspWriter out = null;
    Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;


    try {
      _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      pageContext = _jspxFactory.getPageContext(this, request, response,
              null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

  long now = System.currentTimeMillis();
  long oldestTime = parseTime(request.getParameter("oldestTime"), now);
  long newestTime = parseTime(request.getParameter("newestTime"), now);
  long selectedTime = parseTime(request.getParameter("selectedTime"), oldestTime);

  // the year list spans the available data and the selected time
  Calendar calendar = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
  calendar.setTimeInMillis(Math.min(oldestTime, selectedTime));
  int firstYear = calendar.get(Calendar.YEAR);
  calendar.setTimeInMillis(Math.max(newestTime, selectedTime));
  int lastYear = calendar.get(Calendar.YEAR);
  calendar.setTimeInMillis(selectedTime);

      out.write("\r\n");
  // the available data is shown only when the page gave it
  if (request.getParameter("oldestTime") != null && request.getParameter("newestTime") != null) {
      out.write("Data is available from ");
      out.print(DateFormats.getISO8601NoZone().format(oldestTime));
      out.write(" to ");
      out.print(DateFormats.getISO8601NoZone().format(newestTime));
      out.write(" (GMT)<BR>\r\n");
  }
      out.write("<SCRIPT type=\"text/javascript\">\r\n");
      out.write("  function twoDigits(id)\r\n  {\r\n");
      out.write("    var value = document.getElementById(id).value;\r\n");
      out.write("    return value.length < 2 ? \"0\" + value : value;\r\n  }\r\n");
      out.write("  function updateStartTime()\r\n  {\r\n");
      out.write("    document.getElementById(\"startTimeString\").value =\r\n");
      out.write("      document.getElementById(\"startYear\").value + \"-\" + twoDigits(\"startMonth\") + \"-\" + twoDigits(\"startDay\")\r\n");
      out.write("      + \" \" + twoDigits(\"startHour\") + \":\" + twoDigits(\"startMinute\") + \":\" + twoDigits(\"startSecond\");\r\n  }\r\n");
      out.write("</SCRIPT>\r\n");
      out.write("<TABLE>\r\n  <TR>\r\n");
      out.write("    <TD align=\"center\">Year</TD><TD align=\"center\">Month</TD><TD align=\"center\">Day</TD>\r\n");
      out.write("    <TD align=\"center\">Hour</TD><TD align=\"center\">Minute</TD><TD align=\"center\">Second</TD>\r\n");
      out.write("  </TR>\r\n  <TR>\r\n    <TD>");
      writeSelect(out, "startYear", firstYear, lastYear, calendar.get(Calendar.YEAR));
      out.write("</TD>\r\n    <TD>");
      // Calendar months count from 0
      writeSelect(out, "startMonth", 1, 12, calendar.get(Calendar.MONTH) + 1);
      out.write("</TD>\r\n    <TD>");
      writeSelect(out, "startDay", 1, 31, calendar.get(Calendar.DAY_OF_MONTH));
      out.write("</TD>\r\n    <TD>");
      writeSelect(out, "startHour", 0, 23, calendar.get(Calendar.HOUR_OF_DAY));
      out.write("</TD>\r\n    <TD>");
      writeSelect(out, "startMinute", 0, 59, calendar.get(Calendar.MINUTE));
      out.write("</TD>\r\n    <TD>");
      writeSelect(out, "startSecond", 0, 59, calendar.get(Calendar.SECOND));
      out.write("</TD>\r\n  </TR>\r\n</TABLE>\r\n");
      out.write("<INPUT type=\"hidden\" id=\"startTimeString\" name=\"!{playbackBean.startTimeString}\" value=\"");
      out.print(DateFormats.getISO8601NoZone().format(selectedTime));
      out.write("\">\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    }
    finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
