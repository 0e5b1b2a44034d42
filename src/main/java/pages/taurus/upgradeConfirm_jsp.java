/*
 * Renders the upgrade confirmation page between the shared header and footer panels, showing one
 * message that TaurusUpgrade produces according to the request. A "Warning" parameter selects an
 * abort message and adds a Proceed form that posts back to this page. Otherwise an install in
 * progress is finished, or the request is passed to TaurusUpgrade to process. An Exception from
 * that work is shown in the same red message span, and anything thrown outside it goes to the page
 * context, which has errorPage.jsp as its error page.
 */
package pages.taurus;

import ca.syberia.apollo.upgrade.TaurusUpgrade;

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
import org.apache.jasper.runtime.JspRuntimeLibrary;

public class upgradeConfirm_jsp extends HttpJspBase {

  static private Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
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
      			"/pages/taurus/util/errorPage.jsp", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n\r\n");
      // The title is already URL-encoded, with "+" standing for a space.
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Upgrade+Confirm", out, false);
      out.write("\r\n\r\n");
      out.write("<SCRIPT TYPE='text/javascript'>\r\n");
      out.write("  ");
      out.write("\r\n");
      // On submit, this shows msg in the message span, removes the Proceed button and renames the
      // hidden field to "Proceed". The post therefore still carries Proceed=Proceed after the
      // button is gone.
      out.write("  function updateForm(msg) {\r\n");
      out.write("    document.getElementById('msg_id').innerHTML = msg;\r\n");
      out.write("    document.upgradeConfirm.removeChild(document.upgradeConfirm.Proceed);\r\n");
      out.write("    document.upgradeConfirm.tobeChangedByJs.name = \"Proceed\";\r\n");
      out.write("  }\r\n");
      out.write("</SCRIPT>\r\n");
      out.write("\r\n");

  try {

      TaurusUpgrade upgradeObj = TaurusUpgrade.instance();
      String message = "";
      // Any non-null value, including an empty string, takes the abort branch.
      String redirectType = request.getParameter("Warning");
  
      // A Warning parameter is checked first, so it wins even while an install is in progress.
      if (redirectType != null) {
          message = upgradeObj.getAbortMsg(redirectType);
      } else if (upgradeObj.isBeingInstalled()) {
          message = upgradeObj.finishInstall();
      } else {
          message = upgradeObj.processRequestMsg(request);
      }

      out.write("\r\n");
      out.write("\r\n");
      out.write("<B> Taurus Confirmed Installation");
      out.write("</B>\r\n");
      out.write("<BR> \r\n");
      out.write("<B>");
      out.write("<FONT color=\"red\">");
      out.write("<SPAN id=\"msg_id\">");
      out.print(message);
      out.write("</SPAN>");
      out.write("<BR>");
      out.write("<BR>");
      out.write("</FONT>");
      out.write("</B>\r\n");
   // The form posts redirectType and Proceed but no Warning parameter. The next request therefore
   // falls to the finishInstall or processRequestMsg branch.
   if (redirectType != null) { 
      out.write("\r\n");
      out.write("    ");
      out.write("<FORM NAME=\"upgradeConfirm\" METHOD=\"post\" \r\n");
      out.write("          ACTION=\"/pages/taurus/upgradeConfirm.page\" \r\n");
      out.write("          onSubmit=\"updateForm('");
      // This text sits inside single quotes in the onSubmit call, so it must not contain a single
      // quote.
      out.print(upgradeObj.getAbortAfterMsg());
      out.write("');\">\r\n");
      out.write("        ");
      out.write("<INPUT TYPE=\"submit\" CLASS=\"NMXBUTTON\" NAME=\"Proceed\" VALUE=\"Proceed\">\r\n");
      out.write("        ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"redirectType\" VALUE=\"");
      out.print(upgradeObj.getAbortReason());
      out.write("\">\r\n");
      out.write("        ");
      out.write("<INPUT TYPE=\"hidden\" NAME=\"tobeChangedByJs\" VALUE=\"Proceed\">\r\n");
      out.write("    ");
      out.write("</FORM>\r\n");
   } 
    } catch (Exception fex) {
      String message =  fex.getMessage();
      if (message == null || message.length()==0) {
  // Falls back to toString, so a NullPointerException with no message shows as
  // "java.lang.NullPointerException".
  message = fex.toString();
      }

      out.write("\r\n");
      out.write("\r\n");
      out.write("<B> Taurus Confirmed Installation");
      out.write("</B>\r\n");
      out.write("<BR>\r\n");
      out.write("<B>");
      out.write("<FONT color=\"red\">");
      out.write("<SPAN id=\"msg_id\">");
      out.print(message);
      out.write("</SPAN>");
      out.write("<BR>");
      out.write("<BR>");
      out.write("</FONT>");
      out.write("</B>\r\n");
    }

      out.write("\r\n");
      // The footer is written after both the normal and the caught-exception branch.
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // Forwards to errorPage.jsp, the page named in getPageContext.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
