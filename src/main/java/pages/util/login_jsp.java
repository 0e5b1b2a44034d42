/*
 * Renders a login form that posts to j_security_check, with fields chosen by whether the request
 * comes from a local Taurus browser and by the configured local authentication mode. A POST
 * flagged with keysRequest takes a separate path: it stores the posted user id in the session and
 * forwards to the keys page. Every other request makes or reuses a per-session timeKey. It embeds
 * that key in script that sends hex_md5(hex_md5(password) + timeKey) as j_password. Session
 * attributes "username" and "timeKey" carry state between requests, and "username" is consumed
 * when it is read.
 */
package pages.util;

import ca.syberia.apollo.configuration.SecurityResourceOwner;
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

public class login_jsp extends HttpJspBase {


  /**
   * A missing attribute yields the empty string rather than null, so callers can print it or call
   * equals against it without a null check.
   */
  private Object getSessionAttribute(HttpSession session, String attributeName) {
    Object attributeValue = session.getAttribute(attributeName);
    if (attributeValue != null) {
      // Remove the attribute so it isn't displayed next time someone is on this page.
      session.removeAttribute(attributeName);
      return attributeValue;
    } else {
      return "";
    }
  }

  // Escapes text for use inside HTML attribute values.
  private static String escapeHtml(Object value) {
    // Characters are copied one at a time, with the five markup characters replaced, so a"b
    // becomes a&quot;b and cannot close the quoted attribute it is printed into.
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

  
  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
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
      // The content type is set before the page context and its writer are obtained, so the
      // charset applies to everything written.
      response.setContentType("text/html;charset=ISO-8859-1");
      // The arguments give no error page URL, join the session, use an 8192-byte output buffer and
      // autoflush when it fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n\r\n");
      out.write("\r\n\r\n\t");
      out.write("\r\n");

	// A POST to this page with keysRequest set comes from the "Keys" link:
	// keep the chosen user id in the session and show the keys page.

    if ("POST".equalsIgnoreCase(request.getMethod()) && "TRUE".equalsIgnoreCase(request.getParameter("keysRequest")))
    {
      	// When j_username is absent, any username already in the session is left as it was.
      	if (request.getParameter("j_username") != null)
      	{
  			session.setAttribute("username", request.getParameter("j_username"));
  		}

	
      out.write("\r\n\t\t");
// The return stops the rest of this page from rendering after control passes to the keys page.
pageContext.forward(response.encodeURL("/pages/taurus/keys.jsp")); 
	return;
    }

    // Look for quick login and automatic mode; they only apply when the request
    // comes from a local Taurus browser.

    SecurityResourceOwner securityConfig = SecurityResourceOwner.instance();
    boolean automaticLogin = false;

    // Both checks must hold; a Taurus browser on a remote machine gets the ordinary typed form.
    boolean isOnTaurus =
      (TaurusServletUtilities.isTaurusBrowser(request) && SecurityUtils.isUserLocal(request));

    boolean quickLogin = false;
    // Without a configuration instance both flags stay false, and the full form is shown.
    if (isOnTaurus && securityConfig != null)
    {
      // The mode is compared exactly, so any other value, or null, leaves both quickLogin and
      // automaticLogin false.
      if ("Quick Login".equals(securityConfig.getLocalAuthenticationMode()))
      {
        quickLogin = true;
      }
      else if ("Automatic".equals(securityConfig.getLocalAuthenticationMode()))
      {
        automaticLogin = true;
      }
    }


	// Time based digest: the server generates a time key once per session and
	// stores it there. The browser sends md5(md5(password) + timeKey) instead
	// of the plain password.

	String timeKey = (String)session.getAttribute("timeKey");
	// The key is created only on the first request of a session. For example, session id ABC at
	// 1000 ms hashes "ABC1000", and reloads in the same session embed that same key.
	if (timeKey == null)
    {
      timeKey = SecurityUtils.md5encode(new StringBuffer()
        .append(session.getId())
        .append(System.currentTimeMillis())
        .toString()
      );
	  session.setAttribute("timeKey", timeKey);
	}

	
      out.write("\r\n\r\n");
      // The header is included with its title passed as a request parameter, and false means the
      // buffer is not flushed first.
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Log+In", out, false);
      out.write("\r\n\r\n");
      out.write("<FORM METHOD=\"POST\" NAME=\"loginForm\"\r\n      ACTION='");
      // encodeURL keeps the session id in the action when cookies are not in use.
      out.print(response.encodeURL("j_security_check"));
      out.write("'\r\n      onSubmit=\"calculateMd5Password();\" >\r\n");
 // Automatic mode shows no visible fields, only a hidden j_username that the quickLogin script
 // fills and submits.
 if (automaticLogin) { 
      out.write("\r\n\t");
      out.write("<BR>");
      out.write("<BR>\r\n\t");
      out.write("<CENTER>");
      out.write("<B>Logging in, please wait...");
      out.write("</B>");
      out.write("</CENTER>;\r\n  ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"j_username\">\r\n");
 } else { 
      out.write("\r\n      \r\n  ");
      out.write("<TABLE>\r\n    ");
      out.write("<TR>\r\n      ");
      out.write("<TH ALIGN=\"right\">UserId:");
      out.write("</TH>\r\n      ");
      out.write("<TD>\r\n");
  if(isOnTaurus){
      out.write("      \r\n\t\t\t\t\t");
      out.write("<SELECT NAME=\"j_username\">\r\n");
      				// User ids come from the realm named "nmx" on the server for this context
      				// path.
      				NmxRealm realm = (NmxRealm) ServletApp.getServer(request.getContextPath()).getRealm("nmx");
      				String[] users = realm.getUserNames();

					// This is read once before the loop because the call removes the attribute;
					// reading it per option would match only on the first pass.
					String currentUser = (String)getSessionAttribute(session, "username");
					for (int i = 0; i < users.length; i++) {
      				
      out.write("\r\n      \t\t\t\t");
      out.write("<OPTION\r\n");
      					// With no stored user the comparison is against "", so no option is
      					// preselected.
      					if (users[i].equals(currentUser)) {
      				
      out.write("\r\n        \t\t\t\tSELECTED\r\n");
      					}
      				
      out.write("\r\n      \t\t\t\tVALUE=\"");
      out.print(users[i]);
      out.write("\">");
      out.print(users[i]);
      out.write("\r\n");
      				} // for
      				
      out.write("\r\n\t\t\t\t\t");
      out.write("</SELECT>\r\n");
  } else { 
      out.write("\r\n      \t\t");
      out.write("<INPUT TYPE=\"text\" NAME=\"j_username\" SIZE=\"8\"\r\n      \t\t\t\t\t VALUE= \"");
      // The stored id is escaped before it is placed inside the quoted VALUE attribute.
      out.print(escapeHtml(getSessionAttribute(session, "username")));
      out.write("\">\r\n");
 } 
      out.write("\r\n    \t");
      out.write("</TD>");
      out.write("</TR>\r\n    ");
      out.write("<TR>\r\n      ");
      out.write("<TH ALIGN=\"right\">Password:");
      out.write("</TH>\r\n      ");
      out.write("<TD>\r\n");
 if(isOnTaurus){ 
      out.write("      \r\n      \t\t");
      // The read-only field cannot be typed into. The Keys link beside it posts back here with
      // keysRequest set to true, which reaches the forward branch above.
      out.write("<INPUT TYPE=\"password\" NAME=\"password\" ID=\"password\" SIZE=\"8\" READONLY >\r\n      \t\t&nbsp;");
      out.write("<a href='javascript:openPasswordKeysPage();'>Keys");
      out.write("</a>\r\n");
  } else { // ! isOnTaurus       		
      out.write("\r\n      \t\t");
      out.write("<INPUT TYPE=\"password\" NAME=\"password\" ID=\"password\" SIZE=\"8\">");
      out.write("</TD>\r\n");
 } 
      out.write("\r\n    \t");
      out.write("</TD>");
      out.write("</TR>\r\n");
 // The quick login button is labelled with the configured login account, and its onClick runs the
 // quickLogin script written further down.
 if (quickLogin) { 
      out.write("\r\n\t    ");
      out.write("<TR>\r\n\t      ");
      out.write("<TD COLSPAN=\"3\" ALIGN=\"center\">\r\n\t\t      ");
      out.write("<INPUT TYPE=\"button\" CLASS=\"NMXBUTTON\" NAME=\"quickLoginButton\" onClick=\"quickLogin()\"\r\n\t\t      \t\t\t VALUE=\"Log In as ");
      out.print(securityConfig.getLoginAccount());
      out.write("\">\r\n\t\t    ");
      out.write("</TD>");
      out.write("</TR>\r\n");
 } 
      out.write("\r\n    ");
      out.write("<TR>\r\n      ");
      out.write("<TD COLSPAN=\"3\" ALIGN=\"center\">\r\n      \t");
      out.write("<INPUT TYPE=\"submit\" CLASS=\"NMXBUTTON\" VALUE=\"Log In\">&nbsp;\r\n      \t");
      out.write("<INPUT TYPE=\"reset\" CLASS=\"NMXBUTTON\">");
      out.write("</TD>\r\n    ");
      out.write("</TR>\r\n  ");
      out.write("</TABLE>\r\n\r\n\t");
      out.write("<A HREF=\"changePassword.jsp\">Change Password");
      out.write("</A>\r\n\r\n\t");
      out.write("\r\n  ");
      // These hidden fields ride along in the Keys post. The script sets keysRequest to true and
      // copies the password field into defaultText.
      out.write("<INPUT TYPE=\"hidden\" NAME=\"keysRequest\" VALUE=\"false\">\r\n  ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"callingField\" VALUE=\"password\">\r\n  ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"callingPage\" VALUE='");
      out.print(escapeHtml(request.getRequestURI()));
      out.write("'>\r\n  ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"defaultText\">\r\n");
 }
      out.write("\r\n\r\n  ");
      // j_password sits outside the mode branches so it exists in every mode; both the digest and
      // quickLogin write into it.
      out.write("<INPUT TYPE=\"hidden\" NAME=\"j_password\">\r\n");
      out.write("</FORM>\r\n\r\n");
      out.write("<SCRIPT LANGUAGE=\"JavaScript\" SRC='/scripts/md5.js'>");
      out.write("</SCRIPT>\r\n\r\n");
      out.write("<SCRIPT LANGUAGE=\"JavaScript\">\r\n  ");
      // With timeKey K and password p, the browser sends hex_md5(hex_md5(p) + K) and then blanks
      // the password field, so the typed text itself is not posted.
      out.write("\r\n\tfunction calculateMd5Password()\r\n\t{\r\n  \tdocument.loginForm.j_password.value = \r\n  \t\thex_md5(hex_md5(document.loginForm.password.value) + \"");
      out.print(timeKey);
      out.write("\");\r\n  \tdocument.loginForm.password.value = \"\";\r\n\t}\r\n\t\r\n  ");
      // Calling form.submit() from script does not fire onSubmit, so the Keys post skips the
      // digest.
      out.write("\r\n\tfunction openPasswordKeysPage()\r\n\t{\r\n\t\tdocument.loginForm.action = ''; //Posts it back to this page and removes the onSubmit()\r\n\t\tdocument.loginForm.keysRequest.value='true';\r\n\t\tdocument.loginForm.defaultText.value = document.getElementById('password').value;\r\n\t\tdocument.loginForm.submit();\r\n\t}\r\n\r\n");
 // In automatic mode quickLogin runs as soon as the script loads; in quick mode it only focuses
 // the button.
 if (quickLogin || automaticLogin) { 
      out.write("      \r\n\t  ");
      out.write("\r\n\t\tfunction quickLogin()\r\n\t\t{\r\n\t  \tdocument.loginForm.j_username.value = \"");
      out.print(securityConfig.getLoginAccount());
      out.write("\";\r\n\t  \tdocument.loginForm.j_password.value = \"dummy\";\r\n\t  \tdocument.loginForm.submit();\r\n\t\t}\r\n");
 if (automaticLogin) { 
      out.write("\r\n\t\t\tquickLogin();\r\n");
 } else { 
      out.write("\r\n\t\t\tdocument.loginForm.quickLoginButton.focus(); \r\n");
 }
 } else { 
      out.write("\r\n\t\tdocument.loginForm.j_username.focus(); \r\n");
 }
      out.write("\r\n");
      out.write("</SCRIPT>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      // Buffered output from the failed render is discarded before the page context handles the
      // exception.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // The page context is released whether rendering succeeded, forwarded or failed.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
