/*
 * Builds the HTML page for one configuration display group from a ResourceInfo model and returns
 * it as a string. htmlForGroup resets the shared buffer and model, then appends in order: the form
 * opener, a script that sets the form's submit URL, a two-column table of resource fields (or a
 * choice selector plus the resources for the current choice), links to child groups, a hidden
 * field for the current group, and a footer with action buttons and hidden helper fields.
 * renderResource recurses through contained resources and picks a select list, checkbox, textbox
 * or plain text for each simple resource. Every group, resource and child link first passes
 * securityCheck for m_userId, and m_methodSuffixNumber gives each generated script function a
 * distinct name.
 */
package ca.syberia.cfg.ui;

import ca.syberia.apollo.security.AuthorizationModel;
import ca.syberia.apollo.ui.util.HtmlLabelManager;
import ca.syberia.apollo.ui.util.MenuFactory;
import ca.syberia.cfg.ConfigData;
import ca.syberia.rdf.HtmlTableHelper;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Renders configuration data in html.
 */
public class HtmlRenderer
{
  /**
   * These names are combined into form field names; an action button is named PARAM_ACTION_PREFIX
   * plus the action, so Apply posts a field named "ACTIONApply" whose value is "Apply".
   */
  static final String PARAM_ACTION_RESULT = "post_action_result";
  static final String PARAM_TARGET = "target";
  static final String PARAM_CHANGE_CHOICE = "changechoice";
  static final String PARAM_ADD_CHOICE = "addchoice";
  static final String PARAM_DELETE_CHOICE = "deletechoice";
  static final String PARAM_CURRENT_DISPLAY_GROUP = "resource";
  static final String PARAM_ACTION_PREFIX = "ACTION";
  static final String PARAM_NO_PREV_BUTTON = "noPrevButton";
  static final String ACTION_APPLY = "Apply";
  static final String ACTION_COMMIT = "Commit";
  static final String ACTION_PREVIOUS = "Previous";
  static final String ACTION_RESET = "Reset";
  static final String ACTION_UPLOAD = "Upload";
  static final String ACTION_UPLOAD_NOGUI = "UploadNoGui";
  static final String ACTION_REMOVE_RESOURCE_VALUE = "Del";
  static final String ACTION_ADD_RESOURCE_VALUE = "Add";

  /**
   * Name given to the POST form by getPageHeader; every generated script reaches the form as
   * document.generatedConfigForm, so this value and those scripts must agree.
   */
  private static final String FORM_NAME = "generatedConfigForm";
  private static final int TEXTBOX_SIZE = 12;

  /**
   * Kept without a trailing slash by setBaseUrl, so a query string such as "?target=" can be
   * appended directly.
   */
  private String baseUrl;
  /**
   * Output buffer, replaced at the start of each htmlFor... call; all add and render helpers
   * append to it, so two renderings on one instance at the same time would share it.
   */
  private StringBuffer m_buffer;
  /**
   * When true (the default), textboxes are read-only with a Keys link, and the footer leaves out
   * the upload and download forms.
   */
  private boolean m_onTaurusBrowser = true;
  /**
   * Advanced once for each checkbox, navigation link and Keys link, and never reset, so function
   * names stay unique within a page even across repeated calls.
   */
  private int m_methodSuffixNumber = 0;
  private List m_breadCrumbsNames;
  private ResourceInfo m_resourceInfo;
  /**
   * User passed to AuthorizationModel by securityCheck; stays null until setUserId is called.
   */
  private String m_userId;
  /**
   * When non-null, addTarget adds it to the form action URL under MenuFactory.PAGE_TITLE_TAG.
   */
  private String m_pageTitle = null;

  public HtmlRenderer(String aBaseUrl)
  {
    setBaseUrl(aBaseUrl);
  }

  /**
   * Used only by the static htmlForResource, which appends no script that reads baseUrl.
   */
  private HtmlRenderer()
  {
  }

  public String getBaseUrl()
  {
    return baseUrl;
  }

  public void setBaseUrl(String anUrl)
  {
    // Only one trailing slash is removed: "/cfg/" becomes "/cfg" and "/cfg//" becomes "/cfg/". A
    // null URL throws a NullPointerException here.
    if (anUrl.endsWith("/"))
    {
      baseUrl = anUrl.substring(0, anUrl.length() - 1);
    }
    else
    {
      baseUrl = anUrl;
    }
  }

