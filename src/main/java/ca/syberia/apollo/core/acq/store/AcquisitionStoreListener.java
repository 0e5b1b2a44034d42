/*
 * Runs a store listener thread as a critical service so that acquisition bookkeeping follows
 * changes in the store. Starting registers the thread with the default store, stopping removes it,
 * and store open and close events simply call start and stop. The thread handles only two notices.
 * A deleted data source removes each of its bands from the band acquisition map. A truncated band
 * raises that band's minimum gap-filling start time to the store's oldest live packet time.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.store.Store;
import ca.syberia.store.listener.StoreListener;
import ca.syberia.util.criticalservice.AbstractCriticalService;

public class AcquisitionStoreListener
    extends AbstractCriticalService
{

    static final String NAME = "AcqStoreListener";

    private final AcquisitionStoreListenerThread m_listener;

    public AcquisitionStoreListener()
    {
        m_listener = new AcquisitionStoreListenerThread();
    }

    public AcquisitionStoreListener(int queueLength)
    {
        m_listener = new AcquisitionStoreListenerThread(queueLength);
    }

    @Override
    public String getServiceName()
    {
        return NAME;
    }

    @Override
    public void init()
    {}

    @Override
    protected String whyNotRunningOk()
    {
        return m_listener.whyNotIsRunningOk();
    }

    @Override
    protected boolean isRunningOk()
    {
        // Before the listener thread has started, the service reports healthy, so health is only
        // judged once a store has been opened.
        if ( m_listener.isStarted() )
        {
            return m_listener.isRunningOk();
        } else
        {
            return true;
        }
    }

    @Override
    protected void doStart()
    {
        DefaultStoreFinder.get().registerStoreListener(m_listener);
    }

    @Override
    protected void doStop()
    {
        DefaultStoreFinder.get().removeStoreListener(m_listener);

    }

    public void storeOpenedEvent()
    {
        start();
    }

    public void storeClosedEvent()
    {
        stop();
    }

    public final boolean waitForDone(long milliseconds)
        throws InterruptedException
    {
        return m_listener.waitForDone(milliseconds);
    }

    /**
     * Runs the inner thread's truncation handling directly on the calling thread, with the same
     * effect as a store notice for that band.
     */
    protected void packetsDeletedFromBandNotify(BandId bandId)
    {
        m_listener.packetsDeletedFromBandNotify(bandId);
    }

    private static class AcquisitionStoreListenerThread
        extends StoreListener
    {

        AcquisitionStoreListenerThread()
        {
            super(NAME);
        }

        public AcquisitionStoreListenerThread(int queueLength)
        {
            super(NAME, queueLength);
        }

        @Override
        protected boolean isNotificationNeeded(NotificationType notificationType)
        {
            // Limits the thread's interest to band truncation and data source deletion.
            return notificationType == NotificationType.PACKETS_DELETED_FROM_BAND
                || notificationType == NotificationType.DATA_SOURCE_DELETED;

        }

        @Override
        protected void deletedDataSourceNotify(InstrumentId dataSource)
        {
            BandAcquisitionMap bandMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();

            // Walks the bands returned for a null argument and removes each one whose data source
            // equals the deleted source.
            for (BandId bandId : bandMap.getBands(null))
            {
                if (bandId.getDataSource().equals(dataSource))
                {
                    bandMap.removeBand(bandId);
                }
            }
        }

        @Override
        protected void packetsDeletedFromBandNotify(BandId bandId)
        {
            Store store = DefaultStoreFinder.get();
            // Truncation notices that arrive before the store is ready are dropped rather than
            // queued, so no tracker is updated for them.
            if (!store.isReady())
            {
                // If the store is not ready, then we cannot do anything yet...
                return;
            }

            long oldestLivePacketTime = store.getOldestLivePacketTime(bandId);
            // A zero oldest live time leaves the tracker untouched. Any other value, such as 5000,
            // becomes the band's minimum gap-filling start time, creating the tracker if needed
            // when the true argument asks for that.
            if (oldestLivePacketTime != 0)
            {
                // If our live band has been truncated, then our start
                // time mark must be updated.
                BandAcquisitionMap bandMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();
                bandMap.getGapFillingStartTimeTracker(bandId, true).setMinimumGapFillingStartTime(oldestLivePacketTime);
            }

        }
    }

}
