package ca.syberia.pages.common.util;

import ca.syberia.apollo.core.ui.ProgressHelper;
import ca.syberia.util.ProgressMonitor;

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
 * Shows the progress of a long task. The "progress" parameter names the attribute holding the
 * task's ProgressMonitor, looked up in the session first and then in the application. A hidden
 * frame loads progressCheck.jsp, which refreshes the figures here and, once the task is done,
 * moves this page on to the "goto" page with its gotoName/gotoValue parameters.
 */
public final class progressBody_jsp extends HttpJspBase
    implements JspSourceDependent {

  static final String CHECK_PAGE = "/pages/common/util/progressCheck.jsp";

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes HTML special characters of a request value before it is written to the page
  private static String escapeHtml(String text) {
    if (text == null)
      return "";
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '&': escaped.append("&amp;"); break;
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
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");

  String monitorName = request.getParameter("progress");
  ProgressMonitor monitor = null;
  if (monitorName != null) {
    // A task of this session comes first; a task shared by the application, such as a data
    // download, is found in the application scope.
    monitor = (ProgressMonitor) session.getAttribute(monitorName);
    if (monitor == null)
      monitor = (ProgressMonitor) application.getAttribute(monitorName);
  }
  // A monitor that is gone counts as done, as the task removes it when it ends.
  int percentDone = (monitor == null) ? 100 : monitor.getPercentDone();
  String stepMessage = null;
  if (monitor instanceof ca.syberia.util.progress.ProgressMonitor)
    stepMessage = ((ca.syberia.util.progress.ProgressMonitor) monitor).getMessage();

  String sectionTitle = request.getParameter("sectionTitle");
  String processName = request.getParameter("processName");
  String message = request.getParameter("message");

  if (sectionTitle != null) {
      out.write("\r\n<B>");
      out.print(escapeHtml(sectionTitle));
      out.write("</B><BR>\r\n");
  }
      out.write("\r\n<BR>\r\n<CENTER>\r\n  <B id=\"processName\">");
      out.print(escapeHtml(processName == null ? "Progress" : processName));
      out.write("</B><BR>\r\n");
  if (message != null) {
      out.write("  ");
      out.print(escapeHtml(message));
      out.write("<BR>\r\n");
  }
      out.write("  <BR>\r\n  <SPAN id=\"percentDone\">");
      out.print(percentDone);
      out.write("</SPAN>% done<BR>\r\n  <SPAN id=\"stepMessage\">");
      out.print(escapeHtml(stepMessage));
      out.write("</SPAN>\r\n");
  if (monitor != null && monitor.getException() != null) {
      out.write("  <BR><FONT color=\"red\"><B>");
      out.print(escapeHtml(String.valueOf(monitor.getException().getMessage())));
      out.write("</B></FONT>\r\n");
  }
      out.write("</CENTER>\r\n<BR>\r\n\r\n<IFRAME id=\"progressCheck\" name=\"progressCheck\" src=\"");
      out.print(escapeHtml(CHECK_PAGE + "?" + ProgressHelper.getRefreshQueryString(request)));
      out.write("\"\r\n        width=\"0\" height=\"0\" frameborder=\"0\" style=\"display: none;\"></IFRAME>\r\n");
    } catch (Throwable t) {
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
