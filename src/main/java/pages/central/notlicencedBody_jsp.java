/*
 * Writes a short notice that the licence does not allow a feature. The feature name comes from the
 * "feature" request parameter. The notice also shows the installed licence's product name and
 * serial number, or says that none is installed. Both the parameter and the licence values are
 * HTML-escaped before output. The notice is a body fragment with no header or footer of its own.
 */
package pages.central;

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

/**
 * Says that the licence of this Central does not allow the feature named by the "feature"
 * parameter, and which licence (if any) is installed.
 */
public class notlicencedBody_jsp extends HttpJspBase {

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content and attribute values.
  private static String escapeHtml(Object value) {
    // A null value becomes the text "null". Each of the five characters &, <, >, " and ' is
    // replaced by its entity, so text can go in content or in quoted attributes.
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
      // No error page is set, so handlePageException passes failures on rather than forwarding
      // them.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

	// The parameter may come from the including page's path, for example feature=Discovery.
	String feature = request.getParameter("feature");
	Licence licence = MissionControl.instance().getLicence();

      out.write("<H1>Not Licenced</H1>\r\n<P ID=\"notLicenced\">Your licence does not allow ");
	// A missing or empty name falls back to "this feature". With feature=Discovery the line reads
	// "Your licence does not allow Discovery."
	if (feature == null || feature.length() == 0) {
      out.write("this feature");
	} else {
      // Escaped because the value comes straight from the request.
      out.print(escapeHtml(feature));
	}
      out.write(".</P>\r\n<P>");
	// A licence with a null product name is reported the same way as no licence at all.
	if (licence != null && licence.getProductName() != null) {
      out.write("Licence: ");
      // String concatenation writes a null serial number as "null", giving for example "Name -
      // null".
      out.print(escapeHtml(licence.getProductName() + " - " + licence.getSerialNumber()));
	} else {
      out.write("No licence is installed: no licenced features are enabled.");
	}
      out.write("</P>\r\n");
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
