package ca.syberia.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread-safe running count held in a long.
 */
public class LongCounter
{
    private final AtomicLong m_count = new AtomicLong();

    public LongCounter()
    {
    }

    /**
     * Adds to the count.
     */
    public void increment(long amount)
    {
        m_count.addAndGet(amount);
    }

    public long get()
    {
        return m_count.get();
    }
}
