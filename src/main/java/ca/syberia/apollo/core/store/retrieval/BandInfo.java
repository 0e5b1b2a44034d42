/*
 * Answers availability questions for one band (time ranges, packet ranges, overall span and map
 * region) by forwarding each call to a retrieval store with the current band id. The store is
 * resolved on every call by getStore, so a null store follows whatever store is active at that
 * moment.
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

/**
 provide access to the availability attributes of a band
 in a retrieval store. If no store is set, the active retrieval
 store is used.
 **/

public class BandInfo
{


    private RetrievalStore m_store;

    private BandId m_bandId = null;


    public BandInfo( RetrievalStore store, String bandName )
    {
        this( store, BandId.get( bandName ) );
    }

    public BandInfo( RetrievalStore store, BandId band )
    {
        m_store = store;
        m_bandId = band;
    }


    private RetrievalStore getStore()
    {
        // The fallback is looked up on each call and never stored, so setStore(null) returns to
        // following the active store.
        if (m_store == null)
        {
            return StoreRegistryFinder.get().getActiveRetrievalStore();

        }

        return m_store;
    }

    public void setStore( RetrievalStore store )
    {
        m_store = store;
    }


    public BandId getBandId()
    {
        return m_bandId;
    }

    public String getFormattedStart()
    {
        // Both formatted bounds come from getOverallTime and are formatted as ISO 8601 with
        // milliseconds from epoch milliseconds.
        long start = getOverallTime().getStartMillis();
        return DateFormats.getISO8601WithMillis().format( start );
    }

    public String getFormattedEnd()
    {
        long start = getOverallTime().getEndMillis();
        return DateFormats.getISO8601WithMillis().format( start );
    }

    public LongRangeList getTimes()
    {
        return getStore().getAvailableTimesClone( getBandId() );
    }

    public List getPacketRanges()
    {
        return getStore().getAvailableRangesClone( getBandId() );
    }


    public TimeRange getOverallTime()
    {
        return getStore().getOverallAvailableTime( getBandId() );
    }

    public MapRegion getMapRegion()
    {
        return getStore().getAvailableMapRegion( getBandId() );
    }

    public void setBandId( BandId id )
    {
        m_bandId = id;
    }


    public String getBandIdString()
    {
        // Returns a fixed text instead of failing when no band has been set.
        if (getBandId() != null)
        {
            return getBandId().toString();
        }
        else
        {
            return "No BandId";
        }
    }

}
