/*
 * Renders a retrieval page body where the user sets pre- and post-event time windows and start and
 * end phases, then lists the selected events. _jspService gets or creates a session-scoped
 * RetrievalBean and has it process the request. It then includes a header page and writes any
 * pending message, the form and an event table, and includes a footer page. Escaped values go
 * through escapeHtml. Errors other than SkipPageException clear the buffer and go to the page
 * context, which the finally block releases once a factory was obtained.
 */
package ca.syberia.pages.common.retrieval;

import ca.syberia.apollo.core.seismic.HypoCenter;
import ca.syberia.util.DateFormats;

import java.util.Collection;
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

public final class chooseEventTimeBody_jsp extends HttpJspBase implements
		JspSourceDependent {

	/**
	 * Hands the JSP runtime the static dependants list.
	 */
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
			// Asks for a session, an 8192-character buffer and autoflush; the session obtained
			// here is the lock and storage used for the bean below.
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
			// Locking the session makes the lookup-then-create step atomic, so two concurrent
			// requests in one session cannot each store a separate new bean.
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
			out.write("\r\n");
			out.write("\r\n");

			{
				String pageName = "retrievalHeader.jsp";

				org.apache.jasper.runtime.JspRuntimeLibrary.include(request,
						response, pageName,
						out, false);
			}
			out.write("\r\n");
			out.write("\r\n");
			// processEvents gets the request before any bean getter runs, so the selected events,
			// phases, message and times written below are read after it.
			retrievalBean.processEvents(request);
			Collection events = retrievalBean.getSelectedEvents();
			String selectedStartPhase = retrievalBean.getStartEventPhase();
			// A missing start phase falls back to "P"; this value both preselects the start list
			// and feeds the end-phase comparison further down.
			if (selectedStartPhase == null) {
				selectedStartPhase = "P";
			}
			String selectedEndPhase = retrievalBean.getEndEventPhase();
			{
				// The message is written once and then cleared, so it does not show again on the
				// next render of this session's bean.
				String message = retrievalBean.getMessage();
				if (message != null) {
					out
							.write("\r\n    <P><B><FONT color=\"red\">");
					out.print(escapeHtml(retrievalBean.getMessage()));
					out.write("</FONT></B></P>\r\n");
					retrievalBean.clearMessage();
				}
			}
			out
					.write("\r\n\t<B>Choose the start and end times to download</B><BR><BR>\r\n\t\r\n\t<TABLE>\r\n\t\t<TR>\r\n\t\t\t<TD>\r\n\t\t\t\tPre Event Time\r\n\t\t\t</TD>\r\n\t\t\t<TD>\r\n\t\t\t\t<INPUT type=text name=\"!{retrievalBean.preEventTime}\" size=\"10\" value=\"");
			out.print(escapeHtml(String.valueOf(retrievalBean.getPreEventTime())));
			out
					.write("\">sec\r\n\t\t\t</TD>\r\n\t\t</TR>\r\n\t\t<TR>\r\n\t\t\t<TD>\r\n\t\t\t\tStart Phase\r\n\t\t\t</TD>\r\n\t\t\t<TD>\r\n\t\t\t\t<SELECT NAME=\"!{retrievalBean.startEventPhase}\">\r\n                  ");
			// The bean's option markup is printed as-is, without escapeHtml, so it must already be
			// valid HTML.
			out.print(retrievalBean.getPhaseHtmlOptions(selectedStartPhase));
			out
					.write("\r\n\t\t\t\t</SELECT>\r\n\t\t\t</TD>\r\n\t\t</TR>\r\n\t\t<TR>\r\n\t\t\t<TD>\r\n\t\t\t\tPost Event Time\r\n\t\t\t</TD>\r\n\t\t\t<TD>\r\n\t\t\t\t<INPUT type=text name=\"!{retrievalBean.postEventTime}\" size=\"10\" value=\"");
			out.print(escapeHtml(String.valueOf(retrievalBean.getPostEventTime())));
			out
					.write("\">sec\r\n\t\t\t</TD>\r\n\t\t</TR>\r\n\t\t<TR>\r\n\t\t\t<TD>\r\n\t\t\t\tEnd Phase\r\n\t\t\t</TD>\r\n\t\t\t<TD>\r\n\t\t\t\t<SELECT NAME=\"!{retrievalBean.endEventPhase}\">\r\n\t\t\t\t\t<OPTION value=\"none\" ");
			// "Use Start Phase" is marked selected when the end phase is null or equals the start
			// phase; e.g. start "P" with end "P" or null selects it, while end "S" leaves it
			// unmarked.
			out
					.print(selectedEndPhase != null
							&& !selectedEndPhase.equals(selectedStartPhase) ? "" : "selected");
			out.write(">Use Start Phase</OPTION>\r\n          ");
			out.print(retrievalBean.getPhaseHtmlOptions(selectedEndPhase));
			out
					.write("\r\n\t\t\t\t</SELECT>\r\n\t\t\t</TD>\r\n\t\t</TR>\t\t\t\t\r\n\t</TABLE>\r\n\t<BR>\r\n\tArrival times for the chosen phases are calculated using IASPEI_91 Travel Time Tables, with the Tau algorithm.\r\n\t<BR>\r\n\t<HR>\r\n\t<CENTER><B>Selected Events</B></CENTER>\r\n\t<TABLE>\r\n");
			// Each element is cast to HypoCenter; any other type throws ClassCastException, which
			// the catch block below passes to the page context.
			for (Iterator it = events.iterator(); it.hasNext();) {
				HypoCenter event = (HypoCenter) it.next();
				out
						.write("\r\n\t\t<TR>\r\n\t\t\t<TD>\r\n\t\t\t\t");
				if (event.getLabel() != null) {
					out
							.write("\r\n\t\t\t\t");
					out.print(event.getLabel());
					out
							.write("\r\n\t\t\t\t");
				}
				out
						.write("\r\n\t\t\t</TD>\r\n\t\t\t<TD>\r\n\t\t\t\t");
				out.print(DateFormats.getISO8601NoZone().format(event.getTime()));
				out
						.write("\r\n\t\t\t</TD>\r\n\t\t\t<TD>\r\n\t\t\t\t");
				out.print(event.getLocation().getDecimalDegreeDepthString(3, 1));
				out
						.write("\r\n\t\t\t</TD>\r\n\t\t\t<TD>\r\n\t\t\t\t");
				// Only a positive magnitude is printed, with an "M" suffix; zero or negative
				// values leave the cell empty.
				if (event.getMagnitude() > 0) {
					out
							.write("\r\n\t\t\t\t");
					out.print(event.getMagnitude());
					out.write("M\r\n\t\t\t\t");
				}
				out
						.write("\r\n\t\t\t</TD>\r\n\t\t</TR>\r\n");
			}
			out.write("\r\n\t</TABLE>\r\n\t\r\n");
			{
				String pageName = "retrievalFooter.jsp";

				org.apache.jasper.runtime.JspRuntimeLibrary.include(request,
						response, pageName,
						out, false);
			}
			out.write('	');

		} catch (Throwable t) {
			// SkipPageException ends the page silently; for other errors, buffered output is
			// discarded first so the error page does not follow partial HTML.
			if (!(t instanceof SkipPageException)) {
				out = _jspx_out;
				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (_jspx_page_context != null)
					_jspx_page_context.handlePageException(t);
			}
		} finally {
			if (factory != null)
				factory.releasePageContext(_jspx_page_context);
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies every other character
	 * unchanged; e.g. a<"b" becomes a&lt;&quot;b&quot;. A null argument throws
	 * NullPointerException, so callers pass a checked message or a String.valueOf result.
	 */
	private static String escapeHtml(String text) {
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

	private static List dependants;
}
