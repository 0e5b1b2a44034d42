/*
 * Finds missing packet ranges in the default Store and queues them as GapRequests, which the
 * GapRequestQueue's fillAllGaps then acts on. There are two ways in. fillGapsFor stops the
 * background thread and runs one time-bounded pass on the caller's thread. processGapRequests
 * lazily starts a single ProcessGaps thread, or wakes it, to run passes with per-band limits. Each
 * pass clears the queue, then adds metadata gaps, then per-band Store gaps, then gaps from the
 * packet-stream finder, then retries the queue up to two more times. Passes are serialized by
 * locking the gap queue. Bands whose data source has not received a packet within an hour are
 * skipped.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.LastReceivedPacketMonitor;
import ca.syberia.apollo.core.acq.filter.AddressableNpPacketFilter;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.BandId;
import ca.syberia.range.GapRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.store.Store;
import ca.syberia.store.exception.ClosedStoreException;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;
import ca.syberia.util.logging.LogMessageThrottle;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.util.statistics.ActionStatistics;
import ca.syberia.util.statistics.StatisticsHelper;
import ca.syberia.util.statistics.TimeStatistics;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds gaps in the Store and queues gap requests to fill them from the band servers.
 *
 * Also retries gaps that had transient problems.
 */
public class GapFiller implements GapProcessor
{
    /**
     * The retry loop starts at 1, so after the fills done while finding gaps the queue is retried
     * at most twice.
     */
    private static final int TIMES_THROUGH_GAP_QUEUE = 3;

    private static final int MIN_SLEEP_MILLIS_IN_GAP_FINDING_THROTTLE = 2 * 1000;  // sleep duration must exceed this length to be done at all

    static final int APPROX_MAX_GAPS_IN_QUEUE = 500;

    /**
     * max(10, 500 / 100 = 5) = 10 old gaps per band; with 10 new gaps this makes about 20 per
     * band.
     */
    static final int NUM_OLD_GAPS_PER_BAND_IN_QUEUE = Math.max(10, (APPROX_MAX_GAPS_IN_QUEUE / 100));
    static final int NUM_NEW_GAPS_PER_BAND_IN_QUEUE = 10;
    static final int APPROX_MAX_GAPS_PER_BAND_IN_QUEUE = NUM_OLD_GAPS_PER_BAND_IN_QUEUE + NUM_NEW_GAPS_PER_BAND_IN_QUEUE;

    /**
     * One hour; data sources quieter than this are treated as unable to fill gaps.
     */
    private static final long LAST_RECEIVED_PACKET_THRESHOLD_MILLIS = 3600000L;

    private static final long MINUTES_PER_YEAR = 525600;

    /**
     * 525,600 * 2 = 1,051,200 minutes, converted to nanoseconds.
     */
    static final long MAX_AGE_IN_NANOS_OF_RECENT_GAP = Time.minutesToNanos(MINUTES_PER_YEAR * 2);

    /**
     * Used when limitNumberOfGapsPerBand is true, which is how the background thread calls
     * checkForGaps.
     */
    private static final PacketRangeList.GapListParameters LIMITED_NUMBER_OF_GAPS =
            new PacketRangeList.GapListParameters(NUM_OLD_GAPS_PER_BAND_IN_QUEUE,
                    NUM_NEW_GAPS_PER_BAND_IN_QUEUE, MAX_AGE_IN_NANOS_OF_RECENT_GAP, true, true);

    // limit the number of gaps we get from the Store so we don't exceed the gap processing queue capacity
    static final PacketRangeList.GapListParameters NEARLY_UNLIMITED_NUMBER_OF_GAPS =
            new PacketRangeList.GapListParameters(APPROX_MAX_GAPS_IN_QUEUE, 0,
                    MAX_AGE_IN_NANOS_OF_RECENT_GAP, true, true);

    private final GapRequestQueue m_gapQueue = new GapRequestQueue();
    private final ImmediateGapFiller
            m_immediateGapFiller; // a band is cleared from its queue once Store gaps are found for that band
    /**
     * Volatile so the unsynchronized first check in getGapRequestThread sees a thread created by
     * another caller.
     */
    private volatile ProcessGapRequests m_gapRequestThread = null;
    private final MissingInPacketStreamsFinder m_finderInPacketStreams;

