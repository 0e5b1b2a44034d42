/*
 * Serves the logoff page: it logs who is leaving, ends the client's session through ClientInfo,
 * and then writes a short notice that links to the application's initial page.
 */
package ca.syberia.pages.util;

import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.web.WebUtilLocator;
import ca.syberia.web.security.ClientInfo;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Logs the user off by dropping the client from the session and invalidating the session, then
 * offers a link back to the initial page, where secured pages ask for a new login.
 */
public final class logoff_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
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
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // The arguments give no error page, a required session, an 8192-character buffer and
      // auto-flush, so a session exists here even when the request arrived without one.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");

  // This is null when the request was not authenticated, and the log line then names an anonymous
  // user.
  String user = request.getRemoteUser();
  Log.info(this, 1, "Logging off " + (user == null ? "anonymous user" : user));
  // The session is invalid from here on, so nothing below may use it.
  ClientInfo.logOff(session);

  // The global service locator must be a WebUtilLocator; any other type throws a
  // ClassCastException, which the catch block below passes on as the page's error.
  String initialPage = ((WebUtilLocator) GlobalServiceLocator.getServiceLocator()).getInitialPage();

      out.write("\r\n<BR><BR>\r\n<CENTER><B>You are now logged off.</B></CENTER>\r\n<BR>\r\n<CENTER><A href=\"");
      out.print(initialPage);
      out.write("\">Return to the main page</A></CENTER>\r\n");
    } catch (Throwable t) {
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Output still in the buffer is dropped so the error page does not follow a half-written
        // notice; anything already flushed cannot be taken back.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // This runs on success and on failure alike, handing the page context and its writer back to
      // the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
