/*
 * Renders the station step of the retrieval wizard as HTML. It looks up or creates the
 * RetrievalBean kept in the session, then writes the shared retrieval header, a table with the
 * bean's network and station in text inputs, one row per selected channel showing its current
 * channel name, and the shared footer. Data flows one way, from the bean into the page; this page
 * reads no request parameters itself.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.apollo.core.store.retrieval.RetrievalBean;
import ca.syberia.web.HtmlUtilities;

import java.io.IOException;
import java.util.Arrays;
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

public final class chooseStationBody_jsp extends HttpJspBase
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
            // Asks for a session, an 8192-character buffer with autoflush, and no error page URL;
            // the session is needed because the bean lives there.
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
 
      out.write("\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "retrievalHeader.jsp", out, false);
      // The input names carry the literal !{...} text as written; nothing on this page evaluates
      // it.
      out.write("\r\n\r\n<B>Station Information:</B><BR>\r\n<TABLE>\r\n\t<TR>\r\n\t\t<TD><B>Network Name:</B></TD>\r\n\t\t<TD><INPUT type=text name=\"!{retrievalBean.network}\" size=10 value=\"");
      out.print(HtmlUtilities.escapeHtml(retrievalBean.getNetwork()));
      out.write("\"></TD>\r\n\t</TR>\t\t\r\n\t<TR>\r\n\t\t<TD><B>Station Name(5):</B></TD>\r\n\t\t<TD><INPUT type=text name=\"!{retrievalBean.station}\" size=10 maxlength=5\r\n\t\t\t\t      value=\"");
      out.print(HtmlUtilities.escapeHtml(retrievalBean.getStation()));
      out.write("\"></TD>\r\n\t</TR>\r\n\t<TR>\r\n\t\t<TD><B>Channel Names:</B></TD>\r\n\t\t<TD>&nbsp;</TD>\r\n\t</TR>\r\n");

	// Rows come out in ascending string order, so channels Z, E and N are shown as E, N, Z; an
	// empty array leaves the table with only the network, station and heading rows.
	String[] channels = retrievalBean.getSelectedChannels();
	Arrays.sort(channels);
    for (int i=0; i<channels.length; i++) { 
	
      out.write("\r\n\t<TR>\r\n\t\t<TD>");
      // The channel text is both the visible label and the input's name, so each field is
      // submitted under the channel itself; only the bean's channel name value goes through
      // escapeHtml.
      out.print(channels[i]);
      out.write("</TD>\r\n\t\t<TD>\r\n\t\t\t<INPUT type=text name=\"");
      out.print(channels[i]);
      out.write("\" size=10 maxlength=3\r\n\t\t\t\t      value=\"");
      out.print(HtmlUtilities.escapeHtml(retrievalBean.getChannelName(channels[i])));
      out.write("\" onChange=\"setAction('!{retrievalBean.processChannelNames}')\">\r\n\t\t</TD>\r\n\t\t\t\t      \r\n\t</TR>\r\n");
 } 
      out.write("\t\r\n</TABLE>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "retrievalFooter.jsp", out, false);
      out.write("\t\t\t\t");
    } catch (Throwable t) {
      // A SkipPageException only ends the page; any other failure discards what is still buffered
      // and is handed to handlePageException.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit, so the page context goes back to the factory even after a failure.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