  /**
   * The parameter is named showKeys because true gives read-only textboxes with a Keys link.
   */
  public void setonTaurusBrowser(boolean showKeys)
  {
    m_onTaurusBrowser = showKeys;
  }

  public void setPageTitle(String pageTitle)
  {
    m_pageTitle = pageTitle;
  }

  /**
   * Returns the full page, or only "Not Authorized" when the group itself fails securityCheck. The
   * form opener must come before the target script, because that script assigns the form's action
   * when the browser parses it, and the footer closes the form after the hidden fields.
   */
  public String htmlForGroup(String groupUri, ResourceInfo resourceInfo, List crumbs, boolean showPreviousButton)
  {
    m_buffer = new StringBuffer();
    m_resourceInfo = resourceInfo;
    if (securityCheck(groupUri))
    {
      m_buffer.append(getPageHeader());
      m_breadCrumbsNames = crumbs;
      String label = getLabelForResource(groupUri);
      addBreadCrumbs();
      addHeader(label);
      addTarget(groupUri, showPreviousButton);
      HtmlTableHelper tableHelper = new HtmlTableHelper(2);
      tableHelper.openTable(m_buffer);

      // Choice groups are recognised by their type URI; for them renderChoice decides the rows,
      // while other groups render each listed resource in the collection's iteration order.
      boolean choiceGroup = "http://nmx.ca/05/types/ChoiceDisplayGroup".
        equals(resourceInfo.getTypeForResource(groupUri));
      if (choiceGroup)
      {
        renderChoice(groupUri, tableHelper);
      }
      else
      {
        Collection resourceUris = m_resourceInfo.getResourceUrisForDisplayGroup(groupUri);
        Iterator i = resourceUris.iterator();
        while (i.hasNext())
        {
          renderResource(i.next().toString(), tableHelper);
        }
      }
      // Child group links go into the same table after the resource rows.
      renderGroupChildren(groupUri, tableHelper);

      tableHelper.closeTable(m_buffer);
      addCurrentDisplayGroupParam(groupUri);
      // Only the root group gets the upload and download forms and the cache help text in its
      // footer.
      boolean isRoot = ConfigData.getRootDisplayGroup().equals(groupUri);
      m_buffer.append(getPageFooter(isRoot, showPreviousButton));
    }
    else
    {
      m_buffer.append("Not Authorized");
    }
    return m_buffer.toString();
  }

  public static String htmlForResource(String resourceUri)
  {
    // Renders one resource as a bare table on a fresh instance over ConfigData.getRDF(), with no
    // form, header or footer and with a null user id.
    return new HtmlRenderer().htmlForResource(resourceUri, ConfigData.getRDF());
  }

  private String htmlForResource(String resourceUri, ResourceInfo resourceInfo)
  {
    m_buffer = new StringBuffer();
    m_resourceInfo = resourceInfo;
    HtmlTableHelper tableHelper = new HtmlTableHelper(2);
    tableHelper.openTable(m_buffer);
    renderResource(resourceUri, tableHelper);
    tableHelper.closeTable(m_buffer);
    return m_buffer.toString();
  }

  /**
   * Adds the html to represent a checkbox to the page being generated
   * @param name The name of the checkbox value
   * @param value Actual value the checkbox is set to
   */
  private void addCheckbox(String name, boolean value, String helpInfo)
  {
    // The resource URI names a hidden field that carries "true" or "false", while the visible
    // checkbox gets a generated name such as "CheckBox3".
    String fullName = name;
    name = "CheckBox" + String.valueOf(m_methodSuffixNumber);
    m_methodSuffixNumber++;
    m_buffer.append("\n<input type=hidden name='");
    m_buffer.append(escapeHtml(fullName));
    m_buffer.append("' id='");
    m_buffer.append(escapeHtml(fullName));
    m_buffer.append("' VALUE =\"");
    m_buffer.append(String.valueOf(value));
    m_buffer.append("\")>\n");

    // The click handler copies the checked state into the hidden field, because a browser posts
    // nothing for an unchecked box; the hidden field is what reports false.
    m_buffer.append("\n<SCRIPT language=\"JavaScript\">\n");
    m_buffer.append("function clicked");
    m_buffer.append(name);
    m_buffer.append("(){ \n");
    m_buffer.append("if (document.");
    m_buffer.append(FORM_NAME);
    m_buffer.append(".");
    m_buffer.append(name);
    m_buffer.append(".checked == true)");

    m_buffer.append("document.getElementById(\"");
    m_buffer.append(escapeJavaScript(fullName));
    m_buffer.append("\").value=\"true\"\n");

    m_buffer.append("else document.getElementById(\"");
    m_buffer.append(escapeJavaScript(fullName));
    m_buffer.append("\").value=\"false\"\n");

    m_buffer.append("\n}");
    m_buffer.append("\n </SCRIPT>\n\n");

    m_buffer.append("<INPUT TYPE='CHECKBOX' ");
    if (value)
    {
      m_buffer.append(" CHECKED");
    }
    if (helpInfo != null)
    {
      m_buffer.append(" TITLE='");
      m_buffer.append(escapeHtml(helpInfo));
      m_buffer.append("'");
    }
    m_buffer.append(" name='");
    m_buffer.append(name);
    m_buffer.append("' onClick=\"javascript:clicked");
    m_buffer.append(name);
    m_buffer.append("()\";");

    m_buffer.append(">\n");
    m_buffer.append("</INPUT>\n");
  }

