/*
 * Renders the time step. After finding or creating the session bean and including the header, it
 * reads the oldest and most recent available times of the selected channels. It picks the start,
 * duration and unit to show, using the bean's own values once a time has been chosen, and passes
 * them to dateSelectorPanel.jsp as request parameters of the include. It then writes a duration
 * box and a unit list, which a small script joins into one hidden field, before including the
 * footer. When there is no data, a warning appears and the range collapses to the current moment.
 */
package pages.common.playback;

import ca.syberia.servlet.playback.PlaybackBean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * Time selection: the start time through dateSelectorPanel.jsp, between the oldest and the most
 * recent data of the selected channels, and a duration with its units. The duration field and
 * the units list write "value_units" into the hidden !{playbackBean.duration} field, the form the
 * bean parses. Until a time is chosen, the start is the oldest data and the duration spans all of
 * it.
 */
public class chooseTimeBody_jsp
    extends HttpJspBase
{
  private static java.util.Vector _jspx_includes;

  public java.util.List
  getIncludes()
  {
    return _jspx_includes;
  }

  // escapes text for use inside HTML content or an attribute value
  private static String htmlEscape(String text)
  {
    // Entity-encodes &, <, >, " and ', so O'Neil becomes O&#39;Neil; every other character is
    // copied unchanged. A null text throws NullPointerException.
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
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

      out.write("\r\n");
      ca.syberia.servlet.playback.PlaybackBean playbackBean = null;
      // The lock makes the bean lookup and creation atomic per session, so concurrent requests
      // share one bean.
      synchronized (session) {
        playbackBean = (ca.syberia.servlet.playback.PlaybackBean) pageContext.getAttribute("playbackBean", PageContext.SESSION_SCOPE);
        if (playbackBean == null) {
          try {
            playbackBean = (ca.syberia.servlet.playback.PlaybackBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.playback.PlaybackBean");
          }
          catch (ClassNotFoundException exc) {
            // This checked exception is undeclared here; the Throwable handler below catches it
            // and passes it to handlePageException.
            throw new InstantiationException(exc.getMessage());
          }
          catch (Exception exc) {
            throw new ServletException("Cannot create bean of class ca.syberia.servlet.playback.PlaybackBean", exc);
          }
          pageContext.setAttribute("playbackBean", playbackBean, PageContext.SESSION_SCOPE);
        }
      }
      out.write("\r\n");

      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "playbackHeader.jsp", out, false);
      out.write("\r\n<B>Choose the time to download:</B><BR><BR>\r\n");

  // milliseconds, or Long.MAX_VALUE and Long.MIN_VALUE when no selected channel holds data
  long oldest = playbackBean.getOldestAvailableTimeForSelected();
  long newest = playbackBean.getMostRecentAvailableTimeForSelected();
  // With the sentinels, an empty selection gives Long.MAX_VALUE > Long.MIN_VALUE, so haveData is
  // false. A single sample gives oldest == newest and still counts as data.
  boolean haveData = oldest <= newest;
  if (!haveData) {
      out.write("<P><B>No data is available for the selected channels.</B></P>\r\n");
    // Setting both ends to now makes the default duration below 0, instead of a wrapped
    // subtraction of the two sentinels.
    oldest = System.currentTimeMillis();
    newest = oldest;
  }

  long selectedTime;
  String duration;
  String units;
  if (playbackBean.isTimeChosen()) {
    selectedTime = playbackBean.getStartTimeMillis();
    duration = playbackBean.getDuration();
    units = playbackBean.getDurationUnits();
  } else {
    selectedTime = oldest;
    // Converts milliseconds to whole seconds by integer division, so a span of 90,500 ms gives
    // "90". The unit shown beside it is entry 3 of the bean's unit list.
    duration = String.valueOf((newest - oldest) / 1000);
    units = PlaybackBean.AVAILABLE_DURATION_UNITS[3];
  }

      // The selected time is always passed, but the two bounds are added only when there is data,
      // for example "dateSelectorPanel.jsp?selectedTime=1000&oldestTime=1000&newestTime=5000".
      // Without the bounds, the panel uses its own defaults.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "dateSelectorPanel.jsp?selectedTime=" + selectedTime
          + (haveData ? "&oldestTime=" + oldest + "&newestTime=" + newest : ""), out, false);

      out.write("\r\n<SCRIPT type=\"text/javascript\">\r\n");
      out.write("  function updateDuration()\r\n  {\r\n");
      out.write("    var units = document.getElementById(\"durationUnits\");\r\n");
      // Joins the typed amount and the selected unit value with an underscore into the hidden
      // field, which is the only one of the three that has a name and is submitted.
      out.write("    document.getElementById(\"duration\").value = document.getElementById(\"durationValue\").value\r\n");
      out.write("      + \"_\" + units.options[units.selectedIndex].value;\r\n  }\r\n");
      out.write("</SCRIPT>\r\n");
      out.write("<BR><B>Duration:</B>\r\n");
      out.write("<INPUT type=\"text\" id=\"durationValue\" size=\"8\" value=\"");
      out.print(htmlEscape(duration));
      out.write("\" onChange=\"updateDuration()\">\r\n");
      out.write("<SELECT id=\"durationUnits\" onChange=\"updateDuration()\">\r\n");
  // nanoseconds are not offered: the start is kept to the second
  for (int i = 0; i < PlaybackBean.AVAILABLE_DURATION_UNITS.length - 1; i++) {
      out.write("<OPTION value=\"");
      out.print(PlaybackBean.AVAILABLE_DURATION_UNITS[i]);
      out.write("\"");
      // An option is marked only on an exact string match with units; with no match, the browser
      // shows the first option.
      if (PlaybackBean.AVAILABLE_DURATION_UNITS[i].equals(units))
        out.write(" selected");
      out.write(">");
      out.print(PlaybackBean.AVAILABLE_DURATION_UNITS[i]);
      out.write("</OPTION>\r\n");
  }
      out.write("</SELECT>\r\n");
      out.write("<INPUT type=\"hidden\" id=\"duration\" name=\"!{playbackBean.duration}\" value=\"");
      // The hidden field starts out with the pair already joined, so submitting untouched fields
      // still sends a value such as "90_" followed by the unit. updateDuration replaces it only
      // after a change.
      out.print(htmlEscape(duration + "_" + units));
      out.write("\">\r\n");

      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "playbackFooter.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      // Any partly buffered page is discarded before the error is handled, so it is not sent ahead
      // of the error output.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    }
    finally {
      // The page context is released on success and on failure alike.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
