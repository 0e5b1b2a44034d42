/*
 * Drops non-metadata packets whose time is before a fixed earliest time or before the default
 * store's overall available start for their band. When no default store exists, or the band is
 * metadata, packets pass unchanged. Each drop is counted and reported through debug logs throttled
 * with a one-minute interval.
 */
package ca.syberia.apollo.core.acq.filter;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.Store;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.logging.LogMessageThrottle;

/**
 * Drops any packets that are not metadata that occur before the starting
 * of the overall available start time for a band
 */

public class BlockNonMetadataPacketsBeforeStartFilter extends AbstractNpPacketFilter {
  
  private static final String PACKETS_IN = " packets in ";
  private static final String DISCARDED = "Discarded ";
  /**
   * Throttles reports of drops before the store's start; m_discarded holds the running count those
   * reports show.
   */
  private final LogMessageThrottle m_logger = new LogMessageThrottle(Time.minutesToMillis(1));
  private final Counter m_discarded = new Counter();
  /**
   * Paired with m_discardedExpected for drops before the fixed earliest time.
   */
  private final LogMessageThrottle m_beforeExpected = new LogMessageThrottle(Time.minutesToMillis(1));
  private final Counter m_discardedExpected = new Counter();

  @Override
  public NPPacket filter(NPPacket packet) {
    // With no default store there is no start time to compare against, so every packet passes and
    // getStore is never called.
    if(!DefaultStoreFinder.defaultStoreExists()){
      return packet;
    }
    BandId bandId = packet.getBandId();
    if(bandId.isMeta()){
      return packet;
    }
    // earliest packet time (in nanoseconds) accepted as real data
    if(packet.getTime() < 1097539200000000000L) {
      m_beforeExpected.report(this, 2, Log.DEBUG, DISCARDED + m_discardedExpected.get() + PACKETS_IN + bandId + " because earlier than expected data ever created");
      m_discardedExpected.increment();
      return null;
    }
    long overallStartTime = getOverallStartTime(bandId);
    // A store start of Long.MAX_VALUE drops only retransmitted packets: a new packet then passes,
    // while a retransmitted one is dropped because its time is below Long.MAX_VALUE.
    if(packet.getTime() < overallStartTime && (overallStartTime != Long.MAX_VALUE || packet.isRetx())){
      // The message is built only when debug is on. The count increments either way, so a report
      // shows the number of drops before this one.
      if(Log.isDebug()){
        m_logger.report(this, 1, Log.DEBUG, DISCARDED + m_discarded.get() + PACKETS_IN + bandId + " because earlier than overall start of band: " + overallStartTime);
      }
      m_discarded.increment();
      return null;
    }    
    return packet;
  }

  @Override
  public String getDescription() {
    return "Block non-metadata packets before Store start time";
  }
  
  private long getOverallStartTime(BandId id){
    return getStore().getOverallAvailableStartTime(id);
  }
  
  private Store getStore(){
    return DefaultStoreFinder.get();
  }

}
