/*
 * Builds the four-tab navigation strip (Month, Week, Day, Text) for the availability pages by
 * reading request parameters and including the shared tabs page with tab names and URLs. The
 * activeTab parameter picks the highlighted tab, milliseconds fixes the instant the Month, Week
 * and Day links point at, and showBands is carried onto the Text link. The text body page includes
 * it with activeTab=Text and its own showBands value.
 */
package pages.common.availability;

import ca.syberia.servlet.playback.AvailabilityBean;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;

import org.apache.jasper.runtime.HttpJspBase;

public class availabilityHeader_jsp extends HttpJspBase {


  private static java.util.Vector includes;
  public java.util.List getIncludes() {
    return includes;
  }


  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {
    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;

    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      // Needs a session, uses an 8192-byte autoflushing buffer and no error page; the context
      // obtained here must be released in the finally block.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n");

    // Numbers follow the tabNameN/tabUrlN order passed to tabs.jsp: Month 1, Week 2, Day 3, Text
    // 4; a missing or unknown value leaves 0.
    int defaultTabNumber = 0;
    
	String activeTabAtt = request.getParameter("activeTab");
	// Null becomes empty so the equals chain below cannot throw.
	if(activeTabAtt == null) activeTabAtt = "";
        
    if(activeTabAtt.equals("Text")){
         defaultTabNumber = 4;
    }
    else if(activeTabAtt.equals("Month")){			
         defaultTabNumber = 1;
    }
    else if(activeTabAtt.equals("Week")){
         defaultTabNumber = 2; 
    }
    else if(activeTabAtt.equals("Day")){
         defaultTabNumber = 3;
    }
    
    String milliSec = request.getParameter("milliseconds");
    String milliseconds = milliSec; 
    // Callers that build the URL with "" + value send the literal text "null" when they had none,
    // so that is treated as absent and the current time is used.
    if((milliSec == null) || ("null".equals(milliSec))) {
    	milliseconds = String.valueOf(System.currentTimeMillis());	
    }
    String bands = request.getParameter("showBands");
    // The same literal "null" handling lets the Text link below omit showBands instead of passing
    // "null" on.
    if("null".equals(bands)) {
    	bands = null;
    }
    // A non-numeric milliseconds value throws NumberFormatException here, which the catch block
    // hands to the page's exception handling.
    long ms = Long.parseLong(milliseconds);

      out.write("\r\n\r\n");
      // Each tab URL is encoded as a whole so its own ? and = stay inside one parameter value;
      // Week and Day links come from AvailabilityBean for the same instant ms, e.g. activeTab=Week
      // sends activeTab=2.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/util/tabs.jsp?activeTab=" + java.net.URLEncoder.encode("" + defaultTabNumber) + "&" + "tabName1=" + "Month" + "&" + "tabUrl1=" + java.net.URLEncoder.encode(("" + "availabilityMonth.page?!{availabilityBean.milliseconds}=" + milliseconds)) + "&" + "tabName2=" + "Week" + "&" + "tabUrl2=" + java.net.URLEncoder.encode(("" + "" + AvailabilityBean.getWeekLink(ms))) + "&" + "tabName3=" + "Day" + "&" + "tabUrl3=" + java.net.URLEncoder.encode(("" + "" + AvailabilityBean.getDayLink(ms))) + "&" + "tabName4=" + "Text" + "&" + "tabUrl4=" + java.net.URLEncoder.encode(("" + "availabilityText.page" + (bands != null ? "?showBands=" + bands : ""))), out, false);
      out.write("\r\n\r\n");
    } catch (Throwable t) {
      // Discards buffered output so a partial page is not sent before the exception is handled.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
