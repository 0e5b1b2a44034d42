package pages.central.util;

import ca.syberia.apollo.security.AuthorizationModel;
import ca.syberia.apollo.ui.util.MenuFactory;
import ca.syberia.servlet.TaurusServletUtilities;

import java.io.IOException;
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
 * The Central menu: one line per entry of the session's "menuItems" map (label to URI), in the
 * map's order, the entry named by the page title in bold without a link. Until a login has put a
 * menu into the session, the menu factory builds the one for the request's user.
 */
public class menuContent_jsp extends HttpJspBase {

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

	String pageTitle = request.getParameter("pageTitle");

	// The realm stores the menu of a user who logs in; before that the factory gives the menu
	// of the user the request knows (none before a login).
	Map menuItems = (Map) session.getAttribute("menuItems");
	if (menuItems == null && MenuFactory.instance() != null) {
	  menuItems = MenuFactory.instance().getMenu(
	    AuthorizationModel.getRemoteUser(request),
	    TaurusServletUtilities.isTaurusBrowser(request));
	}

      out.write("<DIV CLASS=\"menu\">\r\n");

	if (menuItems != null) {
	  int index = 0;
	  for (Iterator items = menuItems.entrySet().iterator(); items.hasNext(); index++) {
	    Map.Entry item = (Map.Entry) items.next();
	    String label = String.valueOf(item.getKey());
	    if (label.equals(pageTitle)) {

      out.write("  <B ID=\"menuItem_");
      out.print(index);
      out.write("\">");
      out.print(escapeHtml(label));
      out.write("</B><BR>\r\n");

	    } else {

      out.write("  <A ID=\"menuItem_");
      out.print(index);
      out.write("\" HREF=\"");
      out.print(escapeHtml(response.encodeURL(String.valueOf(item.getValue()))));
      out.write("\" onClick=\"return stopRefresh();\">");
      out.print(escapeHtml(label));
      out.write("</A><BR>\r\n");

	    }
	  }
	}

      out.write("</DIV>\r\n");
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
