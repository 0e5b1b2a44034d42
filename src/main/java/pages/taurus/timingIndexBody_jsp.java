/*
 * Chooses which of three tabs is active from the "active" request parameter and renders a shared
 * tab strip followed by that tab's sub-page into the same response. The tab strip include receives
 * the active index and, for each tab, a display name and a link back to this page that carries
 * that tab's parameter value, so clicking a tab requests this page again with a new "active". The
 * sub-page is included second, so its output appears below the tabs. Any exception clears the
 * buffered output and is handed to the page context.
 */
package pages.taurus;

import java.io.IOException;
import java.net.URLEncoder;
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

public class timingIndexBody_jsp extends HttpJspBase {

  /**
   * Request parameter that names the active tab. Each PARAM_ value below is one accepted value and
   * is paired with the PAGE_ path included for that tab.
   */
  static final String PARAM_ACTIVE = "active";
  static final String PARAM_TIMING = "timing";
  static final String PAGE_TIMING = "/pages/taurus/timing.jsp";
  
  static final String PARAM_GPS_SATELLITES = "satellites";
  static final String PAGE_GPS_SATELLITES = "/pages/taurus/gps.jsp";

  static final String PARAM_GPS_MAP = "gpsmap";
  static final String PAGE_GPS_MAP = "/pages/taurus/gpsgraphic.jsp";

  static private Vector _jspx_includes;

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
      // Arguments: no error page URL, a session is joined or created, output is buffered in 8192
      // bytes, and the buffer is flushed automatically when it fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // Kept so the catch block works on the page's own writer.
      _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n");

	// Unknown tab names fall back to the timing tab
	String subPage = PAGE_TIMING;
	int tabIndex = 1;
	
	// This is null when the page is requested without the parameter. The null test comes first, so
	// equals is never called on null.
	String active = request.getParameter(PARAM_ACTIVE);
	//Active Tab
	if (active==null || active.equals(PARAM_TIMING)) {
		tabIndex = 1;
		subPage = PAGE_TIMING;
	} else if (active.equals(PARAM_GPS_SATELLITES)) {
		tabIndex = 2;
		subPage = PAGE_GPS_SATELLITES;
	} else if (active.equals(PARAM_GPS_MAP)) {
		tabIndex = 3;
		subPage = PAGE_GPS_MAP;
	}
      out.write("\r\n");
      out.write("\r\n");
      // Tab indexes 1 to 3 must match the branches above. Each tab URL is encoded so its own "?"
      // and "=" stay inside one parameter: "timingIndex.page?active=gpsmap" becomes
      // "timingIndex.page%3Factive%3Dgpsmap". The tab names are written already encoded, so
      // "GPS+Map" arrives as "GPS Map" (tabs.jsp escapes the names and keeps them on one line).
      JspRuntimeLibrary.include(request, response, new StringBuffer().append("/pages/util/tabs.jsp?activeTab=").append(URLEncoder.encode(new StringBuffer().append("").append(tabIndex).toString())).append("&").append("tabName1=").append("Timing").append("&").append("tabUrl1=").append(URLEncoder.encode("timingIndex.page?active="+ PARAM_TIMING)).append("&").append("tabName2=").append("GPS+Satellites").append("&").append("tabUrl2=").append(URLEncoder.encode("timingIndex.page?active="+PARAM_GPS_SATELLITES)).append("&").append("tabName3=").append("GPS+Map").append("&").append("tabUrl3=").append(URLEncoder.encode("timingIndex.page?active="+PARAM_GPS_MAP)).toString(), out, false);
      out.write("\r\n");
      out.write("\r\n");
      // Passing false keeps the tab markup in the page buffer instead of forcing it to the client
      // before the sub-page runs.
      JspRuntimeLibrary.include(request, response, subPage, out, false);
    } catch (Throwable t) {
      out = _jspx_out;
      // Buffered output is discarded only when buffering is on, which it is with 8192 here.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // No error page was given to getPageContext, so no forward target is set for this page.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on every path, including an early failure, and returns the page context to the
      // factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
