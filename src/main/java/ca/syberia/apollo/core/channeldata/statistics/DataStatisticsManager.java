/*
 * Hands out one shared DataStatistics per channel name and time window, so callers asking for the
 * same pair feed and read the same sample buffer. The manager is a lazily created singleton whose
 * cache is a list searched in order and trimmed from the front. updateFromTimeSeries first gets or
 * creates the entry through get, then reads from the default store any packets newer than the
 * entry's last time and adds their time-series samples to it.
 */
package ca.syberia.apollo.core.channeldata.statistics;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.handler.AbstractNpPacketHandler;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * To allow multiple DataStatistics with the same channel and time period to share 
 * one instance.
 */
public class DataStatisticsManager {

   /** maximum cache size */
   private static final int MAX_CACHE_SIZE=10;
   /** list of {@link DataStatistics} */
   private final List<DataStatistics> m_statsCache = new LinkedList<DataStatistics>();
   
   /**
    * Created on the first call to instance() and reused for every later call.
    */
   private static DataStatisticsManager s_instance;
   
   private DataStatisticsManager() {
      super();
   }
   
   /**
    * Synchronized so two first callers can't each build a separate manager.
    */
   public static synchronized DataStatisticsManager instance() {
      if (s_instance==null) {
         s_instance = new DataStatisticsManager();
      }
      return s_instance;
   }
   
   /**
    * method looks up a {@link DataStatistics} object and ceates a new one if there
    * isn't one.
    * @param channel
    * @param timeWindow
    * @return
    */
   public synchronized DataStatistics get(String channel, int timeWindow) {
      DataStatistics stats = null;
      // Linear search; a match needs both an equal channel name and an equal time window, so one
      // channel can hold several entries with different windows.
      for (Iterator<DataStatistics> it = m_statsCache.iterator(); it.hasNext(); ) {
         stats = it.next();
         if (stats.getChannelName().equals(channel)
             &&
             stats.getTimeWindow() == timeWindow)
         {
            return stats;
         }
      }
      
      // Trimming runs only when more than ten entries exist, so the list can reach eleven: at
      // eleven, one is removed and the new one brings it back to eleven. Index 0 is the entry
      // added earliest, because lookups never reorder the list.
      if (m_statsCache.size()>MAX_CACHE_SIZE) {
         m_statsCache.remove(0);
      }
      stats = new DataStatistics(channel, timeWindow);
      m_statsCache.add(stats);
      return stats;
   }
   
   /**
    * method adds the data from the default store that is newer than the
    * {@link DataStatistics} object for the channel and time window.
    * @param channelName
    * @param timeWindow
    */
   public void updateFromTimeSeries(String channelName, int timeWindow) {
      BandId bandId = BandId.get(channelName);
      final DataStatistics stats = get(channelName, timeWindow);
      // Newest time the default store holds for this band; it is the exclusive end of the range
      // read below.
      long newest = ApolloServiceLocator.getServiceLocator().
                              getStoreRegistry().getDefaultStore().getMostRecentTime(bandId);
      // Reads the store only when the entry is behind the store; an entry that is already current
      // is left untouched.
      if(stats.getTime() < newest) {
         NpPacketHandler handler = new AbstractNpPacketHandler() {
                  protected void processPacket(NPPacket packet) {
                     if (packet.getPayloads()!=null) {
                        for (Payload payload : packet.getPayloads()) {
                           if (payload instanceof TimeSeriesPayload) {
                              TimeSeriesPayload timeSeriesPayload = (TimeSeriesPayload)payload;
                              // DataStatistics.add drops any payload whose end time is not later
                              // than its last time, so packets that overlap earlier data are
                              // skipped.
                              stats.add(timeSeriesPayload.getEndTime(), 
                                        timeSeriesPayload.getSampleRate(), 
                                        timeSeriesPayload.getSamples());
                           } 
                        }
                     }
                  }
              };
         handler.addBandId(bandId);
         handler.init();
         
         // The read starts at the later of the oldest cached time and the entry's last time, so an
         // entry that is far behind skips data the store no longer caches.
         long oldest = StoreRegistryFinder.get().getDefaultStore().getOldestCachedTime(bandId);
         long last = stats.getTime();
         TimeRange range = new InclusiveExclusiveTimeRange((oldest>last)?oldest:last, newest);
         try {
            StoreRegistryFinder.get().getDefaultStore().getUsingTime(handler, range);
         } catch (Exception e) {
            // A failed read is logged and not rethrown; samples added before the failure stay in
            // the entry.
            Log.warning(this, 5, "Error while processing packet", e);
         }
      }
   }
}