  private void addHeader(String label)
  {
    // Defines a setAction helper ahead of the bold group label.
    m_buffer.append("<SCRIPT TYPE=\"text/javascript\">function setAction(action) {document.getElementById(\"action\").value = action;}</SCRIPT>");
    m_buffer.append("<B>");
    m_buffer.append(label);
    m_buffer.append("</B>");
  }

  /**
   * This method generates a script to submit the form. The supplied target
   * parameter will be inserted into the form action url
   */
  private void addTarget(String target, boolean showPreviousButton)
  {
    // The target is URL-encoded first and then escaped for JavaScript, since it sits inside a
    // double-quoted script string. For example, "a b&c" becomes "a+b%26c", and escapeJavaScript
    // leaves '+' and '%' unchanged.
    m_buffer.append("\n<SCRIPT LANGUAGE=\"JavaScript\">\n");
    m_buffer.append("document.");
    m_buffer.append(FORM_NAME);
    m_buffer.append(".action = \"");
    m_buffer.append(baseUrl);
    m_buffer.append("?");
    m_buffer.append(PARAM_TARGET + "=");
    m_buffer.append(escapeJavaScript(encodeUrlParam(target)));
    if (!showPreviousButton)
    {
      m_buffer.append("&");
      m_buffer.append(PARAM_NO_PREV_BUTTON);
      m_buffer.append("=true");
    }
    if (m_pageTitle != null)
    {
      m_buffer.append("&");
      m_buffer.append(MenuFactory.PAGE_TITLE_TAG);
      m_buffer.append("=");
      m_buffer.append(escapeJavaScript(m_pageTitle));
    }
    m_buffer.append("\";\n");
    m_buffer.append("</SCRIPT>\n");
  }

  private void addNavigationLink(String label, String uri, boolean useBaseUrl)
  {
    // Nothing is emitted when either the label or the uri is null.
    if ((label != null) && (uri != null))
    {
      // Capitalise the first letter of the link label
      if (label.length() > 0)
      {
        label = label.substring(0, 1).toUpperCase() +
          label.substring(1, label.length());
      }

      // Post-increment: this link uses the current number, and the counter moves on for the next
      // script.
      int nextFunctionNumber = m_methodSuffixNumber++;

      m_buffer.append("\n<SCRIPT language=\"JavaScript\">\n");
      m_buffer.append("function submitFromLink");
      m_buffer.append(nextFunctionNumber);
      m_buffer.append("(){ \n");
      m_buffer.append("document.");
      m_buffer.append(FORM_NAME);
      m_buffer.append(".action = \"");
      // With useBaseUrl the uri becomes the URL-encoded target parameter value; without it, the
      // uri is the whole action URL and is only escaped for JavaScript.
      if (useBaseUrl)
      {
        m_buffer.append(baseUrl);
        m_buffer.append("?");
        m_buffer.append("target=");
      }
      m_buffer.append(escapeJavaScript(useBaseUrl ? encodeUrlParam(uri) : uri));
      m_buffer.append("\";\n");
      m_buffer.append("document.");
      m_buffer.append(FORM_NAME);
      m_buffer.append(".submit();\n");
      m_buffer.append("}");
      m_buffer.append(" </SCRIPT>\n\n");

      // The link submits the form instead of just navigating, so values entered on this page are
      // posted along with the move to the child group.
      m_buffer.append("<A href=\"javascript:submitFromLink");
      m_buffer.append(nextFunctionNumber);
      m_buffer.append("()\"");
      m_buffer.append(">");
      m_buffer.append(label);
      m_buffer.append("</A>&nbsp\n");
    }
  }

