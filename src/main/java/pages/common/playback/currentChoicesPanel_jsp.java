package pages.common.playback;

import ca.syberia.apollo.seismic.HypoCenter;
import ca.syberia.servlet.playback.PlaybackBean;
import ca.syberia.util.DateFormats;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * Lists the data retrieval choices made so far, each with a link to the page of the wizard that
 * changes it. Only the rows that apply to the chosen data type are shown.
 */
public class currentChoicesPanel_jsp
    extends HttpJspBase
{
  private static java.util.Vector _jspx_includes;

  public java.util.List
  getIncludes()
  {
    return _jspx_includes;
  }

  // escapes text for use inside HTML content
  private static String htmlEscape(String text)
  {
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

  /**
   * One row: the label, the choice (already escaped HTML) and, when the choice has a page, a link
   * to that page.
   */
  private static void writeChoice(JspWriter out, String label, String choice, String changePage)
      throws IOException
  {
    out.write("  <TR>\r\n    <TD valign=\"top\"><B>");
    out.print(label);
    out.write("</B></TD>\r\n    <TD valign=\"top\">");
    out.print(choice.length() == 0 ? "&nbsp;" : choice);
    out.write("</TD>\r\n    <TD valign=\"top\">");
    if (changePage != null) {
      out.write("<A href=\"");
      out.print(changePage);
      out.write("\">Change</A>");
    }
    out.write("</TD>\r\n  </TR>\r\n");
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
      synchronized (session) {
        playbackBean = (ca.syberia.servlet.playback.PlaybackBean) pageContext.getAttribute("playbackBean", PageContext.SESSION_SCOPE);
        if (playbackBean == null) {
          try {
            playbackBean = (ca.syberia.servlet.playback.PlaybackBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.playback.PlaybackBean");
          }
          catch (ClassNotFoundException exc) {
            throw new InstantiationException(exc.getMessage());
          }
          catch (Exception exc) {
            throw new ServletException("Cannot create bean of class ca.syberia.servlet.playback.PlaybackBean", exc);
          }
          pageContext.setAttribute("playbackBean", playbackBean, PageContext.SESSION_SCOPE);
        }
      }

      out.write("\r\n<HR>\r\n<B>Current Choices</B><BR>\r\n<TABLE cellspacing=\"5\">\r\n");

  // the type is shown by its label; a type that is not offered (any more) by its name
  String dataType = playbackBean.getDataType();
  String typeLabel = "";
  if (dataType != null) {
    typeLabel = dataType;
    String[][] types = playbackBean.getAvailableDataTypes();
    for (int i = 0; i < types.length; i++) {
      if (types[i][0].equals(dataType)) {
        typeLabel = types[i][1];
      }
    }
  }
  writeChoice(out, "Data Type:", htmlEscape(typeLabel), "chooseDataType.page");

  if (dataType != null) {
    boolean timeSeries = playbackBean.isTimeSeries() || playbackBean.isTimeSeriesByEvent();

    // channels of the time series types, with the names they get in the file
    if (timeSeries) {
      String[] channels = playbackBean.getSelectedChannels();
      Arrays.sort(channels);
      StringBuffer channelList = new StringBuffer();
      for (int i = 0; i < channels.length; i++) {
        if (i > 0)
          channelList.append("<BR>");
        channelList.append(htmlEscape(String.valueOf(playbackBean.getChannelName(channels[i]))))
            .append(" (").append(htmlEscape(channels[i])).append(")");
      }
      writeChoice(out, "Channels:", channelList.toString(), PlaybackBean.CHOOSE_CHANNELS_PAGE + ".page");
    }

    // the chosen event of the by-event type
    if (playbackBean.isTimeSeriesByEvent()) {
      StringBuffer eventList = new StringBuffer();
      for (Iterator it = playbackBean.getSelectedEvents().iterator(); it.hasNext();) {
        HypoCenter event = (HypoCenter) it.next();
        if (eventList.length() > 0)
          eventList.append("<BR>");
        if (event.getLabel() != null)
          eventList.append(htmlEscape(event.getLabel())).append(" ");
        eventList.append(DateFormats.getISO8601NoZone().format(event.getTime()));
      }
      writeChoice(out, "Event:", eventList.toString(), PlaybackBean.CHOOSE_EVENT_PAGE + ".page");
    }

    // the time; the whole store has none
    if (!playbackBean.isStore()) {
      String time = "";
      if (playbackBean.isTimeChosen()) {
        time = htmlEscape(playbackBean.getStartTimeString()) + " to " + htmlEscape(playbackBean.getEndTimeString()) + " (GMT)";
      }
      // the event time page reads the event from its request, so the by-event time is changed
      // from the event page
      String timePage = playbackBean.isTimeSeriesByEvent()
          ? PlaybackBean.CHOOSE_EVENT_PAGE : PlaybackBean.CHOOSE_TIME_PAGE;
      writeChoice(out, "Time:", time, timePage + ".page");
    }

    // the format; logs, configuration and the store have theirs fixed by the type
    String format = playbackBean.isFormatChosen() ? htmlEscape(playbackBean.getDataFormat()) : "";
    if (timeSeries) {
      writeChoice(out, "Format:", format, PlaybackBean.CHOOSE_FORMAT_PAGE + ".page");
    } else if (playbackBean.isStateOfHealth()) {
      writeChoice(out, "Format:", format, PlaybackBean.CHOOSE_COLUMNS_PAGE + ".page");
    } else {
      writeChoice(out, "Format:", format, null);
    }

    // the names written into the time series files
    if (timeSeries) {
      String station = htmlEscape(String.valueOf(playbackBean.getNetwork())) + "."
          + htmlEscape(String.valueOf(playbackBean.getStation()));
      writeChoice(out, "Station:", station, PlaybackBean.CHOOSE_STATION_PAGE + ".page");
    }
  }

      out.write("</TABLE>\r\n");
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
