/*
 * Tag variant whose type and parent type attributes arrive as strings and are loaded into fields
 * through NmxFieldFactory before doTag runs the lookup.
 */
package ca.syberia.apollo.core.ui.jsptags;

import ca.syberia.field.NmxFieldFactory;

public class ResourceUriStringTag extends ResourceUriTag {
    
    public ResourceUriStringTag() {}

    public void setType(String typeUri) {
        m_resourceType = NmxFieldFactory.load(typeUri);
    }
    
    public void setParentType(String parentTypeUri) {
        m_parentType = NmxFieldFactory.load(parentTypeUri);
    }
    
}
