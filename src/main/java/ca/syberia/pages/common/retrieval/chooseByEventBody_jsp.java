/*
 * Renders the event choice step of a retrieval. It first takes any event list file posted back to
 * it in a multipart request. It then writes an upload form, a table of the session bean's events
 * and an empty row for typing an event, and ends with the current choices panel. Every request
 * works through the RetrievalBean kept in the session, which supplies the loaded events, the list
 * types and the time width the page reads. Rows share a running index, so listed events take 0 to
 * n-1 and the typed row takes n.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.apollo.core.seismic.EventListLoader;
import ca.syberia.apollo.core.seismic.HypoCentre;
import ca.syberia.apollo.core.store.retrieval.RetrievalBean;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.web.MultipartForm;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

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

/**
 * Event choice of the "time series by event" download. An event list file can be uploaded (it is
 * posted back to this page, which hands it to the retrievalBean); its events are listed, and an
 * event can also be typed in. The chosen event goes to the phase page, chooseEventTime, whose body
 * reads it with RetrievalBean.processEvents: the radio button "eventChecked" gives the index, and
 * the fields eventLabel, eventTime, eventLocation and eventMagnitude with that index give the
 * event.
 */
public final class chooseByEventBody_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Never assigned, so getDependants returns null.
   */
  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes HTML special characters of a value before it is written to the page
  private static String escapeHtml(String text) {
    // A null value writes nothing, so a missing label or message leaves an empty cell or attribute
    // rather than the text null.
    if (text == null)
      return "";
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Only these five characters are replaced, which covers both element text and quoted
      // attribute values; for example O'Hare <M5> becomes O&#39;Hare &lt;M5&gt;.
      switch (c) {
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '&': escaped.append("&amp;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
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
      // No error page, a session is required, and output goes through an 8192-byte buffer that
      // flushes itself when full; because a session is required, session is set before the lock
      // below is taken on it.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

    // The lookup and the creation share one lock on the session, so two requests of the same
    // session arriving together cannot each store a separate bean.
    RetrievalBean retrievalBean = null;
    // search for the bean in the session
    synchronized (session) {
        retrievalBean = (RetrievalBean) _jspx_page_context.getAttribute ("retrievalBean", PageContext.SESSION_SCOPE);

      if (retrievalBean == null){
        // if the bean doesn't exist then create it
        retrievalBean = new RetrievalBean();
        // and save it
        _jspx_page_context.setAttribute ("retrievalBean", retrievalBean, PageContext.SESSION_SCOPE);
      } // if not exist
    } // synchronize (session)

  // Stays null unless the upload throws; then it holds the message shown in red above the forms.
  String uploadError = null;
  // The upload is read here, from the request itself, because a multipart request can only be
  // read once.
  if (MultipartForm.isMultipartForm(request)) {
    try {
      retrievalBean.uploadEventFile(request);
    }
    catch (Exception e) {
      Log.warning(this, 1, "Event list upload failed", e);
      // String.valueOf turns a null message into the text null, so a failure without a message
      // still shows the error block.
      uploadError = String.valueOf(e.getMessage());
    }
  }
  // Read after the upload, so the table is built from the bean as the upload left it.
  Collection availableEvents = retrievalBean.getAvailableEvents();
  // Sets the size of each listed time field and both the size and maxlength of the typed one.
  int timeStringWidth = retrievalBean.getTimeStringWidth();

      out.write("\r\n<B>Event Selection</B><BR>\r\n");
  if (uploadError != null) {
      out.write("<CENTER><FONT color=\"red\"><B>Event list upload failed:</B><BR>");
      out.print(escapeHtml(uploadError));
      out.write("</FONT></CENTER><BR>\r\n");
  }
      out.write("<B><I>Upload Event List</I></B><BR>\r\nEvent file format:\r\n(use the links to get a file)\r\n<FORM enctype=\"multipart/form-data\" method=\"POST\" action=\"");
      // Posting back to this page's own URI is what brings the upload into the multipart branch
      // above.
      out.print(escapeHtml(request.getRequestURI()));
      out.write("\" name=\"uploadEvents\">\r\n");

  // One radio button per event list type; the checked loader id is posted as eventFileType
  // together with the file, and each link opens in a new window.
  for (Iterator it = retrievalBean.getAvailableEventListTypes().iterator(); it.hasNext();) {
    EventListLoader eventListLoader = (EventListLoader) it.next();

      out.write("  <INPUT name=\"eventFileType\" type=\"radio\" value=\"");
      out.print(escapeHtml(eventListLoader.getId()));
      out.write("\">\r\n  <A href=\"");
      out.print(escapeHtml(eventListLoader.getUrl()));
      out.write("\" target=\"_blank\">");
      out.print(escapeHtml(eventListLoader.getLabel()));
      out.write("</A><BR>\r\n");
  }

      out.write("  <BR>\r\n  Event list file:\r\n  <INPUT name=\"file\" type=\"file\">\r\n  <INPUT name=\"Upload\" type=\"submit\" class=\"NMXBUTTON\" value=\"Upload\">\r\n</FORM>\r\n<HR>\r\n\r\n<FORM name=\"retrievalForms\" action=\"");
      // The Next form sends its fields by GET to the page named by this constant, with .page
      // appended.
      out.print(RetrievalBean.CHOOSE_TIME_BY_EVENT_PAGE);
      out.write(".page\" method=\"GET\">\r\n  <TABLE>\r\n");

  // Counts the listed rows; after the loop it is the index of the typed row, e.g. 3 when three
  // events are listed and 0 when none are.
  int eventNo = 0;
  // With no events, the header row and the list are skipped and only the typed row is shown.
  if (availableEvents != null && !availableEvents.isEmpty()) {

      out.write("    <TR>\r\n      <TH>&nbsp;</TH>\r\n      <TH>Label</TH>\r\n      <TH>Time</TH>\r\n      <TH>Location/Depth</TH>\r\n      <TH>Magnitude</TH>\r\n    </TR>\r\n");

    // eventNo advances with the iterator, so each row's radio value matches the suffix of its
    // field names, e.g. radio value 1 goes with EVENT_LABEL + 1.
    for (Iterator it = availableEvents.iterator(); it.hasNext(); eventNo++) {
      HypoCentre event = (HypoCentre) it.next();

      out.write("    <TR>\r\n      <TD><INPUT name=\"");
      out.print(RetrievalBean.EVENT_CHECKBOX);
      out.write("\" type=\"radio\" value=\"");
      out.print(eventNo);
      out.write("\"></TD>\r\n      <TD><INPUT name=\"");
      out.print(RetrievalBean.EVENT_LABEL + eventNo);
      out.write("\" type=\"text\" value=\"");
      out.print(escapeHtml(event.getLabel()));
      // Listed fields are readonly, so a chosen row sends back the values the bean supplied.
      out.write("\" size=\"15\" readonly></TD>\r\n      <TD><INPUT name=\"");
      out.print(RetrievalBean.EVENT_TIME + eventNo);
      out.write("\" type=\"text\" value=\"");
      // Listed times use the same no-zone ISO 8601 format whose pattern is printed as the hint for
      // the typed time.
      out.print(DateFormats.getISO8601NoZone().format(event.getTime()));
      out.write("\" size=\"");
      out.print(timeStringWidth);
      out.write("\" readonly></TD>\r\n      <TD><INPUT name=\"");
      out.print(RetrievalBean.EVENT_LOCATION + eventNo);
      out.write("\" type=\"text\" value=\"");
      out.print(escapeHtml(event.getLocation().getDecimalDegreeDepthString(3, 1)));
      out.write("\" readonly></TD>\r\n      <TD>");
      // Only a known magnitude is sent; a missing one is read as unknown.
      if (event.getMagnitude() > 0) {
      out.write("<INPUT name=\"");
      out.print(RetrievalBean.EVENT_MAGNITUDE + eventNo);
      out.write("\" type=\"text\" value=\"");
      out.print(event.getMagnitude());
      out.write("\" size=\"4\" readonly>");
      }
      out.write("</TD>\r\n    </TR>\r\n");
    }
  }

      out.write("    <TR>\r\n      <TD colspan=\"5\"><B><I>Enter Event</I></B></TD>\r\n    </TR>\r\n    <TR>\r\n      <TD>&nbsp;</TD>\r\n      <TD><B>Label</B></TD>\r\n      <TD><B>Time</B><BR>(");
      out.print(escapeHtml(DateFormats.getISO8601NoZone().getPattern()));
      out.write(")</TD>\r\n      <TD><B>Location/Depth(km)</B><BR>(Lat, Long, Depth)</TD>\r\n      <TD>&nbsp;</TD>\r\n    </TR>\r\n    <TR>\r\n      <TD><INPUT name=\"");
      // The typed row takes the index after the listed ones, so its radio and fields never share a
      // name with a listed row.
      out.print(RetrievalBean.EVENT_CHECKBOX);
      out.write("\" type=\"radio\" value=\"");
      out.print(eventNo);
      out.write("\"></TD>\r\n      <TD><INPUT name=\"");
      out.print(RetrievalBean.EVENT_LABEL + eventNo);
      out.write("\" type=\"text\" value=\"\" size=\"15\" maxlength=\"30\"></TD>\r\n      <TD><INPUT name=\"");
      out.print(RetrievalBean.EVENT_TIME + eventNo);
      out.write("\" type=\"text\" value=\"\" size=\"");
      out.print(timeStringWidth);
      // The typed time is capped at the width of a formatted time.
      out.write("\" maxlength=\"");
      out.print(timeStringWidth);
      out.write("\"></TD>\r\n      <TD><INPUT name=\"");
      out.print(RetrievalBean.EVENT_LOCATION + eventNo);
      // The typed row has no magnitude field.
      out.write("\" type=\"text\" value=\"\"></TD>\r\n      <TD>&nbsp;</TD>\r\n    </TR>\r\n  </TABLE>\r\n  <BR>\r\n  <INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Next\">\r\n</FORM>\r\n\r\n");
      // The panel is included without a flush, after both forms.
      JspRuntimeLibrary.include(request, response, "currentChoicesPanel.jsp", out, false);
    } catch (Throwable t) {
      // A SkipPageException ends the page quietly; any other error clears whatever output is still
      // buffered and goes to the page context's error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, so the page context goes back to the factory even after an error.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
