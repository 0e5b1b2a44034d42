/*
 * Works out the active tab number, the time and the band choice from request parameters. It then
 * builds one query string for tabs.jsp holding the active number and a name and URL for each of
 * four tabs. Every key and value is URL-encoded in the request's character encoding. The Week and
 * Day URLs come from the AvailabilityBean link helpers for the same time ms. A failure other than
 * SkipPageException clears buffered output and goes to the page context's error handling, and the
 * context is released in finally.
 */
package ca.syberia.pages.common.availability;

import ca.syberia.apollo.core.store.availability.AvailabilityBean;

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
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Renders the availability tab bar through tabs.jsp. The tab order Month, Week, Day, Text fixes
 * the numbers 1 to 4 used for the active tab, named by the "activeTab" parameter. The Month, Week
 * and Day tabs show the time in the "milliseconds" parameter (the current time when absent); the
 * Text tab keeps the "showBands" choice.
 */
public final class availabilityHeader_jsp extends HttpJspBase
    implements JspSourceDependent {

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
      // No error page, a session is required, an 8192-byte buffer, and autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");

    // Stays 0 when activeTab matches none of the four names, so no tab is active.
    int defaultTabNumber = 0;
    String activeTab = request.getParameter("activeTab");
    if ("Month".equals(activeTab)) {
      // The match is case-sensitive, so "month" leaves the number at 0. Example: activeTab=Week is
      // passed on as activeTab=2.
      defaultTabNumber = 1;
    }
    else if ("Week".equals(activeTab)) {
      defaultTabNumber = 2;
    }
    else if ("Day".equals(activeTab)) {
      defaultTabNumber = 3;
    }
    else if ("Text".equals(activeTab)) {
      defaultTabNumber = 4;
    }

    // A literal "null" counts as absent, since callers build these values with String.valueOf.
    String milliseconds = request.getParameter("milliseconds");
    if (milliseconds == null || "null".equals(milliseconds)) {
      milliseconds = String.valueOf(System.currentTimeMillis());
    }
    // A value that is not a whole number, such as "abc", throws NumberFormatException, which
    // reaches the catch below.
    long ms = Long.parseLong(milliseconds);
    String bands = request.getParameter("showBands");
    if ("null".equals(bands)) {
      bands = null;
    }
    // Example: showBands=true gives "availabilityText.page?!{availabilityBean.showBands}=true". An
    // absent value or the text "null" gives just "availabilityText.page".
    String textTabUrl = "availabilityText.page" + (bands != null ? "?!{availabilityBean.showBands}=" + bands : "");

      // The target path holds no '?', so '?' starts the query and '&' joins the rest. The Month
      // URL embeds ms directly, while Week and Day take theirs from AvailabilityBean. The URLs are
      // encoded as values, so their own '?', '!', '{', '}' and '=' survive as one parameter. The
      // final false includes without flushing out first.
      JspRuntimeLibrary.include(request, response, "/pages/util/tabs.jsp" + ("/pages/util/tabs.jsp".indexOf('?')>0? '&': '?') + JspRuntimeLibrary.URLEncode("activeTab", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(String.valueOf(defaultTabNumber), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabName1", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode("Month", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabUrl1", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode("availabilityMonth.page?!{availabilityBean.milliseconds}=" + ms, request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabName2", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode("Week", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabUrl2", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(AvailabilityBean.getWeekLink(ms), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabName3", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode("Day", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabUrl3", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(AvailabilityBean.getDayLink(ms), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabName4", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode("Text", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabUrl4", request.getCharacterEncoding()) + "=" + JspRuntimeLibrary.URLEncode(textTabUrl, request.getCharacterEncoding()), out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      // A SkipPageException ends the page quietly, with no error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Output already buffered is dropped so the error response does not carry a half-written
        // tab bar.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including errors, so the page context is always given back to the
      // factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
