/*
 * Declares the registry view that hands out the discovery, security, system and retrieval owners
 * without setters, so code holding only this interface can read them but not replace them;
 * ResourceRegistryApollo implements it.
 */
package ca.syberia.apollo.core.configuration.registry;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.apollo.core.discovery.ResourceOwnerApolloDiscovery;
import ca.syberia.apollo.core.store.retrieval.ResourceOwnerRetrieval;
import ca.syberia.apollo.core.ui.ResourceOwnerSecurity;
import ca.syberia.cfg.InstrumentResourceRegistry;

public interface GeneralResourceRegistry extends
        InstrumentResourceRegistry {

    ResourceOwnerApolloDiscovery getApolloDiscoveryResourceOwner();

    ResourceOwnerSecurity getSecurityResourceOwner();

    ResourceOwnerSystem getSystemResourceOwner();

    ResourceOwnerRetrieval getRetrievalResourceOwner();

}
