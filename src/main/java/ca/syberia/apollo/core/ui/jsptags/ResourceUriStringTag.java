/*
 * Accepts the type and parent type as URI strings, loading each into an NmxField through
 * NmxFieldFactory.
 */
package ca.syberia.apollo.core.ui.jsptags;

import ca.syberia.field.NmxFieldFactory;

public class ResourceUriStringTag extends ResourceUriTag
{
	public void setType(String typeUri)
	{
		m_type = NmxFieldFactory.load(typeUri);
	}


	public void setParentType(String parentTypeUri)
	{
		m_parentType = NmxFieldFactory.load(parentTypeUri);
	}

}
