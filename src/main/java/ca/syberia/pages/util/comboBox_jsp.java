package ca.syberia.pages.util;

import ca.syberia.web.HtmlUtilities;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Writes a SELECT element. Parameters: "name" is the field name, "items" names a page, request,
 * session or application attribute holding the choices, "selectedItem" is the value to preselect
 * and "onChange" is an optional script for the element. The choices are map entries (key is the
 * value sent, value is the label shown), as ListTag and the pages that fill these attributes store
 * them; any other element is both value and label.
 */
public final class comboBox_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes HTML special characters of a value before it is written to the page
  private static String escapeHtml(String text) {
    if (text == null)
      return "";
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '&': escaped.append("&amp;"); break;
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

      out.write("\r\n");

  String name = request.getParameter("name");
  String itemsName = request.getParameter("items");
  String selectedItem = request.getParameter("selectedItem");
  String onChange = HtmlUtilities.includedParameter(request, "onChange");

  // findAttribute searches page, request, session and application scope in that order, so both
  // ListTag's session lists and application-wide lists are found.
  Object items = (itemsName == null) ? null : _jspx_page_context.findAttribute(itemsName);
  if (items instanceof Map) {
    items = ((Map) items).entrySet();
  }

      out.write("<SELECT name=\"");
      out.print(escapeHtml(name));
      out.write('"');
  if (onChange != null && onChange.length() > 0) {
      out.write(" onChange=\"");
      out.print(escapeHtml(onChange));
      out.write('"');
  }
      out.write(">\r\n");

  if (items instanceof Collection) {
    for (Iterator it = ((Collection) items).iterator(); it.hasNext();) {
      Object item = it.next();
      String value;
      String label;
      if (item instanceof Map.Entry) {
        Map.Entry entry = (Map.Entry) item;
        value = String.valueOf(entry.getKey());
        label = String.valueOf(entry.getValue());
      }
      else {
        value = String.valueOf(item);
        label = value;
      }

      out.write("  <OPTION value=\"");
      out.print(escapeHtml(value));
      out.write('"');
      if (value.equals(selectedItem)) {
        out.write(" selected");
      }
      out.write('>');
      out.print(escapeHtml(label));
      out.write("</OPTION>\r\n");
    }
  }

      out.write("</SELECT>\r\n");
    } catch (Throwable t) {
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
