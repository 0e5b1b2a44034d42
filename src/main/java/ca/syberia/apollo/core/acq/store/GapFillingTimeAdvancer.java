/*
 * Keeps each band's gap-filling start-time minimum in step with the oldest data the store still
 * holds: once the store opens, the listener registers itself, and each packet deletion in a band
 * then pushes that band's oldest available time into its tracker.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.BandId;
import ca.syberia.store.Store;
import ca.syberia.store.listener.StoreListener;

/**
 * Advances the Gap-filling start times at the minimum of the oldest time
 * available in each band.
 */

public class GapFillingTimeAdvancer extends StoreListener
{
    public GapFillingTimeAdvancer(String name)
    {
        super(name);
    }

    public GapFillingTimeAdvancer( String name, int queueLength ) 
    {
        super(name, queueLength);
    }


    public void storeOpenedEvent ()
    {
        // Registration waits for the store-opened event, so deletion notifications only begin
        // after this call.
        DefaultStoreFinder.get().registerObjectListener(this);
    }


    protected void packetsDeletedFromBandNotify(BandId bandId)
    {
        Store store = DefaultStoreFinder.get();
        long oldestTimeInBand = store.getOverallAvailableTime(bandId).getStart();
        
        // A start of zero is skipped, leaving the tracker's minimum unchanged.
        if (oldestTimeInBand !=0)
        { 
            BandAcquisitionMap bandMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();
            // The band's current oldest start becomes the tracker's minimum gap-filling start
            // time.
            bandMap.getGapFillingStartTimeTracker(bandId, true).setMinimumGapFillingStartTime(oldestTimeInBand);
        }
        
        
    }


}
