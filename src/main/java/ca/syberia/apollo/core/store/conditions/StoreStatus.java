package ca.syberia.apollo.core.store.conditions;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

/**
 * The recording status of the store, summed up from the store conditions as one of the store
 * status tokens.
 */
public class StoreStatus {

    private StoreStatus() {
        // only static methods
    }

    //---------- static methods ----------
    /**
     * Order decides precedence. A read-only store reports READ_ONLY even when it is ready.
     * REINDEXING is reported only when the store is not ready. Any other state of an existing
     * store is NOT_READY.
     *
     * @return the store status token
     */
    static public NmxField getStoreStatus() {
        if (StoreExists.not()) {
            return PredefinedTokens.NMX_STORE_STATUS_NO_STORE;
        }
        if (StoreReadOnly.is()) {
            return PredefinedTokens.NMX_STORE_STATUS_READ_ONLY;
        }
        if (StoreReady.is()) {
            return PredefinedTokens.NMX_STORE_STATUS_RECORDING;
        }
        if (StoreReindexing.is()) {
            return PredefinedTokens.NMX_STORE_STATUS_REINDEXING;
        }
        return PredefinedTokens.NMX_STORE_STATUS_NOT_READY;
    }
}
