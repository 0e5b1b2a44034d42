/*
 * Renders the channel-naming step of a retrieval form from the session's RetrievalBean, creating
 * and storing that bean if the session lacks one. Text fields show the bean's network, station and
 * location, each with a maxlength matching its label. After them comes one row per selected
 * channel in sorted order. Every bean value written into markup passes through escapeHtml first,
 * so quotes or angle brackets in stored values cannot break out of attributes or cells. Header and
 * footer come from the shared retrieval includes, and failures are routed through the page
 * context's error handling.
 */
package ca.syberia.apollo.retrieval.pages.common.retrieval;

import ca.syberia.apollo.retrieval.store.retrieval.RetrievalBean;

import java.io.IOException;
import java.util.Arrays;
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

public final class chooseStationBody_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Builds a copy with the five HTML-significant characters replaced by entities and every other
   * character passed through. For example, a"b<c becomes a&quot;b&lt;c. String.valueOf turns a
   * null argument into the text "null", so a missing value renders as that word rather than
   * failing.
   */
  private static String escapeHtml(Object value) {
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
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
      // No error page, session required, 8192-character auto-flushing buffer.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

  RetrievalBean retrievalBean = null;
  // Guards the lookup-then-create on the session so concurrent requests in one session share a
  // single bean.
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
      out.write("<B>Channel Naming:</B><BR>\r\n");
      out.write("<TABLE>\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TD><B>Network Name(2):</B></TD>\r\n\t\t");
      out.write("<TD><INPUT type=text name=\"");
      out.print("!{retrievalBean.network}");
      out.write("\" size=\"10\" maxlength=\"2\" value=\"");
      out.print(escapeHtml(retrievalBean.getNetwork()));
      out.write("\"></TD>\r\n\t");
      out.write("</TR>\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TD><B>Station Name(5):</B></TD>\r\n\t\t");
      out.write("<TD><INPUT type=text name=\"");
      out.print("!{retrievalBean.station}");
      out.write("\" size=10 maxlength=\"5\" value=\"");
      out.print(escapeHtml(retrievalBean.getStation()));
      out.write("\"></TD>\r\n\t");
      out.write("</TR>\r\n  ");
      out.write("<TR>\r\n    ");
      out.write("<TD><B>Location Name(2):</B></TD>\r\n    ");
      out.write("<TD><INPUT type=text name=\"");
      out.print("!{retrievalBean.location}");
      out.write("\" size=10 maxlength=\"2\" value=\"");
      out.print(escapeHtml(retrievalBean.getLocation()));
      out.write("\"></TD>\r\n  ");
      out.write("</TR>\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TD><B>Channel Names(3):</B></TD>\r\n\t\t");
      out.write("<TD>&nbsp;</TD>\r\n\t");
      out.write("</TR>\r\n");

  String[] channels = retrievalBean.getSelectedChannels();
  // Sorts by natural String order, so {"BHZ","BHE"} renders BHE first. The loop then reads the
  // sorted array.
  Arrays.sort(channels);
  for (int i=0; i<channels.length; i++){

      out.write("\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TD>");
      out.print(escapeHtml(channels[i]));
      out.write("</TD>\r\n\t\t");
 // Only time-series retrievals, plain or by event, get an editable name field; other kinds show
 // just the channel code in its row.
 if (retrievalBean.isTimeSeries() || retrievalBean.isTimeSeriesByEvent()) { 
      out.write("\r\n\t\t");
      out.write("<TD>\r\n\t\t\t");
      out.write("<INPUT type=text name=\"");
      // The field is named by the channel code itself, escaped, so each row's input is distinct.
      // Its value is the bean's stored name for that code.
      out.print( escapeHtml(channels[i]) );
      out.write("\" size=\"10\" maxlength=\"3\"\r\n\t\t\t\t      value=\"");
      out.print(escapeHtml(retrievalBean.getChannelName(channels[i])) );
      // Any edit passes the literal processChannelNames token to the page's setAction script.
      out.write("\" onChange=\"setAction('");
      out.print("!{retrievalBean.processChannelNames}");
      out.write("')\">\r\n\t\t");
      out.write("</TD>\r\n\t\t");
 } 
      out.write("\r\n\t");
      out.write("</TR>\r\n");
  }
      out.write("\r\n");
      out.write("</TABLE>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "retrievalFooter.jsp", out, false);
    } catch (Throwable t) {
      // A SkipPageException ends quietly. Other throwables clear buffered output and go to
      // handlePageException.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Always returns the page context to the factory, whether rendering completed or threw.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
