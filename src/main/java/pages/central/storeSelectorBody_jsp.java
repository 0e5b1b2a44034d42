/*
 * Shows and handles the store selection form. When a request carries select, it checks the
 * directory and optional instrument, then changes the store configuration, reopens the store and
 * commits, turning each outcome into a one-line message. Either way it then reads the current
 * store, or the reason there is none, and the configured metadata filter. It writes the message, a
 * table for the store in use, a contents link when a store exists, and the form posting back to
 * storeSelector.page. Errors not caught here go to the Central error page.
 */
package pages.central;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.configuration.CentralStoreResourceOwner;
import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigData;
import ca.syberia.cfg.ValidationException;
import ca.syberia.np.InstrumentId;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;

import java.io.File;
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
 * Chooses the store that the Central reads: the directory that holds it and, optionally, the
 * instrument whose metadata it uses. "select" opens the store found in the directory (its file id
 * as the Central finds it), saves the choice in the configuration and reports the outcome; the
 * page then shows the store in use and links to its contents.
 */
public class storeSelectorBody_jsp extends HttpJspBase {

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

  private static void writeRow(JspWriter out, String label, String html) throws IOException {
    out.write("  <TR><TD ALIGN=\"right\"><B>");
    out.write(label);
    out.write("</B></TD><TD CLASS=\"DATA\">");
    out.write(html);
    out.write("</TD></TR>\r\n");
  }

