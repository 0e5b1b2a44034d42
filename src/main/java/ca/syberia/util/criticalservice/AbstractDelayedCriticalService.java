package ca.syberia.util.criticalservice;

import ca.syberia.util.MonotonicTime;

/**
 * A critical service that is given time to get going: for a while after
 * it is started it counts as running OK; after that, as
 * checkIsRunningOK() says.
 */
public abstract class AbstractDelayedCriticalService extends AbstractCriticalService
{
    private final long m_delayMillis;
    private volatile long m_startMark;

    /**
     * @param delayMillis time after start() before the service is judged
     */
    protected AbstractDelayedCriticalService(long delayMillis)
    {
        m_delayMillis = delayMillis;
    }

    public void start()
    {
        if (!isStarted())
            m_startMark = MonotonicTime.mark();
        super.start();
    }

    /**
     * True during the delay after start(), then checkIsRunningOK().
     */
    protected boolean isRunningOk()
    {
        if (isStarted() && MonotonicTime.elapsedMillis(m_startMark) < m_delayMillis)
            return true;
        return checkIsRunningOK();
    }

    /**
     * Whether the service is running OK, once the delay is over.
     */
    protected abstract boolean checkIsRunningOK();
}
