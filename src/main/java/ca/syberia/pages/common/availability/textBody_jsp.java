/*
 * Renders the band list of the text view for the session's AvailabilityBean. It finds or creates
 * that bean in the session, then includes the instruments menu, the availability header and the
 * tab strip, each with parameters read from the bean. It then writes a pair of table rows for each
 * band link the bean yields, or a notice when it yields none. Band labels and the closing Refresh
 * link go through the page's gotoPage script to pages in the request's directory. Errors other
 * than SkipPageException clear the buffered output and go to the page context's error handling.
 */
package ca.syberia.pages.common.availability;

import ca.syberia.apollo.core.store.availability.AvailabilityBean;
import ca.syberia.web.HtmlUtilities;

import java.io.IOException;
import java.util.Iterator;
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
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Text view of the availability pages: each band of the chosen store, time series or other as the
 * availabilityBean's showBands says, with its available time range, gap counts and share of the
 * store, and a link to its details.
 */
public final class textBody_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Never assigned in this class, so it stays null and getDependants returns null.
   */
  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes HTML special characters of a value before it is written to the page
  private static String escapeHtml(String text) {
    // A null value writes nothing instead of the text null.
    if (text == null)
      return "";
    // The buffer starts at the input length and grows with each replacement, e.g. "a<b" becomes
    // "a&lt;b", six characters from three.
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // These five characters can end an element, close an attribute in either quote style or
      // start an entity; every other character is copied unchanged.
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
      // Set before anything is written, because the header cannot change once the response is
      // committed.
      response.setContentType("text/html");
      // The arguments are no error page, a session required, an 8192-character buffer and
      // autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // A session was asked for, so this is non-null, and the synchronized block below relies on
      // that.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

    AvailabilityBean availabilityBean = null;
    // Locking the session makes the lookup and the creation one step, so two requests in the same
    // session cannot each create and store their own bean.
    synchronized (session) {
      availabilityBean = (AvailabilityBean) _jspx_page_context.getAttribute("availabilityBean", PageContext.SESSION_SCOPE);
      if (availabilityBean == null){
        availabilityBean = new AvailabilityBean();
        _jspx_page_context.setAttribute("availabilityBean", availabilityBean, PageContext.SESSION_SCOPE);
      }
    }

  // Keeps the request URI up to and including its last slash, e.g. /app/pages/textBody.jsp gives
  // /app/pages/; the links below are relative to this directory.
  String contextPath = request.getRequestURI().substring(0, request.getRequestURI().lastIndexOf("/")+1);

      // The ternary adds & only when the path already holds a query; these literal paths have
      // none, so ? is always used. The final false means the writer is not flushed before the
      // include.
      JspRuntimeLibrary.include(request, response, "instrumentsMenu.jsp" + ("instrumentsMenu.jsp".indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("instrumentList", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode("instruments", request.getCharacterEncoding()), out, false);
      // The header gets Text as the active tab, the store's end time in milliseconds for
      // time-series channels and the bean's current showBands value.
      JspRuntimeLibrary.include(request, response, "availabilityHeader.jsp" + ("availabilityHeader.jsp".indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("activeTab", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode("Text", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("milliseconds", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(String.valueOf(availabilityBean.getStoreEndTimeForTimeSeriesChannels()), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("showBands", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(availabilityBean.getShowBands(), request.getCharacterEncoding()), out, false);
      // Unlike the header, the tab strip gets the bean's own active tab, and its two tabs point at
      // the bean's time-series and non-time-series pages.
      JspRuntimeLibrary.include(request, response, "/pages/util/tabs.jsp" + ("/pages/util/tabs.jsp".indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("activeTab", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(availabilityBean.getActiveTab(), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabName1", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode("Time Series", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabUrl1", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(availabilityBean.getTimeSeriesPage(), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabName2", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode("Other", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabUrl2", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(availabilityBean.getNonTimeSeriesPage(), request.getCharacterEncoding()), out, false);

  // The iterator is tested once before the loop so that an empty store gets the notice instead of
  // a table with only a header.
  Iterator links = availabilityBean.getAvailableBandLinks();
  if (links.hasNext()) {

      out.write("\r\n<TABLE align=\"center\" width=\"100%\" STYLE=\"border-collapse: collapse;\">\r\n  <TR>\r\n    <TH width=\"80%\" align=\"left\" valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">\r\n      Band<BR>\r\n      &nbsp;&nbsp;Available Time Range\r\n    </TH>\r\n    <TH valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">Gaps</TH>\r\n    <TH valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">Time Tears</TH>\r\n    <TH valign=\"middle\" STYLE=\"border-bottom: solid black 1px;\">% of Total</TH>\r\n  </TR>\r\n");

    while (links.hasNext()) {
      // An element of any other type throws ClassCastException, and the catch block below turns
      // that into an error page.
      AvailabilityBean.BandLink link = (AvailabilityBean.BandLink) links.next();

      out.write("  <TR>\r\n    <TD valign=\"middle\">\r\n      <A href=\"javascript:gotoPage('");
      // The target sits in a JavaScript string inside an href, so it needs jsStringInHref; the
      // label below is plain HTML and only needs escapeHtml.
      out.print(HtmlUtilities.jsStringInHref(contextPath + link.getBodyPage()));
      out.write("')\">");
      out.print(escapeHtml(link.getLinkLabel()));
      out.write("</A>\r\n    </TD>\r\n    <TD align=\"center\">");
      out.print(link.getNumDataGaps());
      out.write("</TD>\r\n    <TD align=\"center\">");
      out.print(link.getNumTimeGaps());
      out.write("</TD>\r\n    <TD>");
      out.print(link.getPercentUsed());
      // The second row puts the start and end times under the first three columns and the time
      // interval under the % column.
      out.write("</TD>\r\n  </TR>\r\n  <TR CLASS=\"DATA\">\r\n    <TD colspan=\"3\">\r\n      <TABLE>\r\n        <TR><TD></TD><TD>");
      out.print(link.getStartTimeString());
      out.write("</TD></TR>\r\n        <TR><TD>&nbsp;to&nbsp;</TD><TD>");
      out.print(link.getEndTimeString());
      out.write("</TD></TR>\r\n      </TABLE>\r\n    </TD>\r\n    <TD>");
      out.print(link.getTimeIntervalString());
      out.write("</TD>\r\n  </TR>\r\n");
    }

      out.write("</TABLE>\r\n");
  }
  else {
      out.write("\r\nNo Data in Store<BR><BR>\r\n");
  }

      out.write("\r\n<A href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath));
      // Refresh always goes back to availabilityText.page in the request's directory, whichever
      // band pages the bean names.
      out.write("availabilityText.page')\">Refresh</A>\r\n<BR>\r\n");
    } catch (Throwable t) {
      // SkipPageException means the page stopped on purpose and is dropped. Any other error
      // discards what is still buffered, so the error page does not follow a half-written table.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, errors included, and hands the page context back to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
