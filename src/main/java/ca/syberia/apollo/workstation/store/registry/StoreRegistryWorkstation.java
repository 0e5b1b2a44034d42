/*
 * Extends the store registry with proxy store registration and with per-store observers, which are
 * added, removed and notified by a store identifier string.
 */
package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.workstation.store.proxy.ProxyStore;

public interface StoreRegistryWorkstation extends StoreRegistry
{
    void addProxyStore( ProxyStore store );

    void addObserverForStore( String finalPath, ProxyStoreObserver proxyStoreObserver );

    boolean removeObserverForStore( String storeId, ProxyStoreObserver observerToRemove );

    void notifyObserversForStore( String storeId );

}
