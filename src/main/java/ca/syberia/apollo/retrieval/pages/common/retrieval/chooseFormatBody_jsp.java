/*
 * Renders the data-format step of a retrieval form as one radio button per format the session's
 * RetrievalBean offers, framed by the shared retrieval header and footer includes. The bean is
 * looked up in session scope, or created and stored there on first visit, so later pages see the
 * same instance. The pre-selected button is the bean's current format, or the first format when
 * none is set yet.
 */
package ca.syberia.apollo.retrieval.pages.common.retrieval;

import ca.syberia.apollo.retrieval.store.retrieval.RetrievalBean;
import ca.syberia.util.StringHelper;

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

public final class chooseFormatBody_jsp extends HttpJspBase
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
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;

    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // Passes no error page, requires a session, and uses an 8192-character auto-flushing buffer,
      // so getSession below returns a live session.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");

  RetrievalBean retrievalBean = null;
  // Locking the session makes lookup-then-create atomic, so two concurrent requests in one session
  // cannot each store a different bean.
  synchronized (session) {
    retrievalBean = (RetrievalBean)_jspx_page_context.getAttribute("retrievalBean", PageContext.SESSION_SCOPE);
    if (retrievalBean == null){
      retrievalBean = new RetrievalBean();
      _jspx_page_context.setAttribute("retrievalBean", retrievalBean, PageContext.SESSION_SCOPE);
    }
  }

      out.write("\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "retrievalHeader.jsp", out, false);
      out.write("\r\n\r\n");
      out.write("<B>Data Format:</B><BR>\r\n");

  String[] formats = retrievalBean.getAvailableFormats();
  // A null or blank current format counts as unset, which switches the loop to default-selecting
  // the first entry.
  boolean haveSetFormat = !StringHelper.isBlank(retrievalBean.getDataFormat());
  
  for (int i=0; i<formats.length; i++){
    // With formats {"A","B"}: a blank format checks "A" only, and a format of "B" checks "B" only.
    // A set format that is absent from the list checks no button.
    boolean checkableFormat = (haveSetFormat && retrievalBean.getDataFormat().equals(formats[i])) ||
                              (!haveSetFormat && i==0);

      out.write("\r\n    <INPUT TYPE=\"radio\" NAME=\"");
      out.print("!{retrievalBean.dataFormat}");
      out.write("\"\r\n      VALUE=\"");
      out.print(formats[i]);
      out.write('"');
      out.write(' ');
      if (checkableFormat) {
      out.write(" CHECKED ");
      out.print(0);
      out.write(" ");
      }
      out.write(">&nbsp;");
      out.print(formats[i]);
      out.write("<BR>");

  }

      out.write("  \r\n");
      JspRuntimeLibrary.include(request, response, "retrievalFooter.jsp", out, false);
      out.write("\r\n\r\n");
    } catch (Throwable t) {
      // SkipPageException just ends the page, so it is swallowed. Anything else discards unflushed
      // output and goes to the page context's error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on success and failure alike, handing the page context back to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
