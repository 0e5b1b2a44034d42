/*
 * Tag variant that takes the type as a Token and the parent type as an NmxField, and stores both
 * unchanged for doTag.
 */
package ca.syberia.apollo.core.ui.jsptags;

import ca.syberia.field.NmxField;
import ca.syberia.field.Token;

public class ResourceUriTokensTag extends ResourceUriTag {

    public ResourceUriTokensTag() {}
    
    public void setType(Token typeUri) {
        m_resourceType = typeUri;
    }
    
    public void setParentType(NmxField parentTypeUri) {
        m_parentType = parentTypeUri;
    }
    
}
