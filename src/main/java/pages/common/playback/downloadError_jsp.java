/*
 * Renders the error page for a playback download. It first finds the session-scoped playback bean
 * or creates one. If the application context holds a "downloadProgress" attribute, it sends a
 * 3-second meta refresh and a link to the bean's progress URL. Otherwise it shows an "unavailable"
 * notice with the HTML-escaped errorMessage request parameter. Any Throwable clears the buffered
 * output and goes to the page context's exception handling, and the page context is released in
 * every case.
 */
package pages.common.playback;

import ca.syberia.util.Log;

import java.beans.Beans;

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

public class downloadError_jsp extends HttpJspBase {

	private static java.util.Vector _jspx_includes;

	public java.util.List getIncludes() {
		return _jspx_includes;
	}

	/**
	 * Replaces the five HTML-significant characters with entities and copies every other character
	 * as is; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input returns the
	 * four-letter text null rather than throwing.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "null";
		}
		// Presized to the input length; the buffer grows by itself when entities make the output
		// longer.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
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
      // Arguments: no error page, the page takes part in a session, an 8192-char output buffer,
      // and autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // Keeps the original writer so the catch block can clear its buffer.
      _jspx_out = out;


    out.write("\r\n\r\n");

  ca.syberia.servlet.playback.PlaybackBean playbackBean = null;	
  // Locking the session means two concurrent requests in one session cannot each create a bean and
  // overwrite the other's attribute.
  synchronized (session) {
		playbackBean = (ca.syberia.servlet.playback.PlaybackBean) pageContext.getAttribute("playbackBean", PageContext.SESSION_SCOPE);
		if (playbackBean == null){
				try {
					// Loads the bean through this page's class loader. A missing class is rethrown
					// as InstantiationException and any other failure is wrapped in
					// ServletException; both end in the catch at the bottom.
					playbackBean = (ca.syberia.servlet.playback.PlaybackBean) Beans.instantiate(this.getClass().getClassLoader(), "ca.syberia.servlet.playback.PlaybackBean");
				}
				catch (ClassNotFoundException exc) {
				  throw new InstantiationException(exc.getMessage());
				}
				catch (Exception exc) {
				  throw new ServletException("Cannot create bean of class ca.syberia.servlet.playback.PlaybackBean", exc);
				}
				// Stored in session scope so later requests in this session reuse the same bean.
				pageContext.setAttribute("playbackBean", playbackBean, pageContext.SESSION_SCOPE);
		}  
  }
  

    out.write("\r\n\r\n");
	
	// Is the download in progress ?
	boolean downloadInProgress = application.getAttribute("downloadProgress")
			!= null;

	// Only the presence of the attribute matters, not its value. It lives in the application
	// context, so it is shared by all sessions.
	if (downloadInProgress) {
    
		Log.info(this, 999, "Download In Progress");
		
		String progressLink = null; 
 
		// The URL is written unescaped into both the refresh tag and the link below.
		progressLink = playbackBean.getProgressURL();

    out.write("\r\n\t\t");
 		 // Force page reload after 3 seconds
		 out.write( "<meta http-equiv=\"pragma\" content=\"no-cache\">\r\n");
		 out.write( "\t\t<meta http-equiv=\"refresh\" content=\"");
		 // "3;URL=x" tells the browser to load x after 3 seconds; a null link concatenates to the
		 // text null.
		 out.print("3;URL=" + progressLink);
		 out.write("\">\r\n");
	  out.write("\t\t");
	  out.write("<P style=\"text-align: center;\">\r\n");
	  out.write("\t\tA download is already in progress.  ");
		 out.write("<BR>");
	  out.write("\r\n\t\t");
	  out.write("<A");
	  out.write(" href=\"");
	  out.print(progressLink);
	  out.write('"');
	  out.write('>');
	  out.write("Click Here to Monitor Progress");
	  out.write("</A>");
	  out.write("<BR>");
	  out.write("<BR>\r\n\t\tYou will be automatically forwarded to the progress page in 3 seconds.");
		 out.write("<BR>");
	  out.write("\r\n\t\tYour download will begin when the download in progress is complete.\r\n");
	  out.write("\t\t");
	  out.write("</P>\r\n");

	}
	else { // download not in progress

    out.write("\r\n\t\t");
 		out.write("<HR>\r\n");
		out.write("\t\t");
		out.write("<P>");
		out.write("<B>");
		out.write("The data requested is unavailable at this time.");
		out.write("</B>");
		out.write("</P>\r\n");
		out.write("\t\t");
		out.write("<P>");
		// With no errorMessage parameter, the paragraph shows the text null.
		out.print(escapeHtml(request.getParameter("errorMessage")));
		out.write("</P>\r\n");
		out.write("\t\t");
		out.write("<HR>\r\n");

	} // else download not in progress

    out.write("\r\n");


    } catch (Throwable t) {
      // Discards partial output so the error handling does not follow half a page, then hands the
      // Throwable on.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on success and failure alike, so the pooled page context is always returned.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
