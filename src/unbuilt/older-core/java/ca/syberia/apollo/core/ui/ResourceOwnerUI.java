/*
 * Groups the user-interface settings: an inactivity timeout in minutes chosen from a fixed list,
 * an auto-refresh flag that defaults to true, and the nested security settings. addResources adds
 * the two UI resources, then creates a ResourceOwnerSecurity, adds it as a sub-group and hands it
 * to the resource registry. getUITimeOutInMilliSeconds converts the configured minutes to
 * milliseconds.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.apollo.core.configuration.registry.ResourceRegistryApollo;
import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;
import ca.syberia.util.Log;

/**
 * UI configuration settings, including timeout and auto refresh
 */
public class ResourceOwnerUI extends ResourceOwnerLocal {
	
	public static final NmxField TYPE_APOLLO_UI = 
		PredefinedTokens.NMX_TYPE_APOLLO_UI;
	public static final NmxField TYPE_TIMEOUT = 
		PredefinedTokens.NMX_TYPE_TIMEOUT;
	public static final NmxField TIMEOUT_URI = 
		PredefinedTokens.RESOURCE_UI_TIMEOUT;
	public static final NmxField AUTOREFRESH_URI = 
		PredefinedTokens.RESOURCE_UI_AUTOREFRESH;
	public static final NmxField TYPE_AUTOREFRESH = 
		PredefinedTokens.NMX_TYPE_AUTOREFRESH;
	private static final int MILLISECS_PER_MIN = 60000;
	/**
	 * Ten minutes is in the validator's list, so this default passes validation.
	 */
	private static final NmxField DEFAULT_UI_TIME_OUT = new NmxNumber(10);

	private ConfigResource	m_uiTimeOut;
	private BooleanResource	m_autoRefresh;
	
	/**
	 * Create instance of <code>ResourceOwnerUI</code>. 
	 * @return	resource owner for user interface parameters
	 */
	public static ResourceOwnerUI create() {
		ResourceOwnerUI rProvider = new ResourceOwnerUI();
		rProvider.init(true);  // autoCommit
		return rProvider;
	}

	/**
	 * constructor, basic information on the resource
	 */
	private ResourceOwnerUI() {
		super(PredefinedTokens.RESOURCE_UI, TYPE_APOLLO_UI, 
				-1, new Label("User Interface"));
	}

	protected void addResources() {
		addUiTimeOut();
		addAutoRefresh();
		// The security owner is created and initialised here, so it exists only as part of this UI
		// group. The registry cast assumes getResourceRegistry returns a ResourceRegistryApollo.
		ResourceOwnerSecurity roSecurity = ResourceOwnerSecurity.create();
		addResourceGroup(roSecurity);
		ResourceRegistryApollo registry = (ResourceRegistryApollo)getResourceRegistry();
		registry.setSecurityResourceOwner(roSecurity);
	}
	
	public int getUITimeOutInMilliSeconds() {
		String timeOut = m_uiTimeOut.getValue().getString();
		// The value string must parse as an int. For example, 30 minutes gives 30 * 60000 =
		// 1,800,000 ms, and the largest listed value, 120, gives 7,200,000, well within int range.
		return Integer.parseInt(timeOut) * MILLISECS_PER_MIN;
	}

	public NmxField getUiTimeoutURI() {
		return m_uiTimeOut.getUri();
	}

	/**
	 * Add the ui timeout. 
	 */
	private void addUiTimeOut() {
		// All steps share one try. If the default fails validation, setUnits and
		// addConfigurableResource are skipped and the timeout is not registered, although
		// m_uiTimeOut is still assigned.
		try {
			m_uiTimeOut = new ConfigResource(TIMEOUT_URI, TYPE_TIMEOUT, true); 
			m_uiTimeOut.setValidator(getUiTimeoutValidator());
			m_uiTimeOut.setLabel(new NmxString("UI TimeOut"));
			m_uiTimeOut.setComment(new NmxString(
					"Number of minutes of inactivity before the local display is turned off"));
			m_uiTimeOut.setValueIfValid(DEFAULT_UI_TIME_OUT);
			m_uiTimeOut.setUnits(NmxSchema.UNIT_MINUTES);
			addConfigurableResource(m_uiTimeOut);
		} catch (ValidationException e) {
			Log.error(this, 100,
				"Default value for ui timeout is not valid: " + DEFAULT_UI_TIME_OUT);
		}
	}

	private ValidValuesList getUiTimeoutValidator() {
		ValidValuesList vsl = new ValidValuesList(
				new MultiField(new NmxField[] {
						TIMEOUT_URI, PredefinedTokens.SUFFIX_VALIDATOR}));
		// Only these five minute values pass validation, so a new timeout choice must be added
		// here.
		vsl.addValue(new NmxNumber(10));
		vsl.addValue(new NmxNumber(20));
		vsl.addValue(new NmxNumber(30));
		vsl.addValue(new NmxNumber(60));
		vsl.addValue(new NmxNumber(120));
		return vsl;
	}

	/**
	 * Add the auto refresh setting. 
	 */
	private void addAutoRefresh() {
		m_autoRefresh = new BooleanResource 
				(AUTOREFRESH_URI, TYPE_AUTOREFRESH, new Label("Auto Refresh"));
		m_autoRefresh.setComment(new NmxString(
				"If set, the applicable UI pages will automatically refresh their data"));
		// Auto refresh defaults to on.
		m_autoRefresh.setBooleanValue(true);
		addConfigurableResource(m_autoRefresh);
	}
}
