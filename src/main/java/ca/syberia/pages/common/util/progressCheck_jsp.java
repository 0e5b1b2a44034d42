/*
 * Turns the ProgressMonitor named by "progress", looked up in the session and then the
 * application, into a percentage, a done flag and an error text, and writes them as a small page
 * whose script updates the percentDone and stepMessage elements of the parent document. Only a
 * page for a task still running without error carries a refresh header, so polling stops by itself
 * once the task ends or fails.
 */
package ca.syberia.pages.common.util;

import ca.syberia.apollo.core.ui.ProgressHelper;
import ca.syberia.util.Log;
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
 * Loaded by progressBody.jsp into a hidden frame. While the task runs, it writes the task's
 * percentage and step message into the progress page and reloads itself every
 * REFRESH_SECONDS. Once the task is done it sends the progress page on to the "goto" page, with
 * the gotoName/gotoValue parameters and "complete=true" added; a task that failed leaves its error
 * on the progress page instead.
 */
public final class progressCheck_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Seconds between polls, written into the refresh META tag.
   */
  static final int REFRESH_SECONDS = 2;

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes HTML special characters of a request value before it is written to the page
  private static String escapeHtml(String text) {
    // Null yields "", so a monitor without a step message shows nothing rather than the text
    // "null".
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

  // makes text safe inside a double-quoted JavaScript string of a SCRIPT element
  private static String escapeJs(String text) {
    // Each character is mapped on its own, so a backslash becomes two and a quote gains one; '<'
    // becomes \x3C so text such as </SCRIPT> cannot close the SCRIPT element, while the browser
    // still reads it as '<'.
    if (text == null)
      return "";
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\': escaped.append("\\\\"); break;
        case '"': escaped.append("\\\""); break;
        case '\'': escaped.append("\\'"); break;
        case '<': escaped.append("\\x3C"); break;
        case '\n': escaped.append("\\n"); break;
        case '\r': escaped.append("\\r"); break;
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
    monitor = (ProgressMonitor) session.getAttribute(monitorName);
    if (monitor == null)
      monitor = (ProgressMonitor) application.getAttribute(monitorName);
  }
  // A missing monitor counts as 100% done, so a task that has removed its monitor goes straight to
  // forwarding.
  int percentDone = (monitor == null) ? 100 : monitor.getPercentDone();
  boolean done = percentDone >= 100;
  String stepMessage = null;
  if (monitor instanceof ca.syberia.util.progress.ProgressMonitor) {
    ca.syberia.util.progress.ProgressMonitor stepMonitor = (ca.syberia.util.progress.ProgressMonitor) monitor;
    stepMessage = stepMonitor.getMessage();
    // A step monitor can report completion before its percentage reaches 100.
    done = done || stepMonitor.isComplete();
  }
  String error = null;
  if (monitor != null && monitor.getException() != null) {
    error = String.valueOf(monitor.getException().getMessage());
  }

  String nextUrl = null;
  // Forwarding needs a finished task, no error and a goto parameter; a goto URL of /next.jsp
  // becomes /next.jsp?complete=true, and /next.jsp?id=7 becomes /next.jsp?id=7&complete=true.
  if (done && error == null && request.getParameter("goto") != null) {
    try {
      StringBuffer url = new StringBuffer(ProgressHelper.getGotoUrl(request));
      url.append(url.toString().indexOf('?') < 0 ? '?' : '&');
      url.append("complete=true");
      nextUrl = url.toString();
    }
    catch (IllegalArgumentException e) {
      // A goto URL that ProgressHelper rejects is logged and then shown as the task's error, which
      // also keeps the refresh header off.
      Log.warning(this, 1, "Progress page not forwarded: " + e.getMessage());
      error = e.getMessage();
    }
  }

      out.write("<HTML>\r\n<HEAD>\r\n");
  if (!done && error == null) {
      out.write("  <META http-equiv=\"pragma\" content=\"no-cache\">\r\n  <META http-equiv=\"refresh\" content=\"");
      out.print(REFRESH_SECONDS);
      out.write(";URL=");
      out.print(escapeHtml(request.getRequestURI() + "?" + ProgressHelper.getRefreshQueryString(request)));
      out.write("\">\r\n");
  }
      out.write("</HEAD>\r\n<BODY>\r\n<SCRIPT type=\"text/javascript\">\r\n  var progressPage = parent.document;\r\n  progressPage.getElementById(\"percentDone\").innerHTML = \"");
      out.print(percentDone);
      out.write("\";\r\n  progressPage.getElementById(\"stepMessage\").innerHTML = \"");
  // Error wins over completion and completion over the step message; plain text is HTML-escaped
  // for innerHTML and then JavaScript-escaped for the string literal, while the FONT markup around
  // the error is only JavaScript-escaped so it still renders.
  if (error != null) {
      out.print(escapeJs("<FONT color=\"red\"><B>" + escapeHtml(error) + "</B></FONT>"));
  }
  else if (done) {
      out.print(escapeJs("<B>Complete</B>"));
  }
  else {
      out.print(escapeJs(escapeHtml(stepMessage)));
  }
      out.write("\";\r\n");
  // Navigating the parent replaces the whole progress page, so no further poll runs.
  if (nextUrl != null) {
      out.write("  parent.location.href = \"");
      out.print(escapeJs(nextUrl));
      out.write("\";\r\n");
  }
      out.write("</SCRIPT>\r\n</BODY>\r\n</HTML>\r\n");
    } catch (Throwable t) {
      // A SkipPageException ends the page quietly; any other failure drops buffered output and
      // goes to the page context's error handling, and the page context is released in every case.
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
