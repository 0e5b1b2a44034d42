/*
 * Renders a shared page frame: it reads request parameters, includes a header panel with six of
 * them URL-encoded into its query string, then writes either placeholder text or the page named by
 * bodyContent, then includes a footer panel. All output passes through the page context's writer.
 * Any throwable clears that writer's buffer and is handed to the error page, and the context is
 * released whether or not an error occurs.
 */
package pages.taurus.util;

import ca.syberia.web.HtmlUtilities;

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

public class layout_jsp extends HttpJspBase {

  private static Vector includes = null;

  public List getIncludes() {
    return includes;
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
      // The arguments name the error page, ask for a session, and set an 8192-byte buffer with
      // autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
          "/pages/taurus/util/errorPage.jsp", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n");

	String bodyContent = HtmlUtilities.includedParameter(request, "bodyContent");
	String cssStyle    = request.getParameter("cssStyle");
	String sectionTitle = request.getParameter("sectionTitle");

	// passed on to the header panel, which hides the menu when it is TRUE
	String suppressMenu = request.getParameter("suppressMenu");
	String onLoad       = HtmlUtilities.includedParameter(request, "onLoad");
	String onUnload     = HtmlUtilities.includedParameter(request, "onUnload");


      out.write("\r\n\r\n");
      // Each missing parameter becomes an empty string before encoding, so the header always
      // receives all six keys; for example, an absent sectionTitle is sent as "sectionTitle=".
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=" + URLEncoder.encode("" + (request.getParameter("pageTitle") == null ? "" : request.getParameter("pageTitle")) ) + "&" + "cssStyle=" + URLEncoder.encode("" + (cssStyle == null ? "" : cssStyle) ) + "&" + "sectionTitle=" + URLEncoder.encode("" + (sectionTitle == null ? "" : sectionTitle) ) + "&" + "suppressMenu=" + URLEncoder.encode("" + (suppressMenu == null ? "" : suppressMenu) ) + "&" + "onLoad=" + URLEncoder.encode("" + (onLoad == null ? "" : onLoad) ) + "&" + "onUnload=" + URLEncoder.encode("" + (onUnload == null ? "" : onUnload) ), out, false);
      out.write("    \r\n\r\n\r\n");


  // Without bodyContent, the fixed text "Select from Menu" takes the place of the body.
  if (bodyContent == null) {

      out.write("\r\n\tSelect from Menu\r\n");


  } else {

      out.write("\r\n");
      // The bodyContent value is used directly as the include path, and flush is false, so
      // buffered header output is not forced out first.
      JspRuntimeLibrary.include(request, response, bodyContent, out, false);
      out.write("\r\n");


  }

      out.write("\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      // Clearing drops unflushed partial output before the error page renders, but output already
      // flushed by autoflush cannot be cleared.
      if (out != null && out.getBufferSize() != 0)
	out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
