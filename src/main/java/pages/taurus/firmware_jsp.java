/*
 * Shows firmware versions. It refreshes the FirmwareInformation singleton and fills a fixed 10×3
 * table with name, version and date for each component reported as populated. It then renders the
 * header panel and a two-tab bar, an optional product-version table, one row per filled slot, and
 * a date row when a date is present. A download link is added for browsers other than the device's
 * own, and the footer panel closes the page.
 */
package pages.taurus;

import ca.syberia.apollo.info.FirmwareInformation;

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

public class firmware_jsp extends HttpJspBase {

	private static java.util.Vector _jspx_includes;

	public java.util.List getIncludes() {
		return _jspx_includes;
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
      pageContext = _jspxFactory.getPageContext(this, request, response,
			"/pages/taurus/util/errorPage.jsp", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


    out.write("\r\n");
    out.write("\r\n");
    out.write("\r\n\r\n");

 FirmwareInformation firmwareInformation = FirmwareInformation.instance();
  // Refreshed before any getter is read, so the table below reflects the refreshed values.
  firmwareInformation.refresh();	

  // one row per component: name, version, creation date
  String firmware[][] = new String[10][3];

  if (firmwareInformation.isArmPopulated()) {
   	  firmware[0][0] = "Digital Processor";     
      firmware[0][1] = firmwareInformation.getArmVersion();
      firmware[0][2] = firmwareInformation.getArmCreationDate();
    }

    if (firmwareInformation.isDspPopulated()) {
      firmware[1][0] =  "Signal Processor";
      firmware[1][1] =  firmwareInformation.getDspVersion();
      firmware[1][2] =  firmwareInformation.getDspCreationDate();
    }

    if (firmwareInformation.isPowerPopulated()) {
      firmware[2][0] =  "Power Manager";
      firmware[2][1] =  firmwareInformation.getPowerVersion();
      firmware[2][2] =  firmwareInformation.getPowerCreationDate();
    }
	
    if (firmwareInformation.isCoeffPopulated()) {
      firmware[3][0] =  "Filter Coefficients";
      firmware[3][1] =  firmwareInformation.getCoeffVersion();
      firmware[3][2] =  firmwareInformation.getCoeffCreationDate();
    }

    if (firmwareInformation.isFpgaPopulated()) {
      firmware[4][0] =  "Fpga";
      firmware[4][1] =  firmwareInformation.getFpgaVersion();
      firmware[4][2] =  firmwareInformation.getFpgaCreationDate();
    }

    if (firmwareInformation.isUbootPopulated()) {
      firmware[5][0] =  "Flash Boot System";
      firmware[5][1] =  firmwareInformation.getUbootVersion();
    }

    if (firmwareInformation.isRfsPopulated()) {
      firmware[6][0] =  "Root File System";
      firmware[6][1] =  firmwareInformation.getRfsVersion();
    }

    if (firmwareInformation.isKernelPopulated()) {
      firmware[7][0] =  "Kernel";
      firmware[7][1] =  firmwareInformation.getKernelVersion();
    }

    if (firmwareInformation.isApolloPopulated()) {
      firmware[8][0] =  "Apollo";
      firmware[8][1] = firmwareInformation.getApolloVersion();
    }

    if (firmwareInformation.isBrowserPopulated()) {
      firmware[9][0] =  "Browser";
      firmware[9][1] =  firmwareInformation.getBrowserVersion();
      firmware[9][2] =  firmwareInformation.getBrowserCreationDate();
    }
	
    out.write("\r\n\r\n");
    JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=System+Info", out, false);
    out.write("\r\n\r\n");
    out.write("\r\n");
    // activeTab=1 marks the first tab (Firmware) as active. The tab URLs are percent-encoded, with
    // %2F standing for '/'.
    JspRuntimeLibrary.include(request, response, "/pages/util/tabs.jsp?activeTab=1&tabName1=Firmware&tabUrl1=%2Fpages%2Ftaurus%2Ffirmware.page&tabName2=Hardware&tabUrl2=%2Fpages%2Ftaurus%2Fhardware.page", out, false);
    out.write("\r\n\r\n\r\n");



  // The product-version table appears only when that value is populated; the component table below
  // is always drawn.
  if (firmwareInformation.isTaurusProductPopulated()) {

    out.write("\r\n\r\n");
	out.write("<TABLE");
	out.write(" width=\"100%\"");
	out.write('>');
	out.write("\r\n\t");
	out.write("<TR>" + "\r\n\t\t");
	out.write("<TD>");
	out.write("<B>");
	out.write("Taurus Firmware");
	out.write("</B>");
	out.write("</TD>" + "\r\n\t\t");
	out.write("<TD");
	out.write(" align=\"right\"");
	out.write(" valign=\"bottom\"");
	out.write('>');
	out.write(" V: ");
	out.write("</TD>" + "\r\n\t\t");
	out.write("<TD");
	out.write(" valign=\"bottom\"");
	out.write(" class=\"DATA\" ");
	out.write('>');
	out.print(firmwareInformation.getTaurusProductVersion());
	out.write("</TD>" + "\r\n\t");
	out.write("</TR>" + "\r\n");
	out.write("</TABLE>" + "\r\n");

  }

    out.write("\r\n\r\n");
	out.write("<IMG");
	out.write(" HEIGHT=\"1\"");
	out.write(" WIDTH=\"100%\"");
	out.write(" SRC=\"/images/black.gif\"");
	out.write('>');
	out.write("\r\n\r\n");
	out.write("<TABLE");
	out.write(" width=\"100%\"");
	out.write('>');
	out.write("\r\n");

	// Walks all ten slots; a slot renders only when its name is set. For example, if only the
	// first two components are populated, rows 0 and 1 are shown.
	for (int i=0; i<firmware.length; i++) {
	if (firmware[i][0] != null) {

    out.write("\r\n\t");
	out.write("<TR>" + "\r\n\t\t");
	out.write("<TD");
	out.write(" colspan=\"2\"");
	out.write('>');
	out.write("<B>");
	out.print(firmware[i][0]);
	out.write("</B>");
	out.write("</TD>" + "\r\n    \t");
	out.write("<TD");
	out.write(" align=\"right\"");
	out.write(" valign=\"bottom\"");
	out.write('>');
	out.write("V:");
	out.write("</TD>" + "\r\n \t");
	out.write('\t');
	out.write("<TD");
	out.write(" valign=\"bottom\"");
	out.write(" class=\"DATA\"");
	out.write('>');
	// JspWriter prints a null version as the text null.
	out.print(firmware[i][1]);
	out.write("</TD>" + "\r\n\t");
	out.write("</TR>");
	out.write("\t\t");
	out.write(" \t\t\r\n");
 	// The version row is already closed at this point, so skipping the date row leaves the table
 	// well-formed.
 	if (firmware[i][2] == null) {
 		continue;  // no date to show for this row
 	}

    out.write("\t\r\n\t");
	out.write("<TR>" + "\r\n\t\t");
	out.write("<TD");
	out.write(" align=\"right\"");
	out.write('>');
	// The split writes join into four &nbsp; entities that indent "Date:".
	out.write("&");
	out.write("nbsp;&");
	out.write("nbsp;&");
	out.write("nbsp;&");
	out.write("nbsp;Date:");
	out.write("</TD>" + "\r\n\t\t");
	out.write("<TD");
	out.write(" colspan=\"3\"");
	out.write(" class=\"DATA\"");
	out.write('>');
	out.print(firmware[i][2]);
	out.write("</TD>" + "\r\n\t");
	out.write("</TR>\t");
	out.write("\r\n");
	}
	}
	out.write("\r\n");
	out.write("</TABLE>" + "\r\n\r\n");

  // The link is omitted when the request comes from the device's own browser. The host is the
  // application attribute ipAddress, which prints as null if unset.
  if (!ca.syberia.servlet.TaurusServletUtilities.isTaurusBrowser(request)) {

    out.write("\r\n\t      ");
	out.write("<BR>" + "\r\n\t      ");
	out.write("<A");
	out.write(" HREF=\"http://");
	out.print(application.getAttribute("ipAddress"));
	out.write("/id/download\"");
	out.write(" >" + "\r\n\t        Download");
	out.write("</A>");
	out.write(" ");
	out.write("<BR>" + "\r\n");
	}

    out.write("\r\n\r\n");
    JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
    out.write("\r\n");

    } catch (Throwable t) {
      // Clears buffered output, then handlePageException sends the failure to the configured error
      // page.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Returns the page context whether rendering succeeded or failed.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
