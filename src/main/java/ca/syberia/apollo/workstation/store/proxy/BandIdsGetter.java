package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.store.exception.StoreException;
import ca.syberia.workstation.functor.FunctionT1TResult;

import java.util.Set;

/**
 * Functor for getting the {@link BandId}s available in a store.
 *
 */
final class BandIdsGetter<S extends AbstractProxyStore> implements FunctionT1TResult<Object, Set<BandId>> {
    /**
     * The store is bound at construction, so every evaluation targets the same store.
     */
    private final S m_store;
    private final ProxyStoreStrategy<S> m_strategy;
    /**
     * Create new instance.
     *
     * @param store The store to get band Ids from
     * @param strategy The strategy to use to get band Ids
     */
    BandIdsGetter(S store, ProxyStoreStrategy<S> strategy) {
        m_store = store;
        m_strategy = strategy;
    }
    /**
     * Executes this functor.
     *
     * @param o ignored
     * @return the band Ids available in the store
     * @throws StoreException if there is an exception in the remote store
     * @throws InterruptedException if this task is interrupted
     */
    @Override
    public Set<BandId> evaluate(Object o)
            throws StoreException, InterruptedException {
        // The argument is ignored. Every call asks the strategy afresh for this store's band ids.
        return m_strategy.getBandIds(m_store);
    }
}
