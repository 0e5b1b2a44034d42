/*
 * Stores packets asynchronously by queuing them on one watchdog-watched consumer thread, which
 * later hands each to the inherited store processing. A critical service wrapper starts and stops
 * that thread. Block completion is queued as a marker object, so its flush runs in order after the
 * packets queued before it. While a packet is being stored, the thread's activity progress sits on
 * the store's activity monitor, and touches from the store thread reset the watchdog timeout. The
 * thread also records its current state and when that state began, for health messages.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.AcquisitionManager;
import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.store.ActivityMonitor;
import ca.syberia.store.Store;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.criticalservice.AbstractCriticalService;
import ca.syberia.util.criticalservice.WatchdogWatchableMemoryBufferedConsumer;
import ca.syberia.util.files.FileDeletionManager;
import ca.syberia.util.progress.ActivityProgress;

import java.io.IOException;

/**
 * Asynchronous implementation of the processing performed during storing of packet data
 *
 */
public class AsynchronousStoreAcquisition
    extends AbstractStoreAcquisition
{

    static final String STORE_ACQ = "StoreAcq";

    private final StoreCriticalService m_storeCriticalService;

    /**
     * @see AbstractStoreAcquisition#AbstractStoreAcquisition
     */
    public AsynchronousStoreAcquisition(
        GapFillingStartTimeInitStrategy strategy,
        FileDeletionManager fileDeletionManager)
    {
        this(strategy, new FlushingStrategyImpl(), fileDeletionManager);
    }

    /**
     * @see FlushingStrategyImpl#FlushingStrategyImpl(int)
     */
    public AsynchronousStoreAcquisition(
        GapFillingStartTimeInitStrategy strategy,
        int flushDataAmount,
        FileDeletionManager fileDeletionManager)
    {
        this(strategy, new FlushingStrategyImpl(flushDataAmount), fileDeletionManager);
    }

    /**
     * @see AbstractStoreAcquisition#AbstractStoreAcquisition
     */
    public AsynchronousStoreAcquisition(
        GapFillingStartTimeInitStrategy strategy,
        FlushingStrategy flush,
        FileDeletionManager fileDeletionManager)
    {
        this(strategy, flush, AcquisitionManager.DEFAULT_MAX_MEMORY_USAGE, fileDeletionManager);
    }

    /**
     * @see AbstractStoreAcquisition#AbstractStoreAcquisition
     */
    public AsynchronousStoreAcquisition(
        GapFillingStartTimeInitStrategy strategy,
        FlushingStrategy flush,
        int maxQueueSizeBytes,
        FileDeletionManager fileDeletionManager)
    {
        // Fixes the immediate gap filler queue size at 50 for every constructor that does not pass
        // one.
        this(strategy, flush, maxQueueSizeBytes, fileDeletionManager, 50);
    }

    public AsynchronousStoreAcquisition(GapFillingStartTimeInitStrategy strategy,
                                        FlushingStrategy flush,
                                        int maxQueueSizeBytes,
                                        FileDeletionManager fileDeletionManager,
                                        int immediateGapFillerQueueSize)
    {
        super(strategy, flush, fileDeletionManager, immediateGapFillerQueueSize);

        // The store thread is only built here; it runs once start is called through the critical
        // service.
        m_storeCriticalService = new StoreCriticalService(new StoreThread(maxQueueSizeBytes));
    }

    @Override
    public void start()
    {
        m_storeCriticalService.start();
    }

    @Override
    public void stop()
    {
        m_storeCriticalService.stop();
    }

    final StoreThread getStoreThread()
    {
        return m_storeCriticalService.getStoreThread();
    }

    @Override
    public void doProcessPacket(AddressableNPPacket packet)
        throws NPException
    {
        // Only appends to the queue, so storing happens on the store thread after this call
        // returns.
        getStoreThread().put(packet);
    }

    @Override
    protected boolean processPacketToStore(Store store, NPPacket packet)
        throws IOException
    {
        // Push and pop bracket the inherited store call in try/finally, so the monitor is removed
        // even if storing throws.
        ActivityMonitor activityMonitor = DefaultStoreFinder.get().getActivityMonitor();
        // The progress object is per thread and counts only when touched from the thread that
        // created it, so it resets the watchdog only when this runs on the store thread.
        StoreThread.StoreActivityProgress monitor = getStoreThread().getActivityProgress();

        activityMonitor.pushProgressMonitorTouchedByActivity(monitor);
        try
        {
            return super.processPacketToStore(store, packet);
        } finally
        {
            activityMonitor.popProgressMonitorTouchedByActivity(monitor);
        }
    }

    @Override
    protected void doBlockComplete()
    {
        // Queues the flush marker rather than flushing here, so the flush runs on the store thread
        // after every packet already queued.
        getStoreThread().blockComplete();
    }

    @Override
    protected void preCloseStore()
    {
        // Gives the queue up to the per-thread shutdown wait to drain before the store closes.
        getStoreThread().shutdown(MILLISECONDS_TO_WAIT_AT_SHUTDOWN_PER_THREAD);
    }

    @Override
    public boolean waitForAllPacketsToBeProcessed(long millisecondsToWait)
    {
        return getStoreThread().waitForAllPacketsToBeProcessed(millisecondsToWait);
    }

    @Override
    public int getNumPacketsWaitingToBeProcessed()
    {
        return getStoreThread().getNumPacketsWaiting();
    }

    @Override
    public int getPercentQueueFull()
    {
        return getStoreThread().getPercentUsed();
    }

    @Override
    public int getTotalDiscardCount()
    {
        return getStoreThread().getTotalDiscardCount();
    }

    public int getNumPacketsProcessed()
    {
        return getStoreThread().getObjectsProcessed();
    }

    private class StoreCriticalService
        extends AbstractCriticalService
    {
        private final StoreThread m_storeThread;

        public StoreCriticalService(StoreThread storeThread)
        {
            m_storeThread = storeThread;
        }

        final StoreThread getStoreThread()
        {
            return m_storeThread;
        }

        @Override
        public String getServiceName()
        {
            return STORE_ACQ;
        }

        @Override
        public void init()
        {}

        @Override
        protected String whyNotRunningOk()
        {
            // Reports the store thread's state and how long it has held it, e.g. "is not running
            // OK while flushing for 120 ms".
            return "is not running OK while " + m_storeThread.getCurrentState();
        }

        @Override
        protected boolean isRunningOk()
        {
            return m_storeThread.isRunningOk();
        }

        @Override
        protected void doStart()
        {
            // Starts the thread only when it is not already alive, so repeated starts do not call
            // start twice on a running thread.
            if ( !m_storeThread.isAlive() )
            {
                m_storeThread.start();
            }
        }

        @Override
        protected void doStop()
        {
            if ( m_storeThread.isAlive() )
            {
                m_storeThread.stop();
            }
        }

    }

    /**
     * Labels what the store thread is doing, for health messages. PACKET keeps the packet passed
     * to setPacket on the single shared constant, so it shows the most recently set packet. The
     * other constants return null from setPacket, so it is only called on PACKET.
     */
    enum State
    {
        WAITING,
        FLUSHING,
        PACKET
        {
            private AddressableNPPacket m_packet;

            @Override
            public String toString()
            {
                // Shows the packet and the band server it came from.
                return "processing packet: " + m_packet.getPacket() + " (from: " + m_packet.getBandServer() + ')';
            }

            @Override
            public State setPacket(AddressableNPPacket packet)
            {
                m_packet = packet;
                return this;
            }
        };

        public State setPacket(AddressableNPPacket packet)
        {
            return null;

        }

        @Override
        public String toString()
        {
            // Gives lowercase state names such as waiting and flushing in reports.
            return super.toString().toLowerCase();
        }
    }

    private class StoreThread
        extends WatchdogWatchableMemoryBufferedConsumer<AddressableNPPacket>
    {

        /**
         * Both fields are volatile because the store thread writes them while getCurrentState
         * reads them from the critical service's thread.
         */
        private volatile State m_state = State.WAITING;
        private volatile long m_stateStartMark = MonotonicTime.mark();

        /**
         * Creates one progress object per thread, bound to the thread that first asks for it.
         */
        private final ThreadLocal<StoreActivityProgress> m_storeActivityProgress
            = new ThreadLocal<StoreActivityProgress>()
            {
                @Override
                protected StoreActivityProgress initialValue()
                {
                    return new StoreActivityProgress(Thread.currentThread());
                }
            };

        /**
         * Sentinel that requests a flush. process finds it by identity before treating anything as
         * a packet, so its null contents are never stored.
         */
        private final AddressableNPPacket m_blockCompleteFlag = new AddressableNPPacket(null, null)
        {
            @Override
            public int sizeof()
            {
                return 0;
            }
        };

        StoreThread(int storeAcquisitionQueueSizeInPackets)
        {
            super(STORE_ACQ, storeAcquisitionQueueSizeInPackets);
        }

        final StoreActivityProgress getActivityProgress()
        {
            return m_storeActivityProgress.get();
        }

        final String getCurrentState()
        {
            // Combines the state text with the time since setState, e.g. "waiting for 35 ms".
            return m_state + " for " + MonotonicTime.elapsedMillis(m_stateStartMark) + " ms";
        }

        /**
         * Each change also restarts the elapsed-time mark, so reports show how long the current
         * state has lasted.
         */
        private State setState(State state)
        {
            m_state = state;
            m_stateStartMark = MonotonicTime.mark();

            return m_state;
        }

        // methods which appear to duplicate similar methods in the memoryBufferedConsumer

        final int getNumPacketsWaiting()
        {
            return getQsize();
        }

        void shutdown(long millisecondsToWait)
        {
            // Stops the thread whether or not the queue drained in time, then warns with the
            // number of packets left behind.
            waitForAllPacketsToBeProcessed(millisecondsToWait);

            stop();

            int unprocessedPackets = getQsize();
            if ( unprocessedPackets > 0 )
            {
                Log.warning(this, 1, "Stopped thread with " + unprocessedPackets + " packets still waiting to be processed!");
            }
        }

        boolean waitForAllPacketsToBeProcessed(long millisecondsToWait)
        {
            // A thread that is not alive counts as done, and true is returned without waiting.
            if ( !isAlive() )
            {
                return true;
            }

            boolean result = false;
            try
            {
                result = this.waitForDone(millisecondsToWait);
            } catch (InterruptedException e)
            {
                // An interrupt restores the caller's interrupt flag, and the method returns false.
                Thread.currentThread().interrupt();
            }

            return result;

        }

        // methods which queue packets and hand them to AbstractStoreAcquisition

        void put(AddressableNPPacket packet)
        {
            this.append(packet);
        }

        void blockComplete()
        {
            this.append(m_blockCompleteFlag);
        }

        @Override
        protected void process(AddressableNPPacket packet)
        {
            // After either branch the state goes back to waiting.
            if ( packet == m_blockCompleteFlag )
            {
                setState(State.FLUSHING);
                flushNow();

            } else
            {
                setState(State.PACKET.setPacket(packet));

                processPacketNow(packet, false);
            }

            setState(State.WAITING);
        }

        final void progressMade()
        {
            // Called by a progress touch on the store thread; it sets the watchdog timeout to 60
            // again so ongoing store work is not reported as a stall.
            setWdgTimeout(60);
        }

        final class StoreActivityProgress
            extends ActivityProgress
        {
            private final Thread m_thread;

            StoreActivityProgress(Thread thread)
            {
                m_thread = thread;
            }

            @Override
            public void touch()
            {
                // Touches from any other thread are ignored, so only the store thread's own
                // activity counts as its progress.
                if ( Thread.currentThread() == m_thread )
                {
                    getStoreThread().progressMade();
                }
            }
        }
    }

}
