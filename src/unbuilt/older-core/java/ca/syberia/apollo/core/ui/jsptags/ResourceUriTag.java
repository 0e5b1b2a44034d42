/*
 * JSP simple tag that prints the URI of a resource found by type and subtype under a parent type
 * and subtype, using the metadata service. Subclasses set the two types from their own attribute
 * forms.
 */
package ca.syberia.apollo.core.ui.jsptags;

import ca.syberia.apollo.core.meta.MyMetadata;
import ca.syberia.field.NmxField;
import ca.syberia.util.Log;

import javax.servlet.jsp.tagext.SimpleTagSupport;

public abstract class ResourceUriTag extends SimpleTagSupport {
    
    protected NmxField m_resourceType;
    protected NmxField m_parentType;
    /**
     * Both subtypes keep -1 when the page does not set them.
     */
    private int m_subType = -1;
    private int m_parentSubType = -1;

    public ResourceUriTag() {
        super();
    }

    public void setSubType(int subType) {
        m_subType = subType;
    }

    public void setParentSubType(int parentSubType) {
        m_parentSubType = parentSubType;
    }

    public void doTag() {
        try {
            NmxField answer = MyMetadata.get().getResource(m_parentType, m_parentSubType,
                m_resourceType, m_subType);
            getJspContext().getOut().print(answer == null ? "" : answer.getString());
        } catch (Exception e) {
            Log.error(this, 1, "Could not get resource URI for type: " + m_resourceType +
                " subtype: " + m_subType + " parentType: " + m_parentType +
                " parentSubType: " + m_parentSubType, e);
        }
    }

}
