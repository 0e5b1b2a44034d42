/*
 * Defines the Security configuration group: a resource owner registered under the security
 * resource token with the label "Security", whose view carries the configure-security permission
 * in the RDF model. The group holds one configurable resource, the local authentication mode. That
 * mode accepts one of three SecurityService modes and defaults to the standard mode. Callers
 * obtain instances through create, which calls init with the factory before handing the owner
 * back.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.web.security.Permission;
import ca.syberia.web.security.SecurityService;

public class ResourceOwnerSecurity extends ResourceOwnerLocal<ResourceOwnerFactory>
{

   static public final NmxField USER_ID_CENTRAL = NmxString.getLiteral("central");
	static public final NmxField USER_ID_TECH = NmxString.getLiteral("tech");
	static public final NmxField USER_ID_USER = NmxString.getLiteral("user");
   
   /**
    * Use this rather than the protected constructor, because it calls init(true, factory) on the
    * new owner before returning it.
    */
   static public ResourceOwnerSecurity create(ResourceOwnerFactory factory)
   {
   	ResourceOwnerSecurity owner = new ResourceOwnerSecurity();
   	owner.init(true, factory);
   	return owner;
   }

   protected ResourceOwnerSecurity()
   {
      super(PredefinedTokens.RESOURCE_SECURITY, PredefinedTokens.NMX_TYPE_SECURITY, 
      		-1, 
      		new Label("Security"));
   }
   
   @Override
   public void addViewRdf(ConfigurationRdfModel rdf, ViewGuru parentMap, NmxField defaultParentView)
   {
   	// The base view RDF is added first, and the permission is then attached to this owner's view
   	// URI in the same model.
   	super.addViewRdf(rdf, parentMap, defaultParentView);
   	rdf.addPermission(getViewUri(), Permission.CONFIGURE_SECURITY.getUri());
   }
   
	@Override
	protected void addResources(ResourceOwnerFactory factory)
	{
		addLocalAuthenticationMode();
	}

	private void addLocalAuthenticationMode()
	{
		// The validator, label, comment and default are all set before addConfigurableResource, so
		// the resource is fully configured when it is registered.
		ConfigResource localAuthenticationMode = new ConfigResource(PredefinedTokens.RESOURCE_SECURITY_LOCALAUTHENTICATIONMODE, 
				PredefinedTokens.NMX_TYPE_SECURITY_LOCALAUTHENTICATIONMODE,
				true);
		localAuthenticationMode.setValidator(getLocalAuthenticationModeValidator());
		localAuthenticationMode.setLabel("Local authentication");
		localAuthenticationMode.setComment("The way authentication will happen when logging on from the local Taurus Display");
		// The standard mode is also one of the validator's accepted values, so the default passes
		// validation.
		localAuthenticationMode.setDefaultValue(DEFAULT_LOCAL_AUTH_MODE);
		addConfigurableResource(localAuthenticationMode);
	}
	
	private static final NmxField DEFAULT_LOCAL_AUTH_MODE = SecurityService.LOCAL_AUTH_MODE_STANDARD;
	private ValidValuesList getLocalAuthenticationModeValidator()
	{
		// The validator's identifier is the resource token combined with the validator suffix,
		// which ties the validator to this resource.
		ValidValuesList modes = new ValidValuesList(MultiField.get(new NmxField[] {PredefinedTokens.RESOURCE_SECURITY_LOCALAUTHENTICATIONMODE, PredefinedTokens.SUFFIX_VALIDATOR}));
		modes.addValue(SecurityService.LOCAL_AUTH_MODE_STANDARD);
		modes.addValue(SecurityService.LOCAL_AUTH_MODE_QUICK);
		modes.addValue(SecurityService.LOCAL_AUTH_MODE_AUTOMATIC);
		return modes;
	}

}
