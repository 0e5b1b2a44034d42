package ca.syberia.apollo.core.store;

import ca.syberia.cfg.ResourceOwner;

/**
 * List of resources that a store needs to create.
 */
public interface StoreCreationResourceOwner extends StoreResourceOwner, ResourceOwner
{
    /**
     * Whether the store is configured to be read only.
     */
    boolean isStoreReadOnly();
}
