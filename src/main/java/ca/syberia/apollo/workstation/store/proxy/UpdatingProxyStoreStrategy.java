package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.workstation.util.cache.UpdatingMemoizer;

import java.util.Collection;
import java.util.concurrent.RunnableScheduledFuture;

/**
 * An {@link UpdatingProxyStoreStrategy} is a type of strategy which can be associated with an
 * {@link UpdatingMemoizer} and therefore be notified of asynchronous updates to the cache data.
 * 
 */
public interface UpdatingProxyStoreStrategy<S extends AbstractProxyStore> extends DelegatingProxyStoreStrategy<S> {
  
  /**
   * Sets up the delegate strategy to have asynchronous updates of the cache data.
   * 
   * Also sets up the caller-provided task to run in a repeatable, scheduled way.
   */
  public Collection<RunnableScheduledFuture<?>> startUpdates(final UpdatingMemoizer.CompatibleScheduledThreadPoolExecutor executor,
      final Runnable cachePrepopulationTask); 
}
