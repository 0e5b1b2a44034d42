/*
 * Writes the top of every Central page and leaves it open for the body. It takes the page title
 * from the request parameter, then from the request attribute, then falls back to an empty string.
 * It then adds no-cache headers, writes the HTML head with inline styles and a script, draws a
 * title bar with the escaped title and the instrument id, and opens the layout table. The menu
 * goes into the left cell through menuContent.jsp, which receives the same title. The right cell
 * stays open for the page body until footerPanel.jsp closes it.
 */
package pages.central.util;

import ca.syberia.apollo.MissionControl;

import java.io.IOException;
import java.net.URLEncoder;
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
 * Opens a Central page: the HTML head with the page title, a title bar with the instrument, and a
 * two column table whose left column holds the menu (menuContent.jsp). The page body goes in the
 * right column, which footerPanel.jsp closes.
 */
public class headerPanel_jsp extends HttpJspBase {

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content and attribute values.
  private static String escapeHtml(Object value) {
    // String.valueOf turns null into the text "null", so the loop never sees a null.
    String text = String.valueOf(value);
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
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

      out.write("\r\n");

	// The including page passes its title as a query parameter on the include path. That value
	// wins over a parameter of the same name in the original request.
	String pageTitle = request.getParameter("pageTitle");
	if (pageTitle == null) {
	  // A request attribute is the second source, used when no parameter is present.
	  pageTitle = (String) request.getAttribute("pageTitle");
	}
	if (pageTitle == null) {
	  // An empty string keeps the escaping and URL encoding below from seeing null. The title then
	  // reads as the fixed prefix alone.
	  pageTitle = "";
	}

	// keep the browser from caching the page
	response.addHeader("Expires", "Mon, 26 Jul 1997 05:00:00 GMT");
	response.addHeader("Pragma", "no-cache");
	response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate");

      out.write("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01//EN' 'http://www.w3.org/TR/html4/strict.dtd'>\r\n");
      out.write("<HTML>\r\n<HEAD>\r\n");
      out.write("  <meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>\r\n");
      out.write("  <TITLE>Apollo Central - ");
      // The title comes from the request and is escaped. For example, "A&B" is written as
      // "A&amp;B".
      out.print(escapeHtml(pageTitle));
      out.write("</TITLE>\r\n");
      out.write("  <LINK rel=\"icon\" href=\"/favicon.ico\" type=\"image/x-icon\">\r\n");
      out.write("  <LINK rel=\"shortcut icon\" href=\"/favicon.ico\" type=\"image/x-icon\">\r\n");
      out.write("  <STYLE TYPE=\"text/css\">\r\n");
      out.write("  BODY  {margin: 0px; padding: 0; color: black; font: 10pt helvetica, sans-serif; background-color: #D6DED6;}\r\n");
      out.write("  H1    {font: 12pt helvetica, sans-serif; font-weight: bold; text-decoration: underline; margin-top: 5px; margin-bottom: 2px; }\r\n");
      out.write("  TD    {font: 10pt helvetica, sans-serif; vertical-align: top;}\r\n");
      out.write("  .DATA {padding-left: 3px; background: #FFFFFF; border: 1px solid #999999;}\r\n");
      out.write("  .menu {background-color: #FFFFFF; border: thin solid black; padding: 4px;}\r\n");
      out.write("  </STYLE>\r\n");
      out.write("  <SCRIPT LANGUAGE=\"JavaScript\" SRC='/scripts/header.js'></SCRIPT>\r\n");
      out.write("</HEAD>\r\n<BODY>\r\n");
      out.write("  <TABLE WIDTH=\"100%\" cellspacing=\"0\" cellpadding=\"2\" style=\"border-bottom: solid black 1px; background-color: #669966; color: #FFFFFF;\">\r\n");
      out.write("    <TR><TD><B>Apollo Central - ");
      out.print(escapeHtml(pageTitle));
      out.write("</B></TD>\r\n");
      out.write("        <TD ALIGN=\"right\"><B>");
      // Any exception from the instrument lookup goes to the catch below.
      out.print(escapeHtml(MissionControl.instance().getInstrumentId().getString()));
      out.write("</B></TD></TR>\r\n");
      out.write("  </TABLE>\r\n");
      // The first cell is 160 pixels wide and holds the menu.
      out.write("  <TABLE cellspacing=\"4\" cellpadding=\"0\">\r\n    <TR><TD WIDTH=\"160\">\r\n");
      // URL encoding keeps spaces and symbols in the title from breaking the query string. For
      // example, "Reindex Store" becomes "Reindex+Store" and reads back as "Reindex Store", so the
      // menu can match it against its labels.
      JspRuntimeLibrary.include(request, response, "/pages/central/util/menuContent.jsp?pageTitle=" + URLEncoder.encode(pageTitle), out, false);
      // The right cell and the table are left open here. footerPanel.jsp writes their closing
      // tags.
      out.write("\r\n    </TD><TD>\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
