/*
 * Renders the Upgrade menu page from TaurusUpgrade's current state and picks one of three outcomes
 * per request: a redirect to the confirm page carrying the abort reason, a progress notice that
 * reloads the confirm page, or the full set of forms. The forms only produce markup; every action
 * posts to upgradeConfirm, the commit, revert, install and delete forms through the action servlet
 * and the upload straight to the JSP. escapeHtml is applied to each value from TaurusUpgrade that
 * goes into the markup.
 */
package pages.taurus;

import ca.syberia.apollo.upgrade.TaurusUpgrade;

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
 * The Upgrade menu page: the forms of an upgrade, which upgradeConfirm.jsp carries out through
 * TaurusUpgrade. It shows the versions of the active and default partitions, the uploaded
 * release packages to install or delete, the commit of the active partition as default and the
 * revert to the default one, and the upload of a release package (taurus-release*.tgz) or a
 * licence file (apollo.lic). While an installation runs the page moves on to the confirm page,
 * and when the installation left warnings it sends the browser to the confirm page's warning.
 */
public class upgrade_jsp extends HttpJspBase {

  /** The confirm page, through the action servlet. */
  static final String CONFIRM_PAGE = "/pages/taurus/upgradeConfirm.page";

  /**
   * The confirm page itself, for the upload: TaurusUpgrade reads the multipart body of the
   * request, which the action servlet would have read already.
   */
  static final String UPLOAD_PAGE = "/pages/taurus/upgradeConfirm.jsp";

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content and attribute values.
  private static String escapeHtml(Object value) {
    // Replaces the five characters that carry meaning in HTML text and quoted attributes with
    // entities and keeps the rest; for example a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. A null
    // value becomes the text null through String.valueOf.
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
      // Failures are forwarded to errorPage.jsp; the 8192-character buffer is what lets
      // sendRedirect below still work, since only a line break has been written by then and the
      // response is not yet committed.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			"/pages/taurus/util/errorPage.jsp", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");

	TaurusUpgrade upgradeObj = TaurusUpgrade.instance();

	// An installation or revert that stopped on warnings waits for the user's decision there.
	if (upgradeObj.isRedirectRequired()) {
	  // The redirect happens before the header is included. The reason is URL-encoded as UTF-8, so
	  // a reason such as disk full: 80% arrives as Warning=disk+full%3A+80%25; encodeRedirectURL
	  // adds the session id when the container rewrites URLs for sessions.
	  response.sendRedirect(response.encodeRedirectURL(
	    CONFIRM_PAGE + "?Warning=" + URLEncoder.encode(upgradeObj.getAbortReason(), "UTF-8")));
	  // Returning skips the header and footer; the finally block still releases the page context.
	  return;
	}

      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Upgrade", out, false);
      out.write("\r\n\r\n");

	// While an installation runs, or TaurusUpgrade asks for a refresh, none of the forms are
	// written, so no other action can be submitted from this page; the meta refresh loads the
	// confirm page after 5 seconds.
	if (upgradeObj.isBeingInstalled() || upgradeObj.isRefreshRequired()) {

      out.write("<META http-equiv=\"refresh\" content=\"5;URL=");
      out.print(CONFIRM_PAGE);
      out.write("\">\r\n");
      out.write("<BR>\r\n");
      out.write("<CENTER>");
      out.write("<B>An installation is in progress.");
      out.write("</B>");
      out.write("<BR>");
      out.write("<BR>\r\n");
      out.write("<A href=\"");
      out.print(CONFIRM_PAGE);
      out.write("\">Installation Status");
      out.write("</A>");
      out.write("</CENTER>\r\n");

	} else {

	  String activeVersion;
	  String defaultVersion;
	  // If either lookup throws, both cells show the exception's message, or its toString when the
	  // message is null; a default-version failure thus also replaces an active version already
	  // read, and the page still renders.
	  try {
	    activeVersion = upgradeObj.getTaurusActiveVersion();
	    defaultVersion = upgradeObj.getTaurusDefaultVersion();
	  } catch (Exception e) {
	    String reason = e.getMessage() == null ? e.toString() : e.getMessage();
	    activeVersion = reason;
	    defaultVersion = reason;
	  }
	  String[] packages = upgradeObj.getFileList();

      out.write("<H1>Versions");
      out.write("</H1>\r\n");
      out.write("<TABLE>\r\n");
      out.write("  <TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Active:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      out.print(escapeHtml(activeVersion));
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("  <TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Default:");
      out.write("</B>");
      out.write("</TD>");
      out.write("<TD CLASS=\"DATA\">");
      out.print(escapeHtml(defaultVersion));
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("</TABLE>\r\n");
      // Only the clicked submit button is sent with the form, so the request carries either Commit
      // or Revert, not both; the submit goes ahead only if stopRefresh() does not return false.
      out.write("<FORM name=\"partition\" method=\"POST\" action=\"");
      out.print(CONFIRM_PAGE);
      out.write("\" onsubmit=\"return stopRefresh();\">\r\n");
      out.write("  <INPUT type=\"submit\" class=\"NMXBUTTON\" name=\"Commit\" value=\"Commit\" title=\"Save the active partition as the default\">\r\n");
      out.write("  <INPUT type=\"submit\" class=\"NMXBUTTON\" name=\"Revert\" value=\"Revert\" title=\"Restart with the default partition\">\r\n");
      out.write("</FORM>\r\n\r\n");

      out.write("<H1>Packages");
      out.write("</H1>\r\n");

	  // A null list and an empty one are both shown as no package uploaded, so the Install and
	  // Delete form is only written when there is something to select.
	  if (packages == null || packages.length == 0) {

      out.write("No release package uploaded.");
      out.write("<BR>\r\n");

	  } else {

      out.write("<FORM name=\"packages\" method=\"POST\" action=\"");
      out.print(CONFIRM_PAGE);
      out.write("\" onsubmit=\"return stopRefresh();\">\r\n");

	    for (int i = 0; i < packages.length; i++) {

      out.write("  <INPUT type=\"radio\" name=\"fileSelection\" value=\"");
      out.print(escapeHtml(packages[i]));
      out.write("\"");
      // The first package starts checked, so the form posts a fileSelection without the user
      // having to pick one.
      out.print(i == 0 ? " checked" : "");
      out.write(">");
      out.print(escapeHtml(packages[i]));
      out.write("<BR>\r\n");

	    }

      out.write("  <INPUT type=\"submit\" class=\"NMXBUTTON\" name=\"Install\" value=\"Install\">\r\n");
      out.write("  <INPUT type=\"submit\" class=\"NMXBUTTON\" name=\"Delete\" value=\"Delete\">\r\n");
      out.write("</FORM>\r\n");

	  }

      out.write("\r\n");
      out.write("<H1>Upload");
      out.write("</H1>\r\n");
      // multipart/form-data is required for the file input to send the file's content rather than
      // only its name.
      out.write("<FORM name=\"upload\" method=\"POST\" enctype=\"multipart/form-data\" action=\"");
      out.print(UPLOAD_PAGE);
      out.write("\" onsubmit=\"return stopRefresh();\">\r\n");
      out.write("  A release package (taurus-release*.tgz) or a licence file (apollo.lic):");
      out.write("<BR>\r\n");
      out.write("  <INPUT type=\"file\" name=\"uploadFile\">\r\n");
      out.write("  <INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Upload\">\r\n");
      out.write("</FORM>\r\n");

	}

      out.write("\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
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
