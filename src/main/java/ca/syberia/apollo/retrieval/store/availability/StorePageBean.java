/*
 * Request bean that lists band ids from the current file store and lets a page flush or close that
 * store. The setters append band ids, instrument ids and patterns to lists that stay null until
 * first used, and getBandIds reads them to choose which store lookups to run. The flush and close
 * setters act on the store as soon as they are called.
 */
package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.store.FileStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorePageBean 
{
  private List<BandId>         m_bandIds;
  private List<InstrumentId>   m_instrumentIds;
  private List<String>         m_patterns;
  private boolean              m_flush;
  private boolean              m_close;
  private int                  m_flushed;
  
  /**
   * The store is looked up again on every call, and the cast throws ClassCastException if the
   * found store is not a FileStore.
   */
  public FileStore getStore() {
    return (FileStore) DefaultStoreFinder.get();
  }
  
  public List<BandId> getBandIds() {
    if (getStore() == null) {
      return Collections.emptyList();
    }
    
    List<BandId> bandIds = new ArrayList<BandId>();
    // The list starts from every stored band only when explicit band ids are given or no filter is
    // set at all; with only patterns or instrument ids it starts empty and holds only lookup
    // results.
    if (m_bandIds != null || (m_patterns == null && m_instrumentIds == null)) {
      bandIds.addAll(getStore().getBandIds());
    }
    
    if (m_bandIds != null) {
      bandIds.retainAll(m_bandIds);
    }
    
    if (m_patterns != null) {
      if (m_instrumentIds == null) {
        for (String pattern : m_patterns) {
          bandIds.addAll(getStore().getBandIds('*' + pattern + '*'));
        }
      }
      else {
        for (InstrumentId id : m_instrumentIds) {
          for (String pattern : m_patterns) {
            bandIds.addAll(getStore().getBandIds(id.toString() + pattern + '*'));
          }
        }
      }
    }
    else if (m_instrumentIds != null) {
      for (InstrumentId id : m_instrumentIds) {
        bandIds.addAll(getStore().getBandIds(id.toString()));
      }
    }

    Collections.sort(bandIds);
    
    return bandIds;
  }
  /**
   * expects a comma delimited string of BandIds
   * @param bandIds
   */
  public void setBandIds(String bandIds) {
    // Each comma-separated piece is passed unchanged, spaces included, and adds to ids from
    // earlier calls instead of replacing them.
    for (String band : bandIds.split(",")) {
      addBandId(BandId.get(band));
    }
  }
  
  public void setBandId(String bandId) {
    addBandId(BandId.get(bandId));
  }
  
  private void addBandId(BandId band) {
    if (m_bandIds == null) {
      m_bandIds = new ArrayList<BandId>();
    }
    m_bandIds.add(band);
  }
  
  public void setInstrumentId(String id) {
    addInstrumentId(InstrumentIdFactory.load(id));
  }
  
  public void setInstrumentIds(String ids) {
    for (String id : ids.split(",")) {
      addInstrumentId(InstrumentIdFactory.load(id));
    }
  }
  
  private void addInstrumentId(InstrumentId id) {
    if (m_instrumentIds == null) {
      m_instrumentIds = new ArrayList<InstrumentId>();
    }
    m_instrumentIds.add(id);
  }
  
  public void setPattern(String pattern) {
    addPattern(pattern);
  }
  
  public void setPatterns(String patterns) {
    for (String pattern : patterns.split(",")) {
      addPattern(pattern);
    }
  }
  
  private void addPattern(String id) {
    if (m_patterns == null) {
      m_patterns = new ArrayList<String>();
    }
    m_patterns.add(id);
  }

  /**
   * Close Retrieval Store
   * 
   * @param close
   */
  public void setClose(boolean close) {
    // The store is closed on every call whatever the argument; the flag is only kept for isClose.
    m_close = close;
    Log.info(this, 89, "Closing Store by user request");
    getStore().close();
  }

  public boolean isClose() {
    return m_close;
  }

  /**
   * Flush Retrieval Store
   * 
   * @param flush
   * @throws StoreException 
   * @throws IOException 
   */
  public void setFlush(boolean flush) throws StoreException, IOException {
    m_flush = flush;
    Log.info(
        this,
        88,
        "Flusing Store by user request");
    m_flushed = getStore().flush();
  }
  
  public int getFlushed() {
    return m_flushed;
  }

  public boolean isFlush() {
    return m_flush;
  }

}
