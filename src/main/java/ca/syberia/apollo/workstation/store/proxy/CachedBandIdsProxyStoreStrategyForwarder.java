package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.util.exceptions.ExceptionsHelper;
import ca.syberia.workstation.util.cache.UpdatingMemoizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.RunnableScheduledFuture;

/**
 * this class is a thin wrapper around {@link UpdatingMemoizer} that caches the band ids.
 * @param <S> the type of ProxyStore for which the strategy is being implemented.
 */
public final class CachedBandIdsProxyStoreStrategyForwarder<S extends AbstractProxyStore> extends AbstractProxyStoreStrategyForwarder<S> implements UpdatingProxyStoreStrategy<S> {

  /**
   * Band ids belong to the whole store, so the cache holds one entry under this fixed key. The
   * same instance must be used everywhere or lookups miss.
   */
  private static final Object DEFAULT_EMPTY_ARG = new Object();
  private volatile UpdatingMemoizer<Object, Set<BandId>> m_bandIdsGetter;
  private final long m_updatePeriodMillis;

  /**
   * @param store - the store to get the band ids for
   * @param delegate - the delegate to return from getter
   * @param theUpdatePeriodMillis the delay between updates
   */
  public CachedBandIdsProxyStoreStrategyForwarder(S store, ProxyStoreStrategy<S> delegate, long theUpdatePeriodMillis) {
    super(delegate);
    m_updatePeriodMillis = theUpdatePeriodMillis;
    m_bandIdsGetter = new UpdatingMemoizer<Object, Set<BandId>>(new BandIdsGetter<S>(store, delegate));
  }


  @Override
  public Collection<RunnableScheduledFuture<?>> startUpdates(UpdatingMemoizer.CompatibleScheduledThreadPoolExecutor executor, Runnable onUpdate) {
    Collection<RunnableScheduledFuture<?>> updates = new ArrayList<RunnableScheduledFuture<?>>(2);
    // The refresh is keyed by the same sentinel that getBandIds reads, so scheduled updates
    // replace the entry callers see.
    updates.add(m_bandIdsGetter.startUpdatesImmediately(executor, m_updatePeriodMillis, onUpdate, DEFAULT_EMPTY_ARG)); //<- passing something, not null.
    return(updates);
  }

  @Override
  public void clearCaches() {
    // Clears this cache and then the delegate's, so no layer serves stale band ids.
    m_bandIdsGetter.clear();
    getDelegate().clearCaches();
  }


  /**
   * @return the set of band ids of the store.
   * @throws StoreException for problems with the store.
   */
  @Override
  public Set<BandId> getBandIds(S store) throws StoreException {
    try {
      // Same sentinel key as the scheduled refresh.
      Set<BandId> computation = m_bandIdsGetter.evaluate(DEFAULT_EMPTY_ARG);
      if (computation != null) {
        return computation;
      } else {
        Log.warning(this, 2, "got null computation of band ids for "+store.getStoreId());
        // Collections.emptySet is immutable, so callers must not add to the returned set.
        return Collections.emptySet();
      }
    } catch (InterruptedException e) {
      // Restore the interrupted status
      Thread.currentThread().interrupt();
      // give up - thread is being interrupted.
      return Collections.emptySet();
    } catch (StoreException e) {
      throw(e);
    } catch (Exception e) {
      // Unexpected failures are logged and answered with an empty set rather than rethrown.
      Log.error(this, 1, "could not get band ids for "+store.getStoreId(), e);
      ExceptionsHelper.expectNoCheckedExceptions(e);
      return Collections.emptySet();
    }
  }


}
