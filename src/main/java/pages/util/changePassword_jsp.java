/*
 * Changes a user's password in a realm, then logs the user in by submitting a hidden container
 * login form after a short delay. A POST with keysRequest true stashes the typed fields in the
 * session and forwards to the keys page. On a later render, getSessionAttribute reads each stashed
 * field once and removes it, so the value refills the form a single time. Other POSTs carry
 * client-side MD5 hashes of the current and new passwords. The realm authenticates the current
 * hash, stores the new one and saves, and the page then writes a j_security_check form whose
 * password is the new hash re-hashed with a per-session timeKey. A GET or a failed change renders
 * the entry form instead; when isTaurusBrowser is true, that form offers a user list and read-only
 * password fields filled through the keys page.
 */
package pages.util;

import ca.syberia.apollo.security.NmxRealm;
import ca.syberia.apollo.security.SecurityUtils;
import ca.syberia.servlet.ServletApp;
import ca.syberia.servlet.TaurusServletUtilities;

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

public class changePassword_jsp extends HttpJspBase {


	/**
	 * Reads a session value and removes it, so each stashed field refills the form only once. A
	 * missing key yields an empty string rather than null, so escapeHtml writes nothing instead of
	 * the text "null".
	 */
	private Object getSessionAttribute(HttpSession session, String key)
	{
		Object result = session.getAttribute(key);
		
		if (result != null)
		{
			session.removeAttribute(key);
			return result;
		}
		return "";
	}

