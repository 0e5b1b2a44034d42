/*
 * Runs one step of a store reindex wizard per request. If a reindex is running, or the user
 * confirmed and a store exists, it gets a progress monitor. That monitor is either the running one
 * or one from a newly started reindex. It is stored in the session as "reindexMonitor", and the
 * request is forwarded to the progress page. Otherwise the page shows a completion message, a
 * missing-store error or a confirmation form. It then ends with a navigation form to returnPage
 * when that is a local path, or to the store tools menu when it is not.
 */
package pages.common.wizards;

import ca.syberia.store.NPStore;
import ca.syberia.util.Log;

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

public class storeReindexBody_jsp extends HttpJspBase {

// Request parameter names
static final String PARAM_CONFIRM = "confirm";
/**
 * Both parameters are tested only for presence; their values are ignored.
 */
static final String PARAM_COMPLETE = "complete"; 

	private static java.util.Vector _jspx_includes;

	public java.util.List getIncludes() {
		return _jspx_includes;
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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

	private static boolean isLocalPath(String s) {
		// Trims first and turns backslashes into slashes, so a value starting with two backslashes
		// is caught by the "//" test.
		String t = s.trim().replace('\\', '/');
		if (t.startsWith("//")) {
			return false;
		}
		int colon = t.indexOf(':');
		if (colon < 0) {
			return true;
		}
		// A '/', '?' or '#' before the first colon puts that colon inside a path, query or
		// fragment rather than ending a scheme.
		for (int i = 0; i < colon; i++) {
			char c = t.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				return true;
			}
		}
		return false;
	}

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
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
			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


    out.write("\r\n\r\n");
    out.write("\r\n\r\n");

  // A null store instance means there is no store, so the reindex check is skipped.
  boolean isReindexInProgress = (NPStore.instance() != null) && NPStore.instance().isReindexInProgress() ;
  boolean isComplete  = (request.getParameter(PARAM_COMPLETE) != null);

  boolean isConfirmed = (request.getParameter(PARAM_CONFIRM) != null); 
  boolean storeExists = (NPStore.instance() != null);
  
  String returnPage = request.getParameter("returnPage");
  
  // Do the job - we only do one step
  if ( (!isComplete) && ((isConfirmed && storeExists) || isReindexInProgress) 
       ) {
	
    ca.syberia.util.ProgressMonitor monitor;
    String processName;
    
	// Reusing the running monitor keeps a repeated request from starting a second reindex.
	if (isReindexInProgress) {
	  // get the existing monitor 
	  monitor = NPStore.instance().getReindexMonitor();
      processName = "Store Reindex In Progress";
	} else { // reindex not in progress
	  // Kick off job
	  Log.info(this, 1, "User requested to reindex store...");
	  
	  // start reindex
	  monitor = NPStore.instance().startReindex();
	  processName = "Store Reindexing";
	} // else reindex not in progress

    // Save monitor in session so the progress page can find it
	session.setAttribute("reindexMonitor", monitor);

	// Go to progress page and monitor progress of this reindexing

    out.write("\r\n      ");
	  // The one-argument URLEncoder.encode uses the platform default encoding. The "" + prefix
	  // turns a null into the text null, as happens for a missing progressPage. The query passes
	  // this page's URI as goto and returnPage as a name/value pair.
	  pageContext.forward("/pages/common/util/progressBody.jsp?" 
						 + "progress=reindexMonitor&"
	                     + "processName=" + java.net.URLEncoder.encode("" + processName) + "&"
						 + "goto=" + java.net.URLEncoder.encode("" + request.getRequestURI()) + "&"
			 			 + "gotoName1=returnPage&"
			 			 + "gotoValue1=" + java.net.URLEncoder.encode("" + (returnPage == null ? "" : returnPage)) + "&"
			 			 + "progressParent=" + java.net.URLEncoder.encode("" + request.getParameter("progressPage"))
						 );
	  // Stops rendering, so nothing else is written after the forward.
	  return;
  } // if do the reindex work
  
