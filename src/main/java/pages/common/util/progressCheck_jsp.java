/*
 * Polls a long task's ProgressMonitor from inside the hidden frame and writes a small page whose
 * script acts on the parent progress page. The monitor is looked up by name, first in the session
 * and then in the application. From it the code derives a percentage and whether the task is done.
 * When the task is done and a "goto" page is given, the code builds the next URL, or keeps an
 * error message if building it fails. The script needs the parent document to hold elements with
 * the ids "percentDone" and "progressMessage", and it sets the text of the first. It then either
 * shows the error or sends the parent to the next URL. Only a task that is not done gets a meta
 * refresh, so the polling stops once the task is done.
 */
package pages.common.util;

import ca.syberia.apollo.ui.util.ProgressHelper;
import ca.syberia.util.Log;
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
 * Loaded by progressBody.jsp into its hidden frame, with the same parameters. While the task
 * runs, it writes the task's percentage into the progress page and reloads itself every
 * REFRESH_SECONDS. When the task is done (100 percent, a failure, or its monitor gone) it sends
 * the progress page on to the "goto" page with the gotoName/gotoValue parameters and
 * "complete=true" added; the store tools read the task's outcome from its monitor there.
 */
public class progressCheck_jsp extends HttpJspBase {

  /**
   * The number of seconds between reloads of this frame while the task is not done.
   */
  static final int REFRESH_SECONDS = 2;

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content and attribute values.
  private static String escapeHtml(Object value) {
    // A null value gives an empty string, and any other object is escaped through its
    // String.valueOf text.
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

  // Escapes text for use inside a double quoted JavaScript string in a SCRIPT element.
  private static String escapeJavaScript(String text) {
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"' || c == '\\' || c == '\'' || c == '<' || c == '>' || c == '&' || c < ' ') {
        String hex = Integer.toHexString(c);
        escaped.append("\\u");
        for (int j = hex.length(); j < 4; j++) {
          escaped.append('0');
        }
        escaped.append(hex);
      } else {
        escaped.append(c);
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
	  // The session is searched before the application, so if the same name exists in both, the
	  // session's monitor is used. With no "progress" parameter the monitor stays null.
	  monitor = (ProgressMonitor) session.getAttribute(monitorName);
	  if (monitor == null) {
	    monitor = (ProgressMonitor) application.getAttribute(monitorName);
	  }
	}
	int percentDone = (monitor == null) ? 100 : monitor.getPercentDone();
	// A failure ends the polling even below 100 percent; for example, 40 percent with an exception
	// counts as done.
	boolean done = percentDone >= 100 || (monitor != null && monitor.getException() != null);

	String nextUrl = null;
	String error = null;
	// When the task is done but no "goto" page is given, neither a redirect nor a refresh is
	// written, and the frame only reports the final percentage.
	if (done && request.getParameter("goto") != null) {
	  try {
	    StringBuffer url = new StringBuffer(ProgressHelper.getGotoUrl(request));
	    // "store.page" becomes "store.page?complete=true", and "store.page?x=1" becomes
	    // "store.page?x=1&complete=true".
	    url.append(url.toString().indexOf('?') < 0 ? '?' : '&');
	    url.append("complete=true");
	    nextUrl = url.toString();
	  } catch (IllegalArgumentException e) {
	    Log.warning(this, 1, "Progress page not moved on: " + e.getMessage());
	    error = e.getMessage();
	  }
	}

      out.write("<HTML>\r\n");
      out.write("<HEAD>\r\n");

	if (!done) {

      out.write("  <META http-equiv=\"pragma\" content=\"no-cache\">\r\n");
      out.write("  <META http-equiv=\"refresh\" content=\"");
      out.print(REFRESH_SECONDS);
      out.write(";URL=");
      // The reload goes to this page's own URI with the refresh query string. The whole URL is
      // HTML escaped because it sits inside an attribute.
      out.print(escapeHtml(request.getRequestURI() + "?" + ProgressHelper.getRefreshQueryString(request)));
      out.write("\">\r\n");

	}

      out.write("</HEAD>\r\n");
      out.write("<BODY>\r\n");
      out.write("<SCRIPT type=\"text/javascript\" language=\"JavaScript\">\r\n");
      // getElementById returns null when the parent lacks these ids, and then the script fails
      // before it can show anything.
      out.write("  var progressPage = parent.document;\r\n");
      out.write("  progressPage.getElementById(\"percentDone\").innerHTML = \"");
      out.print(percentDone);
      out.write("\";\r\n");

	if (error != null) {

      out.write("  progressPage.getElementById(\"progressMessage\").innerHTML = \"");
      // The error text is HTML escaped first, so it shows as text inside innerHTML. The whole
      // markup is then escaped for JavaScript, so it is safe inside the string literal; the order
      // of the two escapes must not be swapped.
      out.print(escapeJavaScript("<FONT color=\"red\"><B>" + escapeHtml(error) + "</B></FONT>"));
      out.write("\";\r\n");

	} else if (nextUrl != null) {

      // An error takes precedence over moving on, and nextUrl is only set when the task is done
      // and "goto" was given.
      out.write("  parent.location.href = \"");
      out.print(escapeJavaScript(nextUrl));
      out.write("\";\r\n");

	}

      out.write("</SCRIPT>\r\n");
      out.write("</BODY>\r\n");
      out.write("</HTML>\r\n");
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
