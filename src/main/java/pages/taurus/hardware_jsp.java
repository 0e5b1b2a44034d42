/*
 * Renders the hardware information page as HTML from the HardwareInformation object returned by
 * instance(), which is refreshed once before any of its values are read. It writes a header panel
 * and a two-tab strip, then an optional version table and a table of board sections: Taurus, back
 * plane, analog processor, control processor, digital processor and display assembly. Each section
 * appears only when its populated check returns true, and each shows a serial number, bin, BOM
 * version and assembly version. The page ends with the tab anchor and footer includes. A failure
 * while rendering discards unsent output and hands the exception to the page context, which names
 * an error page.
 */
package pages.taurus;

import ca.syberia.apollo.info.HardwareInformation;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;

import org.apache.jasper.runtime.HttpJspBase;

public class hardware_jsp extends HttpJspBase {

  private static java.util.Vector _jspx_includes;

  public java.util.List getIncludes() {
    return _jspx_includes;
  }

  /**
   * Every request method takes this same path, and the whole page goes into one buffered JspWriter
   * obtained from the page context.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    // These start as null so the catch and finally blocks can tell how far setup got before a
    // failure.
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
      // The arguments name the error page, ask for a session, set an 8192-character buffer and
      // turn on autoflush, so once more than 8192 characters are written they are sent and can no
      // longer be discarded by the catch block.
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


  // refresh runs before the first getter, so every value printed below comes from data refreshed
  // during this request rather than from an earlier one.
  HardwareInformation hardwareInformation = HardwareInformation.instance();
  hardwareInformation.refresh();

      out.write("\r\n\r\n");
      // With flush set to false, the included header's output joins this page's buffer in place;
      // the plus in the query string decodes to a space, giving the title "System Info".
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=System+Info", out, false);
      out.write("\r\n\r\n\r\n");
      out.write("\r\n");
      // Two tabs are passed, and activeTab is 2, the index of the Hardware entry; the
      // percent-encoded %2F sequences decode to slashes, so tabUrl2 is
      // /pages/taurus/hardware.page.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/util/tabs.jsp?activeTab=2&tabName1=Firmware&tabUrl1=%2Fpages%2Ftaurus%2Ffirmware.page&tabName2=Hardware&tabUrl2=%2Fpages%2Ftaurus%2Fhardware.page", out, false);
      out.write("\r\n\r\n");

// Without a populated Taurus board no version table is written, and the separator image follows
// the tabs directly.
if (hardwareInformation.isTaurusPopulated()) { 

      out.write("\r\n  ");
      out.write("<TABLE width=\"100%\">\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TD>");
      out.write("<B>Taurus Hardware");
      out.write("</B>");
      out.write("</TD>\r\n\t\t");
      out.write("<TD align=\"right\" valign=\"bottom\"> ");
      out.write("<b>V:");
      out.write("</b> ");
      out.write("</TD>\r\n\t\t");
      out.write("<TD valign=\"bottom\" class=\"DATA\" >");
      out.print( hardwareInformation.getTaurusVersion());
      out.write("</TD>\r\n\t");
      out.write("</TR>\r\n  ");
      out.write("</TABLE>\r\n");
 } 

      out.write("\r\n\r\n");
      out.write("<IMG HEIGHT=\"1\" WIDTH=\"100%\" SRC=\"/images/black.gif\">\r\n\r\n");
      // The table is opened here and closed after the last section whatever the checks return, so
      // with no board populated an empty table is still sent.
      out.write("<TABLE>\r\n");

// The same populated check is made again, so the Taurus rows follow the same condition as the
// version header above.
if (hardwareInformation.isTaurusPopulated()) { 

      out.write("\r\n      ");
      // Every section uses the same two-row layout: a label cell spanning 3 columns plus an S/N
      // label and value makes 5 columns, and the second row has a spacer, then Bin, BOM V and Assy
      // V label and value pairs, making 7 cells.
      out.write("<TR>");
      out.write("<TD COLSPAN=\"3\">");
      out.write("<B>Taurus");
      out.write("</B>");
      out.write("</TD>\r\n          ");
      out.write("<TD ALIGN=\"right\" VALIGN=\"bottom\"> S/N: ");
      out.write("</TD>\r\n          ");
      out.write("<TD VALIGN=\"bottom\" CLASS=\"DATA\">");
      out.print( hardwareInformation.getTaurusSerial());
      out.write("</TD>");
      out.write("</TR>\r\n");
      out.write("\t    ");
      out.write("<TR>");
      out.write("<TD>&nbsp;&nbsp;&nbsp;&nbsp;");
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">Bin: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTaurusBin());
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">BOM V: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTaurusBomVersion());
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">Assy V: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTaurusAssemblyVersion());
      out.write("</TD>");
      out.write("</TR>\r\n");

 } 

      out.write("\r\n\r\n");

       // The back plane rows use the Tbc getters and are written only when isTbcPopulated returns
       // true, independent of the Taurus check.
       if ( hardwareInformation.isTbcPopulated()) { 

      out.write("\r\n      ");
      out.write("<TR>");
      out.write("<TD COLSPAN=\"3\">");
      out.write("<B>Back Plane");
      out.write("</B>");
      out.write("</TD>\r\n          ");
      out.write("<TD ALIGN=\"right\" VALIGN=\"bottom\"> S/N: ");
      out.write("</TD>\r\n          ");
      out.write("<TD VALIGN=\"bottom\" CLASS=\"DATA\">");
      out.print( hardwareInformation.getTbcSerial());
      out.write("</TD>");
      out.write("</TR>\r\n      ");
      out.write("<TR>");
      out.write("<TD>&nbsp;&nbsp;&nbsp;&nbsp;");
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">Bin: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTbcBin());
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">BOM V: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTbcBomVersion());
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">Assy V: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTbcAssemblyVersion());
      out.write("</TD>");
      out.write("</TR>\r\n");
 } 

      out.write("\r\n\r\n");

// The analog processor rows use the Tap getters and depend only on isTapPopulated.
if ( hardwareInformation.isTapPopulated()) { 

      out.write("\r\n      ");
      out.write("<TR>");
      out.write("<TD COLSPAN=\"3\">");
      out.write("<B>Analog Processor");
      out.write("</B>");
      out.write("</TD>\r\n          ");
      out.write("<TD ALIGN=\"right\" VALIGN=\"bottom\"> S/N: ");
      out.write("</TD>\r\n          ");
      out.write("<TD VALIGN=\"bottom\" CLASS=\"DATA\">");
      out.print( hardwareInformation.getTapSerial());
      out.write("</TD>");
      out.write("</TR>\r\n      ");
      out.write("<TR>");
      out.write("<TD>&nbsp;&nbsp;&nbsp;&nbsp;");
      out.write("</TD>\r\n          ");
      out.write("<TD ALIGN=\"right\">Bin: ");
      out.write("</TD>\r\n          ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTapBin());
      out.write("</TD>\r\n          ");
      out.write("<TD ALIGN=\"right\">BOM V: ");
      out.write("</TD>\r\n          ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTapBomVersion());
      out.write("</TD>\r\n          ");
      out.write("<TD ALIGN=\"right\">Assy V: ");
      out.write("</TD>\r\n          ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTapAssemblyVersion());
      out.write("</TD>");
      out.write("</TR>\r\n");
 } 

      out.write("\r\n\r\n");

// The control processor rows use the Tcp getters and depend only on isTcpPopulated.
if (hardwareInformation.isTcpPopulated()) { 

      out.write("\r\n      ");
      out.write("<TR>");
      out.write("<TD COLSPAN=\"3\">");
      out.write("<B>Control Processor");
      out.write("</B>");
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\" VALIGN=\"bottom\"> S/N: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD VALIGN=\"bottom\" CLASS=\"DATA\">");
      out.print( hardwareInformation.getTcpSerial());
      out.write("</TD>");
      out.write("</TR>\r\n      ");
      out.write("<TR>");
      out.write("<TD>&nbsp;&nbsp;&nbsp;&nbsp;");
      out.write("</TD>\r\n          ");
      out.write("<TD ALIGN=\"right\">Bin: ");
      out.write("</TD>\r\n          ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTcpBin());
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">BOM V: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTcpBomVersion());
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">Assy V: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTcpAssemblyVersion());
      out.write("</TD>");
      out.write("</TR>\r\n");
 } 

      out.write("\r\n\r\n");

// The digital processor rows use the Tdp getters and depend only on isTdpPopulated.
if ( hardwareInformation.isTdpPopulated()) { 

      out.write("\r\n      ");
      out.write("<TR>");
      out.write("<TD COLSPAN=\"3\">");
      out.write("<B>Digital Processor");
      out.write("</B>");
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\" VALIGN=\"bottom\"> S/N: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD VALIGN=\"bottom\" CLASS=\"DATA\">");
      out.print( hardwareInformation.getTdpSerial());
      out.write("</TD>");
      out.write("</TR>\r\n      ");
      out.write("<TR>");
      out.write("<TD>&nbsp;&nbsp;&nbsp;&nbsp;");
      out.write("</TD>\r\n          ");
      out.write("<TD ALIGN=\"right\">Bin: ");
      out.write("</TD>\r\n          ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTdpBin());
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">BOM V: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTdpBomVersion());
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">Assy V: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTdpAssemblyVersion());
      out.write("</TD>");
      out.write("</TR>\r\n");
 } 

      out.write("\r\n\r\n");

// The display assembly rows use the Tui getters and depend only on isTuiPopulated; this is the
// last section before the table closes.
if (hardwareInformation.isTuiPopulated()) { 

      out.write("\r\n      ");
      out.write("<TR>");
      out.write("<TD COLSPAN=\"3\">");
      out.write("<B>Display Assembly");
      out.write("</B>");
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\" VALIGN=\"bottom\"> S/N: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD VALIGN=\"bottom\" CLASS=\"DATA\">");
      out.print( hardwareInformation.getTuiSerial());
      out.write("</TD>");
      out.write("</TR>\r\n      ");
      out.write("<TR>");
      out.write("<TD>&nbsp;&nbsp;&nbsp;&nbsp;");
      out.write("</TD>\r\n          ");
      out.write("<TD ALIGN=\"right\">Bin: ");
      out.write("</TD>\r\n          ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTuiBin());
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">BOM V: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTuiBomVersion());
      out.write("</TD>\r\n\t        ");
      out.write("<TD ALIGN=\"right\">Assy V: ");
      out.write("</TD>\r\n\t        ");
      out.write("<TD CLASS=\"DATA\">");
      out.print( hardwareInformation.getTuiAssemblyVersion());
      out.write("</TD>");
      out.write("</TR>\r\n");
 } 

      out.write("\r\n");
      out.write("</TABLE>\r\n\r\n");
      // The tab anchor and the footer are included after the table is closed, again into the same
      // buffer because flush is false.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/util/tabAnchor.jsp", out, false);
      out.write("\r\n");
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
      out.write("\r\n");
    } catch (Throwable t) {
      // Only output still in the buffer can be cleared; content already flushed after the
      // 8192-character limit stays with the client before handlePageException forwards to the
      // error page.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // The page context is released in finally so it is returned to the factory on success, on
      // failure and when the error page is handled.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
