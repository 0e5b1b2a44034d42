package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.store.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides a list of time-series {@link BandId}s to archive from the Store so any bands that are before the given
 * timestamp are not returned
 */
public class StoreBasedArchiveBandProvider implements ArchiveBandProvider {
    @Override
    public List<BandId> getTimeSeriesBandsToArchive(long startTimeNanos) {
        List<BandId> bands = new ArrayList<BandId>();
        for (BandId bandId : getStore().getTimeSeriesBandIds()) {
            if (includeBand(startTimeNanos, bandId)) {
                bands.add(bandId);
            }
        }
        // Sorted so callers get bands in BandId's natural order rather than the store's iteration
        // order.
        Collections.sort(bands);
        return bands;
    }

    /**
     * Looked up again on every call, including once per band through includeBand; nothing is
     * cached.
     */
    protected Store getStore() {
        return StoreRegistryFinder.get().getDefaultStore();
    }

    /**
     * Decides if data from a band should be included in the archive.<br/>
     * Default implementation includes the band only if the store has data for it after the start time
     * 
     * @param startTimeNanos Start time of the archive
     * @param bandId Band to check if should include in archive
     * @return Should include the band in the archive
     */
    protected boolean includeBand(long startTimeNanos, BandId bandId) {
        // Subclasses may override this to widen or narrow the selection.
        return AbstractArchiver.storeHasDataAfterTime(getStore(), bandId, startTimeNanos);
    }
}
