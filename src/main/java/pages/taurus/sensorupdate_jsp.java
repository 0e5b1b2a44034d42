/*
 * Writes a script fragment instead of an HTML page: it assigns to parent.updates an object listing
 * element changes, image queries, the current time, the refresh interval and this page's own path.
 * Three session-scoped beans (sensor manager, waveform settings and refresh settings) are fetched
 * or created first, and the request ends with no data if MissionControl reports that the splash
 * page cannot yet be left. Unless the initial parameter is "true" in any case, sensor information
 * is refreshed first, message-clearing changes may be added and parent.processUpdates() is called
 * at the end. Changes cover state of health for sensor channels 1 to 3, sensor power with a
 * background colour, and system sensitivity with its units.
 */
package pages.taurus;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.SensorManager;
import ca.syberia.apollo.info.SensorInformation;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.apollo.ui.util.DataRefreshBean;
import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.servlet.TaurusServletUtilities;
import ca.syberia.servlet.waveform.WaveformBean;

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

public class sensorupdate_jsp extends HttpJspBase {

  private static java.util.Vector _jspx_includes;

  public java.util.List getIncludes() {
    return _jspx_includes;
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;



    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      // No error page is named here, so a failure is not forwarded to another page.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n\r\n");


  SensorManager sensorManager = null;
  // The lookup and the creation happen under the session lock so two concurrent requests in one
  // session cannot each create and store a different SensorManager; the stored bean is reused on
  // later requests.
  synchronized (session) {
    sensorManager = (SensorManager) pageContext.getAttribute("sensorManager", PageContext.SESSION_SCOPE);
    if (sensorManager == null){
      try {
        // Beans.instantiate loads the class through this class's loader; a missing class becomes
        // an InstantiationException and any other failure a ServletException, and both reach the
        // catch block at the end.
        sensorManager = (SensorManager) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.apollo.SensorManager");
      } catch (ClassNotFoundException exc) {
          throw new InstantiationException(exc.getMessage());
      } catch (Exception exc) {
          throw new ServletException("Cannot create bean of class " + "ca.syberia.apollo.SensorManager", exc);
      }

      pageContext.setAttribute("sensorManager", sensorManager, PageContext.SESSION_SCOPE);
    }
  }

      out.write("\r\n");


  WaveformBean sensorWaveformBean = null;
  // Same lock-and-create pattern as above; the waveform bean's image settings later supply the
  // waveform image query string.
  synchronized (session) {
    sensorWaveformBean = (WaveformBean) pageContext.getAttribute("sensorWaveformBean", PageContext.SESSION_SCOPE);
    if (sensorWaveformBean == null){
      try {
        sensorWaveformBean = (WaveformBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.waveform.WaveformBean");
      } catch (ClassNotFoundException exc) {
          throw new InstantiationException(exc.getMessage());
      } catch (Exception exc) {
          throw new ServletException("Cannot create bean of class " + "ca.syberia.servlet.waveform.WaveformBean", exc);
      }

      pageContext.setAttribute("sensorWaveformBean", sensorWaveformBean, PageContext.SESSION_SCOPE);
    }
  }

      out.write("\r\n\t\r\n");


  DataRefreshBean dataRefreshBean = null;
  synchronized (session) {
    dataRefreshBean = (DataRefreshBean) pageContext.getAttribute("dataRefreshBean", PageContext.SESSION_SCOPE);
    if (dataRefreshBean == null){
      try {
        dataRefreshBean = (DataRefreshBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.apollo.ui.util.DataRefreshBean");
      } catch (ClassNotFoundException exc) {
          throw new InstantiationException(exc.getMessage());
      } catch (Exception exc) {
          throw new ServletException("Cannot create bean of class " + "ca.syberia.apollo.ui.util.DataRefreshBean", exc);
      }

      pageContext.setAttribute("dataRefreshBean", dataRefreshBean, PageContext.SESSION_SCOPE);
      out.write("\r\n  ");
      // The taurusBrowser property is set only when the bean is first created, so it reflects the
      // browser of the first request that created the bean in this session.
      org.apache.jasper.runtime.JspRuntimeLibrary.handleSetProperty(pageContext.findAttribute("dataRefreshBean"), "taurusBrowser", TaurusServletUtilities.isTaurusBrowser(request));
      out.write(" \r\n");
    }
  }

      out.write("\r\n\r\n");


  // Returning here leaves the response with only the blank lines already written, and the finally
  // block still releases the page context.
  if (!MissionControl.instance().canMoveOffSplashPage())
    return;
  // A missing initial parameter gives null, and equalsIgnoreCase on null returns false, so the
  // request is treated as an update rather than an initial load.
  boolean initialLoad =  "true".equalsIgnoreCase(request.getParameter("initial"));

  SensorInformation sensorInformation = SensorInformation.instance();
  StatusManager statusManager = StatusManager.instance( MissionControl.instance().getArmUri());

  // On the initial load sensor information is not refreshed, so the values written are whatever it
  // already holds.
  if (! initialLoad) {
    sensorInformation.refresh();
  }

      out.write("\r\n\r\nparent.updates = \r\n{\r\n  \"changes\" : \r\n  [\r\n    {\"name\": \"sensSoh1\", \"html\" : \"");
      out.print(DisplayFormatter.format( statusManager.getSensorSoh(1)) );
      out.write("\"},\r\n    {\"name\": \"sensSoh2\", \"html\" : \"");
      out.print(DisplayFormatter.format( statusManager.getSensorSoh(2)) );
      out.write("\"},\r\n    {\"name\": \"sensSoh3\", \"html\" : \"");
      out.print(DisplayFormatter.format( statusManager.getSensorSoh(3)) );
      out.write("\"},\r\n    {\"name\": \"sensPower\", \"html\" : \"");
      // Spaces become &nbsp; so the power text does not wrap: "12 V" is sent as "12&nbsp;V".
      out.print( statusManager.getSensorPower().replaceAll(" ", "&nbsp;") );
      out.write("\", \"style\" : [{\"name\":\"backgroundColor\", \"value\" : \"");
      out.print(sensorManager.getSensorPowerHtmlColor( statusManager));
      out.write("\"}]},    \r\n    {\"name\": \"systemSensitivity\", \"html\" : \"");
      out.print(DisplayFormatter.format( sensorInformation.getSystemSensitivity(), 0, "N/A"));
      out.write("\"},\r\n    {\"name\": \"systemSensitivityUnits\", \"html\" : \"");
      out.print( sensorInformation.getSystemSensitivityUnits() );
      out.write("\"}\r\n    \r\n");

// Because of short-circuiting, clearMessage is called only on non-initial loads where isSuccessful
// is true; the leading commas extend the changes array after the units entry.
if (! initialLoad  && sensorManager.isSuccessful()){ 
  if (sensorManager.clearMessage()) { 

      out.write("\r\n    , {\"name\": \"message\", \"html\" : \"\", \"style\" : [ {\"name\":\"display\", \"value\" : \"none\" } ]}\r\n    , {\"name\": \"sensorName\", \"style\" : [{\"name\":\"display\", \"value\" : \"block\"}]}\r\n");

  }
}

      // Each image name embeds System.currentTimeMillis(), giving every update a distinct URL; the
      // calls are separate, so the numbers may differ by a few milliseconds between images.
      out.write("\r\n\r\n\r\n  ],\r\n  \"images\" : \r\n  [\r\n    {\"name\" : \"waveforms\", \"query\" : \"/waveform/wave");
      out.print(System.currentTimeMillis() );
      out.write(".png?");
      // The waveform query string comes from the session's waveform bean, so settings kept in that
      // bean carry into every refresh.
      out.print(sensorWaveformBean.getImageSettings().getQueryString());
      out.write("\"},\r\n    {\"name\" : \"masspos1\", \"query\" : \"/image/masspos");
      out.print(System.currentTimeMillis() );
      out.write(".png?type=masspos&channel=1&width=67&height=9\"},\r\n    {\"name\" : \"masspos2\", \"query\" : \"/image/masspos");
      out.print(System.currentTimeMillis() );
      out.write(".png?type=masspos&channel=2&width=67&height=9\"},\r\n    {\"name\" : \"masspos3\", \"query\" : \"/image/masspos");
      out.print(System.currentTimeMillis() );
      out.write(".png?type=masspos&channel=3&width=67&height=9\"}\r\n  ],\r\n  \"time\" : \"");
      out.print(System.currentTimeMillis() );
      out.write("\",\r\n  \"interval\" : \"");
      // The interval comes from the session's refresh bean, and jsp names this page, so the next
      // update is asked of the same path.
      out.print(dataRefreshBean.getRefreshInterval());
      out.write("\",\r\n  \"jsp\" : \"/pages/taurus/sensorupdate.page\"\r\n};\r\n\t\r\n\r\n");
 // Only non-initial loads call parent.processUpdates(); an initial load just assigns
 // parent.updates.
 if (! initialLoad ) { 
      out.write("\r\n\t  parent.processUpdates();\r\n");
 } 
      out.write("\r\n\r\n");
    } catch (Throwable t) {
      // Error handling matches the hardware page, except that with no error page named the
      // exception is not forwarded.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
