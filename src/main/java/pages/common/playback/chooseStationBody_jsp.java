/*
 * Renders the station step of the playback wizard. It finds or creates the session's PlaybackBean,
 * includes the shared header, and writes text fields for the network, the station and each
 * selected channel, each filled with the bean's current value. It then closes with the shared
 * footer. Every value taken from the bean passes through htmlEscape before it reaches the markup.
 * The bean, stored in session scope as "playbackBean", is the only state this page shares with the
 * other steps.
 */
package pages.common.playback;

import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * Station information written into the time series files: the network and station names and one
 * name per selected channel. Each channel's field is named by the channel itself; changing one
 * makes the form's action !{playbackBean.processChannelNames}, which reads them all.
 */
public class chooseStationBody_jsp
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
    // Replaces the five characters that could end a text run or a quoted attribute with entities
    // and copies all others unchanged, so a"b<c becomes a&quot;b&lt;c. A null text throws
    // NullPointerException, which is why callers wrap bean values in String.valueOf first.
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
      // The arguments are: no error page URL, a session is required, an 8192-character buffer, and
      // the buffer flushes itself when full.
      pageContext = _jspxFactory.getPageContext(this, request, response,
              null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");
      ca.syberia.servlet.playback.PlaybackBean playbackBean = null;
      // Holding the session lock makes lookup and creation one step, so two concurrent requests of
      // the same session cannot each create and store their own bean.
      synchronized (session) {
        playbackBean = (ca.syberia.servlet.playback.PlaybackBean) pageContext.getAttribute("playbackBean", PageContext.SESSION_SCOPE);
        if (playbackBean == null) {
          try {
            playbackBean = (ca.syberia.servlet.playback.PlaybackBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.playback.PlaybackBean");
          }
          catch (ClassNotFoundException exc) {
            // This checked exception is not declared by the method; it is caught by the Throwable
            // handler below and handed to the page's exception handling.
            throw new InstantiationException(exc.getMessage());
          }
          catch (Exception exc) {
            throw new ServletException("Cannot create bean of class ca.syberia.servlet.playback.PlaybackBean", exc);
          }
          pageContext.setAttribute("playbackBean", playbackBean, PageContext.SESSION_SCOPE);
        }
      }
      out.write("\r\n");

      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "playbackHeader.jsp", out, false);
      out.write("\r\n<B>Station Information:</B><BR>\r\n<TABLE>\r\n");
      out.write("  <TR>\r\n    <TD><B>Network Name:</B></TD>\r\n");
      out.write("    <TD><INPUT type=\"text\" name=\"!{playbackBean.network}\" size=\"10\" maxlength=\"2\" value=\"");
      // String.valueOf turns a null network into the text "null" instead of failing inside
      // htmlEscape.
      out.print(htmlEscape(String.valueOf(playbackBean.getNetwork())));
      out.write("\"></TD>\r\n  </TR>\r\n");
      out.write("  <TR>\r\n    <TD><B>Station Name:</B></TD>\r\n");
      out.write("    <TD><INPUT type=\"text\" name=\"!{playbackBean.station}\" size=\"10\" maxlength=\"5\" value=\"");
      out.print(htmlEscape(String.valueOf(playbackBean.getStation())));
      out.write("\"></TD>\r\n  </TR>\r\n");
      out.write("  <TR>\r\n    <TD><B>Channel Names:</B></TD>\r\n    <TD>&nbsp;</TD>\r\n  </TR>\r\n");

  String[] channels = playbackBean.getSelectedChannels();
  // Sorting puts the rows in ascending string order, so HHZ comes before HNZ. It reorders the very
  // array the bean returned.
  Arrays.sort(channels);
  for (int i = 0; i < channels.length; i++) {
      out.write("  <TR>\r\n    <TD>");
      out.print(htmlEscape(channels[i]));
      out.write("</TD>\r\n    <TD><INPUT type=\"text\" name=\"");
      // The channel is used as the field name, escaped like its label, so the submitted parameter
      // names are the selected channels themselves.
      out.print(htmlEscape(channels[i]));
      out.write("\" size=\"10\" maxlength=\"3\" value=\"");
      out.print(htmlEscape(String.valueOf(playbackBean.getChannelName(channels[i]))));
      // Only the channel fields carry this handler. Editing just the network or station never
      // calls setAction.
      out.write("\" onChange=\"setAction('!{playbackBean.processChannelNames}')\"></TD>\r\n  </TR>\r\n");
  }
      out.write("</TABLE>\r\n");

      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "playbackFooter.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      // Output that is already buffered is discarded so a half-written page does not precede the
      // error output; an unbuffered writer has nothing to clear.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    }
    finally {
      // Returns the page context to the factory on every path, whether the page succeeded or
      // threw.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
