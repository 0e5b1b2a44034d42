/*
 * Read-only view of the channel-index binder settings, adding the exhaustive-search flag and time
 * resolution to the base binder configuration.
 */
package ca.syberia.apollo.workstation.binder.channelindex.config;

import ca.syberia.binder.services.BinderConfigurationReadOnly;

public interface BinderChannelIndexConfigurationReadOnly extends BinderConfigurationReadOnly {

	boolean isExhaustiveSearch();
	
	int getTimeResolution();
	
}
