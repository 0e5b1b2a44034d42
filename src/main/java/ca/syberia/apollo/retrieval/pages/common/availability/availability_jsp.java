/*
 * Renders the availability page header by getting or creating the session's StoreInstrumentBean
 * and AvailabilityBean, giving the first to the second, refreshing the availability bean and
 * reading the active page, active tab and a time from the request. It then builds month, week, day
 * and text links and passes them, with the tab names, active tab and active page, as query
 * parameters to an included tabs page that draws the tab strip. Any throwable other than
 * SkipPageException clears buffered output and goes to the page context's error handling, and the
 * page context is released on every path.
 */
package ca.syberia.apollo.retrieval.pages.common.availability;

import ca.syberia.apollo.retrieval.store.StoreInstrumentBean;
import ca.syberia.apollo.retrieval.store.availability.AvailabilityBean;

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

public final
class availability_jsp 
    extends HttpJspBase
    implements JspSourceDependent {

  private static List dependants;

  public Object
  getDependants() {
    // Returns the class's single static list, so every instance reports the same value.
    return dependants;
  }

  public void
  _jspService(
        HttpServletRequest 	request , 
        HttpServletResponse 	response)
      throws 	IOException	, 
      				ServletException		{

    JspFactory 	_jspxFactory 	= 	null;
    PageContext 	pageContext 	= 	null;
    HttpSession 	session 	= 	null;
    JspWriter 	out 		= 	null;
    JspWriter 	_jspx_out 	= 	null;
    PageContext 	_jspx_page_context 	= 	null;

    try {

      _jspxFactory 			= 	JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // The arguments ask for no error page URL, a session, an 8192-byte buffer and autoflush; the
      // session is needed for locking below, and the buffer lets the catch block discard partial
      // output.
      pageContext 	= 	
        _jspxFactory.getPageContext(this, request, response,
                      null, true, 8192, true);
      _jspx_page_context 		= 	pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session 				= 	pageContext.getSession();
      out 				= 	pageContext.getOut();
      _jspx_out 			= 	out;


      out.write("\r\n\r\n");
      //  jsp:useBean
      StoreInstrumentBean storeInstrumentBean = null;
      // Locking on the session makes the lookup and creation one step, so two concurrent requests
      // in one session cannot each store a separate bean.
      synchronized (session) {

        storeInstrumentBean 			= 	
          (StoreInstrumentBean) 
            _jspx_page_context.getAttribute("storeInstrumentBean", 
                            PageContext.SESSION_SCOPE);
        if (storeInstrumentBean == null){

          storeInstrumentBean 		= 	new StoreInstrumentBean();
          _jspx_page_context.setAttribute("storeInstrumentBean", 
                                          storeInstrumentBean, 
                                          PageContext.SESSION_SCOPE);
        }

      }
      out.write('\r');

      out.write('\n');
      //  jsp:useBean
      AvailabilityBean availabilityBean = null;
      // Same session-locked get-or-create as above; both beans live for the whole session and are
      // shared with other pages that read the same attribute names.
      synchronized (session) {

        availabilityBean 	= 	
          (AvailabilityBean) 
            _jspx_page_context.getAttribute("availabilityBean", PageContext.SESSION_SCOPE);
        if (availabilityBean == null){

          availabilityBean 	= 	new AvailabilityBean();
          _jspx_page_context.setAttribute("availabilityBean", 
                                          availabilityBean, 
                                          PageContext.SESSION_SCOPE);
        }

      }

      out.write("\r\n\r\n");
      // The store bean is handed over on every request, before refresh runs, so a bean created
      // fresh above is connected before any availability data is read.
      availabilityBean.setStoreInstrumentBean(storeInstrumentBean);

      availabilityBean.refresh();

      String activePage 	= 	
        availabilityBean.getAvailabilityView().getPage();
      int    activeTab 	= 	
        availabilityBean.getAvailabilityView().getTab();
      // The raw request parameter is passed as given, so it is null when the request has no
      // milliseconds parameter.
      long   milliseconds 	= 	
        availabilityBean.getMilliseconds(request.getParameter("milliseconds"));


      // The month and text links take no time, while the week and day links are built from the
      // parsed milliseconds.
      String monthUrl 	= 	AvailabilityBean.getMonthLink();
      String weekUrl 	= 	AvailabilityBean.getWeekLink(milliseconds);
      String dayUrl 	= 	AvailabilityBean.getDayLink(milliseconds);
      String textUrl 	= 	AvailabilityBean.getTextLink();


      out.write("\r\n\r\n<LINK href=\"/scripts/style/availability.css\" rel=\"stylesheet\" type=\"text/css\">\r\n\r\n");
			// Because the literal path has no '?', a '?' starts the query; each name and value is
			// URL-encoded with the request's character encoding, giving activeTab, tabName1 to
			// tabName4 with tabUrl1 to tabUrl4 in Month, Week, Day, Text order, and activePage,
			// and the include is made without flushing.
			JspRuntimeLibrary.include(request, response, "/pages/util/tabs.jsp" + (("/pages/util/tabs.jsp".indexOf('?')>0)? '&': '?') + JspRuntimeLibrary.URLEncode("activeTab", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(activeTab), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabName1", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode("Month", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabUrl1", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(monthUrl), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabName2", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode("Week", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabUrl2", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(weekUrl), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabName3", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode("Day", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabUrl3", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(dayUrl), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabName4", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode("Text", request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("tabUrl4", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(textUrl), request.getCharacterEncoding()) + "&" + JspRuntimeLibrary.URLEncode("activePage", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf(activePage), request.getCharacterEncoding()), out, false);
      out.write("\r\n\r\n");


    } 

    catch (Throwable t) {
      // SkipPageException means the page stopped on purpose, so it gets no error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // A buffer size of zero means nothing is held back to clear, so only buffered output is
        // discarded before the error page runs.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } 

    finally {
      // Runs on success and on failure, so the page context is always handed back to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
