/*
 * Reports which time ranges of one band a retrieval store holds, by handing the band id and store
 * to DataAvailabilityHelper; the band and store are fixed by the constructor.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.apollo.core.store.DataAvailabilityHelper;
import ca.syberia.field.BandId;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

public class StoreBandInfo extends DataAvailabilityBandInfo {

    private RetrievalStore m_store;

    public StoreBandInfo(BandId band, RetrievalStore store) {
        setBand(band);
        setStore(store);
    }

    private RetrievalStore getStore() {
        return m_store;
    }

    private void setStore(RetrievalStore m_store) {
        this.m_store = m_store;
    }

    @Override
    public LongRangeList<TimeRange> getDataAvailability() throws StoreException, TooManyGapsInStoreException {
        // Store exceptions from the helper pass unchanged to the caller.
        return (LongRangeList) DataAvailabilityHelper.getDataAvailability(getBandId(), getStore());
    }

}
