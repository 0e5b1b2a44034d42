/*
 * Builds the resource owner for acquisition services. Instances come only through the static
 * method, because the constructor is private, and that method runs init(false) before returning
 * one. addResources extends the parent's resources with a store-creation owner, data-streaming
 * libraries and a Win streaming owner, all taken from the factory. It adds each one as a resource
 * group and records it in the acquisition resource registry.
 */
package ca.syberia.apollo.core.acq.configuration;

import ca.syberia.apollo.core.acq.streaming.DataStreamingLibrary;
import ca.syberia.apollo.core.acq.streaming.win.WinStreamingResourceOwner;
import ca.syberia.apollo.core.configuration.ResourceOwnerApollo;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;

import java.util.Iterator;
import java.util.List;

public class ResourceOwnerApolloAcquisition extends ResourceOwnerApollo
{
    /**
     * Convenience method to create a ResourceOwnerApollo for acquisition services.
     *
     * @return the newly created ResourceOwnerApolloAcquisition
     */
    public static ResourceOwnerApollo createResourceOwnerApolloAcquisition()
    {
        ResourceOwnerApolloAcquisition resourceOwnerApollo = new ResourceOwnerApolloAcquisition();
        resourceOwnerApollo.init(false);
        return resourceOwnerApollo;
    }

    private ResourceOwnerApolloAcquisition()
    {
    }

    protected void addResources()
    {
        // The parent's resources are added first, before any of the acquisition ones.
        super.addResources();

        // Both casts assume this owner holds the acquisition registry and factory types; any other
        // type throws ClassCastException here.
        ResourceRegistryApolloAcquisition resourceRegistry =
            (ResourceRegistryApolloAcquisition)ResourceOwnerApolloAcquisition.this.getResourceRegistry();

        ResourceOwnerFactoryAcquisition factory =
            (ResourceOwnerFactoryAcquisition)ResourceOwnerApolloAcquisition.this.getFactory();

        // StoreCreationResourceOwner
        StoreCreationResourceOwner storeCreationResourceOwner = factory.createStoreCreation();
        addResourceGroup(storeCreationResourceOwner);
        resourceRegistry.setStoreCreationResourceOwner(storeCreationResourceOwner);

        // DataStreamingLibraries
        List dataStreamingLibrariesList = factory.createDataStreamingLibraries();
        // Each library becomes its own resource group; the list is raw, so an element that is not
        // a DataStreamingLibrary fails the cast.
        for (Iterator iter = dataStreamingLibrariesList.iterator(); iter.hasNext();)
        {
            DataStreamingLibrary streamingLibrary = (DataStreamingLibrary)iter.next();
            addResourceGroup(streamingLibrary);
        }
        resourceRegistry.setDataStreamingLibraries(dataStreamingLibrariesList);

        // WinStreaming
        WinStreamingResourceOwner winStreaming = factory.createWinStreaming();
        // Follows the same pattern as store creation: register the owner as a group, then record
        // it in the registry.
        addResourceGroup(winStreaming);
        resourceRegistry.setWinStreamingResourceOwner(winStreaming);
    }
}
