/*
 * Builds the Waveform page from the session's WaveformBean, which is created under a lock on the
 * session the first time. The page first makes sure the application holds the time and amplitude
 * scale lists. It then writes the bean's image query and update interval into a script that
 * reloads the image. After that come the shown channels with their remove links, a form to add one
 * of the other channels, and the scale form with combo boxes from the included comboBox page.
 * Every link and form goes to waveform.page, with parameter names of the form !{waveformBean.x}.
 */
package pages.taurus;

import ca.syberia.servlet.waveform.WaveformBean;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
 * The Waveform menu page: the channels that the session's waveformBean shows, each with a link
 * that removes it, a list of the other time series channels of the store to add, the time and
 * amplitude scales, and the image of the shown channels, which the page reloads every update
 * interval of the bean's image settings while refresh is not paused. The forms set the bean's
 * properties and call its actions through the action servlet (waveform.page).
 */
public class waveform_jsp extends HttpJspBase {

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content and attribute values.
  private static String escapeHtml(Object value) {
    String text = String.valueOf(value);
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
      WaveformBean waveformBean = null;
      // The lock keeps two concurrent requests of one session from each creating a bean, with one
      // replacing the other's.
      synchronized (session) {
        waveformBean = (WaveformBean) pageContext.getAttribute("waveformBean", PageContext.SESSION_SCOPE);
        if (waveformBean == null){
          try {
            // Either failure below goes to the outer catch and so to the error page; the bean is
            // stored only after it was created.
            waveformBean = (WaveformBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.waveform.WaveformBean");
          } catch (ClassNotFoundException exc) {
            throw new InstantiationException(exc.getMessage());
          } catch (Exception exc) {
            throw new ServletException("Cannot create bean of class ca.syberia.servlet.waveform.WaveformBean", exc);
          }
          pageContext.setAttribute("waveformBean", waveformBean, PageContext.SESSION_SCOPE);
        }
      }
      out.write("\r\n");

	// The same scale lists as the sensor page's, shared by all sessions.
	if (application.getAttribute("waveFormHScales") == null) {
	  // A LinkedHashMap keeps insertion order, so the combo box lists the scales from 120 s down
	  // to 5 s; each key is a plain number with its label as the value.
	  LinkedHashMap hScales = new LinkedHashMap();
	  hScales.put("120", "120 s");
	  hScales.put("60", "60 s");
	  hScales.put("30", "30 s");
	  hScales.put("15", "15 s");
	  hScales.put("10", "10 s");
	  hScales.put("5", "5 s");
	  // The entry set, not the map, is stored under the name that the comboBox include gets as its
	  // items parameter.
	  application.setAttribute("waveFormHScales", hScales.entrySet());
	}
	if (application.getAttribute("waveFormVScales") == null) {
	  LinkedHashMap vScales = new LinkedHashMap();
	  // Key 0 is labelled Auto; the other keys run from 20000000 down to 2.
	  vScales.put("0", "Auto");
	  vScales.put("20000000", "20e6");
	  vScales.put("10000000", "10e6");
	  vScales.put("1000000", "1e6");
	  vScales.put("100000", "100e3");
	  vScales.put("10000", "10e3");
	  vScales.put("1000", "1000");
	  vScales.put("100", "100");
	  vScales.put("10", "10");
	  vScales.put("5", "5");
	  vScales.put("2", "2");
	  application.setAttribute("waveFormVScales", vScales.entrySet());
	}

	// Encoded once and reused as the parameter name in the query of every Remove link.
	String currentChannelField = URLEncoder.encode("!{waveformBean.currentChannel}", "UTF-8");
	// The same query feeds both the script variable and the first image URL, so the first image
	// and each reload ask for the same channels.
	String query = waveformBean.getImageSettings().getQueryString();

      // Passes startWaveforms(), percent-encoded, to the header panel as its onLoad value;
      // startWaveforms, below, starts the reload loop.
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=Waveform&onLoad=startWaveforms%28%29", out, false);
      out.write("\r\n\r\n");
      out.write("<script type=\"text/javascript\" language=\"javascript\" src='/scripts/updater.js'>\r\n");
      out.write("</script>\r\n\r\n");
      out.write("<script type=\"text/javascript\" language=\"javascript\">\r\n");
      // The query holds URL-encoded channel names only, so it needs no escaping in a string.
      out.write("  var waveformQuery = \"");
      out.print(query);
      out.write("\";\r\n");
      out.write("  var waveformInterval = ");
      // Written as a bare number and used as the setTimeout delay, which setTimeout counts in
      // milliseconds.
      out.print(waveformBean.getUpdateInterval());
      out.write(";\r\n");
      out.write("  function loadWaveforms()\r\n");
      out.write("  {\r\n");
      out.write("    var image = document.getElementById(\"waveforms\");\r\n");
      // While updatesPaused is true the src is left as it is, but the timer is still set again
      // below, so reloading resumes once it turns false.
      out.write("    if (image != null && !updatesPaused)\r\n");
      out.write("    {\r\n");
      // The current time in the file name makes each URL differ, for example wave123456.png then
      // wave128456.png, so the browser does not reuse a cached image.
      out.write("      image.src = \"/waveform/wave\" + new Date().getTime() + \".png?\" + waveformQuery;\r\n");
      out.write("    }\r\n");
      out.write("    setTimeout(loadWaveforms, waveformInterval);\r\n");
      out.write("  }\r\n");
      out.write("  function startWaveforms()\r\n");
      out.write("  {\r\n");
      out.write("    showUpdateButtons();\r\n");
      out.write("    setTimeout(loadWaveforms, waveformInterval);\r\n");
      out.write("  }\r\n");
      out.write("</script>\r\n\r\n");

      out.write("<TABLE>\r\n");
      out.write("  <TR><TD COLSPAN=\"2\"><U><B>Channels Shown</B></U></TD></TR>\r\n");

	List selected = waveformBean.getSelectedChannels();
	for (Iterator channels = selected.iterator(); channels.hasNext();) {
	  String channel = (String) channels.next();

      out.write("  <TR><TD CLASS=\"DATA\">");
      out.print(escapeHtml(channel));
      out.write("</TD>\r\n");
      out.write("      <TD><A href=\"waveform.page?");
      out.print(currentChannelField);
      out.write("=");
      // The channel is URL-encoded for the query and then HTML-escaped for the attribute; for the
      // same reason the separator is written as &amp;.
      out.print(escapeHtml(URLEncoder.encode(channel, "UTF-8")));
      out.write("&amp;action=");
      out.print(URLEncoder.encode("!{waveformBean.unsubscribe}", "UTF-8"));
      out.write("\" onClick=\"return stopRefresh();\">Remove");
      out.write("</A>");
      out.write("</TD></TR>\r\n");

	}
	// With no channel shown, the table says None and no Remove All link is written.
	if (selected.isEmpty()) {

      out.write("  <TR><TD COLSPAN=\"2\">None");
      out.write("</TD></TR>\r\n");

	} else {

      out.write("  <TR><TD COLSPAN=\"2\"><A href=\"waveform.page?action=");
      out.print(URLEncoder.encode("!{waveformBean.unsubscribeAll}", "UTF-8"));
      out.write("\" onClick=\"return stopRefresh();\">Remove All");
      out.write("</A>");
      out.write("</TD></TR>\r\n");

	}

      out.write("</TABLE>\r\n\r\n");

	// Copied into a new Vector; when the list is empty the add form is left out entirely.
	List unselected = new Vector(waveformBean.getUnselectedAvailableChannels());
	if (!unselected.isEmpty()) {

      out.write("<FORM name=\"wfAddForm\" action=\"waveform.page\" onsubmit=\"return stopRefresh();\">\r\n");
      // The hidden action names the bean's subscribe action, and the select below supplies the
      // chosen channel as currentChannel.
      out.write("<INPUT type=\"hidden\" name=\"action\" value=\"!{waveformBean.subscribe}\">\r\n");
      out.write("<SELECT name=\"!{waveformBean.currentChannel}\">\r\n");

	  for (Iterator channels = unselected.iterator(); channels.hasNext();) {
	    String channel = (String) channels.next();

      out.write("  <OPTION value=\"");
      out.print(escapeHtml(channel));
      out.write("\">");
      out.print(escapeHtml(channel));
      out.write("</OPTION>\r\n");

	  }

      out.write("</SELECT>\r\n");
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Show\">\r\n");
      out.write("</FORM>\r\n\r\n");

	}

      out.write("<FORM name=\"wfScaleForm\" action=\"waveform.page\" onsubmit=\"return stopRefresh();\">\r\n");
      out.write("<TABLE>\r\n");
      out.write("  <TR>");
      out.write("<TD ALIGN=\"right\">");
      out.write("<B>Time:");
      out.write("</B>");
      out.write("</TD>\r\n");
      out.write("      <TD>");
      // The selected item is the bean's current scale as text, which lets the combo box mark it;
      // the onChange value submits wfScaleForm.
      JspRuntimeLibrary.include(request, response, "/pages/util/comboBox.jsp?name=%21%7BwaveformBean.horizontalScale%7D&items=waveFormHScales&selectedItem=" + URLEncoder.encode("" + waveformBean.getHorizontalScale()) + "&" + "onChange=" + "safeFormSubmit%28document.wfScaleForm%29%3B", out, false);
      out.write("</TD>\r\n");
      out.write("      <TD ALIGN=\"right\">");
      out.write("<B>Scale:");
      out.write("</B>");
      out.write("</TD>\r\n");
      out.write("      <TD>");
      JspRuntimeLibrary.include(request, response, "/pages/util/comboBox.jsp?name=%21%7BwaveformBean.verticalScale%7D&items=waveFormVScales&selectedItem=" + URLEncoder.encode("" + waveformBean.getVerticalScale()) + "&" + "onChange=" + "safeFormSubmit%28document.wfScaleForm%29%3B", out, false);
      out.write("</TD>\r\n");
      out.write("      <TD>");
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Set\">");
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("</TABLE>\r\n");
      out.write("</FORM>\r\n\r\n");

	// Until the bean is ready no image tag is written; loadWaveforms then finds no element with
	// the id waveforms and only sets its timer again.
	if (waveformBean.isReady()) {

      out.write("<IMG ID='waveforms' ALT='Waveform Image' SRC=\"/waveform/wave");
      // The server's time does the same job here that new Date().getTime() does in the script: it
      // keeps the first image from being served from the cache.
      out.print(System.currentTimeMillis());
      out.write(".png?");
      // Unlike in the script, the query is HTML-escaped here because it sits inside an attribute.
      out.print(escapeHtml(query));
      out.write("\"\r\n\tstyle='margin: 0px; border: 0px; padding: 0px; line-height: 0px;'>\r\n\r\n");

	}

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
