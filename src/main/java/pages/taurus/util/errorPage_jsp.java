/*
 * Runs when another page throws and that page names it as its error page: it finds the exception
 * on the request, logs it, sets the status to 500 and renders an explanation between the header
 * and footer panels. Opened with no exception, it still renders the generic line, with no message
 * and the default status.
 */
package pages.taurus.util;

import ca.syberia.util.Log;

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
 * The error page of the Taurus pages: a page that fails passes its exception here, which shows
 * the exception's message (or, without one, the exception itself) between the header and the
 * footer panels, with the status 500.
 */
public class errorPage_jsp extends HttpJspBase {

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content.
  private static String escapeHtml(Object value) {
    // String.valueOf turns null into the text null; each of the five characters & < > " ' becomes
    // its entity, so a message containing x < y shows literally in the browser.
    String text = String.valueOf(value);
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    // JspRuntimeLibrary.getThrowable reads the exception that the failing page left as a request
    // attribute, and gives null when no page failed. The status is set here, before the page
    // context and any output exist, while the response can still take it.
    Throwable exception = JspRuntimeLibrary.getThrowable(request);
    if (exception != null) {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      // No error page is named, so a failure while rendering this page is not forwarded back here
      // again.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");

	String message = null;
	if (exception != null) {
	  // Logged before any rendering, so the exception is recorded even if including the header or
	  // footer fails.
	  Log.error(this, 1, "Page error on " + request.getRequestURI(), exception);
	  message = exception.getMessage();
	  // An empty message is treated like a missing one; for example a NullPointerException without
	  // a message shows as java.lang.NullPointerException.
	  if (message == null || message.length() == 0) {
	    message = exception.toString();
	  }
	}

      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Error", out, false);
      out.write("\r\n\r\n");
      out.write("<BR>\r\n");
      out.write("<CENTER>");
      out.write("<B>A problem occurred on this page.");
      out.write("</B>");
      out.write("</CENTER>\r\n");

	// Without an exception only the generic line appears.
	if (message != null) {

      out.write("<BR>\r\n");
      out.write("<CENTER>");
      out.write("<B>");
      out.write("<FONT color=\"red\">");
      out.print(escapeHtml(message));
      out.write("</FONT>");
      out.write("</B>");
      out.write("</CENTER>\r\n");

	}

      out.write("\r\n");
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
