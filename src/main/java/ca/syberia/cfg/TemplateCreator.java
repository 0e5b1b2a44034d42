package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

/**
 * TemplateInstance is handled by this class to produce a TemplateInstance.  The 
 * logic is encapsulated in a ResourceOwnerLocal to make use of the "$active" mechanism
 * for resource code.
 */
public abstract class TemplateCreator extends ResourceOwnerLocal
{	
	/**
	 * initialize below does nothing, so loadResources still adds and registers the resources, but
	 * saved configuration values are never applied to them.
	 */
	public TemplateCreator(NmxField uri, NmxField type, int typeIndex, Label label)
	{
		super(uri, type, typeIndex, label);
	}

	/**
	 * Only constructed resources are used to instantiate the discrete members, so
	 * there is nothing to initialize from.
	 */
	protected void initialize(ResourceInfo rdf)throws ValidationException
	{
		// do nothing
	}

}
