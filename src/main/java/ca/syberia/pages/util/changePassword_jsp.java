/*
 * Serves the change-password screen in one of three ways per request. A keysRequest of TRUE stores
 * the typed field values in the session and forwards to the keys page. A request carrying
 * username, currentMd5Password and newMd5Password checks the current hash against the "nmx" realm
 * and, on success, stores the new hash and writes a hidden login form that submits itself.
 * Otherwise it writes the form, prefilled from the session, whose script checks the fields,
 * replaces both passwords with their hex_md5 hashes and posts back to this page.
 */
package ca.syberia.pages.util;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.web.BrowserUtilities;
import ca.syberia.web.JettyServletApp;
import ca.syberia.web.security.MasterKeyHolder;
import ca.syberia.web.security.NmxRealm;
import ca.syberia.web.security.SecurityUtils;

import java.io.IOException;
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

public final class changePassword_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static List dependants;

  /**
   * Returns "" for a missing attribute so prefilled fields render empty; passing null to
   * escapeHtml would print the text "null" instead.
   */
  private Object getSessionAttribute (HttpSession session, String key) {
    Object x = session.getAttribute(key);
    if (x != null) {
      return x;
    } else {
      return "";
    }
  }

  // Escapes a value for use inside a quoted HTML attribute
  private static String escapeHtml(Object value) {
    // String.valueOf turns null into "null". Each character is mapped once, so a&"b becomes
    // a&amp;&quot;b with no double escaping.
    String text = String.valueOf(value);
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  // Escapes a value for use inside a quoted JavaScript string literal
  private static String escapeJavaScript(Object value) {
    String text = String.valueOf(value);
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\': escaped.append("\\\\"); break;
        case '"': escaped.append("\\\""); break;
        case '\'': escaped.append("\\'"); break;
        case '\n': escaped.append("\\n"); break;
        case '\r': escaped.append("\\r"); break;
        case '<': escaped.append("\\u003C"); break;
        case '>': escaped.append("\\u003E"); break;
        case '&': escaped.append("\\u0026"); break;
        default:
          if (c < 0x20 || c == 0x2028 || c == 0x2029) {
            String hex = Integer.toHexString(c);
            escaped.append("\\u");
            for (int j = hex.length(); j < 4; j++) {
              escaped.append('0');
            }
            escaped.append(hex);
          } else {
            escaped.append(c);
          }
      }
    }
    return escaped.toString();
  }

  public Object getDependants() {
    return dependants;
  }

  public void _jspService(HttpServletRequest request,
                          HttpServletResponse response) throws IOException,
      ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;

    /**
     *   Change a user's password.  On a Taurus browser the password
     *   fields are filled in through the keys page.
     */

    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // needsSession is true, so getSession below returns a session, which the keys request and
      // the prefilled fields depend on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
          null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // Defaults for a request with no change attempted: an empty message and loggingIn false,
      // which selects the form branch below.
      String currentMd5Password = "";
      boolean isOnTaurus = BrowserUtilities.isTaurusBrowser(request);
      boolean loggingIn = false;
      String message = "";
      String newMd5Password  = "";
      String username = "";
      out.write("\r\n\r\n\r\n");
      out.write("\r\n");
      // Checked before anything but blank lines is written, so the forward can still replace the
      // buffered output. Only non-null values are copied, so a field missing from the request
      // keeps its earlier session value.
      if ("TRUE".equalsIgnoreCase(request.getParameter("keysRequest"))) {
        if (request.getParameter("username") != null) {
          session.setAttribute("username", request.getParameter("username"));
        }
        if (request.getParameter("currentPassword") != null) {
          session.setAttribute("currentPassword", request.getParameter("currentPassword"));
        }
        if (request.getParameter("newPassword") != null) {
          session.setAttribute("newPassword", request.getParameter("newPassword"));
        }
        if (request.getParameter("newPassword2") != null) {
          session.setAttribute("newPassword2", request.getParameter("newPassword2"));
        }
        out.write("\r\n\t\t\t");
        // encodeURL lets a session id be added when cookies are off; returning right after keeps
        // this page from writing more once forwarded.
        pageContext.forward(response.encodeURL("/pages/taurus/keys.jsp"));
        return;
      }
      // These fields are filled in the browser by postProcess; a plain page load has none of them
      // and skips the change.
      currentMd5Password  = request.getParameter("currentMd5Password");
      newMd5Password = request.getParameter("newMd5Password");
      username = request.getParameter("username");
      // Empty hashes still pass this test; only a blank or missing username or a missing hash
      // parameter skips it.
      if (username != null && username.length() > 0 &&
          currentMd5Password != null && newMd5Password != null) {
        // Check the current password before changing it
        JettyServletApp servletApp =
           (JettyServletApp) ApolloServiceLocator.getServiceLocator().getServletApp();
        // The realm is looked up by context path under the name "nmx", the same lookup the user
        // list below uses.
        NmxRealm nmxRealm = (NmxRealm)servletApp.getServer(request.getContextPath()).getRealm("nmx");
        // A null principal leaves the realm untouched and shows the error message instead.
        Object userPrincipal = nmxRealm.authenticate(username, currentMd5Password);
        if (userPrincipal != null) {
          // save is called right after put, before the page reports that it is logging in.
          nmxRealm.put(username, newMd5Password);
          nmxRealm.save();
          message = "Password changed, logging in...";
          loggingIn = true;
        } else {
          message = "Current userID / password is incorrect.";
        }
      }
      out.write("\r\n\r\n");
      // The '?' or '&' choice depends on whether the path already has a query; this one has none,
      // giving headerPanel.jsp?pageTitle=Change+Password&suppressMenu=true.
      JspRuntimeLibrary.include(request, response, new StringBuffer("/pages/taurus/util/headerPanel.jsp").append("/pages/taurus/util/headerPanel.jsp".indexOf('?')>0? '&': '?').append(JspRuntimeLibrary.URLEncode("pageTitle", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode("Change Password", request.getCharacterEncoding())).append("&").append(JspRuntimeLibrary.URLEncode("suppressMenu", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode("true", request.getCharacterEncoding())).toString(), out, false);
      out.write("\r\n");
      out.write("<SCRIPT language=\"JavaScript\" src='/scripts/md5.js'></SCRIPT>\r\n");
      out.write("<CENTER><B><FONT COLOR=\"red\"><SPAN ID=\"message\">");
      // message is one of the fixed texts set above, or empty.
      out.print(message);
      out.write("</SPAN></FONT></B></CENTER>\r\n");
      out.write("\r\n\r\n");

	    // Reached only after a successful change; the new hash is used to log in so the user need
	    // not retype anything.
	    if (loggingIn) {

        // Login automatically
        String timeKey = (String)session.getAttribute("timeKey");
        // timeKey is made once per session from the session id and the current time, and kept for
        // later requests.
        if (timeKey == null) {
          timeKey = SecurityUtils.md5encode(session.getId() + System.currentTimeMillis());
          session.setAttribute("timeKey", timeKey);
        }

      
        out.write("\r\n\r\n\t\t<FORM METHOD=\"POST\" NAME=\"loginForm\"\r\n\t\t      ACTION=\"");
        // j_security_check is the servlet container's form-login target; encodeURL keeps the
        // session id when cookies are off.
        out.print(response.encodeURL("j_security_check"));
        out.write("\" >\r\n\t\t  <INPUT TYPE=\"hidden\" NAME=\"j_username\" VALUE=\"");
        out.print(escapeHtml(username));
        out.write("\">\r\n\t\t  <INPUT TYPE=\"hidden\" NAME=\"j_password\" VALUE=\"");
        // login() overwrites this value before submitting, so the form posts the keyed hash rather
        // than this one.
        out.print(escapeHtml(newMd5Password));
        out.write("\">\r\n\t\t</FORM>\r\n\r\n\t\t");
        out.write("<SCRIPT LANGUAGE=\"JavaScript\">\r\n\t\t  ");
        out.write("\r\n\t\t  function login() {\r\n        document.loginForm.j_password.value =\r\n          hex_md5(\"");
        // The new hash and the session's shared key are joined in Java and hashed again in the
        // browser by hex_md5; the string is JavaScript-escaped because it sits inside a quoted
        // literal. The 1500 ms delay leaves the success message visible before the form submits.
        out.print(escapeJavaScript(newMd5Password + MasterKeyHolder.getSharedKeyHelper(session)));
        out.write("\");\r\n\t\t    UTILS.submitForm(document.loginForm);\r\n\t\t  }\r\n  \t\tsetTimeout('login()', 1500);\r\n\t\t</SCRIPT>\r\n\r\n\t\t");
        // The footer gets an empty callingFieldReturn parameter here, unlike the form branch,
        // which includes it with no parameters.
        JspRuntimeLibrary.include(request, response, new StringBuffer("/pages/taurus/util/footerPanel.jsp").append("/pages/taurus/util/footerPanel.jsp".indexOf('?')>0? '&': '?').append(JspRuntimeLibrary.URLEncode("callingFieldReturn", request.getCharacterEncoding())).append("=").append(JspRuntimeLibrary.URLEncode("", request.getCharacterEncoding())).toString(), out, false);
        out.write("\r\n\r\n");
      } else {
        // The form has no ACTION, so it posts back to this page; onSubmit runs postProcess, which
        // can cancel the post.
        out.write("\r\n\t\t<FORM METHOD=\"POST\" NAME=\"changeForm\" onSubmit=\"return postProcess();\">\r\n\t\t  <TABLE>\r\n\t\t    <TR>\r\n\t\t      <TD ALIGN=\"right\"><B>User ID: </B></TD>\r\n\t\t      ");
        out.write("<TD ALIGN=\"left\">\r\n");

    				// isOnTaurus browsers pick from a list of every realm user; others type the
    				// name.
    				if (isOnTaurus)
    				{

          out.write("\r\n\t\t\t\t\t\t\t<SELECT NAME=\"username\">\r\n");

      				// Offer every user name known to the realm
              JettyServletApp servletApp =
                 (JettyServletApp) ApolloServiceLocator.getServiceLocator().getServletApp();
              NmxRealm nmxRealm = (NmxRealm)servletApp.getServer(request.getContextPath()).getRealm("nmx");
              String [] userNames = nmxRealm.getUserNames();
              // The session value, "" when absent, marks the matching option; equals is
              // case-sensitive, so a name in another case selects nothing and the browser shows
              // the first option.
              String currentUser = (String)getSessionAttribute(session, "username");
                for (int iii = 0; iii < userNames.length; iii++){

          out.write("\r\n\t\t      \t\t\t\t<OPTION\r\n");

        				if (userNames[iii].equals(currentUser)) {

            out.write("\r\n\t\t        \t\t\t\tSELECTED\r\n");

          				}

          out.write("\r\n      \t\t\t\t\t\tVALUE=\"");
          out.print(userNames[iii]);
          out.write('"');
          out.write('>');
          out.print(userNames[iii]);
          out.write('\r');
          out.write('\n');

      				}

          out.write("\r\n\t\t\t\t\t\t\t</SELECT>\r\n");

    				} else {

          out.write("\r\n\t\t      \t\t<INPUT TYPE=\"text\" NAME=\"username\" SIZE=\"8\"\r\n\t\t      \t\t\t\t\t VALUE= \"");
          out.print(escapeHtml(getSessionAttribute(session, "username")));
          out.write("\">\r\n");

    				}

          out.write("\r\n\t\t    \t</TD></TR>\r\n\t\t    <TR>\r\n\t\t      <TD ALIGN=\"right\"><B>Current Password: </B></TD>\r\n\t\t      <TD>\r\n");

        				if (isOnTaurus) {

          // On isOnTaurus browsers the field is read-only; the Keys link sends the form to the
          // keys page, and the value comes back through the session.
          out.write("\r\n\t\t      \t\t<INPUT TYPE=\"password\" NAME=\"currentPassword\" ID=\"currentPassword\" SIZE=\"8\"\r\n\t\t      \t\t\t\t \t READONLY VALUE= \"");
          out.print(escapeHtml(getSessionAttribute(session, "currentPassword")));
          out.write("\">\r\n      \t\t\t\t&nbsp;<a href='javascript:");
          out.print("openPasswordKeysPage(\"currentPassword\")");
          out.write(";'>Keys</a>\r\n");

        				} else {

          out.write("\r\n\t\t      \t\t<INPUT TYPE=\"password\" NAME=\"currentPassword\" ID=\"currentPassword\"\r\n\t\t      \t\t\t\t \t SIZE=\"8\" VALUE= \"");
          out.print(escapeHtml(getSessionAttribute(session, "currentPassword")));
          out.write("\">\r\n");

        				}

          out.write("\r\n\t\t    \t</TD></TR>\r\n");

  					// These constant conditions always hold, so the separator and password rows
  					// are always written.
  					if (true) {

          out.write("  \t\t\t<TR><TD colspan=\"2\" width=\"100%\" height=\"1px\"></TD></TR>\r\n");
          out.print("  \t\t\t<TR><TD colspan=\"2\" width=\"100%\" height=\"1px\" style=\"background: #669966;\"></TD></TR>\r\n");
          out.print("  \t\t\t<TR><TD colspan=\"2\" width=\"100%\" height=\"1px\"></TD></TR>");

  					}

          out.write("\r\n");

 					if (true) {
				
          out.write("\t\t    <TR>\r\n\t\t      <TD ALIGN=\"right\"><B>New Password: </B></TD>\r\n\t\t      <TD>\r\n");

        				if (isOnTaurus) {

          out.write("\r\n\t\t      \t\t<INPUT TYPE=\"password\" NAME=\"newPassword\" ID=\"newPassword\" SIZE=\"8\"\r\n\t\t      \t\t\t\t\t READONLY VALUE= \"");
          out.print(escapeHtml(getSessionAttribute(session, "newPassword")));
          out.write("\">\r\n      \t\t\t\t&nbsp;<a href='javascript:");
          out.print("openPasswordKeysPage(\"newPassword\")");
          out.write(";'>Keys</a>\r\n");

        				} else {

          out.write("\r\n\t\t      \t\t<INPUT TYPE=\"password\" NAME=\"newPassword\" ID=\"newPassword\" SIZE=\"8\"\r\n\t\t      \t\t\t\t\t VALUE= \"");
          out.print(escapeHtml(getSessionAttribute(session, "newPassword")));
          out.write("\">\r\n");

        				}

          out.write("\r\n\t\t    \t</TD></TR>\r\n\t\t    <TR>\r\n\t\t      <TD ALIGN=\"right\" NOWRAP ><B>Verify New Password: </B></TD>\r\n\t\t      <TD>\r\n");

        				if (isOnTaurus) {

          out.write("\r\n\t\t      \t\t<INPUT TYPE=\"password\" NAME=\"newPassword2\" ID=\"newPassword2\" SIZE=\"8\"\r\n\t\t      \t\t\t\t\t READONLY VALUE= \"");
          out.print(escapeHtml(getSessionAttribute(session, "newPassword2")));
          out.write("\">\r\n      \t\t\t\t&nbsp;<a href='javascript:");
          out.print("openPasswordKeysPage(\"newPassword2\")");
          out.write(";'>Keys</a>\r\n");

        				} else {

          out.write("\r\n\t\t      \t\t<INPUT TYPE=\"password\" NAME=\"newPassword2\" ID=\"newPassword2\" SIZE=\"8\"\r\n\t\t      \t\t\t\t\t VALUE= \"");
          out.print(escapeHtml(getSessionAttribute(session, "newPassword2")));
          out.write("\">\r\n");

        				}

          out.write("\r\n\t\t    \t</TD></TR>\r\n");

            	}

  					if (true) {

          out.write("  \t\t\t<TR><TD colspan=\"2\" width=\"100%\" height=\"1px\"></TD></TR>");

  					}

          // The hidden hash fields stay empty until postProcess fills them; the server changes the
          // password only when both arrive.
          out.write("\r\n\t\t    <TR>\r\n\t\t      <TD COLSPAN=\"2\" ALIGN=\"center\">\r\n  \t      \t<INPUT TYPE=\"button\" CLASS=\"NMXBUTTON\" VALUE=\"Save\" onClick=\"UTILS.submitForm(document.changeForm);\" >\r\n\t\t      \t<INPUT TYPE=\"button\" CLASS=\"NMXBUTTON\" VALUE=\"Cancel\"\r\n\t\t      \t\t\t\t onClick=\"gotoPage('/pages/util/login.jsp');\">&nbsp;&nbsp;&nbsp;\r\n\t\t      \t<INPUT TYPE=\"reset\" CLASS=\"NMXBUTTON\"></TD>\r\n\t\t    </TR>\r\n\t\t  </TABLE>\r\n\t\t  <INPUT TYPE=\"hidden\" NAME=\"currentMd5Password\">\r\n\t\t  <INPUT TYPE=\"hidden\" NAME=\"newMd5Password\">\r\n\t\t\t");
        // keysRequest defaults to false, so only openPasswordKeysPage, which sets it to true,
        // causes the forward; callingPage carries this page's URI, escaped so a quote in it cannot
        // end the single-quoted attribute.
        out.write("\r\n\t\t  <INPUT TYPE=\"hidden\" NAME=\"keysRequest\" VALUE=\"false\">\r\n\t\t  <INPUT TYPE=\"hidden\" NAME=\"callingField\">\r\n\t\t  <INPUT TYPE=\"hidden\" NAME=\"callingPage\" VALUE='");
        out.print(escapeHtml(request.getRequestURI()));
        out.write("'>\r\n\t\t  <INPUT TYPE=\"hidden\" NAME=\"defaultText\">\r\n\t\t</FORM>\r\n\r\n\t\t");
        out.write("<SCRIPT LANGUAGE=\"JavaScript\" src='/scripts/md5.js'></SCRIPT>\r\n\r\n\t\t");
        out.write("<SCRIPT LANGUAGE=\"JavaScript\">\r\n\t\t  ");
        // Checks run in order and stop at the first failure, showing its text in the message span
        // and returning false to cancel the post.
        out.write("\r\n\t\t\tfunction postProcess()\r\n\t\t\t{\r\n\t\t\t\tif (document.changeForm.");
        out.print("username");
        out.write(".value.length == 0)\r\n\t\t\t\t{\r\n\t\t\t\t\tdisplayMessage(\"");
        out.print("UserId is a required field.");
        out.write("\");\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n");

				if (true) {
	  	out.write("\t\t\t\tif (document.changeForm.");
  	out.print("currentPassword");
  	out.write(".value.length == 0)\r\n\t\t\t\t{\r\n\t\t\t\t\tdisplayMessage(\"");
	  	out.print("Current Password is a required field.");
	  	out.write("\");\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n");

				}

				// The new password needs at least 4 characters, so "abc" is refused, and both new
				// fields must match exactly.
				if (true) {	//Validate Password
	  	out.write("\t\t\t\tif (document.changeForm.");
  	out.print("newPassword");
  	out.write(".value.length < 4)\r\n\t\t\t\t{\r\n\t\t\t\t\tdisplayMessage(\"");
	  	out.print("The password must be at least " +
				                                     4 + " characters long.");
	  	out.write("\");\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t\t\tif (document.changeForm.");
  	out.print("newPassword");
  	out.write(".value != " +
					       "document.changeForm." + "newPassword2" +
					       ".value)\r\n\t\t\t\t{\r\n\t\t\t\t\tdisplayMessage(\"");
	  	out.print("The two new passwords do not agree.");
	  	out.write("\");\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n");

				}

	  	// Once the checks pass, each plain password is hashed into its hidden field and then
	  	// blanked, so the plain fields are posted empty and the server reads only the hashes.
	  	out.write("\r\n\t\t\t  displayMessage(\"Changing password...\");\r\n\t\t  \t");
	  	out.print("document.changeForm.currentMd5Password");
	  	out.write(".value =\r\n\t\t\t\t\thex_md5(");
	  	out.print("document.changeForm.currentPassword");
	  	out.write(".value);\r\n\t\t\t\t");
	  	out.print("document.changeForm.currentPassword");
	  	out.write(".value = \"\";\r\n\t\t  \t");
	  	out.print("document.changeForm.newMd5Password");
	  	out.write(".value =\r\n\t\t\t\t\thex_md5(");
	  	out.print("document.changeForm.newPassword");
	  	out.write(".value);\r\n\t\t\t\t");
	  	out.print("document.changeForm.newPassword");
	  	out.write(".value = \"\";\r\n");

				// The verify field is blanked too, as it holds the same plain text as newPassword.
				if (true) {		//Second field?
	  	out.write("\t\t\t\t");
  	out.print("document.changeForm.newPassword2");
  	out.write(".value = \"\";\r\n");

				}

	  	out.write("\t\t\t\treturn true;\r\n\t\t\t}\r\n\r\n\t\t  ");
	  	// displayMessage writes into the message span that the server side also fills.
	  	out.write("\r\n\t\t  function displayMessage(msg) {\r\n\t\t    document.getElementById('message').innerHTML = msg;\r\n\t\t  }\r\n\r\n\t\t  ");
      // openPasswordKeysPage clears the action and onsubmit so postProcess does not run, sets
      // keysRequest to true and records the field and its current text, so the posted request
      // takes the forward branch at the top of this page.
      out.write("\r\n\t\t\tfunction openPasswordKeysPage(fieldName)\r\n\t\t\t{\r\n\t\t\t\tdocument.changeForm.action = ''; //Removes the onSubmit()\r\n\t\t\t\tdocument.changeForm.onsubmit = '';\r\n\t\t\t\tdocument.changeForm.keysRequest.value='true';\r\n\t\t\t\tdocument.changeForm.callingField.value = fieldName;\r\n\t\t\t\tdocument.changeForm.defaultText.value = document.getElementById(fieldName).value;\r\n\t\t\t\tUTILS.submitForm(document.changeForm);\r\n\t\t\t}\r\n\r\n\t\t\tdocument.changeForm.username.focus();\r\n\t\t</SCRIPT>\r\n\r\n\t\t");
        JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
        out.write("\r\n");
      }
      out.write("\r\n\r\n");
    } catch (Throwable t) {
      // A SkipPageException ends the page without error handling; any other failure discards the
      // buffered output before the page context handles it, and the page context is released in
      // every case.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
