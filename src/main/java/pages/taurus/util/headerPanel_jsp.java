/*
 * Writes the opening half of a page that another page includes: the HTML head with the title and
 * inline styles, an optional extra stylesheet, the BODY tag with optional onLoad and onUnload
 * handlers, and a top bar holding the home link, either the menu from menuPanel.jsp or a plain
 * title, the auto-refresh controls, the serial number and an optional help link. It ends by
 * opening a table cell and leaving it open together with its two tables; the including page writes
 * its body into that cell and footerPanel closes both tables. Settings are read per request from
 * parameters, mostly put by the including page in the include URL's query, with the two titles
 * falling back to request attributes.
 */
package pages.taurus.util;

import ca.syberia.apollo.MissionControl;
import ca.syberia.servlet.TaurusServletUtilities;
import ca.syberia.web.HtmlUtilities;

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
 * Keeps no state between requests besides the include list; each value below is computed inside
 * _jspService for the current request.
 */
public class headerPanel_jsp extends HttpJspBase {

  private static Vector includes = null;

  public List getIncludes() {
    return includes;
  }

  private static boolean isSafeLink(String url) {
    int colon = url.indexOf(':');
    if (colon < 0) return true;
    for (int i = 0; i < colon; i++) {
      char c = url.charAt(i);
      if (c == '/' || c == '?' || c == '#') return true;
    }
    String scheme = url.substring(0, colon).toLowerCase();
    return scheme.equals("http") || scheme.equals("https");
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

      out.write("\r\n\r\n");

	// Parameters from the include URL's query come first, and the browser's own request parameters
	// stay visible too, so a value the including page does not pass, such as helpPage, may still
	// be present from the outer request.
	String cssStyle        = request.getParameter("cssStyle");
	String helpPage        = request.getParameter("helpPage");
	String pageTitle       = request.getParameter("pageTitle");
	String sectionTitle    = request.getParameter("sectionTitle");

	String onLoad          = HtmlUtilities.includedParameter(request, "onLoad");
	String onUnload        = HtmlUtilities.includedParameter(request, "onUnload");

	// hide the menu when suppressMenu=TRUE is passed
	boolean suppressMenu =
			 (null != request.getParameter("suppressMenu")
					    && "TRUE".equalsIgnoreCase(request.getParameter("suppressMenu")));

	// Decides three things below: the background colour, the width of the bar and content column,
	// and whether the auto-refresh controls are written.
	boolean isTaurusBrowser = TaurusServletUtilities.isTaurusBrowser(request);

	String pageColor = "#D6DED6";
	// tWidth is used for both the outer table and the content cell opened at the end, so the body
	// column lines up with the top bar; for the other browser it becomes 236 pixels.
	String tWidth = "100%";


      out.write("\r\n\r\n");


	// if pageTitle is not given as a parameter, fall back to the request attributes
	if (pageTitle == null) {
	  // Attributes are consulted only when the pageTitle parameter is missing, and the
	  // sectionTitle attribute only in that case too: a page that passes pageTitle in the URL but
	  // sets sectionTitle as an attribute gets no section title.
	  pageTitle = (String) request.getAttribute("pageTitle");
	  if (sectionTitle == null)
	     sectionTitle = (String) request.getAttribute("sectionTitle");
	}

	if (isTaurusBrowser) {
	  pageColor = "#CCCCFF";
	  tWidth = "236";
	}

	// keep the browser from caching the page
	response.addHeader("Expires", "Mon, 26 Jul 1997 05:00:00 GMT");
	response.addHeader("Pragma", "no-cache");

	// for http/1.1
	response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate");


      out.write("\r\n\r\n");
      out.write("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01//EN' 'http://www.w3.org/TR/html4/strict.dtd'>\r\n");
      out.write("<HTML>\r\n");
      out.write("<HEAD>\r\n\t");
      out.write("<meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>\r\n  ");
      out.write("<TITLE>\r\n\t\tTaurus Digital Seismograph - ");
      // When neither a parameter nor an attribute supplies a title, print writes the text null
      // here.
      out.print(pageTitle);
      out.write("\r\n  ");
      out.write("</TITLE>\r\n\r\n  ");
      out.write("<LINK rel=\"icon\" href=\"/favicon.ico\" type=\"image/x-icon\">\r\n  ");
      out.write("<LINK rel=\"shortcut icon\" href=\"/favicon.ico\" type=\"image/x-icon\">\r\n\r\n  ");
      out.write("<STYLE TYPE=\"text/css\">\r\n  BODY   {margin: 0px; color: black; padding: 0;\r\n\t\t\t    font: 8pt helvetica, sans-serif; background-color: ");
      out.print(pageColor);
      out.write(";}\r\n  FORM   {margin: 0px; }\r\n  H1     {font: 10pt helvetica, sans-serif; font-weight: bold;\r\n          text-decoration: underline; margin-top: 5px; margin-bottom: 0px; }\r\n  H2     {font: 9pt helvetica, sans-serif; font-weight: bold;\r\n          margin-top: 4px; margin-bottom: 0px; }\r\n  H3     {font: 8pt helvetica, sans-serif; text-decoration: underline;\r\n          margin-top: 4px; margin-bottom: 0px; }\r\n  HR     {border: solid black; height: 1px; }\r\n  IMG    {margin: 0px; padding: 0px; line-height: 0px; border: none; }\r\n  INPUT  {margin: 0px; padding: 0px; font: 8pt helvetica, sans-serif;}\r\n  INPUT.NMXBUTTON  {margin: 0px; padding: 0px; font: 8pt helvetica, sans-serif;\r\n                    color: #FFFFFF; background-color: #669966;}\r\n  INPUT[disabled].NMXBUTTON  { color: #EEEEEE; background-color: #9EBB9E;}\r\n  INPUT.SENSORBUTTON {margin: 0px; padding: 0px; font: 8pt helvetica, sans-serif;\r\n                    color: #FFFFFF; background-color: #669966; height: 20px; }\r\n  INPUT[disabled].SENSORBUTTON { color: #EEEEEE; background-color: #9EBB9E;}\r\n");
      out.write("  SELECT {margin: 0px; padding: 0px; font: 8pt helvetica, sans-serif; }\r\n  TABLE  {margin: 0px; border: 0px; padding: 0px; font: 8pt helvetica, sans-serif;}\r\n  TD     {margin: 0px; border: 0px; padding: 0px; font: 8pt helvetica, sans-serif;}\r\n  TR     {margin: 0px; border: 0px; padding: 0px; font: 8pt helvetica, sans-serif;}\r\n  .DATA  {padding-left: 3px; background: #FFFFFF; border: 1px solid #999999;}\r\n  .SENSORDATA  {padding-left: 2px; padding-right: 2px; background: #FFFFFF; border: 1px solid #999999;}  \r\n  .IMGLINK { border: none 0px; font-size: 15px; margin: 1px 1px 1px 1px; vertical-align: middle; }\r\n  .IMGLINK:focus { outline: black solid thin; border: 1px solid #96DE96; color:#111111; background-color: #96DE96; margin: 0px 0px 0px 0px;}\r\n  .menu  {background-color: #FFFFFF; border: thin solid black; font: 12pt helvetica, sans-serif;}\r\n  .bodyContent {font: 12pt arial, serif;}\r\n  :focus { outline: #000000 solid thin; background-color: #96DE96; }\r\n  INPUT.NMXBUTTON:focus { outline: black solid thin; color:#111111; background-color: #96DE96; }  \r\n");
      out.write("  INPUT.SENSORBUTTON:focus { outline: #000000 solid thin; color:#111111; background-color: #96DE96; }\r\n  .MAINLINK { outline: none; border: 1px solid #000000; background-color: #000000; vertical-align: middle; text-align: center; font-size: 21px; height: 19px; width: 19px; }\r\n  .MAINLINK:focus { outline-color: #96DE96; border-color: #96DE96; background-color: #96DE96;  }\r\n  ");
      out.write("</STYLE>\r\n  \r\n");

	// if cssStyle supplied, then include this style sheet
	if (cssStyle != null && cssStyle.length() > 0) {

      out.write("\r\n\t\t");
      // An empty cssStyle counts as absent, so no LINK with an empty href is written; the value
      // goes through progressBody_jsp.escapeHtml before entering the attribute.
      out.write("<LINK href=\"");
      out.print( pages.common.util.progressBody_jsp.escapeHtml(cssStyle) );
      out.write("\" title=\"mystyle\" rel=\"stylesheet\" type=\"text/css\">\r\n");

	}

      out.write("  \r\n  \r\n");
      out.write("<SCRIPT LANGUAGE=\"JavaScript\" SRC='/scripts/header.js'>");
      out.write("</SCRIPT>\r\n\r\n");
      out.write("</HEAD>\r\n\r\n");
      out.write("<BODY ");

	// Each handler attribute is written only for a non-empty value, placed between the quotes as
	// given; the Timing page's initialUpdate() becomes onLoad="initialUpdate()".
	if ( ( onLoad   != null ) && ( onLoad.length() > 0 )    ) {
	  out.write( "onLoad=\""   + onLoad      +  "\" "  );
	}

      out.write(" \r\n\t    ");

	if ( ( onUnload != null ) && ( onUnload.length() > 0 )  ) {
	  out.write( "onUnload=\"" + onUnload    +  "\" "  );
	}

      out.write(">\r\n  ");
      out.write("\r\n  ");
      // This outer table and the content table opened at the end stay open after this page;
      // footerPanel writes the two runs of closing TD, TR and TABLE tags that end them.
      out.write("<TABLE WIDTH=\"");
      out.print(tWidth);
      out.write("\" cellspacing=\"0\" cellpadding=\"0\">\r\n    ");
      out.write("<TR>");
      out.write("<TD ALIGN=\"center\">\r\n    \r\n  ");
      out.write("<TABLE WIDTH=\"100%\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-bottom: solid black 1px; background-color: #669966; height: 21px;\">\r\n    ");
      out.write("<TR>\r\n      ");
      out.write("<TD ALIGN=\"left\" valign=\"middle\">\r\n        ");
      out.write("<!--  do not put spaces in A tag -->\r\n        ");
      // The home link is followed only when stopRefresh() does not return false.
      out.write("<a class=\"MAINLINK\" href=\"/pages/taurus/status.page\" onClick=\"return stopRefresh();\" >");
      out.write("<IMG id=\"taurussymbol\" style=\"border: none; outline: none; vertical-align: middle; height: 19px; width: 19px;\"  src=\"");
      out.print(request.getContextPath() );
      out.write("/images/taurussymbol.png\">");
      out.write("</a>\r\n      ");
      out.write("</TD>\r\n\r\n      ");
      out.write("<TD VALIGN=\"middle\">&nbsp;");
      out.write("</TD>\r\n");


	// With suppressMenu the bar shows the page title in bold instead of including the menu panel.
	if (suppressMenu) {

      out.write("\r\n      \t");
      out.write("<TD align=\"left\" valign=\"middle\" style=\"color: #FFFFFF\">\r\n\t\t\t\t\t");
      out.write("<b>");
      out.print( pageTitle );
      out.write("</b>\r\n      \t");
      out.write("</TD>\r\n");

	} else {

      out.write("\r\n      \t");
      out.write("<TD align=\"left\" valign=\"middle\">\r\n");


		// Titles reach menuPanel.jsp URL-encoded in its query, for example a title GPS Map as
		// pageTitle=GPS+Map; prefixing an empty string turns a null title into the text null, so
		// encode is never passed null. sectionTitle is added only when non-empty.
		if (null != sectionTitle && sectionTitle.length() > 0) {

      out.write("\r\n\t          ");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/menuPanel.jsp?pageTitle=" + URLEncoder.encode("" + pageTitle ) + "&" + "sectionTitle=" + URLEncoder.encode("" + sectionTitle ), out, false);
      out.write("\r\n");

		} else {

      out.write("\r\n\t\t        ");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/menuPanel.jsp?pageTitle=" + URLEncoder.encode("" + pageTitle ), out, false);
      out.write("\r\n");

		}

      out.write("\r\n      \t");
      out.write("</TD>\r\n");

	}

      out.write("\r\n\r\n");


	// Do not show auto refresh option on Taurus Browsers
	if (!isTaurusBrowser) {

      // Both buttons start hidden by display:none; the links call playUpdates() and pauseUpdates()
      // on the parent window.
      out.write("\r\n\r\n      ");
      out.write("<td id=\"pauseUpdatesCell\" style=\"text-align: left; vertical-align: middle; \">\r\n        ");
      out.write("<table>");
      out.write("<tr>");
      out.write("<td style=\"text-align: left; vertical-align: middle;\">\r\n        ");
      out.write("<!--  do not put spaces in A tag...causes underscores in IE and konq  -->\r\n        ");
      out.write("<a id=\"playUpdatesLink\" class=\"IMGLINK\"  href=\"javascript: parent.playUpdates();\" >");
      out.write("<img  id=\"playUpdatesButton\"  style=\"display: none; vertical-align: middle; text-align: left; height: 15px; width: 15px;\" src=\"/images/player_play.png\" alt=\"Play\" title=\"Start Auto-Refresh\"  />");
      out.write("</td>");
      out.write("<td>");
      out.write("</a>\r\n        ");
      out.write("<a id=\"pauseUpdatesLink\" class=\"IMGLINK\" href=\"javascript: parent.pauseUpdates();\" >");
      out.write("<img id=\"pauseUpdatesButton\" style=\"display: none; vertical-align: middle; text-align: left; height: 15px; width: 15px;\" src=\"/images/player_pause.png\" alt=\"Pause\" title=\"Pause Auto-Refresh\"  />");
      out.write("</a>\r\n        ");
      out.write("</td>");
      out.write("</tr>");
      out.write("</table>\r\n      ");
      out.write("</td>\r\n      \r\n");


	  } // end if ( !isTaurusBrowser )

      out.write("\r\n\r\n\r\n      ");
      out.write("<td align=\"right\" style=\"color: #FFFFFF; vertical-align: middle;\">\r\n        ");
      out.write("<b>SN:");
      out.write("</b> ");
      // The serial number is read from MissionControl.instance() on each request.
      out.print( MissionControl.instance().getSerialNumber() );
      out.write("&nbsp;\r\n");


	// The help icon appears only for a non-empty helpPage that isSafeLink accepts; any other value
	// writes no icon at all.
	if (null != helpPage && helpPage.length() > 0 && isSafeLink(helpPage)) {

      out.write(" \r\n\t\t\t\t\t");
      out.write("<A class=\"IMGLINK\" href=\"");
      out.print( pages.common.util.progressBody_jsp.escapeHtml(helpPage) );
      out.write("\">");
      out.write("<IMG alt=\"?\" src=\"");
      out.print( request.getContextPath() );
      out.write("/images/help.png\" style=\"vertical-align: middle; text-align: center; height: 15px; width: 15px;\">");
      out.write("</A>&nbsp;\r\n");

	}

      out.write("\r\n      ");
      out.write("</td>\r\n    ");
      out.write("</TR>\r\n  ");
      out.write("</TABLE>\r\n  \r\n");


	  // auto-focus on Page link initially
	  if ( ! suppressMenu ) {

      // Runs as soon as the browser reaches it, after the menu markup above, and moves focus to
      // the element with id menuItem_0; it is left out when no menu is included.
      out.write("\r\n\t  ");
      out.write("<script type=\"text/javascript\" language=\"JavaScript\">\r\n \t\t  var element = document.getElementById(\"menuItem_0\");\r\n \t\t  if (typeof element != \"undefined\")\r\n \t\t  {\r\n \t\t    element.focus();\r\n \t\t  }\r\n\t  ");
      out.write("</script>\r\n");

	  }

      out.write("\r\n  \r\n   ");
      out.write("<TABLE cellspacing=\"0\" cellpadding=\"0\">\r\n    ");
      out.write("<TR>");
      // The including page's body goes into this cell, tWidth wide and 276 pixels high; the output
      // ends here with the cell still open.
      out.write("<TD valign=\"top\" ALIGN=\"left\" width=\"");
      out.print(tWidth);
      out.write("\" height=\"276\">\r\n");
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
