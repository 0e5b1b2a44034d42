package ca.syberia.apollo.workstation.config;

import ca.syberia.apollo.core.acq.configuration.ResourceOwnerApolloAcquisition;
import ca.syberia.apollo.core.acq.configuration.ResourceRegistryApolloAcquisition;
import ca.syberia.apollo.core.store.retrieval.ResourceOwnerRetrieval;
import ca.syberia.apollo.retrieval.store.archive.ResourceOwnerArchive;
import ca.syberia.apollo.workstation.binder.channelindex.config.BinderChannelIndexConfigurationResourceOwner;

/**
 * The root of the workstation's configuration: the acquisition's owners, the retrieval naming
 * that the retrieval pages read through the registry, the data archive, and the binder and its
 * channel index.
 */
public class RootOwnerWorkstation extends ResourceOwnerApolloAcquisition<ResourceOwnerFactoryWorkstation>
{
    public static RootOwnerWorkstation create()
    {
        RootOwnerWorkstation root = new RootOwnerWorkstation();
        root.init(false);
        return root;
    }

    private RootOwnerWorkstation()
    {
    }

    @Override
    protected void addResources(ResourceOwnerFactoryWorkstation factory)
    {
        super.addResources(factory);
        ResourceOwnerRetrieval retrieval = ResourceOwnerRetrieval.create();
        addResourceGroup(retrieval);
        ((ResourceRegistryApolloAcquisition) getResourceRegistry()).setRetrievalResourceOwner(retrieval);
        addResourceGroup(ResourceOwnerArchive.create(factory));
        addResourceGroup(BinderChannelIndexConfigurationResourceOwner.create(factory));
    }
}
