/*
 * Builds a JSON array of a store's instruments for a selection list. The instrument with the most
 * recent time comes first, and the rest follow in sorted order. An "All Instruments" entry with
 * value "all" ends the list, but only when other instruments remain. The sorted list left after
 * the call is kept in a field and returned by getSortedInstruments.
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
 * This bean gives you a set of the instruments
 * to display and choose from 
 * based off the store passed in.
 * 
 * 
 */

public class StoreInstrumentListBean {

    private ArrayList m_sortedInstruments = new ArrayList();

    public String getJSONInstrumentList(RetrievalStore store) { 
        if (store == null) throw new NoStoreException();

        Collection dataSources = store.getDataSources();

        // When the store has no data sources, the field keeps the list from the previous call.
        if ((dataSources == null) || (dataSources.size() == 0)) {
            return null;
        } else {
            // Sorting works on a copy, so the store's own collection keeps its order;
            // Collections.sort needs elements that can be compared with each other.
            m_sortedInstruments = new ArrayList(dataSources);
            Collections.sort(m_sortedInstruments);
            
            JsonArray instrArray = new JsonArray();
            JsonObject instrIdObj = new JsonObject();
            
            //First entry in the array has to be a json object with the most recent instrument
            String instrId = AvailabilityBean.getInstrumentIdWithMostRecentTime(InstrumentId.getModelString(
                11), store);
            if (Log.isDebug()) {
                Log.debug(this, 1, "Found " + dataSources.size() + " data sources.  Most recent: " +
                    instrId);
            }
            // Returning null here leaves m_sortedInstruments holding the full sorted list.
            if (instrId == null) {
                return null;
            } else {
                instrIdObj.put("text", instrId);
                instrIdObj.put("value", null);
                instrArray.put(instrIdObj);
                
                //Remove It from the collection.
                m_sortedInstruments.remove(InstrumentId.get(instrId));
            }
            
            if (m_sortedInstruments == null || m_sortedInstruments.size() == 0) {
               // With a single data source, the result holds only the most recent entry and no All
               // Instruments entry.
               return instrArray.toString();
            }
            
            Iterator iter = m_sortedInstruments.iterator();
            while (iter.hasNext()) {
                instrIdObj = new JsonObject();
                instrId = ((InstrumentId)iter.next()).getString();
                instrIdObj.put("text", instrId);
                instrIdObj.put("value", null);
                instrArray.put(instrIdObj);
            }
            
            instrIdObj = new JsonObject();
            instrIdObj.put("text", "All Instruments");
            instrIdObj.put("value", "all");
            
            instrArray.put(instrIdObj);
            
            return instrArray.toString();
        }
    }

    public ArrayList getSortedInstruments() {
        return m_sortedInstruments;
    }
}
