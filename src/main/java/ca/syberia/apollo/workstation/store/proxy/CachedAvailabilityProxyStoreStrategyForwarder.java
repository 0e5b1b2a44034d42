/*
 * Caches availability lookups for a band over a time range in an UpdatingMemoizer built on an
 * AvailabilitiesGetter over the delegate, so repeated queries reuse stored results. startUpdates
 * schedules periodic refreshes of that cache on the caller's executor. clearCaches empties the
 * cache and then the delegate's caches. Every availability query goes through the three-argument
 * getAvailableRanges. The whole-band variants pass an undefined time range, and the time variants
 * turn each packet range into its time.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.exceptions.ExceptionsHelper;
import ca.syberia.workstation.util.cache.UpdatingMemoizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.RunnableScheduledFuture;

/**
 * this class is a thin wrapper around {@link UpdatingMemoizer} that caches the availabilities.
 * @param <S> the type of ProxyStore for which the strategy is being implemented.
 */
public final class CachedAvailabilityProxyStoreStrategyForwarder<S extends AbstractProxyStore> extends AbstractProxyStoreStrategyForwarder<S> implements UpdatingProxyStoreStrategy<S> {

  /**
   * 90 seconds, in milliseconds.
   * Also prevents too-frequent updates to the availabilities.
   */
  private static final long MINIMUM_AVAILABILITY_UPDATE_INTERVAL = Time.secondsToMillis(90);
  private static final String IN = " in ";
  private volatile UpdatingMemoizer<BandIdAndTimeRange, List<PacketRange>> m_availabilitiesGetter;
  private final long m_updatePeriodMillis;
 
  /**
   * @param theStore - counterpart to carry along
   * @param delegate - the delegate to decorate
   * @param theUpdatePeriodMillis
   */
  public CachedAvailabilityProxyStoreStrategyForwarder(S theStore, ProxyStoreStrategy<S> delegate, long theUpdatePeriodMillis) {
    super(delegate);
    m_updatePeriodMillis = theUpdatePeriodMillis;
    m_availabilitiesGetter = new UpdatingMemoizer<BandIdAndTimeRange, List<PacketRange>>(new AvailabilitiesGetter<S>(theStore, delegate));
  }


  /**
   * @param executor
   * @return the list added to internally, where the jobs will go.
   */
  @Override
  public Collection<RunnableScheduledFuture<?>> startUpdates(UpdatingMemoizer.CompatibleScheduledThreadPoolExecutor executor, Runnable onUpdate) {
    Collection<RunnableScheduledFuture<?>> updates = new ArrayList<RunnableScheduledFuture<?>>(2);
    // The refresh period is the larger of the 90-second floor and the configured period: a
    // configured 30000 ms gives 90000 ms, while 120000 ms stays 120000 ms.
    updates.add(m_availabilitiesGetter.startUpdates(executor, Math.max(MINIMUM_AVAILABILITY_UPDATE_INTERVAL, m_updatePeriodMillis), onUpdate));
    return(updates);
  }


  @Override
  public void clearCaches() {
    // Empties this layer's memoized results first, then forwards the call so the delegate clears
    // its own caches too.
    m_availabilitiesGetter.clear();
    getDelegate().clearCaches();
  }

  
  // **************************************************
  // Methods for ProxyStoreStrategy
  // **************************************************
  
  @Override
  public List<PacketRange> getAvailableRanges(S theStore, BandId theBand, TimeRange theTimeRange) throws TooManyGapsInStoreException, StoreException {
    try {
      List<PacketRange> computation = m_availabilitiesGetter.evaluate(new BandIdAndTimeRange(theBand, theTimeRange));
      // A null result from the memoizer is logged and replaced by an empty list, so this method
      // never returns null.
      if (computation != null) {
        return computation;
      } else {
        Log.warning(this, 2, "got null computation of availabilities for "+theBand+IN+theStore.getStoreId()+" for: "+theTimeRange);
        return new ArrayList<PacketRange>();
      }
    } catch (InterruptedException e) {
      // Restore the interrupted status
      Thread.currentThread().interrupt();
      // give up - thread is being interrupted.
      return new ArrayList<PacketRange>();
    } catch (StoreException e) {
      // Store failures are rethrown unchanged so the declared checked exceptions reach the caller
      // instead of falling into the generic catch below.
      throw(e);
    } catch (TooManyGapsInStoreException e) {
      throw(e);
    } catch (Exception e) {
      // Any other failure is logged and answered with an empty list.
      Log.error(this, 1, "could not get availabilties for "+theBand+" in "+theStore.getStoreId()+" for: "+theTimeRange, e);
      ExceptionsHelper.expectNoCheckedExceptions(e);
      return new ArrayList<PacketRange>();
    }
  }


  @Override
  public PacketRangeList<PacketRange> getAvailableRanges(S theStore,
      BandId theBand) throws TooManyGapsInStoreException, StoreException {
    // The whole-band query uses the undefined time range, so it is memoized under the key for this
    // band with that range.
    return new PacketRangeList<PacketRange>(getAvailableRanges(theStore, theBand, InclusiveExclusiveTimeRange.UNDEFINED));
  }
  
  @Override
  public TimeRangeList getAvailableTimes(S theStore, BandId theBand) throws StoreException, TooManyGapsInStoreException {
    // Times come from the whole-band overload, which reads the cache under the undefined-range
    // key.
    return getAvailableRanges(theStore, theBand).getTimeRanges();
  }


  @Override
  public TimeRangeList getAvailableTimes(S theStore, BandId theBand,
      TimeRange theTimeRange) throws StoreException,
      TooManyGapsInStoreException {
    final List<PacketRange> availableRanges = getAvailableRanges(theStore, theBand, theTimeRange);
    TimeRangeList result = new TimeRangeList();
    // One time is added per packet range, in list order, so an empty availability yields an empty
    // TimeRangeList.
    for (PacketRange range : availableRanges) {
      result.add(range.getTime());
    }
    return result;
  }



}
