/*
 * Renders the login form that posts to j_security_check. The form changes with two checks: whether
 * the request comes from a Taurus browser used by a local user, and the security service's local
 * authentication mode. A keysRequest=true post stores the submitted user name in the session and
 * forwards to the keys page. When the form is shown again, that name is read back once and removed
 * through getSessionAttribute. Before submit, the client script puts hex_md5(hex_md5(password) +
 * sharedKey) into j_password and blanks the visible password field. In quick or automatic mode the
 * script fills in the configured login account; automatic mode submits it at once.
 */
package ca.syberia.pages.util;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.web.BrowserUtilities;
import ca.syberia.web.JettyServletApp;
import ca.syberia.web.security.MasterKeyHolder;
import ca.syberia.web.security.NmxRealm;
import ca.syberia.web.security.SecurityService;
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

/**
 * Both private helpers serve _jspService only; they keep no state of their own.
 */
public final class login_jsp extends HttpJspBase implements JspSourceDependent {

  //-----------------------------------------------------------
  // Helper method to get a value out of the session if it is
  // present.  Also makes sure the session value is removed.
  //-----------------------------------------------------------
      private Object getSessionAttribute(HttpSession session, String attributeName)
      {
        // Read-then-remove makes the value one-shot; a second call for the same name returns "".
        Object attributeValue = session.getAttribute(attributeName);
        if(attributeValue != null)
        {
          session.removeAttribute(attributeName);
          return attributeValue;
        }
        else
          return "";
      }

