package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.range.PacketRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.workstation.functor.FunctionT1TResult;

import java.util.List;

/**
 * Functor for getting availabilities for the {@link BandId}/{@link TimeRange}s
 * passed in.
 *
 */
final class AvailabilitiesGetter<S extends AbstractProxyStore> implements FunctionT1TResult<BandIdAndTimeRange, List<PacketRange>> {
    /**
     * The store is bound at construction so that evaluate needs only the band and time range and
     * always queries this one store.
     */
    private final S m_store;
    private final ProxyStoreStrategy<S> m_strategy;
    /**
     * Create new instance.
     *
     * @param store The store to get availabilities from
     * @param strategy The strategy for getting availabilities
     */
    AvailabilitiesGetter(S store, ProxyStoreStrategy<S> strategy) {
        m_store = store;
        m_strategy = strategy;
    }
    /**
     * Executes this functor with the sources passed in.
     *
     * @param bandIdAndTimeRange The sources to get availabilities for
     * @return The availabilities for the sources given
     * @throws StoreException if there is an I/0 problem or problem in the
     * remote store
     * @throws TooManyGapsInStoreException if the number of gaps exceeds the
     * number allowed
     */
    @Override
    public List<PacketRange> evaluate(BandIdAndTimeRange bandIdAndTimeRange)
            throws StoreException, TooManyGapsInStoreException {
        // Nothing is cached here: each call asks the strategy again. Its StoreException and
        // TooManyGapsInStoreException reach the caller as thrown.
        return m_strategy.getAvailableRanges(m_store, bandIdAndTimeRange.getBandId(), bandIdAndTimeRange.getTimeRange());
    }
}