    private final GapFillerStatistics m_statistics = new GapFillerStatistics();
    /**
     * Reset after each band whose Store query succeeds, and reported to on each StoreException.
     */
    private final LogMessageThrottle m_storeErrorThrottle = new LogMessageThrottle(Time.minutesToMillis(1));
    private final LastReceivedPacketMonitor m_lastReceivedPacketMonitor = LastReceivedPacketMonitor.create();

    GapFiller(ImmediateGapFiller immediateGapFiller, AddressableNpPacketFilter packetStorageFilter)
    {
        m_immediateGapFiller = immediateGapFiller;
        m_finderInPacketStreams = MissingInPacketStreamsFinder.create(packetStorageFilter);
    }

    /**
     * Stops the background gap request thread, checks for gaps to fill, fills them and then flushes the Store.
     *
     * @param milliseconds  maximum time to find and fill gaps for, zero for unlimited time.
     */
    public void fillGapsFor(long milliseconds)
    {
        long startTimeMark = MonotonicTime.mark();
        boolean skip = false;
        // Zero or a negative value gives an unbounded time budget.
        long elapsedMillis = milliseconds > 0 ? milliseconds : Long.MAX_VALUE;

        ProcessGapRequests gapRequestThread = getGapRequestThread(false);
        if (gapRequestThread != null)
        {
            // This sets the queue's stay-alive flag false and interrupts the thread. Thread.join
            // with 0 waits without limit.
            gapRequestThread.setStayAlive(false);
            try
            {
                // wait for ProcessGapRequest thread to process queue of current gap requests
                gapRequestThread.join(milliseconds);
            }
            catch (InterruptedException e)
            {
                skip = true;
            }
            // The queue is re-enabled so the pass below can fill gaps. The background thread
            // itself stays stopped.
            getGapQueue().setStayAlive(true);
        }

        // An interrupted join still runs the pass; otherwise the pass runs only if time is left
        // after the join.
        if (skip || MonotonicTime.elapsedMillis(startTimeMark) < elapsedMillis)
        {
            checkForGaps(false, startTimeMark, elapsedMillis, 0);
        }

        try
        {
            // The Store is flushed even when no pass ran or the pass failed.
            getDefaultStore().flush();
        }
        catch (Exception e)
        {
            Log.warning(this, 37, "Could not flush Store after processing gap requests", e);
        }
    }

//====================================================   gap request thread ====================================================

    ProcessGapRequests getGapRequestThread(boolean create)
    {
        // Double-checked creation: only one thread is ever started. When create is false, this may
        // return null.
        if (m_gapRequestThread == null && create)
        {
            synchronized (this)
            {
                if (m_gapRequestThread == null)
                {
                    if (Log.isDebug())
                        Log.debug(this, 45, "Creating process gap request thread");
                    m_gapRequestThread = new ProcessGapRequests();
                    m_gapRequestThread.start();
                }
            }
        }

        return m_gapRequestThread;
    }

    GapRequestQueue getGapQueue()
    {
        return m_gapQueue;
    }

    boolean haveGapsToFill()
    {
        return getGapQueue().size() > 0;
    }

    int checkForGaps(boolean limitNumberOfGapsPerBand, long startTimeMark, long elapsedMillis,
                     int expectedMillisTillNextGapFilling)
    {
        // Holding the queue lock serializes this pass with the background thread's runProcessGaps,
        // which takes the same lock before calling here.
        synchronized (getGapQueue())
        {
            try
            {
                if (Log.isDebug())
                    Log.debug(this, 34, "Starting to check for gaps");

                // A Store that is not ready yields 0 gaps without searching.
                if (!getDefaultStore().isReady())
                    return 0;

                return findAndFillGaps(limitNumberOfGapsPerBand, startTimeMark, elapsedMillis, expectedMillisTillNextGapFilling);
            }
            catch (ClosedStoreException e)
            {
                if (Log.isDebug())
                    Log.debug(this, 70, "Store closed, stopped checking for gaps");
            }
            catch (NoStoreException e)
            {
                if (Log.isDebug())
                    Log.debug(this, 70, "No Store available so not checking for gaps");
            }
            catch (Exception e)
            {
                Log.error(this, 29, "Problem calculating gaps, no gaps being requested", e);
            }

            // Every exception path reports 0 gaps found.
            return 0;
        }
    }

