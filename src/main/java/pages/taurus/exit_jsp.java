/*
 * Serves the shutdown page between included header and footer panels. It acts on the first request
 * parameter present, checked in the order noPowerDown, turnOffDisplay, restart, shutdown. For each
 * one it writes a wait message, flushes it, and calls the matching method on the MissionControl
 * singleton, cast to MissionControlTaurus. With none of them present, it renders a form with three
 * submit buttons that post back to exit.page, plus a table explaining each choice.
 */
package pages.taurus;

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

public class exit_jsp extends HttpJspBase {

	private static java.util.Vector _jspx_includes;

	public java.util.List getIncludes() {
		return _jspx_includes;
	}

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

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
      // No error page is set, so failures go straight to handlePageException.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


    out.write("\n");
    out.write("\r\n\n");

    // Included without flushing first; the page title travels as a query parameter.
    JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Shutdown", out, false);
    out.write("\n\n\t");
	out.write("<br>");
	out.write("<br>\n\n");

	// Only the presence of a parameter matters. If several are sent, the earliest in this else-if
	// chain wins. If the singleton is not a MissionControlTaurus, the cast throws and the catch
	// below handles it.
	if (request.getParameter("noPowerDown") != null) {

    out.write("\n\t\tShutting down...\n\t\t");
	out.write("<p>");
	out.write("<t>Please wait...");
	out.write("</p>\n");
// Flushing before the call sends the header and the wait message to the browser before the action
// starts.
out.flush();
	((ca.syberia.apollo.MissionControlTaurus) ca.syberia.apollo.MissionControl.instance()).exitUINoPowerDown();
	}
	else if (request.getParameter("turnOffDisplay") != null) {

    out.write("\n\t\tTurning off display...\n\t\t");
	out.write("<p>");
	out.write("<t>Please wait...");
	out.write("</p>\n");
// Same order as above: the message goes out before the display-off call runs.
out.flush();
	((ca.syberia.apollo.MissionControlTaurus) ca.syberia.apollo.MissionControl.instance()).exitUI();
	}
	else if (request.getParameter("restart") != null) {

    out.write("\n\t\tRestarting now...\n\t\t");
	out.write("<p>");
	out.write("<t>Please wait...");
	out.write("</p>\n");
// Flushed before the restart call.
out.flush();
	((ca.syberia.apollo.MissionControlTaurus) ca.syberia.apollo.MissionControl.instance()).restart();		
	}
	else if (request.getParameter("shutdown") != null) {

    out.write("\n\t\tShutting down...\n\t\tWill restart when center button pressed or buffer full...\n\t\t");
	out.write("<p>");
	out.write("<t>Please wait...");
	out.write("</p>\n");
// Flushed before the forced shutdown call.
out.flush();
	((ca.syberia.apollo.MissionControlTaurus) ca.syberia.apollo.MissionControl.instance()).forceShutdown();		
	}
	else {

    out.write("\n");
	out.write("<br>\n");
	out.write("<center>\n");
	// Each button's name becomes the request parameter when it is clicked. No button sends
	// noPowerDown; only a direct request can.
	out.write("<form");
	out.write(" name=\"exit\"");
	out.write(" action=\"exit.page\"");
	out.write('>');
	out.write('\n');
	out.write('\t');
	out.write("<input");
	out.write(" class=\"NMXBUTTON\"");
	out.write(" type=\"submit\"");
	out.write(" name=\"turnOffDisplay\"");
	out.write(" value=\"Turn Off Display\"");
	out.write('>');
	out.write('\n');
	out.write('\t');
	out.write("<br>");
	out.write("<br>\n");
	out.write("\t");
	out.write("<input");
	out.write(" class=\"NMXBUTTON\"");
	out.write(" type=\"submit\"");
	out.write(" name=\"restart\"");
	out.write(" value=\"Restart\"");
	out.write('>');
	out.write('\n');
	out.write('\t');
	// The '&' and "nbsp;" writes together form one non-breaking-space entity between two buttons.
	out.write('&');
	out.write("nbsp;\n");
	out.write("\t");
	out.write("<input");
	out.write(" class=\"NMXBUTTON\"");
	out.write(" type=\"submit\"");
	out.write(" name=\"shutdown\"");
	out.write(" value=\"Shutdown\"");
	out.write('>');
	out.write('\n');
	out.write("</form>\n");
	out.write("</center>\n");
	out.write("<br>");
	out.write("<br>\n");
	out.write("<hr>\n");
	out.write("<table");
	out.write(" border=\"1\"");
	out.write('>');
	out.write('\n');
	out.write('\t');
	out.write("<tr>");
	out.write('\n');
	out.write('\t');
	out.write("<td>\n");
	out.write("\t\t");
	out.write("<p>\n");
	out.write("\t\t");
	out.write("<i>");
	out.write("Turn Off Display");
	out.write("</i>");
	out.write(" will turn off the display, reverting to its configured\n");
	out.write("\t\tdata recording mode.");
	out.write("<BR>" + "\n");
	out.write("\t\t");
	out.write("<i>");
	out.write("Restart");
	out.write("</i>");
	out.write(" will power down the Taurus PPC and then restart it, allowing for certain configuration\n");
	out.write("\t\tchanges that require a reboot to take effect.  ");
	out.write("<BR>" + "\n");
	out.write("\t\t");
	out.write("<i>");
	out.write("Shutdown");
	out.write("</i>");
	out.write(" will power down the Taurus PPC, while continuing to internally buffer data.  \n");
	out.write("\t\tThe unit will boot when you press the center button or the buffer is full.  Use to exchange media.  \n");
	out.write("\t\t");
	out.write("</p>\n");
	out.write("\t");
	out.write("</td>\n");
	out.write("\t");
	out.write("</tr>\n");
	out.write("</table>\n\n");
// Flushes the form and help table before the footer include.
out.flush();
	}

    out.write("\n");
    // Included after every branch, including after an action call returns.
    JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);

    } catch (Throwable t) {
      // Drops buffered output before handing the Throwable on.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Releases the page context on every exit path.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
