package ca.syberia.pages.common.retrieval;

import ca.syberia.apollo.core.store.retrieval.CurrentChoicesItem;
import ca.syberia.apollo.core.store.retrieval.RetrievalBean;
import ca.syberia.field.NmxField;
import ca.syberia.web.HtmlUtilities;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Lists the choices made so far in the retrieval wizard, each with a link back to the page that
 * changes it. Rows that do not apply to the chosen data type are left out by the bean itself.
 */
public final class currentChoicesPanel_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * One row of the panel: the choice's label, its summary (HTML the bean prepared) and, when the
   * choice has a page, a link to that page of the wizard.
   */
  private static void writeChoice(JspWriter out, String contextPath, String label, String summary,
        String bodyPage, String linkLabel) throws IOException {
      out.write("  <TR>\r\n    <TD valign=\"top\"><B>");
      out.print(label);
      out.write("</B></TD>\r\n    <TD valign=\"top\">");
      out.print(summary == null || summary.length() == 0 ? "&nbsp;" : summary);
      out.write("</TD>\r\n    <TD valign=\"top\">");
      if (bodyPage != null && bodyPage.length() > 0) {
        out.write("<A href=\"javascript:gotoPage('");
        out.print(HtmlUtilities.jsStringInHref(contextPath + bodyPage));
        out.write("')\">");
        out.print(linkLabel);
        out.write("</A>");
      }
      out.write("</TD>\r\n  </TR>\r\n");
  }

  private static void writeChoices(JspWriter out, String contextPath, Iterator choices) throws IOException {
    while (choices.hasNext()) {
      CurrentChoicesItem item = (CurrentChoicesItem) choices.next();
      writeChoice(out, contextPath, item.getLabel(), item.getDataSummary(), item.getBodyPage(), item.getLinkLabel());
    }
  }

  // joins the strings of a list of fields with line breaks
  private static String joinLines(Iterator fields) {
    StringBuffer lines = new StringBuffer();
    while (fields.hasNext()) {
      if (lines.length() > 0)
        lines.append("<BR>");
      lines.append(((NmxField) fields.next()).getString());
    }
    return lines.toString();
  }

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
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
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

    RetrievalBean retrievalBean = null;
    // search for the bean in the session
    synchronized (session) {
        retrievalBean = (RetrievalBean) _jspx_page_context.getAttribute ("retrievalBean", PageContext.SESSION_SCOPE);

      if (retrievalBean == null){
        // if the bean doesn't exist then create it
        retrievalBean = new RetrievalBean();
        // and save it
        _jspx_page_context.setAttribute ("retrievalBean", retrievalBean, PageContext.SESSION_SCOPE);
      } // if not exist
    } // synchronize (session)

  String contextPath = request.getRequestURI().substring (0, request.getRequestURI().lastIndexOf ("/") + 1);

      out.write("\r\n<HR>\r\n<B>Current Choices</B><BR>\r\n<TABLE cellspacing=\"5\">\r\n");

  writeChoices(out, contextPath, retrievalBean.getDataTypeChoice());

  // The other rows read the store and the settings of a type, so they wait for a type.
  if (retrievalBean.isSelectedDataType()) {
    if (retrievalBean.isTimeSeriesChannels()) {
      writeChoice(out, contextPath, "Channels: ", joinLines(retrievalBean.getChannelSummaryList()),
          retrievalBean.getChannelsBodyPage(), retrievalBean.getChannelsLinkLabel());
    }
    String selectedEvents = joinLines(retrievalBean.getSelectedEventList());
    for (Iterator it = retrievalBean.getSelectedEventChoice(); it.hasNext();) {
      CurrentChoicesItem item = (CurrentChoicesItem) it.next();
      writeChoice(out, contextPath, item.getLabel(), selectedEvents, item.getBodyPage(), item.getLinkLabel());
    }
    writeChoices(out, contextPath, retrievalBean.getTimeChoices());
    writeChoices(out, contextPath, retrievalBean.getDataFormatChoice());
    writeChoices(out, contextPath, retrievalBean.getExtraInfoChoices());
    String stationInfo = joinLines(retrievalBean.getStationInfoList());
    if (stationInfo.length() > 0) {
      writeChoice(out, contextPath, "Station Info: ", stationInfo,
          retrievalBean.getStationInfoBodyPage(), retrievalBean.getStationInfoLinkLabel());
    }
  }

      out.write("</TABLE>\r\n");
    } catch (Throwable t) {
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
