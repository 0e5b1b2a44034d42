/*
 * Defines the system-wide configuration resource owner, which registers one setting, the log
 * verbosity, and converts between that setting's token values and Log level integers. create
 * builds an instance and initializes it through the inherited init. addResources adds the
 * verbosity resource with a validator limited to three tokens and an INFO default. The static
 * getters read the stored token through ConfigServiceFinder and map it to a Log constant.
 * setLogVerbosity maps a Log constant back to a token and writes it.
 */
package ca.syberia.apollo.core;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationException;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

public class ResourceOwnerSystem extends
        ResourceOwnerLocal<ResourceOwnerFactory> {
    public static final NmxField TYPE_APOLLO_SYSTEM = PredefinedTokens.NMX_TYPE_APOLLO_SYSTEM;
    private static final NmxField DEFAULT_LOG_VERBOSITY = PredefinedTokens.NMX_LOG_SEVERITY_INFO;

    /**
     * Passes false to the inherited init; what that flag controls is decided by the base class.
     */
    public static ResourceOwnerSystem create(ResourceOwnerFactory factory) {
        ResourceOwnerSystem owner = new ResourceOwnerSystem();
        owner.init(false, factory);
        return owner;
    }

    protected ResourceOwnerSystem() {
        super(PredefinedTokens.RESOURCE_SYSTEM, TYPE_APOLLO_SYSTEM, -1,
                new Label("Apollo System Settings"));
    }

    protected void addResources(ResourceOwnerFactory factory) {
        addLogVerbosity();
    }

    public static int getLogVerbosity(InstrumentId id) {
        // Reads the stored verbosity for the given instrument.
        return getLogVerbosity(ConfigServiceFinder.get(id)
                .getValueByName(PredefinedTokens.RESOURCE_SYSTEM_LOGVERBOSITY));
    }

    /**
     * Maps a stored token to a Log level by comparing it with each of the three supported tokens
     * in turn; any other value falls back to Log.INFO instead of failing.
     */
    public static int getLogVerbosity(NmxField value) {
        if (PredefinedTokens.NMX_LOG_SEVERITY_INFO.equals(value))
            return Log.INFO;
        if (PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE.equals(value))
            return Log.VERBOSE;
        if (PredefinedTokens.NMX_LOG_SEVERITY_DEBUG.equals(value))
            return Log.DEBUG;
        return Log.INFO;
    }


    /**
     * Inverse of getLogVerbosity(NmxField): only Log.INFO, Log.VERBOSE and Log.DEBUG are accepted,
     * and any other int throws IllegalArgumentException before anything is written. A
     * ConfigurationException from the write is rethrown wrapped in IllegalArgumentException, so
     * callers only ever see unchecked exceptions.
     */
    public static void setLogVerbosity(int logVerbosity) {
        try {
            NmxField value = null;
            if (Log.INFO == logVerbosity) {
                value = PredefinedTokens.NMX_LOG_SEVERITY_INFO;
            } else if (Log.VERBOSE == logVerbosity) {
                value = PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE;
            } else if (Log.DEBUG == logVerbosity) {
                value = PredefinedTokens.NMX_LOG_SEVERITY_DEBUG;
            } else {
                throw new IllegalArgumentException(
                        "Unsupported log verbosity -- " + logVerbosity);
            }

            // Writes through the default config service, whereas getLogVerbosity(InstrumentId)
            // reads through the service for a given instrument.
            ConfigServiceFinder.get().setValueByName(
                    PredefinedTokens.RESOURCE_SYSTEM_LOGVERBOSITY, value);
        } catch (ConfigurationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The validator limits the resource to the same three tokens the getter recognizes, and the
     * default is INFO, the level the getter also falls back to.
     */
    protected void addLogVerbosity() {
        ConfigResource logVerbosity = new ConfigResource(
                PredefinedTokens.RESOURCE_SYSTEM_LOGVERBOSITY,
                ConfigSchema.TYPE_LOGVERBOSITY, false);
        logVerbosity.setValidator(getVerbosityLevelsValidator());
        logVerbosity.setLabel(NmxString.getLiteral("Apollo log verbosity"));
        logVerbosity.setComment(NmxString
                .getLiteral("The log verbosity level"));
        logVerbosity.setDefaultValue(DEFAULT_LOG_VERBOSITY);
        addConfigurableResource(logVerbosity);
    }

    private ValidValuesList getVerbosityLevelsValidator() {
        // The validator is keyed by the verbosity resource token combined with the validator
        // suffix.
        ValidValuesList verbosityLevels = new ValidValuesList(
                MultiField.get(PredefinedTokens.RESOURCE_SYSTEM_LOGVERBOSITY,
                        PredefinedTokens.SUFFIX_VALIDATOR));
        verbosityLevels.addValue(PredefinedTokens.NMX_LOG_SEVERITY_INFO);
        verbosityLevels.addValue(PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE);
        verbosityLevels.addValue(PredefinedTokens.NMX_LOG_SEVERITY_DEBUG);
        return verbosityLevels;
    }
}
