/*
 * Renders the data type step of a retrieval. Between the shared header and footer, it writes one
 * radio button for each type the session's RetrievalBean lists and checks the one matching the
 * bean's current type. The bean is fetched from the session, or created and stored there, before
 * anything reads it.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.apollo.core.store.retrieval.RetrievalBean;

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
 * First step of the retrieval wizard: one radio button for each data type the retrievalBean
 * offers, with the current type checked.
 */
public final class chooseDataTypeBody_jsp extends HttpJspBase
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
      // A session is required, so session is set before the lock below; output uses an 8192-byte
      // self-flushing buffer.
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
      out.write("\r\n<B>Choose the type of data to download:</B><BR>\r\n");

  // getAvailableDataTypes hands back an iterator rather than a collection, so it is walked
  // directly and each item is cast to RetrievalBean.DataType.
  for (Iterator it = retrievalBean.getAvailableDataTypes(); it.hasNext();) {
    RetrievalBean.DataType dataType = (RetrievalBean.DataType) it.next();

      out.write("  <INPUT type=\"radio\" name=\"!{retrievalBean.dataType}\" value=\"");
      // The type is the posted value; the label is the text shown beside the button.
      out.print(dataType.getType());
      out.write('"');
      // No type is chosen at first, so none is checked then.
      if (retrievalBean.isSelectedDataType() && dataType.getType().equalsIgnoreCase(retrievalBean.getDataType())) {
        out.write(" checked");
      }
      out.write(">&nbsp;");
      out.print(dataType.getLabel());
      out.write("<BR>\r\n");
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
