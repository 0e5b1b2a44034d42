/*
 * Renders the "Other" view of availability as an HTML fragment. It fetches or creates a
 * session-scoped AvailabilityBean and writes a toggle link between the Time Series and Other
 * views. It then writes a table with a block of rows for each band link, showing the label, gap
 * counts, percent used, start and end times and interval, and ends with a Refresh link. Any
 * throwable other than SkipPageException clears the buffer and is passed to the page context's
 * error handling.
 */
package ca.syberia.apollo.retrieval.pages.common.availability;

import ca.syberia.apollo.retrieval.store.availability.AvailabilityBean;
import ca.syberia.web.BrowserUtilities;
import ca.syberia.web.HtmlUtilities;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * "Other" part of the Availability tab, text rendition with times,
 * gaps between, time tears, percent used.
 */
public final class text_jsp extends HttpJspBase implements JspSourceDependent {

  /**
   * Nothing in the shown code assigns this after the static block, so getDependants returns null.
   */
  private static List dependants;
  static {
    dependants = null;
  }

  public Object getDependants() {
    return dependants;
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse  response)
        throws IOException, ServletException {

    JspFactory factory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      factory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // The page context is requested with a session, an 8192-byte buffer and auto-flush; the
      // session is needed because the bean is kept in session scope.
      pageContext = factory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n\r\n");
      AvailabilityBean availabilityBean = null;
      // Locking on the session stops two concurrent requests of the same session from each
      // creating and storing their own bean.
      synchronized (session) {
        availabilityBean = (AvailabilityBean) _jspx_page_context.getAttribute("availabilityBean", PageContext.SESSION_SCOPE);
        if (availabilityBean == null){
          availabilityBean = new AvailabilityBean();
          _jspx_page_context.setAttribute("availabilityBean", availabilityBean, PageContext.SESSION_SCOPE);
          out.write('\r');
          out.write('\n');
          out.write('	');
          // The bean's page property is set to this request's URI only when the bean is first
          // created; later requests keep the URI stored then.
          JspRuntimeLibrary.handleSetProperty(_jspx_page_context.findAttribute("availabilityBean"), "page", request.getRequestURI());
          out.write('\r');
          out.write('\n');
        }
      }
      out.write("\r\n\r\n");

  // Keeps the request URI up to and including its last slash, e.g. "/app/avail/text.jsp" becomes
  // "/app/avail/", so the detail and Refresh paths below resolve in the same directory.
  String contextPath = request.getRequestURI().substring(0, request.getRequestURI().lastIndexOf("/")+1);

      out.write("\r\n\r\n");
// The current view is printed as plain text and the other view as a link, so only one of the two
// labels is clickable.
if (availabilityBean.isShowTimeSeries()) {
      out.write("\r\n  <p>Time Series | <a href=\"");
      out.print(availabilityBean.getTextLink("other"));
      out.write("\">Other</a></p>\r\n");
} else {
      out.write("\r\n  <p><a href=\"");
      out.print(availabilityBean.getTextLink("data"));
      out.write("\">Time Series</a> | Other</p>\r\n");
}
      out.write("\r\n\r\n<TABLE align=\"center\" width=\"100%\" STYLE=\"border-collapse: collapse; width: 100%\">\r\n  <TR>\r\n    <TH width=\"80%\" align=\"left\" valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">\r\n      Band<BR>\r\n      &nbsp;&nbsp;Available Time Range\r\n    </TH>\r\n    <TH valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">\r\n      Gaps\r\n    </TH>\r\n    <TH valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">\r\n      Time Tears\r\n    </TH>\r\n    <TH valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">\r\n      % of Total\r\n    </TH>\r\n  </TR>\r\n  ");

  // Each band link produces two table rows: a summary row with counts and percent, then a DATA row
  // with the time range and the interval string.
  for (AvailabilityBean.BandLink link : availabilityBean.getAvailableBandLinks()) {

      out.write("\r\n\t  <TR> ");
      out.write("\r\n\t    <TD valign=\"middle\" ");
 // For requests that isTaurusBrowser matches, the label cell is limited to 150 pixels wide.
 if(BrowserUtilities.isTaurusBrowser(request)){ 
      out.write("style=\"max-width: 150px;\" ");
 } 
      out.write(">\r\n          <A href=\"javascript:gotoPage('");
      // The full path is escaped for a JavaScript string inside an href, because it is passed to
      // the page's gotoPage function.
      out.print(HtmlUtilities.jsStringInHref(contextPath + link.getTextDetailsLink()));
      out.write("')\">");
      out.print(link.getLinkLabel());
      out.write("</A>\r\n\t    </TD>\r\n\t    <TD align=\"center\" style=\"text-align: center;\"> ");
      out.write("\r\n\t     ");
      out.print(link.getNumDataGaps());
      out.write("\r\n\t    </TD>\r\n\t    <TD align=\"center\" style=\"text-align: center; \"> ");
      out.write("\r\n       ");
      out.print(link.getNumTimeGaps());
      out.write("\r\n\t    </TD>\r\n\t    <TD> ");
      out.write("\r\n       ");
      out.print(link.getPercentUsed());
      out.write("\r\n\t    </TD>\r\n\t  </TR>\r\n    <TR CLASS=\"DATA\">\r\n      <TD colspan=\"3\">\r\n        <TABLE>\r\n          <TR>\r\n            <TD></TD>\r\n            <TD> ");
      out.write("\r\n              ");
      out.print(link.getStartTimeString());
      out.write("\r\n            </TD>\r\n          </TR>\r\n          <TR>\r\n            <TD>\r\n              &nbsp;to&nbsp;\r\n            </TD>\r\n            <TD> ");
      out.write("\r\n              ");
      out.print(link.getEndTimeString());
      out.write("\r\n            </TD>\r\n          </TR>\r\n        </TABLE>\r\n      </TD>\r\n      <TD>\t");
      out.write("\r\n        ");
      out.print(link.getTimeIntervalString());
      out.write("\r\n      </TD>\r\n    </TR>\r\n  ");
}
      out.write("\r\n</TABLE>\r\n\r\n<A HREF=\"javascript:gotoPage('");
      // Only the context path goes through the escaping; the main text page name is appended to
      // the result as it is.
      out.print(HtmlUtilities.jsStringInHref(contextPath) + availabilityBean.getMainTextPage());
      out.write("')\">Refresh</A>\r\n<BR>\r\n");
    } catch (Throwable t) {
      // A SkipPageException ends the page without error handling; any other throwable first
      // discards buffered output, so that partial output still in the buffer is not sent.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, so the page context is released even after an error.
      if (factory != null) factory.releasePageContext(_jspx_page_context);
    }
  }
}
