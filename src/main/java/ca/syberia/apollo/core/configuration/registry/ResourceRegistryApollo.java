/*
 * Holds one instance of each Apollo resource owner in plain fields, set and read through paired
 * accessors, and exposes them through the general, UI and store registry views. Nothing is created
 * here: each field stays null until its setter is called, so whoever configures the registry must
 * set each owner before its getter is relied on. There is no locking, so a value written on one
 * thread has no visibility guarantee for readers on another.
 */
package ca.syberia.apollo.core.configuration.registry;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.apollo.core.discovery.ResourceOwnerApolloDiscovery;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;
import ca.syberia.apollo.core.store.registry.StoreRegistryLibrary;
import ca.syberia.apollo.core.store.retrieval.ResourceOwnerRetrieval;
import ca.syberia.apollo.core.ui.ResourceOwnerSecurity;
import ca.syberia.apollo.core.ui.ResourceOwnerUI;
import ca.syberia.cfg.AbstractResourceRegistry;

/**
 * ResourceRegistryApollo holds the resource owners for Apollo
 * 
 */
public class ResourceRegistryApollo extends AbstractResourceRegistry
        implements GeneralResourceRegistry, UIResourceRegistry,
        StoreResourceRegistry {

    private ResourceOwnerSystem m_system;

    private ResourceOwnerApolloDiscovery m_discovery;

    private ResourceOwnerSecurity m_security;

    private ResourceOwnerRetrieval m_retrieval;

    private StoreCreationResourceOwner m_storeCreation;

    private StoreRegistryLibrary m_storeRegistry;

    private ResourceOwnerUI m_ui;

    public ResourceOwnerApolloDiscovery getApolloDiscoveryResourceOwner() {
        return m_discovery;
    }

    /**
     * The setter's name differs from the getter getApolloDiscoveryResourceOwner, but both use the
     * same field.
     */
    public void setDiscoveryResourceOwner(
            ResourceOwnerApolloDiscovery discoveryResourceOwner) {
        m_discovery = discoveryResourceOwner;
    }

    public ResourceOwnerSecurity getSecurityResourceOwner() {
        return m_security;
    }

    public void setSecurityResourceOwner(
            ResourceOwnerSecurity securityResourceOwner) {
        m_security = securityResourceOwner;
    }

    public ResourceOwnerRetrieval getRetrievalResourceOwner() {
        return m_retrieval;
    }

    public void setRetrievalResourceOwner(
            ResourceOwnerRetrieval resourceOwnerRetrieval) {
        m_retrieval = resourceOwnerRetrieval;
    }

    public ResourceOwnerSystem getSystemResourceOwner() {
        return m_system;
    }

    public void setSystemResourceOwner(ResourceOwnerSystem systemResourceOwner) {
        m_system = systemResourceOwner;
    }

    /**
     * Satisfies StoreResourceRegistry, which is the only interface here that declares both the
     * getter and the setter.
     */
    public StoreRegistryLibrary getStoreRegistryLibrary() {
        return m_storeRegistry;
    }

    /**
     * Replaces the library outright; passing null clears it.
     */
    public void setStoreRegistryLibrary(StoreRegistryLibrary storeRegistryLibrary) {
        m_storeRegistry = storeRegistryLibrary;
    }

    /**
     * Satisfies UIResourceRegistry, which declares only this getter, so the setter is reachable
     * only through this class.
     */
    public ResourceOwnerUI getUiResourceOwner() {
        return m_ui;
    }

    public void setUiResourceOwner(ResourceOwnerUI uiResourceOwner) {
        m_ui = uiResourceOwner;
    }

}
