/*
 * Serves the store reindex wizard step, deciding from the request parameters and the current store
 * state whether to start or rejoin a reindex, ask for confirmation, or show a status message. When
 * a reindex starts or is already running, the reindex ProgressMonitor is stored in the session
 * under "reindexMonitor" and the request is forwarded to the shared progress page, which gets this
 * page's URI and the returnPage value. Every other path ends with a navigation form whose target
 * is the caller-supplied returnPage when it is a local path, and the Store Tools menu otherwise.
 */
package ca.syberia.pages.common.wizards;

import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReindexing;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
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

public final class storeReindexBody_jsp extends HttpJspBase
    implements JspSourceDependent {
  /**
   * Only the presence of these parameters is tested; their values are never read.
   */
  static final String PARAM_CONFIRM = "confirm";
  static final String PARAM_COMPLETE = "complete";
  
  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes text for safe output inside an HTML attribute value
  private static String escapeHtml(String s) {
    // A null input yields null rather than an empty string. Example: the text a"b<c becomes
    // a&quot;b&lt;c.
    if (s == null) {
      return null;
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

  // true if the given reference names a page on this server (no scheme, no host)
  private static boolean isLocalPath(String s) {
    try {
      URI uri = new URI(s);
      return uri.getScheme() == null && uri.getRawAuthority() == null;
    }
    catch (URISyntaxException e) {
      return false;
    }
  }

  @Override
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
  {
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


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

      out.write("\r\n\r\n\r\n\r\n");

      out.write("\r\n\r\n");

  
  // The store state is read once here, and every later branch works from these snapshots.
  boolean isReindexInProgress = StoreReindexing.is();
  boolean isComplete = request.getParameter(PARAM_COMPLETE) != null;
  boolean isConfirmed = request.getParameter(PARAM_CONFIRM) != null;
  boolean storeExists = StoreExists.is();
  String returnPage = request.getParameter("returnPage");
  // A returnPage that is absolute or malformed is discarded, so the navigation form and the
  // forwarded gotoValue1 can only point at this server.
  if (returnPage != null && !isLocalPath(returnPage)) {
    returnPage = null;
  }

  // The complete flag overrides everything else. Otherwise this branch runs if a reindex is
  // already running, or if the user confirmed and the store exists. Example: confirm is present
  // but the store is missing and nothing is running, so control falls through to the "does not
  // exist" message.
  if (!isComplete && (isConfirmed && storeExists || isReindexInProgress)) {
    ProgressMonitor monitor;
    String processName;
    // A running reindex is rejoined through its existing monitor, so a second reindex is not
    // started.
    if (isReindexInProgress) {
      monitor = 
          StoreRegistryFinder.get().getDefaultStore().getReindexMonitor();
      processName = "Store Reindex In Progress";
    }
    else {
      Log.info(this, 1, "User requested to reindex store...");
      
      monitor = 
          StoreRegistryFinder.get().getDefaultStore().startReindex();
      processName = "Store Reindexing";
    }
    
    // The attribute name must match the progress=reindexMonitor value passed in the forward URL
    // below.
    session.setAttribute("reindexMonitor", monitor);
      out.write(13);
      out.write(10);
    // String.valueOf turns a missing progressPage into the literal text "null" before it is
    // URL-encoded.
    String enc = request.getCharacterEncoding();
    pageContext.forward("/pages/common/util/progressBody.jsp"
        + "?progress=reindexMonitor"
        + "&processName=" + JspRuntimeLibrary.URLEncode(String.valueOf(processName), enc)
        + "&goto=" + JspRuntimeLibrary.URLEncode(String.valueOf(request.getRequestURI()), enc)
        + "&gotoName1=" + "returnPage"
        + "&gotoValue1=" + JspRuntimeLibrary.URLEncode(String.valueOf(returnPage == null ? "" : returnPage), enc)
        + "&progressParent=" + JspRuntimeLibrary.URLEncode(String.valueOf(request.getParameter("progressPage")), enc));
    // Rendering stops after the forward, so none of the confirmation or navigation markup is
    // written.
    return;
  }

  // The order of the checks decides which text wins: a completed run first, then a missing store,
  // then an unconfirmed request, which prints a form and leaves the message null.
  String message = null;
  if (isComplete) {
    message = "Store Reindex Complete";
  }
  else if (!storeExists) {
    message = "Store does not exist, so cannot reindex";
  }
  else if (!isConfirmed) {

      // The form submits the confirm parameter back to storeReindex.page, which sends the next
      // request into the progress branch.
      out.write("\r\n    Reindexing removes all indexes in the Store and examines ALL data in the Store.<BR>\r\n    This can be done when you believe that the Store has recorded data, but for whatever reason\r\n    does not appear in the Availability lists.\r\n    <BR><BR>\r\n    This may take a long time, depending on how much data is in the Store. <BR>\r\n    Data will continue to be generated during this task and will not be lost.<BR>\r\n    You will not be able to do other operations on the Store at the same time.<BR>\r\n    <BR>\r\n    Are you sure you want to reindex the Store now?<BR><BR>\r\n    <FORM name=\"Confirm\" method=\"GET\" action=\"storeReindex.page\">\r\n      <INPUT type=\"hidden\" name=\"");
      out.print(PARAM_CONFIRM);
      out.write("\" value=\"Yes\">\r\n      <BR>\r\n      <P>\r\n        <INPUT type=\"button\" class=\"NMXBUTTON\" value=\"Yes, Reindex Store\" onClick=\"UTILS.submitForm(document.Confirm);\">\r\n      </P>\r\n    </FORM>\r\n");

  }
  
  if (message != null) {

      out.write("\r\n  <BR>\r\n  <CENTER><B><FONT COLOR=\"red\">");
      out.print(message);
      out.write("</FONT></B></CENTER>\r\n");

  }

  String returnButtonValue = "Previous";
  // With no usable returnPage, the button falls back to the Store Tools menu and is labelled to
  // match.
  if (returnPage == null) {
    returnPage = "/pages/taurus/wizards/storeTools.page";
    returnButtonValue = "Store Tools Menu";
  }

      out.write("\r\n\r\n<BR>\r\n<FORM name=\"naviForm\" action=\"");
      // The returnPage value comes from the request, so it is escaped before it is placed inside
      // the action attribute.
      out.print(escapeHtml(returnPage));
      out.write("\">\r\n  <INPUT type=\"button\" class=\"NMXBUTTON\" value=\"");
      out.print(returnButtonValue);
      out.write("\" onClick=\"UTILS.submitForm(document.naviForm)\"><BR>\r\n</FORM>");
    } catch (Throwable t) {
      // A SkipPageException passes silently. Any other error clears the buffered output and is
      // handed to the page context's error handling.
      if (!(t instanceof SkipPageException)) {
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // The page context is released on every exit path, including the early return after the
      // forward.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
