/*
 * Exposes two configurable security settings, the automated login account and the local
 * authentication mode. Each is a ConfigResource limited by a valid-values list and seeded with a
 * default. addResources builds both resources and then snapshots their values, and the public
 * getters return those snapshots rather than live values. setSecurityInEffect separately switches
 * servlet authentication on or off, but only when a users.txt.template file in the working
 * directory still contains the text "factory". verify adds a note that changes apply only after a
 * commit and a restart.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.web.ServletApp;
import ca.syberia.web.security.Permission;
import ca.syberia.web.security.SecurityLocator;
import ca.syberia.web.security.SecurityService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Security configuration: login account and local authentication mode
 */
public class ResourceOwnerSecurity extends ResourceOwnerLocal implements
		SecurityService {

	public static final NmxField SECURITY_URI = 
		PredefinedTokens.RESOURCE_SECURITY;
	public static final NmxField LOCAL_AUTHENTICATION_URI = 
		PredefinedTokens.RESOURCE_SECURITY_LOCALAUTHENTICATIONMODE;
	public static final NmxField LOGIN_ACCOUNT_URI = 
		PredefinedTokens.RESOURCE_SECURITY_LOGINACCOUNT;
	public static final NmxField TYPE_SECURITY =
		NmxFieldFactory.load("http://nmx.ca/05/types/Security"); 
	public static final NmxField TYPE_SECURITY_LOGINACCOUNT = 
		NmxFieldFactory.load("http://nmx.ca/05/types/Security/LoginAccount");
	public static final NmxField TYPE_SECURITY_LOCALAUTHENTICATIONMODE = 
		NmxFieldFactory.load(
			"http://nmx.ca/05/types/Security/LocalAuthenticationMode");

	private static final String SECURITY_LABEL = "Security";

	public static final String USER_ID_CENTRAL = "central";
	public static final String USER_ID_TECH = "tech";
	public static final String USER_ID_USER = "user";
	private static final String DEFAULT_USER_ID = USER_ID_USER;

	/**
	 * The default must be one of the two modes listed in getLocalAuthenticationModeValidator;
	 * otherwise addLocalAuthenticationMode logs an error instead of setting it.
	 */
	private final static NmxField DEFAULT_LOCAL_AUTH_MODE = LOCAL_AUTH_MODE_STANDARD; 

	private ConfigResource	m_loginAccount;
	private ConfigResource	m_localAuthenticationMode;
	/**
	 * Starts true and changes only in setSecurityInEffect, after the servlet app has already been
	 * switched.
	 */
	private boolean 			m_securityInEffect = true;
	/**
	 * Captured once in addResources, so later edits to m_loginAccount do not update it; the same
	 * holds for the mode snapshot below.
	 */
	private String				m_originalLoginAccount;
	private NmxField			m_originalLocalAuthenticationMode;

	/**
	 * Create instance of <code>ResourceOwnerSecurity</code>. 
	 * @return	resource owner for security parameters
	 */
	public static ResourceOwnerSecurity create() {
		// The constructor is private, so instances come only from here, already initialised with
		// auto-commit on.
		ResourceOwnerSecurity rProvider = new ResourceOwnerSecurity();
		rProvider.init(true);  // autoCommit
		return rProvider;
	}

	/**
	 * constructor, basic information on the resource
	 */
	private ResourceOwnerSecurity() {
		super(SECURITY_URI, TYPE_SECURITY, 
				-1, new Label(SECURITY_LABEL));
	}

	/**
	 * Build the UI for the ResourceOwner
	 * @param	rdf	resource file being built
	 * @param	rules	for adding to the rdf with a map for obtaining tree positions
	 * @param	defaultParent	tree node that is the default parent for this
	 */
	public void addViewRdf(ResourceInfo rdf, ViewGuru rules, 
			NmxField defaultParent) {
		super.addViewRdf(rdf, rules, defaultParent);
		// Ties the configure-security permission to this owner's view URI in the resource file
		// being built.
		rdf.addPermission(getViewUri(),
				new NmxString(Permission.CONFIGURE_SECURITY.getUri()));
	}
	
	public String getLoginAccountUri() {
		// Dereferences m_loginAccount, which only addLoginAccount sets, so addResources must have
		// run first.
		return m_loginAccount.getUri().getString();
	}
	
	public String getLoginAccount() {
		// Returns the value snapshotted in addResources, for example "user" with the default, not
		// any edit made since.
		return m_originalLoginAccount;
	}
	
	public String getLocalAuthenticationModeUri() {
		return m_localAuthenticationMode.getUri().getString();
	}
	
	public NmxField getLocalAuthenticationMode() {
		return m_originalLocalAuthenticationMode;
	}
	
	public String[] getSecuredPages() {
		return null;
	}
	
	public String[] getSecuredServlets() {
		return null;
	}
	
	public String getLoginResource() {
		return null;
	}
	
	public boolean isSecurityInEffect() {
		return m_securityInEffect;
	}
	
	public void setSecurityInEffect(boolean b) throws Exception {
		// The template is read whole with line breaks dropped and then searched for "factory". A
		// missing file, a file without that text, or a read error each end in an exception and
		// leave m_securityInEffect unchanged.
		StringBuffer buff = new StringBuffer();
		File f = new File("users.txt.template");
		BufferedReader r = null;
		if (f.exists()) try {
			r = new BufferedReader(new FileReader(f));
			String line = r.readLine();
			while (line != null) {
				buff.append(line);
				line = r.readLine();
			}
			if (buff.toString().indexOf("factory") != -1) {  // file was template
				// Only an actual change calls the servlet app, so passing the current value does
				// nothing.
				if (m_securityInEffect != b) {
					ServletApp servletApp = ((SecurityLocator)GlobalServiceLocator.getServiceLocator()).getServletApp();
					if (b) {
						servletApp.turnOnAuthentication();
					} else {
						servletApp.turnOffAuthentication();
					}
					// Set after the switch call, so an exception from turnOnAuthentication or
					// turnOffAuthentication leaves the flag as it was.
					m_securityInEffect = b;
				}
			} else {
				throw new Exception("Security may not be turned on or off.");
			}
		} catch (IOException ioe) {
			throw new Exception("Problem when adjusting Security: " + ioe);
		} finally {
			if (r != null) {
				r.close();
			}
		} else {
			throw new Exception("Security may not be turned on or off.");
		}
	}

	/**
	 * add resource definitions that will be configurable
	 */
	protected void addResources() {
		addLocalAuthenticationMode();
		addLoginAccount();
		// Both resources must exist before these snapshots are taken, which is why the add calls
		// come first.
		m_originalLocalAuthenticationMode = m_localAuthenticationMode.getValue();
		m_originalLoginAccount = m_loginAccount.getValue().getString();
	}

	/**
	 * Post a message to let the user know what this will do.
	 */
	public void verify(List messages) {
		ConfigResponse cr = 
				new ConfigResponse(
						ConfigResponse.INFO, 
						ConfigResponse.PROPOSE, 
						SECURITY_LABEL,
						"Security settings take effect after a\n" +
						"commit followed by system restart.");
		messages.add(cr); 
	}
	
	/**
	 * Add the login account. The validator allows user, tech and central.
	 */
	private void addLoginAccount() {
		m_loginAccount = 
			new ConfigResource(LOGIN_ACCOUNT_URI, TYPE_SECURITY_LOGINACCOUNT, true); 
		m_loginAccount.setValidator(getLoginAccountValidator());
		m_loginAccount.setLabel(new NmxString("Login Account"));
		m_loginAccount.setComment(new NmxString(
				"The userId that will be used when logging " +
				"into the Taurus is automated"));
		try {
			// DEFAULT_USER_ID is "user", one of the three validator values, so this passes. On
			// failure only an error is logged, and the resource is still registered without the
			// default.
			m_loginAccount.setValueIfValid(new NmxString(DEFAULT_USER_ID));
		} catch (ValidationException e) {
			Log.error(this, 2, "Default value for login account is not valid: " + DEFAULT_USER_ID);
		}
		addConfigurableResource(m_loginAccount);
	}

	private ValidValuesList getLoginAccountValidator() {
		// The validator is keyed by the resource URI joined with the validator suffix, and only
		// the three listed user ids pass it.
		ValidValuesList vsl = new ValidValuesList(
				new MultiField(new NmxField[] {
						LOGIN_ACCOUNT_URI, PredefinedTokens.SUFFIX_VALIDATOR}));
		vsl.addValue(USER_ID_USER);
		vsl.addValue(USER_ID_TECH);
		vsl.addValue(USER_ID_CENTRAL);
		return vsl;
	}
	
	private void addLocalAuthenticationMode() {
		m_localAuthenticationMode = 
			new ConfigResource(LOCAL_AUTHENTICATION_URI, TYPE_SECURITY_LOCALAUTHENTICATIONMODE, true); 
		m_localAuthenticationMode.setValidator(getLocalAuthenticationModeValidator());
		m_localAuthenticationMode.setLabel(new NmxString("Local Authentication"));
		m_localAuthenticationMode.setComment(new NmxString(
				"The way authentication will happen " +
				"when the Taurus is logged onto locally"));
		try {
			m_localAuthenticationMode.setValueIfValid(DEFAULT_LOCAL_AUTH_MODE);
		} catch (ValidationException e) {
			Log.error(this, 2,"Default value for local authentication mode is not valid: " + 
																DEFAULT_LOCAL_AUTH_MODE);
		}
		// Registered even when the default failed validation, as with the login account.
		addConfigurableResource(m_localAuthenticationMode);
	}

	private ValidValuesList getLocalAuthenticationModeValidator() {
		ValidValuesList vsl = new ValidValuesList(
				new MultiField(new NmxField[] {
						LOCAL_AUTHENTICATION_URI, PredefinedTokens.SUFFIX_VALIDATOR}));
		vsl.addValue(LOCAL_AUTH_MODE_STANDARD);
		vsl.addValue(LOCAL_AUTH_MODE_QUICK);
		return vsl;
	}
}
