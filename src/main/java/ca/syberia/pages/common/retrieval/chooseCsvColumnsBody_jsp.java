/*
 * Renders the CSV column picker of a retrieval. It writes a format select, two lists of column
 * labels with buttons to add, remove and reorder them, and a second form that sends the chosen
 * columns and format to the next page. Two session beans work together: the RetrievalBean supplies
 * column labels and channels, and a ListBuilderBean named columnsBean holds the available and
 * selected lists the page draws. columnsBean is filled from the RetrievalBean only when it is
 * first created, so later requests show whatever the lists have become. Each list button stores
 * its action in the hidden localAction field before submitting, and the Next form copies the
 * format choice across in changeFormat.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.web.HtmlUtilities;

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

public final class chooseCsvColumnsBody_jsp extends HttpJspBase implements
		JspSourceDependent {

	public Object getDependants() {
		return dependants;
	}

	public void _jspService(HttpServletRequest request,
			HttpServletResponse response) throws java.io.IOException,
			ServletException {

		JspFactory factory = null;
		PageContext pageContext = null;
		HttpSession session = null;
		ServletContext application = null;
		ServletConfig config = null;
		JspWriter out = null;
		Object page = this;
		JspWriter _jspx_out = null;
		PageContext _jspx_page_context = null;

		try {
			factory = JspFactory.getDefaultFactory();
			response.setContentType("text/html");
			// A session is required and output goes through an 8192-byte self-flushing buffer;
			// session is therefore set before the locks below use it.
			pageContext = factory.getPageContext(this, request, response, null,
					true, 8192, true);
			_jspx_page_context = pageContext;
			application = pageContext.getServletContext();
			config = pageContext.getServletConfig();
			session = pageContext.getSession();
			out = pageContext.getOut();
			_jspx_out = out;

			out.write("\r\n\r\n");

			ca.syberia.apollo.core.store.retrieval.RetrievalBean retrievalBean = null;
			// Lookup and creation under one session lock keep two concurrent requests from storing
			// two beans.
			synchronized (session) {
				retrievalBean = (ca.syberia.apollo.core.store.retrieval.RetrievalBean) _jspx_page_context
						.getAttribute(
								"retrievalBean",
								PageContext.SESSION_SCOPE);
				if (retrievalBean == null) {
					retrievalBean = new ca.syberia.apollo.core.store.retrieval.RetrievalBean();
					_jspx_page_context.setAttribute("retrievalBean",
							retrievalBean, PageContext.SESSION_SCOPE);
				}
			}
			out.write('\r');
			out.write('\n');

			ca.syberia.apollo.core.store.retrieval.ListBuilderBean columnsBean = null;
			// The property setting sits inside the creation branch, so it runs once per session;
			// coming back to the page keeps the columns the user already added or moved.
			synchronized (session) {
				columnsBean = (ca.syberia.apollo.core.store.retrieval.ListBuilderBean) _jspx_page_context
						.getAttribute(
								"columnsBean",
								PageContext.SESSION_SCOPE);
				if (columnsBean == null) {
					columnsBean = new ca.syberia.apollo.core.store.retrieval.ListBuilderBean();
					_jspx_page_context.setAttribute("columnsBean",
							columnsBean, PageContext.SESSION_SCOPE);
					out.write('\r');
					out.write('\n');
					out.write('	');
					// Sets the available property through the page runtime's reflective setter,
					// starting the left list from the bean's column labels.
					org.apache.jasper.runtime.JspRuntimeLibrary
							.handleSetProperty(
									_jspx_page_context.findAttribute("columnsBean"),
									"available", retrievalBean
									.getAvailableColumnLabels());
					out.write('\r');
					out.write('\n');
					out.write('	');
					// The selected list starts from the channels already chosen in the
					// RetrievalBean.
					org.apache.jasper.runtime.JspRuntimeLibrary
							.handleSetProperty(
									_jspx_page_context.findAttribute("columnsBean"),
									"selected",
									retrievalBean.getSelectedChannels());

					out.write('\r');
					out.write('\n');
					out.write('	');
					// Stores this page's request URI as the list's page property.
					org.apache.jasper.runtime.JspRuntimeLibrary
							.handleSetProperty(
									_jspx_page_context.findAttribute("columnsBean"),
									"page",
									request.getRequestURI());
					out.write('\r');
					out.write('\n');
				}
			}
			// setLocalAction writes a button's action into the hidden localAction field;
			// changeFormat copies the format picked in dataFormat1 into dataFormat2 of the second
			// form.
			out
					.write("\r\n\r\n<SCRIPT TYPE=\"text/javascript\">\r\n  function setLocalAction(action)\r\n  {\r\n\t  document.getElementById(\"localAction\").value = action;\r\n  }\r\n  function changeFormat()\r\n  {\r\n    var formatSelectBox = document.getElementById(\"dataFormat1\");\r\n  \tdocument.getElementById(\"dataFormat2\").value = formatSelectBox.options[formatSelectBox.selectedIndex].value;\r\n  }\r\n</SCRIPT>\r\n\r\n");
			{
				String pageName = "retrievalHeader.jsp";

				// Included with a flush, so the output buffered so far is sent before the header
				// and can no longer be cleared by the error path.
				org.apache.jasper.runtime.JspRuntimeLibrary.include(request,
						response, pageName,
						out, true);
			}
			out
					.write("\r\n\r\n<B>Select a Group of SOH or Choose a List of Channels\r\n<BR><BR>\r\n<SELECT name=\"!{retrievalBean.dataFormat}\" id=\"dataFormat1\">\r\n\t<OPTION value=\"");
			// Each option's value and text are the same literal; the first is preselected,
			// matching the default held in dataFormat2 below.
			out.print("User Selected(csv)");
			out.write("\" selected=\"selected\">");
			out.print("User Selected(csv)");
			out.write("</OPTION>\r\n\t<OPTION value=\"");
			out.print("GPSTime(csv)");
			out.write('"');
			out.write('>');
			out.print("GPSTime(csv)");
			out.write("</OPTION>\r\n\t<OPTION value=\"");
			out.print("GPSSatellites(csv)");
			out.write('"');
			out.write('>');
			out.print("GPSSatellites(csv)");
			out.write("</OPTION>\r\n\t<OPTION value=\"");
			out.print("EnvironmentSOH(csv)");
			out.write('"');
			out.write('>');
			out.print("EnvironmentSOH(csv)");
			out.write("</OPTION>\r\n\t<OPTION value=\"");
			out.print("Instrument(csv)");
			out.write('"');
			out.write('>');
			out.print("Instrument(csv)");
			out.write("</OPTION>\r\n\t<OPTION value=\"");
			out.print("PowerPC(csv)");
			out.write('"');
			out.write('>');
			out.print("PowerPC(csv)");
			out.write("</OPTION>\r\n</SELECT>\r\n\r\n<TABLE>\r\n\t<TR>\r\n\t\t<TD style=\"text-align: center\"><B>Available Columns</B></TD>\r\n\t\t<TD>&nbsp;</TD>\r\n\t\t<TD style=\"text-align: center\"><B>Selected Columns</B></TD>\r\n\t\t<TD>&nbsp;</TD>\r\n\t</TR>\r\n\t<TR>\r\n\t\t<TD>\r\n\t\t  <SELECT multiple=\"multiple\" name=\"!{columnsBean.availableChosen}\" size=\"10\">\r\n");
			{
				// A null list writes no options.
				String[] available = columnsBean.getAvailable();
				if (available != null) {
					for (int i = 0; i < available.length; ++i) {
						out.write("\r\n\t\t\t<OPTION value=\"");
						out.print(available[i]);
						out.write('"');
						out.write('>');
						out.print(available[i]);
						out.write("</OPTION>\r\n");
					}
				}
			}
			out
					.write("\r\n\t\t</SELECT>\r\n      </TD>\r\n      <TD style=\"text-align: center\">\r\n        <INPUT class=\"NMXBUTTON\" type=\"submit\"\r\n\t\t\tname=\"Add\" value=\"Add-&gt;\" onClick=\"setLocalAction('!{columnsBean.add}')\">\r\n");
			// Remove is offered only when something is selected.
			String[] selected = columnsBean.getSelected();
			if (selected != null && selected.length > 0) {
				out
						.write("\r\n        <BR>\r\n        <INPUT class=\"NMXBUTTON\" type=\"submit\"\r\n            name=\"Remove\" value=\"&lt;-Remove\" onClick=\"setLocalAction('!{columnsBean.remove}')\">\r\n");
			}
			out
					.write("\r\n      </TD>\r\n      <TD>\r\n        <SELECT multiple=\"multiple\" name=\"!{columnsBean.selectedChosen}\" size=\"10\">\r\n");
			if (selected != null) {
				for (int i = 0; i < selected.length; ++i) {
					out
							.write("\r\n      <OPTION value=\"");
					out.print(selected[i]);
					out.write('"');
					out.write('>');
					out.print(selected[i]);
					out.write("</OPTION>\r\n");
				}
			}
			// An empty selection shows a placeholder option that carries no value.
			if (selected.length == 0) {
				out
						.write("\r\n          <OPTION>[Nothing Selected]</OPTION>\r\n");
			}
			out
					.write("\r\n        </SELECT>\r\n      </TD>\r\n      <TD style=\"text-align: center\">\r\n");
			// The four move buttons appear only when at least one column is selected.
			if (selected.length > 0) {
				out
						.write("\r\n        <INPUT class=\"NMXBUTTON\" type=\"submit\" name=\"Move to Top\"\r\n\t\t\tvalue=\"Move To Top\"\r\n\t\t\tonClick=\"setLocalAction('!{columnsBean.moveToTop}')\">\r\n\t\t<BR>\r\n\t\t<INPUT class=\"NMXBUTTON\" type=\"submit\" name=\"Move Up\" value=\"Move Up\"\r\n\t\t\tonClick=\"setLocalAction('!{columnsBean.moveUp}')\">\r\n        <BR>\r\n        <INPUT class=\"NMXBUTTON\" type=\"submit\" name=\"Move Down\" value=\"Move Down\"\r\n\t\t\tonClick=\"setLocalAction('!{columnsBean.moveDown}')\">\r\n         <BR>\r\n         <INPUT class=\"NMXBUTTON\" type=\"submit\" name=\"Move to Bottom\"\r\n\t\t\tvalue=\"Move To Bottom\"\r\n\t\t\tonClick=\"setLocalAction('!{columnsBean.moveToBottom}')\">\r\n");
			}
			// Without a click on a list button the form sends this default action; each button
			// overwrites it through setLocalAction.
			out
					.write("\r\n      </TD>\r\n    </TR>\r\n  </TABLE>\r\n  <INPUT id=\"localAction\" type=\"hidden\" name=\"action\"\r\n\tvalue=\"!{retrievalBean.getNextPage}\">\r\n</FORM>\r\n");
			{
				// Only a page that HtmlUtilities.isLocalPage accepts is used as the target; a
				// missing or rejected value falls back to next.page.
				String theNextPage = request.getParameter("nextPage");
				if (theNextPage == null || !HtmlUtilities.isLocalPage(theNextPage))
					theNextPage = "next.page";

				out.write("\r\n<FORM name=\"retrievalForms2\" action=\"");
				// Escaped because the value comes from the request.
				out.print(escapeHtml(theNextPage));
				out
						.write("\" method=\"GET\"  onSubmit=\"changeFormat();\">\r\n<input type=\"hidden\" id=\"dataFormat2\" name=\"!{retrievalBean.dataFormat}\"\tvalue=\"");
				// Holds the default format until changeFormat copies the select's value in on
				// submit.
				out.print("User Selected(csv)");
				out.write("\">\r\n");
				String[] columns = columnsBean.getSelected();
				// With no columns, one empty hidden field is still written, so the parameter
				// reaches the next page with an empty value.
				if (columns.length == 0) {
					out
							.write(" <INPUT type=\"hidden\" name=\"!{retrievalBean.selectedColumns}\"> ");
				} else {
					// One hidden field per selected column in list order, so the order set with
					// the move buttons is carried forward.
					for (int i = 0; i < columns.length; ++i) {
						out
								.write("    <INPUT type=\"hidden\" name=\"!{retrievalBean.selectedColumns}\"\r\n\t    value=\"");
						out.print(columns[i]);
						out.write("\">\r\n");
					}
				}
			}
			out.write('\r');
			out.write('\n');

			{
				String pageName = "retrievalFooter.jsp";

				// The footer is also included with a flush.
				org.apache.jasper.runtime.JspRuntimeLibrary.include(request,
						response, pageName,
						out, true);
			}

		} catch (Throwable t) {
			// A SkipPageException ends the page quietly; other errors clear what is still buffered
			// and go to the page context's error handling.
			if (!(t instanceof SkipPageException)) {
				out = _jspx_out;
				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (_jspx_page_context != null)
					_jspx_page_context.handlePageException(t);
			}
		} finally {
			// Runs on every path, so the page context is released even after an error.
			if (factory != null)
				factory.releasePageContext(_jspx_page_context);
		}
	}

	// Escapes request-supplied text before it is written into an HTML attribute
	private static String escapeHtml(String text) {
		// Expects a non-null value; the only call passes one that has already fallen back to
		// next.page. For example, x="1" becomes x=&quot;1&quot;.
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Never assigned, so getDependants returns null.
	 */
	private static List dependants;
}
