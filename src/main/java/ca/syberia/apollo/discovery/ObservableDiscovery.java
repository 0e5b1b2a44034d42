/*
 * Extends discovery with adding observers, with or without a thread count, and removing them. It
 * also backfills an observer, by default or over a number of days, or adds and backfills it in one
 * call.
 */
package ca.syberia.apollo.discovery;

public interface ObservableDiscovery extends Discovery {
   
   // observers
   public void addObserver(DiscoveryObserver observe, int threadCount);
   public void addObserver(DiscoveryObserver observe);
   public boolean removeObserver(DiscoveryObserver observe);
   // backfill observers
   public void backfillObserver(DiscoveryObserver observe);
   public void backfillObserver(DiscoveryObserver observe, int daysCount);

   // add observer and backfill
   public void addAndBackfillObserver(DiscoveryObserver observe);
   public void addAndBackfillObserver(DiscoveryObserver observe, int daysCount);

}
