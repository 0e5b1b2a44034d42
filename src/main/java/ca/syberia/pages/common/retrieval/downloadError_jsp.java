/*
 * Shows one of two messages after a retrieval download request, once the session's RetrievalBean
 * has been fetched or created under a session lock. If the application-scope attribute
 * "downloadProgress" is set, it logs this and adds a meta refresh to the bean's progress URL after
 * three seconds, plus a JavaScript link to it. Otherwise it reports the data as unavailable and
 * shows the errorMessage request parameter, HTML-escaped by the local escapeHtml.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.apollo.core.store.retrieval.RetrievalBean;
import ca.syberia.util.Log;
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

public final class downloadError_jsp extends HttpJspBase
    implements JspSourceDependent {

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
            pageContext = _jspxFactory.getPageContext(this, request, response,
            			null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

      out.write("\r\n\r\n");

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
 
	// The flag is read from application scope, so a download started in any session sends every
	// session down the in-progress branch.
	boolean downloadInProgress = application.getAttribute ("downloadProgress") != null;
	// Keeps the request URI up to and including its last slash; for
	// /app/retrieval/downloadError.jsp this gives /app/retrieval/, which is prepended to the
	// progress link below.
	String  contextPath        = request.getRequestURI().substring (0, request.getRequestURI().lastIndexOf ("/") + 1);

if (downloadInProgress) {
	Log.info (this, 999, "Download In Progress");
	String progressLink = retrievalBean.getProgressURL();
	
      out.write("\r\n\t\t<meta http-equiv=\"pragma\" content=\"no-cache\">\r\n\t\t<meta http-equiv=\"refresh\" content=\"");
      // Writes 3;URL= followed by the progress link, so the browser loads it after three seconds,
      // matching the message shown to the user.
      out.print(new StringBuffer().append("3;URL=").append(progressLink).toString());
      out.write("\">\r\n\t\t<P style=\"text-align: center;\">\r\n\t\tA download is already in progress.  <BR>\r\n\t\t<A href=\"javascript:gotoPage('");
      // The joined path is placed in a single-quoted JavaScript string inside an href, so it goes
      // through jsStringInHref before printing.
      out.print(HtmlUtilities.jsStringInHref(new StringBuffer().append(contextPath).append(progressLink).toString()));
      out.write("')\">Click Here to Monitor Progress</A><BR><BR>\r\n\t\tYou will be automatically forwarded to the progress page in 3 seconds.<BR>\r\n\t\tYour download will begin when the download in progress is complete.\r\n\t\t</P>\r\n");
} else { 
      out.write("\r\n\t\t<HR>\r\n\t\t<P><B>The data requested is unavailable at this time.</B></P>\r\n\t\t<P>");
      // A missing parameter gives null, which escapeHtml passes through and JspWriter.print writes
      // as the text null.
      out.print(escapeHtml(request.getParameter ("errorMessage")));
      out.write("</P>\r\n\t\t<HR>\r\n");
 } 
      out.write('\r');
      out.write('\n');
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

  // escapes HTML special characters of a request value before it is written to the page
  private static String escapeHtml(String text) {
    // Null is returned as is, not turned into an empty string.
    if (text == null)
      return null;
    // The buffer is sized for input with no special characters and grows as entities are added;
    // for example, a<b (three characters) becomes a&lt;b (six).
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Only these five characters are replaced; every other character, including non-ASCII ones,
      // is copied unchanged.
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
}
