package ca.syberia.util.criticalservice;

import ca.syberia.util.MonotonicTime;

/**
 * A critical service that is given time to get going: for a while after
 * it is started it counts as running OK whatever isRunningOk() says.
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
        m_startMark = MonotonicTime.mark();
        super.start();
    }

    protected boolean checkCondition()
    {
        if (isStarted() && MonotonicTime.elapsedMillis(m_startMark) < m_delayMillis)
            return true;
        return super.checkCondition();
    }
}
