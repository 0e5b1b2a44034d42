/*
 * Builds the start page shown once the system leaves its splash screen. It writes the header, an
 * optional banner from the message request parameter, and updater.js with the first
 * statusupdate.jsp answer in an inline script. It then adds a grid of six status cells, a readings
 * table, an empty waveform image and the footer. Cells, spans and the image carry ids but no
 * values, so everything displayed comes from script acting on the update. The splash test comes
 * first so no output precedes the forward.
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
 * The start page: the state of timing, door, sensor, power, ethernet and store, the supply, power
 * and temperature readings, the running mode, the store use and the latest waveforms. Every span
 * and cell id here is a "name" that statusupdate.jsp fills; its first answer is included below and
 * updater.js applies it and the later ones. Until the system may leave the splash page, the splash
 * page is shown instead.
 */
public class status_jsp extends HttpJspBase {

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

	// Nothing has been written yet, so the forward replaces the whole response; return ends this
	// request here, while finally still releases the page context.
	if (!MissionControl.instance().canMoveOffSplashPage()) {
	  pageContext.forward("/pages/common/splash.jsp");
	  return;
	}

      out.write("\r\n");
      // The escaped parentheses decode to initialUpdate(), handed to the header as its onLoad
      // parameter along with the Status title.
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Status&onLoad=initialUpdate%28%29", out, false);
      out.write("\r\n\r\n");
	String message = request.getParameter("message");
	// A null or empty message writes no banner at all; for example, ?message=Saved gives a centred
	// bold Saved with the id message.
	if (message != null && message.length() > 0) {
      out.write("<CENTER><B ID=\"message\">");
      // The text goes through the common progress body page's escapeHtml before being printed, not
      // straight from the request.
      out.print(pages.common.util.progressBody_jsp.escapeHtml(message));
      out.write("</B></CENTER>\r\n");
	}
      out.write("<script type=\"text/javascript\" language=\"javascript\" src='/scripts/updater.js'>\r\n");
      out.write("</script>\r\n\r\n");
      // Opened before the include and closed after it, so the update is emitted as script text;
      // statusupdate.jsp is resolved relative to this page.
      out.write("<script type=\"text/javascript\" language=\"javascript\">\r\n");
      // With initial=true the update only assigns parent.updates; initialUpdate() applies it.
      JspRuntimeLibrary.include(request, response, "statusupdate.jsp?initial=true", out, false);
      out.write("\r\n</script>\r\n\r\n");

      // Six status cells, three per row; their ids, not their position, tie each cell to its entry
      // in the update.
      out.write("<TABLE WIDTH=\"100%\" cellspacing=\"1\" cellpadding=\"1\">\r\n");
      out.write("  <TR>\r\n");
      out.write("    <TD ID=\"pllCell\" CLASS=\"DATA\" ALIGN=\"center\"></TD>\r\n");
      out.write("    <TD ID=\"doorCell\" CLASS=\"DATA\" ALIGN=\"center\"></TD>\r\n");
      out.write("    <TD ID=\"sensorCell\" CLASS=\"DATA\" ALIGN=\"center\"></TD>\r\n");
      out.write("  </TR>\r\n");
      out.write("  <TR>\r\n");
      out.write("    <TD ID=\"powerCell\" CLASS=\"DATA\" ALIGN=\"center\"></TD>\r\n");
      out.write("    <TD ID=\"ethernetCell\" CLASS=\"DATA\" ALIGN=\"center\"></TD>\r\n");
      out.write("    <TD ID=\"storeCell\" CLASS=\"DATA\" ALIGN=\"center\"></TD>\r\n");
      out.write("  </TR>\r\n");
      out.write("</TABLE>\r\n\r\n");

      out.write("<TABLE WIDTH=\"100%\">\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Time:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"currentTime\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Supply:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"batteryVoltage\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Power:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"powerUsage\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Temperature:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"temperature\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Mode:</B></TD>\r\n");
      // The Mode row shows two spans side by side, runningMode then numChannels, separated by one
      // space.
      out.write("      <TD CLASS=\"DATA\"><span id=\"runningMode\"></span> <span id=\"numChannels\"></span></TD></TR>\r\n");
      // The last two labels are spans too, so their text, not just the value, is supplied by the
      // update.
      out.write("  <TR><TD ALIGN=\"right\"><B><span id=\"storeUsedLabel\"></span></B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"storeUsed\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B><span id=\"storeTimeLabel\"></span></B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"storeTime\"></span></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\"><B>Packets Stored:</B></TD>\r\n");
      out.write("      <TD CLASS=\"DATA\"><span id=\"totalPacketsStored\"></span></TD></TR>\r\n");
      out.write("</TABLE>\r\n\r\n");

      // No src is written, so the page itself supplies no picture; the zero margin, border,
      // padding and line-height keep the image flush with what surrounds it.
      out.write("<IMG ID='waveforms' ALT='Waveform Image'\r\n\tstyle='margin: 0px; border: 0px; padding: 0px; line-height: 0px;'>\r\n\r\n");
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
