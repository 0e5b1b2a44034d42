/*
 * Wraps a memory-buffered watchdog consumer so that its health report says what it is doing and
 * for how long. put passes blocks straight to append, and process brackets each doProcess call,
 * setting the operation to "process packet" before it and back to "waiting for new packets" after
 * it. Each change restarts a monotonic timer. When the base isRunningOk check fails, the failure
 * reason is extended with the progress report of a set, unfinished monitor, or otherwise with the
 * current operation and its age. Subclasses set the monitor and add packet counts.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Sizable;
import ca.syberia.util.criticalservice.WatchdogWatchableMemoryBufferedConsumer;
import ca.syberia.util.progress.ProgressMonitor;

/**
 * A wrapper class which adds a processMonitor notion to the WatchdogWatchableMemoryBufferedConsumer
 *
 * @param <T>
 */
public abstract class ProgressableWatchdogWatchableMemoryBufferedConsumer<T extends Sizable> extends WatchdogWatchableMemoryBufferedConsumer<T>
{
    /** Descriptions of the current operation */
    private static final String OPERATION_STARTING = "starting";
    private static final String OPERATION_PROCESS = "process packet";
    private static final String OPERATION_WAITING = "waiting for new packets";

    // the process monitor is set by subclasses through setProcessMonitor()
    private volatile ProgressMonitor m_processMonitor;
    
    // what the consumer is currently doing, and since when;
    // reported when the consumer is not running ok
    private volatile String m_currentOperation = OPERATION_STARTING;
    /**
     * The timer starts at construction, so until the first process call the report reads "starting
     * for N ms", measured from when the object was built.
     */
    private volatile long m_currentOperationStartMark = MonotonicTime.mark();

    /**
     * Accumulates the totals and retransmit counts passed to incrementNumPackets; only the total
     * is read back, through getNumPackets.
     */
    private final PacketCounter m_numPackets = new PacketCounter();

    public ProgressableWatchdogWatchableMemoryBufferedConsumer(String name, int maxMemoryUsage)
    {
        super(name, maxMemoryUsage);
        setDaemon(true);
    }

    protected boolean put(T block)
    {
        return append(block);
    }

    protected final void process(T obj)
    {
        setCurrentOperation(OPERATION_PROCESS);
        
        try
        {
            doProcess(obj);
        }
        finally
        {
            // In finally, so a doProcess that throws still returns the state to waiting and
            // restarts the timer, instead of leaving "process packet" with an ever-growing age.
            setCurrentOperation(OPERATION_WAITING);
        }
    }
    
    protected abstract void doProcess(T obj);

    public synchronized boolean isRunningOk()
    {
        if (super.isRunningOk())
        {
            return true;
        }
        
        ProgressMonitor monitor = getProcessMonitor();
        // A monitor that reports done carries no useful progress, so the fallback text is used
        // instead, e.g. "while waiting for new packets for 1200 ms".
        if (monitor != null && (!monitor.isDone()))
        {
            String additionalInfo = monitor.getProgressReport();
            appendToWhyNotIsRunningOk(additionalInfo);
        }
        else
        {
            appendToWhyNotIsRunningOk("while " + getCurrentOperation());
        }
        
        return false;
    }

    protected ProgressMonitor getProcessMonitor()
    {
        return m_processMonitor;
    }

    protected void setProcessMonitor(ProgressMonitor processMonitor)
    {
        m_processMonitor = processMonitor;
    }

    protected String getCurrentOperation()
    {
        return m_currentOperation + " for " + MonotonicTime.elapsedMillis(m_currentOperationStartMark) + " ms";
    }

    protected void setCurrentOperation(String currentOperation)
    {
        m_currentOperation = currentOperation;
        m_currentOperationStartMark = MonotonicTime.mark();
    }

    protected int getNumPackets()
    {
        return m_numPackets.getTotal();
    }

    protected void incrementNumPackets(PacketCounter numPackets)
    {
        m_numPackets.increment(numPackets);
    }
}
