package pages.util;

import ca.syberia.web.HtmlUtilities;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
 * Writes a SELECT element. Parameters: "name" is the field name (for a bean property, the
 * "!{bean.property}" form that the action servlet sets), "items" names a page, request, session
 * or application attribute holding the choices, "selectedItem" is the value to preselect and
 * "onChange" is an optional script for the element. A choice that is a map entry sends its key
 * and shows its value (the sensor page stores its scales as the entry set of a map); any other
 * choice is both value and label.
 */
public class comboBox_jsp extends HttpJspBase {

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content and attribute values.
  private static String escapeHtml(Object value) {
    if (value == null)
      return "";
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

	String name         = request.getParameter("name");
	String itemsName    = request.getParameter("items");
	String selectedItem = request.getParameter("selectedItem");
	String onChange     = HtmlUtilities.includedParameter(request, "onChange");

	// Searches the page, request, session and application scopes in that order.
	Object items = (itemsName == null) ? null : pageContext.findAttribute(itemsName);
	if (items instanceof Map) {
	  items = ((Map) items).entrySet();
	}

      out.write("<SELECT name=\"");
      out.print(escapeHtml(name));
      out.write("\"");

	if (onChange != null && onChange.length() > 0) {

      out.write(" onChange=\"");
      out.print(escapeHtml(onChange));
      out.write("\"");

	}

      out.write(">\r\n");

	if (items instanceof Collection) {
	  for (Iterator it = ((Collection) items).iterator(); it.hasNext();) {
	    Object item = it.next();
	    String value;
	    String label;
	    if (item instanceof Map.Entry) {
	      value = String.valueOf(((Map.Entry) item).getKey());
	      label = String.valueOf(((Map.Entry) item).getValue());
	    } else {
	      value = String.valueOf(item);
	      label = value;
	    }

      out.write("  <OPTION value=\"");
      out.print(escapeHtml(value));
      out.write("\"");
      out.print(value.equals(selectedItem) ? " selected" : "");
      out.write(">");
      out.print(escapeHtml(label));
      out.write("</OPTION>\r\n");

	  }
	}

      out.write("</SELECT>\r\n");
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
