package ca.syberia.apollo.core.util.templatedservices;

import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.AbstractResource;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.templates.TemplateCreator;
import ca.syberia.cfg.validate.StringValidator;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;

/**
 * Create template for a Templated Service Config entry.
 * 
 * The name and enable resources are added first, followed by the resources of the subclass;
 * the name is then used as the label of the entry.
 */

public abstract class AbstractTemplatedServiceTemplateCreator<F extends ResourceOwnerFactory> extends TemplateCreator<F> {
	
	private static final NmxField LABEL_NAME = NmxFieldFactory.loadLiteral("Name");
	/**
	 * Ends with a space because the description is appended; "Foo" gives "Unique name to remember
	 * this Foo".
	 */
	public static final String      COMMENT_NAME = "Unique name to remember this ";
    private final String m_description;
    private final NmxField m_relativeUri;
    
	protected AbstractTemplatedServiceTemplateCreator(String description, NmxField relativeUri, NmxField icon) {
		super(relativeUri, icon, -1, null);
        m_description = description ;
        m_relativeUri=relativeUri;
	}
	
	/**
	 * The name resource must be added before the others; the label is set only after every
	 * resource has been added.
	 */
	protected final void addResources(F parent) {
        // add name resource -- must be first in factory so it can be used in title
        NmxField labelField = addName();
        // add enable resource
        addEnable();
        // add the other configurable resources
        addMoreResources(parent);
        
		// The entry's label is the URI of its name resource, so each entry is shown by its
		// configured name.
		setLabel(labelField, true);
	}

	/**
	 * Add the unique configurable resources for the resource class.
	 */
	protected abstract void addMoreResources(F parent);

	protected  NmxField getNameType() {
		return PredefinedTokens.NMX_TYPE_NAME;
	}

	protected  NmxField getNameResource() {
		// The URI is m_relativeUri with the RESOURCE_NAME suffix added; the enable resource uses
		// RESOURCE_ENABLE the same way.
		return NmxFieldFactory.addSuffixToUri(m_relativeUri,PredefinedTokens.RESOURCE_NAME);
	}

	protected NmxField getEnableType() {
		return PredefinedTokens.NMX_TYPE_ENABLE;
	}

	protected NmxField getEnableResource() {
		return NmxFieldFactory.addSuffixToUri(m_relativeUri,PredefinedTokens.RESOURCE_ENABLE);
	}
	
	private NmxField addName() {
        ConfigResource nameResource = new ConfigResource(getNameResource(),getNameType(),true);
        // For description "Foo" the default name is "My Foo".
        nameResource.setDefaultValue(NmxFieldFactory.loadLiteral("My " + m_description));
        nameResource.setLabel(LABEL_NAME);
        nameResource.setComment(NmxFieldFactory.loadLiteral(COMMENT_NAME + m_description));
        // Names must be 1 to MAX_NAME_LENGTH (30) characters; an empty name is rejected.
        StringValidator validator=new StringValidator(AbstractResource.getValidatorUri(nameResource.getUri()),null);
        validator.setMinLength(1);
        validator.setMaxLength(TemplatedService.MAX_NAME_LENGTH);
        nameResource.setValidator(validator);
        addConfigurableResource(nameResource);
        
		return nameResource.getUri();
	}
	
	private void addEnable(){
        // Defaults to enabled, so a new entry operates until it is unchecked.
        BooleanResource enableResource = new BooleanResource(getEnableResource(),getEnableType(), NmxBoolean.TRUE);
        enableResource.setLabel(PredefinedTokens.LABEL_ENABLE);
        enableResource.setComment("If not checked, the " + m_description + " will not operate");
        addConfigurableResource(enableResource);
	}

}