  private void addSelectList(String name, String value, Collection validValues,
                             String helpInfo)
  {
    // Every element must be a String, because of the cast below. The option equal to value is
    // marked SELECTED; if none matches, the browser shows the first one.
    Iterator options = validValues.iterator();

    m_buffer.append("<SELECT NAME=\"");
    m_buffer.append(escapeHtml(name));
    m_buffer.append("\"");
    if (helpInfo != null)
    {
      m_buffer.append(" TITLE='");
      m_buffer.append(escapeHtml(helpInfo));
      m_buffer.append("'");
    }
    m_buffer.append(" STYLE='width: 115px'>\n");
    while (options.hasNext())
    {
      String option = (String) options.next();
      m_buffer.append("    <OPTION VALUE=\"");
      m_buffer.append(escapeHtml(option));
      if (option.equals(value))
      {
        m_buffer.append("\" SELECTED>");
      }
      else
      {
        m_buffer.append("\">");
      }
      m_buffer.append(escapeHtml(option));
      m_buffer.append("\n");
    }
    m_buffer.append("</SELECT>");
  }

  private void addChoiceList(String label, String choiceResourceUri,
    String choiceGroupUri, Collection choiceUris,
    String currentChoiceUri, HtmlTableHelper htmlHelper)
  {
    Iterator options = choiceUris.iterator();

    // The function name is not numbered, which fits because htmlForGroup renders at most one
    // choice list per page. It sets the hidden field ACTIONchangechoice, emitted by getPageFooter,
    // to "changechoice" and submits the form.
    m_buffer.append("\n<SCRIPT language=\"JavaScript\">\n");
    m_buffer.append("function submitChoice");
    m_buffer.append("(){ \n");
    m_buffer.append("document.generatedConfigForm.ACTION");
    m_buffer.append(PARAM_CHANGE_CHOICE);
    m_buffer.append(".value='");
    m_buffer.append(PARAM_CHANGE_CHOICE);
    m_buffer.append("';\n");
    m_buffer.append("document.");
    m_buffer.append(FORM_NAME);
    m_buffer.append(".submit();\n");
    m_buffer.append("}");
    m_buffer.append(" </SCRIPT>\n\n");

    htmlHelper.openTableCell(m_buffer);
    m_buffer.append(label);
    m_buffer.append(":");
    htmlHelper.closeTableCell(m_buffer);

    htmlHelper.openTableCell(m_buffer);
    m_buffer.append("<SELECT NAME=\"");
    m_buffer.append(escapeHtml(choiceResourceUri));
    m_buffer.append("\"");
    m_buffer.append(" STYLE='width: 115px'");
    m_buffer.append(" OnChange='submitChoice()'>\n");
    while (options.hasNext())
    {
      String option = (String) options.next();
      m_buffer.append("    <OPTION VALUE='");
      m_buffer.append(escapeHtml(option));
      if (option.equals(currentChoiceUri))
      {
        m_buffer.append("' SELECTED>");
      }
      else
      {
        m_buffer.append("'>");
      }
      // The option text is the value of the display tag that the model gives for this choice
      // within the group.
      m_buffer.append(m_resourceInfo.getValueForResource(m_resourceInfo.getDisplayTagUri(option, choiceGroupUri)));
      m_buffer.append("\n");
    }
    m_buffer.append("</SELECT>");
    // Add and Del post as ACTIONaddchoice=Add or ACTIONdeletechoice=Del.
    m_buffer.append("\n<INPUT TYPE=\"submit\" CLASS=\"NMXBUTTON\"  NAME='");
    m_buffer.append(PARAM_ACTION_PREFIX);
    m_buffer.append(PARAM_ADD_CHOICE);
    m_buffer.append("' ");
    m_buffer.append("VALUE='");
    m_buffer.append(ACTION_ADD_RESOURCE_VALUE);
    m_buffer.append("'>&nbsp;");
    m_buffer.append("\n<INPUT TYPE=\"submit\" CLASS=\"NMXBUTTON\"  NAME='");
    m_buffer.append(PARAM_ACTION_PREFIX);
    m_buffer.append(PARAM_DELETE_CHOICE);
    m_buffer.append("' ");
    m_buffer.append("VALUE='");
    m_buffer.append(ACTION_REMOVE_RESOURCE_VALUE);
    m_buffer.append("'>&nbsp;");
    htmlHelper.closeTableCell(m_buffer);
  }

