/*
 * Renders the step of the retrieval page where the user picks a time span, based on the
 * RetrievalBean kept in the session. When no data type has been chosen yet, it includes the
 * data-type chooser and writes nothing else. Otherwise it writes a header whose submit runs
 * checkDuration. It then writes one of three bodies: a date selector with a duration field, and
 * optionally the available-times table, when min and max times are known; a notice that no data is
 * available; or a store notice that depends on whether the store is ready. The checkDuration
 * script is written after every one of the three bodies.
 */
package ca.syberia.apollo.retrieval.pages.common.retrieval;

import ca.syberia.apollo.retrieval.store.retrieval.RetrievalBean;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalConstants;
import ca.syberia.apollo.retrieval.ui.HtmlHelper;
import ca.syberia.web.HtmlUtilities;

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

public final class chooseTimeBody_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * String.valueOf turns null into the text "null", so a missing duration shows up as that word
   * and never causes an exception.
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
      // The arguments ask for no error page, a session, an 8192-character buffer and autoflush.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;
      out.write("\r\n\r\n");

  RetrievalBean retrievalBean = null;
  // Locking the session makes finding or creating the shared bean one step when requests from one
  // session run at the same time.
  synchronized (session) {
    retrievalBean = (RetrievalBean)_jspx_page_context.getAttribute("retrievalBean", PageContext.SESSION_SCOPE);
    if (retrievalBean == null){
      retrievalBean = new RetrievalBean();
      _jspx_page_context.setAttribute("retrievalBean", retrievalBean, PageContext.SESSION_SCOPE);
    }
  }

      out.write("\r\n\r\n");

  // The check happens first, so every later branch can rely on a type having been chosen.
  if (!retrievalBean.isTypeChosen()) {

      out.write("\r\n");
      JspRuntimeLibrary.include(request, response, "chooseDataTypeBody.jsp", out, false);
      out.write("\r\n");
} else { 
      out.write("\r\n\r\n");

   String pageName = "retrievalHeader.jsp";

      // pageName contains no '?', so indexOf returns -1 and '?' is used as the separator. The
      // header receives onSubmitValue as a query parameter, which ties its form submission to
      // checkDuration.
      JspRuntimeLibrary.include(request, response, pageName + 
    		  ((pageName.indexOf('?')>0)? '&' : '?') + 
    		  JspRuntimeLibrary.URLEncode("onSubmitValue", request.getCharacterEncoding())+ "=" + 
    		  JspRuntimeLibrary.URLEncode("return checkDuration(this);", request.getCharacterEncoding())
    		  , out, false);
      out.write("\r\n\r\n");
      out.write("<B>Choose the time to download:</B><BR>\r\n");

  String durationName = "!{retrievalBean.durationString}";
  String durationId = "duration";
  String durationUnitsId = "durationUnits";
  
  String path = request.getRequestURI();
  // Keeps the URI up to and including its last slash. For example "/app/pages/retrieval/time.page"
  // becomes "/app/pages/retrieval/".
  String path_page = path.substring(0, path.lastIndexOf("/")+1 );


  // The branches are tested in order: known min and max times, then whether any data is available,
  // then whether the store is ready.
  if (retrievalBean.isHaveMinMaxTimes()) {// possible to display a date selection panel

      out.write("\r\n  ");
      JspRuntimeLibrary.include(request, response, "dateSelectorPanel.jsp", out, false);
      out.write("\r\n\r\n  ");
      out.write("<br><b>Duration:</b>\r\n  ");
      out.write("<INPUT id=\"");
      out.print(durationId);
      out.write("\" type=text name=\"");
      out.print( durationName );
      out.write("\" size=5 value=\"");
      // The current duration is escaped because it is written inside a double-quoted attribute.
      out.print(escapeHtml(retrievalBean.getDuration()));
      out.write("\"/>\r\n    ");
      // durationUnitsId is passed here and is also the id the checkDuration script looks up to
      // read the chosen unit.
      out.print( HtmlHelper.selectWithKeys(durationUnitsId, "durationUnitsSetByJs", 
                   RetrievalConstants.AVAILABLE_DURATION_UNITS, retrievalBean.getDurationUnitsString(), null) );
      out.write("\r\n");
      out.write("  <B><FONT COLOR=\"red\">\r\n  <span id=\"duration_error_message\"></span>\r\n  ");
      out.write("</FONT></B>\r\n\r\n");
// The table appears only once the request carries showAvailableTimes. Without it, a link is
// offered that reloads the page with that parameter added.
if (request.getParameter("showAvailableTimes") != null) { 
      out.write("\r\n    <BR>");
      out.write("<INPUT id=\"NextButton\" align=\"middle\" type=\"submit\" class=\"NMXBUTTON\" value=\"Next\">\r\n    <HR>\r\n    ");
      out.write("<TABLE id=\"AvailableTimesTable\" cellspacing=\"10\">\r\n      ");
      out.write("<CAPTION>\r\n        ");
      out.write("<B>Available Times</B>\r\n      ");
      out.write("</CAPTION>\r\n      ");

            // Each list writes one row: its toString output in the first cell, and all of its
            // links side by side in the second.
            for (RetrievalBean.AvailableTimesList timesList : retrievalBean.getAvailableTimesList()){
            
      out.write("\r\n      ");
      out.write("<TR>\r\n        ");
      out.write("<TD style=\"border-top: thin solid black\">");
      out.print(timesList );
      out.write("</TD>\r\n        ");
      out.write("<TD style=\"border-top: thin solid black\" valign=\"middle\">");

                for (RetrievalBean.AvailableTimeLink link : timesList.getTimesList()){
                
      out.write("<A href=\"");
      out.print(link.getBodyPage() );
      out.write('"');
      out.write('>');
      out.print(link.getLinkLabel() );
      out.write("</A>");

                }
                
      out.write("\r\n        ");
      out.write("</TD>\r\n      ");
      out.write("</TR>");

            }
            
      out.write("\r\n    ");
      out.write("</TABLE>\r\n");
 } else { 

        // The parameter is appended to any existing query. "a=1" becomes
        // "?a=1&showAvailableTimes=true" and no query becomes "?showAvailableTimes=true". This
        // branch runs only when the parameter is absent, so it is never added twice.
        StringBuilder requestURL = new StringBuilder(request.getRequestURI());
        if (request.getQueryString() == null){
          requestURL.append("?showAvailableTimes=true");
        } else {
          requestURL.append("?" + request.getQueryString());
          requestURL.append("&showAvailableTimes=true");
        }      

      out.write("\r\n");
      out.write("<BR><A href=\"javascript:gotoPage('");
      // The URL goes through HtmlUtilities.jsStringInHref before it is placed inside the
      // single-quoted gotoPage argument.
      out.print(HtmlUtilities.jsStringInHref(requestURL.toString()));
      out.write("')\">Show Available Times</A>\r\n");
 } 
      out.write('\r');
      out.write('\n');
      JspRuntimeLibrary.include(request, response, "retrievalFooter.jsp", out, false);
      out.write("\r\n\r\n");
// not ( isHaveMinMaxTimes() ) 
} else if (!retrievalBean.isAnyDataAvailable()) {// no data available

      out.write("\r\n         ");
      out.write("<br><br><br>\r\n         ");
      out.write("<center><b>\r\n           - No data available for selected channels -\r\n         ");
      out.write("</b></center>\r\n         ");
      out.write("<br><br><br>\r\n         ");
      // The literal name has no '?', so '?' is used as the separator, and the footer receives
      // buttonLabel=none.
      JspRuntimeLibrary.include(request, response, 
    		  "retrievalFooter.jsp" + 
  	    		  ((("retrievalFooter.jsp").indexOf('?')>0)? '&': '?') + 
  	    		  JspRuntimeLibrary.URLEncode("buttonLabel", request.getCharacterEncoding())+ "=" + 
  	    		  JspRuntimeLibrary.URLEncode("none", request.getCharacterEncoding()) 
       , out, false);
      out.write('\r');
      out.write('\n');
} else if (!retrievalBean.isStoreReady()){

      out.write("\r\n         ");
      out.write("<br><br><br>\r\n         ");
      out.write("<center><b>\r\n           - Store is not Ready -<br>\r\n           Please try again later<br>\r\n         ");
      out.write("</b></center>\r\n         ");
      out.write("<br><br><br>\r\n         ");
      JspRuntimeLibrary.include(request, response, 
    		  "retrievalFooter.jsp" + 
  	    		  ((("retrievalFooter.jsp").indexOf('?')>0)? '&': '?') + 
  	    		  JspRuntimeLibrary.URLEncode("buttonLabel", request.getCharacterEncoding())+ "=" + 
  	    		  JspRuntimeLibrary.URLEncode("none", request.getCharacterEncoding()) 
        , out, false);
      out.write('\r');
      out.write('\n');
} else {
    // Searching from length-2 skips the trailing slash, so this drops one more path segment.
    // "/app/pages/retrieval/" becomes "/app/pages/", and the link below goes to
    // wizards/storeReindex.page under that path.
    path_page = path_page.substring(0, path_page.lastIndexOf("/", path_page.length()-2)+1);

      out.write("\r\n         ");
      out.write("<br><br><br>\r\n         ");
      out.write("<center><b>\r\n           - Store is Busy -<br>\r\n           Please try again later\r\n           ");
      out.write("<a href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(path_page));
      out.write("wizards/storeReindex.page')\">Monitor Progress</a>           \r\n         ");
      out.write("</b></center>\r\n         ");
      out.write("<br><br><br>\r\n         ");
      JspRuntimeLibrary.include(request, response, 
    		  "retrievalFooter.jsp" + 
  	    		  ((("retrievalFooter.jsp").indexOf('?')>0)? '&': '?') + 
  	    		  JspRuntimeLibrary.URLEncode("buttonLabel", request.getCharacterEncoding())+ "=" + 
  	    		  JspRuntimeLibrary.URLEncode("none", request.getCharacterEncoding()) 
        , out, false);
      out.write('\r');
      out.write('\n');
} // have minMaxTimes / anyDataAvailable / storeReady
      out.write("\r\n\r\n");
      // The script rejects an empty duration, a non-numeric one, or one of zero or less, and it
      // shows the message in duration_error_message. On success it adds a space and the chosen
      // unit's value to the field, so "5" is submitted as "5 " followed by the unit value.
      out.write("<script type=\"text/javascript\">\nfunction checkDuration( form )\r\n{\r\n  var doc = form.ownerDocument;\r\n  var error_message = doc.getElementById(\"duration_error_message\");\r\n  var duration_input = doc.getElementById(\"");
      out.print(durationId);
      out.write("\");\r\n  if (duration_input.value == \"\") {\r\n    error_message.innerHTML = \"Please specify a duration\";\r\n    duration_input.focus();\r\n    return false ;\r\n  }\r\n  else if (isNaN( (+duration_input.value) ) || duration_input.value <= 0) {\r\n    error_message.innerHTML = \"Please specify a positive duration\";\r\n    duration_input.focus();\r\n    return false ;\r\n  }\r\n\r\n  var duration_units_input = doc.getElementById(\"");
      out.print(durationUnitsId);
      out.write("\");\r\n  duration_input.value = duration_input.value + \" \" + duration_units_input.value;\r\n  return true ;\r\n}\r\n</script>\r\n");
} // isTypeChosen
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
}
