/*
 * Writes a JavaScript assignment to parent.updates rather than HTML. The object holds text
 * "changes" for GPS PDOP, TDOP, engine status, position and last-update time, taken from the
 * StatusManager of the mission's arm URI. It also holds two "images" queries, a timestamp, an
 * interval of 5000 and this page's own .page path. Unless the request has initial=true, it then
 * calls parent.processUpdates().
 */
package pages.taurus;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.apollo.ui.util.DisplayFormatter;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

public class gpsgraphicupdate_jsp extends HttpJspBase {

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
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


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n\r\n");


// Until MissionControl allows leaving the splash page, the response ends after the two blank lines
// already written; the finally block still releases the context.
if (!MissionControl.instance().canMoveOffSplashPage()) {
    return;
}


// A missing parameter gives null, and equalsIgnoreCase(null) is false, so only an explicit "true"
// (in any case) counts as the initial load.
boolean initialLoad = "true".equalsIgnoreCase(request.getParameter("initial"));
StatusManager statusManager = StatusManager.instance(MissionControl.instance().getArmUri());

long lastUpdate = 0;

      out.write("\r\n\r\nparent.updates = \r\n{\r\n  \"changes\" : \r\n  [\r\n    {\"name\": \"gpspdop\", \"html\" : \"");
      out.print(DisplayFormatter.format(statusManager.getGpsPdop()));
      out.write("\"},\r\n    {\"name\": \"gpstdop\", \"html\" : \"");
      out.print(DisplayFormatter.format(statusManager.getGpsTdop()));
      out.write("\"},\r\n    {\"name\": \"gpsEngineStatus\", \"html\" : \"");
      out.print(DisplayFormatter.format(statusManager.getGpsStatus()));
      out.write("\"},\r\n    {\"name\": \"latitude\", \"html\" : \"");
      // Latitude, longitude and altitude are printed with their default string form, not through
      // DisplayFormatter.
      out.print(statusManager.getLatitude());
      out.write("\"},\r\n    {\"name\": \"longitude\", \"html\" : \"");
      out.print(statusManager.getLongitude());
      out.write("\"},\r\n    {\"name\": \"altitude\", \"html\" : \"");
      out.print(statusManager.getAltitude());
      out.write("\"},\r\n    {\"name\": \"gpsTime\", \"html\" : \"");
      out.print(DisplayFormatter.formatAsTime(statusManager.getGpsLastUpdateTime()));
      out.write("\"}\r\n  ],\r\n  \"images\" : \r\n  [\r\n    {\"name\" : \"location\", \"query\" : \"/gps/location");
      // The current milliseconds are placed inside the image path, so each response names a
      // different URL, such as /gps/location plus the timestamp plus .png. Each print calls
      // currentTimeMillis again, so the three values may differ slightly.
      out.print(System.currentTimeMillis());
      out.write(".png?type=location&width=120&height=120\"},\r\n    {\"name\" : \"signal\", \"query\" : \"/gps/signal");
      out.print(System.currentTimeMillis());
      out.write(".png?type=signal&width=220&height=40\"}\r\n  ],\r\n  \"time\" : \"");
      out.print(System.currentTimeMillis());
      out.write("\",\r\n  \"interval\" : \"5000\",\r\n  \"jsp\" : \"/pages/taurus/gpsgraphicupdate.page\"\r\n};\r\n\r\n\r\n");
 // On the initial load the including page only needs parent.updates defined; later responses also
 // trigger processing.
 if (!initialLoad) { 
      out.write("\r\n\tparent.processUpdates();\r\n");
 } 
      out.write("     \r\n\r\n\r\n\r\n\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
      return;
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
