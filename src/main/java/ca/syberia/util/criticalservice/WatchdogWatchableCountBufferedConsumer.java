package ca.syberia.util.criticalservice;

import ca.syberia.util.Queue;
import ca.syberia.util.consumer.CountBufferedConsumer;

/**
 * A {@link CountBufferedConsumer} that a watchdog checks: it is running OK
 * while its thread lives and each object is processed within the watchdog
 * timeout it sets (setWdgTimeout).
 */
public abstract class WatchdogWatchableCountBufferedConsumer<T> extends CountBufferedConsumer<T>
    implements WatchdogWatchable
{
    public WatchdogWatchableCountBufferedConsumer(String name, int maxQueueLength)
    {
        super(name, maxQueueLength);
    }

    public WatchdogWatchableCountBufferedConsumer(String name, Queue<T> queue, int maxQueueLength)
    {
        super(name, queue, maxQueueLength);
    }

    /**
     * The condition methods answer for getRunningOkCondition().
     */
    public boolean conditionMet()
    {
        return getRunningOkCondition().conditionMet();
    }

    public String why()
    {
        return getRunningOkCondition().why();
    }

    public String whyNot()
    {
        return getRunningOkCondition().whyNot();
    }

    public String whyLast()
    {
        return getRunningOkCondition().whyLast();
    }

    public String whyNotLast()
    {
        return getRunningOkCondition().whyNotLast();
    }
}
