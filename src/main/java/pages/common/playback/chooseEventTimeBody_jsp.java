/*
 * Renders a page where the user sets time windows and start and end phases for downloading data
 * around selected seismic events, and lists those events. It fetches or creates the session
 * playback bean under a lock on the session. It then lets the bean process the request's event
 * parameters before reading the events, phases, times and message back from it. Everything
 * displayed therefore reflects the bean's state after that call. The header and footer includes do
 * not flush, and any exception discards the buffered output and goes to the page context.
 */
package pages.common.playback;

import ca.syberia.apollo.seismic.HypoCenter;
import ca.syberia.util.DateFormats;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

public class chooseEventTimeBody_jsp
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
    // Replaces the five HTML-special characters. For example, x<y & z becomes x&lt;y &amp; z. A
    // null argument throws NullPointerException.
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
      out.write("\r\n");
      ca.syberia.servlet.playback.PlaybackBean playbackBean = null;
      // The lock stops concurrent requests in one session from each creating and storing a
      // separate bean.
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
      out.write("\r\n");

  // The false flag leaves the header's output in this page's buffer, so it can still be cleared if
  // an exception occurs before the buffer is flushed.
  org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "playbackHeader.jsp", out, false);

      out.write("\r\n");
      out.write("\r\n");

  // let the bean process the event parameters of the request
  playbackBean.processEvents(request);
  
  // the list of selected events
  Collection events = playbackBean.getSelectedEvents();

  String startPhase = playbackBean.getStartEventPhase();
  // P is used when the bean has no start phase; the same value also decides which end-phase option
  // is preselected.
  if (startPhase == null){
    startPhase = "P"; // default start phase
  }

  // show the bean's message, if there is one
  String endPhase = playbackBean.getEndEventPhase();
  String message = playbackBean.getMessage();
  if (message != null) {
    
      out.write("\r\n    ");
      out.write("<P>");
      out.write("<B>");
      out.write("<FONT color=\"red\">");
      // The message is escaped because it is bean-supplied text placed inside HTML content.
      out.print(htmlEscape(message));
      out.write("</FONT>");
      out.write("</B>");
      out.write("</P>\r\n");

    // Clearing after rendering shows the message once, so reloading the page no longer displays
    // it.
    playbackBean.clearMessage();
  }
  
      out.write("\r\n\t");
      out.write("<B>Choose the start and end times to download");
      out.write("</B>");
      out.write("<BR>");
      out.write("<BR>\r\n\t");
      out.write("\r\n\t");
      out.write("<TABLE>\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\tPre Event Time\r\n\t\t\t");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");
      out.write("<INPUT type=text name=\"!{playbackBean.preEventTime}\" size=\"10\" value=\"");
      out.print(htmlEscape(String.valueOf(playbackBean.getPreEventTime())));
      out.write("\">sec\r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\tStart Phase\r\n\t\t\t");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");
      out.write("<SELECT NAME=\"!{playbackBean.startEventPhase}\">\r\n                  ");
      // getPhaseHtmlOptions returns option markup that is written unescaped inside the select.
      out.print(playbackBean.getPhaseHtmlOptions(startPhase));
      out.write("\r\n\t\t\t\t");
      out.write("</SELECT>\r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\tPost Event Time\r\n\t\t\t");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");
      out.write("<INPUT type=text name=\"!{playbackBean.postEventTime}\" size=\"10\" value=\"");
      out.print(htmlEscape(String.valueOf(playbackBean.getPostEventTime())));
      out.write("\">sec\r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\tEnd Phase\r\n\t\t\t");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");
      out.write("<SELECT NAME=\"!{playbackBean.endEventPhase}\">\r\n\t\t\t\t\t");
      out.write("<OPTION value=\"none\" ");
      // Use Start Phase is selected when the end phase is null or equal to the start phase. With
      // start P, an end phase of null or P gives selected, while S gives an empty string.
      out.print(endPhase != null && !endPhase.equals(startPhase) ? "" : "selected");
      out.write(">Use Start Phase");
      out.write("</OPTION>\r\n          ");
      out.print(playbackBean.getPhaseHtmlOptions(endPhase));
      out.write("\r\n\t\t\t\t");
      out.write("</SELECT>\r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\t\t\t\t\r\n\t");
      out.write("</TABLE>\r\n\t");
      out.write("<BR>\r\n\tArrival times for the chosen phases are calculated using IASPEI_91 Travel Time Tables, with the Tau algorithm.\r\n\t");
      out.write("<BR>\r\n\t");
      out.write("<HR>\r\n\t");
      out.write("<CENTER>");
      out.write("<B>Selected Events");
      out.write("</B>");
      out.write("</CENTER>\r\n\t");
      out.write("<TABLE>\r\n");

  // Writes one table row per selected event, with cells for the label, time, location and
  // magnitude.
  for (Iterator it = events.iterator(); it.hasNext();){
    HypoCenter event = (HypoCenter) it.next();
    
      out.write("\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");

  // A null label leaves the first cell empty.
  if (event.getLabel() != null){
    
      out.write("\r\n\t\t\t\t");
      out.print(htmlEscape(String.valueOf(event.getLabel())));
      out.write("\r\n\t\t\t\t");

  }
  
      out.write("\r\n\t\t\t");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");
      // The event time is formatted with the formatter returned by DateFormats.getISO8601NoZone.
      out.print(DateFormats.getISO8601NoZone().format(event.getTime()));
      out.write("\r\n\t\t\t");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");
      out.print(event.getLocation().getDecimalDegreeDepthString(3, 1));
      out.write("\r\n\t\t\t");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");

  // Only a positive magnitude is printed, with an M suffix, so 4.2 appears as 4.2M and 0 or below
  // leaves the cell empty.
  if (event.getMagnitude() > 0){
    
      out.write("\r\n\t\t\t\t");
      out.print(event.getMagnitude());
      out.write("M\r\n\t\t\t\t");

  }
  
      out.write("\r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n");

  }
  
      out.write("\r\n\t");
      out.write("</TABLE>\r\n\t");
      out.write("\r\n");

  org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "playbackFooter.jsp", out, false);

      out.write("\t");
  } catch (Throwable t) {
    // Clears the unflushed output so the error page is not mixed with partial HTML, then hands the
    // exception to the page context.
    out = _jspx_out;
    if (out != null && out.getBufferSize() != 0)
      out.clearBuffer();
    if (pageContext != null) pageContext.handlePageException(t);
  }
  finally {
    // The page context is released whether rendering succeeded or failed.
    if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
  }
}
}
