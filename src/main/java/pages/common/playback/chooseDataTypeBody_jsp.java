/*
 * Renders the first playback step, the choice of a data type. It finds or creates the session's
 * PlaybackBean. If the store is reindexing or not ready, it writes only a notice, with no header,
 * footer or form field. Otherwise it writes the header, one radio button per row of the bean's
 * data type table, and the footer. Every radio button submits under "!{playbackBean.dataType}", so
 * the choice returns to the bean. Errors clear the buffered output and are passed to the page's
 * error handler.
 */
package pages.common.playback;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * The first step of data retrieval: one radio button per data type the bean offers (the whole
 * store only with its licence feature). While the store is reindexing or otherwise not ready, a
 * notice says so instead.
 */
public class chooseDataTypeBody_jsp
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
    // Entities replace &, <, >, " and ', so a label like x&y prints as x&amp;y. Null text throws
    // NullPointerException.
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
      // Lookup and creation under one lock mean the first request of a session stores the bean and
      // all later ones reuse it.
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

  // Reindexing is tested first, so a store that is both reindexing and not ready shows the
  // reindexing notice.
  if (playbackBean.isStoreReindexing()) {
      out.write("<BR><BR>\r\n<CENTER><B>- The Store is being reindexed -<BR>\r\nPlease try again later</B></CENTER>\r\n<BR><BR>\r\n");
  } else if (!playbackBean.isReady()) {
      out.write("<BR><BR>\r\n<CENTER><B>- The Store is not Ready -<BR>\r\nPlease try again later</B></CENTER>\r\n<BR><BR>\r\n");
  } else {
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "playbackHeader.jsp", out, false);
      out.write("\r\n<B>Choose the type of data to download:</B><BR><BR>\r\n");

    // Each row is a pair: index 0 is the submitted value compared with the current choice, and
    // index 1 is the label shown. An empty table writes the heading and no buttons.
    String[][] types = playbackBean.getAvailableDataTypes();
    String chosen = playbackBean.getDataType();
    // For example, with types A, B and C and chosen "B", only B is checked. A chosen value that
    // matches no row leaves every button unchecked.
    for (int i = 0; i < types.length; i++) {
      // the chosen type is checked; with none chosen, the first
      boolean checked = chosen == null ? i == 0 : types[i][0].equals(chosen);
      out.write("<INPUT type=\"radio\" name=\"!{playbackBean.dataType}\" value=\"");
      out.print(htmlEscape(types[i][0]));
      out.write("\"");
      if (checked)
        out.write(" CHECKED");
      out.write(">&nbsp;");
      out.print(htmlEscape(types[i][1]));
      out.write("<BR>\r\n");
    }

      // The footer is written only in the ready branch, matching the header above.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "playbackFooter.jsp", out, false);
  }
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    }
    finally {
      // Runs after success or failure, so the page context is always released once the factory was
      // obtained.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
