/*
 * Builds the acquisition configuration's resource owner tree from a
 * ResourceOwnerFactoryAcquisition. The static creator constructs the owner and calls init(false,
 * factory) on it. addResources then appends the acquisition groups after the Apollo base groups.
 */
package ca.syberia.apollo.core.acq.configuration;

import ca.syberia.apollo.core.configuration.ResourceOwnerApollo;
import ca.syberia.apollo.core.configuration.registry.AcquisitionResourceRegistry;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;
import ca.syberia.cfg.ResourceOwner;

import java.util.List;

public class ResourceOwnerApolloAcquisition<F extends ResourceOwnerFactoryAcquisition> extends ResourceOwnerApollo<F>
{
    public static <T extends ResourceOwnerFactoryAcquisition> ResourceOwnerApollo<T> createResourceOwnerApolloAcquisition(T factory)
    {
        ResourceOwnerApolloAcquisition<T> owner = new ResourceOwnerApolloAcquisition<T>();
        owner.init(false, factory);
        return owner;
    }

    /**
     * Protected so subclasses can extend the class; callers get a ready owner from the static
     * creator, which also runs init.
     */
    protected ResourceOwnerApolloAcquisition() {}

    /**
     * Adds the groups in this order after the Apollo base groups, and keeps the store creation
     * owner in the configuration's registry, where StoreCreationFinder finds it. createAcquisition
     * may return null, as in the default factory.
     */
    protected void addResources(F factory)
    {
        super.addResources(factory);
        StoreCreationResourceOwner storeCreation = factory.createStoreCreation();
        addResourceGroup(storeCreation);
        ((AcquisitionResourceRegistry) getResourceRegistry()).setStoreCreationResourceOwner(storeCreation);
        addResourceGroups(factory.createNpStreamingLibraries());
        addResourceGroup(factory.createWinStreaming());
        // The raw List cast skips the generic check; each element is still cast to ResourceOwner
        // in the loop and fails at run time if it is not one.
        addResourceGroups((List) factory.createUdpReceiverLibraries());
        addResourceGroups((List) factory.createTcpReceiverLibraries());
        ResourceOwnerAcquisition acquisition = factory.createAcquisition();
        if (acquisition != null)
        {
            addResourceGroup(acquisition);
        }
    }
    
    private void addResourceGroups(List<? extends ResourceOwner> groups)
    {
        // Groups are added in the list's iteration order, which keeps the factory's ordering, e.g.
        // UDP streaming before HTTP.
        for(ResourceOwner library: groups)
        {
            addResourceGroup(library);
        }
    }
}
