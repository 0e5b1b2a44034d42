/*
 * Defines the User Interface configuration group with two settings, an inactivity timeout in
 * minutes and an auto-refresh flag, and nests the Security group inside it. create constructs the
 * owner and calls init(true, factory) before returning it. In addResources the timeout is added
 * first, then auto-refresh, then the security group. The Apollo-specific factory type is what
 * supplies createSecurity, so this owner does not build the nested group itself.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class ResourceOwnerUI extends ResourceOwnerLocal<ResourceOwnerFactoryApollo>
{

   /**
    * These are public aliases of predefined tokens, so other code can refer to the UI resource
    * URIs and types through this class.
    */
   static public final NmxField TYPE_APOLLO_UI = PredefinedTokens.NMX_TYPE_APOLLO_UI;
   static public final NmxField TYPE_TIMEOUT = PredefinedTokens.NMX_TYPE_TIMEOUT;
   static public final NmxField TIMEOUT_URI = PredefinedTokens.RESOURCE_UI_TIMEOUT;
   static public final NmxField AUTOREFRESH_URI = PredefinedTokens.RESOURCE_UI_AUTOREFRESH;
   static public final NmxField TYPE_AUTOREFRESH = PredefinedTokens.NMX_TYPE_AUTOREFRESH;
   
   static public ResourceOwnerUI create(ResourceOwnerFactoryApollo factory)
   {
   	ResourceOwnerUI owner = new ResourceOwnerUI();
   	owner.init(true, factory);
   	return owner;
   }
   
   protected ResourceOwnerUI()
   {
      super(PredefinedTokens.RESOURCE_UI, TYPE_APOLLO_UI, -1, new Label("User Interface"));
   }
   
   @Override
   protected void addResources(ResourceOwnerFactoryApollo factory)
   {
   	addUiTimeOut();
   	addAutoRefresh();
   	// The factory builds the security owner, and addResourceGroup attaches it as a nested group
   	// rather than as a single configurable value.
   	ResourceOwnerSecurity security = factory.createSecurity();
   	addResourceGroup(security);
   }
   

	private void addUiTimeOut()
	{
		ConfigResource uiTimeOut = new ConfigResource(TIMEOUT_URI, TYPE_TIMEOUT, true);
		uiTimeOut.setValidator(getUiTimeoutValidator());
		uiTimeOut.setLabel("UI timeout");
		uiTimeOut.setComment("Number of minutes of inactivity before the local display is turned off or, " +
				"when in Buffered mode, before the Controller is shutdown");
		// The unit is minutes, so both the default and the validator values below are minute
		// counts.
		uiTimeOut.setUnits(NmxSchema.UNIT_MINUTES);
		uiTimeOut.setDefaultValue(DEFAULT_UI_TIME_OUT);
		addConfigurableResource(uiTimeOut);
	}
	
	/**
	 * The default of 10 is the first value in the validator list; if you change it, keep it inside
	 * that list.
	 */
	private static final NmxField DEFAULT_UI_TIME_OUT = NmxNumber.get(10L);
	private ValidValuesList getUiTimeoutValidator()
	{
		// Only 10, 20, 30, 60 and 120 minutes are listed as valid values.
		ValidValuesList sizes = new ValidValuesList(MultiField.get(new NmxField[] {TIMEOUT_URI, PredefinedTokens.SUFFIX_VALIDATOR}));
		sizes.addValue(NmxNumber.get(10L));
		sizes.addValue(NmxNumber.get(20L));
		sizes.addValue(NmxNumber.get(30L));
		sizes.addValue(NmxNumber.get(60L));
		sizes.addValue(NmxNumber.get(120L));
		return sizes;
	}
	
   /**
    * The label and the TRUE default go into the BooleanResource constructor instead of setters.
    * The method is protected, so subclasses can override how auto-refresh is added.
    */
   protected void addAutoRefresh()
   {
      BooleanResource autoRefresh = new BooleanResource(AUTOREFRESH_URI, 
         TYPE_AUTOREFRESH,
         new Label("UI auto refresh"),
         NmxBoolean.TRUE);
      autoRefresh.setComment(
         "If set, the applicable UI pages will automatically refresh their " +
         "data (local display always auto-refreshes)");
      addConfigurableResource(autoRefresh);
   }

}
