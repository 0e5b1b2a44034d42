package ca.syberia.apollo.core.ui.jsptags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JspTag for displaying messages if there are any.  When an error message is set
 * it can be written out, which this tag does.  If there is no message to be written
 * this tag then leaves no artifact.
 */
public class MessageTag extends TagSupport {
	private String m_color = "RED";
	private String m_className;
	

	public String getMessage()
	{
		// With no Messenger in the session this returns "", which prints nothing.
		final Messenger messenger = (Messenger)pageContext.getSession().getAttribute(getClassName());
		if (messenger == null) return "";
		return messenger.getMessage();
	}
	
	
	public String getColor()
	{
		return m_color;
	}
	
	
	public void setColor(String color)
	{
		m_color = color;
	}
	
	
	public void setClassName(String className)
	{
		m_className = className;
	}
	
	
	public String getClassName()
	{
		return m_className;
	}
	

	
	public int doStartTag()  throws JspException
	{
		try{
			JspWriter out = pageContext.getOut();
			String message = getMessage();
			// Null and whitespace-only messages print nothing; color defaults to RED unless set.
			if (message != null && message.trim().length() > 0){
				String s = "<B><FONT COLOR=\"" + getColor() + "\">" + message + "</FONT></B>";
				out.print(s);
				out.flush();
			}
		}
		catch(final IOException e)
		{
			throw new JspException(e);
		}
		return super.doStartTag();
	}
	
	
}