  private static String messageOf(Exception e) {
    // When getMessage is null, this falls back to toString, which still names the exception class.
    return e.getMessage() == null ? e.toString() : e.getMessage();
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

	MissionControl missionControl = MissionControl.instance();
	// The cast requires the configured owner to be the Central kind. Any other kind throws
	// ClassCastException, which reaches the error page.
	CentralStoreResourceOwner storeConfig = (CentralStoreResourceOwner) StoreResourceOwner.instance();
	String message = null;

	// Only the parameter's presence counts; the button's value is never read.
	if (request.getParameter("select") != null) {
	  String directory = request.getParameter("directory");
	  String instrument = request.getParameter("instrument");
	  // Missing fields count as empty and surrounding spaces are dropped, so " /data " is checked
	  // as /data.
	  directory = (directory == null) ? "" : directory.trim();
	  instrument = (instrument == null) ? "" : instrument.trim();

	  InstrumentId metadataFilter = null;
	  // A parse failure leaves the filter null. The check below tells that apart from an empty
	  // field by the instrument text's length.
	  if (instrument.length() > 0) {
	    try {
	      metadataFilter = InstrumentId.parseId(instrument);
	    } catch (NumberFormatException e) {
	      metadataFilter = null;
	    }
	  }

	  // Checks run in order and the first failure alone is reported, before any configuration is
	  // touched. For example, an empty directory with a bad instrument reports only the directory.
	  if (directory.length() == 0) {
	    message = "Enter the directory that holds the store.";
	  } else if (!new File(directory).isDirectory()) {
	    message = directory + " is not a directory.";
	  } else if (instrument.length() > 0 && metadataFilter == null) {
	    message = instrument + " is not an instrument (for example taurus_1234).";
	  } else {
	    // the file id of a store already in the directory, preferring the configured one
	    String fileId = missionControl.getStoreFileId(directory);
	    // When no store is found, nothing is changed and only the message is set.
	    if (!storeConfig.storeExists(directory, fileId)) {
	      message = "There is no store in " + directory + ".";
	    } else {
	      try {
	        Log.info(this, 1, "User selected the store " + fileId + " in " + directory);
	        // Location, file id and filter are set before the reopen, and the commit comes only
	        // after it. A StoreException from the reopen therefore skips the commit.
	        storeConfig.setStoreLocation(directory);
	        storeConfig.setStoreFileId(fileId);
	        // a null filter leaves the current one
	        storeConfig.setMetadataFilter(metadataFilter);
	        missionControl.closeAndReopenStore();
	        ConfigData.commitChanges();

	        NPStore store = NPStore.instance();
	        // Success is judged by the store now open. It must not be closed, and its directory
	        // must equal the entered one as a File, so /data and /data/ match.
	        if (store.isClosed() || !new File(store.getStoreDirectory()).equals(new File(directory))) {
	          message = "Could not open the store in " + directory + ".";
	        } else {
	          message = "The store in " + directory + " is now open.";
	        }
	      } catch (ValidationException e) {
	        message = "Could not select the store: " + messageOf(e) + ". No changes have been made.";
	      } catch (CommitException e) {
	        // Reaching the commit means the reopen already succeeded, so this message reports a
	        // store in use whose choice was not saved.
	        message = "The store was opened, but the configuration could not be saved: " + messageOf(e);
	      } catch (StoreException e) {
	        message = "Could not open the store in " + directory + ": " + messageOf(e);
	      }
	    }
	  }
	}

	// the store in use now
	NPStore store = null;
	String storeState = null;
	try {
	  store = NPStore.instance();
	  // Closed wins over not ready; any other store is shown as Open.
	  storeState = store.isClosed() ? "Closed" : (store.isReady() ? "Open" : "Not Ready");
	} catch (NoStoreException nse) {
	  // Either exception leaves store null. An empty or missing short message becomes No Store,
	  // and the State row shows this text instead of a state.
	  storeState = nse.getShortMessage();
	  if (storeState == null || storeState.length() == 0) {
	    storeState = "No Store";
	  }
	} catch (StoreException se) {
	  storeState = se.getMessage();
	}
	InstrumentId currentFilter = storeConfig.getMetadataSourceFilter();

      out.write("<H1>Store Selection</H1>\r\n");

	if (message != null) {
      out.write("<P><FONT COLOR=\"#FF0000\"><B ID=\"message\">");
      out.print(escapeHtml(message));
      out.write("</B></FONT></P>\r\n");
	}

      out.write("<TABLE>\r\n");
	// With no store object, the configured directory and file id are shown in place of the open
	// store's.
	writeRow(out, "Directory:", escapeHtml(store == null ? storeConfig.getStoreDirectory() : store.getStoreDirectory()));
	writeRow(out, "File ID:", escapeHtml(store == null ? storeConfig.getStoreFileId() : store.getStringFilePrefix()));
	writeRow(out, "Instrument:", escapeHtml(currentFilter == null ? "" : currentFilter.getString()));
	writeRow(out, "State:", escapeHtml(storeState));
      out.write("</TABLE>\r\n");

	// The link is shown whenever a store object was obtained, even if it is closed.
	if (store != null) {
      out.write("<P><A HREF=\"store.page\">Store Contents</A></P>\r\n");
	}

      out.write("\r\n<H1>Select a Store</H1>\r\n");
      out.write("<FORM NAME=\"storeSelector\" METHOD=\"POST\" ACTION=\"storeSelector.page\">\r\n");
      out.write("<TABLE>\r\n");
      out.write("  <TR><TD ALIGN=\"right\">Directory:</TD><TD><INPUT TYPE=\"text\" NAME=\"directory\" SIZE=\"40\" VALUE=\"");
      // Both fields are filled from the configuration as it stands after any select above, not
      // from the submitted text.
      out.print(escapeHtml(storeConfig.getStoreDirectory()));
      out.write("\"></TD></TR>\r\n");
      out.write("  <TR><TD ALIGN=\"right\">Instrument:</TD><TD><INPUT TYPE=\"text\" NAME=\"instrument\" SIZE=\"20\" VALUE=\"");
      out.print(escapeHtml(currentFilter == null ? "" : currentFilter.getString()));
      out.write("\"> (whose metadata the store uses)</TD></TR>\r\n");
      // Posting this button sends the select parameter that starts the handling at the top of the
      // page.
      out.write("  <TR><TD></TD><TD><INPUT CLASS=\"NMXBUTTON\" TYPE=\"submit\" NAME=\"select\" VALUE=\"Select\"></TD></TR>\r\n");
      out.write("</TABLE>\r\n");
      out.write("</FORM>\r\n");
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
