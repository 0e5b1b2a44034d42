/*
 * Gives a page a read-only view of one band's availability in a retrieval store. Every getter asks
 * the store afresh for times, packet ranges, overall span or map region. When no store was given,
 * the registry's default store is used at each call.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.geographic.MapRegion;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.DateFormats;

import java.util.List;

public class BandInfo 
{ 
  private RetrievalStore m_store;
  private BandId m_bandId = null;
  
  public BandInfo(RetrievalStore store, String bandName) {
    this(store, BandId.get(bandName));
  }
  
  public BandInfo(RetrievalStore store, BandId band) {
    m_store = store;
    m_bandId = band;
  }

  private RetrievalStore getStore() {
    if (m_store == null) {
      // A null store falls back to the default store on every call, so a later change of default
      // is picked up.
      return StoreRegistryFinder.get().getDefaultStore();
    }
    return m_store;
  }
  public void setStore(RetrievalStore store) {
    m_store = store;
  }
  
  public BandId getBandId() {
    return m_bandId;
  }
  
  public String getFormattedStart() {
    // The overall span is fetched on each call, and its milliseconds are formatted as ISO 8601
    // with milliseconds.
    long start = getOverallTime().getStartMillis();
    return DateFormats.getISO8601WithMillis().format(start); 
  }
  
  public String getFormattedEnd() {
    long start = getOverallTime().getEndMillis();
    return DateFormats.getISO8601WithMillis().format(start); 
  }
  
  public LongRangeList<TimeRange> getTimes() throws StoreException, TooManyGapsInStoreException {
    // The raw cast changes only the declared element type; the store returns a clone, so the
    // caller may change it.
    return (LongRangeList) getStore().getAvailableTimesClone(getBandId());
  }

  public List<PacketRange> getPacketRanges() throws StoreException, TooManyGapsInStoreException {
    return getStore().getAvailableRangesClone(getBandId());
  }

  public TimeRange getOverallTime() {
    return getStore().getOverallAvailableTime(getBandId());
  }

  public MapRegion getMapRegion() {
    return getStore().getAvailableMapRegion(getBandId());
  }

  public void setBandId(BandId id) {
    m_bandId = id;
  }
  
  public String getBandIdString() {
    // A null band id is shown as "No BandId" instead of failing.
    return (getBandId() != null) 
      ? getBandId().toString() 
      : "No BandId";
  }
  
}
