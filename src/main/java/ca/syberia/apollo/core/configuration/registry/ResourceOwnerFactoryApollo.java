/*
 * Declares the factory methods that build each Apollo resource owner.
 * AbstractResourceOwnerFactoryApollo implements most of them by passing itself to each owner's
 * create method and leaves the store registry to subclasses. The NT owner is the only one here
 * whose creation takes an argument.
 */
package ca.syberia.apollo.core.configuration.registry;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.apollo.core.discovery.ResourceOwnerApolloDiscovery;
import ca.syberia.apollo.core.nt.ResourceOwnerNt;
import ca.syberia.apollo.core.store.registry.StoreRegistryLibrary;
import ca.syberia.apollo.core.store.retrieval.ResourceOwnerRetrieval;
import ca.syberia.apollo.core.ui.ResourceOwnerUI;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.field.NmxField;

public interface ResourceOwnerFactoryApollo extends ResourceOwnerFactory {

    StoreRegistryLibrary createStoreRegistry();

    ResourceOwnerSystem createSystem();

    ResourceOwnerApolloDiscovery createDiscovery();

    ResourceOwnerRetrieval createRetrieval();

    ResourceOwnerUI createUI();

    ResourceOwnerNt createNT(NmxField relativeUri);

}
