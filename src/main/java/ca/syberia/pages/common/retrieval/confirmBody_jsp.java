/*
 * Renders the confirmation step of the retrieval wizard from the session's RetrievalBean, creating
 * and storing that bean if the session has none yet. The page first includes retrievalHeader.jsp,
 * which opens the form, then writes a hidden confirmed flag and the bean's hidden values, then a
 * notice for the chosen data format with sample channel names. Last it includes
 * retrievalFooter.jsp with buttonLabel=Download, which closes the form. The fields only land
 * inside the form because of this order: header, fields, footer.
 */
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
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

public final class confirmBody_jsp extends HttpJspBase
    implements JspSourceDependent {

    /**
     * Not assigned anywhere in this class, so getDependants returns null.
     */
    private static List _jspx_dependants;

    public Object getDependants() {
        return _jspx_dependants;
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
            // The arguments mean no error page, a session is required, an 8192-character output
            // buffer and autoflush on; because a session is required, session is non-null below
            // and can be locked.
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

      out.write("\r\n\r\n");
      // Passing false means the output is not flushed before the include. The header must come
      // before the hidden inputs below so that they sit inside the FORM it opens.
      JspRuntimeLibrary.include(request, response, "retrievalHeader.jsp", out, false);
      out.write('\r');
      out.write('\n');

		// Keeps the request URI up to and including its last slash. For example,
		// "/app/retrieval/confirm.jsp" gives "/app/retrieval/"; a URI with no slash gives
		// lastIndexOf -1, plus 1 is 0, so the result is "".
		String contextPath = request.getRequestURI().substring (0, request.getRequestURI().lastIndexOf ("/") + 1);

      out.write("\r\n<B>Confirm your choices below are correct:</B><BR>\r\n\r\n<input type=\"hidden\" name=\"!{retrievalBean.confirmed}\" value=\"true\">\r\n ");
      // The bean's markup is written as is, with no escaping, so whatever it returns becomes part
      // of the form.
      out.print(retrievalBean.getHiddenHTMLValues());
      out.write("\r\n </input>\r\n\r\n ");

// The literal is the receiver of equals, so a null data format matches nothing and no notice is
// shown. The four format strings differ, so at most one of these blocks renders.
if ("Seisan".equals(retrievalBean.getDataFormat())){
      out.write("\r\n The current version cannot download more than 488 MB of data in Seisan format.<BR>\r\n You must first have the Sesian Conversion Program installed on your computer.\r\n <a href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath));
      out.write("/support/ToSeisan.zip')\">Download it </a>\r\n to your computer and follow the install instructions inside the zip file.<BR>\r\n  <BR>This will use network.station.channel names and will look similar to:\r\n ");
      // The sample names come from the bean and are printed unescaped, in the same way in each
      // format block.
      out.print(retrievalBean.getNamesAdjustedForSize());
      out.write('\r');
      out.write('\n');
      out.write(' ');
 } 
      out.write('\r');
      out.write('\n');
      out.write(' ');

if ("Segy".equals(retrievalBean.getDataFormat())){
      out.write("\r\n\r\n The current version cannot download more than 488 MB of data in SEGY format.<BR>\r\n You must first have the SEGY Conversion Program installed on your computer.\r\n <a href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath));
      out.write("/support/ToSegy.zip')\">Download it </a>\r\n to your computer and follow the install instructions inside the zip file.<BR>\r\n  <BR>This will use network.station.channel names and will look similar to:\r\n ");
      out.print(retrievalBean.getNamesAdjustedForSize());
      out.write('\r');
      out.write('\n');
      out.write(' ');
 } 
      out.write('\r');
      out.write('\n');
      out.write(' ');

if ("MiniSEED Sorted".equals(retrievalBean.getDataFormat())){
      out.write("\r\n\t The current version cannot download more than 488 MB of data in Sorted MiniSEED format.<BR>\r\n You must first have the Sorted MiniSEED Conversion Program installed on your computer.\r\n <a href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(contextPath));
      out.write("/support/ToMiniSeed.zip')\">Download it </a>\r\n to your computer and follow the install instructions inside the zip file.<BR>\r\n  <BR>This will use network.station.channel names and will look similar to:\r\n ");
      out.print(retrievalBean.getNamesAdjustedForSize());
      out.write('\r');
      out.write('\n');
      out.write(' ');
 } 
      out.write('\r');
      out.write('\n');
      out.write(' ');

// Unlike the three blocks above, this block offers no conversion program download.
if ("MiniSEED".equals(retrievalBean.getDataFormat())){
      out.write("\r\n  The current version cannot download more than 488 MB of data in MiniSEED format.<BR>\r\n  <BR>This will use network.station.channel names and will look similar to:\r\n ");
      out.print(retrievalBean.getNamesAdjustedForSize());
      out.write('\r');
      out.write('\n');
      out.write(' ');
 } 
      out.write("\r\n\r\n");
      // Builds "retrievalFooter.jsp?buttonLabel=Download". The literal has no '?', so indexOf
      // returns -1, which is not >0, and '?' is chosen as the separator. The name and the value
      // are each URL-encoded with the request's character encoding.
      JspRuntimeLibrary.include(request, response, new StringBuffer().append( new StringBuffer().append( "retrievalFooter.jsp" ).append( "retrievalFooter.jsp".indexOf('?')>0? '&': '?' ) ).append( JspRuntimeLibrary.URLEncode( "buttonLabel" , request.getCharacterEncoding()) ).append( "=" ).append( JspRuntimeLibrary.URLEncode( "Download" , request.getCharacterEncoding()) ).toString() , out, false);
      out.write('\r');
      out.write('\n');
    } catch (Throwable t) {
      // A SkipPageException ends the page quietly. Any other throwable discards the buffered
      // output and is passed to handlePageException.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on both the normal and the failing path, releasing the page context taken at the
      // start.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
