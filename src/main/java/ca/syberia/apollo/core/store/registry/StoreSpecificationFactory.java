package ca.syberia.apollo.core.store.registry;

import ca.syberia.field.NmxField;
import ca.syberia.store.RetrievalStore;

import java.util.Date;

/**
 * This interface is used for creating StoreSpecification instances.
 */
public interface StoreSpecificationFactory
{
    StoreSpecification load(final NmxField type, final String expression);

    /**
     * Returns null if valid.
     */
    String isValidSpecification(final NmxField type, final String expression);

    StoreSpecification load(final NmxField type, final String expression,
                            final Date date);

    /**
     * StoreRegistryImpl uses this to derive a specification from an open store when one is added
     * or made active.
     */
    StoreSpecification load(final RetrievalStore store);
}
