package ca.syberia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the progress of a long task, from 0 to 100 percent, for display
 * or for other tasks waiting on it.  The task may also leave an exception
 * when it fails, and named results when it succeeds.
 * <p>
 * A monitor can be linked to another one, to which it passes its progress
 * scaled into a range of percents: a monitor linked to a parent over 50 to
 * 100 moves the parent to 75 when it reaches 50.  Exceptions and results
 * are passed on to the linked monitor as well.
 */
public class ProgressMonitor
{
    private static final float COMPLETE = 100.0F;

    private final String m_name;
    private float m_percentDone;
    private Exception m_exception;
    private final Map m_results = new HashMap();

    /**
     * The monitor progress is passed to, and the range it is scaled into.
     */
    private ProgressMonitor m_linkedMonitor;
    private float m_linkedStartPercent;
    private float m_linkedEndPercent;

    public ProgressMonitor(String name)
    {
        m_name = name;
    }

    /**
     * A monitor whose 0 to 100 percent moves the parent from startPercent to endPercent; with no
     * parent (a request that nobody follows) it follows the task alone.
     */
    public ProgressMonitor(ProgressMonitor parent, int startPercent, int endPercent)
    {
        this(parent == null ? null : parent.getName());
        setSubMonitor(parent, startPercent, endPercent);
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Passes this monitor's progress on to monitor, scaled into startPercent
     * to endPercent.  Exceptions and results are passed on too.
     */
    public synchronized void setSubMonitor(ProgressMonitor monitor, int startPercent, int endPercent)
    {
        m_linkedMonitor = monitor;
        m_linkedStartPercent = startPercent;
        m_linkedEndPercent = endPercent;
    }

    /**
     * Sets the progress, limited to 0 to 100.
     */
    public void setPercentDone(int percentDone)
    {
        changePercentDone(percentDone);
    }

    public synchronized int getPercentDone()
    {
        return (int)m_percentDone;
    }

    /**
     * Progress with the fraction of a percent.
     */
    protected synchronized float getExactPercentDone()
    {
        return m_percentDone;
    }

    /**
     * Sets the progress to the given percent, limited to 0 to 100, and passes
     * it on to the linked monitor.
     */
    protected void changePercentDone(float percentDone)
    {
        float newPercent = Math.max(0.0F, Math.min(COMPLETE, percentDone));
        ProgressMonitor linked;
        float linkedPercent;
        synchronized (this)
        {
            m_percentDone = newPercent;
            linked = m_linkedMonitor;
            linkedPercent = m_linkedStartPercent +
                newPercent * (m_linkedEndPercent - m_linkedStartPercent) / COMPLETE;
        }
        if (linked != null)
            linked.setPercentDone(Math.round(linkedPercent));
    }

    /**
     * Records the exception that made the task fail.
     */
    public void setException(Exception exception)
    {
        ProgressMonitor linked;
        synchronized (this)
        {
            m_exception = exception;
            linked = m_linkedMonitor;
        }
        if (linked != null)
            linked.setException(exception);
    }

    public synchronized Exception getException()
    {
        return m_exception;
    }

    /**
     * True unless an exception was recorded.
     */
    public synchronized boolean isSuccessful()
    {
        return m_exception == null;
    }

    /**
     * Records a named result of the task.
     */
    public void addResult(String name, Object value)
    {
        ProgressMonitor linked;
        synchronized (this)
        {
            m_results.put(name, value);
            linked = m_linkedMonitor;
        }
        if (linked != null)
            linked.addResult(name, value);
    }

    /**
     * The named result, or null if there is none.
     */
    public synchronized Object getResult(String name)
    {
        return m_results.get(name);
    }
}