  /**
   * Adds a textbox to the HTML being constructed
   * @param name Name that textbox should have
   * @param value Value the textbox will have
   */
  private void addTextBox(String name, String value, String helpInfo)
  {
    m_buffer.append("<INPUT TYPE=\"text\" NAME=\"");
    m_buffer.append(escapeHtml(name));
    m_buffer.append("\"");
    m_buffer.append(" ID='");
    m_buffer.append(escapeHtml(name));
    m_buffer.append("'");
    if (helpInfo != null)
    {
      m_buffer.append(" TITLE='");
      m_buffer.append(escapeHtml(helpInfo));
      m_buffer.append("'");
    }
    m_buffer.append(" SIZE=\"");
    m_buffer.append(TEXTBOX_SIZE);
    m_buffer.append("\"");
    // A null or empty value leaves out the VALUE attribute entirely.
    if (value != null && value.length() > 0)
    {
      m_buffer.append(" VALUE=\"");
      m_buffer.append(escapeHtml(value));
      m_buffer.append("\"");
    }

    // The textbox is read-only in this mode, and the Keys link below is the way to reach the
    // value.
    if (m_onTaurusBrowser)
    {
      m_buffer.append(" READONLY");
    }
    m_buffer.append(">");

    if (m_onTaurusBrowser)
    {
      // The Keys script writes the field name into callingField, the field's current text into
      // defaultText and 'true' into keysRequest, then submits the form. Those hidden fields are
      // emitted by getPageFooter.
      int nextUniqueNumber = m_methodSuffixNumber++;
      // Add javascript to submit the proper form information when Keys button
      // is clicked
      m_buffer.append("<a href='javascript:");
      m_buffer.append("submitKeys");
      m_buffer.append(nextUniqueNumber);
      m_buffer.append("();'>Keys</a>");

      m_buffer.append("\n<SCRIPT language=\"JavaScript\">\n");
      m_buffer.append("function submitKeys");
      m_buffer.append(nextUniqueNumber);
      m_buffer.append("(){ \n");
      m_buffer.append("document.");
      m_buffer.append(FORM_NAME);
      m_buffer.append(".callingField.value='");
      m_buffer.append(escapeJavaScript(name));
      m_buffer.append("';\n");

      // value is set to the location of the current page
      m_buffer.append("document.");
      m_buffer.append(FORM_NAME);
      m_buffer.append(".value=location.protocol +'//' + location.host + location.pathname;\n");

      m_buffer.append("document.");
      m_buffer.append(FORM_NAME);
      m_buffer.append(".defaultText.value=document.getElementById('");
      m_buffer.append(escapeJavaScript(name));
      m_buffer.append("').value;\n");

      m_buffer.append("document.");
      m_buffer.append(FORM_NAME);
      m_buffer.append(".keysRequest.value='true';\n");
      m_buffer.append("document.");
      m_buffer.append(FORM_NAME);
      m_buffer.append(".submit();\n");
      m_buffer.append("}");
      m_buffer.append(" </SCRIPT>\n\n");
    }
  }

  private void addCurrentDisplayGroupParam(String displayGroupUri)
  {
    // Posts the URI of the group on display back with every form submission, under the name
    // "resource".
    m_buffer.append("<INPUT TYPE='HIDDEN' ");
    m_buffer.append("name='");
    m_buffer.append(PARAM_CURRENT_DISPLAY_GROUP);
    m_buffer.append("' ");
    m_buffer.append("id='");
    m_buffer.append(PARAM_CURRENT_DISPLAY_GROUP);
    m_buffer.append("' ");
    m_buffer.append("VALUE='");
    m_buffer.append(escapeHtml(displayGroupUri));
    m_buffer.append("' >");
  }

