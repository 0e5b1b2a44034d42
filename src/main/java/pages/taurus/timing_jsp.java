/*
 * Renders a status table for the system clock, GPS engine and location. Every value cell is an
 * empty span identified by an id. Before the table, the page loads updater.js and places the
 * output of timingupdate.jsp, called with initial=true, inside a script element. That output
 * assigns the first set of values to parent.updates without calling parent.processUpdates(). The
 * span ids here must equal the "name" entries the update page emits, because values reach these
 * cells only through those ids.
 */
package pages.taurus;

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

public class timing_jsp extends HttpJspBase {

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
      // Uses the same content type and charset as the update page whose output is inlined below.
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
      // The src path is absolute from the site root, not relative to this page.
      out.write("<script language=\"javascript\" src='/scripts/updater.js'>");
      out.write("\r\n");
      out.write("</script>\r\n");
      out.write("\r\n");
      // Everything the next include writes becomes the body of this script element, so the
      // included page must emit only script text.
      out.write("<script language=\"javascript\">");
      out.write("\r\n");
      // The relative path resolves in this page's directory. With initial=true the update page
      // skips its parent.processUpdates() call, so this load only sets parent.updates.
      JspRuntimeLibrary.include(request, response, "timingupdate.jsp?initial=true", out, false);
      out.write("\r\n");
      out.write("</script>\r\n");
      out.write("\r\n");
      // The update page uses this class in its footnote markup (span class='bold') for the
      // asterisk.
      out.write("<STYLE TYPE=\"text/css\">\r\n");
      out.write("  .bold {font: 10pt helvetica, sans-serif; font-weight: bold; }\r\n");
      out.write("</STYLE>\r\n");
      out.write("\r\n");
      out.write("<TABLE>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD COLSPAN=\"2\">");
      out.write("<U>");
      out.write("<B>System Clock");
      out.write("</B>");
      out.write("</U>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b>System Time:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("      ");
      out.write("<!--The Hidden Frame will update this span-->\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      // Filled from getDisplayTimeofTimeUncertainty in the update page, not from a separate clock
      // reading.
      out.write("<span id=\"systemTime\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b>PLL State:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("      ");
      out.write("<!--The Hidden Frame will update this span-->\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      // Receives the formatted timing phase-lock value.
      out.write("<span id=\"phaseLock\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b>Uncertainty:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("     ");
      out.write("<!--The Hidden Frame will update this span-->\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      // The update page formats this value and timeError as durations with the microseconds unit
      // token.
      out.write("<span id=\"timeUncertainty\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b>Time Error:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("     ");
      out.write("<!--The Hidden Frame will update this span-->\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      out.write("<span id=\"timeError\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b>DAC Count:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("     ");
      out.write("<!--The Hidden Frame will update this span-->\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      // Receives the formatted timing DAC count.
      out.write("<span id=\"dacCount\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD COLSPAN=\"2\">");
      out.write("<U>");
      out.write("<B>GPS Engine");
      // Receives "  * " when GPS is off and an empty string otherwise, which marks this heading as
      // holding old data.
      out.write("<span id=\"footnoteMarker1\">");
      out.write("</span>");
      out.write("</B>");
      out.write("</U>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b>State:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      // This span and the next three receive GPS status, satellite count, PDOP and TDOP, each
      // passed through DisplayFormatter.format.
      out.write("<span id=\"gpsEngineState\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b># Satellites:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      out.write("<span id=\"numSatellites\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b>PDOP:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      out.write("<span id=\"gpspdop\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b>TDOP:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      out.write("<span id=\"gpstdop\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD COLSPAN=\"2\">");
      out.write("<U>");
      out.write("<B>Location");
      // Receives the same marker as footnoteMarker1, so both headings are marked together.
      out.write("<span id=\"footnoteMarker2\">");
      out.write("</span>");
      out.write("</B>");
      out.write("</U>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b>Latitude:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      // Latitude, longitude and altitude are printed as the update page receives them, without
      // DisplayFormatter.
      out.write("<span id=\"latitude\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b>Longitude:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      out.write("<span id=\"longitude\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<b>Altitude:");
      out.write("</b>");
      out.write("</TD>\r\n");
      out.write("      ");
      out.write("<TD CLASS=\"DATA\">");
      out.write("<span id=\"altitude\">");
      out.write("</span>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("</TABLE>\r\n");
      out.write("\r\n");
      // Holds the "GPS info as of" line with the last GPS update time while GPS is off, and an
      // empty string otherwise.
      out.write("<span id=\"footnote\">");
      out.write("</span>\r\n");
      out.write("\r\n");
      // Included last, after every span it could refer to is already in the markup.
      JspRuntimeLibrary.include(request, response, "/pages/util/updateFrame.jsp", out, false);
      out.write("\r\n");
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      // Clears partial table markup before the exception is handed on.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Releases the page context even when an include fails.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
