/*
 * Renders the configuration page from the session's ConfigurationBean after the bean is given the
 * request's remote user. An authorized request gets a page script that records edited values by
 * element id. It also gets a POST form whose hidden fields carry those values as JSON, plus the
 * resource and action a button chose. After that come composite links, a table of rows or a list
 * of labelled items, the action buttons, and a separate multipart upload form. writeField moves
 * the bean's current resource, so bean reads that follow it describe the field last written.
 */
package ca.syberia.pages.common;

import ca.syberia.cfg.ui.ConfigurationBean;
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
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Configuration page driven by the session's configBean. It shows the title of the target view,
 * links to the views under it, its fields (as a table for table views) and the buttons of the
 * actions the bean offers; the form goes back through the ActionServlet, which hands the collected
 * field changes to the bean as JSON and runs the chosen action. A configuration file can be
 * uploaded as well. Users without the permission to configure the system only get a notice.
 */
public final class genericConfig_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Writes the input for one configuration field, chosen by the kind of value it holds. The input's
   * id is the field's URI; changing it calls the page's addChanges script, which collects the
   * changes for the bean. A field that cannot be changed shows its value as text.
   */
  private static void writeField(JspWriter out, ConfigurationBean configBean, NmxField field) throws IOException {
    // Has to come first: the value, label, onChange script and the kind and disabled tests below
    // take no field argument and read the current resource set here.
    configBean.setCurrentResource(field);
    // Escaped for the attribute; the browser unescapes it, so the element id is the field's URI
    // string as it was.
    String id = escapeHtml(field.getString());
    String onChange = escapeHtml(configBean.getOnChange());
    // Kept raw so it can be compared with option values and with true below; it is escaped only
    // where it is printed.
    String value = configBean.getCurrentValue();

    // A read-only field gets its label and no element, so it has no id and can never enter
    // configChanges.
    if (!configBean.isModifiable(field)) {
      out.print(escapeHtml(configBean.getCurrentValueLabel()));
    }
    else if (configBean.isListBox()) {
      out.write("<SELECT id=\"");
      out.print(id);
      out.write("\" onChange=\"");
      out.print(onChange);
      out.write('"');
      // A disabled list still shows its options and the selected one, but it cannot fire its
      // change script.
      if (configBean.isDisabled())
        out.write(" disabled");
      out.write(">\r\n");
      List validValues = configBean.getValidValues();
      // A null list writes an empty SELECT.
      if (validValues != null) {
        for (Iterator it = validValues.iterator(); it.hasNext();) {
          // each entry is {value, label}
          NmxField[] valueAndLabel = (NmxField[]) it.next();
          // Each entry must be an NmxField array whose element 0 is the value and element 1 the
          // label.
          String optionValue = valueAndLabel[0].getString();
          out.write("  <OPTION value=\"");
          out.print(escapeHtml(optionValue));
          out.write('"');
          // This is an exact, case-sensitive match on the raw strings; e.g. a current value of 5
          // selects the option whose value is 5, but not 05.
          if (optionValue.equals(value))
            out.write(" selected");
          out.write('>');
          out.print(escapeHtml(valueAndLabel[1].getString()));
          out.write("</OPTION>\r\n");
        }
      }
      out.write("</SELECT>");
    }
    else if (configBean.isCheckBox()) {
      out.write("<INPUT type=\"checkbox\" id=\"");
      out.print(id);
      out.write("\" onClick=\"");
      out.print(onChange);
      out.write('"');
      // Any casing of true checks the box, e.g. TRUE or True; any other value, null included,
      // leaves it unchecked.
      if ("true".equalsIgnoreCase(value))
        out.write(" checked");
      out.write('>');
    }
    else {
      out.write("<INPUT type=\"text\" id=\"");
      out.print(id);
      out.write("\" size=\"");
      // Date fields take the bean's date box width, and every other text field takes the text box
      // width.
      out.print(configBean.isDateBox() ? configBean.getDateBoxSize() : configBean.getTextBoxSize());
      out.write("\" value=\"");
      out.print(escapeHtml(value));
      out.write("\" onChange=\"");
      out.print(onChange);
      out.write("\">");
    }
  }

  // a button that sets the action resource and the action, then submits the form
  private static void writeResourceButton(JspWriter out, String label, String resource, String action) throws IOException {
    out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"");
    out.print(escapeHtml(label));
    // The click fills the two hidden fields; the submit then goes on, and the form's onSubmit adds
    // the collected changes.
    out.write("\" onClick=\"setActionResource('");
    out.print(escapeHtml(resource));
    out.write("'); setAction('");
    out.print(escapeHtml(action));
    out.write("');\">");
  }

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  // escapes HTML special characters of a value before it is written to the page
  private static String escapeHtml(String text) {
    if (text == null)
      return "";
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '&': escaped.append("&amp;"); break;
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

    ConfigurationBean configBean = null;
    // search for the bean in the session
    synchronized (session) {
      configBean = (ConfigurationBean) _jspx_page_context.getAttribute(ConfigurationBean.BEAN_NAME, PageContext.SESSION_SCOPE);
      if (configBean == null){
        configBean = new ConfigurationBean();
        _jspx_page_context.setAttribute(ConfigurationBean.BEAN_NAME, configBean, PageContext.SESSION_SCOPE);
      }
    }
  // The field permissions are checked against the user of this request.
  configBean.setUserId(request.getRemoteUser());
  // The request URI up to and including its last slash; the composite links below are built on it.
  String contextPath = request.getRequestURI().substring(0, request.getRequestURI().lastIndexOf("/")+1);

  // An unauthorized request gets only the notice: no script, no form and no upload form.
  if (!configBean.isAuthorized(request)) {
      out.write("\r\n<BR><CENTER><B>You are not permitted to configure the system.</B></CENTER><BR>\r\n");
  }
  else {

      // configChanges keeps one entry per element id, holding its latest value; a checkbox stores
      // the string true or false. A change enables the element whose id is Apply, if there is one;
      // standard buttons use their label as id, so a button labelled Apply matches. storeChanges
      // joins the entries into one JSON object and escapes backslashes and double quotes. For
      // example, a = 1 and b = x"y become {"a":"1","b":"x\"y"}.
      out.write("\r\n<SCRIPT type=\"text/javascript\">\r\n  var configChanges = new Object();\r\n\r\n  function addChanges(resource)\r\n  {\r\n    var field = document.getElementById(resource);\r\n    configChanges[resource] = (field.type == \"checkbox\") ? (field.checked ? \"true\" : \"false\") : field.value;\r\n    var apply = document.getElementById(\"Apply\");\r\n    if (apply)\r\n      apply.disabled = false;\r\n  }\r\n\r\n  function setAction(action)\r\n  {\r\n    document.getElementById(\"configAction\").value = action;\r\n  }\r\n\r\n  function setActionResource(resource)\r\n  {\r\n    document.getElementById(\"actionResource\").value = resource;\r\n  }\r\n\r\n  function jsonString(text)\r\n  {\r\n    return \"\\\"\" + String(text).replace(/\\\\/g, \"\\\\\\\\\").replace(/\"/g, \"\\\\\\\"\") + \"\\\"\";\r\n  }\r\n\r\n  function storeChanges()\r\n  {\r\n    var json = \"\";\r\n    for (var resource in configChanges) {\r\n      if (json.length > 0)\r\n        json += \",\";\r\n      json += jsonString(resource) + \":\" + jsonString(configChanges[resource]);\r\n    }\r\n    document.getElementById(\"jsonChanges\").value = \"{\" + json + \"}\";\r\n    return true;\r\n  }\r\n</SCRIPT>\r\n\r\n<B>");
      out.print(escapeHtml(configBean.getTitle()));
      out.write("</B><BR>\r\n<FONT color=\"red\"><B>");
      out.print(configBean.getMessage());
      out.write("</B></FONT><BR>\r\n\r\n<FORM name=\"configForm\" method=\"POST\" action=\"");
      out.print(escapeHtml(configBean.getFormAction()));
      // The field names come from the bean, while the ids are fixed because the script looks them
      // up by id.
      out.write("\" onSubmit=\"return storeChanges();\">\r\n  <INPUT type=\"hidden\" id=\"jsonChanges\" name=\"");
      out.print(configBean.getChangesParam());
      out.write("\" value=\"\">\r\n  <INPUT type=\"hidden\" id=\"actionResource\" name=\"");
      out.print(configBean.getActionResourceParam());
      // The action field's name is fixed, and the upload form below uses the same name.
      out.write("\" value=\"\">\r\n  <INPUT type=\"hidden\" id=\"configAction\" name=\"action\" value=\"\">\r\n");

    // Read once, then used for both the composite rows and the table rows.
    boolean canDelete = configBean.isCanDelete();

    // the views under the target, each a link that makes it the target
    if (configBean.isHasViewComposites()) {
      out.write("  <TABLE>\r\n");
      for (Iterator it = configBean.getViewComposites().iterator(); it.hasNext();) {
        NmxField composite = (NmxField) it.next();
        // Entries are checked one at a time, so a view may list only some of its composites.
        if (!configBean.isAllowed(composite))
          continue;
        // The target is URL-encoded as UTF-8, so e.g. a space becomes +; the whole link is then
        // escaped by jsStringInHref for the gotoPage call.
        String link = contextPath + "genericConfig.page?" + configBean.getTargetParam() + "="
            + JspRuntimeLibrary.URLEncode(composite.getString(), "UTF-8");
      out.write("    <TR><TD><A href=\"javascript:gotoPage('");
      out.print(HtmlUtilities.jsStringInHref(link));
      out.write("')\">");
      // String.valueOf turns a null label into the text null instead of throwing.
      out.print(escapeHtml(String.valueOf(configBean.getLabel(composite))));
      out.write("</A></TD><TD>");
        // When deletion is not allowed the cell is left empty, so each row keeps two cells.
        if (canDelete)
          writeResourceButton(out, configBean.getActionDeleteName(), composite.getString(), configBean.getActionDeleteCommand());
      out.write("</TD></TR>\r\n");
      }
      out.write("  </TABLE>\r\n");
    }

    // Table views win: when isViewTable is true, the item list is not written even if the bean has
    // items.
    if (configBean.isViewTable()) {
      out.write("  <TABLE cellspacing=\"5\">\r\n    <TR>");
      for (Iterator it = configBean.getTableColumnHeaders().iterator(); it.hasNext();) {
      out.write("<TH>");
      out.print(escapeHtml(String.valueOf(it.next())));
      out.write("</TH>");
      }
      out.write("</TR>\r\n");
      for (Iterator rows = configBean.getTableRows().iterator(); rows.hasNext();) {
        NmxField row = (NmxField) rows.next();
        // A disallowed row is left out entirely, while a disallowed cell below still gets an empty
        // TD, so the columns stay under their headers.
        if (!configBean.isAllowed(row))
          continue;
      out.write("    <TR>");
        for (Iterator cells = configBean.getTableColumns(row).iterator(); cells.hasNext();) {
      out.write("<TD>");
          NmxField cell = (NmxField) cells.next();
          if (configBean.isAllowed(cell))
            writeField(out, configBean, cell);
      out.write("</TD>");
        }
        // The delete cell is one column more than the headers.
        if (canDelete) {
      out.write("<TD>");
          writeResourceButton(out, configBean.getActionDeleteName(), row.getString(), configBean.getActionDeleteCommand());
      out.write("</TD>");
        }
      out.write("</TR>\r\n");
      }
      out.write("  </TABLE>\r\n");
    }
    else if (configBean.isHasViewItems()) {
      out.write("  <TABLE cellspacing=\"5\">\r\n");
      for (Iterator it = configBean.getViewItems().iterator(); it.hasNext();) {
        NmxField item = (NmxField) it.next();
        if (!configBean.isAllowed(item))
          continue;
      out.write("    <TR><TD align=\"right\">");
      out.print(escapeHtml(String.valueOf(configBean.getLabel(item))));
      out.write("</TD><TD>");
        writeField(out, configBean, item);
      out.write("</TD><TD>");
      // the comment belongs to the field just written, which is the bean's current resource
      out.print(escapeHtml(configBean.getComment()));
      out.write("</TD></TR>\r\n");
      }
      out.write("  </TABLE>\r\n");
    }

    // Add passes an empty resource, so actionResource is sent back empty.
    if (configBean.isCanAdd()) {
      writeResourceButton(out, configBean.getActionAddName(), "", configBean.getActionAddCommand());
      out.write("<BR>\r\n");
    }

    if (configBean.isShowButtons()) {
      out.write("  <BR>\r\n");
      // The previous button sets only the action and leaves actionResource as it was.
      if (configBean.isShowPreviousButton()) {
      out.write("  <INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"");
      out.print(configBean.getActionPreviousLabel());
      out.write("\" onClick=\"setAction('");
      out.print(configBean.getActionPrevious());
      out.write("');\">\r\n");
      }
      ConfigurationBean.ActionButton[] actions = configBean.getStandardActions();
      for (int i = 0; i < actions.length; i++) {
      // Each standard button uses its label as its id, which is how the script finds a button
      // labelled Apply.
      out.write("  <INPUT type=\"submit\" class=\"NMXBUTTON\" id=\"");
      out.print(actions[i].getLabel());
      out.write("\" value=\"");
      out.print(actions[i].getLabel());
      out.write("\" onClick=\"");
      out.print(actions[i].getOnClick());
      out.write("\" ");
      // Written inside the tag as it comes, after the onClick attribute.
      out.print(actions[i].getRaw());
      out.write(">\r\n");
      }
    }

      // This form has no onSubmit and no jsonChanges field, so an upload does not carry the edits
      // collected in the form above.
      out.write("</FORM>\r\n\r\n<HR>\r\n<FORM name=\"uploadForm\" enctype=\"multipart/form-data\" method=\"POST\" action=\"");
      out.print(escapeHtml(configBean.getFormAction()));
      out.write("\">\r\n  <INPUT type=\"hidden\" name=\"fileContent\" value=\"");
      // The fileContent value is whatever getBeanReference returns for PARAM_FILE_CONTENT.
      out.print(ConfigurationBean.getBeanReference(ConfigurationBean.PARAM_FILE_CONTENT));
      out.write("\">\r\n  <INPUT type=\"hidden\" name=\"action\" value=\"");
      out.print(configBean.getActionUpload());
      out.write("\">\r\n  Configuration file:\r\n  <INPUT type=\"file\" name=\"file\">\r\n  <INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"");
      out.print(configBean.getActionUploadLabel());
      out.write("\">\r\n</FORM>\r\n");
  }
    } catch (Throwable t) {
      // SkipPageException is dropped; any other error discards the buffered output and goes to the
      // page context.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Releases the page context on every path.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
