/*
 * Lays out a three-column table of empty, id-tagged slots and two blank images, and writes a first
 * set of GPS values inline as script so the slots can be filled at once. The updater.js script is
 * loaded first, then the inline update answer, then the table and time stamp, and last the shared
 * update frame. No GPS value is produced in this servlet. Each slot gets its content only through
 * its id.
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

/**
 * The GPS map tab of the timing page: the plot of the satellites' positions ("location") and
 * signals ("signal") and the GPS summary, in elements whose ids are the names that
 * gpsgraphicupdate.jsp sends text and image paths for. Its first answer is included below.
 */
public class gpsgraphic_jsp extends HttpJspBase {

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
      // Comes before the inline block; the browser runs script elements in document order.
      out.write("<script language=\"javascript\" src='/scripts/updater.js'>\r\n");
      out.write("</script>\r\n\r\n");
      // Opens a script element, so what the include writes before the closing tag runs as
      // JavaScript instead of showing as HTML.
      out.write("<script language=\"javascript\">\r\n");
      // With initial=true the answer only assigns parent.updates; initialUpdate() applies it.
      JspRuntimeLibrary.include(request, response, "gpsgraphicupdate.jsp?initial=true", out, false);
      out.write("\r\n");
      out.write("</script>\r\n\r\n");
      // Three columns: the position image, a label and a value.
      out.write("<TABLE>\r\n");
      out.write("  <TR>");
      // ROWSPAN 6 lets the 120 by 120 position image stand beside the six label rows: State, PDOP,
      // TDOP, Latitude, Longitude and Altitude.
      out.write("<TD ROWSPAN=\"6\" VALIGN=\"top\">");
      // No SRC is written; the picture appears only once an update supplies an image path for the
      // id "location".
      out.write("<IMG ID=\"location\" ALT=\"Satellite Positions\" WIDTH=\"120\" HEIGHT=\"120\">");
      out.write("</TD>\r\n");
      out.write("      <TD ALIGN=\"right\">");
      out.write("<B>State:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      // Written empty; the engine state arrives by the id gpsEngineStatus, as do the values of the
      // spans below by their ids.
      out.write("<SPAN id=\"gpsEngineStatus\">");
      out.write("</SPAN>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  <TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>PDOP:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      // Position quality figures: gpspdop and gpstdop are the ids the update answers fill.
      out.write("<SPAN id=\"gpspdop\">");
      out.write("</SPAN>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  <TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>TDOP:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      out.write("<SPAN id=\"gpstdop\">");
      out.write("</SPAN>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  <TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Latitude:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      // Latitude, longitude and altitude each have their own span, so one update can change any of
      // them alone.
      out.write("<SPAN id=\"latitude\">");
      out.write("</SPAN>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  <TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Longitude:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      out.write("<SPAN id=\"longitude\">");
      out.write("</SPAN>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  <TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Altitude:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      out.write("<SPAN id=\"altitude\">");
      out.write("</SPAN>");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  <TR>");
      // COLSPAN 3 stretches this last row under all three columns, below the six rows that the
      // position image spans.
      out.write("<TD COLSPAN=\"3\">");
      // Left without SRC like the position image; its path comes by the id "signal".
      out.write("<IMG ID=\"signal\" ALT=\"Satellite Signals\" WIDTH=\"220\" HEIGHT=\"40\">");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("</TABLE>\r\n");
      out.write("<CENTER>");
      out.write("<B>GPS info as of ");
      out.write("</B>");
      // The time of the shown values, outside the table, filled by the id gpsTime like the others.
      out.write("<SPAN id=\"gpsTime\">");
      out.write("</SPAN>");
      out.write("</CENTER>\r\n\r\n");
      // Included last, after every id the updates address has been written.
      JspRuntimeLibrary.include(request, response, "/pages/util/updateFrame.jsp", out, false);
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
