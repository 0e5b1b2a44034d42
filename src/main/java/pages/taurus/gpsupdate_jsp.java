/*
 * Writes a JavaScript assignment to parent.updates with one group of named entries for each GPS
 * satellite the StatusManager reports. The names are prn, flag, elevation, azimuth, signal and,
 * for non-Taurus browsers, update, each followed by the list index, matching the SPAN ids that
 * gps_jsp creates. A footnote entry always ends the list. parent.processUpdates() is added unless
 * initial=true, which is how gps_jsp includes it.
 */
package pages.taurus;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.status.GpsSatellite;
import ca.syberia.apollo.status.SohData;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.servlet.TaurusServletUtilities;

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

public class gpsupdate_jsp extends HttpJspBase {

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


// No data is written until MissionControl allows leaving the splash page.
if (!MissionControl.instance().canMoveOffSplashPage()) {
    return;
}

// Empty unless the condition below holds; the footnote entry is still emitted so that the SPAN
// gets cleared.
String footnote = "";

boolean initialLoad = "true".equalsIgnoreCase(request.getParameter("initial"));

boolean showUpdateColumn = !TaurusServletUtilities.isTaurusBrowser(request);

StatusManager statusManager = StatusManager.instance(MissionControl.instance().getArmUri());

List sats = statusManager.getGpsSatellites();


// The footnote is shown only to Taurus browsers, which have no per-row update column, and only
// when at least one satellite exists.
if (!showUpdateColumn && (sats != null && sats.size() > 0)) {
    footnote = "<B>GPS info as of </B>"
      + DisplayFormatter.formatAsTime(statusManager.getGpsLastUpdateTime());
}

      out.write("\r\n\r\nparent.updates = \r\n{\r\n  \"changes\" : \r\n  [\r\n");
 
    // A null or empty list skips the loop, and the array then holds only the footnote entry.
    for (int i = 0; sats != null && i < sats.size(); i++) {
      // An element that is not a GpsSatellite throws ClassCastException, which goes to the catch
      // block.
      GpsSatellite satellite = (GpsSatellite)sats.get(i); 
      out.write("\r\n    {\"name\": \"prn");
      out.print(i);
      out.write("\", \"html\" : \"");
      out.print(DisplayFormatter.format(satellite.getPrn(), "N/A"));
      out.write("\"},\r\n    {\"name\": \"flag");
      out.print(i);
      out.write("\", \"html\" : \"");
      out.print(SohData.getLabel(satellite.getAcquisitionFlag(), "N/A"));
      out.write("\"},\r\n    {\"name\": \"elevation");
      out.print(i);
      out.write("\", \"html\" : \"");
      // Elevation and azimuth get " &deg;" appended after formatting; "N/A" is the text used when
      // a value is missing.
      out.print(DisplayFormatter.format(satellite.getElevation(), -6, 0, "N/A"));
      out.write("&deg;\"},\r\n    {\"name\": \"azimuth");
      out.print(i);
      out.write("\", \"html\" : \"");
      out.print(DisplayFormatter.format(satellite.getAzimuth(), -6, 0, "N/A"));
      out.write("&deg;\"},\r\n    {\"name\": \"signal");
      out.print(i);
      out.write("\", \"html\" : \"");
      out.print(DisplayFormatter.format(satellite.getSignalLevel(), "N/A"));
      // Each satellite's entries end with a comma; the footnote entry that follows always closes
      // the array, so the list stays valid.
      out.write(" AMU\"},\r\n");
 
      if (showUpdateColumn) { 
      // Written only when gps_jsp also creates the update cells, because both use the same browser
      // test.
      out.write("\r\n        {\"name\": \"update");
      out.print(i);
      out.write("\", \"html\" : \"");
      out.print(satellite.getFormattedUpdateDate());
      out.write("\"},\r\n");
 
      } 
    }
    
      out.write("\r\n  {\"name\": \"footnote\", \"html\" : \"");
      out.print(footnote);
      // The time value comes from this response's clock reading; the interval and jsp values are
      // fixed text.
      out.write("\"}\r\n  ],\r\n  \"time\" : \"");
      out.print(System.currentTimeMillis());
      out.write("\",\r\n  \"interval\" : \"5000\",\r\n  \"jsp\" : \"/pages/taurus/gpsupdate.page\"\r\n};\r\n\r\n");
 // On the initial load the include only defines parent.updates; later responses also call
 // processUpdates().
 if (!initialLoad) { 
      out.write("\r\n  parent.processUpdates();\r\n");
 } 
      out.write("   \r\n\r\n\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      // Clears the buffered partial output so the error page does not start with half-written
      // script.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
      return;
    } finally {
      // Releases the page context on every path, including the early return above.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
