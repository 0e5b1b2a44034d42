/*
 * Renders an HTML page for choosing an event, using the RetrievalBean kept in the session. A
 * request that carries GetFromNEIC first replaces the bean's available events with a list fetched
 * through NeicFingerEventListParser. Otherwise an upload form is written when the bean holds no
 * events and the browser is not a Taurus browser. The page then writes one read-only table row per
 * available event, each with a radio button holding its position, and ends with an empty row where
 * the user can type in an event. Both forms post to retrieval.page, and the message panel and the
 * current choices panel are included before and after the body.
 */
package ca.syberia.apollo.retrieval.pages.common.retrieval;

import ca.syberia.apollo.core.seismic.EventListLoader;
import ca.syberia.apollo.core.seismic.HypoCentre;
import ca.syberia.apollo.core.seismic.NeicFingerEventListParser;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalBean;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.web.BrowserUtilities;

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

public final class chooseByEventBody_jsp extends HttpJspBase
    implements JspSourceDependent {

	static final String NEIC_QUAKE_URL = "http://neic.usgs.gov/neis/finger/quake.asc";
	static final String NEIC_FTP_INFO_URL = "http://neic.usgs.gov/neis/data_services/ftp_files.html"; 

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes HTML special characters so text can be written safely into the page
  private static String escapeHtml(String text) {
    // A null input gives back null. JspWriter.print then writes the text "null", so the callers
    // below pass only values they have already checked or that come from an exception message.
    if (text == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '&': escaped.append("&amp;"); break;
        case '"': escaped.append("&quot;"); break;
        // Single quotes are escaped along with double quotes, so the result cannot end an
        // attribute value under either quoting style.
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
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
      // Because of the buffer, the catch block below can still discard output that has not yet
      // been flushed.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      out.write("\r\n\r\n\r\n\r\n");
      
	RetrievalBean retrievalBean = null;
	// Locking the session makes the look-up and creation of the bean one step. Without it, two
	// parallel requests in the same session could each store their own new bean, and one of them
	// would be lost.
	synchronized (session) {
		retrievalBean = (RetrievalBean) _jspx_page_context.getAttribute("retrievalBean", PageContext.SESSION_SCOPE);
		if (retrievalBean == null){
			retrievalBean = new RetrievalBean();
			_jspx_page_context.setAttribute("retrievalBean", retrievalBean, PageContext.SESSION_SCOPE);
		}
	}

      out.write("\r\n\r\n");
      // The message is URL-encoded into the include's query string. Null becomes an empty string,
      // because String.valueOf would otherwise pass the text "null".
      JspRuntimeLibrary.include(request, response, "/pages/util/messagePanel.jsp" + "?" + JspRuntimeLibrary.URLEncode("message", request.getCharacterEncoding())+ "=" + JspRuntimeLibrary.URLEncode(String.valueOf( retrievalBean.getMessage()==null ? "" : retrievalBean.getMessage()), request.getCharacterEncoding()), out, false);
      out.write("\r\n\r\n");
      out.write("\r\n\r\n");
 
	// The upload form is offered only while no events are loaded, whether the list is null or
	// empty.
	boolean showFileUpload = (retrievalBean.getAvailableEvents() == null) || (retrievalBean.getAvailableEvents().isEmpty());
	// if neic file is requested then this overrides everything
	if (request.getParameter("GetFromNEIC") != null){
		try{
			NeicFingerEventListParser neicParser = NeicFingerEventListParser.getNow(request.getParameter("proxy"));
			retrievalBean.setAvailableEvents(neicParser.getEventList());
			// The upload form is hidden only after a successful download. On failure
			// showFileUpload keeps the value worked out above, and the exception message is
			// escaped before it is written.
			showFileUpload = false;
		} catch(Exception ex){
			Log.warning(this, 2, "File download from NEIC failed", ex);
			out.write("\r\n<CENTER><FONT color=\"red\"><B>Download from NEIC failed:</B><BR>");
			out.print(escapeHtml(ex.getMessage()));
			out.write("</FONT></CENTER><BR>\r\n");
		}
	}
 
	
	if (showFileUpload){
		boolean isUsingTaurusBrowser = BrowserUtilities.isTaurusBrowser(request);
		
		// For a Taurus browser the whole upload section, including its trailing rule, is left out.
		if (!isUsingTaurusBrowser){

      out.write("\r\n<B>Event Selection</B><BR>\r\n<B><I>Upload Event List</I></B>\r\n<BR>\r\n\r\n\r\nEvent file format:\r\n(use the links to get a file)\r\n<FORM enctype=\"multipart/form-data\" method=\"POST\" action=\"retrieval.page\" name=\"uploadEvents\">\r\n");
// Each loader adds a hidden fileContent input and a radio button. All the radio buttons share one
// name, so the user can pick exactly one event file type, and its value is the loader's id.
for(Iterator it = retrievalBean.getAvailableEventListTypes().iterator(); it.hasNext();){
  EventListLoader eventListLoader = (EventListLoader) it.next(); 
									
      out.write("\r\n  <INPUT name=\"");
      out.print("fileContent");
      out.write("\" type=\"hidden\" \r\n    value=\"!{retrievalBean.setEventsFromFile}\">\r\n  <INPUT name=\"!{retrievalBean.eventFileType}\" type=\"radio\" value=\"");
      out.print( eventListLoader.getId() );
      out.write("\">\r\n  <A href=\"");
      out.print( eventListLoader.getUrl() );
      out.write("\" target=\"_blank\">");
      out.print( eventListLoader.getLabel() );
      out.write("</A>\r\n  <BR>\r\n");
}
      out.write("\r\n  <BR>\r\n  Event list file:\r\n  <INPUT name=\"file\" type=\"file\">\r\n  <INPUT name=\"Upload\" type=\"submit\" class=\"NMXBUTTON\" value=\"Upload\">\r\n  <INPUT id=\"action\" type=\"hidden\" name=\"action\" value=\"!{retrievalBean.getNextPage}\">\r\n</FORM>\r\n");
      out.write("\r\n<HR>\r\n");
 		} // if (!isUsingTaurusBrowser){
	} // if (showFileUpload)

      out.write("\r\n<FORM name=\"retrievalForms\" action=\"retrieval.page\" method=\"POST\">\r\n  <TABLE>\r\n");

	int eventNo = 0;
	int timeStringWidth = retrievalBean.getTimeStringWidth();
	// When the event list is null, the header row and the event rows are skipped, but the typed-in
	// row below is still written.
	if (retrievalBean.getAvailableEvents() != null){	

      out.write("\r\n    <TR>\r\n      <TH>&nbsp;</TH>\r\n      <TH>Label</TH>\r\n      <TH>Time</TH>\r\n      <TH>Location/Depth</TH>\r\n      <TH>Magnitude</TH>\r\n    </TR>\r\n");
 for (Iterator it = retrievalBean.getAvailableEvents().iterator(); it.hasNext();) {			
				HypoCentre event = (HypoCentre) it.next();
				
      out.write("\r\n    <TR>\r\n      <TD>\r\n        <INPUT name=\"!{retrievalBean.eventIndex}\" type=\"radio\" value=\"");
      // The radio value is the event's zero-based position in the bean's list, which the bean's
      // eventIndex setter receives when the form is posted.
      out.print(eventNo);
      out.write("\">\r\n      </TD>\r\n      <TD>\r\n");
 // The label input is written only for a non-null, non-empty label. Otherwise the cell shows
 // "---".
 if ((event.getLabel()!=null) && (event.getLabel().length() >0)){ 
						
      out.write("\r\n        <INPUT name=\"");
      out.print( new StringBuilder( "eventLabel" ).append(eventNo).toString() );
      out.write("\" type=\"text\" value=\"");
      out.print( escapeHtml(event.getLabel()) );
      out.write("\" \r\n          width=\"15\" maxlength=\"30\" readonly=\"readonly\">\r\n");
 } else{
		
      out.write("\r\n---\r\n");
}
      out.write("\r\n      </TD>\r\n      <TD>\r\n        <INPUT name=\"");
      out.print( new StringBuilder( "eventTime" ).append(eventNo).toString() );
      out.write("\" type=\"text\" value=\"");
      // The same width from the bean sets both the display width and maxlength, so the formatted
      // time fits the box.
      out.print( retrievalBean.getTimeString(event) );
      out.write("\" \r\n          width=\"");
      out.print( timeStringWidth );
      out.write("\" maxlength=\"");
      out.print( timeStringWidth );
      out.write("\" readonly=\"readonly\">\r\n      </TD>\r\n      <TD>\r\n        <INPUT name=\"");
      out.print( new StringBuilder( "eventLocation" ).append(eventNo).toString() );
      out.write("\" type=\"text\" readonly=\"readonly\"\r\n          value=\"");
      out.print( RetrievalBean.LOCATION_FORMAT.format(event.getLocation()) );
      out.write("\">\r\n      </TD>\r\n      <TD>\r\n");
 // A magnitude of zero or less leaves the cell empty.
 if (event.getMagnitude() > 0) { 
						
      out.write("\r\n        <INPUT name=\"");
      out.print( new StringBuilder( "eventMagnitude" ).append(eventNo).toString() );
      out.write("\" type=\"text\" value=\"");
      out.print( event.getMagnitude() );
      out.write("\" \r\n          width=\"4\" readonly=\"readonly\">\r\n");
}
      out.write("\r\n      </TD>\r\n    </TR>\r\n");
 eventNo++; 
			}
		}  
		// in any case...
      out.write("\r\n    <TR>\r\n      <TD colspan=\"5\">\r\n        <B><I>Enter Event</I></B>\r\n      </TD>\r\n    </TR>\r\n    <TR>\r\n      <TD>&nbsp;</TD>\r\n      <TD><B>Label</B></TD>\r\n      <TD><B>Time</B><BR>(");
      // Shows the date pattern the user must type, taken from the ISO 8601 format without a zone.
      out.print( DateFormats.getISO8601NoZone().getPattern() );
      out.write(")</TD>\r\n      <TD><B>Location/Depth(km)</B><BR>(Lat, Long, Depth)</TD>\r\n      <TD></TD>\r\n    </TR>\r\n");
// After the loop eventNo equals the number of events, and this step raises it once more. With 3
// events the rows get values 0, 1 and 2, and the typed-in row gets 4.
eventNo++; 
      out.write('\r');
      out.write('\n');
      out.write("\r\n    <TR>\r\n      <TD>\r\n        <INPUT name=\"!{retrievalBean.eventIndex}\" type=\"radio\" value=\"");
      out.print(eventNo);
      out.write("\">\r\n      </TD>\r\n      <TD>\r\n        <INPUT name=\"!{retrievalBean.eventLabel}\" type=\"text\" value=\"\" width=\"15\" maxlength=\"30\">\r\n      </TD>\r\n      <TD>\r\n        <INPUT name=\"!{retrievalBean.eventTime}\" type=\"text\" value=\"\" width=\"");
      out.print( timeStringWidth );
      out.write("\" maxlength=\"");
      out.print( timeStringWidth );
      out.write("\">\r\n      </TD>\r\n      <TD>\r\n        <INPUT name=\"!{retrievalBean.eventLocation}\" type=\"text\" value=\"\">\r\n      </TD>\r\n      <TD> <!--  no user-entered magnitude required -->\r\n      </TD>\r\n    </TR>\r\n  </TABLE>\r\n  <BR>\r\n  <INPUT align=\"middle\" type=\"submit\" class=\"NMXBUTTON\" value=\"Next\"><BR>\r\n  <INPUT id=\"action\" type=\"hidden\" name=\"action\" value=\"!{retrievalBean.getNextPage}\">\r\n</FORM>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "currentChoicesPanel.jsp", out, false);
      out.write("\r\n\r\n\r\n\r\n");
    } catch (Throwable t) {
      // SkipPageException is ignored. For any other failure the unflushed buffer is cleared and
      // the page context handles the error.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // The page context is released on every path, including after a failure.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

}
