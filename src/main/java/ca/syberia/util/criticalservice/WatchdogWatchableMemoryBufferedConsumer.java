package ca.syberia.util.criticalservice;

import ca.syberia.util.Sizable;
import ca.syberia.util.consumer.MemoryBufferedConsumer;

/**
 * A {@link MemoryBufferedConsumer} that a watchdog checks: it is running OK
 * while its thread lives and each object is processed within the watchdog
 * timeout it sets (setWdgTimeout).
 */
public abstract class WatchdogWatchableMemoryBufferedConsumer<T extends Sizable>
    extends MemoryBufferedConsumer<T>
    implements WatchdogWatchable
{
    public WatchdogWatchableMemoryBufferedConsumer(String name, int maxMemoryUsage)
    {
        super(name, maxMemoryUsage);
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
