/*
 * Writes one fixed HTML fragment, an empty named anchor; it reads no request data and keeps no
 * state, so every call produces the same output.
 */
package ca.syberia.pages.util;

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
 * Marks the end of a tabbed page's content with the anchor "tabAnchor", so a link or script can
 * bring the page back to that place.
 */
public final class tabAnchor_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Nothing in this class assigns it, so getDependants returns null.
   */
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
      // The arguments are no error page, a required session, an 8192-character buffer and
      // auto-flush.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // The anchor has both name and id set to the same value, so either a fragment link or a
      // lookup by id can find it.
      out.write("\r\n<A name=\"tabAnchor\" id=\"tabAnchor\"></A>\r\n");
    } catch (Throwable t) {
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // On any error except SkipPageException, buffered output is dropped before the page
        // context reports the error.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // This runs whether or not the write succeeded, so the page context is always released.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
