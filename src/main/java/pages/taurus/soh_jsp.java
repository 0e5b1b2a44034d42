/*
 * Serves the live state-of-health page. Once the system may leave the splash screen, it writes the
 * header and loads updater.js. It then embeds the first answer from sohupdate.jsp in an inline
 * script, lays out a two-column table of labelled empty spans and ends with the footer. The page
 * holds no readings itself; each one appears only when script fills the span whose id matches a
 * name in the update. Everything runs top to bottom in one pass, so the order of writes is the
 * order of the HTML.
 */
package pages.taurus;

import ca.syberia.apollo.MissionControl;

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
import org.apache.jasper.runtime.JspRuntimeLibrary;

/**
 * The SOH menu page: the digitizer's temperature, the supply voltage, the currents drawn by the
 * NMX bus, sensor, serial ports, controller and digitizer, and the four external SOH voltages.
 * Every span id is a "name" that sohupdate.jsp fills; its first answer is included below and
 * updater.js applies it and the later ones. Until the system may leave the splash page, the
 * splash page is shown instead.
 */
public class soh_jsp extends HttpJspBase {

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

	// Checked before anything is written, so the forward can still drop the empty buffer and the
	// splash page replaces this one entirely; return stops the rest, while finally still releases
	// the page context.
	if (!MissionControl.instance().canMoveOffSplashPage()) {
	  pageContext.forward("/pages/common/splash.jsp");
	  return;
	}

      out.write("\r\n");
      // onLoad=initialUpdate%28%29 decodes to initialUpdate(), and pageTitle=SOH to the title SOH;
      // both reach the header page as request parameters.
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=SOH&onLoad=initialUpdate%28%29", out, false);
      out.write("\r\n\r\n");
      // updater.js is referenced before the inline script, so it comes first in document order.
      out.write("<script type=\"text/javascript\" language=\"javascript\" src='/scripts/updater.js'>\r\n");
      out.write("</script>\r\n\r\n");
      // The script tag is opened here and closed after the include, so whatever sohupdate.jsp
      // writes lands inside it as script text; the relative path resolves against this page's
      // directory.
      out.write("<script type=\"text/javascript\" language=\"javascript\">\r\n");
      // With initial=true the update only assigns parent.updates; initialUpdate() applies it.
      JspRuntimeLibrary.include(request, response, "sohupdate.jsp?initial=true", out, false);
      out.write("\r\n</script>\r\n\r\n");

      // Each DATA cell holds an empty span, and the ids here and the names in sohupdate.jsp's
      // output must be changed together.
      out.write("<TABLE>\r\n");
      out.write("  <TR><TD COLSPAN=\"2\"><U><B>System</B></U></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Time:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"currentTime\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Temperature:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"temperature\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Supply:</B></TD>\r\n");
      // The Supply row's span id is battery, not supply, so match rows by id rather than by label.
      out.write("      <TD CLASS=\"DATA\"><span id=\"battery\"></span></TD></TR>\r\n");
      out.write("  <TR><TD COLSPAN=\"2\"><U><B>Current</B></U></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>NMX Bus:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"nmxPower\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Sensor:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"sensorPower\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Serial:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"serialPower\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Controller:</B></TD>\r\n");
      // The Controller and Digitizer rows read tcpPower and tdpPower; their labels and ids differ,
      // so match them by id.
      out.write("      <TD CLASS=\"DATA\"><span id=\"tcpPower\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Digitizer:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"tdpPower\"></span></TD></TR>\r\n");
      out.write("  <TR><TD COLSPAN=\"2\"><U><B>External SOH</B></U></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>SOH 1:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"extSoh1\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>SOH 2:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"extSoh2\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>SOH 3:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"extSoh3\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>SOH 4:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"extSoh4\"></span></TD></TR>\r\n");
      out.write("</TABLE>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
