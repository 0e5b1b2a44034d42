package pages.common.playback;

import ca.syberia.servlet.playback.PlaybackBean;
import ca.syberia.web.HtmlUtilities;

import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * Opens the form of a data retrieval step. The form posts to the "nextPage" parameter, or to
 * "next.page", where the ActionServlet applies the step's !{playbackBean.x} fields and runs the
 * action that playbackFooter.jsp puts in the form. setAction lets a field replace that action, for
 * example with !{playbackBean.processChannelNames}. The event chosen on the event page (the
 * eventChecked index and its indexed fields) is carried on as hidden fields, so the event time page
 * still finds it when it is shown again.
 */
public class playbackHeader_jsp
    extends HttpJspBase
{
  private static java.util.Vector _jspx_includes;

  public java.util.List
  getIncludes()
  {
    return _jspx_includes;
  }

  // escapes text for use inside HTML content or an attribute value
  private static String htmlEscape(String text)
  {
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

  // true for the names of the fields that describe the chosen event
  private static boolean isEventField(String name, String index)
  {
    return name.equals(PlaybackBean.EVENT_LABEL + index)
        || name.equals(PlaybackBean.EVENT_TIME + index)
        || name.equals(PlaybackBean.EVENT_LOCATION + index)
        || name.equals(PlaybackBean.EVENT_MAGNITUDE + index);
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
      throws java.io.IOException, ServletException {

    javax.servlet.jsp.JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    javax.servlet.http.HttpSession session = null;
    javax.servlet.ServletContext application = null;
    javax.servlet.ServletConfig config = null;
    javax.servlet.jsp.JspWriter out = null;
    Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;


    try {
      _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      pageContext = _jspxFactory.getPageContext(this, request, response,
              null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");
      ca.syberia.servlet.playback.PlaybackBean playbackBean = null;
      // The bean must be in the session before the form is posted: the ActionServlet only sets
      // properties of beans that exist.
      synchronized (session) {
        playbackBean = (ca.syberia.servlet.playback.PlaybackBean) pageContext.getAttribute("playbackBean", PageContext.SESSION_SCOPE);
        if (playbackBean == null) {
          try {
            playbackBean = (ca.syberia.servlet.playback.PlaybackBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.playback.PlaybackBean");
          }
          catch (ClassNotFoundException exc) {
            throw new InstantiationException(exc.getMessage());
          }
          catch (Exception exc) {
            throw new ServletException("Cannot create bean of class ca.syberia.servlet.playback.PlaybackBean", exc);
          }
          pageContext.setAttribute("playbackBean", playbackBean, PageContext.SESSION_SCOPE);
        }
      }
      out.write("\r\n");

  String nextPage = request.getParameter("nextPage");
  if (nextPage == null || !HtmlUtilities.isLocalPage(nextPage)) {
    nextPage = "next.page";
  }

      out.write("<SCRIPT type=\"text/javascript\">\r\n");
      out.write("  function setAction(action)\r\n  {\r\n");
      out.write("    document.getElementById(\"action\").value = action;\r\n  }\r\n");
      out.write("</SCRIPT>\r\n\r\n");
      out.write("<FORM name=\"playbackForms\" action=\"");
      out.print(htmlEscape(nextPage));
      out.write("\" method=\"POST\">\r\n");

  String eventIndex = request.getParameter(PlaybackBean.EVENT_CHECKBOX);
  if (eventIndex != null) {
    out.write("<INPUT type=\"hidden\" name=\"");
    out.print(PlaybackBean.EVENT_CHECKBOX);
    out.write("\" value=\"");
    out.print(htmlEscape(eventIndex));
    out.write("\">\r\n");
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
      String name = (String) names.nextElement();
      if (isEventField(name, eventIndex)) {
        out.write("<INPUT type=\"hidden\" name=\"");
        out.print(htmlEscape(name));
        out.write("\" value=\"");
        out.print(htmlEscape(String.valueOf(request.getParameter(name))));
        out.write("\">\r\n");
      }
    }
  }

    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    }
    finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
