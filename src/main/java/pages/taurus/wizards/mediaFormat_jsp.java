/*
 * Drives the format-media step from the session's MediaFormatBean. If the bean holds a monitor, a
 * format has started: the monitor moves to the session, the bean is dropped and the browser is
 * redirected to the progress page. Otherwise the page picks the media to format and shows one
 * outcome. That outcome is the result of a finished format, a link to a running one, a prompt or
 * error text, or the confirmation form whose Proceed submits the formatMedia action. The store
 * tools menu button and the footer follow in every case.
 */
package pages.taurus.wizards;

import ca.syberia.servlet.taurus.MediaFormatBean;
import ca.syberia.util.ProgressMonitor;

import java.beans.Beans;
import java.io.IOException;
import java.net.URLEncoder;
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
 * Confirmation page for formatting the media that the store is not on (a Linux EXT3 file system,
 * erasing everything on it). The session-scoped MediaFormatBean starts the format; its monitor is
 * then kept in the session and the progress page follows it, coming back here with "complete"
 * for the outcome.
 */
public class mediaFormat_jsp extends HttpJspBase {

  /**
   * Session attribute of the running format's monitor; the progress page is given this name.
   */
  static final String MONITOR_NAME = "formatMonitor";
  /**
   * Only whether this parameter is present matters, never its value.
   */
  static final String PARAM_COMPLETE = "complete";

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

	MediaFormatBean mediaFormatBean = null;
	// The lock ensures one bean per session, even under concurrent requests.
	synchronized (session) {
	  mediaFormatBean = (MediaFormatBean) pageContext.getAttribute("mediaFormatBean", PageContext.SESSION_SCOPE);
	  if (mediaFormatBean == null){
	    try {
	      mediaFormatBean = (MediaFormatBean) Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.taurus.MediaFormatBean");
	    } catch (ClassNotFoundException exc) {
	      throw new InstantiationException(exc.getMessage());
	    } catch (Exception exc) {
	      throw new ServletException("Cannot create bean of class ca.syberia.servlet.taurus.MediaFormatBean", exc);
	    }
	    pageContext.setAttribute("mediaFormatBean", mediaFormatBean, PageContext.SESSION_SCOPE);
	  }
	}

	// The bean's formatMedia action has started a format: hand its monitor to the progress page.
	// A redirect, so that reloading the progress page does not start the action again.
	if (mediaFormatBean.getMonitor() != null) {
	  // Stored before the bean is removed, so the format can still be followed; the next visit
	  // creates a fresh bean with no monitor.
	  session.setAttribute(MONITOR_NAME, mediaFormatBean.getMonitor());
	  session.removeAttribute("mediaFormatBean");
	  // goto is this page's own URI, which gives the progress page the way back here.
	  response.sendRedirect("/pages/taurus/util/progress.page?progress=" + URLEncoder.encode(MONITOR_NAME)
	      + "&processName=" + URLEncoder.encode("Format Media")
	      + "&goto=" + URLEncoder.encode(request.getRequestURI()));
	  // Nothing more is written after the redirect, not even the header.
	  return;
	}

      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Format+Media&sectionTitle=Store+Tools", out, false);
      out.write("\r\n\r\n");

	String message = null;
	boolean showForm = false;
	// Without a choice the media that the store is not on is formatted.
	String media = mediaFormatBean.getMedia();
	if (media == null) {
	  media = mediaFormatBean.getInactiveMedia();
	}
	// A monitor left by an earlier format, or null if none ran or its outcome has already been
	// shown.
	ProgressMonitor monitor = (ProgressMonitor) session.getAttribute(MONITOR_NAME);

	if (request.getParameter(PARAM_COMPLETE) != null) {
	  // With complete but no monitor, for example on a reload after the outcome was shown, the
	  // page still reports Format Complete.
	  if (monitor == null) {
	    message = "Format Complete";
	  } else if (monitor.getPercentDone() >= 100) {
	    // Removed once finished, so the outcome is shown only once and a new format is no longer
	    // blocked below.
	    session.removeAttribute(MONITOR_NAME);
	    if (monitor.isSuccessful()) {
	      message = "Format Complete";
	    } else {
	      // The errors that format_media printed come first, then how it ended.
	      Object errors = monitor.getResult("message");
	      Exception e = monitor.getException();
	      // For example, errors "bad disk" with no exception give Format Failed<BR>bad disk<BR>.
	      message = "Format Failed<BR>" + (errors == null ? "" : errors + "<BR>")
	          + (e == null ? "" : e.getMessage());
	    }
	  }
	}
	// Reached without complete, and also with complete while the monitor is still below 100
	// percent.
	if (message == null && monitor != null && monitor.getPercentDone() < 100) {
	  // One format at a time; the running one can be followed again.
	  message = "Format already in progress.<BR><BR><A href=\"/pages/taurus/util/progress.page?progress=" + MONITOR_NAME
	      + "&processName=" + URLEncoder.encode("Format Media") + "&goto=" + URLEncoder.encode(request.getRequestURI())
	      + "\">Click to Monitor Progress</A>";
	} else if (message == null) {
	  // media is null only when the bean has neither a chosen media nor an inactive media.
	  if (media == null) {
	    message = "Choose media type.";
	  } else if (!mediaFormatBean.mediaExists(media)) {
	    // The name is escaped here because the message is written as HTML.
	    message = pages.common.util.progressBody_jsp.escapeHtml(media) + " does not currently exist.";
	  } else {
	    showForm = true;
	  }
	}

 if (message != null) {
      out.write("<P align=\"center\" style=\"text-align: center;\">\r\n  ");
      out.write("<B>");
      out.write("<FONT COLOR=\"red\">");
      out.write("<SPAN id=\"message\">");
      // Not escaped, because the message carries BR tags and the progress link.
      out.print(message);
      out.write("</SPAN>");
      out.write("</FONT>");
      out.write("</B>\r\n");
      out.write("</P>\r\n");
 }
 if (showForm) {
      out.write("<FORM name=\"mediaFormatForm\" method=\"GET\" action=\"mediaFormat.page\">\r\n  ");
      out.write("<P>\r\n    Are you sure you want to format ");
      out.write("<B>");
      out.print(media);
      out.write("</B>?");
      out.write("<BR>\r\n    ");
      out.write("<B>");
      out.write("<FONT COLOR=\"#FF0000\">All data on the media will be erased.");
      out.write("</FONT>");
      out.write("</B>");
      out.write("<BR>");
      out.write("<BR>\r\n    ");
      out.write("<INPUT type=\"hidden\" name=\"!{mediaFormatBean.media}\" value=\"");
      out.print(media);
      out.write("\">\r\n    ");
      out.write("<INPUT type=\"hidden\" name=\"action\" value=\"!{mediaFormatBean.formatMedia}\">\r\n    ");
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Proceed\">");
      out.write("<BR>\r\n  ");
      out.write("</P>\r\n");
      out.write("</FORM>\r\n");
 }
      out.write("\r\n");
      out.write("<BR>\r\n");
      out.write("<P>\r\n");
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
