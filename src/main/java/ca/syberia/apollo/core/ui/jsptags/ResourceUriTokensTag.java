/*
 * Takes the type as a Token and the parent type as an NmxField, stored directly for the inherited
 * lookup.
 */
package ca.syberia.apollo.core.ui.jsptags;

import ca.syberia.field.NmxField;
import ca.syberia.field.Token;

public class ResourceUriTokensTag extends ResourceUriTag
{
	public void setType(Token typeUri)
	{
		m_type = typeUri;
	}


	public void setParentType(NmxField parentTypeUri)
	{
		m_parentType = parentTypeUri;
	}

}
