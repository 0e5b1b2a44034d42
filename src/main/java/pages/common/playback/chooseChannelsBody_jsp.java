/*
 * Renders the channel-selection step of playback. It finds or creates the session's PlaybackBean,
 * writes the shared header, then one table row per time series band from the bean, then the shared
 * footer. Each row has a checkbox whose value is the band id, checked when the bean already holds
 * that channel, along with the channel's name and its overall time range. The hidden field and
 * every checkbox share the form name "!{playbackBean.selectedChannels}", so a submit carries the
 * whole selection back to the bean. Any throwable clears the buffered output and goes to the
 * page's error handler, and the page context is released in finally.
 */
package pages.common.playback;

import ca.syberia.range.TimeRange;
import ca.syberia.servlet.playback.BandInfo;
import ca.syberia.util.DateFormats;

import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * Channel selection: one checkbox per time series channel of the store, checked when it is
 * selected, with the name it gets in the file and the overall time the store holds of it.
 */
public class chooseChannelsBody_jsp
    extends HttpJspBase
{
  /**
   * The overall time bounds are divided by this to turn nanoseconds into the milliseconds the date
   * format takes, so a start of 1,500,000,000 is formatted as 1500.
   */
  private static final long NS_PER_MS = 1000000L;

  private static java.util.Vector _jspx_includes;

  public java.util.List
  getIncludes()
  {
    return _jspx_includes;
  }

  // escapes text for use inside HTML content or an attribute value
  private static String htmlEscape(String text)
  {
    // Each of the five characters that can close an attribute or open a tag becomes an entity, so
    // a band id a<b is written a&lt;b, and every other character is copied as is. Null text throws
    // NullPointerException, which is why the channel name is passed through String.valueOf first.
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
      // Lookup and creation happen under one lock, so the first request of a session stores the
      // bean and every later request reuses that same bean.
      synchronized (session) {
        playbackBean = (ca.syberia.servlet.playback.PlaybackBean) pageContext.getAttribute("playbackBean", PageContext.SESSION_SCOPE);
        if (playbackBean == null) {
          try {
            playbackBean = (ca.syberia.servlet.playback.PlaybackBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.playback.PlaybackBean");
          }
          catch (ClassNotFoundException exc) {
            // Both failure paths end in the catch of Throwable below, which hands them to
            // handlePageException.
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
      out.write("\r\n<B>Channel Selection</B><BR><BR>\r\n");
      // Sent even when no box is checked, so the selection is then emptied; the bean skips the
      // value "null".
      out.write("<INPUT type=\"hidden\" name=\"!{playbackBean.selectedChannels}\" value=\"null\">\r\n");

  // An empty list replaces the table with the "No Data Available" notice, but the hidden field has
  // already been written either way.
  List bands = playbackBean.getAvailableTsBandInfo();
  if (bands.size() > 0) {
      out.write("<TABLE cellspacing=\"10\">\r\n");
      out.write("  <TR><TH>Select</TH><TH>Name</TH><TH>Channel</TH><TH>Overall Time Range (GMT)</TH></TR>\r\n");
    for (Iterator it = bands.iterator(); it.hasNext();) {
      BandInfo band = (BandInfo) it.next();
      // The same band id string is the checkbox value and the key for containsChannel and
      // getChannelName, so these lookups depend on this exact string form.
      String channel = band.getBandId().toString();
      TimeRange overall = band.getOverallTime();
      out.write("  <TR>\r\n    <TD><INPUT type=\"checkbox\" name=\"!{playbackBean.selectedChannels}\" value=\"");
      out.print(htmlEscape(channel));
      out.write("\"");
      if (playbackBean.containsChannel(channel))
        out.write(" CHECKED");
      out.write("></TD>\r\n    <TD>");
      // A missing name shows as the text "null" instead of failing inside htmlEscape.
      out.print(htmlEscape(String.valueOf(playbackBean.getChannelName(channel))));
      out.write("</TD>\r\n    <TD>");
      out.print(htmlEscape(channel));
      out.write("</TD>\r\n    <TD>");
      // Start and end are formatted separately with the same zoneless ISO 8601 format.
      out.print(DateFormats.getISO8601NoZone().format(overall.getStart() / NS_PER_MS));
      out.write(" - ");
      out.print(DateFormats.getISO8601NoZone().format(overall.getEnd() / NS_PER_MS));
      out.write("</TD>\r\n  </TR>\r\n");
    }
      out.write("</TABLE>\r\n");
  } else {
      out.write("<P><B>No Data Available</B></P>\r\n");
  }

      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "playbackFooter.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    }
    finally {
      // Runs whether rendering succeeded or threw, so the page context always goes back to the
      // factory once one was obtained.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
