package ca.syberia.apollo.core.acq.configuration;

import ca.syberia.apollo.core.configuration.ConfigServiceApollo;
import ca.syberia.apollo.core.configuration.history.ConfigHistoryCreator;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.ConfigurationGenerator;
import ca.syberia.cfg.ConfigSaver;
import ca.syberia.field.InstrumentId;

/**
 * Config service implementation for Apollo configurations.
 *
 * @param <F>
 */
public abstract class ConfigServiceApolloAcquisition<F extends ResourceOwnerFactoryAcquisition> extends ConfigServiceApollo<F>
{
    /**
     * Constructs a ConfigServiceApollo based on a directory name and a
     * configuration filename. Implementations with their own configuration management objects may
     * call {@link #ConfigServiceApolloAcquisition(InstrumentId,ConfigurationGenerator,ConfigHistoryCreator,ViewGuru)} to provide
     * their own ConfigurationGenerator.
     *
     * @param instrumentId may not be null
     * @param factory may not be null
     * @param creator may not be null
     * @param directoryName may not be null
     * @param configFileName may not be null
     * @param viewGuru may not be null
     */
    public ConfigServiceApolloAcquisition(InstrumentId instrumentId,
                                          F factory,
                                          ConfigHistoryCreator creator,
                                          String directoryName,
                                          String configFileName,
                                          ViewGuru viewGuru)
    {
        // Every constructor registers the history init behaviour after calling super. A new
        // constructor must do the same, or config history is never added for that service.
        super(instrumentId, factory, directoryName, configFileName, viewGuru);
        addInitBehaviour(new ConfigServiceInitBehaviourHistory(creator));
    }

    /**
     * Constructs a ConfigServiceApollo based on a ConfigurationGenerator. Implementations that want to provide
     * their own {@link ConfigSaver ConfigSaver} may call
     * {@link #ConfigServiceApolloAcquisition(InstrumentId,ConfigurationGenerator,ConfigHistoryCreator,ConfigSaver,ViewGuru)}.
     *
     * @param instrumentId may not be null
     * @param generator may not be null
     * @param creator may not be null
     * @param viewGuru may not be null
     */
    public ConfigServiceApolloAcquisition(InstrumentId instrumentId,
                                          ConfigurationGenerator generator,
                                          ConfigHistoryCreator creator,
                                          ViewGuru viewGuru)
    {
        super(instrumentId, generator, viewGuru);
        // The creator is not used until initAfterSystemStartupComplete runs after startup.
        addInitBehaviour(new ConfigServiceInitBehaviourHistory(creator));
    }

    /**
     * Constructs a ConfigServiceApollo based on a ConfigurationGenerator and a ConfigSaver.
     *
     * @param instrumentId may not be null
     * @param generator may not be null
     * @param creator may not be null
     * @param saver may not be null
     * @param viewGuru may not be null
     */
    protected ConfigServiceApolloAcquisition(InstrumentId instrumentId,
                                             ConfigurationGenerator generator,
                                             ConfigHistoryCreator creator,
                                             ConfigSaver saver,
                                             ViewGuru viewGuru)
    {
        super(instrumentId, generator, saver, viewGuru);
        // Same history registration as the public constructors, with a caller-supplied saver.
        addInitBehaviour(new ConfigServiceInitBehaviourHistory(creator));
    }
}
