/*
 * Contract for adding discovery observers and removing them, with removal reporting success.
 */
package ca.syberia.apollo.workstation.store.registry;

public interface DiscoveryProxyStoreObservable
{
    void addAndBackfillObserver(DiscoveryProxyStoreObserver o);
    boolean removeObserver(DiscoveryProxyStoreObserver o);
}
