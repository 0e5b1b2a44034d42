/*
 * Decides for each request whether to hand it on to the download path or to show an error page. It
 * finds or creates the session's PlaybackBean, checks an application attribute that is present
 * while a download runs, and otherwise asks the bean whether the store is reindexing or not ready.
 * When none of these hold, it forwards to /playback/download/ plus the encoded file name and
 * writes nothing itself. Otherwise it writes the header, the error body and the footer.
 */
package pages.central.playback;

import ca.syberia.servlet.playback.PlaybackBean;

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
 * Data Retrieval (Central), the download: the request, which carries the confirmed query as
 * the confirm page's hidden fields, is handed on to the download servlet, which answers with the
 * file. While another download runs, or while the store is not ready, the header with the menu,
 * the common downloadError.jsp and the footer are shown instead.
 */
public class download_jsp extends HttpJspBase {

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
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      PlaybackBean playbackBean = null;
      // Locking the session object stops two requests of one session that get the same object from
      // each creating a bean and one replacing the other.
      synchronized (session) {
        playbackBean = (PlaybackBean) pageContext.getAttribute("playbackBean", PageContext.SESSION_SCOPE);
        if (playbackBean == null) {
          playbackBean = new PlaybackBean();
          pageContext.setAttribute("playbackBean", playbackBean, PageContext.SESSION_SCOPE);
        }
      }

	// the download servlet keeps its monitor here while a download runs
	boolean downloadInProgress = application.getAttribute(PlaybackBean.MONITOR_ATTRIBUTE) != null;
	String errorMessage = null;
	// The store is checked only when no download runs. While one runs, errorMessage stays null and
	// the error page is included without an errorMessage parameter.
	if (!downloadInProgress) {
	  if (playbackBean.isStoreReindexing()) {
	    errorMessage = "The store is being reindexed.";
	  } else if (!playbackBean.isReady()) {
	    errorMessage = "The store is not ready.";
	  }
	}
	if (!downloadInProgress && errorMessage == null) {
	  // The forward happens before any body output, and the return stops this page from writing
	  // after it. The file name is URL-encoded as UTF-8, so a space becomes +.
	  pageContext.forward("/playback/download/" + URLEncoder.encode(playbackBean.getFileName(), "UTF-8"));
	  return;
	}

      out.write("\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/central/util/headerPanel.jsp?pageTitle=Data+Retrieval", out, false);
      out.write("\r\n");
      // For example, a store that is not ready gives
      // downloadError.jsp?errorMessage=The+store+is+not+ready. and a running download gives plain
      // downloadError.jsp.
      JspRuntimeLibrary.include(request, response, "/pages/common/playback/downloadError.jsp"
          + (errorMessage == null ? "" : "?errorMessage=" + URLEncoder.encode(errorMessage, "UTF-8")), out, false);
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
