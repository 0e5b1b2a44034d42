package ca.syberia.apollo.core.store;

import ca.syberia.field.InstrumentId;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.NoStoreException;

import java.util.Set;

// TODO rename this to "RetrievalStoreInstrumentList"

public class StoreInstrumentList
{
    public StoreInstrumentList()
    {
        // TODO: Refactor this to be "new StoreInstrumentList(RetreivalStore)"
    }

    /**
     * A null store throws NoStoreException instead of giving an empty set.
     */
    public Set<InstrumentId> getInstrumentList(final RetrievalStore store)
    {
        if (store == null)
        {
            // TODO: update the exception -- it's not in a catch block, and the
            // message is not approriate.
            throw new NoStoreException();
        }

        // Returns the store's own set of data sources.
        return store.getDataSources();
    }
}
