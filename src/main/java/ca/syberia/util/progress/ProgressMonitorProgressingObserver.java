package ca.syberia.util.progress;

/**
 * Watches a {@link ProgressMonitor} and remembers whether it has made
 * progress since last asked, and whether it is complete.
 */
public class ProgressMonitorProgressingObserver
    implements ProgressMonitorEventObserver
{
    private final ProgressMonitor m_monitor;
    private final String m_name;
    private volatile boolean m_progressed;
    private volatile boolean m_complete;

    /**
     * @param name what the monitored task is called in reasons, e.g. "System startup"
     */
    public ProgressMonitorProgressingObserver(ProgressMonitor monitor, String name)
    {
        m_monitor = monitor;
        m_name = name;
        m_complete = monitor.isComplete();
        monitor.addObserver(this);
    }

    public void progressMade()
    {
        m_progressed = true;
        m_complete = false;
    }

    public void complete()
    {
        m_complete = true;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * True if the task made progress since the last call; clears that.
     */
    public boolean takeProgressed()
    {
        boolean progressed = m_progressed;
        m_progressed = false;
        return progressed;
    }

    public boolean isComplete()
    {
        return m_complete || m_monitor.isComplete();
    }

    /**
     * The monitor's progress report.
     */
    public String getProgressReport()
    {
        return m_monitor.getProgressReport();
    }
}
