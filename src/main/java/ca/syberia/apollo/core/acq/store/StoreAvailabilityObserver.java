package ca.syberia.apollo.core.acq.store;

/**
 * This interface is implemented by a service interested in being notified when the
 * Store is available or unavailable.  For example, when the Store is unavailable then
 * a stream of packets waiting to be sent to Store
 * may be paused.
 *
 */
public interface StoreAvailabilityObserver {

  /**
   * Called when the Store is available
   *
   */
  public void storeAvailable();


  /**
   * Called when the Store will be unavailable for some time.
   *
   */
  public void storeUnavailable();



}
