/*
 * Handles both the upload of an event list and the form that picks one event. The listed events
 * are held in the session's PlaybackBean between requests. A multipart POST makes the bean read
 * the file, and any failure shows as a red line above the forms. Each listed event is numbered
 * from 0 in list order, and the hand-entry row takes the next number. Every field is named by a
 * bean constant plus that number, so the target page can match the checked radio value to its
 * label, time and location fields. The current choices panel is included last.
 */
package pages.common.playback;

import ca.syberia.apollo.seismic.EventListLoader;
import ca.syberia.apollo.seismic.HypoCenter;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.servlet.playback.PlaybackBean;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.web.MultipartForm;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * Event selection for the time series by event. An event list file of one of the known formats
 * is uploaded to this page itself (the upload is read from the request by the bean, so it does not
 * go through the ActionServlet); its events are listed, and one of them, or an event entered by
 * hand, is chosen with the eventChecked index. The choice goes to the event time page, which
 * reads the event from the request.
 */
public class chooseByEventBody_jsp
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
    // A null text throws NullPointerException here, and the Throwable handler turns that into the
    // error page. For that reason the label is checked for null before it is escaped.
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
      // Locking the session lets concurrent requests of one session find or create a single bean,
      // so an upload and a later page view see the same event list.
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
      out.write("\r\n");

  // an uploaded event list replaces the listed events
  if (MultipartForm.isMultipartForm(request)) {
    String problem = null;
    try {
      // The bean reads the file from the multipart request. Finding no events afterwards is
      // reported as a missing file format.
      playbackBean.uploadEventFile(request);
      if (playbackBean.getAvailableEvents() == null)
        problem = "Choose the format of the event list file.";
    } catch (Exception e) {
      Log.warning(this, 1, "Event list upload failed: " + e);
      // Some exceptions carry no message, so toString supplies at least the exception class name.
      problem = e.getMessage() != null ? e.getMessage() : e.toString();
    }
    if (problem != null) {
      out.write("<P><B><FONT color=\"red\">The event list could not be read: ");
      // The message can echo file content, so it is escaped before it is written.
      out.print(htmlEscape(problem));
      out.write("</FONT></B></P>\r\n");
    }
  }

      out.write("<B>Event Selection</B><BR><BR>\r\n");
      out.write("<B><I>Upload Event List</I></B><BR>\r\n");
      out.write("Event file format (use the links to get a file):\r\n");
      out.write("<FORM name=\"uploadEvents\" enctype=\"multipart/form-data\" method=\"POST\" action=\"");
      // The form posts to this page's own .jsp address, so on submit the multipart branch above
      // runs again and redraws the page.
      out.print(PlaybackBean.CHOOSE_EVENT_PAGE);
      out.write(".jsp\">\r\n");
  // One radio per loader, with none preselected. Its value is the loader id, sent under the
  // file-type parameter name.
  for (Iterator it = playbackBean.getAvailableEventListTypes().iterator(); it.hasNext();) {
    EventListLoader loader = (EventListLoader) it.next();
      out.write("<BR><INPUT type=\"radio\" name=\"");
      out.print(PlaybackBean.EVENT_LIST_FILE_TYPE_PARAM);
      out.write("\" value=\"");
      out.print(htmlEscape(loader.getId()));
      out.write("\">\r\n<A href=\"");
      out.print(htmlEscape(loader.getUrl()));
      out.write("\" target=\"_blank\">");
      out.print(htmlEscape(loader.getLabel()));
      out.write("</A>\r\n");
  }
      out.write("<BR><BR>Event list file: <INPUT type=\"file\" name=\"file\">\r\n");
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Upload\">\r\n");
      out.write("</FORM>\r\n<HR>\r\n");

      // the chosen event goes to the event time page without an action: that page reads it
      out.write("<FORM name=\"playbackForms\" method=\"POST\" action=\"");
      out.print(PlaybackBean.CHOOSE_TIME_BY_EVENT_PAGE);
      out.write(".page\">\r\n<TABLE>\r\n");

  // eventNo is advanced in the loop update, so after the loop it equals the number of listed
  // events. For example, 3 events get the values 0, 1 and 2, and the hand-entry row gets 3.
  int eventNo = 0;
  // The same width sizes the read-only time fields and both the size and maxlength of the
  // hand-entry time field.
  int timeWidth = playbackBean.getTimeStringWidth();
  Collection events = playbackBean.getAvailableEvents();
  if (events != null) {
      out.write("  <TR><TH>&nbsp;</TH><TH>Label</TH><TH>Time (GMT)</TH><TH>Location/Depth</TH><TH>Magnitude</TH></TR>\r\n");
    for (Iterator it = events.iterator(); it.hasNext(); eventNo++) {
      HypoCenter event = (HypoCenter) it.next();
      out.write("  <TR>\r\n    <TD><INPUT type=\"radio\" name=\"");
      out.print(PlaybackBean.EVENT_CHECKBOX);
      out.write("\" value=\"");
      out.print(eventNo);
      out.write("\"></TD>\r\n    <TD>");
      // A missing label writes no field, so no label parameter with that index is sent for this
      // event.
      if (event.getLabel() != null) {
        out.write("<INPUT type=\"text\" readonly=\"readonly\" name=\"");
        out.print(PlaybackBean.EVENT_LABEL + eventNo);
        out.write("\" value=\"");
        out.print(htmlEscape(event.getLabel()));
        out.write("\">");
      }
      out.write("</TD>\r\n    <TD><INPUT type=\"text\" readonly=\"readonly\" name=\"");
      out.print(PlaybackBean.EVENT_TIME + eventNo);
      out.write("\" size=\"");
      out.print(timeWidth);
      out.write("\" value=\"");
      out.print(htmlEscape(playbackBean.getTimeString(event)));
      out.write("\"></TD>\r\n    <TD><INPUT type=\"text\" readonly=\"readonly\" name=\"");
      out.print(PlaybackBean.EVENT_LOCATION + eventNo);
      out.write("\" value=\"");
      // depth in kilometres, the unit the bean parses it in
      out.print(htmlEscape(event.getLocation().getDecimalDegreeDepthString(3, EarthLocation.DEPTH_KILOMETERS)));
      out.write("\"></TD>\r\n    <TD>");
      // A magnitude of zero or less writes no field, leaving the cell empty.
      if (event.getMagnitude() > 0) {
        out.write("<INPUT type=\"text\" readonly=\"readonly\" size=\"4\" name=\"");
        out.print(PlaybackBean.EVENT_MAGNITUDE + eventNo);
        out.write("\" value=\"");
        out.print(event.getMagnitude());
        out.write("\">");
      }
      out.write("</TD>\r\n  </TR>\r\n");
    }
  }

      // an event entered by hand takes the index after the listed ones
      out.write("  <TR><TD colspan=\"5\"><B><I>Enter Event</I></B></TD></TR>\r\n");
      out.write("  <TR><TD>&nbsp;</TD><TD><B>Label</B></TD><TD><B>Time (GMT)</B><BR>(");
      out.print(htmlEscape(DateFormats.getISO8601NoZone().getPattern()));
      out.write(")</TD><TD><B>Location/Depth(km)</B><BR>(Lat, Long Depth)</TD><TD>&nbsp;</TD></TR>\r\n");
      out.write("  <TR>\r\n    <TD><INPUT type=\"radio\" name=\"");
      out.print(PlaybackBean.EVENT_CHECKBOX);
      out.write("\" value=\"");
      out.print(eventNo);
      out.write("\"");
      // The hand-entry row is preselected only when no list is loaded; with a list, no radio
      // starts checked.
      if (events == null)
        out.write(" CHECKED");
      out.write("></TD>\r\n    <TD><INPUT type=\"text\" maxlength=\"30\" name=\"");
      out.print(PlaybackBean.EVENT_LABEL + eventNo);
      out.write("\"></TD>\r\n    <TD><INPUT type=\"text\" name=\"");
      out.print(PlaybackBean.EVENT_TIME + eventNo);
      out.write("\" size=\"");
      out.print(timeWidth);
      out.write("\" maxlength=\"");
      out.print(timeWidth);
      out.write("\"></TD>\r\n    <TD><INPUT type=\"text\" name=\"");
      out.print(PlaybackBean.EVENT_LOCATION + eventNo);
      out.write("\"></TD>\r\n    <TD>&nbsp;</TD>\r\n  </TR>\r\n</TABLE>\r\n");
      out.write("<BR><INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Next\">\r\n");
      out.write("</FORM>\r\n<BR>\r\n<A href=\"clear.page\">Clear All Choices</A>\r\n<BR>\r\n");

      // The choices panel is written after both forms, inside the same buffered output.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "currentChoicesPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      // Drops the buffered partial page before the page context handles the error.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    }
    finally {
      // Runs on success and failure alike, so the page context goes back to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
