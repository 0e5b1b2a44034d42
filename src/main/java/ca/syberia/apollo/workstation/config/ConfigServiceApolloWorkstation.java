/*
 * Builds the workstation's configuration service on the acquisition one. The base class gets a
 * Java configuration generator over a new workstation owner factory, a saver into the given
 * directory and a view guru for the instrument. The workstation root is supplied as the primary
 * owner.
 */
package ca.syberia.apollo.workstation.config;

import ca.syberia.apollo.core.acq.configuration.ConfigServiceApolloAcquisition;
import ca.syberia.apollo.core.acq.configuration.ResourceRegistryApolloAcquisition;
import ca.syberia.apollo.core.configuration.ViewGuruApollo;
import ca.syberia.apollo.core.configuration.history.ConfigHistoryCreator;
import ca.syberia.cfg.InstrumentResourceRegistry;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.generate.java.JavaConfigurationGenerator;
import ca.syberia.cfg.saver.DefaultConfigSaver;
import ca.syberia.field.InstrumentId;

import java.io.File;

/**
 * The workstation's configuration, saved as apollo.ttl in its configuration directory.
 */
public class ConfigServiceApolloWorkstation extends ConfigServiceApolloAcquisition<ResourceOwnerFactoryWorkstation>
{
    public ConfigServiceApolloWorkstation(InstrumentId id, ConfigHistoryCreator creator, File configDirectory)
    {
        // The anonymous generator overrides createResourceRegistry, so the registry it makes is a
        // ResourceRegistryApolloAcquisition.
        super(id, new JavaConfigurationGenerator<ResourceOwnerFactoryWorkstation>(new ResourceOwnerFactoryWorkstation()) {
                  @Override
                  public InstrumentResourceRegistry createResourceRegistry() { return new ResourceRegistryApolloAcquisition(); } },
              creator, new DefaultConfigSaver(configDirectory, CONFIG_FILENAME), new ViewGuruApollo(id));
    }

    @Override
    protected ResourceOwner createPrimaryRootOwner()
    {
        // Each call makes a new root owner, which RootOwnerWorkstation.create has already
        // initialised with init(false).
        return RootOwnerWorkstation.create();
    }
}
