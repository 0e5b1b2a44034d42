package pages.taurus.util;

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

/**
 * Closes what the header panel opened. When the keys page has just returned text for a field of
 * this page, a script puts that text into the field. The field comes from the
 * "callingFieldReturn" parameter or, without that parameter, from the session, where keys.jsp
 * left it together with the text; an empty parameter returns nothing.
 */
public class footerPanel_jsp extends HttpJspBase {

  /** Session attribute: the id of the field that the keys page returns text to. */
  public static final String CALLING_FIELD_RETURN = "callingFieldReturn";

  /** Session attribute: the text that the keys page returns. */
  public static final String CALLING_FIELD_TEXT = "callingFieldText";

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside a double quoted JavaScript string in an HTML page.
  private static String escapeJavaScript(Object value) {
    String text = String.valueOf(value);
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"' || c == '\\' || c == '\'' || c == '<' || c == '>' || c == '&' || c < ' ') {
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

	String callingField = request.getParameter(CALLING_FIELD_RETURN);
	String callingText = null;
	if (callingField == null) {
	  callingField = (String) session.getAttribute(CALLING_FIELD_RETURN);
	}
	if (callingField != null && callingField.length() > 0) {
	  callingText = (String) session.getAttribute(CALLING_FIELD_TEXT);
	  // Returned once only.
	  session.removeAttribute(CALLING_FIELD_RETURN);
	  session.removeAttribute(CALLING_FIELD_TEXT);
	}

      out.write("    </TD></TR>\r\n  </TABLE>\r\n\r\n");
      out.write("    </TD></TR>\r\n  </TABLE>\r\n");

	if (callingField != null && callingField.length() > 0 && callingText != null) {

      out.write("<SCRIPT type=\"text/javascript\" language=\"JavaScript\">\r\n");
      out.write("  var returnField = document.getElementById(\"");
      out.print(escapeJavaScript(callingField));
      out.write("\");\r\n  if (returnField != null) {\r\n    returnField.value = \"");
      out.print(escapeJavaScript(callingText));
      out.write("\";\r\n  }\r\n");
      out.write("</SCRIPT>\r\n");

	}

      out.write("</BODY>\r\n");
      out.write("</HTML>\r\n");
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
