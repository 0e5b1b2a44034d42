/*
 * Builds the Delete Store step of the store tools from the session's RecreateStoreBean, which is
 * created under a lock on the session the first time. The bean's message, if any, comes first, in
 * a span with the id message. When the bean reports done, it is removed from the session and no
 * form follows. Otherwise the page offers the store sizes that fit, together with a Proceed
 * button. That button submits the recreateStore action and, through startRecreate, hides itself
 * and writes a wait notice into the message span. The store tools menu button and the footer close
 * every variant.
 */
package pages.taurus.wizards;

import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.apollo.status.SohData;
import ca.syberia.servlet.taurus.RecreateStoreBean;

import java.beans.Beans;
import java.io.IOException;
import java.util.Iterator;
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
 * Confirmation page for deleting the store and creating a new one on the media it runs on, of a
 * size chosen here. It keeps its state in a session-scoped RecreateStoreBean and shows the bean's
 * message, then the form until the store has been recreated.
 */
public class storeRecreate_jsp extends HttpJspBase {
static private Vector _jspx_includes;
public java.util.List getIncludes() {
    return _jspx_includes;
}

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

	JspFactory _jspxFactory = null;
	javax.servlet.jsp.PageContext pageContext = null;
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

	RecreateStoreBean recreateStoreBean = null;
	// The lock keeps concurrent requests of one session from each creating their own bean.
	synchronized (session) {
	  recreateStoreBean = (RecreateStoreBean) pageContext.getAttribute("recreateStoreBean", PageContext.SESSION_SCOPE);
	  if (recreateStoreBean == null){
	    try {
	      recreateStoreBean = (RecreateStoreBean) Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.taurus.RecreateStoreBean");
	    } catch (ClassNotFoundException exc) {
	      throw new InstantiationException(exc.getMessage());
	    } catch (Exception exc) {
	      throw new ServletException("Cannot create bean of class ca.syberia.servlet.taurus.RecreateStoreBean", exc);
	    }
	    pageContext.setAttribute("recreateStoreBean", recreateStoreBean, PageContext.SESSION_SCOPE);
	  }
	}

      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Delete+Store&sectionTitle=Store+Tools", out, false);
      out.write("\r\n\r\n");
      // setMessage needs an element with the id message; one is written before the form in every
      // case, holding either the bean's message or a blank.
      out.write("<SCRIPT type=\"text/javascript\">\r\n  function setMessage(message) \r\n  {\r\n\tdocument.getElementById(\"message\").innerHTML = message;\r\n  }\r\n  function startRecreate()\r\n  {\r\n    document.getElementById('Proceed').style.visibility=\"hidden\"; \r\n    setMessage('Deleting Store...");
      out.write("<BR>Please wait...');  \r\n  }\r\n");
      out.write("</SCRIPT>\r\n\r\n");
 if (recreateStoreBean.getMessage() != null) {
      out.write("<P align=\"center\" style=\"text-align: center;\">\r\n  ");
      out.write("<B>");
      out.write("<FONT COLOR=\"red\">");
      out.write("<SPAN id=\"message\">");
      out.print(recreateStoreBean.getMessage());
      out.write("</SPAN>");
      out.write("</FONT>");
      out.write("</B>\r\n");
      out.write("</P>\r\n");
 }
 // Once done the bean is dropped, so the next visit starts with a fresh one.
 if (recreateStoreBean.isDone()) {
	// The message of the finished run is already written above, so dropping the bean here loses
	// nothing shown on this page.
	session.removeAttribute("recreateStoreBean");
 } else {
	long maxSpaceAvailable = recreateStoreBean.getMaxSpaceAvailable();
	// The new store takes the place of the old one, so the space the old one holds counts too.
	long spaceForStore = maxSpaceAvailable + recreateStoreBean.getActiveStoreSize();

	// startRecreate writes into the message span; without a message above, it is made here.
	if (recreateStoreBean.getMessage() == null) {
      out.write("<P align=\"center\" style=\"text-align: center;\">\r\n  ");
      out.write("<B>");
      out.write("<FONT COLOR=\"red\">");
      out.write("<SPAN id=\"message\"> ");
      out.write("</SPAN>");
      out.write("</FONT>");
      out.write("</B>\r\n");
      out.write("</P>\r\n\r\n");
	}
      out.write("<FORM name=\"storeRecreateForm\" method=\"GET\" action=\"storeRecreate.page\">\r\n  ");
      out.write("<TABLE>\r\n    ");
      out.write("<TR>\r\n      ");
      out.write("<TD>Available Space:");
      out.write("</TD>\r\n      ");
      out.write("<TD>");
      // Shows only the free space, while the sizes below are checked against spaceForStore, which
      // also counts the old store.
      out.print(SohData.formatBytes(maxSpaceAvailable, 2));
      out.write("</TD>\r\n    ");
      out.write("</TR>    \r\n    ");
      out.write("<TR>\r\n      ");
      out.write("<TD>New Store Size [MB]:");
      out.write("</TD>\r\n      ");
      out.write("<TD>\r\n        ");
      out.write("<SELECT name=\"!{recreateStoreBean.newStoreSize}\">\r\n");

          // The valid sizes come as strings; each one except Full is turned into a number by
          // getSizeFromString and compared with spaceForStore.
          Iterator it = StoreResourceOwner.instance().getStoreSizeValidValues().iterator();
          while (it.hasNext()) {
            String possibleValue = (String) it.next();

            // "Full" is always offered, the other sizes only if they fit
            if (!possibleValue.equals("Full"))
            {
                long possibleSize = StoreResourceOwner.instance().getSizeFromString(possibleValue);
                // For example, with 2000 free and an old store of 1000, spaceForStore is 3000, so
                // a size of 4000 is skipped while 3000 is listed.
                if (possibleSize > spaceForStore) {
                    continue;
                }
            }

      out.write("          ");
      out.write("<OPTION value=\"");
      out.print(possibleValue);
      out.write("\"");
      // The bean's current choice is preselected; if it matches no listed value, the browser
      // selects the first option.
      out.print(possibleValue.equals(recreateStoreBean.getNewStoreSize()) ? " selected" : "");
      out.write(">");
      out.print(possibleValue);
      out.write("</OPTION>\r\n");

          }

      out.write("        ");
      out.write("</SELECT>\r\n      ");
      out.write("</TD>\r\n    ");
      out.write("</TR>\r\n  ");
      out.write("</TABLE>\r\n\r\n  ");
      out.write("<BR>\r\n  ");
      out.write("<P>\r\n    Are you sure you want to delete the Store on ");
      out.write("<B>");
      out.print(recreateStoreBean.getActiveMedia());
      out.write("</B> and create a new one?");
      out.write("<BR>\r\n    ");
      out.write("<B>");
      out.write("<FONT COLOR=\"#FF0000\">All data in the store will be erased.");
      out.write("</FONT>");
      out.write("</B>");
      out.write("<BR>");
      out.write("<BR>\r\n    ");
      // The hidden action names the bean's recreateStore action, which is submitted together with
      // the size chosen in the select above.
      out.write("<INPUT type=\"hidden\" name=\"action\" value=\"!{recreateStoreBean.recreateStore}\">\r\n    ");
      // onClick runs before the form is submitted, so the button is already hidden and the notice
      // shown while the request runs.
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" name=\"Proceed\" id=\"Proceed\" value=\"Proceed\" \r\n      onClick=\"startRecreate()\">");
      out.write("<BR>\r\n  ");
      out.write("</P>\r\n");
      out.write("</FORM>\r\n");
 }
      out.write("\r\n");
      out.write("<BR>\r\n");
      out.write("<P>\r\n");
      // Written whether or not the store has been recreated, so the user can always get back to
      // the store tools menu.
      out.write("<FORM name=\"naviForm\" action=\"/pages/taurus/wizards/storeTools.page\">\r\n  ");
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Store Tools Menu\">");
      out.write("<BR>\r\n");
      out.write("</FORM>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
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
