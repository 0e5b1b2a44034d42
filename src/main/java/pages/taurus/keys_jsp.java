/*
 * Serves two steps from one servlet, told apart by the keysDone parameter. The first request draws
 * a form with the calling field and page in hidden inputs, a text box preset with the given text,
 * and a grid of buttons whose script appends characters to the box. The post back carries
 * keysDone; it stores the result in the session unless cancelled, then redirects and draws
 * nothing. The return address is only kept when it is a path on this server.
 */
package pages.taurus;

import ca.syberia.apollo.MissionControl;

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

import pages.taurus.util.footerPanel_jsp;

/**
 * On-screen keys for the Taurus browser, which has no keyboard. A page forwards here with the
 * field to fill ("callingField"), its own URI ("callingPage") and the field's current text
 * ("defaultText"). The keys build the text; "OK" leaves the field and the text in the session and
 * sends the browser back to the calling page, whose footer panel puts the text into the field.
 * "Cancel" goes back without text.
 */
public class keys_jsp extends HttpJspBase {

  /**
   * Each character becomes one button, row by row: 10 digits, four rows of 13 letters and 13
   * symbols, 75 keys in all.
   */
  private static final String[] KEY_ROWS = {
    "1234567890",
    "abcdefghijklm",
    "nopqrstuvwxyz",
    "ABCDEFGHIJKLM",
    "NOPQRSTUVWXYZ",
    "-_.@#$%&*+=!?"
  };

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content and attribute values.
  private static String escapeHtml(Object value) {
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

  // Only a path on this server is a page to go back to.
  private static boolean isLocalPath(String path) {
    return path != null && path.startsWith("/") && !path.startsWith("//") && path.indexOf('\\') < 0;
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

	String callingField = request.getParameter("callingField");
	String callingPage = request.getParameter("callingPage");
	String defaultText = request.getParameter("defaultText");
	// A missing or refused address falls back to the initial page, both for the redirect and for
	// the hidden field.
	if (!isLocalPath(callingPage)) {
	  callingPage = MissionControl.instance().getInitialPage();
	}
	// With no text given, the box starts empty and escapeHtml gets "" rather than "null".
	if (defaultText == null) {
	  defaultText = "";
	}

	// The keys were used: hand the text to the calling page.
	if ("TRUE".equalsIgnoreCase(request.getParameter("keysDone"))) {
	  // A browser sends only the submit button that was pressed, and only Cancel has a name, so a
	  // "cancel" parameter means Cancel. Without a field name nothing is stored.
	  if (request.getParameter("cancel") == null && callingField != null) {
	    session.setAttribute(footerPanel_jsp.CALLING_FIELD_RETURN, callingField);
	    session.setAttribute(footerPanel_jsp.CALLING_FIELD_TEXT, request.getParameter("text") == null ? "" : request.getParameter("text"));
	  }
	  // encodeRedirectURL can put the session id into the address, so the calling page reaches the
	  // session holding the text; the return stops any further output.
	  response.sendRedirect(response.encodeRedirectURL(callingPage));
	  return;
	}

	// Lower-cased substring test: "adminPassword" becomes "adminpassword", matches, and the box
	// masks what is typed.
	boolean isPassword = callingField != null && callingField.toLowerCase().indexOf("password") > -1;

      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Keys&suppressMenu=TRUE", out, false);
      out.write("\r\n\r\n");
      out.write("<FORM METHOD=\"POST\" NAME=\"keysForm\" ACTION=\"");
      // encodeURL keeps the session on the post when cookies are unavailable.
      out.print(response.encodeURL("/pages/taurus/keys.jsp"));
      out.write("\">\r\n");
      out.write("  <INPUT TYPE=\"hidden\" NAME=\"keysDone\" VALUE=\"true\">\r\n");
      out.write("  <INPUT TYPE=\"hidden\" NAME=\"callingField\" VALUE=\"");
      out.print(escapeHtml(callingField == null ? "" : callingField));
      out.write("\">\r\n");
      out.write("  <INPUT TYPE=\"hidden\" NAME=\"callingPage\" VALUE=\"");
      out.print(escapeHtml(callingPage));
      out.write("\">\r\n");
      out.write("  <CENTER>\r\n  <INPUT TYPE=\"");
      out.print(isPassword ? "password" : "text");
      out.write("\" NAME=\"text\" ID=\"text\" SIZE=\"20\" VALUE=\"");
      out.print(escapeHtml(defaultText));
      out.write("\">\r\n  <TABLE>\r\n");

	for (int row = 0; row < KEY_ROWS.length; row++) {
	  out.write("    <TR><TD>");
	  for (int i = 0; i < KEY_ROWS[row].length(); i++) {
	    char key = KEY_ROWS[row].charAt(i);
	    out.write("<INPUT TYPE=\"button\" CLASS=\"NMXBUTTON\" VALUE=\"");
	    // Matters for the "&" key: it is written as &amp; and the button's value still reads "&"
	    // in the browser.
	    out.print(escapeHtml(String.valueOf(key)));
	    out.write("\" onClick=\"addKey(this.value);\">");
	  }
	  out.write("</TD></TR>\r\n");
	}

      out.write("  </TABLE>\r\n");
      out.write("  <INPUT TYPE=\"button\" CLASS=\"NMXBUTTON\" VALUE=\"Back Space\" onClick=\"backSpace();\">&nbsp;\r\n");
      // Clears the box in the browser only; nothing is posted.
      out.write("  <INPUT TYPE=\"button\" CLASS=\"NMXBUTTON\" VALUE=\"Clear\" onClick=\"document.keysForm.text.value = '';\">&nbsp;\r\n");
      out.write("  <INPUT TYPE=\"submit\" CLASS=\"NMXBUTTON\" VALUE=\"OK\">&nbsp;\r\n");
      out.write("  <INPUT TYPE=\"submit\" CLASS=\"NMXBUTTON\" NAME=\"cancel\" VALUE=\"Cancel\">\r\n");
      out.write("  </CENTER>\r\n");
      out.write("</FORM>\r\n\r\n");
      out.write("<SCRIPT type=\"text/javascript\" language=\"JavaScript\">\r\n");
      out.write("  function addKey(key)\r\n  {\r\n    document.keysForm.text.value = document.keysForm.text.value + key;\r\n  }\r\n\r\n");
      // On an empty box length - 1 is -1, which substring treats as 0, so the box stays empty.
      out.write("  function backSpace()\r\n  {\r\n    var text = document.keysForm.text.value;\r\n    document.keysForm.text.value = text.substring(0, text.length - 1);\r\n  }\r\n");
      out.write("</SCRIPT>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp?callingFieldReturn=", out, false);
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
