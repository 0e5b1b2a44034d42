/*
 * Renders a servlet page where the user builds an ordered list of CSV columns from a list of
 * available ones and submits that list with a data format. Each request fetches or creates two
 * session beans while holding a lock on the session. The column-list bean is seeded from the
 * playback bean only when it is first created. The page then writes a header include, a format
 * selector, and two multi-select boxes whose buttons set a hidden action value before submitting.
 * A second form carries the format and one hidden field per selected column, and a footer include
 * follows.
 */
package pages.common.playback;

import ca.syberia.web.HtmlUtilities;

import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

public class chooseCsvColumnsBody_jsp
    extends HttpJspBase
{
  /**
   * getIncludes returns whatever this holds, and nothing in this class assigns it, so the value
   * stays null.
   */
  private static java.util.Vector _jspx_includes;

  public java.util.List
  getIncludes()
  {
    return _jspx_includes;
  }

  // escapes text for use inside an HTML attribute value
  private static String htmlEscape(String text)
  {
    // Replaces the five characters that could end an attribute or open a tag, so a"b<c becomes
    // a&quot;b&lt;c. A null argument throws NullPointerException, which is why callers pass values
    // through String.valueOf, turning null into the text "null".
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
      throws java.io.IOException, ServletException {

    javax.servlet.jsp.JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    javax.servlet.http.HttpSession session = null;
    javax.servlet.ServletContext application = null;
    javax.servlet.ServletConfig config = null;
    javax.servlet.jsp.JspWriter out = null;
    Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;


    try {
      _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
      // The content type is set before the page context hands out its writer, so that writer
      // encodes output as ISO-8859-1.
      response.setContentType("text/html;charset=ISO-8859-1");
      // Asks for a session (true), an 8192-character buffer and autoflush; the synchronized blocks
      // below depend on the session existing.
      pageContext = _jspxFactory.getPageContext(this, request, response,
              null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n");
      ca.syberia.servlet.playback.PlaybackBean playbackBean = null;
      // Locking the session stops two concurrent requests from the same user from each creating
      // and storing a separate bean.
      synchronized (session) {
        playbackBean = (ca.syberia.servlet.playback.PlaybackBean) pageContext.getAttribute("playbackBean", PageContext.SESSION_SCOPE);
        if (playbackBean == null) {
          try {
            playbackBean = (ca.syberia.servlet.playback.PlaybackBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.playback.PlaybackBean");
          }
          catch (ClassNotFoundException exc) {
            // java.lang.InstantiationException is not declared by this method; the outer Throwable
            // handler catches it and passes it to handlePageException.
            throw new InstantiationException(exc.getMessage());
          }
          catch (Exception exc) {
            throw new ServletException("Cannot create bean of class ca.syberia.servlet.playback.PlaybackBean", exc);
          }
          pageContext.setAttribute("playbackBean", playbackBean, PageContext.SESSION_SCOPE);
        }
      }
      out.write("\r\n");

  ca.syberia.servlet.playback.ListBuilderBean columnsBean = null;
  synchronized (session) {
    columnsBean = (ca.syberia.servlet.playback.ListBuilderBean) pageContext.getAttribute("columnsBean", PageContext.SESSION_SCOPE);
    if (columnsBean == null){
      try {
        columnsBean = (ca.syberia.servlet.playback.ListBuilderBean) java.beans.Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.playback.ListBuilderBean");
      }
      catch (ClassNotFoundException exc) {
        throw new InstantiationException(exc.getMessage());
      }
      catch (Exception exc) {
        throw new ServletException("Cannot create bean of class ca.syberia.servlet.playback.ListBuilderBean", exc);
      }
      pageContext.setAttribute("columnsBean", columnsBean, PageContext.SESSION_SCOPE);
      out.write("\r\n\t");
      // Both properties are set only inside this creation branch, so the available columns and
      // page URI come from the session's first request, and later requests reuse them unchanged.
      org.apache.jasper.runtime.JspRuntimeLibrary.handleSetProperty(pageContext.findAttribute("columnsBean"), "available", playbackBean.getAvailableColumns());
      out.write("\r\n\t");
      org.apache.jasper.runtime.JspRuntimeLibrary.handleSetProperty(pageContext.findAttribute("columnsBean"), "page", request.getRequestURI());
      out.write("\r\n");
    }
  }
      out.write("\r\n");
      out.write("\r\n");
      out.write("<SCRIPT TYPE=\"text/javascript\">\r\n  function setLocalAction(action) \r\n  {\r\n\t  document.getElementById(\"localAction\").value = action;  \r\n  }\r\n  function changeFormat()\r\n  {\r\n    var formatSelectBox = document.getElementById(\"dataFormat1\");\r\n  \tdocument.getElementById(\"dataFormat2\").value = formatSelectBox.options[formatSelectBox.selectedIndex].value;\r\n  }\r\n");
      out.write("</SCRIPT>\r\n\r\n");

// Serves as both the preselected format option and the initial value of the hidden dataFormat2
// field; it is printed unescaped because it is a fixed literal.
String formType = "User Selected(csv)";

  // The true flag flushes everything buffered so far before the header is included, so that output
  // can no longer be cleared by the error handler.
  org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "playbackHeader.jsp", out, true);

      out.write("\r\n");
      out.write("\r\n");

String[] availableList = columnsBean.getAvailable();

      out.write("<B>Select A Group of SOH or Choose A List of Channels\r\n");
      out.write("<BR>");
      out.write("<BR> \r\n");
      out.write("<SELECT name=\"!{playbackBean.dataFormat}\" id=\"dataFormat1\">\r\n\t");
      out.write("<OPTION value=\"");
      out.print(formType);
      out.write("\" selected=\"selected\">");
      out.print(formType);
      out.write("</OPTION>\r\n\t");
      out.write("<OPTION value=\"");
      out.print("GPSTime(csv)");
      out.write("\">");
      out.print("GPSTime(csv)");
      out.write("</OPTION>\r\n\t");
      out.write("<OPTION value=\"");
      out.print("GPSSatellites(csv)");
      out.write("\">");
      out.print("GPSSatellites(csv)");
      out.write("</OPTION>\r\n\t");
      out.write("<OPTION value=\"");
      out.print("EnvironmentSOH(csv)");
      out.write("\">");
      out.print("EnvironmentSOH(csv)");
      out.write("</OPTION>\r\n\t");
      out.write("<OPTION value=\"");
      out.print("Instrument(csv)");
      out.write("\">");
      out.print("Instrument(csv)");
      out.write("</OPTION>\r\n\t");
      out.write("<OPTION value=\"");
      out.print("PowerPC(csv)");
      out.write("\">");
      out.print("PowerPC(csv)");
      out.write("</OPTION>\r\n");
      out.write("</SELECT>\r\n");
      out.write("\r\n");
      out.write("<TABLE>\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TD style=\"text-align: center\">");
      out.write("<B>Available Columns");
      out.write("</B>");
      out.write("</TD>\r\n\t\t");
      out.write("<TD>&nbsp;");
      out.write("</TD>\r\n\t\t");
      out.write("<TD style=\"text-align: center\">");
      out.write("<B>Selected Columns");
      out.write("</B>");
      out.write("</TD>\r\n\t\t");
      out.write("<TD>&nbsp;");
      out.write("</TD>\r\n\t");
      out.write("</TR>\r\n\t");
      out.write("<TR>\r\n\t\t");
      out.write("<TD>\r\n\t\t  ");
      out.write("<SELECT multiple=\"multiple\" name=\"!{columnsBean.availableChosen}\" size=\"10\">\r\n");

  if (availableList != null){
    // need to order the available list based on label, not value
    TreeMap availableWithLabels = new TreeMap();
    for (int i = 0; i < availableList.length; i++){
      // Keys are labels and values are column ids, so iteration follows the natural order of the
      // labels; two columns sharing a label collapse into one entry holding the later id. For
      // example, ids b and a labelled Zeta and Alpha are listed as Alpha, then Zeta.
      availableWithLabels.put(playbackBean.getLabelForColumn(availableList[i]), availableList[i]);
    }
    Iterator it = availableWithLabels.keySet().iterator();
    while (it.hasNext()) {
      Object label = it.next();
      
      out.write("\r\n\t\t\t");
      out.write("<OPTION value=\"");
      // The option value is the column id and the visible text is its label; both are escaped
      // because they come from the beans.
      out.print(htmlEscape(String.valueOf(availableWithLabels.get(label))));
      out.write("\">");
      out.print(htmlEscape(String.valueOf(label)));
      out.write("</OPTION>\r\n");
    }
  }
  
      out.write("\r\n\t\t");
      out.write("</SELECT>\r\n      ");
      out.write("</TD>\r\n      ");
      out.write("<TD style=\"text-align: center\">\r\n        ");
      // Each action button first stores its own action string in the hidden localAction field and
      // then submits the form.
      out.write("<INPUT class=\"NMXBUTTON\" type=\"submit\"\r\n\t\t\tname=\"Add\" value=\"Add-&gt;\" onClick=\"setLocalAction('!{columnsBean.add}')\"> \r\n");

  // Read once and reused for the remove button, the selected option list, the placeholder and the
  // move buttons.
  String[] selectedList = columnsBean.getSelected();
  // the remove button is only displayed if at least one item has been selected
  if (selectedList != null && selectedList.length > 0){
    
      out.write(" \r\n        ");
      out.write("<BR> \r\n        ");
      out.write("<INPUT class=\"NMXBUTTON\" type=\"submit\" \r\n            name=\"Remove\" value=\"&lt;-Remove\" onClick=\"setLocalAction('!{columnsBean.remove}')\">\r\n");

  }
  
      out.write("\r\n      ");
      out.write("</TD>\r\n      ");
      out.write("<TD>\r\n        ");
      out.write("<SELECT multiple=\"multiple\" name=\"!{columnsBean.selectedChosen}\" size=\"10\">\r\n");

  if (selectedList != null){
    // Selected columns are listed in the bean's order, not sorted like the available ones, because
    // the move buttons change that order.
    for (int i = 0; i < selectedList.length; i++){
      
      out.write("\r\n          ");
      out.write("<OPTION value=\"");
      out.print(htmlEscape(String.valueOf(selectedList[i])));
      out.write("\">");
      out.print(htmlEscape(String.valueOf(playbackBean.getLabelForColumn(selectedList[i]))));
      out.write("</OPTION>\r\n");

    }
  }
  
  // The placeholder option has no value attribute; it keeps the box from being empty when nothing
  // is selected.
  if (selectedList == null || selectedList.length == 0){
    
      out.write("\r\n          ");
      out.write("<OPTION>[Nothing Selected]");
      out.write("</OPTION>\r\n");

  }
  
      out.write("\r\n        ");
      out.write("</SELECT>\r\n      ");
      out.write("</TD>\r\n      ");
      out.write("<TD style=\"text-align: center\">\r\n");

  // only display these buttons if there is at least one item that has been selected
  if (selectedList != null && selectedList.length > 0){
    
      out.write(" \r\n        ");
      out.write("<INPUT class=\"NMXBUTTON\" type=\"submit\" name=\"Move to Top\"\r\n\t\t\tvalue=\"Move To Top\"");
      out.write("\r\n");
      out.write("\t\t\tonClick=\"setLocalAction('!{columnsBean.moveToTop}')\"> \r\n");
      out.write("\t\t");
      out.write("<BR> \r\n");
      out.write("\t\t");
      out.write("<INPUT class=\"NMXBUTTON\" type=\"submit\" name=\"Move Up\" value=\"Move Up\"");
      out.write("\r\n");
      out.write("\t\t\tonClick=\"setLocalAction('!{columnsBean.moveUp}')\"> \r\n");
      out.write("        ");
      out.write("<BR> \r\n");
      out.write("        ");
      out.write("<INPUT class=\"NMXBUTTON\" type=\"submit\" name=\"Move Down\" value=\"Move Down\"");
      out.write("\r\n");
      out.write("\t\t\tonClick=\"setLocalAction('!{columnsBean.moveDown}')\"> \r\n");
      out.write("         ");
      out.write("<BR> \r\n");
      out.write("         ");
      out.write("<INPUT class=\"NMXBUTTON\" type=\"submit\" name=\"Move to Bottom\"\r\n");
      out.write("\t\t\tvalue=\"Move To Bottom\"");
      out.write("\r\n");
      out.write("\t\t\tonClick=\"setLocalAction('!{columnsBean.moveToBottom}')\"> \r\n");

  }
  
      out.write("\r\n");
      out.write("      ");
      out.write("</TD>\r\n");
      out.write("    ");
      out.write("</TR>\r\n");
      out.write("  ");
      out.write("</TABLE>\r\n");
      out.write("  ");
      // The hidden action field starts with the value written below, and setLocalAction replaces
      // it when any add, remove or move button is clicked.
      out.write("<INPUT id=\"localAction\" type=\"hidden\" name=\"action\"");
      out.write("\r\n");
      out.write("\tvalue=\"!{playbackBean.getNextPage}\">\r\n");
      out.write("</FORM>\r\n");

  // need to save the name of the next page so we know what to do after the form is submitted
  String theNextPage = request.getParameter("nextPage");
  // Falls back when the parameter is absent or HtmlUtilities.isLocalPage returns false; either way
  // the value is escaped before going into the form's action attribute.
  if (theNextPage == null || !HtmlUtilities.isLocalPage(theNextPage)){
    theNextPage = "next.page"; // not found, so do something thats harmless
  }
  
      out.write("\r\n");
      out.write("<FORM name=\"playbackForms2\" action=\"");
      out.print(htmlEscape(theNextPage));
      // On submit, changeFormat copies the visible dataFormat1 choice into dataFormat2, so this
      // form sends the user's format instead of the initial formType.
      out.write("\" method=\"POST\"  onSubmit=\"changeFormat();\">\r\n");
      out.write("<input type=\"hidden\" id=\"dataFormat2\" name=\"!{playbackBean.dataFormat}\"");
      out.write("\tvalue=\"");
      out.print(formType);
      out.write("\">\r\n");
  
  // Writes one hidden input per selected column, repeating the same name and keeping the list
  // order; a null or empty list writes none.
  String[] columns = columnsBean.getSelected();
  for (int i = 0; columns != null && i < columns.length; i++){

      out.write(" ");
      out.write("<INPUT type=\"hidden\" name=\"!{playbackBean.selectedColumns}\"");
      out.write("\r\n");
      out.write("\tvalue=\"");
      out.print(htmlEscape(String.valueOf(columns[i])));
      out.write("\"> \r\n");

  }
  
      out.write(" \r\n");

  // The footer is included with a flush, like the header.
  org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "playbackFooter.jsp", out, true);

  } catch (Throwable t) {
    // Restores the original writer and clears any unflushed buffered output so the error page is
    // not appended to partial HTML; output already flushed by the header include or by autoflush
    // stays sent.
    out = _jspx_out;
    if (out != null && out.getBufferSize() != 0)
      out.clearBuffer();
    if (pageContext != null) pageContext.handlePageException(t);
  }
  finally {
    // Runs on both success and failure, returning the page context to the factory.
    if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
  }
}
}
