/*
 * Shows the current store, or the reason there is none, inside the Central frame. It first calls
 * NPStore.instance() only to see whether a store can be reached. A store exception becomes a
 * message, and that message decides between including the common store body and an inline "Store
 * Not Available" notice that links back to the selector. The header and footer are included around
 * either branch, so the layout is the same in both cases.
 */
package pages.central;

import ca.syberia.store.NPStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;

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
 * What the selected store holds (the common store body, with its flush, close and refresh
 * links back to this page), between the Central header and footer. Without a store it says why
 * and points to the store selection.
 */
public class store_jsp extends HttpJspBase {

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content and attribute values.
  private static String escapeHtml(Object value) {
    // String.valueOf turns null into the text "null", so the loop never sees a null.
    String text = String.valueOf(value);
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Only these five characters change, each to its entity. Every other character is copied as
      // it is.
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
      			"/pages/central/util/errorPage.jsp", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

	String storeMessage = null;
	try {
	  // The result is discarded, because the call is made only for the exceptions it may throw.
	  // Any other exception goes to the outer catch and then to the error page.
	  NPStore.instance();
	} catch (NoStoreException nse) {
	  storeMessage = nse.getShortMessage();
	  // A null or empty short message falls back to "No Store", so the notice always has text in
	  // this case.
	  if (storeMessage == null || storeMessage.length() == 0) {
	    storeMessage = "No Store";
	  }
	} catch (StoreException se) {
	  storeMessage = se.getMessage();
	}

      out.write("\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/central/util/headerPanel.jsp?pageTitle=Store", out, false);
      out.write("\r\n");

	if (storeMessage == null) {
      // Chosen whenever storeMessage is still null after the check above.
      JspRuntimeLibrary.include(request, response, "/pages/common/storeBody.jsp", out, false);
	} else {
      out.write("<H1>Store Not Available</H1>\r\n");
      // The message comes from an exception and is escaped. For example, "A<B" is written as
      // "A&lt;B".
      out.print(escapeHtml(storeMessage));
      // The link is relative, so it resolves against the directory of this page's URL.
      out.write("<BR><BR>\r\n<A HREF=\"storeSelector.page\">Select a Store</A>\r\n");
	}

      out.write("\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/central/util/footerPanel.jsp", out, false);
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
