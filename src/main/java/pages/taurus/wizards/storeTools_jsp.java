/*
 * Builds the store tools menu from a StoreToolsBean kept in the session. The bean is fetched or
 * created under the session lock and reset on a plain visit. The page then reads once whether a
 * store is open, which media is inactive, and the message, and writes a status table, an optional
 * retry form and the tool links between the header and footer includes. The storeExists flag
 * chooses between the open store's details and the configured media and directory, and gates the
 * store-only links; licence checks gate three links further. The retry form resubmits this page
 * with an action parameter, so that request skips the reset.
 */
package pages.taurus.wizards;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.status.SohData;
import ca.syberia.licence.Licence;
import ca.syberia.servlet.taurus.StoreToolsBean;

import java.beans.Beans;
import java.io.IOException;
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

/**
 * The Store Tools menu: the state of the store and its media, then one link per tool in the order
 * of the help page. The tools that work on an open store are offered only while one is open, and
 * Resize, Create Substore and Merge only when the licence enables their feature. While no store
 * opens, the store's error is shown with a button that tries to open it again.
 */
public class storeTools_jsp extends HttpJspBase {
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

	StoreToolsBean storeToolsBean = null;
	// Locking the session makes the lookup and creation one step, so two requests from the same
	// session cannot each create a bean and overwrite the other's attribute.
	synchronized (session) {
	  storeToolsBean = (StoreToolsBean) pageContext.getAttribute("storeToolsBean", PageContext.SESSION_SCOPE);
	  if (storeToolsBean == null){
	    try {
	      // Beans.instantiate loads the class through this page's class loader and returns a new
	      // instance.
	      storeToolsBean = (StoreToolsBean) Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.taurus.StoreToolsBean");
	    } catch (ClassNotFoundException exc) {
	      // Both failure paths throw inside the outer try, so they reach the catch below and end
	      // in handlePageException with the error page.
	      throw new InstantiationException(exc.getMessage());
	    } catch (Exception exc) {
	      throw new ServletException("Cannot create bean of class ca.syberia.servlet.taurus.StoreToolsBean", exc);
	    }
	    pageContext.setAttribute("storeToolsBean", storeToolsBean, PageContext.SESSION_SCOPE);
	  }
	}
	// Without an action (retryOpen checks again itself) the message is taken anew, so it shows
	// the store as it is now and not as it was at an earlier visit.
	if (request.getParameter("action") == null) {
	  storeToolsBean.reset();
	}

      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Store+Tools", out, false);
      out.write("\r\n\r\n");

 // The licence is fetched once and used by the resize, substore and merge checks below.
 Licence licence = MissionControl.instance().getLicence();
 // These values are read once, so the table, the retry form and the links all test the same store
 // state within one render.
 boolean storeExists = storeToolsBean.doesStoreExist();
 String inactiveMedia = storeToolsBean.getInactiveMedia();

 // The message paragraph is written only when the bean holds a message.
 if (storeToolsBean.getMessage() != null) {
      out.write("<P align=\"center\" style=\"text-align: center;\">\r\n  ");
      out.write("<B>");
      out.write("<FONT COLOR=\"red\">");
      out.write("<SPAN id=\"message\">");
      out.print(storeToolsBean.getMessage());
      out.write("</SPAN>");
      out.write("</FONT>");
      out.write("</B>\r\n");
      out.write("</P>\r\n");
 }

      out.write("<TABLE>\r\n");
 if (storeExists) {
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Media:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      out.print(storeToolsBean.getActiveMedia());
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Directory:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      out.print(storeToolsBean.getActiveDirectory());
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Size:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      // Size and used space both go through SohData.formatBytes with the same second argument, so
      // the two rows are formatted alike.
      out.print(SohData.formatBytes(storeToolsBean.getActiveStoreSize(), 2));
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Used:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      out.print(SohData.formatBytes(storeToolsBean.getActiveStoreUsedSpace(), 2));
      out.write("</TD>");
      out.write("</TR>\r\n");
 } else {
      // No store is open: the configured place is where it would be.
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Media:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      out.print(storeToolsBean.getCurrentConfiguredMedia());
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Directory:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      out.print(storeToolsBean.getCurrentConfiguredDirectory());
      out.write("</TD>");
      out.write("</TR>\r\n");
 }
      out.write("</TABLE>\r\n");
      out.write("<BR>\r\n\r\n");

