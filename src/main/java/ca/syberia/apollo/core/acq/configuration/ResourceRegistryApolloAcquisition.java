package ca.syberia.apollo.core.acq.configuration;

import ca.syberia.apollo.core.acq.streaming.win.WinStreamingResourceOwner;
import ca.syberia.apollo.core.configuration.registry.AcquisitionResourceRegistry;
import ca.syberia.apollo.core.configuration.registry.ResourceRegistryApollo;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;

import java.util.List;

/**
 * Holder filled in by ResourceOwnerApolloAcquisition.addResources; each getter returns null until
 * its setter runs.
 */
public class ResourceRegistryApolloAcquisition extends ResourceRegistryApollo
        implements AcquisitionResourceRegistry{

    private StoreCreationResourceOwner m_storeCreation;
    private List m_dataStreamingLibraries;
    private WinStreamingResourceOwner m_winStreaming;


    // there are three main objects
    /** This represents a family of objects that allow us to
     * do online storage.
     */
    public StoreCreationResourceOwner getStoreCreationResourceOwner() {
        return m_storeCreation;
    }

    public void setStoreCreationResourceOwner(StoreCreationResourceOwner storeResourceOwner) {
        this.m_storeCreation = storeResourceOwner;
    }

    /** These are individual libraries that can do all applicable data
     * streaming for that application.
     */
    public List getDataStreamingLibraries() {
        return m_dataStreamingLibraries;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show here.
     */
    public void setDataStreamingLibraries(List libraries) {
        this.m_dataStreamingLibraries = libraries;
    }


    public WinStreamingResourceOwner getWinStreamingResourceOwner() {
        return m_winStreaming;
    }

    /**
     * May be null when the factory supplies no WIN streaming owner.
     */
    public void setWinStreamingResourceOwner(WinStreamingResourceOwner winStreaming) {
        this.m_winStreaming = winStreaming;
    }

}
