/*
 * Builds the resource owners that the Apollo core runs on. Subclasses must supply the store
 * registry and the store-creation owner. Every other owner comes from the static create method of
 * its type. The NT owner is the only one that takes an argument, a relative URI that is passed
 * through unchanged.
 */
package ca.syberia.apollo.core.configuration.registry;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.apollo.core.acq.streaming.np.NpStreamingLibrary;
import ca.syberia.apollo.core.discovery.ResourceOwnerApolloDiscovery;
import ca.syberia.apollo.core.discovery.ResourceOwnerApolloDiscoveryImpl;
import ca.syberia.apollo.core.nt.ResourceOwnerNt;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;
import ca.syberia.apollo.core.store.registry.StoreRegistryLibrary;
import ca.syberia.apollo.core.store.retrieval.ResourceOwnerRetrieval;
import ca.syberia.apollo.core.ui.ResourceOwnerSecurity;
import ca.syberia.apollo.core.ui.ResourceOwnerUI;
import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractResourceOwnerFactoryApollo
        implements ResourceOwnerFactoryApollo
{

    @Override
    public abstract StoreRegistryLibrary createStoreRegistry();

    @Override
    public abstract StoreCreationResourceOwner createStoreCreation();

    @Override
    public ResourceOwnerSystem createSystem() {
        return ResourceOwnerSystem.create();
    }

    @Override
    public ResourceOwnerUI createUI() {
        return ResourceOwnerUI.create();
    }

    @Override
    public ResourceOwnerApolloDiscovery createDiscovery() {
        return ResourceOwnerApolloDiscoveryImpl.create();
    }

    @Override
    public ResourceOwnerSecurity createSecurity() {
        return ResourceOwnerSecurity.create();
    }

    /**
     * Each call builds a new raw, mutable list that holds exactly one entry, the NP streaming
     * library. Callers can add further libraries to the list they receive.
     */
    @Override
    public List createDataStreamingLibraries() {
        List list = new ArrayList();
        list.add(NpStreamingLibrary.create());
        return list;
    }

    @Override
    public ResourceOwnerRetrieval createRetrieval() {
        return ResourceOwnerRetrieval.create();
    }

    /**
     * The relative URI is handed to ResourceOwnerNt.create as given. Nothing here checks it for
     * null.
     */
    @Override
    public ResourceOwnerNt createNT(NmxField relativeUri) {
        return ResourceOwnerNt.create(relativeUri);
    }
}
