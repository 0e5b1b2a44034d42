package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.util.List;
import java.util.Set;

/**
 * Forwarding implementation of {@link ProxyStoreStrategy}.  Construct an instance of this class with another strategy instance to which the method calls of
 * this implementation will be forwarded.
 *
 * @param <S> the kind of {@code ProxyStore} this strategy can be used with
 */
public class AbstractProxyStoreStrategyForwarder<S extends AbstractProxyStore> implements ProxyStoreStrategy<S> {
    /**
     * Not checked for null; a null delegate fails only when a forwarded method is first called.
     */
    private final ProxyStoreStrategy<S> m_delegate;
    /**
     * Constructor requiring a delegate strategy.
     *
     * @param delegate The delegate strategy.
     */
    public AbstractProxyStoreStrategyForwarder(ProxyStoreStrategy<S> delegate) {
        m_delegate = delegate;
    }
    /**
     * Returns the delegate strategy used by this forwarder
     * strategy.
     *
     * @return The delegate strategy
     */
    public ProxyStoreStrategy<S> getDelegate() {
        return m_delegate;
    }
    /**
     * Unlike every other method here, this is not forwarded, so the delegate strategy's caches are
     * left untouched.
     */
    @Override
    public void clearCaches() {
    }
    /**
     * The store is passed straight through; this forwarder holds no store of its own.
     */
    @Override
    public Set<BandId> getBandIds(S versionThreeProxyStore) throws StoreException {
        return m_delegate.getBandIds(versionThreeProxyStore);
    }
	@Override
	public List<PacketRange> getAvailableRanges(S store, BandId band, TimeRange time)
			throws StoreException, TooManyGapsInStoreException {
		return m_delegate.getAvailableRanges(store, band, time);
	}
	@Override
	public PacketRangeList<PacketRange> getAvailableRanges(S store, BandId bandId)
			throws StoreException, TooManyGapsInStoreException {
		return m_delegate.getAvailableRanges(store, bandId);
	}
	@Override
	public TimeRangeList getAvailableTimes(S store, BandId bandId) throws StoreException, TooManyGapsInStoreException {
		return m_delegate.getAvailableTimes(store, bandId);
	}
	@Override
	public TimeRangeList getAvailableTimes(S store, BandId bandId, TimeRange timeRange)
			throws StoreException, TooManyGapsInStoreException {
		return m_delegate.getAvailableTimes(store, bandId, timeRange);
	}
	@Override
	public TimeRange getOverallAvailableTime(S store, BandId bandId) {
		return m_delegate.getOverallAvailableTime(store, bandId);
	}
}
