/*
 * Declares the registry view that reads and replaces the store registry library;
 * ResourceRegistryApollo backs it with a plain field.
 */
package ca.syberia.apollo.core.configuration.registry;

import ca.syberia.apollo.core.store.registry.StoreRegistryLibrary;
import ca.syberia.cfg.InstrumentResourceRegistry;

public interface StoreResourceRegistry extends
        InstrumentResourceRegistry {

    StoreRegistryLibrary getStoreRegistryLibrary();

    void setStoreRegistryLibrary(StoreRegistryLibrary storeRegistry);
}
