/*
 * Supplies the shared creation methods of the Apollo resource owner factory: the system, UI,
 * discovery, security and NT owners are each built by a static create call that receives this
 * factory, so those owners can reach back into it. Subclasses must supply the store registry and
 * store creation owners.
 */
package ca.syberia.apollo.core.configuration.registry;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.apollo.core.discovery.ResourceOwnerApolloDiscovery;
import ca.syberia.apollo.core.nt.ResourceOwnerNt;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;
import ca.syberia.apollo.core.store.registry.StoreRegistryLibrary;
import ca.syberia.apollo.core.store.retrieval.ResourceOwnerRetrieval;
import ca.syberia.apollo.core.ui.ResourceOwnerSecurity;
import ca.syberia.apollo.core.ui.ResourceOwnerUI;
import ca.syberia.field.NmxField;

public abstract class AbstractResourceOwnerFactoryApollo extends
        ca.syberia.apollo.core.configuration.AbstractResourceOwnerFactoryApollo implements
        ResourceOwnerFactoryApollo {
    public abstract StoreRegistryLibrary createStoreRegistry();

    public abstract StoreCreationResourceOwner createStoreCreation();

    public ResourceOwnerSystem createSystem() {
        return ResourceOwnerSystem.create(this);
    }

    public ResourceOwnerUI createUI() {
        return ResourceOwnerUI.create(this);
    }

    public ResourceOwnerApolloDiscovery createDiscovery() {
        return ResourceOwnerApolloDiscovery.create(this);
    }

    public ResourceOwnerSecurity createSecurity() {
        return ResourceOwnerSecurity.create(this);
    }

    /**
     * Unlike its siblings, the retrieval owner is created without a reference to this factory.
     */
    public ResourceOwnerRetrieval createRetrieval() {
        return ResourceOwnerRetrieval.create();
    }

    /**
     * The relative URI is passed through unchanged together with the factory, and nothing here
     * checks it for null.
     */
    public ResourceOwnerNt createNT(NmxField relativeUri) {
        return ResourceOwnerNt.create(relativeUri, this);
    }

}
