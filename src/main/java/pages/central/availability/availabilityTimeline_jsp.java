package pages.central.availability;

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
 * The Data Availability week or day view: a timeline per band, as the session's availabilityBean
 * sets it. Between the Central header and footer panels.
 */
public class availabilityTimeline_jsp extends HttpJspBase {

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
      JspRuntimeLibrary.include(request, response, "/pages/central/util/headerPanel.jsp?pageTitle=Data+Availability", out, false);
      out.write("\r\n");
      // The timeline body marks each period only with these classes; the colours follow the
      // bean's scale: all data, some data, no data, not yet come.
      out.write("<STYLE TYPE=\"text/css\">\r\n");
      out.write("  .goodPeriod    {background-color: #00FF00;}\r\n");
      out.write("  .mixedPeriod   {background-color: #FFFF00;}\r\n");
      out.write("  .badPeriod     {background-color: #FF0000;}\r\n");
      out.write("  .neutralPeriod {background-color: #CCCCCC;}\r\n");
      out.write("</STYLE>\r\n");
      // The body sees this request's parameters; its relative links resolve against this page.
      JspRuntimeLibrary.include(request, response, "/pages/common/availability/timelineBody.jsp", out, false);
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