 // The retry form appears only while no store is open, the same case in which the configured media
 // and directory were shown above.
 if (!storeExists) {
      out.write("<FORM name=\"retryForm\" method=\"GET\" action=\"storeTools.page\">\r\n  ");
      // Any non-null action parameter also stops the reset at the top of the page on the
      // resubmitted request.
      out.write("<INPUT type=\"hidden\" name=\"action\" value=\"!{storeToolsBean.retryOpen}\">\r\n  ");
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Open Store Again\">");
      out.write("<BR>\r\n");
      out.write("</FORM>\r\n");
      out.write("<BR>\r\n");
 }

      out.write("<TABLE id=\"tools\">\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD NOWRAP>");
      out.write("<A HREF=\"/pages/taurus/wizards/switchMedia.page\">Switch Media");
      out.write("</A>");
      out.write("</TD>");
      out.write("</TR>\r\n");
 // The other media is the one that can be formatted; the store's own media is in use.
 if (inactiveMedia != null) {
      out.write("  ");
      out.write("<TR>");
      out.write("<TD NOWRAP>");
      out.write("<A HREF=\"/pages/taurus/wizards/mediaFormat.page\">Format ");
      out.print(inactiveMedia);
      out.write("</A>");
      out.write("</TD>");
      out.write("</TR>\r\n");
 }
      out.write("  ");
      out.write("<TR>");
      // A one-pixel coloured row divides the media tools from the store tools.
      out.write("<TD width=\"100%\" height=\"1px\" style=\"background: #669966;\">");
      out.write("</TD>");
      out.write("</TR>\r\n");
 if (storeExists) {
      out.write("  ");
      out.write("<TR>");
      out.write("<TD NOWRAP>");
      out.write("<A HREF=\"/pages/taurus/wizards/storeReindex.page\">Reindex Store");
      out.write("</A>");
      out.write("</TD>");
      out.write("</TR>\r\n");
   // Nested inside the storeExists test, so Resize needs both an open store and the licensed
   // feature.
   if (licence.isFeatureEnabled( "http://nmx.ca/05/features/store/resize" )) {
      out.write("  ");
      out.write("<TR>");
      out.write("<TD NOWRAP>");
      out.write("<A HREF=\"/pages/taurus/wizards/storeResize.page\">Resize Store");
      out.write("</A>");
      out.write("</TD>");
      out.write("</TR>\r\n");
   }
 }
      out.write("  ");
      out.write("<TR>");
      out.write("<TD NOWRAP>");
      // Written outside both storeExists tests, so Delete Store is listed whether or not a store
      // opened.
      out.write("<A HREF=\"/pages/taurus/wizards/storeRecreate.page\">Delete Store");
      out.write("</A>");
      out.write("</TD>");
      out.write("</TR>\r\n");
 if (storeExists) {
   // The divider row is written inside the substore check, so with substore off and merge on,
   // Merge Stores follows Delete Store with no divider between them.
   if (licence.isFeatureEnabled( "http://nmx.ca/05/features/store/substore" )) {
      out.write("  ");
      out.write("<TR>");
      out.write("<TD width=\"100%\" height=\"1px\" style=\"background: #669966;\">");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("<TR>");
      out.write("<TD NOWRAP>");
      out.write("<A HREF=\"/pages/taurus/wizards/storeTask.page?task=Substore\">Create Substore");
      out.write("</A>");
      out.write("</TD>");
      out.write("</TR>\r\n");
   }
   if (licence.isFeatureEnabled( "http://nmx.ca/05/features/store/merge" )) {
      out.write("  ");
      out.write("<TR>");
      out.write("<TD NOWRAP>");
      out.write("<A HREF=\"/pages/taurus/wizards/storeTask.page?task=Merge\">Merge Stores");
      out.write("</A>");
      out.write("</TD>");
      out.write("</TR>\r\n");
   }
 }
      out.write("</TABLE>\r\n");
      out.write("<BR>\r\n");
      // The Help link sits below the tools table and is shown in every case.
      out.write("<A HREF=\"/pages/taurus/wizards/storeToolsHelp.page\">Help");
      out.write("</A>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
	out = _jspx_out;
	if (out != null && out.getBufferSize() != 0)
	  out.clearBuffer();
	if (pageContext != null) pageContext.handlePageException(t);
      } finally {
	// Releasing in finally returns the page context to the factory whether rendering finished or
	// failed.
	if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
      }
  }
}
