/*
 * Prints the string of the resource that MyMetadata finds for a type and a parent type, each with
 * an index, or nothing when none is found. Subclasses fill the two NmxField fields, and indexes
 * that are never set stay -1.
 */
package ca.syberia.apollo.core.ui.jsptags;

import ca.syberia.apollo.core.meta.MyMetadata;
import ca.syberia.field.NmxField;
import ca.syberia.util.Log;

import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * For getting the URI from a registry for a given Token.
 */
public abstract class ResourceUriTag extends SimpleTagSupport {

	protected NmxField m_type;
	protected NmxField m_parentType;
	private int m_typeIndex = -1;
	private int m_parentTypeIndex = -1;
	

	public void setTypeIndex(int typeIndex)
	{
		m_typeIndex = typeIndex;
	}

	public void setParentTypeIndex(int parentTypeIndex)
	{
		m_parentTypeIndex = parentTypeIndex;
	}

	public void doTag()
	{
		try{
			final NmxField answer = MyMetadata.get().getResource(
					m_parentType, m_parentTypeIndex, m_type, m_typeIndex);
	
			getJspContext().getOut().print(answer == null ? "" : answer.getString());
		}
		catch(Exception e){
			// Exceptions are logged, not rethrown, so a failed lookup writes nothing and the page
			// keeps rendering.
			Log.error(this, 1, "Could not get resource URI for type: " + m_type + " index: " + m_typeIndex +
					" parentType: " + m_parentType + " index: " + m_parentTypeIndex, e);
			
		}		
	}
}
