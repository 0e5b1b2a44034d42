/*
 * Declares the configurable resources for the channel-index binder: after the base binder
 * resources it registers a time resolution in minutes and an exhaustive-search flag, each with a
 * default. Instances come only from create, which runs init on the new owner before returning it.
 */
package ca.syberia.apollo.workstation.binder.channelindex.config;

import ca.syberia.apollo.workstation.binder.BinderConfigurationResourceOwner;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterParameters;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Time;

public class BinderChannelIndexConfigurationResourceOwner extends BinderConfigurationResourceOwner {

	/**
	 * Default time resolution in minutes, derived from the updater's nanosecond default so the two
	 * agree.
	 */
	static final int DEFAULT_TIME_RESOLUTION = (int)Time.nanosToMinutes(BinderChannelIndexUpdaterParameters.DEFAULT_TIME_RESOLUTION_NANOS);
	static final boolean DEFAULT_EXHAUSTIVE_SEARCH = false;
	
	public static BinderChannelIndexConfigurationResourceOwner create(ResourceOwnerFactory factory) {
		BinderChannelIndexConfigurationResourceOwner owner = new BinderChannelIndexConfigurationResourceOwner();
		// The private constructor forces callers through here, so every instance has init called
		// before use.
		owner.init(true, factory);
		return owner;
	}
	
	private BinderChannelIndexConfigurationResourceOwner() {
	}
	
	@Override
	protected void addResources(ResourceOwnerFactory factory) {
		// Base binder resources are registered first, then the two channel-index resources.
		super.addResources(factory);
		addTimeResolution();
		addExhaustiveSearch();
	}

	private void addExhaustiveSearch() {
		BooleanResource exhaustiveSearch = new BooleanResource(PredefinedTokens.RESOURCE_BINDER_EXHAUSTIVESEARCH, PredefinedTokens.NMX_TYPE_BINDER_EXHAUSTIVESEARCH, new Label("Perform Exhaustive Search"));	
		exhaustiveSearch.setDefaultValue(NmxBoolean.get(DEFAULT_EXHAUSTIVE_SEARCH));
		addConfigurableResource(exhaustiveSearch);
	}

	private void addTimeResolution() {
		ConfigResource timeResolution = new ConfigResource(PredefinedTokens.RESOURCE_BINDER_TIMERESOLUTION, PredefinedTokens.NMX_TYPE_BINDER_TIMERESOLUTION, true);
		timeResolution.setLabel(NmxFieldFactory.loadLiteral("Time Resolution"));
		timeResolution.setUnits(PredefinedTokens.NMX_UNIT_MINUTES);
		// Accepts values from 0 to Integer.MAX_VALUE, so negative minutes are rejected and zero is
		// allowed.
		timeResolution.setValidator(new RangeValidator(MultiField.get(PredefinedTokens.RESOURCE_BINDER_TIMERESOLUTION, PredefinedTokens.SUFFIX_VALIDATOR), 0, Integer.MAX_VALUE));
		timeResolution.setDefaultValue(NmxNumber.get(DEFAULT_TIME_RESOLUTION));
		addConfigurableResource(timeResolution);
	}
}
