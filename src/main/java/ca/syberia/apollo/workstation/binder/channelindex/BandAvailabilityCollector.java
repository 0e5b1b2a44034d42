/*
 * Gathers the times one band is available within a fixed range of interest, one retrieval store
 * per evaluate call. Each store's result is added to a single shared list, and each StoreException
 * is kept in a list instead of propagating. Once every store has been passed in, callers read the
 * combined availability and the failures through the getters.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.field.BandId;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.workstation.functor.FunctionT1TResult;

import java.util.ArrayList;
import java.util.List;

public class BandAvailabilityCollector implements FunctionT1TResult<RetrievalStore, Boolean>
{

    private final BandId m_bandId;
    private final TimeRange m_rangeOfInterest;
    private final TimeRangeList m_availabilityList = new TimeRangeList();
    private final List<Exception> m_exceptions = new ArrayList<Exception>();

    public BandAvailabilityCollector(final BandId bandId, final TimeRange rangeOfInterest)
    {
        m_bandId = bandId;
        m_rangeOfInterest = rangeOfInterest;
    }

    @Override
    public Boolean evaluate(final RetrievalStore retrievalStore) throws Exception, InterruptedException
    {
        try
        {
            m_availabilityList.addAll(retrievalStore.getAvailableTimes(m_bandId, m_rangeOfInterest));
        }
        catch (StoreException e)
        {
            // A failing store is logged and its exception recorded, and TRUE is returned either
            // way, so a failure shows only through getExceptions.
            Log.warning(this, 2,
                        "could not get availability for" + m_bandId.toString() + " from " + retrievalStore.getId());
            m_exceptions.add(e);
        }
        return Boolean.TRUE;
    }


    public List<Exception> getExceptions()
    {
        return m_exceptions;
    }


    public TimeRangeList getAvailabilityList()
    {
        return m_availabilityList;
    }

}
