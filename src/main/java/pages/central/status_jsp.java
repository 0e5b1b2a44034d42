/*
 * Serves the Central main page. Until MissionControl allows leaving the splash page, it forwards
 * to the common splash page and writes nothing. After that it writes the Central header titled
 * Main, an optional message taken from the request's message parameter, the status body and the
 * footer. All of these go into one buffered writer, and any failure clears the unsent buffer and
 * goes to the page context.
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
 * The Central start page ("Main"): header with the menu, the status body and the footer. Until the
 * system may leave the splash page, the splash page is shown instead.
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

	// Checked before any output, so the forward can still replace the whole response. The return
	// keeps this page from writing after it.
	if (!MissionControl.instance().canMoveOffSplashPage()) {
	  pageContext.forward("/pages/common/splash.jsp");
	  return;
	}

      out.write("\r\n");
      // Flush false keeps the output so far buffered. The title reaches the header as a query
      // parameter.
      JspRuntimeLibrary.include(request, response, "/pages/central/util/headerPanel.jsp?pageTitle=Main", out, false);
      out.write("\r\n");
	String message = request.getParameter("message");
	// Both a missing and an empty parameter skip the message line.
	if (message != null && message.length() > 0) {
      out.write("<CENTER><B ID=\"message\">");
      // Request text is passed through the common progress body page's escapeHtml before being
      // placed inside the B element with id message.
      out.print(pages.common.util.progressBody_jsp.escapeHtml(message));
      out.write("</B></CENTER>\r\n");
	}
      // The status body writes its two tables into this same writer between the message and the
      // footer.
      JspRuntimeLibrary.include(request, response, "/pages/central/statusBody.jsp", out, false);
      out.write("\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/central/util/footerPanel.jsp", out, false);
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
