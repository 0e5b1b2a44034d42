/*
 * Listens only for gap-created store notifications and, for a gap worth filling, sends an
 * immediate DataRequest for it through DataAcquisitionFinder. storeOpenedEvent must run first to
 * register the listener with the store; notifications then reach gapCreatedNotify, which checks
 * the band, the gap size and the band's gap-filling start time, in that order. Each outcome is
 * counted in ImmediateGapFillerStatistics. clearBandFromQueue drops a band's pending gap-created
 * notifications.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.BandId;
import ca.syberia.range.GapRange;
import ca.syberia.store.listener.GapCreatedNotification;
import ca.syberia.store.listener.StoreListener;
import ca.syberia.store.listener.StoreNotification;
import ca.syberia.util.Log;
import ca.syberia.util.Queue;
import ca.syberia.util.statistics.StatisticsHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImmediateGapFiller extends StoreListener {

    public static final int DEFAULT_QUEUE_SIZE = 50;

    private final ImmediateGapFillerStatistics m_statistics = new ImmediateGapFillerStatistics();

    public ImmediateGapFiller() {
        this(DEFAULT_QUEUE_SIZE);
    }

    public ImmediateGapFiller(int queueSize) {
        super("ImmediateGapFiller", queueSize);
    }

    public void storeOpenedEvent() {
        DefaultStoreFinder.get().registerStoreListener(this);
        if (Log.isDebug())
            Log.debug(this, 2, "ImmediateGapFiller registered with Store");
    }

    public void clearBandFromQueue(BandId bandId) {
        // Only pending gap-created notifications for this band are removed; other notification
        // kinds stay queued because BandSelector never selects them.
        removeFromQueueIf(new BandSelector(bandId));
    }

    protected boolean isNotificationNeeded(NotificationType notificationType) {
        return notificationType == NotificationType.GAP_CREATED;
    }

    /**
     * A band with no BandServer is counted as inactive, and a gap expecting no packets is counted
     * as zero-packet; neither one is requested.
     */
    protected void gapCreatedNotify(BandId band, GapRange gap) {
        // make sure that this band is being acquired
        final BandServer bandServer = DataAcquisitionFinder.get().getBandServer(band);
        if (bandServer == null) {
            Log.warning(this, 1, "\"Gap created\" notification received for inactive band "+band);
            m_statistics.inactiveBandGap();
        }
        else if (gap.getExpectedNumPackets() <= 0) {
            // Ignore gaps with zero expected packets (e.g. after a time-tear)
            if (Log.isDebug()) {
                Log.debug(this, 5, "Ignoring time tear or zero-packet gap for "+band+' '+gap);
            }
            m_statistics.zeroPacketGap();
        }
        else {
            if (Log.isDebug()) {
                Log.debug(this, 3, "gapCreatedNotify invoked for " + band + ' ' + gap);
            }

            final long gapFillingStartTime = StoreAcquisitionFinder.get().getBandAcquisitionMap()
                  .getGapFillingStartTimeTracker(band, true).getGapFillingStartTime();
            // Gaps that start before the band's gap-filling start time are counted separately and
            // never requested; a gap starting exactly at that time is requested.
            if (gap.getStartTime() >= gapFillingStartTime) {
                // no immediate request for internal bands
                if (!bandServer.isInternal()) {
                    // issue immediate gap request
                    final DataRequest request = new DataRequest(band, gap, true);
                    // A failing request is logged and counted as an error, and the gap is still
                    // counted by gap() below.
                    try {
                        DataAcquisitionFinder.get().requestPackets(request);
                    }
                    catch (Exception e) {
                        Log.error(this, 4, "Unable to issue immediate gap request", e);
                        m_statistics.error();
                    }
                }
                m_statistics.gap(gap);
            }
            else {
                m_statistics.preGapFillingStartTimGap();
            }
        }
    }

    // ----------------------------------------------------------------------------------//
    // Statistics/Support methods
    // ----------------------------------------------------------------------------------//

    int getQueueSize() {
        // Returns the superclass's getQsize value.
        return getQsize();
    }

    public Map<String, String> getGapStatistics() {
        // LinkedHashMap keeps insertion order, so the base statistics come first, followed by the
        // four counts added in ImmediateGapFillerStatistics.
        return m_statistics.addStatistics(new LinkedHashMap<String, String>());
    }

    // ----------------------------------------------------------------------------------//
    // BandSelector
    // ----------------------------------------------------------------------------------//

    private static class BandSelector implements Queue.ItemFilter<StoreNotification> {
        final BandId m_bandId;

        BandSelector(BandId bandId) {
            m_bandId = bandId;
        }

        @Override
        public boolean selectItem(StoreNotification notification) {
            // Any notification other than GapCreatedNotification is never selected.
            if (notification instanceof GapCreatedNotification)
                return m_bandId.equals(((GapCreatedNotification)notification).getBandId());

            return false;
        }
    }

    // ----------------------------------------------------------------------------------//
    // ImmediateGapFillerStatistics
    // ----------------------------------------------------------------------------------//

    static class ImmediateGapFillerStatistics extends GapFiller.GapStatistics {
        /**
         * Counters for gaps that were rejected or whose request failed; each one is incremented by
         * a single method and reported by addStatistics as a whole number.
         */
        private long m_inactiveBandGaps;
        private long m_zeroPacketGaps;
        private long m_preGapFillingStartTimeGaps;
        private long m_errors;

        @Override
        public Map<String, String> addStatistics(Map<String,String> stats) {
            // Base-class entries are written first so that they precede these in the ordered map.
            super.addStatistics(stats);
            stats.put("Num for inactive bands", StatisticsHelper.NO_DECIMALS.format(m_inactiveBandGaps));
            stats.put("Num with zero packets (time-tear)", StatisticsHelper.NO_DECIMALS.format(m_zeroPacketGaps));
            stats.put("Num before gap filling start time", StatisticsHelper.NO_DECIMALS.format(m_preGapFillingStartTimeGaps));
            stats.put("Errors", StatisticsHelper.NO_DECIMALS.format(m_errors));
            return stats;
        }

        public void inactiveBandGap() {
            m_inactiveBandGaps++;
        }

        public void error() {
            m_errors++;
        }

        public void preGapFillingStartTimGap() {
            m_preGapFillingStartTimeGaps++;
        }

        public void zeroPacketGap() {
            m_zeroPacketGaps++;
        }
    }
}
