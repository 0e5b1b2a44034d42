/*
 * Holds one instance of each core resource owner and exposes them through the general, UI and
 * store registry interfaces. Setters store the reference they are given, and getters return that
 * reference with no copy or check. A getter returns null until its setter has been called, so
 * whatever assembles the registry must call every setter before handing it out. No field access is
 * synchronized, so the registry is meant to be filled before other threads read it.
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

import java.util.List;

public class ResourceRegistryApollo extends AbstractResourceRegistry implements
        GeneralResourceRegistry, UIResourceRegistry, StoreResourceRegistry{

    /**
     * One field per resource owner, each filled only by its setter; none is final or initialised
     * here.
     */
    private ResourceOwnerSystem m_system;
    private ResourceOwnerApolloDiscovery m_discovery;
    private ResourceOwnerSecurity m_security;
    private ResourceOwnerRetrieval m_retrieval;
    private StoreCreationResourceOwner m_storeCreation;
    private StoreRegistryLibrary m_storeRegistry;
    /**
     * A raw list stored by reference, so changes a caller makes to the list are visible to every
     * reader.
     */
    private List m_dataStreamingLibraries;
    private ResourceOwnerUI m_ui;

    @Override
    public ResourceOwnerApolloDiscovery getApolloDiscoveryResourceOwner() {
        return m_discovery;
    }

    public void setDiscoveryResourceOwner(ResourceOwnerApolloDiscovery discoveryResourceOwner){
        m_discovery=discoveryResourceOwner;
    }

    @Override
    public ResourceOwnerSecurity getSecurityResourceOwner(){

        return m_security;
    }

    public void setSecurityResourceOwner(ResourceOwnerSecurity securityResourceOwner){
        m_security=securityResourceOwner;
    }

    @Override
    public ResourceOwnerRetrieval getRetrievalResourceOwner(){
        return m_retrieval;
    }

    public void setRetrievalResourceOwner(ResourceOwnerRetrieval resourceOwnerRetrieval){
        m_retrieval = resourceOwnerRetrieval;
    }

    @Override
    public ResourceOwnerSystem getSystemResourceOwner(){
        return m_system;
    }

    public void setSystemResourceOwner(ResourceOwnerSystem systemResourceOwner){
        m_system = systemResourceOwner;
    }

    @Override
    public StoreCreationResourceOwner getStoreCreationResourceOwner(){
        return m_storeCreation;
    }

    public void setStoreCreationResourceOwner(StoreCreationResourceOwner storeResourceOwner){
        m_storeCreation = storeResourceOwner;

    }

    /**
     * Part of the store registry view and returns the same reference the setter stored.
     */
    public StoreRegistryLibrary getStoreRegistryLibrary(){
        return m_storeRegistry;
    }

    public void setStoreRegistryLibrary(StoreRegistryLibrary storeRegistryLibrary){
        m_storeRegistry = storeRegistryLibrary;
    }

    @Override
    public List getDataStreamingLibraries() {
        return m_dataStreamingLibraries;
    }

    /**
     * Stores the caller's list itself, not a copy, and accepts null.
     */
    public void setDataStreamingLibraries(List libraries) {
        m_dataStreamingLibraries = libraries;
    }

    @Override
    public ResourceOwnerUI getUiResourceOwner() {
        return m_ui;
    }

    public void setUiResourceOwner(ResourceOwnerUI uiResourceOwner) {
        m_ui = uiResourceOwner;
    }

}
