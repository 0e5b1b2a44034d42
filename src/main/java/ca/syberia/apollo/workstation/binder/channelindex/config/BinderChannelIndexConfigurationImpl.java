/*
 * Writable channel-index binder configuration: reads and writes the time resolution and
 * exhaustive-search flag as named values in the config service, converting between Java primitives
 * and Nmx field types.
 */
package ca.syberia.apollo.workstation.binder.channelindex.config;

import ca.syberia.apollo.workstation.binder.BinderConfigurationImpl;
import ca.syberia.cfg.AcceptException;
import ca.syberia.cfg.ProposeException;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class BinderChannelIndexConfigurationImpl extends BinderConfigurationImpl 
		implements BinderChannelIndexConfigurationReadOnly {

	@Override
	public int getTimeResolution() {
		// The stored value must be an NmxNumber, otherwise the cast fails; intValue gives the
		// minute count as an int.
		return ((NmxNumber)getConfigService().getValueByName(PredefinedTokens.RESOURCE_BINDER_TIMERESOLUTION)).intValue();
	}

	@Override
	public boolean isExhaustiveSearch() {
		return ((NmxBoolean) getConfigService().getValueByName(PredefinedTokens.RESOURCE_BINDER_EXHAUSTIVESEARCH)).booleanValue();
	}
	
	public void setTimeResolution(int timeResolution) throws ProposeException, AcceptException {
		// Writes go through the config service, which can reject them with ProposeException or
		// AcceptException.
		getConfigService().setValueByName(PredefinedTokens.RESOURCE_BINDER_TIMERESOLUTION, NmxNumber.get(timeResolution));
	}

	public void setExhaustiveSearch(boolean exhaustiveSearch) throws ProposeException, AcceptException {
		getConfigService().setValueByName(PredefinedTokens.RESOURCE_BINDER_EXHAUSTIVESEARCH, NmxBoolean.get(exhaustiveSearch));
	}
}
