/*
 * Lets observers register for, and unregister from, store availability notifications.
 */
package ca.syberia.apollo.core.acq.store;

public interface StoreAvailabilityMonitor
{
    void registerStoreAvailabilityObserver(StoreAvailabilityObserver storeAvailabilityObserver);

    void removeStoreAvailabilityObserver(StoreAvailabilityObserver storeAvailabilityObserver);
}
