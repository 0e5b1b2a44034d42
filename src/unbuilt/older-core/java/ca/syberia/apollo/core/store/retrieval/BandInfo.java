/*
 * Ties a band id to a retrieval store and answers questions about that band's stored data:
 * available times, packet ranges, overall time range and map region, each read from the store by
 * band id. When no store is set, the registry's active retrieval store is looked up on every call,
 * so setStore(null) returns to that default.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.geographic.MapRegion;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.DateFormats;

import java.util.List;

public class BandInfo {

  private RetrievalStore m_store;
  private BandId m_bandId = null;

  public BandInfo(RetrievalStore store, String bandName) {
    this(store, new BandId(bandName));
  }

  public BandInfo(RetrievalStore store, BandId band) {
    m_store = store;
    m_bandId = band;
  }

  /**
   * Resolved on every call rather than cached, so later queries see a change of active store.
   */
  private RetrievalStore getStore() {
    if (m_store == null)
      return StoreRegistryFinder.get().getActiveRetrievalStore();
    else
      return m_store;

  }

  public void setStore(RetrievalStore store) {
    m_store = store;
  }

  public BandId getBandId() {
    return m_bandId;
  }

  /**
   * Formats the start of the overall time range as ISO 8601 with milliseconds.
   */
  public String getFormattedStart() {
    long start = getOverallTime().getStartMillis();
    return DateFormats.getISO8601WithMillis().format(start);
  }

  public String getFormattedEnd() {
    long start = getOverallTime().getEndMillis();
    return DateFormats.getISO8601WithMillis().format(start);
  }

  public LongRangeList getTimes() {
    return getStore().getAvailableTimesClone(getBandId());
  }

  public List getPacketRanges() {
    return getStore().getAvailableRangesClone(getBandId());
  }

  public TimeRange getOverallTime() {
    return getStore().getOverallAvailableTime(getBandId());
  }
  
  public MapRegion getMapRegion(){
	  return getStore().getAvailableMapRegion(getBandId());
  }

  public void setBandId(BandId id) {
    m_bandId = id;
  }
  
  /**
   * Returns "No BandId" instead of calling toString on a null band.
   */
  public String getBandIdString() {
	if (getBandId() != null)
      return getBandId().toString();
    else
      return "No BandId";
  }
}
