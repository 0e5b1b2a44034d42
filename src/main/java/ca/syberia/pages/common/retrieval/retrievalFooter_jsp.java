/*
 * Ends a wizard step's page. The hidden input with id "action" that it writes is the element that
 * the setAction script from retrievalHeader.jsp changes, so the header must appear earlier on the
 * same page. The current-choices panel is included after the FORM closes, so its links are not
 * part of the submitted form.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.web.HtmlUtilities;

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
 * Closes the form opened by retrievalHeader.jsp. The submit button is labelled by the
 * "buttonLabel" parameter ("Next" when absent); "none" leaves the button out. The form's action
 * asks the retrievalBean for the next wizard page. Below the form come a link that clears all
 * choices and the panel of current choices.
 */
public final class retrievalFooter_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Not assigned anywhere in this class, so getDependants returns null.
   */
  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes HTML special characters of a value before it is written to the page
  private static String escapeHtml(String text) {
    // Each character is replaced at most once, so an '&' is never escaped twice. For example, Save
    // & "Go" becomes Save &amp; &quot;Go&quot;. A null value gives "".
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

  String buttonLabel = request.getParameter("buttonLabel");
  // An empty parameter is treated the same as a missing one and gives "Next".
  if (buttonLabel == null || buttonLabel.length() == 0)
    buttonLabel = "Next";
  String contextPath = request.getRequestURI().substring (0, request.getRequestURI().lastIndexOf ("/") + 1);

      out.write("\r\n<BR>\r\n");
  // The check is on the raw value and is case-sensitive, so "None" still produces a button
  // labelled None.
  if (!"none".equals(buttonLabel)) {
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"");
      out.print(escapeHtml(buttonLabel));
      out.write("\">\r\n");
  }
      // The value names a bean method; a field on the page may replace it through setAction before
      // the form is submitted.
      out.write("<INPUT id=\"action\" type=\"hidden\" name=\"action\" value=\"!{retrievalBean.getNextPage}\">\r\n</FORM>\r\n\r\n<A href=\"javascript:gotoPage('");
      // contextPath ends with "/", so "/app/retrieval/" gives a link to
      // "/app/retrieval/clear.page".
      out.print(HtmlUtilities.jsStringInHref(contextPath));
      out.write("clear.page')\">Clear All Choices</A>\r\n<BR>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "currentChoicesPanel.jsp", out, false);
    } catch (Throwable t) {
      // Any throwable other than SkipPageException discards the buffered output and goes to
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
