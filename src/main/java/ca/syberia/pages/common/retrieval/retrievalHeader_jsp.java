package ca.syberia.pages.common.retrieval;

import ca.syberia.apollo.core.store.retrieval.RetrievalBean;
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
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Opens the form of a retrieval wizard step. The form goes to the "nextPage" parameter, or to
 * "next.page", where the ActionServlet applies the step's fields to the retrievalBean and runs the
 * action that retrievalFooter.jsp puts in the form. "onSubmitValue" is the form's optional onSubmit
 * script, taken only from the including page. setAction lets a field replace that action, for
 * example with !{retrievalBean.processChannelNames}.
 */
public final class retrievalHeader_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes HTML special characters of a value before it is written to the page
  private static String escapeHtml(String text) {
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

    RetrievalBean retrievalBean = null;
    // search for the bean in the session
    synchronized (session) {
        retrievalBean = (RetrievalBean) _jspx_page_context.getAttribute ("retrievalBean", PageContext.SESSION_SCOPE);

      if (retrievalBean == null){
        // if the bean doesn't exist then create it
        retrievalBean = new RetrievalBean();
        // and save it
        _jspx_page_context.setAttribute ("retrievalBean", retrievalBean, PageContext.SESSION_SCOPE);
      } // if not exist
    } // synchronize (session)

  String nextPage = request.getParameter("nextPage");
  if (nextPage == null || !HtmlUtilities.isLocalPage(nextPage))
    nextPage = "next.page";
  String onSubmitValue = HtmlUtilities.includedParameter(request, "onSubmitValue");

      out.write("\r\n<SCRIPT type=\"text/javascript\">\r\n  function setAction(action)\r\n  {\r\n    document.getElementById(\"action\").value = action;\r\n  }\r\n</SCRIPT>\r\n\r\n<FORM name=\"retrievalForms\" action=\"");
      out.print(escapeHtml(nextPage));
      out.write("\" method=\"GET\"");
  if (onSubmitValue != null && onSubmitValue.length() > 0) {
      out.write(" onSubmit=\"");
      out.print(escapeHtml(onSubmitValue));
      out.write('"');
  }
      out.write(">\r\n");
    } catch (Throwable t) {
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
