package ca.syberia.util.criticalservice;

/**
 * Something that runs on its own thread under a software watchdog
 * ({@link WatchdogTimer}), so that it can be checked for being stuck or dead.
 */
public interface WatchdogWatchable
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
