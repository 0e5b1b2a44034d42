/*
 * Works around a delegate store that returns no packets when a requested time range is only partly
 * available. Each band is fetched separately. For a time-series band that got nothing, the code
 * checks the band's available times. If they overlap the request, it moves the start time back
 * repeatedly, routing packets through a counting decorator until one reaches the caller's handler.
 * The step size that worked is cached for each data source and used as the starting point for
 * later requests.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.handler.availability.CheckedAvailableTimesProcessor;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.workstation.functor.Procedure;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Change getUsingSequenceAndTime calls so that it won't be stuck
 * returning zero packets if the range specified is not fully available
 * but the time right before it is available.
 */
public class GetLastPacketInContiguousRangeWorkaroundForwarder
                    extends AbstractProxyStoreForwarder
{
    /**
     * Factor used both to halve or double the backward step and to derive the packet limit below.
     */
    static final int TIME_SPAN_MULTIPLICATIVE_CONSTANT = 2;

    /**
     * Ceiling for doubling the step: 42 s.
     */
    static final long MAX_PACKET_TIME_SPAN_NANOS = 42000000000L;
    /**
     * Starting step of 182 ms for a data source with no cached estimate; it is boxed so it can be
     * stored in the map directly.
     */
    static final Long DEFAULT_PACKET_TIME_SPAN_NANOS = 182000000L;
    /**
     * Floor for halving the step: 13 ms.
     */
    static final long MIN_PACKET_TIME_SPAN_NANOS = 13000000L;
    /**
     * 182000000 / 13000000 = 14, and 14 / 2 = 7, so the decorator gives up once it has counted an
     * eighth packet in one attempt.
     */
    static final int MAX_PACKETS_BEFORE_GIVING_UP =  (int)(DEFAULT_PACKET_TIME_SPAN_NANOS/MIN_PACKET_TIME_SPAN_NANOS)/TIME_SPAN_MULTIPLICATIVE_CONSTANT;

    /**
     * Shared by all calls on this forwarder and kept until clearCaches, so one request's final
     * step becomes the next request's starting step for the same data source.
     */
    private final ConcurrentMap<InstrumentId, Long> m_estimatedPacketSpanNanosForDataSources = new ConcurrentHashMap<InstrumentId, Long>();

    public GetLastPacketInContiguousRangeWorkaroundForwarder(AbstractProxyStore delegate)
    {
        super(delegate);
    }

    /**
     * The anonymous action reads the current handler and time range on every attempt, so retries
     * pass the decorator and the widened range to the delegate while the sequence range stays
     * fixed.
     */
    @Override
    public void getUsingSequenceAndTime(NpPacketHandler handler, final SequenceRange sequenceRange, TimeRange timeRange)
                                        throws IOException, StoreException
    {
        SelfAdjustingPacketHandlerAction action = new SelfAdjustingPacketHandlerAction(timeRange, handler)
        {
            @Override
            protected void performOriginalActionForOneBand() throws IOException
            {
                getDelegate().getUsingSequenceAndTime(getHandler(), sequenceRange, getTimeRange());
            }
        };

        action.run();
    }

    /**
     * Runs one request band by band, snapshotting the original handler's packet count before each
     * attempt to detect an empty result; subclasses supply the actual delegate call.
     */
    protected abstract class SelfAdjustingPacketHandlerAction
                implements Procedure
    {
        private TimeRange m_currentTimeRange;
        private final TimeRange m_originalTimeRange;
        /**
         * Swapped to the decorator only while a retry is running, then set back.
         */
        NpPacketHandler m_currentHandler;
        private final NpPacketHandler m_originalHandler;

        private final Collection<BandId> m_originalBandIds;
        private int m_savedCount;

        /**
         * Built once per action and reused across bands and retries; its counters are reset before
         * each retry attempt.
         */
        final FindSinglePacketEarlyOrFailHandlerDecorator m_decoratedHandler;

        protected SelfAdjustingPacketHandlerAction(TimeRange timeRange, NpPacketHandler handler)
        {
            m_currentTimeRange = timeRange;
            m_originalTimeRange = timeRange;

            m_currentHandler = handler;
            m_originalHandler = handler;
            // Captured before the loop narrows the handler to one band, so the finally block can
            // restore the full set.
            m_originalBandIds = handler.getBandIds();

            m_decoratedHandler = new FindSinglePacketEarlyOrFailHandlerDecorator(m_originalHandler, m_originalTimeRange, MAX_PACKETS_BEFORE_GIVING_UP);
            saveProcessedByOriginalHandlerPacketCount();
        }

        public final void run() throws IOException
        {
            try
            {
                // Request one band at a time.
                for(final BandId band : m_originalBandIds) 
                {                    
                    m_currentHandler.setBandIds(Collections.singleton(band));
                    
                    // Only time-series bands get the retry logic; every other band gets a single
                    // plain delegate call.
                    if(band.isTimeSeries())
                    {
                        doGetUsingSequenceAndTimeForSingleBand(band);
                        continue;
                    }

                    performOriginalActionForOneBand();
                }
            }
            finally
            {
                // Runs even when a band throws IOException, so the caller's handler never stays
                // limited to one band.
                resetToOriginalBandIds();
            }
        }

        private void doGetUsingSequenceAndTimeForSingleBand(final BandId band) throws IOException
        {
            performActionForOneBand();
            // The fallback is only worth its cost when the plain request delivered nothing to the
            // caller.
            if(noPacketsWereProcessedByOriginalHandlerDuringAction())
            {
                GetLastPacketInContiguousRangeWorkaroundForwarder.this.processAvailableTimes(band, new CheckedAvailableTimesProcessor<Void, IOException>()
                {
                    @Override
                    public Void combine(Void first, Void second)
                    {
                        // Results are ignored; the processor is used only for the retry it
                        // triggers.
                        return null;
                    }

                    @Override
                    public Void processRanges(List<TimeRange> availableTimes) throws IOException
                    {
                        // No available ranges, or none touching the requested range, means an
                        // empty result is genuine, so no retry is made.
                        if(availableTimes != null && !availableTimes.isEmpty() &&
                           isRequestedTimeAvailable(new TimeRangeList(availableTimes)))
                        {
                            try
                            {
                                // Set before the retry so performOriginalActionForOneBand hands
                                // the decorator to the delegate.
                                m_currentHandler = m_decoratedHandler;
                                retryWithSelfAdjustingAction(band.getDataSource());
                            }
                            finally
                            {
                                // Restored even if the retry throws, so later bands use the
                                // caller's handler.
                                resetToOriginalHandler();
                            }
                        }

                        return null;
                    }
                });
            }
        }

        /**
         * Moves the start back by the estimate until a packet reaches the original handler. Too
         * many packets halves the step, none doubles it unless it has been halved, and each stops
         * at its bound.
         */
        void retryWithSelfAdjustingAction(InstrumentId dataSource) throws IOException
        {
            long packetTimeLengthEstimateNanos = getCachedPacketTimeLengthEstimateNanos(dataSource);
            // Once the step has been halved it is never doubled again, so the loop cannot swing
            // back and forth between too many packets and none.
            boolean narrowed = false;

            try
            {
                // The loop ends once the original handler has received a packet; each
                // performActionForOneBand call takes a fresh count snapshot.
                while(noPacketsWereProcessedByOriginalHandlerDuringAction())
                {
                    m_decoratedHandler.resetProcessedCount();
                    // Each attempt moves back from the original start, not from the previous
                    // attempt's start.
                    adjustTimeRange(packetTimeLengthEstimateNanos);
                    performActionForOneBand();

                    if(m_decoratedHandler.isProcessedTooManyPackets() &&
                       packetTimeLengthEstimateNanos > MIN_PACKET_TIME_SPAN_NANOS)
                    {
                        // With the default step: 182000000, 91000000, 45500000, 22750000,
                        // 11375000. At 11375000 the floor check fails, so halving stops.
                        packetTimeLengthEstimateNanos = (packetTimeLengthEstimateNanos + 1)/TIME_SPAN_MULTIPLICATIVE_CONSTANT;
                        narrowed = true;
                        continue;
                    }

                    if(m_decoratedHandler.isProcessedNoPackets() && !narrowed &&
                       packetTimeLengthEstimateNanos < MAX_PACKET_TIME_SPAN_NANOS)
                    {
                        // From the default step, eight doublings reach 46592000000, which is not
                        // below the ceiling, so doubling stops.
                        packetTimeLengthEstimateNanos *= TIME_SPAN_MULTIPLICATIVE_CONSTANT;
                        continue;
                    }

                    // Reached when the decorator saw between one and seven packets and none
                    // overlapped the request, when there were too many packets at the floor, or
                    // when there were none after narrowing or at the ceiling.
                    break;
                }

                // The step is cached even when no packet was found.
                setCachedPacketTimeLengthEstimateNanos(dataSource, packetTimeLengthEstimateNanos);
            }
            finally
            {
                // The next band must start from the original range.
                resetToOriginalTimeRange();
            }
        }

        protected void performActionForOneBand() throws IOException
        {
            saveProcessedByOriginalHandlerPacketCount();
            performOriginalActionForOneBand();
        }
        protected abstract void performOriginalActionForOneBand() throws IOException;

        private void saveProcessedByOriginalHandlerPacketCount()
        {
            m_savedCount = m_originalHandler.getNumPacketsProcessed();
        }

        protected boolean noPacketsWereProcessedByOriginalHandlerDuringAction()
        {
            // Equal counts mean the last attempt delivered nothing to the caller. This depends on
            // the original handler's count rising with each packet it processes.
            return m_savedCount == m_originalHandler.getNumPacketsProcessed();
        }

        /**
         * For example, a request of [100, 200] with an inclusive end queries availability over
         * [100, 201).
         */
        final boolean isRequestedTimeAvailable(TimeRangeList availabilitiesNanos)
        {
            // Available ranges within the requested range; an inclusive end is made exclusive.
            LongRangeList<TimeRange> intersection = availabilitiesNanos.subList(m_originalTimeRange.getStart(),
                                                                                (m_originalTimeRange.isEndInclusive() ? m_originalTimeRange.getEnd() + 1L : m_originalTimeRange.getEnd()));

            return !intersection.isEmpty();
        }

        protected void adjustTimeRange(long backwardAdjustmentNanos)
        {
            // For example, an original start of 10000000000 ns and a step of 182000000 give a
            // start of 9818000000; the end stays the same.
            TimeRange adjustedTimeRange = m_originalTimeRange.create(m_originalTimeRange.getStart() - backwardAdjustmentNanos, m_originalTimeRange.getEnd());

            m_currentTimeRange = adjustedTimeRange;
        }

        void resetToOriginalHandler()
        {
            m_currentHandler = m_originalHandler;
        }

        protected void resetToOriginalTimeRange()
        {
            m_currentTimeRange = m_originalTimeRange;
        }

        private void resetToOriginalBandIds()
        {
            // Applied to the original handler; the decorator forwards setBandIds to it anyway.
            m_originalHandler.setBandIds(m_originalBandIds);
        }

        // Current time range and handler, which may be adjusted during a retry.
        protected final TimeRange getTimeRange()
        {
            return m_currentTimeRange;
        }

        protected final NpPacketHandler getHandler()
        {
            return m_currentHandler;
        }
    }

    /**
     * Handler that returns done if the delegate is done, if it has seen too many packets, or if it has passed at least one packet to the delegate.
     */
    static final class FindSinglePacketEarlyOrFailHandlerDecorator
        implements NpPacketHandler
    {
        private final NpPacketHandler m_delegate;

        /**
         * This is the original, unwidened range; only packets overlapping it are passed on.
         */
        private final TimeRange m_requestedRange;
        private final int m_maxPacketsBeforeGivingUp;

        /**
         * Counts every packet the store sends, including those that fall entirely before the
         * requested range.
         */
        private int m_count = 0;
        private boolean m_delegateHandled = false;

        public FindSinglePacketEarlyOrFailHandlerDecorator(NpPacketHandler delegate, TimeRange requestedRange, int maxPacketsBeforeGivingUp)
        {
            m_delegate = delegate;
            m_requestedRange = requestedRange;
            m_maxPacketsBeforeGivingUp = maxPacketsBeforeGivingUp;
        }

        public void resetProcessedCount()
        {
            m_count = 0;
            m_delegateHandled = false;
        }

        public boolean isProcessedTooManyPackets()
        {
            // Strictly greater than the limit, so with a limit of 7 this becomes true on the
            // eighth packet.
            return m_count > m_maxPacketsBeforeGivingUp;
        }

        public boolean isProcessedNoPackets()
        {
            // True only when the store sent nothing at all during the attempt.
            return m_count == 0;
        }

        @Override
        public boolean isDone()
        {
            // Return done if we have exceeded the upper limit, or if we found what we were looking for.
            return m_delegate.isDone() || m_delegateHandled || isProcessedTooManyPackets();
        }

        @Override
        public void process(NPPacket packet)
        {
            m_count++;
            // Packets that are only in the widened part of the range are counted but kept from the
            // caller.
            if(m_requestedRange.doesOverlap(packet.getTimeRange()))
            {
                m_delegateHandled = true;
                m_delegate.process(packet);
            }
        }

        // all methods below are pure delegation

        @Override
        public void addBandId(BandId bandId)
        {
            m_delegate.addBandId(bandId);
        }

        @Override
        public void addBandName(String channelId)
        {
            m_delegate.addBandName(channelId);
        }

        @Override
        public void clearBands()
        {
            m_delegate.clearBands();
        }

        @Override
        public NpPacketHandler cloneHandler()
        {
            return m_delegate.cloneHandler();
        }

        @Override
        public void finish()
        {
            m_delegate.finish();
        }

        @Override
        public Collection<BandId> getBandIds()
        {
            return m_delegate.getBandIds();
        }

        @Override
        public BandId getCurrentBandId()
        {
            return m_delegate.getCurrentBandId();
        }

        @Override
        public ProgressMonitor getMonitor()
        {
            return m_delegate.getMonitor();
        }

        @Override
        public int getNumPacketsProcessed()
        {
            // This reports the caller's handler count, so the empty-result check stays the same
            // whether or not the decorator is in place.
            return m_delegate.getNumPacketsProcessed();
        }

        @Override
        public int getNumPacketsProcessedInBand()
        {
            return m_delegate.getNumPacketsProcessedInBand();
        }

        @Override
        public PacketRange getRequest()
        {
            return m_delegate.getRequest();
        }

        @Override
        public SequenceRange getSequence()
        {
            return m_delegate.getSequence();
        }

        @Override
        public TimeRange getTime()
        {
            return m_delegate.getTime();
        }

        @Override
        public void init()
        {
            m_delegate.init();
        }

        @Override
        public boolean isRemoveDuplicates()
        {
            return m_delegate.isRemoveDuplicates();
        }

        @Override
        public void setBandIds(Collection<BandId> bands)
        {
            m_delegate.setBandIds(bands);
        }

        @Override
        public void setBands(Collection<String> bands)
        {
            m_delegate.setBands(bands);
        }

        @Override
        public void setMonitor(ProgressMonitor monitor)
        {
            m_delegate.setMonitor(monitor);
        }

        @Override
        public void setMessage(String message)
        {
            m_delegate.setMessage(message);
        }

        @Override
        public void setPercentDone(int percentDone)
        {
            m_delegate.setPercentDone(percentDone);
        }

        @Override
        public void setRequest(TimeRange range, SequenceRange sequenceRange)
        {
            m_delegate.setRequest(range, sequenceRange);
        }

        @Override
        public void startNextBand(BandId bandId)
        {
            m_delegate.startNextBand(bandId);
        }
    }

    long getCachedPacketTimeLengthEstimateNanos(InstrumentId dataSource)
    {
        // A lock-free read; most lookups after the first request for a data source stop here.
        Long estimate = m_estimatedPacketSpanNanosForDataSources.get(dataSource);
        if(estimate == null)
        {
            // putIfAbsent returns the value another thread stored first, if any, so a racing
            // estimate is never overwritten with the default.
            estimate = m_estimatedPacketSpanNanosForDataSources.putIfAbsent(dataSource, DEFAULT_PACKET_TIME_SPAN_NANOS);
            // Return the default if no estimate was stored.
            if(estimate == null)
            {
                estimate = DEFAULT_PACKET_TIME_SPAN_NANOS;
            }
        }
        return estimate;
    }

    void setCachedPacketTimeLengthEstimateNanos(InstrumentId dataSource, long length)
    {
        // Last writer wins when several requests for the same data source finish together.
        m_estimatedPacketSpanNanosForDataSources.put(dataSource, length);
    }

    @Override
    public void clearCaches()
    {
        // After this, every data source starts again from the default step; the call is also
        // forwarded so the delegate clears its own caches.
        m_estimatedPacketSpanNanosForDataSources.clear();
        getDelegate().clearCaches();
    }
}
