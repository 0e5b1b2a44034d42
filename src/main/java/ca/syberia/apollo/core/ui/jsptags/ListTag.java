package ca.syberia.apollo.core.ui.jsptags;

import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JspTag for getting the list of data from a ListGetter.
 * It is placed in the session as an attribute under the attribute name.
 */
public class ListTag extends TagSupport {
	
	private String m_attributeName;
	private String m_className;
	
	
	public void setAttributeName(String name)
	{
		m_attributeName = name;
	}
	

	public String getAttributeName()
	{
		return m_attributeName;
	}
	
	
	public void setClassName(String className)
	{
		m_className = className;
	}
	
	public String getClassName()
	{
		return m_className;
	}

	
	private Set getEntrySet()
	{
		// The ListGetter is found in the session under the className attribute; any other object
		// there causes a ClassCastException.
		final ListGetter getter = (ListGetter)pageContext.getSession().getAttribute(getClassName());
		if (getter == null) return null;
		return getter.getListByName(getAttributeName());
	}
	
	
	public int doStartTag() throws JspException
	{
		final Set set = getEntrySet();
		// A null getter or set leaves any existing session attribute untouched; otherwise it is
		// replaced.
		if (set != null) pageContext.getSession().setAttribute(getAttributeName(), set);
		return super.doStartTag();
	}
	
}
