package pages.common.util;

import ca.syberia.apollo.ui.util.ProgressHelper;
import ca.syberia.util.ProgressMonitor;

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

/**
 * The progress of a long task, between the header and footer panels of the page that includes it
 * (the progress pages) or forwards to it from its body (the store reindex). The "progress"
 * parameter names the attribute holding the task's ProgressMonitor: the store tools keep theirs
 * in the session, the data download in the application. "processName", "message" and
 * "sectionTitle" are shown. A hidden frame loads progressCheck.jsp, which updates the percentage
 * here and, when the task is done, moves this page on to the "goto" page.
 */
public class progressBody_jsp extends HttpJspBase {

  static final String CHECK_PAGE = "/pages/common/util/progressCheck.jsp";

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content and attribute values.
  public static String escapeHtml(Object value) {
    if (value == null)
      return "";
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

	String monitorName = request.getParameter("progress");
	ProgressMonitor monitor = null;
	if (monitorName != null) {
	  monitor = (ProgressMonitor) session.getAttribute(monitorName);
	  if (monitor == null) {
	    monitor = (ProgressMonitor) application.getAttribute(monitorName);
	  }
	}
	// A task that has gone (the download removes its monitor when it ends) counts as done.
	int percentDone = (monitor == null) ? 100 : monitor.getPercentDone();

	String sectionTitle = request.getParameter("sectionTitle");
	String processName  = request.getParameter("processName");
	String message      = request.getParameter("message");

	if (sectionTitle != null && sectionTitle.length() > 0) {

      out.write("<H1>");
      out.print(escapeHtml(sectionTitle));
      out.write("</H1>\r\n");

	}

      out.write("<BR>\r\n");
      out.write("<CENTER>\r\n");
      out.write("  <B>");
      out.print(escapeHtml(processName == null ? "Progress" : processName));
      out.write("</B>");
      out.write("<BR>\r\n");

	if (message != null && message.length() > 0) {

      out.write("  ");
      out.print(escapeHtml(message));
      out.write("<BR>\r\n");

	}

      out.write("  <BR>\r\n");
      out.write("  <SPAN id=\"percentDone\">");
      out.print(percentDone);
      out.write("</SPAN>% complete");
      out.write("<BR>\r\n");
      out.write("  <SPAN id=\"progressMessage\">");
      out.write("</SPAN>\r\n");
      out.write("</CENTER>\r\n");
      out.write("<IFRAME id=\"progressCheck\" name=\"progressCheck\" src=\"");
      out.print(escapeHtml(CHECK_PAGE + "?" + ProgressHelper.getRefreshQueryString(request)));
      out.write("\"\r\n");
      out.write("        width=\"0\" height=\"0\" frameborder=\"0\" style=\"display: none;\">");
      out.write("</IFRAME>\r\n");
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
