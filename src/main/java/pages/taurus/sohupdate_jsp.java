/*
 * Writes a JavaScript statement that sets parent.updates to an object literal, then optionally
 * calls parent.processUpdates(). The object has a "changes" list of named HTML fragments:
 * digitizer temperature, supply voltage, five currents, four external SOH voltages and the current
 * time. It also carries a raw timestamp, a fixed interval and the page path. Every reading comes
 * from the StatusManager for MissionControl's arm URI and is formatted by DisplayFormatter. The
 * request stops after two newlines while MissionControl reports it cannot yet move off the splash
 * page.
 */
package pages.taurus;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.util.DateFormats;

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

public class sohupdate_jsp extends HttpJspBase {

  /**
   * Returns the static _jspx_includes vector, which this class declares but never assigns.
   */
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
      // The page context joins the session and gets an 8192-byte auto-flushing buffer, and all
      // text below goes through that buffer. This lets the catch block discard partial output
      // before handing the error on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
                  null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\012');
      out.write("\012\012");

///////////////////////////////////////////////////
// If we can't move off the splash page yet, just return from this JSP.
////////////////////////////////////////////////
if(!MissionControl.instance().canMoveOffSplashPage()) {
  // Returning here still runs the finally block, so the page context is released, and the response
  // holds only the newlines written above.
  return;
}

  // A missing parameter gives false, because equalsIgnoreCase(null) returns false. "TRUE" or
  // "True" count as true.
  boolean isInitialLoad = "true".equalsIgnoreCase(request.getParameter("initial"));

  StatusManager sm = StatusManager.instance(MissionControl.instance().getArmUri());

      // Each formatted value is printed raw between double quotes, so the script parses only if
      // the text has no quote or line break.
      out.write("\r\n\nparent.updates = \r\n{\r\n  \"changes\" : \r\n  [\r\n    {\"name\": \"temperature\", \"html\" : \"");
      // Temperature uses one decimal place, as does supply voltage, which also gets a volts unit.
      // The currents that follow use zero decimal places.
      out.print( DisplayFormatter.format(sm.getDigitizerTemperature(), 1));
      out.write("\"},\r\n    {\"name\": \"battery\", \"html\" : \"");
      out.print( DisplayFormatter.format(sm.getSupplyVoltage(), PredefinedTokens.NMX_UNIT_VOLTS, 1));
      out.write("\"},\r\n    {\"name\": \"nmxPower\", \"html\" : \"");
      out.print( DisplayFormatter.format(sm.getNmxBusCurrent(), 0));
      out.write("\"},\r\n    {\"name\": \"sensorPower\", \"html\" : \"");
      out.print( DisplayFormatter.format(sm.getSensorCurrent(), 0));
      out.write("\"},\r\n    {\"name\": \"serialPower\", \"html\" : \"");
      out.print( DisplayFormatter.format(sm.getSerialCurrent(), 0));
      out.write("\"},\r\n    {\"name\": \"tcpPower\", \"html\" : \"");
      out.print( DisplayFormatter.format(sm.getControllerCurrent(), 0));
      out.write("\"},\r\n    {\"name\": \"tdpPower\", \"html\" : \"");
      out.print( DisplayFormatter.format(sm.getDigitizerCurrent(), 0));
      out.write("\"},\r\n    {\"name\": \"extSoh1\", \"html\" : \"");
      // External SOH voltages are read by channel number, from 1 through 4.
      out.print( DisplayFormatter.format(sm.getExternalSohVoltage(1)));
      out.write("\"},\r\n    {\"name\": \"extSoh2\", \"html\" : \"");
      out.print( DisplayFormatter.format(sm.getExternalSohVoltage(2)));
      out.write("\"},\r\n    {\"name\": \"extSoh3\", \"html\" : \"");
      out.print( DisplayFormatter.format(sm.getExternalSohVoltage(3)));
      out.write("\"},\r\n    {\"name\": \"extSoh4\", \"html\" : \"");
      out.print( DisplayFormatter.format(sm.getExternalSohVoltage(4)));
      out.write("\"},\r\n    {\"name\": \"currentTime\", \"html\" : \"");
      out.print( DateFormats.getISO8601WithMillis().format(System.currentTimeMillis()));
      out.write("\"}    \r\n  ],\r\n  \"time\" : \"");
      // currentTime above is an ISO 8601 string with milliseconds. "time" is the raw
      // epoch-millisecond count from a second clock read, so the two may differ by a few
      // milliseconds.
      out.print( System.currentTimeMillis() );
      out.write("\",\r\n  \"interval\" : \"5000\",\r\n  \"jsp\" : \"/pages/taurus/sohupdate.page\"\r\n};\r\n\r\n");
      // On an initial request the script only assigns parent.updates and does not call
      // processUpdates.
      if (!isInitialLoad) {
      out.write("\r\n\tparent.processUpdates();\r\n");
      }
      out.write("     \r\n");
    } catch (Throwable t) {
      // Any Throwable restores the original writer and clears its buffer, so the error page is not
      // mixed with a half-written script.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Releasing the page context here covers normal completion, the early return and exceptions
      // alike.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }

  private static Vector _jspx_includes;

}
