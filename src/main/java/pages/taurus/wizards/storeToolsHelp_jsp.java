/*
 * Renders the help page for the store tools menu: a header panel, an HTML table that describes
 * each store operation, a link back to the store tools page, and a footer panel. The licence is
 * fetched once per request and decides whether the Resize Store, Create Substore and Merge Stores
 * rows appear; the Switch Media, Format, Reindex and Delete rows always appear. Any Throwable
 * thrown while rendering clears the buffered output and is passed to the page context, which
 * forwards to the configured error page. The page context is released whether rendering succeeds
 * or fails.
 */
package pages.taurus.wizards;

import ca.syberia.apollo.MissionControl;
import ca.syberia.licence.Licence;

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

public class storeToolsHelp_jsp extends HttpJspBase {
static private Vector _jspx_includes;
public java.util.List getIncludes() {
    return _jspx_includes;
}

  /**
   * Handles each request; the locals below start as null because the catch and finally blocks read
   * them even when the try block fails partway.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

	JspFactory _jspxFactory = null;
	javax.servlet.jsp.PageContext pageContext = null;
	HttpSession session = null;
	ServletContext application = null;
	ServletConfig config = null;
	JspWriter out = null;
	Object page = this;
	// Keeps a second reference to the page writer so the catch block can clear what was buffered.
	JspWriter _jspx_out = null;


	try {
	  _jspxFactory = JspFactory.getDefaultFactory();
	  response.setContentType("text/html;charset=ISO-8859-1");
	  // Arguments after the response are the error page, whether a session is needed, an 8192-byte
	  // buffer and autoflush; buffering lets unflushed output be discarded when an exception
	  // occurs.
	  pageContext = _jspxFactory.getPageContext(this, request, response,
			"/pages/taurus/util/errorPage.jsp", true, 8192, true);
	  application = pageContext.getServletContext();
	  config = pageContext.getServletConfig();
	  session = pageContext.getSession();
	  out = pageContext.getOut();
	  _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n\r\n");
      // The titles travel as URL-encoded query parameters, so "Help (Store Tools)" is written with
      // %28, %29 and + for the spaces.
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Help+%28Store+Tools%29&sectionTitle=Store+Tools", out, false);
      out.write("\r\n");
 // Fetched once and reused for all three feature checks below.
 Licence licence = MissionControl.instance().getLicence(); 
      out.write("\r\n");
      out.write("<TABLE>\r\n\t");
      out.write("<TR>");
      out.write("<TD valign=\"top\" NOWRAP>");
      out.write("<B>Switch Media");
      out.write("</B>");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD valign=\"top\">-");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>Switches the recording of data onto a Store in the other media slot.");
      out.write("</TD>");
      out.write("</TR>\r\n\t");
      out.write("<TR>");
      out.write("<TD valign=\"top\" NOWRAP>");
      out.write("<B>Format {media}");
      out.write("</B>");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD valign=\"top\">-");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>Formats the media to a Linux EXT3 file system. \r\n\t\t\t\t\t");
      out.write("<B>");
      out.write("<font color=\"#FF0000\">All data on the media will be erased.");
      out.write("</font>");
      out.write("</B>");
      out.write("</TD>");
      out.write("</TR>\r\n\t");
      out.write("<TR>");
      // A one-pixel row spanning all three columns acts as a divider between groups of tools.
      out.write("<TD colspan=\"3\" width=\"100%\" height=\"1px\" style=\"background: #669966;\">");
      out.write("</TD>");
      out.write("</TR>\r\n\t");
      out.write("<TR>");
      out.write("<TD valign=\"top\" NOWRAP>");
      out.write("<B>Reindex Store");
      out.write("</B>");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD valign=\"top\">-");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>Reindexes the entire Store.");
      out.write("</TD>");
      out.write("</TR>\r\n");
 // The row is written only when the licence enables this exact feature URI string.
 if (licence.isFeatureEnabled( "http://nmx.ca/05/features/store/resize" )) { 
      out.write("    \r\n\t");
      out.write("<TR>");
      out.write("<TD valign=\"top\" NOWRAP>");
      out.write("<B>Resize Store");
      out.write("</B>");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD valign=\"top\">-");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>Changes the size of the Store.");
      out.write("</TD>");
      out.write("</TR>\r\n");
 } 
      out.write("\r\n\t");
      out.write("<TR>");
      out.write("<TD valign=\"top\" NOWRAP>");
      out.write("<B>Delete Store");
      out.write("</B>");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD valign=\"top\">-");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>Replaces the current store with a new one.\r\n\t\t\t\t\t");
      out.write("<B>");
      out.write("<font color=\"#FF0000\">All data in the store will be erased.");
      out.write("</font>");
      out.write("</B>");
      out.write("</TD>");
      out.write("</TR>\r\n");
 // This block writes its own divider row, so the divider above Create Substore only appears when
 // the substore feature is enabled.
 if (licence.isFeatureEnabled( "http://nmx.ca/05/features/store/substore" )) { 
      out.write("\t\t\t\t\t\r\n\t");
      out.write("<TR>");
      out.write("<TD colspan=\"3\" width=\"100%\" height=\"1px\" style=\"background: #669966;\">");
      out.write("</TD>");
      out.write("</TR>\r\n\t");
      out.write("<TR>");
      out.write("<TD valign=\"top\" NOWRAP>");
      out.write("<B>Create Substore");
      out.write("</B>");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD valign=\"top\">-");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>Extracts part of the Store to a new Store.");
      out.write("</TD>");
      out.write("</TR>\r\n");
 } 
 // The merge row follows the substore row directly, with no divider of its own.
 if (licence.isFeatureEnabled( "http://nmx.ca/05/features/store/merge" )) { 
      out.write("\r\n\t\t\t\r\n\t");
      out.write("<TR>");
      out.write("<TD valign=\"top\" NOWRAP>");
      out.write("<B>Merge Stores");
      out.write("</B>");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD valign=\"top\">-");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>Merges data from one Store into another one.");
      out.write("</TD>");
      out.write("</TR>\r\n");
 } 
      out.write("\r\n");
      out.write("</TABLE>\t\r\n");
      out.write("<BR>\r\n");
      out.write("<A HREF=\"/pages/taurus/wizards/storeTools.page\">Return");
      out.write("</A>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
	out = _jspx_out;
	if (out != null && out.getBufferSize() != 0)
	  out.clearBuffer();
	if (pageContext != null) pageContext.handlePageException(t);
      } finally {
	// Runs on success and on failure; the factory is null only if the very first step of the try
	// block threw.
	if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
      }
  }
}
