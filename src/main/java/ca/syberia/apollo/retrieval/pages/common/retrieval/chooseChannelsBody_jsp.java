/*
 * Renders the channel-selection part of a retrieval page as HTML. It gets or creates a
 * session-scoped RetrievalBean, then includes a shared header. Next it lists the bean's
 * time-series channels as checkbox rows with their time ranges, or a "No Data Available" note, and
 * then includes a shared footer. Any error other than SkipPageException clears the buffered output
 * and goes to the page context's exception handling, and the finally block releases the page
 * context.
 */
package ca.syberia.apollo.retrieval.pages.common.retrieval;

import ca.syberia.apollo.retrieval.store.retrieval.RetrievalBean;
import ca.syberia.apollo.retrieval.store.retrieval.StoreBandInfo;

import java.io.IOException;
import java.util.Iterator;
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

public final class chooseChannelsBody_jsp extends HttpJspBase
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
      // Uses a session, an 8192-byte buffer and autoflush, so clearing the buffer on error only
      // discards output that has not yet been flushed.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      out.write("\r\n\r\n\r\n");

	RetrievalBean retrievalBean = null;
	// Locking the session keeps two concurrent requests from the same session from each creating a
	// bean, where the second would overwrite the first.
	synchronized (session) {
	retrievalBean = (RetrievalBean) _jspx_page_context.getAttribute("retrievalBean", PageContext.SESSION_SCOPE);
	if (retrievalBean == null){
		retrievalBean = new RetrievalBean();
		_jspx_page_context.setAttribute("retrievalBean", retrievalBean, PageContext.SESSION_SCOPE);
	

      out.write('\r');
      out.write('\n');
      out.write('\t');
// This runs only when the bean was just created, so "page" keeps the URI of the request that
// created it, not the current one.
JspRuntimeLibrary.handleSetProperty(_jspx_page_context.findAttribute("retrievalBean"), "page", request.getRequestURI());
      out.write('\r');
      out.write('\n');

	}
	}
	
      out.write("\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "retrievalHeader.jsp", out, false);
      out.write("\r\n\r\n<B>Channel Selection</B><BR>\r\n\r\n");
      // The hidden field shares the checkboxes' name, so the form always submits that name with
      // value "null", even when no box is checked.
      out.write("\r\n<input type=\"hidden\" name=\"!{retrievalBean.selectedChannels}\" value=\"null\">\r\n\r\n");

    Iterator cHInfos = null;
    // Only time-series and time-series-by-event modes load channel info; any other mode leaves the
    // iterator null and shows "No Data Available".
    if( retrievalBean.isTimeSeries() 
            || retrievalBean.isTimeSeriesByEvent() ){
		    cHInfos = retrievalBean.getAvailableTsChannelInfo();
    }
	// listing the information, ie. channel, starttime and endtime
	if (cHInfos != null && cHInfos.hasNext()) {
      out.write("\r\n    <TABLE cellspacing=\"10\">\r\n        <tr><th>Select</th><th>Channel</th><th>Overall Time Range</th></tr>\r\n");
while (cHInfos.hasNext()) {
            StoreBandInfo CHInfoRow = (StoreBandInfo) cHInfos.next();
				
      out.write("\r\n        <TR>\r\n            ");
      out.write("\r\n            <TD style=\"border-top: thin solid black; text-align: center;\">\r\n              <INPUT type=\"checkbox\" name=\"!{retrievalBean.selectedChannels}\" value=\"");
      // The checkbox submits the band id, while its checked state below is looked up by channel.
      out.print(CHInfoRow.getBandId());
      out.write("\"\r\n\t\t\t         ");
      // This text is written inside the input tag, so it becomes part of the checkbox's
      // attributes.
      out.print(retrievalBean.getCheckedChannel(CHInfoRow.getChannel()));
      out.write(" />\r\n            </TD>\r\n\t\t\t\r\n            ");
      out.write("\r\n            <TD style=\"border-top: thin solid black\">\r\n              ");
      out.print(CHInfoRow.getBandId());
      out.write("\r\n            </TD>\r\n            \r\n            ");
      out.write("\r\n            <TD style=\"border-top: thin solid black\">\r\n              ");
      out.print(CHInfoRow.getFormattedStart());
      out.write(" - ");
      out.print(CHInfoRow.getFormattedEnd());
      out.write("\r\n            </TD>\r\n        </TR>\r\n");
}
      out.write("\r\n    </TABLE>\r\n");
} else {
      out.write("\r\n    <p><b>No Data Available</b></p>\r\n");
}
      out.write("\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "retrievalFooter.jsp", out, false);
    } catch (Throwable t) {
      if (!(t instanceof SkipPageException)){
        // Restores the top-level writer in case an included page changed the current one.
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on success and on failure, as long as the factory was obtained.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

}
