/*
 * Builds an HTML debug page from the current request and the servlet context. The request part
 * covers attributes, headers and parameters, then connection and path properties. The application
 * part covers context attributes, init parameters and server details. _jspService gets a page
 * context from the default JSP factory and writes static markup and values through its buffered
 * JspWriter. It releases the context in a finally block. Text values pass through escapeHtml; the
 * content length, secure flag and server port are printed directly. Each name-enumeration section
 * puts its first entry on the label row and each later entry on its own row.
 */
package ca.syberia.pages.util;

import java.io.IOException;
import java.util.Enumeration;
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
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Prints out all the attributes, headers, intializations, etc from the
 * application and request objects.  Useful for debugging purposes.
 *
 * <P>This page can be used to display debug information</P>
 */
public final class debugPanel_jsp extends HttpJspBase implements JspSourceDependent {

  //-----------------------------------------------------------
  // Escapes a value so it is shown as text inside the HTML page.
  //-----------------------------------------------------------
      private String escapeHtml(Object value)
      {
        // String.valueOf turns a null into the text "null", so an absent value such as a missing
        // auth type shows as "null" instead of throwing.
        String text = String.valueOf(value);
        // The input length is only a starting capacity; each replaced character adds several more,
        // and the buffer grows as needed.
        StringBuffer escaped = new StringBuffer(text.length());
        for(int i = 0; i < text.length(); i++)
        {
          char c = text.charAt(i);
          // Single pass, so an entity just written is never escaped again; for example a<b&c
          // becomes a&lt;b&amp;c, and any other character is copied unchanged.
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

  /**
   * getDependants returns this static list as is; the shown code never assigns it.
   */
  private static List _jspx_dependants;
  public Object getDependants() {
    return _jspx_dependants;
  }
  /**
   * Writes the whole page in one pass; every section below reads request or context data and
   * appends rows to the same table markup.
   */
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
      // The content type is set before the writer is obtained and before any output is written.
      response.setContentType("text/html");
      // No error page URL, a session is required, an 8192-character buffer is used, and autoflush
      // is on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      out.write("\r\n\r\n\r\n");
      out.write("\r\n\r\n<table border width = 100%>\r\n    <tr><td align=\"center\"><h2> Debug Information </h2></td><tr>\r\n</table>\r\n\r\n<h3> Request Information </h3>\r\n<table>\r\n<tr><td align=right><b>Attributes:</b></td>\r\n");

      // the first entry shares the row with its label, the rest get their own rows
      Enumeration names = request.getAttributeNames();
      // The first attribute fills the cell beside the "Attributes:" label, closing the row the
      // static markup left open.
      if(names.hasMoreElements())
      {
        String name = (String)names.nextElement();
      out.write("\r\n        <td><u>");
      out.print(escapeHtml(name));
      out.write("</u> = ");
      out.print(escapeHtml(request.getAttribute(name)));
      out.write("</td></tr>\r\n");
      }
      else
      {
      // An empty enumeration still closes the open label row, with the single cell "none".
      out.write("\r\n        <td>none</td></tr>\r\n");
      }
      // Continues the same enumeration after the first name was taken, so nothing is printed
      // twice; each row gets an empty label cell to stay aligned.
      while(names.hasMoreElements())
      {
        String name = (String)names.nextElement();
      out.write("\r\n        <tr><td></td><td><u>");
      out.print(escapeHtml(name));
      out.write("</u> = ");
      out.print(escapeHtml(request.getAttribute(name)));
      out.write("</td></tr>\r\n");
      }

      out.write("\r\n<tr><td align=right><b>Authorization Type:</b></td><td>");
      out.print(escapeHtml(request.getAuthType()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Character Encoding:</b></td><td>");
      out.print(escapeHtml(request.getCharacterEncoding()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Content Length:</b></td><td>");
      // getContentLength returns an int, -1 when the length is unknown, so it is printed without
      // escaping.
      out.print(request.getContentLength());
      out.write("</td></tr>\r\n<tr><td align=right><b>Content Type:</b></td><td>");
      out.print(escapeHtml(request.getContentType()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Headers:</b></td>\r\n");

      // The names variable is reused for each section; each section starts a fresh enumeration.
      names = request.getHeaderNames();
      if(names.hasMoreElements())
      {
        String name = (String)names.nextElement();
      out.write("\r\n        <td><u>");
      out.print(escapeHtml(name));
      out.write("</u> = ");
      // For a header sent more than once, getHeader returns only the first value.
      out.print(escapeHtml(request.getHeader(name)));
      out.write("</td></tr>\r\n");
      }
      else
      {
      out.write("\r\n        <td>none</td></tr>\r\n");
      }
      while(names.hasMoreElements())
      {
        String name = (String)names.nextElement();
      out.write("\r\n        <tr><td></td><td><u>");
      out.print(escapeHtml(name));
      out.write("</u> = ");
      out.print(escapeHtml(request.getHeader(name)));
      out.write("</td></tr>\r\n");
      }

      out.write("\r\n<tr><td align=right><b>Is Secure:</b></td><td>");
      out.print(request.isSecure());
      out.write("</td></tr>\r\n<tr><td align=right><b>Locale:</b></td><td>");
      // The Locale is escaped through its string form, for example en_US.
      out.print(escapeHtml(request.getLocale()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Method:</b></td><td>");
      out.print(escapeHtml(request.getMethod()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Parameters:</b></td>\r\n");

      names = request.getParameterNames();
      if(names.hasMoreElements())
      {
        String name = (String)names.nextElement();
      out.write("\r\n        <td><u>");
      out.print(escapeHtml(name));
      out.write("</u> = ");
      // For a multi-valued parameter, getParameter returns only the first value.
      out.print(escapeHtml(request.getParameter(name)));
      out.write("</td></tr>\r\n");
      }
      else
      {
      out.write("\r\n        <td>none</td></tr>\r\n");
      }
      while(names.hasMoreElements())
      {
        String name = (String)names.nextElement();
      out.write("\r\n        <tr><td></td><td><u>");
      out.print(escapeHtml(name));
      out.write("</u> = ");
      out.print(escapeHtml(request.getParameter(name)));
      out.write("</td></tr>\r\n");
      }

      out.write("\r\n<tr><td align=right><b>Path Info:</b></td><td>");
      out.print(escapeHtml(request.getPathInfo()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Protocol:</b></td><td>");
      out.print(escapeHtml(request.getProtocol()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Query String:</b></td><td>");
      out.print(escapeHtml(request.getQueryString()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Remote Address:</b></td><td>");
      out.print(escapeHtml(request.getRemoteAddr()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Remote Host:</b></td><td>");
      out.print(escapeHtml(request.getRemoteHost()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Remote User:</b></td><td>");
      out.print(escapeHtml(request.getRemoteUser()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Request Protocol:</b></td><td>");
      // Calls getProtocol again, so this row always matches the Protocol row above.
      out.print(escapeHtml(request.getProtocol()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Request URI:</b></td><td>");
      out.print(escapeHtml(request.getRequestURI()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Scheme:</b></td><td>");
      out.print(escapeHtml(request.getScheme()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Server Name:</b></td><td>");
      out.print(escapeHtml(request.getServerName()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Server Port:</b></td><td>");
      out.print(request.getServerPort());
      out.write("</td></tr>\r\n<tr><td align=right><b>Servlet Path:</b></td><td>");
      out.print(escapeHtml(request.getServletPath()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Session:</b></td><td>");
      // Passing false means this call never creates a session; it shows the session's string form,
      // or "null" when there is none.
      out.print(escapeHtml(request.getSession(false)));
      out.write("</td></tr>\r\n</table>\r\n\r\n<h3> Application Information </h3>\r\n\r\n<table>\r\n<tr><td align=right><b>Attributes:</b></td>\r\n");

      // Same first-row and later-row layout as the request attributes, but read from the servlet
      // context.
      names = application.getAttributeNames();
      if(names.hasMoreElements())
      {
        String name = (String)names.nextElement();
      out.write("\r\n        <td><u>");
      out.print(escapeHtml(name));
      out.write("</u> = ");
      out.print(escapeHtml(application.getAttribute(name)));
      out.write("</td></tr>\r\n");
      }
      else
      {
      out.write("\r\n        <td>none</td></tr>\r\n");
      }
      while(names.hasMoreElements())
      {
        String name = (String)names.nextElement();
      out.write("\r\n        <tr><td></td><td><u>");
      out.print(escapeHtml(name));
      out.write("</u> = ");
      out.print(escapeHtml(application.getAttribute(name)));
      out.write("</td></tr>\r\n");
      }

      out.write("\r\n<tr><td align=right><b>Init Parameters:</b></td>\r\n");

      // Lists the context-wide init parameters, not the servlet's own init parameters held in
      // config.
      names = application.getInitParameterNames();
      if(names.hasMoreElements())
      {
        String name = (String)names.nextElement();
      out.write("\r\n        <td><u>");
      out.print(escapeHtml(name));
      out.write("</u> = ");
      out.print(escapeHtml(application.getInitParameter(name)));
      out.write("</td></tr>\r\n");
      }
      else
      {
      out.write("\r\n        <td>none</td></tr>\r\n");
      }
      while(names.hasMoreElements())
      {
        String name = (String)names.nextElement();
      out.write("\r\n        <tr><td></td><td><u>");
      out.print(escapeHtml(name));
      out.write("</u> = ");
      out.print(escapeHtml(application.getInitParameter(name)));
      out.write("</td></tr>\r\n");
      }

      out.write("\r\n<tr><td align=right><b>Server Info:</b></td><td>");
      out.print(escapeHtml(application.getServerInfo()));
      out.write("</td></tr>\r\n<tr><td align=right><b>Servlet Context Name:</b></td><td>");
      // getServletContextName returns null when no display name is set, which prints as "null".
      out.print(escapeHtml(application.getServletContextName()));
      out.write("</td></tr>\r\n</table>\r\n<hr>\r\n");
    } catch (Throwable t) {
      // SkipPageException ends the page quietly; any other error goes to the page context's error
      // handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Discards partial output still held in the buffer so the error handling does not follow
        // half a page.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on success, on a skip and on error, so the page context is always handed back to the
      // factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
