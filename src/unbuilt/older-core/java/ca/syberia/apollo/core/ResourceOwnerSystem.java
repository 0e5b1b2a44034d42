/*
 * Holds the system-wide settings resource, whose one configurable value is the log verbosity.
 * Instances come from create, which builds the owner and then calls the inherited init.
 * addResources builds the verbosity resource, limits it to the info, verbose and debug severities,
 * seeds it with info and registers it. getLogVerbosity maps the stored severity to 0, 1 or 2.
 */
package ca.syberia.apollo.core;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;
import ca.syberia.util.Log;

public class ResourceOwnerSystem extends ResourceOwnerLocal {
	public static final NmxField VERBOSITY_URI = PredefinedTokens.RESOURCE_SYSTEM_LOGVERBOSITY;
	public static final NmxField TYPE_APOLLO_SYSTEM = NmxFieldFactory.load("http://nmx.ca/05/types/Apollo/System");
	private final static NmxField DEFAULT_LOG_VERBOSITY = PredefinedTokens.NMX_LOG_SEVERITY_INFO;	

 
	private ConfigResource m_logVerbosity;	

	
	/**
	 * Construction and initialisation are split: the protected constructor only passes identity
	 * and label to the base, and init(false) runs afterwards on the fully built object.
	 */
	public static ResourceOwnerSystem create() {
		ResourceOwnerSystem owner = new ResourceOwnerSystem();
		owner.init(false);
		return owner;
	}
	
	protected ResourceOwnerSystem() {
		super(PredefinedTokens.RESOURCE_SYSTEM, TYPE_APOLLO_SYSTEM, 
				-1, new Label("Apollo System Settings"));	

	}

	protected void addResources() {
		addLogVerbosity();
	}

	/**
	 * Maps the stored severity to a number: debug gives 0, verbose gives 1 and info gives 2.
	 */
	public int getLogVerbosity() {
		NmxField value = m_logVerbosity.getValue();
		if (PredefinedTokens.NMX_LOG_SEVERITY_INFO.equals(value)) {
			return 2;
		} else if (PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE.equals(value)) {
			return 1;			
		} else if (PredefinedTokens.NMX_LOG_SEVERITY_DEBUG.equals(value)) {
			return 0;			
		}  else {
			return 2;			
		}			
	}

	public NmxField getLogVerbosityUri() {
		return m_logVerbosity.getUri();
	}

	protected void addLogVerbosity() {
		try {
			m_logVerbosity = new ConfigResource(VERBOSITY_URI, ConfigSchema.TYPE_LOGVERBOSITY, false);
			m_logVerbosity.setValidator(getVerbosityLevelsValidator());
			m_logVerbosity.setLabel(new NmxString("Apollo Log Verbosity"));
			m_logVerbosity.setComment(new NmxString("The log verbosity levels"));
			// Runs after setValidator, so the default is checked against the three allowed levels;
			// a rejected value throws ValidationException.
			m_logVerbosity.setValueIfValid(DEFAULT_LOG_VERBOSITY);
		} catch (ValidationException e) {
			Log.error(this, 101, "Default value for log verbosity is not valid: " + DEFAULT_LOG_VERBOSITY);
		}
		// Sits after the try block, so registration runs whether or not the default was accepted.
		addConfigurableResource(m_logVerbosity);
	}
	
	private ValidValuesList getVerbosityLevelsValidator() {
		ValidValuesList verbosityLevels = new ValidValuesList(new MultiField(new NmxField[]{
				VERBOSITY_URI, PredefinedTokens.SUFFIX_VALIDATOR}));
		verbosityLevels.addValue(PredefinedTokens.NMX_LOG_SEVERITY_INFO);
		verbosityLevels.addValue(PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE);
		verbosityLevels.addValue(PredefinedTokens.NMX_LOG_SEVERITY_DEBUG);
		return verbosityLevels;
	}
}
