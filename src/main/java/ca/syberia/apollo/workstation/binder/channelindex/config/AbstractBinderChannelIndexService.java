/*
 * Routes binder configuration updates for the channel index service: exhaustive-search and
 * time-resolution changes go to abstract hooks that subclasses implement, and any other update
 * type goes to the parent's handler.
 */
package ca.syberia.apollo.workstation.binder.channelindex.config;

import ca.syberia.apollo.workstation.services.AbstractBinderService;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

/**
 * Base class for Binder Channel Index Updater services.
 * 
 */
public abstract class AbstractBinderChannelIndexService<C extends BinderChannelIndexConfigurationReadOnly> extends AbstractBinderService<C>  {

	public AbstractBinderChannelIndexService(C binderConfig)  {		
		super(binderConfig);
	}

	protected abstract void handleExhaustiveSearchChange(boolean exhaustiveSearch);
	protected abstract void handleTimeResolutionChange(double timeResolution);

	@Override
	protected void handleBinderUpdate(NmxField newValue, NmxField type) {
		
		if (type.equals(PredefinedTokens.NMX_TYPE_BINDER_EXHAUSTIVESEARCH)) {
			// The new value is cast to NmxBoolean, so an exhaustive-search update carrying another
			// field type throws ClassCastException.
			handleExhaustiveSearchChange(((NmxBoolean)newValue).booleanValue());
		} else if (type.equals(PredefinedTokens.NMX_TYPE_BINDER_TIMERESOLUTION)) {
			// The time resolution reaches the hook as a double from getNumber, although the stored
			// configuration value is read elsewhere as an int.
			handleTimeResolutionChange(newValue.getNumber());			
			
		} else {
			super.handleBinderUpdate(newValue, type);			
		}
	}

}
