/*
 * Lists discovered instruments as an HTML table, or a one-line state message when there is nothing
 * to list. The page asks MissionControl for the running discovery and the configuration owner for
 * the enable flag. A null discovery is explained as either disabled or not running. Otherwise the
 * page sorts the discovered instruments by identifier and writes one row per instrument. Every
 * value that comes from an instrument passes through escapeHtml before it is written.
 */
package pages.central;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.configuration.DiscoveryResourceOwner;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.util.DateFormats;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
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

/**
 * The instruments that this Central's discovery has found on the network, by instrument: the
 * address of each (a link to its web pages), when it was last heard from and whether it is still
 * alive. Without a running discovery it says why.
 */
public class discoveryBody_jsp extends HttpJspBase {

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content and attribute values.
  private static String escapeHtml(Object value) {
    // String.valueOf turns a null argument into the text "null", so the method never fails on
    // null. For example, "R&D <1>" becomes "R&amp;D &lt;1&gt;".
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

  // Instruments in the order of their names.
  private static final Comparator BY_INSTRUMENT = new Comparator() {
    public int compare(Object first, Object second) {
      // Compares the identifier strings with String.compareTo, which is case-sensitive: "Z1" sorts
      // before "a1".
      return ((NetworkInstrument) first).getInstrumentId().getString()
        .compareTo(((NetworkInstrument) second).getInstrumentId().getString());
    }
  };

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
      // Failures while building the list are forwarded to the Central error page.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			"/pages/central/util/errorPage.jsp", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

	// The returned discovery may be null, and the branch below depends on that.
	Discovery discovery = MissionControl.instance().getDiscovery();
	DiscoveryResourceOwner discoveryConfig = DiscoveryResourceOwner.instance();

      out.write("<H1>Discovered Instruments</H1>\r\n");

	if (discovery == null) {
	  // A missing configuration owner counts the same as discovery switched off, so the page links
	  // to Configuration. The ampersand in the link is written as &amp; because it sits inside an
	  // HTML attribute.
	  if (discoveryConfig == null || !discoveryConfig.isEnableDiscovery()) {
      out.write("<P ID=\"discoveryState\">Discovery is disabled. It can be enabled in the <A HREF=\"/pages/central/configuration/configuration.page?newbread=true&amp;pageTitle=Configuration\">Configuration</A>.</P>\r\n");
	  } else {
      out.write("<P ID=\"discoveryState\">Discovery is not running.</P>\r\n");
	  }
	} else {
	  // The array is sorted in place by Arrays.sort before any row is written.
	  NetworkInstrument[] instruments = discovery.getNetworkInstruments();
	  Arrays.sort(instruments, BY_INSTRUMENT);
	  // An empty list gets a message instead of a table with only a heading row.
	  if (instruments.length == 0) {
      out.write("<P ID=\"discoveryState\">No instruments have been found yet.</P>\r\n");
	  } else {
      out.write("<TABLE>\r\n  <TR><TH>Instrument</TH><TH>Address</TH><TH>Last Heard</TH><TH>State</TH></TR>\r\n");
	    for (int i = 0; i < instruments.length; i++) {
	      NetworkInstrument instrument = instruments[i];
	      String state;
	      // isAlive is tested first, so an instrument that is not alive shows "Gone" even if
	      // isPossiblyGone is true. Only a live instrument can show "Possibly Gone".
	      if (!instrument.isAlive()) {
	        state = "Gone";
	      } else if (instrument.isPossiblyGone()) {
	        state = "Possibly Gone";
	      } else {
	        state = "Alive";
	      }
      out.write("  <TR><TD CLASS=\"DATA\">");
      out.print(escapeHtml(instrument.getInstrumentId().getString()));
      out.write("</TD><TD CLASS=\"DATA\"><A HREF=\"");
      // The escaped URL sits inside a double-quoted HREF, where an unescaped '"' would end the
      // attribute.
      out.print(escapeHtml(instrument.getUrl()));
      out.write("\">");
      out.print(escapeHtml(instrument.getAddress().getHostAddress() + ":" + instrument.getHttpPort()));
      out.write("</A></TD><TD CLASS=\"DATA\">");
      out.print(escapeHtml(DateFormats.getISO8601NoZone().format(instrument.getTime())));
      out.write("</TD><TD CLASS=\"DATA\">");
      // Printed without escaping because state is always one of the three fixed words set above.
      out.print(state);
      out.write("</TD></TR>\r\n");
	    }
      out.write("</TABLE>\r\n");
	  }
	}
      // A relative link, resolved by the browser against the URL of the page that included this
      // body.
      out.write("<P><A HREF=\"discovery.page\">Refresh</A></P>\r\n");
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
