/*
 * Decides when accumulated data should be flushed, from the amount read since the last flush and
 * the time since it. Each shouldDoFlush call adds to a counter. It answers true only once the
 * minimum idle time has passed and either the data threshold or the maximum idle time is exceeded.
 * A true answer resets both the counter and the timer. A failure reported through
 * setFlushSucceeded makes the next shouldDoFlush call answer true at once.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;

public class FlushingStrategyImpl implements FlushingStrategy
{
    public static final long DEFAULT_MAX_IDLE_TIME_BETWEEN_FLUSHES = Time.secondsToMillis(30);
    public static final long DEFAULT_MIN_IDLE_TIME_BETWEEN_FLUSHES = Time.secondsToMillis(10);
    /**
     * 500 * 1024 = 512,000.
     */
    public static final long DEFAULT_FLUSH_DATA_AMOUNT =  500 * 1024;

    private final long m_flushDataAmount;
    private final long m_minIdleTimeBetweenFlushes;
    private final long m_maxIdleTimeBetweenFlushes;

    private int m_dataReadSinceLastFlush;
    /**
     * The timer starts at construction, so no data- or time-based flush can happen within the
     * minimum idle time of creating the object.
     */
    private long m_lastFlushTimeMark = MonotonicTime.mark();
    private boolean m_flushSucceeded = true;

    private boolean m_forceFlushAfterFailure = false;

    public FlushingStrategyImpl()
    {
        this(DEFAULT_FLUSH_DATA_AMOUNT, DEFAULT_MAX_IDLE_TIME_BETWEEN_FLUSHES, DEFAULT_MIN_IDLE_TIME_BETWEEN_FLUSHES);
    }

    public FlushingStrategyImpl(int flushDataAmount)
    {
        this(flushDataAmount, DEFAULT_MAX_IDLE_TIME_BETWEEN_FLUSHES, DEFAULT_MIN_IDLE_TIME_BETWEEN_FLUSHES);
    }

    /**
     * Maximum comes before minimum here. If the minimum is not below the maximum, every call past
     * the minimum idle time flushes.
     */
    public FlushingStrategyImpl(long flushDataAmount, long maxTimeBetweenFlushes, long minTimeBetweenFlushes)
    {
        m_flushDataAmount = flushDataAmount;
        m_maxIdleTimeBetweenFlushes = maxTimeBetweenFlushes;
        m_minIdleTimeBetweenFlushes = minTimeBetweenFlushes;
    }

    @Override
    public int getAmountOfDataToReadFromFile()
    {
        // With the default amount this gives 512,000 + 1,024 = 513,024.
        return (int) (getFlushDataAmount() + 1024);
    }

    public long getFlushDataAmount()
    {
        return m_flushDataAmount;
    }

    public long getMaxIdleTimeBetweenFlushes()
    {
        return m_maxIdleTimeBetweenFlushes;
    }

    public long getMinIdleTimeBetweenFlushes()
    {
        return m_minIdleTimeBetweenFlushes;
    }

    @Override
    public boolean shouldDoFlush(int newDataRead)
    {
        if (m_forceFlushAfterFailure)
        {
            // The forced path neither counts newDataRead nor checks the timers.
            m_forceFlushAfterFailure = false;
            resetCounters();
            return true;
        }
        else
        {
            m_dataReadSinceLastFlush += newDataRead;
            long sinceLastFlush = MonotonicTime.elapsedMillis(m_lastFlushTimeMark);
            // Example with defaults: 15 s since the last flush and 600,000 read gives true; 15 s
            // and 100,000 gives false; 31 s gives true whatever was read. Under 10 s the answer is
            // false, though the data is still counted.
            if (sinceLastFlush > getMinIdleTimeBetweenFlushes())
            {
                boolean result =
                    getDataReadSinceLastFlush() > getFlushDataAmount() || sinceLastFlush > getMaxIdleTimeBetweenFlushes();
                if (result)
                {
                    resetCounters();
                }
                return result;
            }
            else
            {
                return false;
            }
        }
    }

    private void resetCounters()
    {
        m_lastFlushTimeMark = MonotonicTime.mark();
        m_dataReadSinceLastFlush = 0;
    }

    @Override
    public int getDataReadSinceLastFlush()
    {
        return m_dataReadSinceLastFlush;
    }

    @Override
    public boolean isFlushSucceeded()
    {
        return m_flushSucceeded;
    }

    @Override
    public void setFlushSucceeded(boolean success)
    {
        // Only a failure sets the force flag; a later success leaves it set until shouldDoFlush
        // consumes it.
        if (!success)
            m_forceFlushAfterFailure = true;

        m_flushSucceeded = success;
    }
}
