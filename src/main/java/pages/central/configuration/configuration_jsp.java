/*
 * Builds the Configuration page from a header panel, the configuration user interface under
 * /configui/, and the footer panel. Each is included at request time with this request's own
 * parameters. The page title comes from a request parameter, with a fixed fallback, and is
 * URL-encoded into the header's path. Failures are forwarded to the Central error page.
 */
package pages.central.configuration;

import ca.syberia.apollo.ui.util.MenuFactory;

import java.io.IOException;
import java.net.URLEncoder;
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
 * The Central "Configuration" page: header with the menu, the configuration
 * user interface (/configui/) for the request's display group ("target", the root group without
 * one) and the footer. The configuration form posts back to this page, which passes the post on
 * to the configuration user interface.
 */
public class configuration_jsp extends HttpJspBase {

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
      // The error page receives any exception handlePageException is given. The other arguments
      // are a session, an 8192-character buffer and auto-flush.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			"/pages/central/util/errorPage.jsp", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

	String pageTitle = request.getParameter(MenuFactory.PAGE_TITLE_TAG);
	// A missing or empty parameter both give the default title.
	if (pageTitle == null || pageTitle.length() == 0) {
	  pageTitle = "Configuration";
	}

      out.write("\r\n");
      // Encoding keeps a title from breaking the header's query string: a space becomes '+' and
      // '&' and '=' are escaped. For example, "Display Groups" is sent as "Display+Groups".
      JspRuntimeLibrary.include(request, response, "/pages/central/util/headerPanel.jsp?pageTitle=" + URLEncoder.encode(pageTitle), out, false);
      out.write("\r\n");
      // The include hands the same request object to /configui/, so a posted form's method and
      // parameters reach it unchanged.
      JspRuntimeLibrary.include(request, response, "/configui/", out, false);
      out.write("\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/central/util/footerPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      // Clearing stops half-written page text from going out ahead of the error page. Text already
      // flushed is not affected.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Returns the page context to the factory after every request.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
