package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.util.Log;

/**
 * This is a ResourcesOwner to display the various resources
 * that we want regular users to see on the web server.
 */

public class ConfigPageResourceOwner extends ApolloResourceOwner {

	// instance handling
	
	private static ConfigPageResourceOwner m_instance;
	
	private Resource m_configPageDisplayGroup;
	
	public static void createInstance() {
		if (instance() == null) {
			m_instance = new ConfigPageResourceOwner();
		} else {
			Log.error("ConfigPageResourceOwner", 
				1, 
				"Can not create a second instance of ConfigPageResourceOwner");
			throw new IllegalStateException("Can not create a second instance of ConfigPageResourceOwner");
		}
	}

	public static ConfigPageResourceOwner instance() {
		return m_instance;
	}
	
	public String getDisplayGroupUri() {
		return getDisplayGroup().getUri();
	}

	protected Resource getDisplayGroup() {
		if (m_configPageDisplayGroup == null) {
			m_configPageDisplayGroup = new Resource("/configPageDisplayGroup",
					"Configuration");
		}
		return m_configPageDisplayGroup;
	}

	/**
	 * Single instance, created only through createInstance(), which throws on a second call.
	 */
	private ConfigPageResourceOwner() {
		super(new Resource("/configPageOwner"), "Configuration");
	}

	/**
	 * Left empty on purpose. The group is reached through getDisplayGroupUri() instead.
	 */
	protected void connectToRootDisplayGroup() {
		// the config page group is not connected to the root display group
	}
	
	/**
	 * We add pointers to the displayable resources from various ResourceOwners to this
	 * group.
	 */
	protected void addResources() {

		// An owner that has not been created is silently skipped. ArmResourceOwner and
		// DSPResourceOwner must therefore exist by the time this runs, or their entries are
		// missing from the page.
		if (ArmResourceOwner.instance() != null) {
			addResourceToDisplayGroup(
				getDisplayGroup().getUri(), 
				ArmResourceOwner.instance().getRunningModeUri());
		}
		if (DSPResourceOwner.instance() != null) {
			addResourceToDisplayGroup(
				getDisplayGroup().getUri(), 
				DSPResourceOwner.instance().getOutputChannelsUri());
			addResourceToDisplayGroup(
				getDisplayGroup().getUri(), 
				DSPResourceOwner.instance().getSampleRateUri());
		 }
	}

}
