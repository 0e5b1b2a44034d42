/*
 * Task that reindexes one band of a store through its manager and reports progress on the task's
 * monitor; it uses no time range or band collection.
 */
package ca.syberia.store;

import ca.syberia.np.tokens.BandId;

/**
 * Re-indexes the store data.
 */

class StoreReindexer extends StoreTask
{
    private BandId m_band;

    //--------------------------------------------------------------------
    public StoreReindexer(NPStore store, BandId band)
    {
        super("Reindexer", store, null, null);
        m_band = band;
    }

    //--------------------------------------------------------------------
    public void doTask()
    {
        getStore().getManager().reindex(getMonitor(), m_band);
    }
}
