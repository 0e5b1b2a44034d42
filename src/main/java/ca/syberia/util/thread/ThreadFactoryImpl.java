package ca.syberia.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after a prefix and a number: "prefix-1", "prefix-2", ...
 */
public class ThreadFactoryImpl implements ThreadFactory
{
    private final String m_prefix;
    private final boolean m_daemon;
    private final AtomicInteger m_count = new AtomicInteger();

    public ThreadFactoryImpl(String prefix)
    {
        this(prefix, false);
    }

    /**
     * @param daemon true to make daemon threads, which do not keep the program running
     */
    protected ThreadFactoryImpl(String prefix, boolean daemon)
    {
        m_prefix = prefix;
        m_daemon = daemon;
    }

    public Thread newThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, m_prefix + "-" + m_count.incrementAndGet());
        thread.setDaemon(m_daemon);
        return thread;
    }
}
