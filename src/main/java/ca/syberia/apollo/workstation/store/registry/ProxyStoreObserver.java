package ca.syberia.apollo.workstation.store.registry;

/**
 * Observer notified when a proxy store has been updated.
 */
public interface ProxyStoreObserver
{
    /**
     * storeId identifies the store that changed, as passed by the notifier.
     */
    void storeUpdated( String storeId );
}
