/*
 * A SplashBean in page scope supplies every value shown. The code reads the start-up and reindex
 * flags once and picks which progress monitor to show. A single waiting flag then steers both the
 * meta refresh and the body, so the refresh target and the visible content always agree: the page
 * reloads itself while waiting and forwards with a Continue link otherwise.
 */
package ca.syberia.pages.common;

import ca.syberia.apollo.core.ui.SplashBean;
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
 * Start-up page. While the system starts, or while the store reindexes, it shows the instrument,
 * the progress of that task and reloads itself every REFRESH_SECONDS; once the system is up it
 * sends the browser to the initial page.
 */
public final class splash_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * The delay, in seconds, before the waiting page reloads itself.
   */
  static final int REFRESH_SECONDS = 3;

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
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");

    SplashBean splashBean = null;
    // Page scope lasts only for this request's page context, so each request normally gets a new
    // bean and reads the system state afresh.
    splashBean = (SplashBean) _jspx_page_context.getAttribute("splashBean", PageContext.PAGE_SCOPE);
    if (splashBean == null){
      splashBean = new SplashBean();
      _jspx_page_context.setAttribute("splashBean", splashBean, PageContext.PAGE_SCOPE);
    }

  boolean reindexing = splashBean.isStoreReindexing();
  boolean started = splashBean.isSystemStartupComplete();
  ProgressMonitor monitor = null;
  String task = null;
  // Start-up takes precedence. While start-up is incomplete its monitor is shown even if a reindex
  // is also running.
  if (!started) {
    monitor = splashBean.getStartupMonitor();
    task = "System start-up";
  }
  else if (reindexing) {
    monitor = splashBean.getReindexMonitor();
    task = "Store reindex";
  }
  // Not started gives waiting; started and reindexing gives waiting; started and not reindexing
  // gives no waiting, and the page forwards.
  boolean waiting = !started || reindexing;

      out.write("<HTML>\r\n<HEAD>\r\n  <TITLE>");
      out.print(splashBean.getTitle());
      out.write("</TITLE>\r\n  <META http-equiv=\"pragma\" content=\"no-cache\">\r\n  <META http-equiv=\"refresh\" content=\"");
  // The refresh target is this page's own URI, which getRequestURI returns without the query
  // string.
  if (waiting) {
      out.print(REFRESH_SECONDS);
      out.write(";URL=");
      out.print(request.getRequestURI());
  }
  else {
      // A delay of zero forwards at once; the Continue link below serves browsers that ignore the
      // refresh.
      out.write("0;URL=");
      out.print(splashBean.getForwardToPage());
  }
      out.write("\">\r\n</HEAD>\r\n<BODY>\r\n<CENTER>\r\n");
  // An empty image path leaves the IMG out; otherwise the path is prefixed with "/" so it resolves
  // from the server root.
  if (splashBean.getImage().length() > 0) {
      out.write("  <IMG src=\"/");
      out.print(splashBean.getImage());
      out.write("\" alt=\"");
      out.print(splashBean.getInstrumentName());
      out.write("\"><BR>\r\n");
  }
      out.write("  <H2>");
      out.print(splashBean.getTitle());
      out.write("</H2>\r\n");
  if (waiting) {
      out.write("  <B>");
      out.print(splashBean.getMessage());
      out.write("</B><BR><BR>\r\n");
    // A null monitor skips the progress line, so the page still shows the message without a
    // percentage.
    if (monitor != null) {
      out.write("  ");
      out.print(task);
      out.write(": ");
      out.print(monitor.getPercentDone());
      out.write("% done<BR>\r\n");
    }
  }
  else {
      out.write("  <A href=\"");
      out.print(splashBean.getForwardToPage());
      out.write("\">Continue</A>\r\n");
  }
      out.write("</CENTER>\r\n</BODY>\r\n</HTML>\r\n");
    } catch (Throwable t) {
      // Any throwable other than SkipPageException discards the buffered page and goes to
      // handlePageException.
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