  // show message indicating show monitor status (or error message)
 String message = null;
 // Any request reaching here matches exactly one of these three branches. A confirmed request with
 // a store that is not complete was forwarded above.
 if (isComplete) {
   message = "Store Reindex Complete";
 }
 else if (!storeExists) {
   message = "Store does not exist, so cannot reindex";
 }
 else if (!isConfirmed) {

    out.write("\r\n    Reindexing removes all indexes in the Store and examines ALL data in the Store.");
	out.write("<BR>" + "\r\n    This can be done when you believe that the Store has recorded data, but for whatever reason\r\n    does not appear in the Availability lists.\r\n    ");
   
    out.write("<BR>");
	out.write("<BR>" + "\r\n    This may take a long time, depending on how much data is in the Store. ");
   
    out.write("<BR>" + "\r\n    Data will continue to be generated during this task and will not be lost.");
   
    out.write("<BR>" + "\r\n    You will not be able to do other operations on the Store at the same time.");
   
    out.write("<BR>" + "\r\n    ");
   
    out.write("<BR>" + "\r\n    Are you sure you want to reindex the Store now?");
   
    out.write("<BR>");
	out.write("<BR>" + "\r\n    ");
   
    // Posts the hidden confirm field. A request carrying it, with a store present, takes the
    // reindex branch above.
    out.write("<FORM");
	out.write(" name=\"Confirm\"");
	out.write(" method=\"POST\"");
	out.write(" action=\"storeReindex.page\"");
	out.write('>');
	out.write("\r\n      ");
	out.write("<INPUT");
	out.write(" type=\"hidden\"");
	out.write(" name=\"");
	out.print(PARAM_CONFIRM);
	out.write('"');
	out.write(" value=\"Yes\"");
	out.write('>');
	out.write("\r\n      ");
	out.write("<BR>" + "\r\n      ");
	out.write("<P>" + "\r\n        ");
	out.write("<INPUT");
	out.write(" type=\"submit\"");
	out.write(" class=\"NMXBUTTON\"");
	out.write(" value=\"Yes, Reindex Store\"");
	out.write('>');
	out.write("\r\n      ");
	out.write("</P>" + "\r\n    ");
	out.write("</FORM>" + "\r\n");
 }
 
 // Null only when the confirmation form was shown.
 if (message != null) {
   
    out.write("\r\n  ");
	out.write("<BR>" + "\r\n  ");
	out.write("<CENTER>");
	out.write("<B>");
	out.write("<FONT");
	out.write(" COLOR=\"red\"");
	out.write('>');
	out.print(message);
	out.write("</FONT>");
	out.write("</B>");
	out.write("</CENTER>  \r\n");

 }

  String returnButtonValue = "Previous";
  // Checked for null first, because isLocalPath needs a non-null value. A rejected or absent
  // returnPage also changes the button label.
  if (returnPage == null || !isLocalPath(returnPage))
  {
    returnPage = "/pages/taurus/wizards/storeTools.page";
    returnButtonValue = "Store Tools Menu";
  }
  
    out.write("\r\n  \r\n");
   
    out.write("<BR>" + "\r\n");
	out.write("<FORM");
	out.write(" name=\"naviForm\"");
	out.write(" action=\"");
	// The value comes from the request, so it is entity-escaped before going into the attribute.
	out.print(escapeHtml(returnPage));
	out.write('"');
	out.write('>');
	out.write("\r\n  ");
	out.write("<INPUT");
	out.write(" type=\"submit\"");
	out.write(" class=\"NMXBUTTON\"");
	out.write(" value=\"");
	out.print(returnButtonValue);
	out.write('"');
	out.write('>');
	out.write("<BR>" + "\r\n");
	out.write("</FORM>");

    } catch (Throwable t) {
      // Clears buffered output before handing the Throwable to the page context; no error page is
      // configured.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Always returns the page context, including after the forward and return.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
