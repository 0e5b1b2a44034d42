/*
 * Declares the acquisition view of an instrument resource registry: it reads the store creation
 * owner, the data streaming libraries and the Win streaming owner, and lets the store creation
 * owner be replaced.
 */
package ca.syberia.apollo.core.configuration.registry;

import ca.syberia.apollo.core.acq.streaming.win.WinStreamingResourceOwner;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;
import ca.syberia.cfg.InstrumentResourceRegistry;

import java.util.List;

public interface AcquisitionResourceRegistry extends
        InstrumentResourceRegistry {

    StoreCreationResourceOwner getStoreCreationResourceOwner();

    /**
     * The list is untyped, so callers must cast its elements.
     */
    List getDataStreamingLibraries();

    WinStreamingResourceOwner getWinStreamingResourceOwner();

    void setStoreCreationResourceOwner(StoreCreationResourceOwner store);

}
