/*
 * Renders the extra-information step of a retrieval form as an HTML fragment, placed between
 * included retrievalHeader.jsp and retrievalFooter.jsp. Each request first fetches or creates the
 * session's RetrievalBean. It then runs a pooled ListTag set up with "retrievalBean" and
 * "dataFrameLengths", and stops if that tag asks to skip the page. The form always shows a
 * file-destination field filled from the bean, and adds a block-size combo box only when the bean
 * reports the sorted MiniSeed format. The tag pool is created in _jspInit and released in
 * _jspDestroy.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.apollo.core.store.retrieval.RetrievalBean;
import ca.syberia.apollo.core.ui.jsptags.ListTag;
import ca.syberia.web.HtmlUtilities;

import java.io.IOException;
import java.util.ArrayList;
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
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;

public final class chooseExtraInfoBody_jsp extends HttpJspBase
    implements JspSourceDependent {

    /**
     * Holds the one tag library descriptor this page depends on, which getDependants returns as
     * is.
     */
    private static List _jspx_dependants;
    static {
        _jspx_dependants = new ArrayList(1);
        _jspx_dependants.add("/WEB-INF/apollo-core.tld");
    }

    /**
     * Reuses ListTag instances across requests; it stays null until _jspInit runs, so _jspService
     * relies on init being called first.
     */
    private TagHandlerPool _jspx_tagPool_core_list_className_attributeName;

    public Object getDependants() {
        return _jspx_dependants;
    }

    public void _jspInit() {
        _jspx_tagPool_core_list_className_attributeName= TagHandlerPool.getTagHandlerPool(getServletConfig());
    }

    public void _jspDestroy() {
        _jspx_tagPool_core_list_className_attributeName.release();
    }

    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

        JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;
        javax.servlet.jsp.PageContext _jspx_page_context = null;


        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html");
            // Requests a session and an 8192-byte auto-flushing buffer, so the session locked
            // below is non-null and output can still be discarded on error until the buffer first
            // flushes.
            pageContext = _jspxFactory.getPageContext(this, request, response,
            			null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

      out.write('\r');
      out.write('\n');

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

      out.write('\r');
      out.write('\n');
      // A true result means the ListTag's doEndTag returned SKIP_PAGE, and nothing further is
      // written, not even the header or footer.
      if (_jspx_meth_core_list_0(_jspx_page_context))
        return;
      out.write("\r\n\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "retrievalHeader.jsp", out, false);
      // The input's name is the literal text !{retrievalBean.fileDestination}, while its value is
      // read from the bean below.
      out.write("\r\n\r\n<B>Data Format:</B><BR>\r\n<TABLE STYLE=\"padding: 1px;\">\r\n\t\t<TR>\r\n\t    <TD>\r\n\t      <B>File Destination:</B>\r\n\t    </TD>\r\n\t    <TD>\r\n\t      <INPUT type=\"text\" name=\"!{retrievalBean.fileDestination}\"\r\n\t        value=\"");
      // Reads fileDestination from the bean and HTML-escapes it because it sits inside a
      // double-quoted attribute, where a quote would otherwise end the value early.
      out.write( HtmlUtilities.escapeHtml((String) PageContextImpl.proprietaryEvaluate("${retrievalBean.fileDestination}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)) );
      out.write("\" size=\"30\"/>\r\n\t    </TD>\r\n\t  </TR>\r\n ");

      if (retrievalBean.isFormatMiniSeedSorted()){
    	
      out.write("\r\n    \t  <TR>\r\n\t    <TD>\r\n\t    \t<B>Block Size:</B>\r\n\t    </TD>\r\n\t\t\t<TD>\r\n\t      ");
      // The target path has no '?', so indexOf gives -1 and '?' is added, giving
      // /pages/util/comboBox.jsp?name=...&items=dataFrameLengths&selectedItem=... with each name
      // and value URL-encoded in the request's character encoding; selectedItem is the bean's
      // current dataFrameLength.
      JspRuntimeLibrary.include(request, response, new StringBuffer().append( new StringBuffer().append( "/pages/util/comboBox.jsp" ).append( "/pages/util/comboBox.jsp".indexOf('?')>0? '&': '?' ) ).append( JspRuntimeLibrary.URLEncode( "name" , request.getCharacterEncoding()) ).append( "=" ).append( JspRuntimeLibrary.URLEncode( "!{retrievalBean.dataFrameLength}" , request.getCharacterEncoding()) ).append( "&" ).append( JspRuntimeLibrary.URLEncode( "items" , request.getCharacterEncoding()) ).append( "=" ).append( JspRuntimeLibrary.URLEncode( "dataFrameLengths" , request.getCharacterEncoding()) ).append( "&" ).append( JspRuntimeLibrary.URLEncode( "selectedItem" , request.getCharacterEncoding()) ).append( "=" ).append( JspRuntimeLibrary.URLEncode( (String) PageContextImpl.proprietaryEvaluate("${retrievalBean.dataFrameLength}", java.lang.String.class, (PageContext)_jspx_page_context, null, false) , request.getCharacterEncoding()) ).toString() , out, false);
      out.write("\r\n      </TD>\r\n    </TR>\r\n\r\n ");
      } /* End If */
      out.write("\r\n </TABLE>\r\n");
      JspRuntimeLibrary.include(request, response, "retrievalFooter.jsp", out, false);
      out.write('\r');
      out.write('\n');
    } catch (Throwable t) {
      // SkipPageException marks an intended stop and is swallowed; any other failure clears the
      // still-buffered partial output and goes to the page context's error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs after success, skip or failure, returning the page context to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Borrows a ListTag, sets it up as a top-level tag and calls doStartTag then doEndTag, ignoring
   * the start result; the tag returns to the pool on both paths before the method reports whether
   * the page must stop.
   */
  private boolean _jspx_meth_core_list_0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    ListTag _jspx_th_core_list_0 = (ListTag) _jspx_tagPool_core_list_className_attributeName.get(ListTag.class);
    _jspx_th_core_list_0.setPageContext(_jspx_page_context);
    _jspx_th_core_list_0.setParent(null);
    _jspx_th_core_list_0.setAttributeName("dataFrameLengths");
    _jspx_th_core_list_0.setClassName("retrievalBean");
    int _jspx_eval_core_list_0 = _jspx_th_core_list_0.doStartTag();
    if (_jspx_th_core_list_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_core_list_className_attributeName.reuse(_jspx_th_core_list_0);
      return true;
    }
    _jspx_tagPool_core_list_className_attributeName.reuse(_jspx_th_core_list_0);
    return false;
  }
}
