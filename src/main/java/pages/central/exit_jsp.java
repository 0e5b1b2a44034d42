/*
 * Builds the Exit page, which works in two steps. A request without the "shutdown" parameter shows
 * a form whose submit button sends that parameter back to this page. A request with it writes a
 * notice, flushes it to the client and then calls MissionControl.forceShutdown. Both branches are
 * wrapped by the header and footer panels, and failures go to the Central error page.
 */
package pages.central;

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
 * The Central "Exit" page: asks for confirmation, then ("shutdown") asks MissionControl to shut
 * Apollo down.
 */
public class exit_jsp extends HttpJspBase {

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
      // Errors are forwarded to errorPage.jsp. The writer is buffered at 8192 characters and
      // auto-flushes.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			"/pages/central/util/errorPage.jsp", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/central/util/headerPanel.jsp?pageTitle=Exit", out, false);
      out.write("\r\n<BR><BR>\r\n");

	// Any value counts, including an empty one. Only the parameter's presence is tested.
	if (request.getParameter("shutdown") != null) {

      out.write("<P ID=\"exitState\">Apollo Central has been asked to shut down.</P>\r\n<P>Please wait...</P>\r\n");
	// Sends the header and notice before the shutdown starts. This also commits the response, so a
	// later failure cannot clear this text.
	out.flush();
	// This call happens only after the flush, so the user has been told before the shutdown
	// begins.
	MissionControl.instance().forceShutdown();
	} else {

      // The form has no METHOD, so it submits by GET. The named button adds shutdown=Shutdown to
      // the query string.
      out.write("<CENTER>\r\n<FORM NAME=\"exit\" ACTION=\"exit.page\">\r\n");
      out.write("\t<INPUT CLASS=\"NMXBUTTON\" TYPE=\"submit\" NAME=\"shutdown\" VALUE=\"Shutdown\">\r\n");
      out.write("</FORM>\r\n</CENTER>\r\n<BR><BR>\r\n<HR>\r\n");
      out.write("<TABLE BORDER=\"1\">\r\n\t<TR><TD>\r\n\t\t<P>\r\n\t\t<I>Shutdown</I> asks Apollo Central to shut down: its web pages and\r\n");
      out.write("\t\tits access to the store end until it is started again.\r\n\t\t</P>\r\n\t</TD></TR>\r\n</TABLE>\r\n");
	}

      out.write("\r\n");
      // Written in both branches. After a shutdown it depends on forceShutdown returning.
      JspRuntimeLibrary.include(request, response, "/pages/central/util/footerPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // Forwards the failure to the configured error page.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
