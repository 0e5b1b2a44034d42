/*
 * Writes a JavaScript statement, not HTML, that assigns parent.updates an object. The object's
 * "changes" list pairs each status span id with the HTML to place in it, read from the
 * StatusManager for the arm URI that MissionControl reports. The object also carries the current
 * server time in milliseconds, an interval of "5000" and "timingupdate.page" as the page name. A
 * request with initial=true only assigns the object; any other request also calls
 * parent.processUpdates(). While MissionControl says it cannot move off the splash page, nothing
 * but blank lines is written.
 */
package pages.taurus;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.status.SohDataValue;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.np.tokens.PredefinedTokens;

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

public class timingupdate_jsp extends HttpJspBase {

  static private Vector _jspx_includes;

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

      // The finally block still runs after this return and releases the page context. The response
      // then holds only the blank lines written above and no parent.updates statement.
      if(! MissionControl.instance().canMoveOffSplashPage()) return;
      
      // The check ignores case, so "TRUE" counts. A missing parameter gives false, because
      // equalsIgnoreCase(null) returns false.
      boolean initialLoad = "true".equalsIgnoreCase(request.getParameter("initial"));
      StatusManager dataStore = StatusManager.instance(MissionControl.instance().getArmUri());

      // The empty defaults clear the marker and footnote spans on each update while GPS is on.
      String footnote = "";
      String footnoteMarker = "";

      SohDataValue gpsLastUpdateTime = dataStore.getGpsLastUpdateTime();
      if (! dataStore.isGpsOn()) {
        // The time value is joined into the string through string concatenation. Single quotes in
        // class='bold' keep the markup from ending the double-quoted script string it is printed
        // into.
        footnote = "<BR><CENTER><B>(<span class='bold'>*</span> GPS info as of </B> "+gpsLastUpdateTime+"<B>)</B></CENTER>";
        footnoteMarker="  * ";
      }

      out.write("\r\n");
      out.write("\r\n");
      out.write("parent.updates = \r\n");
      out.write("{\r\n");
      out.write("  \"changes\" : \r\n");
      out.write("  [\r\n");
      out.write("    {\"name\": \"footnoteMarker1\", \"html\" : \"");
      // Printed values go unescaped into double-quoted script strings. Each value must therefore
      // be free of double quotes, backslashes and line breaks.
      out.print(footnoteMarker);
      out.write("\"},\r\n");
      out.write("    {\"name\": \"footnoteMarker2\", \"html\" : \"");
      out.print(footnoteMarker);
      out.write("\"},\r\n");
      out.write("    {\"name\": \"footnote\", \"html\" : \"");
      out.print(footnote);
      out.write("\"},\r\n");
      out.write("    {\"name\": \"systemTime\", \"html\" : \"");
      // The systemTime cell takes the display time that belongs to the time-uncertainty reading.
      out.print(dataStore.getDisplayTimeofTimeUncertainty());
      out.write("\"},\r\n");
      out.write("    {\"name\": \"altitude\", \"html\" : \"");
      out.print(dataStore.getAltitude());
      out.write("\"},\r\n");
      out.write("    {\"name\": \"dacCount\", \"html\" : \"");
      out.print(DisplayFormatter.format(dataStore.getTimingDacCount()));
      out.write("\"},\r\n");
      out.write("    {\"name\": \"gpsEngineState\", \"html\" : \"");
      out.print(DisplayFormatter.format(dataStore.getGpsStatus()));
      out.write("\"},\r\n");
      out.write("    {\"name\": \"gpspdop\", \"html\" : \"");
      out.print(DisplayFormatter.format(dataStore.getGpsPdop()));
      out.write("\"},\r\n");
      out.write("    {\"name\": \"gpstdop\", \"html\" : \"");
      out.print(DisplayFormatter.format(dataStore.getGpsTdop()));
      out.write("\"},\r\n");
      out.write("    {\"name\": \"latitude\", \"html\" : \"");
      out.print(dataStore.getLatitude());
      out.write("\"},\r\n");
      out.write("    {\"name\": \"longitude\", \"html\" : \"");
      out.print(dataStore.getLongitude());
      out.write("\"},\r\n");
      out.write("    {\"name\": \"numSatellites\", \"html\" : \"");
      out.print(DisplayFormatter.format(dataStore.getGpsNumberOfSatellites()));
      out.write("\"},\r\n");
      out.write("    {\"name\": \"phaseLock\", \"html\" : \"");
      out.print(DisplayFormatter.format(dataStore.getTimingPhaseLock()));
      out.write("\"},\r\n");
      out.write("    {\"name\": \"timeError\", \"html\" : \"");
      // This value and the next are formatted as durations with the microseconds unit token.
      out.print(DisplayFormatter.formatAsTimeDuration(dataStore.getTimeError(), PredefinedTokens.NMX_UNIT_MICROSECONDS));
      out.write("\"},\r\n");
      out.write("    {\"name\": \"timeUncertainty\", \"html\" : \"");
      out.print(DisplayFormatter.formatAsTimeDuration(dataStore.getTimeUncertainty(), PredefinedTokens.NMX_UNIT_MICROSECONDS));
      // The last entry has no trailing comma, so any entry added after it needs one added here.
      out.write("\"}\r\n");
      out.write("  ],\r\n");
      out.write("  \"time\" : \"");
      // Written as a quoted string of epoch milliseconds, not as a number.
      out.print(System.currentTimeMillis());
      out.write("\",\r\n");
      out.write("  \"interval\" : \"5000\",\r\n");
      out.write("  \"jsp\" : \"timingupdate.page\"\r\n");
      out.write("};\r\n");
      out.write("\r\n");
 // Only non-initial responses apply the changes right away. The inline include in timing.jsp
 // passes initial=true, so it only sets parent.updates.
 if(!initialLoad) { 
      out.write("\r\n");
      out.write("\tparent.processUpdates();\r\n");
 } 
      out.write("     ");
    } catch (Throwable t) {
      out = _jspx_out;
      // Discards the partly written object, so the response does not end inside an unterminated
      // script literal.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Releases the page context on every path, including the splash-page return.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
