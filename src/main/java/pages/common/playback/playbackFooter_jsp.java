/*
 * Writes the closing part of a playback wizard form, which ends the form the playback header page
 * opens, and then the controls shown below it. It reads one request parameter to pick the submit
 * button's label or to leave the button out. It writes the hidden "action" field, closes the form,
 * and adds the clear link. It then includes the current choices panel into the same buffered
 * output.
 */
package pages.common.playback;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * Closes the form opened by playbackHeader.jsp. The submit button is labelled by the
 * "buttonLabel" parameter ("Next" when absent); "none" leaves the button out. The form's action
 * asks the playbackBean for the next page of the wizard. Below the form come a link that clears
 * all choices and the panel of current choices.
 */
public class playbackFooter_jsp
    extends HttpJspBase
{
  private static java.util.Vector _jspx_includes;

  public java.util.List
  getIncludes()
  {
    return _jspx_includes;
  }

  // escapes text for use inside an HTML attribute value
  private static String htmlEscape(String text)
  {
    // Each of the five listed characters becomes its entity, and every other character is copied
    // unchanged; for example "Save & Exit" becomes "Save &amp; Exit". The input must not be null,
    // which holds here because the label always falls back to "Next".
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
      // The arguments mean no error page, the page takes part in the session, an 8192 character
      // output buffer, and automatic flushing.
      pageContext = _jspxFactory.getPageContext(this, request, response,
              null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

  String buttonLabel = request.getParameter("buttonLabel");
  // An empty value counts as absent, so "?buttonLabel=" also gives "Next". The test for "none"
  // below is case sensitive, so "None" shows a button labelled None.
  if (buttonLabel == null || buttonLabel.length() == 0) {
    buttonLabel = "Next";
  }

      out.write("\r\n");
      out.write("<BR>\r\n");
  if (!"none".equals(buttonLabel)) {
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"");
      out.print(htmlEscape(buttonLabel));
      out.write("\">\r\n");
  }
      // The setAction script in the header looks this field up by its id, so the id must stay
      // "action" for a field to replace the wizard's default action.
      out.write("<INPUT id=\"action\" type=\"hidden\" name=\"action\" value=\"!{playbackBean.getNextPage}\">\r\n");
      out.write("</FORM>\r\n");
      out.write("<BR>\r\n");
      out.write("<A href=\"clear.page\">Clear All Choices</A>\r\n");
      out.write("<BR>\r\n");
      // A flush argument of false keeps the output written so far in the buffer, so it is not
      // committed before the panel is included; the relative path resolves against this page's
      // location.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "currentChoicesPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      // Buffered output is discarded so that a partial page is not sent ahead of the exception
      // handling.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    }
    finally {
      // Runs on success and on failure, so the page context is returned to the factory on every
      // request.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
