/*
 * Turns the store's data sources into a JSON array of text/value objects for a selection list. The
 * first entry is the instrument reported with the most recent time, followed by the remaining
 * instruments in sorted order and a final entry whose value is "all". The sorted list, minus the
 * leading instrument, is kept in a field so getSortedInstruments can return it after the JSON is
 * built.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.apollo.core.store.availability.AvailabilityBean;
import ca.syberia.field.InstrumentId;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.util.Log;
import ca.syberia.web.json.JsonArray;
import ca.syberia.web.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Builds the JSON list of instruments in the store, with the most recent
 *  instrument first and an "All Instruments" entry last.
 */

public class StoreInstrumentListBean
{
  
  /**
   * Empty until getJSONInstrumentList gets past its empty-source check; afterwards it holds the
   * sorted ids from the last call.
   */
  private ArrayList m_sortedInstruments = new ArrayList();

  public StoreInstrumentListBean()
  {
    super();
  }
  
  public String getJSONInstrumentList( RetrievalStore store )
  {
    if( store == null )
      throw new NoStoreException();
    
    Collection instrumentIds = store.getDataSources();
    // A missing or empty source collection gives null rather than an empty array.
    if( instrumentIds == null || instrumentIds.size() == 0)
      return null;
    

    m_sortedInstruments = new ArrayList( instrumentIds );
    Collections.sort( m_sortedInstruments );
    
    JsonArray instrArray = new JsonArray();
    JsonObject instrIdObj = new JsonObject();
    // If no instrument is found here, null is returned below even though the store has sources.
    String instrId = AvailabilityBean.getInstrumentIdWithMostRecentTime( InstrumentId.getModelString( 11 ), store );
    
    if( Log.isDebug() )
      Log.debug( this, 1, "Found " + instrumentIds.size() + " data sources.  Most recent: " + instrId );
  
    if( instrId == null )
      return null;
    
    instrIdObj.put( "text", instrId );
    instrIdObj.put( "value", null);
    instrArray.put( instrIdObj );
    
    // Removal relies on InstrumentId equality with a freshly built id, so the leading instrument
    // is not listed twice.
    m_sortedInstruments.remove( new InstrumentId( instrId ) );
      
    // The "all" entry is added only when another instrument remains; a store with one source
    // yields a one-element array.
    if( m_sortedInstruments != null && m_sortedInstruments.size() != 0)
    {
      Iterator iter = m_sortedInstruments.iterator();
      while( iter.hasNext() )
      {
        instrIdObj = new JsonObject();
        instrId = ((InstrumentId)iter.next()).getString();

        instrIdObj.put( "text", instrId );
        instrIdObj.put( "value", null);
        instrArray.put( instrIdObj );
      }
      
      instrIdObj = new JsonObject();
      instrIdObj.put( "text", "All Instruments");
      instrIdObj.put( "value", "all");
      instrArray.put( instrIdObj );
    }
    
    return instrArray.toString();
  }
  

  
  
  public ArrayList getSortedInstruments()
  {
    return m_sortedInstruments;
  }
}
