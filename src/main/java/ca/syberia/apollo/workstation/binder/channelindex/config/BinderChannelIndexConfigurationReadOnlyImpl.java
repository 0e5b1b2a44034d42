/*
 * Read-only implementation that fetches the two channel-index settings from the config service by
 * resource name, with the same casts as the writable configuration.
 */
package ca.syberia.apollo.workstation.binder.channelindex.config;

import ca.syberia.apollo.workstation.binder.BinderConfigurationReadOnlyImpl;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class BinderChannelIndexConfigurationReadOnlyImpl extends BinderConfigurationReadOnlyImpl 
		implements BinderChannelIndexConfigurationReadOnly {

	@Override
	public int getTimeResolution() {
		// Fails with ClassCastException if the stored resource is not an NmxNumber.
		return ((NmxNumber)getConfigService().getValueByName(PredefinedTokens.RESOURCE_BINDER_TIMERESOLUTION)).intValue();
	}

	@Override
	public boolean isExhaustiveSearch() {
		return ((NmxBoolean) getConfigService().getValueByName(PredefinedTokens.RESOURCE_BINDER_EXHAUSTIVESEARCH)).booleanValue();
	}
}
