/*
 * Renders one page of alerts, taking the page's markup from a per-session AlertDisplayBean. The
 * bean is fetched or created under a lock on the session. It is asked for the requested page
 * first, and that call fixes the page index used by everything after it. The output is the header
 * panel, then the alert rows inside a table or the bare note, then a row with Newer, "Page N of M"
 * and Older links, and finally the footer panel. Exceptions go to the Taurus error page.
 */
package pages.taurus;

import ca.syberia.apollo.alert.AlertDisplayBean;
import ca.syberia.servlet.TaurusServletUtilities;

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

/**
 * The Alerts menu page: one page of the system's alerts from the session's AlertDisplayBean,
 * newest first, with links to the newer and older pages. The "pageToShow" parameter (0 for the
 * newest) picks the page; without it the bean's current page is shown.
 */
public class alerts_jsp extends HttpJspBase {

  private static Vector _jspx_includes;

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
      AlertDisplayBean alertDisplayBean = null;
      // The lock on the session stops two requests in the same session from each creating a bean,
      // where one bean would replace the other.
      synchronized (session) {
        alertDisplayBean = (AlertDisplayBean) pageContext.getAttribute("alertDisplayBean", PageContext.SESSION_SCOPE);
        if (alertDisplayBean == null){
          try {
            alertDisplayBean = (AlertDisplayBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.apollo.alert.AlertDisplayBean");
          } catch (ClassNotFoundException exc) {
            throw new InstantiationException(exc.getMessage());
          } catch (Exception exc) {
            throw new ServletException("Cannot create bean of class ca.syberia.apollo.alert.AlertDisplayBean", exc);
          }
          pageContext.setAttribute("alertDisplayBean", alertDisplayBean, PageContext.SESSION_SCOPE);
          // The Taurus browser's narrow screen gets shortened messages.
          if (TaurusServletUtilities.isTaurusBrowser(request)) {
            // This runs only when the bean is created, so the browser seen on the first request of
            // the session decides the setting for the rest of the session.
            alertDisplayBean.setKonqueror();
          }
        }
      }
      out.write("\r\n");

	String pageToShow = request.getParameter(AlertDisplayBean.PAGE_TO_SHOW);
	// Read first: it sets the bean's page index that the links below start from.
	String alerts = alertDisplayBean.getPage(pageToShow);
	// This is read after getPage, because getPage is what sets the index.
	int pageIndex = alertDisplayBean.getPageIndex();

      // The page title is passed to the header panel as a query parameter of the included page.
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Alerts", out, false);
      out.write("\r\n\r\n");

	// The rows of a page go into a table; the "no alerts" note is no row.
	if (alertDisplayBean.pageExists(pageIndex)) {

      out.write("<TABLE WIDTH=\"100%\">\r\n");
      // The bean's result is printed unescaped because it is markup for the table's rows.
      out.print(alerts);
      out.write("</TABLE>\r\n\r\n");

	} else {

      out.print(alerts);
      out.write("\r\n\r\n");

	}

      out.write("<TABLE WIDTH=\"100%\">\r\n");
      out.write("  <TR>\r\n");
      out.write("    <TD ALIGN=\"left\">");

	// Index 0 is the newest page, so Newer goes to index pageIndex - 1 and never appears on page
	// 0. For example, on index 2 the link leads to index 1.
	if (pageIndex > 0 && alertDisplayBean.pageExists(pageIndex - 1)) {

      out.write("<A href=\"alerts.page?");
      out.print(alertDisplayBean.getLinkText(pageIndex - 1));
      out.write("\">Newer");
      out.write("</A>");

	}

      out.write("</TD>\r\n");
      out.write("    <TD ALIGN=\"center\">");

	if (alertDisplayBean.pageExists(pageIndex)) {

      out.write("Page ");
      out.print(alertDisplayBean.getPageNumString(null));
      out.write(" of ");
      // Indexes start at 0, so a last index of 4 is shown as "of 5".
      out.print(alertDisplayBean.getLastPageIndex() + 1);

	}

      out.write("</TD>\r\n");
      out.write("    <TD ALIGN=\"right\">");

	// Older needs a current page that exists and is not the last one; on the last page the right
	// hand cell stays empty.
	if (alertDisplayBean.pageExists(pageIndex) && !alertDisplayBean.isLastPage(pageIndex)) {

      out.write("<A href=\"alerts.page?");
      out.print(alertDisplayBean.getLinkText(pageIndex + 1));
      out.write("\">Older");
      out.write("</A>");

	}

      out.write("</TD>\r\n");
      out.write("  </TR>\r\n");
      out.write("</TABLE>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // With the error page named above, this forwards the exception to errorPage.jsp.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
