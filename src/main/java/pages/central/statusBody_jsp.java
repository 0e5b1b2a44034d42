/*
 * Writes an HTML fragment of two tables, which status_jsp includes between its header and footer.
 * The first table describes this Central and its licence, the second the store it reads. Values
 * from the system pass through escapeHtml before writeRow puts them in a table cell, and writeRow
 * writes its label and cell text exactly as given. A missing store does not fail the page, because
 * the store lookup's exceptions become a single State row.
 */
package pages.central;

import ca.syberia.apollo.ApolloVersion;
import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.status.SohData;
import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.licence.Licence;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;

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

/**
 * Body of the Central start page: this Central (instrument, version, start time), its licence
 * and the store it reads (directory, state and use), or why there is no store.
 */
public class statusBody_jsp extends HttpJspBase {

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes text for use inside HTML content and attribute values.
  private static String escapeHtml(Object value) {
    // String.valueOf turns null into the text null instead of throwing.
    String text = String.valueOf(value);
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        // The single quote is written as a numeric reference, so values fit inside attributes
        // quoted with either mark. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Neither argument is escaped here. Callers escape values first and pass fixed labels.
   */
  private static void writeRow(JspWriter out, String label, String html) throws IOException {
    out.write("  <TR><TD ALIGN=\"right\"><B>");
    out.write(label);
    out.write("</B></TD><TD CLASS=\"DATA\">");
    out.write(html);
    out.write("</TD></TR>\r\n");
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

	MissionControl missionControl = MissionControl.instance();
	// The licence may be null. That case is checked before any licence field is read.
	Licence licence = missionControl.getLicence();

      out.write("<H1>Apollo Central</H1>\r\n");
      out.write("<TABLE>\r\n");
	writeRow(out, "Instrument:", escapeHtml(missionControl.getInstrumentId().getString()));
	writeRow(out, "Version:", escapeHtml(ApolloVersion.getVersion()));
	// The start time is written in ISO 8601 form without a zone.
	writeRow(out, "Started:", escapeHtml(DateFormats.getISO8601NoZone().format(missionControl.getStartTime())));
	// A licence without a product name gets the same row as no licence at all. That row's text is
	// fixed, so it is written unescaped.
	if (licence != null && licence.getProductName() != null) {
	  writeRow(out, "Licence:", escapeHtml(licence.getProductName() + " - " + licence.getSerialNumber()));
	} else {
	  writeRow(out, "Licence:", "None: no licensed features enabled");
	}
      out.write("</TABLE>\r\n\r\n");

      out.write("<H1>Store</H1>\r\n");
      out.write("<TABLE>\r\n");

	NPStore store = null;
	String storeMessage = null;
	// Either exception leaves store null and gives the State row its text. An empty or missing
	// short message from NoStoreException becomes No Store.
	try {
	  store = NPStore.instance();
	} catch (NoStoreException nse) {
	  storeMessage = nse.getShortMessage();
	  if (storeMessage == null || storeMessage.length() == 0) {
	    storeMessage = "No Store";
	  }
	} catch (StoreException se) {
	  storeMessage = se.getMessage();
	}

	if (store == null) {
	  writeRow(out, "State:", escapeHtml(storeMessage));
	} else {
	  String state;
	  // Checks run in order, so Closed wins over not ready, and not ready wins over read only.
	  // Recording is shown only when none of them apply.
	  if (store.isClosed()) {
	    state = "Closed";
	  } else if (!store.isReady()) {
	    // A non-negative percent left means a reindex is running. For example, 30 left shows
	    // Reindexing 70% complete, while a negative value shows Not Ready.
	    state = store.getReindexPercentLeft() >= 0
	      ? "Reindexing " + (100 - store.getReindexPercentLeft()) + "% complete"
	      : "Not Ready";
	  } else if (missionControl.isStoreReadOnly()) {
	    state = "Read Only";
	  } else {
	    state = "Recording";
	  }
	  writeRow(out, "Directory:", escapeHtml(store.getStoreDirectory()));
	  writeRow(out, "State:", escapeHtml(state));
	  // The string form of percentUsed goes through truncToPrecision with 1, and the size through
	  // formatBytes with 2. This cell is not escaped, and &nbsp; keeps it on one line.
	  writeRow(out, "Used:", DisplayFormatter.truncToPrecision(String.valueOf(store.percentUsed()), 1)
	    + "%&nbsp;of&nbsp;" + SohData.formatBytes(store.getSize(), 2));
	}

      out.write("</TABLE>\r\n");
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
