/*
 * Shows the band named by the session AvailabilityBean's channel id: its available range, its
 * share of the store, a gap tolerance form and the gaps the bean reports. First it runs a list tag
 * that is given the GAP_TOLERANCES name and the class name availabilityBean. If that tag ends with
 * SKIP_PAGE, the service method returns at once. Next come the header and, for a non-blank channel
 * id only, the detail section; back and refresh links close every page that does not fail. The tag
 * handler pool is created in _jspInit, drawn on by _jspx_meth_core_list_0 and released in
 * _jspDestroy.
 */
package ca.syberia.pages.common.availability;

import ca.syberia.apollo.core.store.availability.AvailabilityBean;
import ca.syberia.apollo.core.ui.jsptags.ListTag;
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
import org.apache.jasper.runtime.TagHandlerPool;

/**
 * Details of one band of the availability text view, the availabilityBean's channelId: its time
 * range, its share of the store and its packet gaps. The gap tolerance, chosen from the bean's
 * gapTolerances list, decides which gaps the summary counts.
 */
public final class textDetailsBody_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * One pool serves every request to this page; it holds reusable ListTag handlers keyed by the
   * two attributes they take.
   */
  private TagHandlerPool _jspx_tagPool_core_list_className_attributeName;

  public void _jspInit() {
    // Has to run before the first request, because _jspx_meth_core_list_0 takes its handlers from
    // this pool.
    _jspx_tagPool_core_list_className_attributeName = TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    // Lets the pooled handlers go when the page is taken out of service.
    _jspx_tagPool_core_list_className_attributeName.release();
  }

  /**
   * Never assigned here, so getDependants returns null.
   */
  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes HTML special characters of a value before it is written to the page
  private static String escapeHtml(String text) {
    // A missing value prints as nothing.
    if (text == null)
      return "";
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // A value such as O'Neil & Co becomes O&#39;Neil &amp; Co; characters outside the five cases
      // pass through as they are.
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
      // No error page, a session required, an 8192-character buffer, autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // Non-null because a session was required, which the synchronized block relies on.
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

      // This newline is buffered before the tag runs, so it stays in the output even when the tag
      // stops the page.
      out.write("\r\n");
      // True means the tag ended with SKIP_PAGE. Returning here skips the header and all content,
      // while the finally block still releases the page context.
      if (_jspx_meth_core_list_0(_jspx_page_context))
        return;

  // The request URI up to its last slash, e.g. /app/pages/x.jsp gives /app/pages/, which is used
  // as the base of the two closing links.
  String contextPath = request.getRequestURI().substring(0, request.getRequestURI().lastIndexOf("/")+1);
  // Read once, so the blank test and the heading use the same value.
  String channelId = availabilityBean.getChannelId();

      // Passes the same header parameters as the band list, so the header reads the same on both
      // pages.
      JspRuntimeLibrary.include(request, response, "availabilityHeader.jsp" + ("availabilityHeader.jsp".indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("activeTab", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode("Text", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("milliseconds", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(String.valueOf(availabilityBean.getStoreEndTimeForTimeSeriesChannels()), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("showBands", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(availabilityBean.getShowBands(), request.getCharacterEncoding()), out, false);

  // Null, empty and whitespace-only ids all mean no band; e.g. "  " trims to length 0.
  if (channelId == null || channelId.trim().length() == 0) {
      out.write("\r\n<B>No band chosen.</B><BR><BR>\r\n");
  }
  else {

      out.write("\r\n<B>");
      // The id is HTML-escaped before it becomes the heading.
      out.print(escapeHtml(channelId));
      out.write("</B><BR>\r\n<TABLE>\r\n  <TR><TD>Available from</TD><TD>");
      out.print(availabilityBean.getFormattedStartFromChannelId());
      out.write("</TD></TR>\r\n  <TR><TD>to</TD><TD>");
      out.print(availabilityBean.getFormattedEndFromChannelId());
      out.write("</TD></TR>\r\n  <TR><TD colspan=\"2\">");
      out.print(availabilityBean.getPercentUsedFromChannelId());
      // The form sends a GET to availabilityTextDetails.page in the current directory, carrying
      // whatever field the included combo box writes.
      out.write("</TD></TR>\r\n</TABLE>\r\n<BR>\r\n<FORM name=\"gapToleranceForm\" method=\"GET\" action=\"availabilityTextDetails.page\">\r\n  Gap Tolerance:\r\n");
      // The combo box gets the literal name !{availabilityBean.gapTolerance}, URL-encoded, the
      // GAP_TOLERANCES constant as its items and the bean's current tolerance as the selected
      // item.
      JspRuntimeLibrary.include(request, response, "/pages/util/comboBox.jsp" + ("/pages/util/comboBox.jsp".indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("name", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode("!{availabilityBean.gapTolerance}", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("items", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(AvailabilityBean.GAP_TOLERANCES, request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("selectedItem", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(availabilityBean.getGapTolerance(), request.getCharacterEncoding()), out, false);
      out.write("  <INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Apply\">\r\n</FORM>\r\n<B>");
      // The gaps message is written outside the isHaveGaps test, so it appears even when no gap
      // table follows.
      out.print(availabilityBean.getGapsMessage());
      out.write("</B><BR>\r\n");

    // The table and its header row are written only when the bean reports gaps for the channel.
    if (availabilityBean.isHaveGapsFromChannelId()) {

      out.write("<TABLE cellspacing=\"5\">\r\n  <TR><TH>Gap Start</TH><TH>Duration</TH><TH>Missing Packets</TH></TR>\r\n");

      // Each element is cast to GapDetailStrings, and its three strings fill one row.
      for (Iterator it = availabilityBean.getGapDetailsFromChannelId(); it.hasNext();) {
        AvailabilityBean.GapDetailStrings gap = (AvailabilityBean.GapDetailStrings) it.next();

      out.write("  <TR><TD>");
      out.print(gap.getGapStartTimeString());
      out.write("</TD><TD>");
      out.print(gap.getDurationString());
      out.write("</TD><TD align=\"center\">");
      out.print(gap.getMissingPktsString());
      out.write("</TD></TR>\r\n");
      }

      out.write("</TABLE>\r\n");
    }
  }

      out.write("\r\n<BR>\r\n<A href=\"javascript:gotoPage('");
      // Both links join the request directory to a page the bean supplies, then escape the result
      // for a JavaScript string inside an href.
      out.print(HtmlUtilities.jsStringInHref(contextPath + availabilityBean.getMainTextPage()));
      out.write("')\">Back to Band List</A>&nbsp;\r\n<A href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath + availabilityBean.getRefreshTagForTextDetails()));
      out.write("')\">Refresh</A>\r\n<BR>\r\n");
    } catch (Throwable t) {
      // SkipPageException is dropped; any other error clears the buffered output before the page
      // context handles it.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Always hands the page context back, including after the early return above.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Runs the list tag with no parent and no body. The page context is set first, then the two
   * attributes, then doStartTag and doEndTag are called. The method returns true only when
   * doEndTag asks to skip the rest of the page, and the handler is returned to the pool on both of
   * those paths.
   */
  private boolean _jspx_meth_core_list_0(PageContext _jspx_page_context)
          throws Throwable {
    ListTag _jspx_th_core_list_0 = (ListTag) _jspx_tagPool_core_list_className_attributeName.get(ListTag.class);
    _jspx_th_core_list_0.setPageContext(_jspx_page_context);
    _jspx_th_core_list_0.setParent(null);
    _jspx_th_core_list_0.setAttributeName(AvailabilityBean.GAP_TOLERANCES);
    _jspx_th_core_list_0.setClassName("availabilityBean");
    _jspx_th_core_list_0.doStartTag();
    if (_jspx_th_core_list_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_core_list_className_attributeName.reuse(_jspx_th_core_list_0);
      return true;
    }
    _jspx_tagPool_core_list_className_attributeName.reuse(_jspx_th_core_list_0);
    return false;
  }
}
