package ca.syberia.util.criticalservice;

import ca.syberia.util.rules.DescriptiveCondition;

/**
 * Something that runs on its own thread under a software watchdog
 * ({@link WatchdogTimer}), so that it can be checked for being stuck or
 * dead.  As a condition it holds while it is running OK.
 */
public interface WatchdogWatchable extends DescriptiveCondition
{
    /**
     * True once it has been started.
     */
    boolean isStarted();

    /**
     * True if it is running and its watchdog has not run out.
     */
    boolean isRunningOk();
}
