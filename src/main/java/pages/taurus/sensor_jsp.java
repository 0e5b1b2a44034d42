/*
 * Renders a sensor control page as HTML for each request. It first gets or creates two
 * session-scoped beans, a SensorManager and a WaveformBean, under a lock on the session. It then
 * seeds two application-wide lists of waveform scale options and calls autoSubscribe on the
 * waveform bean before writing any markup. The markup shows the manager's current state and
 * includes header, update-script, combo-box, update-frame and footer pages. Its forms post action
 * values back to the page through hidden inputs. Any Throwable discards the buffered output and is
 * passed to the declared error page.
 */
package pages.taurus;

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

public class sensor_jsp extends org.apache.jasper.runtime.HttpJspBase
{

  private static java.util.Vector _jspx_includes;

  /**
   * Returns the static include list as it stands; nothing in this class assigns the field, so
   * callers get whatever value it already holds.
   */
  public java.util.List getIncludes() {
    return _jspx_includes;
  }

  /**
   * Handles every request by writing the whole page in one pass; the order of the steps below
   * matters, because both beans are read by later steps.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    // These locals start as null so the catch and finally blocks can test whether setup got far
    // enough to use them.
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
      // Asks for a page context with an error page, a session (the true flag), an 8192-character
      // buffer and auto-flush. Requesting the session guarantees that the session is non-null for
      // the synchronized blocks below.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			"/pages/taurus/util/errorPage.jsp", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // Keeps the original writer so the catch block can return to it even if out is later
      // replaced.
      _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n\r\n");
      out.write("\r\n\r\n\r\n");
      ca.syberia.apollo.SensorManager sensorManager = null;
      // Locking on the session makes the check-then-create step atomic for concurrent requests
      // from one user. Without the lock, two requests could each create a manager, and one would
      // overwrite the other's attribute.
      synchronized (session) {
        sensorManager = (ca.syberia.apollo.SensorManager) pageContext.getAttribute("sensorManager", PageContext.SESSION_SCOPE);
        if (sensorManager == null){
          try {
            // Beans.instantiate loads the class through this servlet's class loader and calls its
            // no-argument constructor.
            sensorManager = (ca.syberia.apollo.SensorManager) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.apollo.SensorManager");
          } catch (ClassNotFoundException exc) {
            // A missing class becomes an InstantiationException. Like the ServletException below,
            // it is caught by the outer Throwable handler and sent to the error page.
            throw new InstantiationException(exc.getMessage());
          } catch (Exception exc) {
            throw new ServletException("Cannot create bean of class ca.syberia.apollo.SensorManager", exc);
          }
          pageContext.setAttribute("sensorManager", sensorManager, PageContext.SESSION_SCOPE);
        }
      }
      out.write("\r\n\t\r\n");

  WaveformBean sensorWaveformBean = null;
  // Uses the same session lock and lookup-or-create pattern as the manager, for the waveform bean.
  synchronized (session) {
    sensorWaveformBean = (WaveformBean) pageContext.getAttribute("sensorWaveformBean", PageContext.SESSION_SCOPE);
    if (sensorWaveformBean == null){
      try {
        sensorWaveformBean = (WaveformBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.waveform.WaveformBean");
      } catch (ClassNotFoundException exc) {
        throw new InstantiationException(exc.getMessage());
      } catch (Exception exc) {
        throw new ServletException("Cannot create bean of class ca.syberia.servlet.waveform.WaveformBean", exc);
      }
      pageContext.setAttribute("sensorWaveformBean", sensorWaveformBean, PageContext.SESSION_SCOPE);
      out.write("\r\n\t");
      // These three property writes sit inside the creation branch, so they only seed a new bean:
      // trace height 35, width 236, three auto-subscribed traces. On later requests the bean keeps
      // whatever values the forms have set since. introspecthelper converts each string to the
      // property's type by introspection.
      org.apache.jasper.runtime.JspRuntimeLibrary.introspecthelper(pageContext.findAttribute("sensorWaveformBean"), "traceHeight", "35", null, null, false);
      out.write("\r\n\t");
      org.apache.jasper.runtime.JspRuntimeLibrary.introspecthelper(pageContext.findAttribute("sensorWaveformBean"), "traceWidth", "236", null, null, false);
      out.write("\r\n\t");
      org.apache.jasper.runtime.JspRuntimeLibrary.introspecthelper(pageContext.findAttribute("sensorWaveformBean"), "numAutoSubscribe", "3", null, null, false);
      out.write("\r\n");
    }
  }
  out.write("\r\n\r\n");

  // Both scale lists are application-wide and are built only when their attribute is missing.
  // LinkedHashMap keeps insertion order, so the options come out in the order written here. Each
  // key is the value that is submitted and each value is its label, for example key "120" shows as
  // "120 s". The entry set is stored, not the map, and comboBox.jsp looks it up by attribute name.
  if (application.getAttribute("waveFormHScales") == null) {
    java.util.LinkedHashMap hScales = new java.util.LinkedHashMap();
    hScales.put("120", "120 s");
    hScales.put("60", "60 s");
    hScales.put("30", "30 s");
    hScales.put("15", "15 s");
    hScales.put("10", "10 s");
    hScales.put("5", "5 s");
    application.setAttribute("waveFormHScales", hScales.entrySet());
  }
  if (application.getAttribute("waveFormVScales") == null) {
    java.util.LinkedHashMap vScales = new java.util.LinkedHashMap();
    // Key "0" is labelled Auto; the other keys descend from 20000000 to 2.
    vScales.put("0", "Auto");
    vScales.put("20000000", "20e6");
    vScales.put("10000000", "10e6");
    vScales.put("1000000", "1e6");
    vScales.put("100000", "100e3");
    vScales.put("10000", "10e3");
    vScales.put("1000", "1000");
    vScales.put("100", "100");
    vScales.put("10", "10");
    vScales.put("5", "5");
    vScales.put("2", "2");
    application.setAttribute("waveFormVScales", vScales.entrySet());
  }
  // Runs on every request, after the bean is certain to exist; the argument is null.
  sensorWaveformBean.autoSubscribe(null);

      out.write("\r\n\r\n");
      // The query string passes a page title and an onLoad handler; %28%29 is the URL-encoded
      // "()", so the handler is initialUpdate().
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Sensor&onLoad=initialUpdate%28%29", out, false);
      out.write("\r\n\r\n\r\n");
      out.write("<script type=\"text/javascript\" language=\"javascript\" src='/scripts/updater.js'>\r\n");
      out.write("</script>\r\n\r\n");
      // setSensorAction puts the chosen action into the hidden sensorAction input, hides the
      // sensor name and shows "Sending Command..." while the submit button posts the form. Links
      // cannot submit a form on their own, so setSensorActionAndSubmit does the submit itself, but
      // only when stopRefresh() returns true.
      out.write("<SCRIPT type=\"text/javascript\" language=\"javascript\">\r\n  function setSensorAction(value) \r\n  {\r\n    document.forms.sensorActionForm.sensorAction.value = value;\r\n    document.getElementById(\"sensorName\").style.display=\"none\";    \r\n    document.getElementById(\"message\").innerHTML=\"Sending Command...\";\r\n    document.getElementById(\"message\").style.display=\"inline\";    \r\n  }\r\n  \r\n  function setSensorActionAndSubmit(value) \r\n  {\r\n    if (stopRefresh() == true)\r\n    {\r\n      var sensorForm = document.forms.sensorActionForm;\r\n      sensorForm.sensorAction.value = value;\r\n      return sensorForm.submit();\r\n    }\r\n    return false;\r\n  }\r\n");
      out.write("</SCRIPT>\r\n\r\n\r\n");
      out.write("<script type=\"text/javascript\" language=\"javascript\">\r\n");
      // The included output lands inside a script element, so sensorupdate.jsp with initial=true
      // must produce JavaScript.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "sensorupdate.jsp?initial=true", out, false);
      out.write("\r\n\r\n");
      out.write("</script>\r\n\r\n");

  sensorManager.clearMessage();

      // The red message block is written only when the manager reports a message at this point.
      // getAndClearMessage then reads it and clears it.
      if (sensorManager.hasMessage()) {
        out.write("\r\n\r\n  ");
        out.write("\r\n  ");
        out.write("<span id=\"message\">\r\n    ");
        out.write("<CENTER>");
        out.write("<B>");
        out.write("<FONT color=\"red\">");
        out.print( sensorManager.getAndClearMessage() );
        out.write("</FONT>");
        out.write("</B>");
        out.write("</CENTER>\r\n  ");
        out.write("</span>\r\n");
      }
      out.write("\r\n\r\n");
      out.write("<DIV id=\"sensorName\" style=\"text-align: center; vertical-align: middle; ");
      // While a message is shown, the sensor-name heading is written hidden, so the two never
      // appear together.
      out.print( sensorManager.hasMessage() ? "display: none;" : "" );
      out.write("\" >\r\n  ");
      out.write("<H2>");
      out.print( sensorManager.getSensorName() );
      out.write("\r\n  ");
      out.write("<A class=\"IMGLINK\" href=\"");
      out.print( sensorManager.getSensorConfigUrl() );
      out.write("\" >");
      out.write("<img src=\"/images/configuration.png\" alt=\"Cfg\" title=\"Configure ");
      out.print( sensorManager.getSensorName() );
      out.write("\" style=\"height: 15px; width: 15px;\">");
      out.write("</A>");
      out.write("</H2>\r\n");
      out.write("</DIV>\r\n\r\n");
      // Every button in this form is a submit button, and onsubmit returns stopRefresh()'s result,
      // so a false result cancels the post.
      out.write("<FORM id=\"sensorActionForm\" onsubmit=\"return stopRefresh();\">");
      out.write("<INPUT\r\n\tid=\"sensorAction\" type=\"hidden\" name=\"action\" value=\"\" />\r\n");
      out.write("<TABLE>\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TD rowspan=\"3\" valign=\"middle\">");
      out.write("<B>Mass");
      out.write("</B>");
      out.write("</TD>\r\n\t\t");
      out.write("<TD>");
      out.write("<INPUT type=\"submit\" class=\"SENSORBUTTON\" value=\"Center\"\r\n\t\t\tstyle=\"width: 45px;\"\r\n\t\t\tonClick=\"setSensorAction('!{sensorManager.centerMass}')\"\r\n\t\t\ttitle=\"A Sensor Control line must be set to Mass Center in Advanced Configuration to enable\"\r\n\t\t\t");
      // When centering is not possible, the button is written disabled and with tabindex -1, which
      // also takes it out of keyboard tab order. Lock and Unlock below follow the same pattern.
      out.print( sensorManager.isMassCenterable() ? "" : "disabled=\"true\" tabindex=\"-1\"" );
      out.write(" />\r\n\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("<TD rowspan=\"3\" valign=\"middle\" style=\"padding-left: 5px;\">\r\n\t\t");
      out.write("<TABLE class=\"DATA\" style=\"border: solid black 1px; padding: 5px;\">\r\n\t\t\t");
      out.write("<TR>\r\n\t\t\t\t");
      out.write("<TD style=\"padding-bottom: 5px;\">");
      out.write("<b>M1:");
      out.write("</b>");
      out.write("</TD>\r\n\t\t\t\t");
      out.write("<TD ALIGN=\"right\" style=\"padding-bottom: 5px;\">\r\n\t\t\t\t  ");
      // These spans and images are empty, with only ids, so they have no content until something
      // fills them by id.
      out.write("<span  id=\"sensSoh1\">");
      out.write("</span>\r\n\t\t\t\t");
      out.write("</TD>\r\n\t\t\t\t");
      out.write("<TD style=\"padding-bottom: 5px;\">\r\n\t\t\t\t  ");
      out.write("<img id=\"masspos1\" width='67' height='9'>\r\n\t\t\t\t");
      out.write("</TD>\r\n\t\t\t");
      out.write("</TR>\r\n\t\t\t");
      out.write("<TR>\r\n\t\t\t\t");
      out.write("<TD style=\"padding-bottom: 5px;\">");
      out.write("<b>M2:");
      out.write("</b>");
      out.write("</TD>\r\n\t\t\t\t");
      out.write("<TD ALIGN=\"right\" style=\"padding-bottom: 5px;\">");
      out.write("<span\r\n\t\t\t\t\tid=\"sensSoh2\">");
      out.write("</span>");
      out.write("</TD>\r\n\t\t\t\t");
      out.write("<TD style=\"padding-bottom: 5px;\">");
      out.write("<img id=\"masspos2\" width='67'\r\n\t\t\t\t\theight='9'>");
      out.write("</TD>\r\n\t\t\t");
      out.write("</TR>\r\n\t\t\t");
      out.write("<TR>\r\n\t\t\t\t");
      out.write("<TD>");
      out.write("<b>M3:");
      out.write("</b>");
      out.write("</TD>\r\n\t\t\t\t");
      out.write("<TD ALIGN=\"right\">");
      out.write("<span id=\"sensSoh3\">");
      out.write("</span>");
      out.write("</TD>\r\n\t\t\t\t");
      out.write("<TD>");
      out.write("<img id=\"masspos3\" width='67' height='9'>");
      out.write("</TD>\r\n\t\t\t");
      out.write("</TR>\r\n\t\t");
      out.write("</TABLE>\r\n\t\t");
      out.write("</TD>\r\n\t");
      out.write("</TR>\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TD>");
      out.write("<INPUT type=\"submit\" class=\"SENSORBUTTON\" value=\"Lock\"\r\n\t\t\tstyle=\"width: 45px;\"\r\n\t\t\tonClick=\"setSensorAction('!{sensorManager.lockMass}')\"\r\n\t\t\t");
      out.print( sensorManager.isMassLockable() ? "" : "disabled=\"true\" tabindex=\"-1\"" );
      out.write("\r\n\t\t\ttitle=\"A Sensor Control line must be set to Mass Lock in Advanced Configuration to enable\">\r\n\t\t");
      out.write("</TD>\r\n\t");
      out.write("</TR>\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TD>");
      out.write("<INPUT type=\"submit\" class=\"SENSORBUTTON\" value=\"Unlock\"\r\n\t\t\tstyle=\"width: 45px;\"\r\n\t\t\tonClick=\"setSensorAction('!{sensorManager.unlockMass}')\"\r\n\t\t\t");
      out.print( sensorManager.isMassUnlockable() ? "" : "disabled=\"true\" tabindex=\"-1\"" );
      out.write("\r\n\t\t\ttitle=\"A Sensor Control line must be set to Mass Unlock in Advanced Configuration to enable\">\r\n\t\t");
      out.write("</TD>\r\n\t");
      out.write("</TR>\r\n");
      out.write("</TABLE>\r\n\r\n");
      out.write("<TABLE>\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TH style=\"text-align: right;\">Power:");
      out.write("</TH>\r\n\t\t");
      out.write("<TD>\r\n\t\t  ");
      out.write("<TABLE>\r\n\t\t    ");
      out.write("<TR>\r\n          ");
      out.write("<TD>\r\n            ");
      out.write("<span id=\"sensPower\" class=\"SENSORDATA\">");
      out.write("</span>\r\n          ");
      out.write("</TD>\r\n\t\t      ");
      out.write("<TD style=\"vertical-align: middle;\" >\r\n\t\t        ");
      // The power toggle is a link, so it goes through setSensorActionAndSubmit rather than a
      // submit button.
      out.write("<A class=\"IMGLINK\" href=\"javascript: setSensorActionAndSubmit('!{sensorManager.togglePower}');\" >");
      out.write("<IMG src=\"/images/powerToggle.png\" alt=\"Toggle\" name=\"Toggle Sensor Power\" title=\"Toggle Sensor Power\" style=\"height: 15px; width: 15px;\"/>");
      out.write("</A>\r\n\t\t\t\t  ");
      out.write("</TD>\r\n      \t");
      out.write("</TR>\r\n      ");
      out.write("</TABLE>\r\n\t\t");
      out.write("</TD>\r\n\t\t\r\n\t\t");
      out.write("<TD rowspan=\"2\" style=\"border-left: thin; text-align: left;\">\r\n\t\t");
      out.write("<TABLE>\r\n\t\t\t");
      out.write("<TR>\r\n\t\t\t\t");
      out.write("<TH style=\"text-align: right;\">Period:");
      out.write("</TH>\r\n\t\t\t\t");
      out.write("<TD style=\"text-align: center; width: 100%;\">\r\n\t\t\t\t  ");
      out.write("<div class=\"SENSORDATA\" style=\"background-color: ");
      // The period cell gets its background colour and text from the manager. The button beside it
      // shows the opposite mode as its label.
      out.print( sensorManager.getSpLpHtmlColor() );
      out.write("; width: 80%; right: 20%;\">");
      out.print( sensorManager.getSpLp() );
      out.write("</div>\r\n\t\t\t\t");
      out.write("</TD>\r\n\t\t\t\t");
      out.write("<TD style=\"text-align: center; width: 100%;\">\r\n\t\t\t\t  ");
      out.write("<INPUT id=\"spLpButton\" type=\"submit\" class=\"SENSORBUTTON\" value=\"");
      out.print( sensorManager.getOppositeSpLp() );
      out.write("\" style=\"width: 32px;\"\r\n\t\t\t\t\t  onClick=\"setSensorAction('");
      // The posted action picks the other mode: a sensor in long period gets setShortPeriod, and
      // any other state gets setLongPeriod.
      out.print( sensorManager.isLongPeriod() ? "!{sensorManager.setShortPeriod}" : "!{sensorManager.setLongPeriod}" );
      out.write("')\"\r\n\t\t\t\t\t  title=\"Set Sensor to ");
      out.print( sensorManager.isShortPeriod() ? "Long Period" : "Short Period" );
      out.write(" Mode\" \r\n\t\t\t\t\t  ");
      // Without SP/LP support the button is disabled but, unlike the mass buttons, keeps its tab
      // order.
      out.print( sensorManager.isSensorSpLp() ? "" : "disabled=\"true\"" );
      out.write("\r\n\t\t\t\t\t/>\r\n\t\t\t  ");
      out.write("</TD>\r\n\t\t\t");
      out.write("</TR>\r\n\r\n\t\t\t");
      out.write("<TR>\r\n\t\t\t\t");
      out.write("<TH style=\"text-align: right;\">Axis:");
      out.write("</TH>\r\n\t\t\t\t");
      out.write("<TD style=\"text-align: center; \">\r\n\t\t\t\t  ");
      out.write("<div class=\"SENSORDATA\" style=\"background-color: ");
      out.print( sensorManager.getXyzUvwHtmlColor() );
      out.write("; width: 80%; right: 20%;\" >");
      out.print( sensorManager.getXyzUvw() );
      out.write("</div>\r\n\t\t\t\t");
      out.write("</TD>\r\n\t\t\t\t");
      out.write("<TD style=\"text-align: center; \">\r\n\t\t\t\t  ");
      out.write("<INPUT id=\"xyzUvwButton\" type=\"submit\" class=\"SENSORBUTTON\" value=\"");
      out.print( sensorManager.getOppositeXyzUvw() );
      out.write("\" style=\"width: 32px;\"\r\n\t\t\t\t\t\tonClick=\"setSensorAction('");
      // Same toggle for the axis: a UVW sensor posts setXyz, and any other state posts setUvw.
      out.print( sensorManager.isUvw() ? "!{sensorManager.setXyz}" : "!{sensorManager.setUvw}" );
      out.write("')\"\r\n            title=\"Set Sensor to ");
      out.print( sensorManager.getOppositeXyzUvw() );
      out.write(" Mode\"\r\n            ");
      out.print( sensorManager.isSensorXyzUvw() ? "" : "disabled=\"true\"" );
      out.write("\t\t\t\t\t\t\r\n\t\t\t\t\t/>\r\n\t\t\t   ");
      out.write("</TD>\r\n\t\t\t");
      out.write("</TR>\r\n\t\t");
      out.write("</TABLE>\r\n\t\t");
      out.write("</TD>\r\n\t");
      out.write("</TR>\r\n\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TH style=\"text-align: right;\">Calibrate:");
      out.write("</TH>\r\n\t\t");
      out.write("<TD>\r\n\t\t  ");
      // This comment goes out in the HTML itself, warning editors to keep the anchor tags free of
      // spaces.
      out.write("<!--  do not put any spaces in the A tags.  It causes underscores in konqueror and IE -->\r\n\t    ");
      out.write("<A class=\"IMGLINK\" href=\"javascript: setSensorActionAndSubmit('!{sensorManager.startCalibration}')\">");
      out.write("<IMG src=\"/images/player_play.png\" alt=\"Start\" title=\"Start Calibration\" style=\"height: 15px; width: 15px;\"/>");
      out.write("</A>\r\n      ");
      out.write("<A class=\"IMGLINK\" href=\"javascript: setSensorActionAndSubmit('!{sensorManager.stopCalibration}')\">");
      out.write("<IMG src=\"/images/stop.png\" alt=\"Stop\" title=\"Stop Calibration\" style=\"height: 15px; width: 15px;\"/>");
      out.write("</A>\r\n      ");
      out.write("<A class=\"IMGLINK\" href=\"");
      out.print( sensorManager.getCalibrationConfigUrl() );
      out.write("\">");
      out.write("<IMG src=\"/images/configuration.png\" alt=\"Cfg\" title=\"Configure Calibration\" style=\"height: 15px; width: 15px;\">");
      out.write("</A>      \r\n\t\t");
      out.write("</TD>\r\n\t");
      out.write("</TR>\r\n");
      out.write("</TABLE>\r\n");
      out.write("</FORM>\r\n\r\n");
      // Changing either combo box calls safeFormSubmit on this form, which posts the newly
      // selected scale under the bean property name given in the include URL.
      out.write("<form name=\"wfSubscribeForm\" onsubmit=\"return stopRefresh();\">\r\n");
      out.write("<table width=\"100%\" style=\"border-top: solid black 1px;\">\r\n\t");
      out.write("<tr>\r\n\t\t");
      out.write("<td align=\"right\">");
      out.write("<B>Time:");
      out.write("</B>");
      out.write("</td>\r\n\t\t");
      out.write("<td>");
      // The selected item is the bean's current horizontal scale, turned into a string and
      // URL-encoded with the platform default charset. The name and onChange parameters are
      // already percent-encoded: %21%7B is "!{" and %7D is "}".
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/util/comboBox.jsp?name=%21%7BsensorWaveformBean.horizontalScale%7D&items=waveFormHScales&selectedItem=" + java.net.URLEncoder.encode("" + sensorWaveformBean.getHorizontalScale()) + "&" + "onChange=" + "safeFormSubmit%28document.wfSubscribeForm%29%3B", out, false);
      out.write("</td>\r\n\t\t");
      out.write("<td align=\"right\">");
      out.write("<B>Scale:");
      out.write("</B>");
      out.write("</td>\r\n\t\t");
      out.write("<td>");
      // Same include for the vertical scale, reading its options from waveFormVScales.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/util/comboBox.jsp?name=%21%7BsensorWaveformBean.verticalScale%7D&items=waveFormVScales&selectedItem=" + java.net.URLEncoder.encode("" + sensorWaveformBean.getVerticalScale()) + "&" + "onChange=" + "safeFormSubmit%28document.wfSubscribeForm%29%3B", out, false);
      out.write("</td>\r\n\t");
      out.write("</tr>\r\n");
      out.write("</table>\r\n");
      out.write("</form>\r\n\r\n");
      out.write("<table border=\"0\" padding=\"0\" width=\"100%\">\r\n\t");
      out.write("<tr>\r\n\t\t");
      out.write("<td align=\"left\">\r\n\t\t  ");
      out.write("<form name=\"wfChangeForm\" onsubmit=\"return stopRefresh();\">\r\n");

  // With one trace showing, the hidden fields switch back to three traces of height 35, and a Next
  // Ch link is offered. In any other case they switch to one trace of height 105. Worked: 3 × 35 =
  // 105, so the single trace fills the same total height as three.
  if (sensorWaveformBean.getNumAutoSubscribe() == 1) {

      out.write("\r\n\t\t");
      out.write("<input type=\"hidden\" name=\"!{sensorWaveformBean.numAutoSubscribe}\"\r\n\t\t\tvalue=\"3\"> ");
      out.write("<input type=\"hidden\"\r\n\t\t\tname=\"!{sensorWaveformBean.traceHeight}\" value=\"35\"> ");
      out.write("<a\r\n\t\t\thref='javascript:safeFormSubmit(document.wfChangeForm)'>Show Three");
      out.write("</a> ");
      out.write("<a\r\n\t\t\thref='javascript:safeFormSubmit(document.wfNextForm)'>Next Ch");
      out.write("</a> ");

  } else {

      out.write("\r\n\t\t");
      out.write("<input type=\"hidden\" name=\"!{sensorWaveformBean.numAutoSubscribe}\"\r\n\t\t\tvalue=\"1\"> ");
      out.write("<input type=\"hidden\"\r\n\t\t\tname=\"!{sensorWaveformBean.traceHeight}\" value=\"105\"> ");
      out.write("<a\r\n\t\t\thref='javascript:safeFormSubmit(document.wfChangeForm)'>Show One");
      out.write("</a>\r\n");

  }

      out.write("\r\n\t\t  ");
      out.write("</form>\r\n\t\t\t");
      // This separate form exists only so the Next Ch link can post the nextChannel action by
      // itself.
      out.write("<form name=\"wfNextForm\" onsubmit=\"return stopRefresh();\">");
      out.write("<input\r\n\t\t\t\ttype=\"hidden\" name=\"action\" value=\"!{sensorWaveformBean.nextChannel}\" />\r\n\t\t\t");
      out.write("</form>\r\n\t\t");
      out.write("</td>\r\n\t\t");
      out.write("<td align=\"right\" style=\"text-align: right\">\r\n\t\t  ");
      out.write("<B>S");
      out.write("<sub>sys");
      out.write("</sub>:");
      out.write("</B>\r\n\t\t  ");
      out.write("<span class=\"SENSORDATA\"> \r\n\t\t    ");
      // The system sensitivity value and its units are written as empty spans with ids.
      out.write("<span id=\"systemSensitivity\">");
      out.write("</span>&nbsp;\r\n\t\t    ");
      out.write("<span id=\"systemSensitivityUnits\">");
      out.write("</span> \r\n\t\t  ");
      out.write("</span>\r\n\t\t");
      out.write("</td>\r\n\t");
      out.write("</tr>\r\n");
      out.write("</table>\r\n\r\n");
      out.write("\r\n");
      // The waveform image is written without a src attribute.
      out.write("<IMG ID='waveforms' ALT='Waveform Image'\r\n\tstyle='margin: 0px; border: 0px; padding: 0px; line-height: 0px;'>\r\n\r\n");
      // The update frame and footer are included last, after all page content.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/util/updateFrame.jsp", out, false);
      out.write("\r\n\r\n");
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n\r\n\r\n\r\n");
    } catch (Throwable t) {
      // Goes back to the original writer and discards any buffered output, so partial HTML is not
      // sent ahead of the error page. A zero buffer size means output has already gone out and
      // cannot be cleared.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // If the page context was never created, the Throwable is not passed on and the response is
      // left as is.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on success and on failure, giving back the page context whenever a factory was
      // obtained.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
