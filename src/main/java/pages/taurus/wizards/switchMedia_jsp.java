/*
 * Renders the Switch Media wizard page, whose form submits by GET to switchMedia.page. A
 * SwitchMediaBean kept in the session carries state between requests: its message is shown when
 * present, and once it reports done, it is removed from the session so the next request creates a
 * fresh one. While it is not done, the page shows a confirmation that names the active and
 * inactive media. When the inactive media has no store, it also shows a store-size picker limited
 * by the inactive media's available space. A client-side script hides the Proceed button and shows
 * a wait message when the button is clicked.
 */
package pages.taurus.wizards;

import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.apollo.status.SohData;
import ca.syberia.servlet.taurus.SwitchMediaBean;

import java.beans.Beans;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspRuntimeLibrary;

public class switchMedia_jsp extends HttpJspBase {
static private Vector _jspx_includes;
public java.util.List getIncludes() {
    return _jspx_includes;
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


	try {
	  _jspxFactory = JspFactory.getDefaultFactory();
	  response.setContentType("text/html;charset=ISO-8859-1");
	  pageContext = _jspxFactory.getPageContext(this, request, response,
			"/pages/taurus/util/errorPage.jsp", true, 8192, true);
	  application = pageContext.getServletContext();
	  config = pageContext.getServletConfig();
	  session = pageContext.getSession();
	  out = pageContext.getOut();
	  _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n\r\n");
      out.write("\r\n\r\n");
 
	SwitchMediaBean	switchMediaBean = null;
	// Locking the session makes the lookup and the store of a new bean one step, so two concurrent
	// requests in one session cannot each create and store their own bean.
	synchronized (session) {
	  switchMediaBean = (SwitchMediaBean) pageContext.getAttribute("switchMediaBean", PageContext.SESSION_SCOPE);
	  if (switchMediaBean == null){
	    try {
	      // The bean is built with this page's class loader. A missing class becomes an
	      // InstantiationException, and any other failure is wrapped in a ServletException; both
	      // reach the outer catch and so the error page.
	      switchMediaBean = (SwitchMediaBean) Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.taurus.SwitchMediaBean");
	    } catch (ClassNotFoundException exc) {
	      throw new InstantiationException(exc.getMessage());
	    } catch (Exception exc) {
	      throw new ServletException("Cannot create bean of class ca.syberia.servlet.taurus.SwitchMediaBean", exc);
	    }
	    pageContext.setAttribute("switchMediaBean", switchMediaBean, PageContext.SESSION_SCOPE);
	  }
	}
 
      out.write("\r\n  \r\n");
String pageTitle = "Switch Media";
      // URLEncoder.encode(String) uses the platform default charset; "Switch Media" is sent as
      // "Switch+Media".
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle="+URLEncoder.encode(pageTitle)+"&"+"sectionTitle=Store+Tools", out, false);
      out.write("\r\n\r\n");
      // setMessage replaces the content of the first element with id "message". startSwitch hides
      // Proceed through visibility, so the button still keeps its space on the page.
      out.write("<SCRIPT type=\"text/javascript\">\r\n  function setMessage(message) \r\n  {\r\n\tdocument.getElementById(\"message\").innerHTML = message;\r\n  }\r\n  function startSwitch()\r\n  {\r\n    document.getElementById('Proceed').style.visibility=\"hidden\"; \r\n    setMessage('Switching Media...");
      out.write("<BR>Please wait...');  \r\n  }\r\n");
      out.write("</SCRIPT>\r\n\r\n");
 // When a message is shown and the bean is not done, two spans carry id "message"; setMessage then
 // writes into this first one.
 if(switchMediaBean.getMessage() != null) { 
      out.write("\r\n");
      out.write("<P align=\"center\" style=\"text-align: center;\">\r\n  ");
      out.write("<B>");
      out.write("<FONT COLOR=\"red\">");
      out.write("<SPAN id=\"message\">");
      out.print(switchMediaBean.getMessage());
      out.write("</SPAN>");
      out.write("</FONT>");
      out.write("</B>\r\n");
      out.write("</P>\r\n");
 } 
 // After removal, the rest of this branch is skipped, so a finished switch shows only its message
 // and the navigation form; the next visit builds a new bean through the block above.
 if (switchMediaBean.isDone()){
	session.removeAttribute("switchMediaBean");
} else { 
 
        // Read once and used both for the displayed space and for filtering the size options.
        long maxSpaceAvailable = switchMediaBean.getInactiveMaxSpaceAvailable();

      out.write("\r\n");
      out.write("<P align=\"center\" style=\"text-align: center;\">\r\n  ");
      out.write("<B>");
      out.write("<FONT COLOR=\"red\">");
      out.write("<SPAN id=\"message\"> ");
      out.write("</SPAN>");
      out.write("</FONT>");
      out.write("</B>\r\n");
      out.write("</P>\r\n\r\n");
      out.write("<FORM name=\"storeRebuildForm\" method=\"GET\" action=\"switchMedia.page\">\r\n  ");
      out.write("<TABLE>\r\n");
 // The size picker appears only when the inactive media has no store; otherwise the confirmation
 // text below names the existing store instead.
 if (!switchMediaBean.doesInactiveStoreExist()) { 
      out.write("\r\n    ");
      out.write("<TR>\r\n      ");
      out.write("<TD>Available Space:");
      out.write("</TD>\r\n      ");
      out.write("<TD>");
      out.print(SohData.formatBytes(maxSpaceAvailable, 2));
      out.write("</TD>\r\n    ");
      out.write("</TR>    \r\n    ");
      out.write("<TR>\r\n      ");
      out.write("<TD>New Store Size [MB]:");
      out.write("</TD>\r\n      ");
      out.write("<TD>\r\n        ");
      out.write("<SELECT name=\"!{switchMediaBean.newStoreSize}\">\r\n");
 
          // The current size is compared as a string with each offered value to choose the
          // preselected option.
          String currentStoreSize = StoreResourceOwner.instance().getStoreSizeInMBAsString();
          java.util.Iterator it = StoreResourceOwner.instance().getStoreSizeValidValues().iterator();
          while (it.hasNext()) {
            String possibleValue = (String) it.next();

            // "Full" is always offered; sizes of 100 and above only if they fit in the available space
            if (!possibleValue.equals("Full"))
            {
                long possibleSize = StoreResourceOwner.instance().getSizeFromString(possibleValue);
                // Worked example: with maxSpaceAvailable 500, the value "1000" gives possibleSize
                // 1000, which is at least 100 and above 500, so it is skipped; a value of 50 is
                // kept even if it exceeds the space.
                if (possibleSize >= 100 && possibleSize > maxSpaceAvailable) {
                    continue;
                }
            }
            // If no offered value equals the current size, for example because it was filtered out
            // above, no option is marked selected.
            if (currentStoreSize.equals(possibleValue)) { 
      out.write("\r\n          ");
      out.write("<OPTION value=\"");
      out.print(possibleValue);
      out.write("\" selected>");
      out.print(possibleValue);
      out.write("</OPTION>\r\n");
 } else { 
      out.write("\r\n          ");
      out.write("<OPTION value=\"");
      out.print(possibleValue);
      out.write("\">");
      out.print(possibleValue);
      out.write("</OPTION>\r\n");
 } 
          } 
 } 
      out.write("\r\n        ");
      out.write("</SELECT>\r\n      ");
      out.write("</TD>\r\n    ");
      out.write("</TR>\r\n  ");
      out.write("</TABLE>\r\n\r\n  ");
      out.write("<BR>\r\n  ");
      out.write("<P>  \r\n");
 
    // Both a null value and the literal string "null" are treated as having no active media, which
    // drops the "from ..." wording.
    if (switchMediaBean.getActiveMedia() != null && !switchMediaBean.getActiveMedia().equals ("null")) {
        
      out.write("\r\n    Are you sure you want to switch from ");
      out.print(switchMediaBean.getActiveMedia());
      out.write(" to   \r\n");
 
    }
    else
    {
        
      out.write("\r\n    Are you sure you want to switch to   \r\n");
 
    } 
 // Uses the same check as the size picker, so the wording matches whether or not a size was
 // offered.
 if (switchMediaBean.doesInactiveStoreExist()) { 
        
      out.write("    \r\n      the existing \r\n");
 } else { 
      out.write("\r\n      a new\r\n");
 } 
      out.write("      \r\n    Store on ");
      out.write("<B>");
      out.print(switchMediaBean.getInactiveMedia());
      out.write("</B>?");
      out.write("<BR>");
      out.write("<BR>\r\n    ");
      // The hidden field is submitted as "action" alongside the Proceed button, and its value is
      // sent exactly as written.
      out.write("<INPUT type=\"hidden\" name=\"action\" value=\"!{switchMediaBean.switchMedia}\">\r\n    ");
      // startSwitch returns nothing, so the click handler does not cancel submission; the button
      // is hidden and the form is still sent.
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" id=\"Proceed\" name=\"Proceed\" value=\"Proceed\" \r\n      onClick=\"startSwitch()\">");
      out.write("<BR>\r\n  ");
      out.write("</P>\r\n");
      out.write("</FORM>\r\n");
 } 
      out.write("\r\n  \r\n");
      out.write("<BR>\r\n");
      out.write("<P>\r\n");
      // This navigation form is written in every case, including after the bean has been removed
      // from the session.
      out.write("<FORM name=\"naviForm\" action=\"/pages/taurus/wizards/storeTools.page\">\r\n  ");
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Store Tools Menu\">");
      out.write("<BR>\r\n");
      out.write("</FORM>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
	// The same error handling as above applies: buffered output is cleared, then the page context
	// forwards the Throwable to the error page.
	out = _jspx_out;
	if (out != null && out.getBufferSize() != 0)
	  out.clearBuffer();
	if (pageContext != null) pageContext.handlePageException(t);
      } finally {
	if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
      }
  }
}
