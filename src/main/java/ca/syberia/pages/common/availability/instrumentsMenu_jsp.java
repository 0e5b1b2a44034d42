/*
 * Renders the instrument choice menu as an HTML GET form for the availability pages. It first gets
 * the session's availabilityBean, creating and storing one if absent. It then reads the bean
 * property named by the request, and writes one option per element plus a final "All Instruments"
 * option. The current filter decides which option is marked selected. Any failure other than
 * SkipPageException discards the buffered output and goes to the page's error handling.
 */
package ca.syberia.pages.common.availability;

import ca.syberia.apollo.core.store.availability.AvailabilityBean;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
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
 * Menu of the instruments whose data the availability pages show. The "instrumentList" parameter
 * names the availabilityBean property holding the instrument ids. Choosing one sets the bean's
 * instrument filter and reloads the page that includes this menu; "All Instruments" (value "all")
 * removes the filter.
 */
public final class instrumentsMenu_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes HTML special characters of a value before it is written to the page
  private static String escapeHtml(String text) {
    if (text == null)
      return "";
    // Sized to the input, the buffer grows as entities replace characters; for example "a<b" comes
    // out as "a&lt;b".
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

    AvailabilityBean availabilityBean = null;
    // Locking the session keeps two concurrent requests of one session from each creating a bean,
    // where one would overwrite the other's.
    synchronized (session) {
      availabilityBean = (AvailabilityBean) _jspx_page_context.getAttribute("availabilityBean", PageContext.SESSION_SCOPE);
      if (availabilityBean == null){
        availabilityBean = new AvailabilityBean();
        _jspx_page_context.setAttribute("availabilityBean", availabilityBean, PageContext.SESSION_SCOPE);
      }
    }

  String listName = request.getParameter("instrumentList");
  if (listName == null || listName.length() == 0)
    listName = "instruments";
  // The property is looked up by name at run time, so a value that is not a Collection yields a
  // menu holding only the "All Instruments" option.
  Object instruments = JspRuntimeLibrary.handleGetProperty(availabilityBean, listName);
  String filter = availabilityBean.getInstrumentFilter();
  // A null, empty, "all" or literal "null" filter all count as no filter. For example, a filter of
  // "null" selects "All Instruments" rather than matching an instrument with that id.
  boolean allInstruments = filter == null || filter.length() < 1 || filter.equals("null") || filter.equals("all");

  // The menu posts back to the URL the browser asked for, the ".page" one before the forward to
  // the JSP, so that the ActionServlet applies the new filter.
  String pageUri = (String) request.getAttribute("javax.servlet.forward.request_uri");
  if (pageUri == null)
    pageUri = request.getRequestURI();

      out.write("\r\n<FORM name=\"instrumentsMenu\" method=\"GET\" action=\"");
      out.print(escapeHtml(pageUri));
      out.write("\">\r\n  <B>Instrument:</B>\r\n  <SELECT name=\"!{availabilityBean.instrumentFilter}\" onChange=\"UTILS.submitForm(document.instrumentsMenu);\">\r\n");

  if (instruments instanceof Collection) {
    for (Iterator it = ((Collection) instruments).iterator(); it.hasNext();) {
      // A null element becomes the string "null" here, and is shown and submitted as such.
      String id = String.valueOf(it.next());

      out.write("    <OPTION value=\"");
      out.print(escapeHtml(id));
      out.write('"');
      // An option is marked only when a specific filter is set and equals its id. A filter naming
      // an instrument not in the list leaves no option marked.
      if (!allInstruments && id.equals(filter))
        out.write(" selected");
      out.write('>');
      out.print(escapeHtml(id));
      out.write("</OPTION>\r\n");
    }
  }

      out.write("    <OPTION value=\"all\"");
  if (allInstruments)
      out.write(" selected");
      out.write(">All Instruments</OPTION>\r\n  </SELECT>\r\n</FORM>\r\n");
    } catch (Throwable t) {
      // SkipPageException ends the page quietly, and other errors reach the error page without the
      // partly written form.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on success and failure alike, so the page context is always returned to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
