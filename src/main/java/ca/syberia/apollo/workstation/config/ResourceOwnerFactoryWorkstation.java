package ca.syberia.apollo.workstation.config;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.apollo.core.acq.configuration.AbstractResourceOwnerFactoryAcquisition;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;
import ca.syberia.apollo.core.store.registry.StoreRegistryLibrary;
import ca.syberia.apollo.server.store.registry.AllStoreRegistryLibrary;
import ca.syberia.apollo.workstation.store.StoreCreationResourceOwnerWorkstation;

/**
 * Creates the workstation's resource owners: the acquisition's, with the workstation's system and
 * store creation owners, and a store registry of local, network and discovery specifications.
 */
public class ResourceOwnerFactoryWorkstation extends AbstractResourceOwnerFactoryAcquisition
{
    @Override
    public StoreRegistryLibrary createStoreRegistry()
    {
        return AllStoreRegistryLibrary.create(this);
    }

    @Override
    public StoreCreationResourceOwner createStoreCreation()
    {
        return StoreCreationResourceOwnerWorkstation.create(this);
    }

    @Override
    public ResourceOwnerSystem createSystem()
    {
        return ResourceOwnerSystemWorkstation.createSystemWorkstation(this);
    }
}
