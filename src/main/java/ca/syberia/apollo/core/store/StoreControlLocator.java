package ca.syberia.apollo.core.store;

import ca.syberia.util.ServiceLocator;

/**
 * Locator for the StoreControl service.
 */
public interface StoreControlLocator extends ServiceLocator
{
    /**
     * Returns the StoreControl this locator provides.
     */
    StoreControl getStoreControl();
}