    private class ProcessGapRequests extends Thread
    {
        private volatile boolean m_stayAlive = true;
        /**
         * Starts true so the thread's first loop runs a pass without waiting for doRunAgain.
         */
        private volatile boolean m_runAgainWithoutWait = true;
        /**
         * Shared between callers of doRunAgain and the thread; the latest value wins.
         */
        private volatile int m_expectedMillisTillNextGapFilling;

        public ProcessGapRequests()
        {
            super("ProcessGaps");
        }

        /**
         * This sets the flag under the same monitor that run checks before waiting, so a request
         * made between a pass and the wait is not lost.
         */
        public void doRunAgain(int expectedMillisTillNextGapFilling)
        {
            synchronized (this)
            {
                m_runAgainWithoutWait = true;
                m_expectedMillisTillNextGapFilling = expectedMillisTillNextGapFilling;
                notifyAll();
            }
        }

        @Override
        public void run()
        {
            if (Log.isDebug())
                Log.debug(this, 79, "Starting process gap request thread");
            while (isStayAlive())
            {
                runProcessGaps();
                try
                {
                    // now wait for something to tell us to process the gap queue again
                    synchronized (this)
                    {
                        // Skipping the wait when a request arrived during the pass avoids sleeping
                        // on a notify that has already happened.
                        if (!m_runAgainWithoutWait && isStayAlive())
                        {
                            wait();
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    if (m_stayAlive)
                    {
                        Log.warning(this, 80, "Process gaps thread interrupted", e);
                    }
                    else
                    {
                        Log.info(this, 81, "Process gaps thread stopped");
                    }
                }
            }
        }

        private void runProcessGaps()
        {
            synchronized (getGapQueue())
            {
                try
                {
                    // The flag is cleared before each pass, so a doRunAgain during the pass causes
                    // one more pass with the newest expected time.
                    while (m_runAgainWithoutWait && isStayAlive())
                    {
                        if (Log.isDebug())
                            Log.debug(this, 46, "Processing gap requests...");

                        m_runAgainWithoutWait = false;

                        checkForGaps(true, MonotonicTime.mark(), Long.MAX_VALUE, m_expectedMillisTillNextGapFilling);
                    }
                }
                catch (Exception e)
                {
                    Log.error(this, 48, "Error while processing the gap requests", e);
                }
                finally
                {
                    if (Log.isDebug())
                        Log.debug(this, 49, "Finished processing gap requests");
                }
            }
        }

        private boolean isStayAlive()
        {
            return m_stayAlive;
        }

        /**
         * Locks this thread object so the change is ordered against doRunAgain and the wait check
         * in run. The interrupt wakes a wait or a throttle sleep.
         */
        protected void setStayAlive(boolean stayAlive)
        {
            synchronized (this)
            {
                getGapQueue().setStayAlive(stayAlive);
                m_stayAlive = stayAlive;
                if (!stayAlive)
                {
                    interrupt();
                }
            }
        }
    }

//====================================================   make gap request ====================================================

    public ProcessGapRequests processGapRequests(int expectedMillisTillNextGapFilling)
    {
        ProcessGapRequests gapRequestThread = getGapRequestThread(true);
        gapRequestThread.doRunAgain(expectedMillisTillNextGapFilling);
        return gapRequestThread;
    }

    int findAndFillGaps(boolean limitNumberOfGapsPerBand, int expectedMillisTillNextGapFilling)
    {
        return findAndFillGaps(limitNumberOfGapsPerBand, MonotonicTime.mark(), Long.MAX_VALUE, expectedMillisTillNextGapFilling);
    }

    int findAndFillGaps(boolean limitNumberOfGapsPerBand, long startTimeMark, long elapsedMillis,
                        int expectedMillisTillNextGapFilling)
    {
        ProgressMonitor monitor = new ProgressMonitor("Make Gap Requests");

        int numGapsFound = 0;
        // Each pass starts from an empty queue, dropping requests left by the previous pass.
        getGapQueue().clearQueue();

        // Metadata gaps are queued without any per-band limit and filled before any band is
        // searched.
        List<GapRequest> metadataGapRequests =
            removeUnfillableGaps(StoreAcquisitionFinder.get().getMetadataGapFinder().findGaps());

        numGapsFound += copyGapRequestsToGapQueue(metadataGapRequests); // dont limit number

        getGapQueue().fillAllGaps(startTimeMark, elapsedMillis);

        if (numGapsFound > 0)
            monitor.reportProgress(this, Log.VERBOSE, "Made "+numGapsFound+" gap requests from MetadataGapFinder");

        Collection<BandId> bandIds = getBandsToFillGapsFor();
        int millisPerBand = 0;
        // Example: 60,000 ms expected and 30 bands gives 2,000 ms per band. With no bands it stays
        // 0, avoiding a division by zero. fillGapsFor passes 0, which disables throttling.
        if (!bandIds.isEmpty())
            millisPerBand = expectedMillisTillNextGapFilling/bandIds.size();
        numGapsFound += findAndFillGaps(limitNumberOfGapsPerBand, startTimeMark, elapsedMillis, bandIds, millisPerBand);

        // The finder receives this object as its GapProcessor; its return value is added to the
        // count.
        numGapsFound += m_finderInPacketStreams.processQueue(this);

        // retry the queue 2 more times in case any previously failed due to transient problems
        for (int i = 1;
             haveGapsToFill() && i < TIMES_THROUGH_GAP_QUEUE && getGapQueue().isStayAlive() && MonotonicTime.elapsedMillis(startTimeMark) < elapsedMillis;
             i++)
        {
            getGapQueue().fillAllGaps(startTimeMark, elapsedMillis);
            monitor.reportProgress(this, Log.DEBUG, "Retried gaps that had problems before");
        }

        monitor.setDone(this, (numGapsFound == 0 ? Log.DEBUG : Log.VERBOSE), "Total gaps found: " + numGapsFound);

        return numGapsFound;
    }

    /**
     * Filters the list in place and returns the same list, so it must support Iterator.remove.
     */
    private List<GapRequest> removeUnfillableGaps(List<GapRequest> gaps)
    {
        Iterator<GapRequest> it = gaps.iterator();
        while(it.hasNext())
        {
            BandId bandId = it.next().getBandId();
            if ( !canFillGap(bandId) )
                it.remove();
        }
        return gaps;
    }

    /**
     * The collection from getBands is filtered in place.
     */
    private Collection<BandId> getBandsToFillGapsFor()
    {
        Collection<BandId> allBandIds = StoreAcquisitionFinder.get().getBands();
        return removeUnfillableBands(allBandIds);
    }

    private Collection<BandId> removeUnfillableBands(Collection<BandId> bandIds)
    {
        Iterator<BandId> it = bandIds.iterator();
        while(it.hasNext())
        {
            BandId bandId = it.next();
            if ( !canFillGap(bandId) )
                it.remove();
        }
        return bandIds;
    }

    private boolean canFillGap(BandId bandId)
    {
        long timeSinceLastReceivedPacketMillis = m_lastReceivedPacketMonitor.getTimeSinceLastReceivedPacketMillis(bandId.getDataSource());
        // -1 counts as fillable. Example: 30 minutes since the last packet gives true; 2 hours
        // gives false.
        return timeSinceLastReceivedPacketMillis == -1 || timeSinceLastReceivedPacketMillis < LAST_RECEIVED_PACKET_THRESHOLD_MILLIS;
    }

    /**
     * @param millisPerBand           milliseconds per band to spend finding gaps
     */
    private int findAndFillGaps(boolean limitNumberOfGapsPerBand, long startTimeMark, long elapsedMillis, Collection<BandId> bandIds,
                                int millisPerBand)
    {
        int numGapsFound = 0;
        long gapFindingStartTimeMark = MonotonicTime.mark();

        int numBandsProcessed = 0;
        Iterator<BandId> i = bandIds.iterator();
        long throttledMillis = 0;
        // The band loop also stops once the queue holds 500 or more requests; elapsedMillis of
        // Long.MAX_VALUE skips the time check.
        while (i.hasNext() && getGapQueue().isStayAlive() && (elapsedMillis == Long.MAX_VALUE || MonotonicTime.elapsedMillis(startTimeMark) < elapsedMillis) && getGapQueue().size() < APPROX_MAX_GAPS_IN_QUEUE)
        {
            BandId bandId = i.next();
            // Bands without a gateway still count, so they advance the throttle schedule.
            numBandsProcessed++;

            if (DataAcquisitionFinder.get().getBandServerGateway(bandId) != null)
            {
                // Passing numBandsProcessed - 1 means the first band is never delayed.
                throttledMillis += throttleGapFinding(gapFindingStartTimeMark, numBandsProcessed-1, millisPerBand);
                if (getGapQueue().isStayAlive())
                {
                    BandAcquisitionMap bandAcqMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();

                    // Reading the start time also resets the tracker's recorded gaps, which
                    // addGapsToGapQueue then records again. The later of this time and the oldest
                    // packet time bounds the Store search.
                    long gapFillingStartTimeNanos =
                            bandAcqMap.getGapFillingStartTimeTracker(bandId, true).getGapFillingStartTimeAndResetGapRecords();
                    long startTimeNanos =
                            Math.max(DataAcquisitionFinder.get().getOldestPacketTime(bandId), gapFillingStartTimeNanos);

                    long startMark = MonotonicTime.mark();
                    try
                    {
                        List<GapRange> gaps = getDefaultStore().getPacketGaps(bandId, startTimeNanos,
                                (limitNumberOfGapsPerBand ? LIMITED_NUMBER_OF_GAPS : NEARLY_UNLIMITED_NUMBER_OF_GAPS));

                        m_statistics.storePacketGapsRequested(bandId, MonotonicTime.elapsedMillis(startMark));
                        if (!gaps.isEmpty())
                        {
                            m_immediateGapFiller.clearBandFromQueue(bandId);
                            numGapsFound += addGapsToGapQueue(bandId, gaps);
                            // The queue is filled after each band that yielded gaps, rather than
                            // once after all bands.
                            getGapQueue().fillAllGaps(startTimeMark, elapsedMillis);
                        }
                        m_storeErrorThrottle.reset();
                    }
                    catch (StoreException e)
                    {
                        // Store errors are throttled in the log; other failures are logged every
                        // time. In both cases the loop moves on to the next band.
                        m_storeErrorThrottle.report(this, 307, Log.WARNING,
                                "Could not find gaps due to Store error", e);
                    }
                    catch (Exception e)
                    {
                        Log.warning(this, 30, "Could not find gaps for " + bandId, e);
                    }
                }
            }
        }

        m_statistics.gapsFound(numGapsFound, numBandsProcessed, throttledMillis);

        return numGapsFound;
    }

    /**
     * Sleeps only when gap finding is more than 2,000 ms ahead of the schedule numBandsProcessed *
     * millisPerBand. Example: 3 bands at 2,000 ms gives 6,000. At 3,000 ms elapsed, 3,000 + 2,000
     * < 6,000, so it sleeps 3,000. At 4,500 ms it does not sleep. An interrupted sleep still
     * reports the full requested time.
     */
    private long throttleGapFinding(long startTimeMark, int numBandsProcessed, int millisPerBand)
    {
        long desiredMillisToProcessBands = numBandsProcessed * millisPerBand;
        long millisSinceStart = MonotonicTime.elapsedMillis(startTimeMark);
        if (millisSinceStart+MIN_SLEEP_MILLIS_IN_GAP_FINDING_THROTTLE < desiredMillisToProcessBands)
        {
            long sleepMillis = desiredMillisToProcessBands - millisSinceStart;
            try
            {
                Thread.sleep(sleepMillis);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
            return sleepMillis;
        }
        else
            return 0;
    }

    private int copyGapRequestsToGapQueue(List<GapRequest> listOfGapRequests)
    {
        for (GapRequest gapRequest : listOfGapRequests)
        {
            getGapQueue().addGap(gapRequest);
            if (Log.isDebug())
                Log.debug(this, 36, "Found gap: " + gapRequest);
        }
        return listOfGapRequests.size();
    }

    /**
     * Gaps are recorded with the tracker until it returns false. After that, recording stops but
     * every gap is still queued and counted.
     */
    private int addGapsToGapQueue(BandId bandId, List<GapRange> gaps)
    {
        BandAcquisitionMap bandAcqMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();

        int numberOfGaps = 0;
        boolean shouldRecordGaps = true;
        for (GapRange gapRange : gaps)
        {
            GapRequest gapRequest = new GapRequest(bandId, gapRange);
            if (shouldRecordGaps)
                shouldRecordGaps = bandAcqMap.getGapFillingStartTimeTracker(bandId, true).recordGap(gapRange);

            numberOfGaps++;
            getGapQueue().addGap(gapRequest);
            if (Log.isDebug())
                Log.debug(this, 36, "Found gap: " + gapRequest);

            m_statistics.gap(gapRequest.getGapRange());
        }

        return numberOfGaps;
    }

    /**
     * Callback used by the packet-stream finder. It only queues the request, with no statistics
     * and no immediate fill.
     */
    @Override
    public void addGap(BandId bandId, GapRange gapRange)
    {
        GapRequest gapRequest = new GapRequest(bandId, gapRange);
        getGapQueue().addGap(gapRequest);
    }

    private Store getDefaultStore()
    {
        return DefaultStoreFinder.get();
    }

//====================================================   statistics ====================================================

    Map<String, String> getStatistics()
    {
        return m_statistics.addStatistics(new LinkedHashMap<String, String>());
    }

    static class GapStatistics
    {
        private int m_totalGaps = 0;
        private final TimeStatistics m_gapLength = new TimeStatistics("Length");
        private final ActionStatistics m_numPackets = new ActionStatistics("Expected Packets");

        /**
         * Every gap is counted in the total. Only gaps with a positive, finite expected packet
         * count feed the length and packet statistics.
         */
        void gap(GapRange gap)
        {
            m_totalGaps++;
            int expectedNumPackets = gap.getExpectedNumPackets();
            // ignore gaps that could be very long or unknown lengths
            if (expectedNumPackets > 0 && expectedNumPackets < Integer.MAX_VALUE)
            {
                m_gapLength.completed(gap.getTime().getSpanMillis());
                m_numPackets.completed(expectedNumPackets);
            }
        }

        Map<String, String> addStatistics(Map<String, String> stats)
        {
            stats.put("Total Found", StatisticsHelper.NO_DECIMALS.format(m_totalGaps));
            m_gapLength.addStatistics(stats);
            m_numPackets.addStatistics(stats);
            return stats;
        }
    }

    /**
     * Inner rather than static so it can read the gap queue's current size.
     */
    final class GapFillerStatistics extends GapStatistics
    {
        /**
         * Set just before each completed call so maxFound can tag the slowest Store query with its
         * band.
         */
        BandId m_currentBandId = null;
        private final TimeStatistics m_storeGetPacketGaps = new TimeStatistics("Store.getPacketGaps ")
        {
            private BandId m_maxTimeBandId;

            @Override
            protected void maxFound(int index)
            {
                super.maxFound(index);
                m_maxTimeBandId = m_currentBandId;
            }

            @Override
            protected String getMaxStatistic(int index)
            {
                return m_maxTimeBandId + " " + super.getMaxStatistic(index);
            }
        };
        String m_lastNumberOfGapsFound;
        /**
         * Index 0 holds throttle millis and index 1 holds gaps found. The min and max of gaps
         * found are labelled with the summary text from the run that set them.
         */
        private final ActionStatistics m_throttleTimeAndGapsFound = new TimeStatistics("Throttle time ", "Gaps Found ")
        {
            String m_maxDescription;
            String m_minDescription;

            @Override
            protected void maxFound(int index)
            {
                super.maxFound(index);
                if (index==1)
                    m_maxDescription = m_lastNumberOfGapsFound;
            }

            @Override
            protected void minFound(int index)
            {
                super.minFound(index);
                if (index==1)
                    m_minDescription = m_lastNumberOfGapsFound;
            }

            @Override
            protected String getMaxStatistic(int index)
            {
                if (index==1)
                    return m_maxDescription + " " + super.getMaxStatistic(index);
                else
                    return super.getMaxStatistic(index);
            }

            @Override
            protected String getMinStatistic(int index)
            {
                if (index==1)
                    return m_minDescription + " " + super.getMinStatistic(index);
                else
                    return super.getMinStatistic(index);
            }
        };

        void storePacketGapsRequested(BandId bandId, long elapsedMillis)
        {
            m_currentBandId = bandId;
            m_storeGetPacketGaps.completed(elapsedMillis);
        }

        void gapsFound(int numGaps, int numBands, long throttleMillis)
        {
            // Set before completed so the min/max callbacks capture this run's description.
            m_lastNumberOfGapsFound = numGaps+" gaps in "+numBands+" bands";
            m_throttleTimeAndGapsFound.completed(throttleMillis,numGaps);
        }

        @Override
        Map<String, String> addStatistics(Map<String, String> stats)
        {
            // Queue size is read at the moment statistics are gathered.
            stats.put("Num gap requests waiting", StatisticsHelper.NO_DECIMALS.format(getGapQueue().getSizeNow()));
            super.addStatistics(stats);
            m_storeGetPacketGaps.addStatistics(stats);
            m_throttleTimeAndGapsFound.addStatistics(stats);
            stats.put("Last number of gaps found", m_lastNumberOfGapsFound);
            return stats;
        }
    }
}