  //-----------------------------------------------------------
  // Escapes a value so it can be placed inside an HTML attribute.
  //-----------------------------------------------------------
      private String escapeHtml(Object value)
      {
        // Example: a value of x"y becomes x&quot;y, so it cannot end the double-quoted value
        // attribute early.
        String text = String.valueOf(value);
        StringBuffer escaped = new StringBuffer(text.length());
        for(int i = 0; i < text.length(); i++)
        {
          char c = text.charAt(i);
          switch(c)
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

  private static List _jspx_dependants;
  public Object getDependants() {
    return _jspx_dependants;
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


      out.write("\r\n\r\n\r\n");
      out.write("\r\n\r\n  ");
      out.write((char)13);
      out.write((char)10);

      // equalsIgnoreCase on a missing parameter returns false, so an ordinary GET falls through to
      // the normal form.
      if("TRUE".equalsIgnoreCase(request.getParameter("keysRequest")))
      {
        // Only a submitted user name is stored; the keys round trip then brings it back to
        // preselect or prefill the user field.
        if(request.getParameter("j_username") != null)
          session.setAttribute("username", request.getParameter("j_username"));
        out.write("\r\n    ");
        // The return stops this page after the forward, so none of the login markup below is
        // written.
        _jspx_page_context.forward(response.encodeURL("/pages/taurus/keys.jsp"));
        return;
      }


      SecurityService securityService = ApolloServiceLocator.getServiceLocator().getSecurityService();
      boolean isAutomatic = false;
      // Both conditions must hold; a Taurus browser used by a non-local user gets the plain
      // text-field form.
      boolean isOnTaurus = BrowserUtilities.isTaurusBrowser(request) && SecurityUtils.isUserLocal(request);
      boolean isQuickLogin = false;
      // With no security service both flags stay false. Because of the else-if, quick and
      // automatic mode are never both set.
      if(isOnTaurus && securityService != null)
      {
        if(SecurityService.LOCAL_AUTH_MODE_QUICK.equals(securityService.getLocalAuthenticationMode()))
          isQuickLogin = true;
        else if(SecurityService.LOCAL_AUTH_MODE_AUTOMATIC.equals(securityService.getLocalAuthenticationMode()))
          isAutomatic = true;
      }


      out.write("\r\n\r\n");
      // The path has no '?', so the ternary picks '?' and pageTitle becomes the first query
      // parameter of the header include.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp" + ("/pages/taurus/util/headerPanel.jsp".indexOf('?')>0? '&': '?') + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("pageTitle", request.getCharacterEncoding())+ "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("Log In", request.getCharacterEncoding()), out, false);
      out.write("\r\n\r\n<FORM method=\"POST\" name=\"loginForm\"\r\n      action='");
      // encodeURL may add the session id to the action when cookies are not in use.
      out.print(response.encodeURL("j_security_check"));
      out.write("'\r\n      onsubmit=\"calculateMd5Password();\" >\r\n");

      if(isAutomatic)
      {

      // Automatic mode shows only a wait message and a hidden j_username; the quickLogin script
      // below fills it and submits.
      out.write("\r\n  <BR><BR>\r\n  <CENTER><B>Logging in, please wait...</B></CENTER>;\r\n  <INPUT type=\"hidden\" name=\"j_username\">\r\n");

      }
      else
      {

      out.write("\r\n\r\n  <TABLE>\r\n    <TR>\r\n      <TH align=\"right\">User ID:</TH>\r\n      <TD>\r\n");

          if(isOnTaurus)
          {

      out.write("\r\n          <SELECT id=\"j_username_select\" name=\"j_username\">\r\n\r\n");

              // get the realm and username drop down list.
              JettyServletApp app = (JettyServletApp)(ApolloServiceLocator.getServiceLocator().getServletApp());
              // The realm is looked up by this request's context path and the name "nmx"; the
              // casts fail at runtime if the objects are of other types.
              NmxRealm realm = (NmxRealm) app.getServer(request.getContextPath()).getRealm("nmx");
              String users[] = realm.getUserNames();

              // Read once, before the loop, because the helper removes the attribute; a call
              // inside the loop would match only on the first option.
              String sessionUsername = (String)getSessionAttribute(session, "username");

              for(int i = 0; i < users.length; i++)
              {

      out.write("\r\n              <OPTION\r\n");

                // When no name was stored, sessionUsername is "", so no option is marked selected
                // and the browser shows the first one.
                if(users[i].equals(sessionUsername))
                {

      out.write("\r\n                selected\r\n");

                }

      out.write("\r\n              value=\"");
      out.print(users[i]);
      out.write('"');
      out.write('>');
      out.print(users[i]);
      out.write((char)13);
      out.write((char)10);

              }

      out.write("\r\n          </SELECT>\r\n");

          } // is on Taurus
          else // not on Taurus
          {

      out.write("\r\n          <INPUT id=\"j_username_text\" type=\"text\" name=\"j_username\" size=\"8\"\r\n                 value= \"");
      // Prefills the text field with a name stored before the keys round trip, or leaves it empty.
      out.print(escapeHtml(getSessionAttribute(session, "username")));
      out.write("\">\r\n");

          }

      out.write("\r\n      </TD></TR>\r\n    <TR>\r\n      <TH align=\"right\">Password:</TH>\r\n      <TD>\r\n");

          if(isOnTaurus)
          { // on Taurus

      // The field is read-only on Taurus; the Keys link runs openPasswordKeysPage, which posts
      // back with keysRequest set.
      out.write("\r\n          <INPUT type=\"password\" name=\"password\" id=\"password\" size=\"8\" readonly>\r\n          &nbsp;<a href='javascript:openPasswordKeysPage();'>Keys</a>\r\n");

          }
          else // not on Taurus
          {

      out.write("\r\n          <INPUT type=\"password\" name=\"password\" id=\"password\" size=\"8\">\r\n");

          } // End not on Taurus

      out.write("\r\n      </TD></TR>\r\n");

      if(isQuickLogin)
      {

      out.write("\r\n      <TR>\r\n        <TD colspan=\"3\" align=\"center\">\r\n          <INPUT type=\"button\" class=\"NMXBUTTON\" name=\"quickLoginButton\" onclick=\"quickLogin()\"\r\n                 value=\"Log In as ");
      // The button label names the account that quickLogin will submit.
      out.print(securityService.getLoginAccount());
      out.write("\">\r\n        </TD></TR>\r\n");

      }  // End isQuickLogin

      out.write("\r\n    <TR>\r\n      <TD colspan=\"3\" align=\"center\">\r\n        <INPUT id=\"login\" type=\"button\" class=\"NMXBUTTON\" value=\"Log In\" onClick=\"UTILS.submitForm(document.loginForm);\">&nbsp;\r\n        <INPUT id=\"reset\" type=\"reset\" class=\"NMXBUTTON\"></TD>\r\n    </TR>\r\n  </TABLE>\r\n\r\n");

          // Checks only the browser, not local use, so a Taurus browser for a remote user also
          // gets the absolute link.
          if (BrowserUtilities.isTaurusBrowser(request))
          {

      out.write("\r\n  <A href=\"javascript:gotoPage('/pages/util/changePassword.jsp')\">Change Password</A>\r\n");

          }
          else
          {

      out.write("\r\n  <A href=\"javascript:gotoPage('changePassword.jsp')\">Change Password</A>\r\n");
 // 'changePassword.jsp' is relative
          }
      out.write("\r\n  ");
      // keysRequest defaults to false so a normal submit does not trigger the forward at the top
      // of this page; openPasswordKeysPage sets it and defaultText.
      out.write("\r\n  <INPUT type=\"hidden\" name=\"keysRequest\" value=\"false\">\r\n  <INPUT type=\"hidden\" name=\"callingField\" value=\"password\">\r\n  <INPUT type=\"hidden\" name=\"callingPage\" value='");
      out.print(escapeHtml(request.getRequestURI()));
      out.write("'>\r\n  <INPUT type=\"hidden\" name=\"defaultText\">\r\n");

      }

      // Left empty in the markup; calculateMd5Password or quickLogin fills it before the post.
      out.write("\r\n\r\n  <INPUT type=\"hidden\" name=\"j_password\">\r\n</FORM>\r\n\r\n<SCRIPT language=\"JavaScript\" src='/scripts/md5.js'></SCRIPT>\r\n\r\n<SCRIPT language=\"JavaScript\">\r\n  ");
      out.write("\r\n  function calculateMd5Password()\r\n  {\r\n    document.loginForm.j_password.value =\r\n      hex_md5(hex_md5(document.loginForm.password.value) + \"");
      // The session's shared key is placed into the script as a string literal, so the hash
      // depends on the session the page was served in.
      out.print(MasterKeyHolder.getSharedKeyHelper(session));
      out.write("\");\r\n    document.loginForm.password.value = \"\";\r\n  }\r\n\r\n  ");
      // Setting keysRequest and posting to this page sends the request down the forward branch at
      // the top of _jspService.
      out.write("\r\n  function openPasswordKeysPage()\r\n  {\r\n    document.loginForm.action = ''; //Posts it back to this page and removes the onSubmit()\r\n    document.loginForm.keysRequest.value='true';\r\n    document.loginForm.defaultText.value = document.getElementById('password').value;\r\n    //document.loginForm.submit();\r\n    UTILS.submitForm(document.loginForm);\r\n  }\r\n\r\n");

      // Focus goes to the user field only when a person types the credentials.
      if(!isQuickLogin && !isAutomatic)
      {

      out.write("\r\n    document.loginForm.j_username.focus();\r\n");

      }
      else
      {

      out.write("\r\n    ");
      // Sends a fixed literal instead of a hash in j_password for the configured login account.
      out.write("\r\n    function quickLogin()\r\n    {\r\n      document.loginForm.j_username.value = \"");
      out.print(securityService.getLoginAccount());
      out.write("\";\r\n      document.loginForm.j_password.value = \"dummy\";\r\n      //document.loginForm.submit();\r\n      UTILS.submitForm(document.loginForm);\r\n    }\r\n");
   // Automatic mode calls quickLogin as the script loads; quick mode only focuses the button
   // rendered for that mode.
   if(isAutomatic)
        {
      out.write("\r\n      quickLogin();\r\n");

        }
        else
        {
      out.write("\r\n      document.loginForm.quickLoginButton.focus();\r\n");

        }

      }

      out.write("\r\n</SCRIPT>\r\n\r\n");
      // The footer is included after the script, closing the page started by the header include.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write((char)13);
      out.write((char)10);
    } catch (Throwable t) {
      // Same error handling as the other pages: a skip ends quietly; other errors clear the buffer
      // and go to the page context.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // The page context is released on every path, including the early return after the forward.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
