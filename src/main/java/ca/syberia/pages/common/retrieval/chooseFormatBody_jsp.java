/*
 * Renders the data format step: between the shared header and footer, it writes a radio button for
 * each format the session's RetrievalBean offers. The checked button is the one equal to the
 * bean's current format, or the first when no format is set; a set format that matches none leaves
 * all of them unchecked.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.apollo.core.store.retrieval.RetrievalBean;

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
 * Lets the user pick the file format of a time series download. The chosen format is checked, or
 * the first one when none is chosen yet.
 */
public final class chooseFormatBody_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Never assigned, so getDependants returns null.
   */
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

    // Lookup and creation under one session lock keep two concurrent requests from storing two
    // beans.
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

      out.write("\r\n");
      JspRuntimeLibrary.include(request, response, "retrievalHeader.jsp", out, false);
      out.write("\r\n<B>Data Format:</B><BR>\r\n");

  // A null array writes no buttons, leaving only the heading between header and footer.
  String[] formats = retrievalBean.getAvailableFormats();
  String dataFormat = retrievalBean.getDataFormat();
  // A null, empty or blank format counts as unset; for example, a format of two spaces trims to
  // length 0.
  boolean haveSetFormat = dataFormat != null && dataFormat.trim().length() > 0;

  // Only the time series types have formats to choose from.
  if (formats != null) {
    for (int i=0; i<formats.length; i++){
      // Exact, case-sensitive match. With formats {A, B}, a format of B checks the second button,
      // an unset format checks the first, and a format of C checks none.
      boolean checkableFormat = (haveSetFormat && dataFormat.equals(formats[i])) ||
                                (!haveSetFormat && i==0);

      out.write("  <INPUT type=\"radio\" name=\"!{retrievalBean.dataFormat}\" value=\"");
      // The format string is both the posted value and the shown label.
      out.print(formats[i]);
      out.write('"');
      if (checkableFormat) {
        out.write(" checked");
      }
      out.write(">&nbsp;");
      out.print(formats[i]);
      out.write("<BR>\r\n");
    }
  }

      out.write("\r\n");
      // The footer follows the last button.
      JspRuntimeLibrary.include(request, response, "retrievalFooter.jsp", out, false);
    } catch (Throwable t) {
      // A SkipPageException ends the page quietly; other errors clear what is still buffered and
      // go to the page context's error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, so the page context is released even after an error.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
