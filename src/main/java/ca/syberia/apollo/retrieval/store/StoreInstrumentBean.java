/*
 * Holds the instrument selection for a store view, along with the sorted list of data sources that
 * the default retrieval store reports. A null current instrument means that all instruments are
 * selected. Changes made through setCurrentInstrumentString notify Observable observers with the
 * new selection. For two specific models, the constructor preselects the instrument whose time
 * series data ends latest.
 */
package ca.syberia.apollo.retrieval.store;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.StoreUtil;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.StringHelper;
import ca.syberia.util.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

public class StoreInstrumentBean extends Observable
{
    public static final String PARAM_SHOW_MENU = "showStoreInstrumentMenu";
    public static final String PARAM_ALLOW_ALL = "allowAllStoreInstrument";
    public static final String VALUE_ALL = "ALLSTOREINSTRUMENTS";

    private InstrumentId m_currentInstrument;
    private final List<InstrumentId> m_instruments = new ArrayList<InstrumentId>();

    public StoreInstrumentBean()
            throws StoreException, TooManyGapsInStoreException
    {
        // For models 11 and 27, start with the instrument that has the most recent time series data.
        // Otherwise, keep null so the store is queried across all instruments.
        int model = MyInstrumentId.get().getModel();
        if (model == 11 || model == 27)
        {
            m_currentInstrument = getInstrumentWithMostRecentTime(model);
        }
        else
        {
            m_currentInstrument = null;
        }

        // The list is filled after the initial selection, so the constructor's store scan and this
        // query reach the default store separately.
        refreshInstrumentList();
    }


    public List<InstrumentId> getInstruments()
    {
        // Returns the live backing list. Callers see the effect of later refreshes, and changes
        // they make alter this bean's state.
        return m_instruments;
    }


    public InstrumentId getCurrentInstrument()
    {
        return m_currentInstrument;
    }


    public String getCurrentInstrumentString()
    {
        return m_currentInstrument == null ? null : m_currentInstrument.toString();
    }


    public void setCurrentInstrumentString(String instrument)
    {
        // A blank string or VALUE_ALL clears the selection, which means all instruments.
        if (StringHelper.isBlank(instrument) || instrument.equals(VALUE_ALL))
        {
            m_currentInstrument = null;
        }
        else
        {
            // Surrounding whitespace is removed and inner spaces become underscores, so " AB 12 "
            // loads as "AB_12".
            m_currentInstrument = InstrumentIdFactory.load(instrument.trim().replaceAll(" ", "_"));
        }
        setChanged();
        // The new selection is passed as the notification argument, so observers may receive null.
        notifyObservers(m_currentInstrument);
    }


    public void refreshInstrumentList()
    {
        // The list is cleared first, so an empty or null data source collection leaves it empty
        // rather than stale.
        m_instruments.clear();
        final RetrievalStore store = StoreRegistryFinder.get().getDefaultStore();
        Collection<InstrumentId> dataSources = store.getDataSources();
        if (dataSources != null && dataSources.size() > 0)
        {
            m_instruments.addAll(dataSources);
            Collections.sort(m_instruments);
        }
    }


    /** Searches the store's time series bands for the most recent data.
     * @return InstrumentId with the most recent data, or null if none is found. */
    private static InstrumentId getInstrumentWithMostRecentTime(final int model)
            throws StoreException, TooManyGapsInStoreException
    {
        final RetrievalStore store = StoreRegistryFinder.get().getDefaultStore();

        // Starts at 0, so any range ending after time 0 in milliseconds becomes the first
        // candidate.
        long latestTime = 0;
        BandId latestBandId = null;

        Collection<BandId> bands = StoreUtil.getTimeSeriesBands(NmxInstrumentId.getModelString(model), store);
        for (BandId bandId : bands)
        {
            // Each query starts at the best end time found so far, narrowing the search for later
            // bands.
            Collection<PacketRange> ranges = store.getAvailableRanges(bandId,
                    new InclusiveExclusiveTimeRange(latestTime, Long.MAX_VALUE));
            if (ranges != null && !ranges.isEmpty())
            {
                for (PacketRange range : ranges)
                {
                    // Range end times are in nanoseconds.
                    final long endTimeMillis = Time.nanosToMillis(range.getEndTime());
                    // The comparison is strict, so on a tie the band found first is kept.
                    if (latestTime < endTimeMillis)
                    {
                        // Found newer data
                        latestTime = endTimeMillis;
                        latestBandId = bandId;
                    }
                }
            }
        }

        if (latestBandId == null || latestBandId.getDataSource() == null)
        {
            return null;
        }
        return latestBandId.getDataSource();
    }

}
