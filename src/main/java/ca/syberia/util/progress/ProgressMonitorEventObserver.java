package ca.syberia.util.progress;

/**
 * Told about the progress of a {@link ProgressMonitor}.
 */
public interface ProgressMonitorEventObserver
{
    /**
     * The monitored task has made progress or reported activity.
     */
    void progressMade();

    /**
     * The monitored task is done.
     */
    void complete();
}
