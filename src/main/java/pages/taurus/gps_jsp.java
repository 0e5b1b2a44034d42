/*
 * Builds the static GPS satellite page: a twelve-row table whose cells are empty SPANs with
 * indexed ids, plus a footnote SPAN, for the update data to fill. Inside a script tag it includes
 * gpsupdate.jsp with initial=true, so the page starts with the first parent.updates object already
 * defined. The same browser test decides whether the "Last Updated" header and the update cells
 * are written, so the columns always line up. The update-frame page is included last, after the
 * table.
 */
package pages.taurus;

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
import org.apache.jasper.runtime.JspRuntimeLibrary;

public class gps_jsp extends HttpJspBase {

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
      // Arguments are: no error page URL, a session is needed, an 8192-byte buffer, and auto-flush
      // on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // Kept so the catch block can get back the page writer even if out has been changed.
      _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n\r\n");

    // Computed once and used for both the header and every row, so each row has as many cells as
    // the header has columns.
    boolean showUpdateColumn = !TaurusServletUtilities.isTaurusBrowser(request);

      out.write("\r\n\r\n");
      out.write("<script language=\"javascript\" src='/scripts/updater.js'>\r\n");
      out.write("</script>\r\n\r\n");
      out.write("<script language=\"javascript\">\r\n");
      // The included page's output becomes the body of this script element; initial=true stops it
      // from adding the processUpdates() call.
      JspRuntimeLibrary.include(request, response, "gpsupdate.jsp?initial=true", out, false);
      out.write("\r\n");
      out.write("</script>\r\n\r\n");
      out.write("<TABLE>\r\n");
      out.write("<TR>");
      out.write("<TH>PRN");
      out.write("</TH>");
      out.write("<TH>Status");
      out.write("</TH>");
      out.write("<TH>Elev");
      out.write("</TH>");
      out.write("<TH>Azim");
      out.write("</TH>");
      out.write("<TH>Signal");
      out.write("</TH>\r\n");

      	if (showUpdateColumn) {   

      out.write("\r\n  ");
      out.write("<TH>Last Updated");
      out.write("</TH>  \r\n");

      	}  

      out.write("\r\n\r\n");
      out.write("</TR>\r\n");

    // One empty row per satellite slot; filled in by the update script
    for (int i=0; i<12; i++) {

      // The ids match the names gpsupdate_jsp emits for satellite index i; slot 3, for example,
      // gets prn3, flag3, elevation3, azimuth3, signal3 and maybe update3.
      out.write("\r\n  ");
      out.write("<TR>\r\n    ");
      out.write("<TD ALIGN='right' CLASS='DATA'>");
      out.write("<SPAN id='prn");
      // Appends the slot index, so the id written for slot 0 is prn0.
      out.print(i);
      out.write("'>");
      out.write("</SPAN>");
      out.write("</TD>\r\n    ");
      out.write("<TD CLASS='DATA'>");
      out.write("<SPAN id='flag");
      out.print(i);
      out.write("'>");
      out.write("</SPAN>");
      out.write("</TD>\r\n    ");
      out.write("<TD ALIGN='right' CLASS='DATA'>");
      out.write("<SPAN id='elevation");
      out.print(i);
      out.write("'>");
      out.write("</SPAN>");
      out.write("</TD>\r\n\t\t");
      out.write("<TD ALIGN='right' CLASS='DATA'>");
      out.write("<SPAN id='azimuth");
      out.print(i);
      out.write("'>");
      out.write("</SPAN>");
      out.write("</TD>\r\n    ");
      out.write("<TD ALIGN='right' CLASS='DATA'>");
      out.write("<SPAN id='signal");
      out.print(i);
      out.write("'>");
      out.write("</SPAN>");
      out.write("</TD>\r\n");


      	// Same flag as the header, so the update cell appears only when the "Last Updated" column
      	// exists.
      	if (showUpdateColumn) {   

      out.write("\r\n    \t");
      out.write("<TD ALIGN='right' CLASS='DATA'>");
      out.write("<SPAN id='update");
      out.print(i);
      out.write("'>");
      out.write("</SPAN>");
      out.write("</TD>\r\n");

      	}  

      out.write("\r\n  ");
      out.write("</TR>  \r\n");

    }

      out.write("\r\n");
      out.write("</TABLE>\r\n\t");
      out.write("<CENTER>");
      // Filled through the "footnote" entry that gpsupdate_jsp always emits, even when its text is
      // empty.
      out.write("<SPAN id=\"footnote\">");
      out.write("</SPAN>");
      out.write("</CENTER>\r\n\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/util/updateFrame.jsp", out, false);
      out.write("\r\n\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      // Throws away any partly written page still in the buffer before the error is handled.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
      return;
    } finally {
      // Runs on every exit, including an exception, so the page context is always handed back to
      // the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