	// Escapes a value for output inside HTML text or attribute values
	private static String escapeHtml(Object value)
	{
		// String.valueOf turns a null value into the four letters "null". For example, a<"b
		// becomes a&lt;&quot;b. The single quote is escaped as well because the callingPage
		// attribute below is quoted with single quotes.
		String text = String.valueOf(value);
		// The initial capacity is only the input length; the buffer grows when entities lengthen
		// the text.
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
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

  public List getIncludes() {
    return _jspx_includes;
  }

  private static Vector _jspx_includes;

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
      // No error page is given here, unlike the store pages, so handlePageException below has no
      // page to forward to.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      out.write("\r\n");
      out.write("\r\n\r\n");
      out.write("\r\n\r\n");
      
// These defaults mean a GET, or a POST missing its fields, renders the entry form with an empty
// message.
String currentMd5Password = "";
boolean isOnTaurus = TaurusServletUtilities.isTaurusBrowser(request);
boolean loggingIn = false;
String message = "";
String newMd5Password = "";
String username = "";

// Only a POST can stash fields or change a password; any other method just renders the form.
if ("POST".equalsIgnoreCase(request.getMethod())) {
	// openPasswordKeysPage sets this field to "true", and equalsIgnoreCase accepts that; the
	// form's default "false" takes the else branch.
	if ("TRUE".equalsIgnoreCase(request.getParameter("keysRequest"))) {
		// Each field is stored only when present, so an absent field leaves any older session
		// value in place.
		if (request.getParameter("username") != null)
			session.setAttribute("username", request.getParameter("username"));
		if (request.getParameter("currentPassword") != null)
			session.setAttribute("currentPassword", request.getParameter("currentPassword"));
		if (request.getParameter("newPassword") != null)
			session.setAttribute("newPassword", request.getParameter("newPassword"));
		if (request.getParameter("newPassword2") != null)
			session.setAttribute("newPassword2", request.getParameter("newPassword2"));
		out.write("\r\n");
		out.write("\t\t\t");
		// The writes above are still in the 8192-byte buffer, which the forward discards.
		// encodeURL adds the session id for clients without cookies, and return stops the rest of
		// this page from rendering.
		pageContext.forward(response.encodeURL("/pages/taurus/keys.jsp")); return;
	} else { // Not Keys request
		// These hashes are filled by postProcess, which also blanks the plain password fields
		// before the form is submitted.
		currentMd5Password = request.getParameter("currentMd5Password");
		newMd5Password = request.getParameter("newMd5Password");
		username = request.getParameter("username");
		// All three values are required. A POST that lacks any of them, or that sends an empty
		// username, sets no message and falls through to the entry form again.
		if (username != null && username.length() > 0 && currentMd5Password != null && newMd5Password != null) {
			// The realm is looked up by this request's context path.
			NmxRealm realm = (NmxRealm)ServletApp.getServer(request.getContextPath()).getRealm("nmx");
			// Any non-null result from authenticate counts as a correct current password.
			Object o = realm.authenticate(username, currentMd5Password);
	        if (o != null) {
		        // The new hash is put into the realm first and then saved, so save persists the
		        // changed entry.
		        realm.put(username, newMd5Password);
		        realm.save();
				message = "Password changed, logging in...";
				// loggingIn switches the output from the entry form to the auto-submitting login
				// form.
				loggingIn = true;
	        } else {
				message = "Current userID / password is incorrect.";
			}
		} 
	}
}
      out.write("\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Change+Password&suppressMenu=true", out, false);
      out.write("\r\n\r\n");
      out.write("<CENTER>");
      out.write("<B>");
      out.write("<FONT COLOR=\"red\">");
      out.write("<SPAN ID=\"message\">");
      out.print( message);
      out.write("</SPAN>");
      out.write("</FONT>");
      out.write("</B>");
      out.write("</CENTER>\r\n\r\n");

if (loggingIn) {
	// The timeKey is created once per session from the session id and the current time, then
	// reused by later requests in the same session.
	String timeKey = (String)session.getAttribute("timeKey");
	if (timeKey == null) {
		timeKey = SecurityUtils.md5encode(session.getId() + System.currentTimeMillis());
		session.setAttribute("timeKey", timeKey);
	}
	// j_password becomes md5(newMd5Password + timeKey), so the plain new password and its first
	// hash never appear in this form.
	newMd5Password = SecurityUtils.md5encode(newMd5Password + timeKey);
 
      out.write("\r\n\t\r\n\t\t");
      out.write("<FORM METHOD=\"POST\" NAME=\"loginForm\"\r\n\t\t      ACTION=\"");
      // encodeURL keeps the session id on the action for clients that use URL rewriting, which
      // matters because the timeKey lives in that session.
      out.print( response.encodeURL("j_security_check"));
      out.write("\" >\r\n\t\t  ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"j_username\" VALUE=\"");
      out.print( escapeHtml(username));
      out.write("\">\r\n\t\t  ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"j_password\" VALUE=\"");
      out.print( newMd5Password);
      out.write("\">\r\n\t\t");
      out.write("</FORM>\r\n\r\n\t\t");
      out.write("<SCRIPT LANGUAGE=\"JavaScript\">\r\n\t\t  ");
      // The 1500-millisecond delay leaves the success message on screen for a moment before the
      // form is submitted.
      out.write("\r\n\t\t  function login() {\r\n\t\t    document.loginForm.submit();\r\n\t\t  }\r\n\t\t\r\n  \t\tsetTimeout('login()', 1500);\r\n\t\t");
      out.write("</SCRIPT>\r\n\r\n\t\t");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp?callingFieldReturn=", out, false);
      out.write("\r\n\r\n");

} else {

      out.write("\r\n\t\t");
      out.write("<FORM METHOD=\"POST\" NAME=\"changeForm\" onSubmit=\"return postProcess();\">\r\n\t\t  ");
      out.write("<TABLE>\r\n\t\t    ");
      out.write("<TR>\r\n\t\t      ");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>UserId: ");
      out.write("</B>");
      out.write("</TD>\r\n\t\t      ");
      out.write("<TD ALIGN=\"left\">\r\n");
 if (isOnTaurus) {
      out.write("      \r\n\t\t\t\t\t\t\t");
      out.write("<SELECT NAME=\"username\">\r\n");

				// The user list comes from the same realm used for the change. The stashed
				// username is read, and so removed, once before the loop, and the option it
				// matches is marked SELECTED.
				NmxRealm realm = (NmxRealm) ServletApp.getServer(request.getContextPath()).getRealm("nmx");
				String[] users = realm.getUserNames();
				String currentUser = (String)getSessionAttribute(session, "username");
				for (int i = 0; i < users.length; i++) {
      out.write("\r\n\t\t      \t\t\t\t");
      out.write("<OPTION\r\n");
 // When nothing was stashed, currentUser is an empty string, so no option is selected and the
 // browser shows the first one.
 if (users[i].equals(currentUser)) { 
      out.write("\r\n\t\t        \t\t\t\tSELECTED\r\n");
 } 
      out.write("\r\n      \t\t\t\t\t\tVALUE=\"");
      out.print( escapeHtml(users[i]));
      out.write("\">");
      out.print( escapeHtml(users[i]));
      out.write("\r\n");

				}
      out.write("\r\n\t\t\t\t\t\t\t");
      out.write("</SELECT>\r\n");
 } else { 
      out.write("\r\n\t\t      \t\t");
      out.write("<INPUT TYPE=\"text\" NAME=\"username\" SIZE=\"8\"\r\n\t\t      \t\t\t\t\t VALUE= \"");
      out.print( escapeHtml(getSessionAttribute(session, "username")));
      out.write("\">\r\n");
 } 
      out.write("\r\n\t\t    \t");
      out.write("</TD>");
      out.write("</TR>\r\n\t\t    ");
      out.write("<TR>\r\n\t\t      ");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Current Password: ");
      out.write("</B>");
      out.write("</TD>\r\n\t\t      ");
      out.write("<TD>\r\n");
 if (isOnTaurus) {
      out.write("      \r\n\t\t      \t\t");
      // On this browser the field is read-only, so it can be filled only through the keys page,
      // which returns its value through the session.
      out.write("<INPUT TYPE=\"password\" NAME=\"currentPassword\" ID=\"currentPassword\" SIZE=\"8\"\r\n\t\t      \t\t\t\t \t READONLY VALUE= \"");
      out.print( escapeHtml(getSessionAttribute(session, "currentPassword")));
      out.write("\">\r\n      \t\t\t\t&nbsp;");
      out.write("<a href='javascript:openPasswordKeysPage(\"currentPassword\");'>Keys");
      out.write("</a>\r\n");
 } else { 
      out.write("\r\n\t\t      \t\t");
      out.write("<INPUT TYPE=\"password\" NAME=\"currentPassword\" ID=\"currentPassword\"\r\n\t\t      \t\t\t\t \t SIZE=\"8\" VALUE= \"");
      out.print( escapeHtml(getSessionAttribute(session, "currentPassword")));
      out.write("\">\r\n");
 } 
      out.write("\r\n\t\t    \t");
      out.write("</TD>");
      out.write("</TR>\r\n  \t\t\t");
      out.write("<TR>");
      // These three rows form a spacer, a coloured line and another spacer between the
      // current-password and new-password sections.
      out.write("<TD colspan=\"2\" width=\"100%\" height=\"1px\">");
      out.write("</TD>");
      out.write("</TR>\r\n  \t\t\t");
      out.write("<TR>");
      out.write("<TD colspan=\"2\" width=\"100%\" height=\"1px\" style=\"background: #669966;\">");
      out.write("</TD>");
      out.write("</TR>\r\n  \t\t\t");
      out.write("<TR>");
      out.write("<TD colspan=\"2\" width=\"100%\" height=\"1px\">");
      out.write("</TD>");
      out.write("</TR>\r\n\t\t    ");
      out.write("<TR>\r\n\t\t      ");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>New Password: ");
      out.write("</B>");
      out.write("</TD>\r\n\t\t      ");
      out.write("<TD>\r\n");
 if (isOnTaurus) {
      out.write("      \r\n\t\t      \t\t");
      out.write("<INPUT TYPE=\"password\" NAME=\"newPassword\" ID=\"newPassword\" SIZE=\"8\"\r\n\t\t      \t\t\t\t\t READONLY VALUE= \"");
      out.print( escapeHtml(getSessionAttribute(session, "newPassword")));
      out.write("\">\r\n      \t\t\t\t&nbsp;");
      out.write("<a href='javascript:openPasswordKeysPage(\"newPassword\");'>Keys");
      out.write("</a>\r\n");
 } else { 
      out.write("\r\n\t\t      \t\t");
      out.write("<INPUT TYPE=\"password\" NAME=\"newPassword\" ID=\"newPassword\" SIZE=\"8\"\r\n\t\t      \t\t\t\t\t VALUE= \"");
      out.print( escapeHtml(getSessionAttribute(session, "newPassword")));
      out.write("\">\r\n");
 } 
      out.write("\r\n\t\t    \t");
      out.write("</TD>");
      out.write("</TR>\r\n\t\t    ");
      out.write("<TR>\r\n\t\t      ");
      out.write("<TD ALIGN=\"right\" NOWRAP >");
      out.write("<B>Verify New Password: ");
      out.write("</B>");
      out.write("</TD>\r\n\t\t      ");
      out.write("<TD>\r\n");
 if (isOnTaurus) {
      out.write("      \r\n\t\t      \t\t");
      out.write("<INPUT TYPE=\"password\" NAME=\"newPassword2\" ID=\"newPassword2\" SIZE=\"8\"\r\n\t\t      \t\t\t\t\t READONLY VALUE= \"");
      out.print( escapeHtml(getSessionAttribute(session, "newPassword2")));
      out.write("\">\r\n      \t\t\t\t&nbsp;");
      out.write("<a href='javascript:openPasswordKeysPage(\"newPassword2\");'>Keys");
      out.write("</a>\r\n");
 } else { 
      out.write("\r\n\t\t      \t\t");
      out.write("<INPUT TYPE=\"password\" NAME=\"newPassword2\" ID=\"newPassword2\" SIZE=\"8\"\r\n\t\t      \t\t\t\t\t VALUE= \"");
      out.print( escapeHtml(getSessionAttribute(session, "newPassword2")));
      out.write("\">\r\n");
 } 
      out.write("\r\n\t\t    \t");
      out.write("</TD>");
      out.write("</TR>\r\n  \t\t\t");
      out.write("<TR>");
      out.write("<TD colspan=\"2\" width=\"100%\" height=\"1px\">");
      out.write("</TD>");
      out.write("</TR>\r\n\t\t    ");
      out.write("<TR>\r\n\t\t      ");
      out.write("<TD COLSPAN=\"2\" ALIGN=\"center\">\r\n\t\t      \t");
      out.write("<INPUT TYPE=\"submit\" CLASS=\"NMXBUTTON\" VALUE=\"Save\">\r\n\t\t      \t");
      // Cancel navigates to the login page without submitting, so nothing is stashed or changed.
      out.write("<INPUT TYPE=\"button\" CLASS=\"NMXBUTTON\" VALUE=\"Cancel\"\r\n\t\t      \t\t\t\t onClick=\"location = '/pages/util/login.jsp';\">&nbsp;&nbsp;&nbsp;\r\n\t\t      \t");
      out.write("<INPUT TYPE=\"reset\" CLASS=\"NMXBUTTON\">");
      out.write("</TD>\r\n\t\t    ");
      out.write("</TR>\r\n\t\t  ");
      out.write("</TABLE>\r\n\t\t  ");
      // The hash fields start empty and are filled by postProcess just before submission.
      out.write("<INPUT TYPE=\"hidden\" NAME=\"currentMd5Password\">\r\n\t\t  ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"newMd5Password\">\r\n\t\t\t");
      out.write("\r\n\t\t  ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"keysRequest\" VALUE=\"false\">\r\n\t\t  ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"callingField\">\r\n\t\t  ");
      // callingPage carries this page's own URI, presumably so the keys page can come back here.
      out.write("<INPUT TYPE=\"hidden\" NAME=\"callingPage\" VALUE='");
      out.print( escapeHtml(request.getRequestURI()));
      out.write("'>\r\n\t\t  ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"defaultText\">\r\n\t\t");
      out.write("</FORM>\r\n\r\n\t\t");
      out.write("<SCRIPT LANGUAGE=\"JavaScript\" src='/scripts/md5.js'>");
      out.write("</SCRIPT>\r\n\t\t\r\n\t\t");
      out.write("<SCRIPT LANGUAGE=\"JavaScript\">\r\n\t\t  ");
      // The checks run in order and stop at the first failure. For example, an empty username
      // reports only the UserId message, even if the passwords also disagree.
      out.write("\r\n\t\t\tfunction postProcess()\r\n\t\t\t{\r\n\t\t\t\tif (document.changeForm.username.value.length == 0)\r\n\t\t\t\t{\r\n\t\t\t\t\tdisplayMessage(\"UserId is a required field.\");\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t\t\tif (document.changeForm.currentPassword.value.length == 0)\r\n\t\t\t\t{\r\n\t\t\t\t\tdisplayMessage(\"Current Password is a required field.\");\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t\t\tif (document.changeForm.newPassword.value.length ");
      // The length test counts characters of the plain new password. Hashing then replaces the
      // plain values, and all three visible password fields are cleared before the browser sends
      // the form.
      out.write("< 4)\r\n\t\t\t\t{\r\n\t\t\t\t\tdisplayMessage(\"The password must be at least 4 characters long.\");\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t\t\tif (document.changeForm.newPassword.value != document.changeForm.newPassword2.value)\r\n\t\t\t\t{\r\n\t\t\t\t\tdisplayMessage(\"The two new passwords do not agree.\");\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t\t\t\r\n\t\t\t  displayMessage(\"Changing password...\");\r\n\t\t  \tdocument.changeForm.currentMd5Password.value = \r\n\t\t\t\t\thex_md5(document.changeForm.currentPassword.value);\r\n\t\t\t\tdocument.changeForm.currentPassword.value = \"\";\r\n\t\t  \tdocument.changeForm.newMd5Password.value = \r\n\t\t\t\t\thex_md5(document.changeForm.newPassword.value);\r\n\t\t\t\tdocument.changeForm.newPassword.value = \"\";\r\n\t\t\t\tdocument.changeForm.newPassword2.value = \"\";\r\n\t\t\t\treturn true;\r\n\t\t\t}\r\n\t\t\r\n\t\t  ");
      out.write("\r\n\t\t  function displayMessage(msg) {\r\n\t\t    document.getElementById('message').innerHTML = msg;\r\n\t\t  }\r\n\r\n\t\t  ");
      // Calling submit() from script does not fire onSubmit, so postProcess is skipped, and the
      // plain field values reach the server, where the keysRequest branch stashes them.
      out.write("\r\n\t\t\tfunction openPasswordKeysPage(fieldName)\r\n\t\t\t{\r\n\t\t\t\tdocument.changeForm.action = ''; //Removes the onSubmit()\r\n\t\t\t\tdocument.changeForm.keysRequest.value='true';\r\n\t\t\t\tdocument.changeForm.callingField.value = fieldName;\r\n\t\t\t\tdocument.changeForm.defaultText.value = document.getElementById(fieldName).value;\r\n\t\t\t\tdocument.changeForm.submit();\r\n\t\t\t}\r\n\r\n\t\t\tdocument.changeForm.username.focus(); \r\n\t\t");
      out.write("</SCRIPT>\r\n\r\n\t\t");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
}
      out.write("\r\n\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // The page context is released in every case, including after the forward's early return,
      // because finally still runs.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
