/*
 * Renders the splash page that the browser keeps reloading while the system starts. It asks
 * MissionControl once whether the start has finished and which page comes first. It then writes a
 * page that must not be cached, with a meta refresh to that page. The refresh is immediate once
 * the start is done, and slower while it is still running. The body shows the instrument id and
 * version, then either a Continue link or a waiting note.
 */
package pages.common;

import ca.syberia.apollo.ApolloVersion;
import ca.syberia.apollo.MissionControl;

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
 * Shown while the system starts: the start pages forward here until mission control lets the
 * browser move off the splash page. It names the instrument and the version and reloads the
 * initial page every REFRESH_SECONDS, so the browser moves on by itself once the start is done.
 */
public class splash_jsp extends HttpJspBase {

  /**
   * The number of seconds between reloads while the start is still running; a finished start uses
   * 0 instead.
   */
  static final int REFRESH_SECONDS = 3;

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

	// Both values are read once per request, so the refresh target, the delay, and the body below
	// agree even if the start finishes while this page is being written.
	MissionControl missionControl = MissionControl.instance();
	boolean started = missionControl.canMoveOffSplashPage();
	String initialPage = missionControl.getInitialPage();

	// keep the browser from caching the page
	response.addHeader("Expires", "Mon, 26 Jul 1997 05:00:00 GMT");
	response.addHeader("Pragma", "no-cache");
	response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate");

      out.write("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01//EN' 'http://www.w3.org/TR/html4/strict.dtd'>\r\n");
      out.write("<HTML>\r\n<HEAD>\r\n");
      out.write("  <meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>\r\n");
      out.write("  <META http-equiv=\"refresh\" content=\"");
      // Started gives "0;URL=...", so the browser leaves at once; not started gives "3;URL=...",
      // and the reload asks again.
      out.print(started ? 0 : REFRESH_SECONDS);
      out.write(";URL=");
      // encodeURL adds the session id to the URL when the browser does not return session cookies,
      // so the session survives the repeated reloads.
      out.print(response.encodeURL(initialPage));
      out.write("\">\r\n");
      out.write("  <TITLE>Apollo ");
      out.print(ApolloVersion.getVersion());
      out.write("</TITLE>\r\n");
      out.write("  <LINK rel=\"icon\" href=\"/favicon.ico\" type=\"image/x-icon\">\r\n");
      out.write("  <STYLE TYPE=\"text/css\">\r\n  BODY {margin: 0px; padding: 0; color: black; font: 10pt helvetica, sans-serif; background-color: #D6DED6;}\r\n  </STYLE>\r\n");
      out.write("</HEAD>\r\n<BODY>\r\n<CENTER>\r\n");
      out.write("  <BR><IMG src=\"/images/taurussymbol.png\" alt=\"\" style=\"height: 38px; width: 38px;\"><BR>\r\n");
      out.write("  <H2>");
      out.print(missionControl.getInstrumentId().getString());
      out.write("</H2>\r\n");
      out.write("  Apollo version ");
      out.print(ApolloVersion.getVersion());
      out.write("<BR><BR>\r\n");

	// The Continue link points to the same page as the refresh, for browsers that do not follow a
	// meta refresh.
	if (started) {

      out.write("  <A href=\"");
      out.print(response.encodeURL(initialPage));
      out.write("\">Continue</A>\r\n");

	} else {

      out.write("  <B>Starting, please wait...</B>\r\n");

	}

      out.write("</CENTER>\r\n</BODY>\r\n</HTML>\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on success and on failure, so the page context is always released.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
