package ca.syberia.apollo.core.ui.jsptags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Custom Tag that will wrap a span around the enclosed content with a
 * given style if 'test' is true.  Else, the content is left unchanged.
 */
public class StyleIfTag extends SimpleTagSupport {

	private boolean m_test;
	private String m_style;
	
	public void setTest(boolean test) {
		m_test = test;
	}
	
	public void setStyle(String style) {
		m_style = style;
	}
	
	public void doTag() throws JspException, IOException {
		// The body is always rendered; the span is only opened and closed when test is true, so
		// the two checks must stay in step.
		if (m_test) {
			getJspContext().getOut().print("<span style=\"" + m_style + "\">");
		}
		// Output any contained content: 
		getJspBody().invoke(null); 
		if (m_test) {
			getJspContext().getOut().print("</span>");
		}
	}

	
}