  /**
   * Replaces the five characters that are special in HTML text and attributes, so `a<b & "c"`
   * becomes `a&lt;b &amp; &quot;c&quot;`. Null input returns null.
   */
  private static String escapeHtml(String text)
  {
    if (text == null)
    {
      return null;
    }
    StringBuffer out = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  private static String escapeJavaScript(String text)
  {
    if (text == null)
    {
      return null;
    }
    StringBuffer out = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20)
      {
        String hex = Integer.toHexString(c);
        out.append("\\u");
        for (int pad = hex.length(); pad < 4; pad++)
        {
          out.append('0');
        }
        out.append(hex);
      }
      else
      {
        out.append(c);
      }
    }
    return out.toString();
  }

  private static String encodeUrlParam(String text)
  {
    try
    {
      // Form-encodes the text as UTF-8, where a space becomes '+'. Java guarantees the UTF-8
      // charset, so the catch exists only for the checked exception.
      return URLEncoder.encode(text, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      return text;
    }
  }

  /**
   * Returns the last path segment after dropping one trailing slash: "a/b/c/" gives "c", a string
   * without a slash is returned whole, and null gives "".
   */
  private String convertUriToLabel(String uri)
  {
    String answer = "";
    if (uri != null)
    {
      if (uri.endsWith("/"))
      {
        uri = uri.substring(0, uri.length() - 1);
      }
      int slashIndex = uri.lastIndexOf("/");
      if (slashIndex != -1)
      {
        uri = uri.substring(slashIndex + 1, uri.length());
      }
      answer = uri;
    }
    return answer;
  }

  private String getPageFooter(boolean isRoot, boolean showPreviousButton)
  {
    StringBuffer myBuffer = new StringBuffer();
    // start footer table
    myBuffer.append("<TABLE WIDTH=\"100%\">\n");
    myBuffer.append("<TR>");
    // The Previous button gets its own cell on the left; Apply, Commit and Reset share a
    // right-aligned cell.
    if (showPreviousButton)
    {
      myBuffer.append("<TD>");
      addAction(myBuffer, ACTION_PREVIOUS);
      myBuffer.append("</TD>");
    }

    myBuffer.append("<TD NOWRAP ALIGN=\"right\">");
    addAction(myBuffer, ACTION_APPLY);
    addAction(myBuffer, ACTION_COMMIT);
    addAction(myBuffer, ACTION_RESET);
    myBuffer.append("</TD></TR>\n");
    // These hidden fields must be emitted before </FORM> so that the Keys and submitChoice scripts
    // can fill them and they get posted.
    myBuffer.append("<INPUT TYPE='HIDDEN' name='defaultText' id='defaultText' VALUE='' SIZE='10'>\n");
    myBuffer.append("<INPUT type='HIDDEN' name='callingField' id='callingField'>\n");
    myBuffer.append("<INPUT type='HIDDEN' name='' id=''>\n");
    myBuffer.append("<INPUT type='HIDDEN' name='keysRequest' value=''>\n");
    myBuffer.append("<INPUT type='HIDDEN' name='ACTION");
    myBuffer.append(PARAM_CHANGE_CHOICE);
    myBuffer.append("' value=''>\n");

    // end form
    myBuffer.append("</FORM>\n");

    // render upload and download buttons separate from the main form
    if (isRoot && !m_onTaurusBrowser)
    {
      myBuffer.append("\n<TR><TD NOWRAP COLSPAN=4>" +
        "<form enctype=\"multipart/form-data\" method=\"post\" action=\"" +
        baseUrl +
        "?ACTION" +
        ACTION_UPLOAD +
        "=" +
        ACTION_UPLOAD +
        "\">" +
        "<input type=\"file\" name=\"file\">\n");
      addAction(myBuffer, ACTION_UPLOAD);
      myBuffer.append("</form></TD></TR>\n");
      myBuffer.append("\n<TR><TD COLSPAN=4>" +
        "<form method=\"get\" action=\"/config/\">\n" +
        "<input type=\"submit\" CLASS=\"NMXBUTTON\" value=\"Download\" name=\"Download\">\n" +
        "</form></TD></TR>\n");
    }

    if (isRoot)
    {
      myBuffer.append("\n<TR><TD COLSPAN=4>All config changes are<BR>saved to temporary cache.<BR>");
      myBuffer.append("<B>Reset</B> clears cache. <B>Apply</B> applies changes<BR>\n");
      myBuffer.append("<B>Commit</B> makes changes permanent.\n");
    }
    myBuffer.append("</TABLE>\n");
    return myBuffer.toString();
  }

  private void addAction(StringBuffer buffer, String action)
  {
    // Writes to the buffer passed in, not m_buffer, because getPageFooter builds the footer in its
    // own buffer.
    buffer.append("\n<INPUT TYPE=\"submit\" CLASS=\"NMXBUTTON\"  NAME=\"");
    buffer.append(PARAM_ACTION_PREFIX);
    buffer.append(action);
    buffer.append("\" VALUE=\"");
    buffer.append(action);
    buffer.append("\">");
  }

  /**
   * Breadcrumbs are currently not rendered.
   */
  private void addBreadCrumbs()
  {
  }

  private String getPageHeader()
  {
    StringBuffer myBuffer = new StringBuffer();
    myBuffer.append("<FORM METHOD=\"POST\" NAME=\"");
    myBuffer.append(FORM_NAME);
    myBuffer.append("\">\n");
    return myBuffer.toString();
  }

  private void renderChoice(String choiceGroupUri, HtmlTableHelper tableHelper)
  {
    // The choice resource's current value is the URI of the selected choice, and its valid values
    // are the URIs of all the choices.
    String choiceResource = m_resourceInfo.getChoiceResource(choiceGroupUri);
    String currentChoiceUri = m_resourceInfo.getValueForResource(choiceResource);
    Collection validValues = m_resourceInfo.getValidValuesForResource(choiceResource);
    String choiceLabel = getLabelForResource(choiceResource);

    addChoiceList(choiceLabel, choiceResource, choiceGroupUri, validValues,
      currentChoiceUri, tableHelper);

    // An empty row separates the selector from the fields of the current choice.
    tableHelper.addEmptyRow(m_buffer);

    // Only the resources of the display group's meta types that belong to
    // the current choice are rendered
    Collection metaTypesToDisplay =
      m_resourceInfo.getResourceUrisForDisplayGroup(choiceGroupUri);
    Collection resourcesToRender = m_resourceInfo.getResourcesByMetaType(currentChoiceUri,
      metaTypesToDisplay);

    Iterator i = resourcesToRender.iterator();
    while (i.hasNext())
    {
      renderResource((String) i.next(), tableHelper);
    }
  }

  private boolean renderComplexResource(String resourceUri,
                                        HtmlTableHelper tableHelper)
  {
    // Returns true only when the resource contains at least one other resource, after rendering
    // each of them through renderResource. A null or empty collection returns false, and the
    // caller then renders the resource as a simple field. A resource that contains itself,
    // directly or through others, would recurse without end.
    Collection containedResources = m_resourceInfo.getContainedResourcesOf(resourceUri);
    if (containedResources == null)
    {
      return false;
    }
    Iterator i = containedResources.iterator();
    while (i.hasNext())
    {
      renderResource((String) i.next(), tableHelper);
    }
    return (containedResources != null &&
            containedResources.size() != 0);
  }

  private String findDisplayValueForResource(String resourceUri)
  {
    // A stored value may be a URI, so it is replaced by its label. When neither the model nor
    // HtmlLabelManager has a label, a value like "x/y/mode" shows as "mode".
    String answer = m_resourceInfo.getValueForResource(resourceUri);
    String label = getLabelForResource(answer);
    if (label != null)
    {
      answer = label;
    }

    return answer;
  }

  public void setUserId(String userId)
  {
    m_userId = userId;
  }

  /**
   * Determines whether the user can access the resource. If the resource
   * has no permissions, then we assume its accessible. If the resource has
   * permissions, then the user is checked to see if they have permission.
   *
   * @param resourceUri the resource to check
   * @return true if the user has permission
   */
  private boolean securityCheck(String resourceUri)
  {
    try
    {
      Iterator i;
      // Any exception, including a null collection or a failing lookup, falls to the catch below,
      // which logs the error and denies access.
      Collection dataPermissions = m_resourceInfo.getPermissionsForResource(resourceUri);
      if ( dataPermissions.size() == 0 )
      {
        // no permissions on the resource, so assume its accessible
        return true;
      }

      i = dataPermissions.iterator();
      // The permissions are alternatives: holding any one of them grants access.
      while (i.hasNext())
      {
        String nextPermissionUri = (String) i.next();
        if (AuthorizationModel.userHasPermission(m_userId, nextPermissionUri))
        {
          return true;
        }
      }
    }
    catch(Exception e)
    {
      Log.error(this, 410, "Could not verify if user has permission, so permission is denied. ", e);
    }
    return false;
  }

  private void renderResource(String resourceUri, HtmlTableHelper tableHelper)
  {
    // A resource that fails the check produces no row at all; for a container, the check here
    // applies before any of its contained resources are considered.
    if (securityCheck(resourceUri))
    {
      if (!renderComplexResource(resourceUri, tableHelper))
      {
        tableHelper.openTableCell(m_buffer);
        String label = getLabelForResource(resourceUri);
        m_buffer.append(label);
        m_buffer.append(":");
        tableHelper.closeTableCell(m_buffer);

        // A resource whose modifiable flag cannot be read is shown as read-only.
        boolean modifiable = false;
        try
        {
          modifiable = m_resourceInfo.getValueModifiable(resourceUri);
        }
        catch (Exception e)
        {
          // treat the resource as not modifiable
        }
        String type = m_resourceInfo.getDataTypeForResource(resourceUri);
        Collection validValues = m_resourceInfo.getValidValuesForResource(resourceUri);
        String resourceValue = findDisplayValueForResource(resourceUri);
        String comment = m_resourceInfo.getCommentForResource(resourceUri);

        // Valid values win over everything else, so a select list is shown even when the resource
        // is not modifiable. The select list and textbox get the raw stored value, while the
        // checkbox and the read-only text get the display value.
        if (validValues != null)
        {
          tableHelper.openTableCell(m_buffer);
          addSelectList(resourceUri,
            m_resourceInfo.getValueForResource(resourceUri), validValues, comment);
          tableHelper.closeTableCell(m_buffer);
        }
        else if (type != null && type.equals("http://www.w3.org/2001/XMLSchema#boolean") && modifiable)
        {
          tableHelper.openTableCell(m_buffer);
          // Boolean.valueOf is true only for "true" in any letter case; any other value, or null,
          // leaves the box unchecked.
          addCheckbox(resourceUri, Boolean.valueOf(resourceValue).booleanValue(), comment);
          tableHelper.closeTableCell(m_buffer);
        }
        else if (modifiable)
        {
          tableHelper.openTableCell(m_buffer);
          addTextBox(resourceUri, m_resourceInfo.getValueForResource(resourceUri), comment);
          tableHelper.closeTableCell(m_buffer);
        }
        else
        {
          tableHelper.openTableCell(m_buffer);
          // The read-only value is HTML-escaped only when it equals the last segment of the raw
          // value, which is the case when no model label or abbreviation replaced it; otherwise
          // the label text is appended as it is.
          if (resourceValue != null &&
              resourceValue.equals(convertUriToLabel(m_resourceInfo.getValueForResource(resourceUri))))
          {
            m_buffer.append(escapeHtml(resourceValue));
          }
          else
          {
            m_buffer.append(resourceValue);
          }
          tableHelper.closeTableCell(m_buffer);
        }
      }
    }
  }

  private void renderGroupChildren(String groupUri, HtmlTableHelper linksTableHelper)
  {
    Collection children = m_resourceInfo.getChildDisplayGroupUris(groupUri);
    String childLabel;
    Iterator i = children.iterator();
    // The completed set drops repeated child URIs. A child that fails securityCheck is not added,
    // so a repeat of it is checked again. Each link gets its own table cell.
    HashSet completed = new HashSet();
    String nextUri;
    while (i.hasNext())
    {
      nextUri = (String) i.next();
      if (securityCheck(nextUri) && !completed.contains(nextUri))
      {
        childLabel = getLabelForResource(nextUri);
        linksTableHelper.openTableCell(m_buffer);
        addNavigationLink(childLabel, nextUri, true);
        linksTableHelper.closeTableCell(m_buffer);
        completed.add(nextUri);
      }
    }
  }

  /*
   * Returns a label for the resource's units if a corresponding label exists
   */
  private String getHtmlUnitsLabelForResource(String resourceUri)
  {
    // Returns the HtmlLabelManager abbreviation for the resource's units URI, or null when there
    // is none.
    String unitsUri = m_resourceInfo.getUnitsUriForResource(resourceUri);
    return HtmlLabelManager.instance().getAbbreviationForUri(unitsUri, null);
  }

  private String getLabelForResource(String resourceUri)
  {
    // Tried in order: the model's label with a units abbreviation appended, e.g. "Timeout" with
    // units "s" gives "Timeout [s]"; then HtmlLabelManager's abbreviation for the URI; then the
    // last URI segment. Units are only added to labels that come from the model.
    String label = m_resourceInfo.getLabelForResource(resourceUri);
    if ( label == null )
    {
      label = HtmlLabelManager.instance().getAbbreviationForUri(resourceUri, null);
      if ( label == null )
      {
        label = convertUriToLabel(resourceUri);
      }
    }
    else
    {
      String unitsLabel = getHtmlUnitsLabelForResource(resourceUri);
      if (unitsLabel != null)
      {
        StringBuffer labelPlusUnits = new StringBuffer(label);
        labelPlusUnits.append(" [");
        labelPlusUnits.append(unitsLabel);
        labelPlusUnits.append("]");
        label = labelPlusUnits.toString();
      }
    }
    return label;
  }
}
