package ca.syberia.util.progress;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the progress of a task, from 0 to 100 percent, until the task
 * calls setDone().  Besides what {@link ca.syberia.util.ProgressMonitor}
 * does, it
 * <ul>
 * <li>tells observers about each progress and about completion, which
 *     watchdogs use to see that a task is alive ({@link #touch()} reports
 *     activity without progress);</li>
 * <li>can be a part of a parent monitor: a child given a share of 25
 *     percent moves its parent by 25 percent from 0 to 100;</li>
 * <li>logs its completion, with the time taken, at its log level
 *     (Log.DEBUG unless given; Log.UNKNOWN never logs);</li>
 * <li>carries a message describing the current step.</li>
 * </ul>
 */
public class ProgressMonitor extends ca.syberia.util.ProgressMonitor
{
    private static final float COMPLETE = 100.0F;

    private final int m_logLevel;
    private final List<ProgressMonitorEventObserver> m_observers =
        new CopyOnWriteArrayList<ProgressMonitorEventObserver>();

    /**
     * Parent this monitor is a share of, the share in percent of the parent,
     * and whether the parent is done when this monitor is.
     */
    private final ProgressMonitor m_parent;
    private final float m_share;
    private final boolean m_completesParent;

    private long m_startMark = MonotonicTime.mark();
    private volatile boolean m_done;
    private String m_message;
    private int m_numIncrements;
    /**
     * Who last reported progress, for the progress report.
     */
    private String m_lastProgressBy;

    public ProgressMonitor(String name)
    {
        this(name, Log.DEBUG);
    }

    /**
     * @param logLevel level at which completion is logged
     */
    public ProgressMonitor(String name, int logLevel)
    {
        super(name);
        m_logLevel = logLevel;
        m_parent = null;
        m_share = 0;
        m_completesParent = false;
    }

    /**
     * A monitor that is the given share (in percent) of the parent.
     */
    public ProgressMonitor(String name, ProgressMonitor parent, float share)
    {
        this(name, parent, share, false);
    }

    /**
     * A monitor that is the given share (in percent) of the parent.
     * @param completesParent true to mark the parent done when this monitor is done
     */
    public ProgressMonitor(String name, ProgressMonitor parent, float share, boolean completesParent)
    {
        this(name, parent, share, completesParent, parent == null ? Log.DEBUG : parent.m_logLevel);
    }

    /**
     * A monitor that is the given share (in percent) of the parent.
     * @param completesParent true to mark the parent done when this monitor is done
     * @param logLevel level at which completion is logged
     */
    public ProgressMonitor(String name, ProgressMonitor parent, float share, boolean completesParent,
        int logLevel)
    {
        super(name);
        m_logLevel = logLevel;
        m_parent = parent;
        m_share = share;
        m_completesParent = completesParent;
    }

    /**
     * A monitor, named as its parent, that is the given share (in percent) of the parent.
     * @param completesParent true to mark the parent done when this monitor is done
     */
    public ProgressMonitor(ProgressMonitor parent, float share, boolean completesParent)
    {
        this(parent.getName(), parent, share, completesParent);
    }

    public void addObserver(ProgressMonitorEventObserver observer)
    {
        m_observers.add(observer);
    }

    public void removeObserver(ProgressMonitorEventObserver observer)
    {
        m_observers.remove(observer);
    }

    /**
     * Sets the progress, limited to 0 to 100.
     * @param caller the object making the progress
     */
    public void setPercentDone(Object caller, int percentDone)
    {
        setLastProgressBy(caller);
        changePercentDone(percentDone);
    }

    /**
     * Adds to the progress.
     * @param caller the object making the progress
     * @param log true to log the new progress at the monitor's log level
     */
    public void incrementPercentDone(Object caller, float percent, boolean log)
    {
        setLastProgressBy(caller);
        synchronized (this)
        {
            changePercentDone(getExactPercentDone() + percent);
        }
        if (log && Log.isOn(m_logLevel))
            Log.report(caller, 0, m_logLevel, getName() + ": " + getPercentDone() + "% done");
    }

    /**
     * Logs a step of the task at the given level and makes it the message.
     * @param caller the object making the progress, named in the log
     */
    public void reportProgress(Object caller, int logLevel, String message)
    {
        setLastProgressBy(caller);
        setMessage(message);
        touch();
        if (Log.isOn(logLevel))
            Log.report(caller, 0, logLevel, getName() + ": " + message);
    }

    /**
     * Divides the task into steps, each of which {@link #increment(Object, boolean)} counts.
     */
    public synchronized void setNumIncrements(int numIncrements)
    {
        m_numIncrements = numIncrements;
    }

    /**
     * Counts one of the steps given by setNumIncrements.
     * @param log true to log the new progress at the monitor's log level
     */
    public void increment(Object caller, boolean log)
    {
        int numIncrements;
        synchronized (this)
        {
            numIncrements = m_numIncrements;
        }
        if (numIncrements > 0)
            incrementPercentDone(caller, COMPLETE / numIncrements, log);
        else
            touch();
    }

    /**
     * Passes progress on to the parent (this monitor's share of it) and tells
     * the observers.
     */
    @Override
    protected void changePercentDone(float percentDone)
    {
        float oldPercent = getExactPercentDone();
        super.changePercentDone(percentDone);
        float newPercent = getExactPercentDone();
        if (m_parent != null && newPercent != oldPercent)
            m_parent.incrementPercentDone(getName(), (newPercent - oldPercent) * m_share / COMPLETE, false);
        for (ProgressMonitorEventObserver observer : m_observers)
        {
            observer.progressMade();
        }
    }

    /**
     * Reports that the task is active without changing its progress.
     */
    public void touch()
    {
        for (ProgressMonitorEventObserver observer : m_observers)
        {
            observer.progressMade();
        }
        if (m_parent != null)
            m_parent.touch();
    }

    /**
     * Marks the task done, at 100 percent, and logs it at the monitor's level.
     * @param caller the object finishing the task, named in the log
     */
    public void setDone(Object caller)
    {
        setDone(caller, m_logLevel, null);
    }

    /**
     * Marks the task done, at 100 percent, and logs it with the message at the given level.
     * @param caller the object finishing the task, named in the log
     */
    public void setDone(Object caller, int logLevel, String message)
    {
        finish(caller);
        if (Log.isOn(logLevel))
        {
            Log.report(caller, 0, logLevel, getName() + " done in " + getTimeElapsed() + "ms" +
                ((message == null) ? "" : ": " + message));
        }
    }

    /**
     * Marks the task done, at 100 percent, without logging.
     */
    public void setDoneNoLogging(Object caller)
    {
        finish(caller);
    }

    private void finish(Object caller)
    {
        setLastProgressBy(caller);
        changePercentDone(COMPLETE);
        m_done = true;
        for (ProgressMonitorEventObserver observer : m_observers)
        {
            observer.complete();
        }
        if (m_completesParent && m_parent != null && !m_parent.isDone())
            m_parent.setDoneNoLogging(caller);
    }

    /**
     * True once setDone has been called.
     */
    public boolean isDone()
    {
        return m_done;
    }

    /**
     * True once the task has reached 100 percent, by its progress or by setDone.
     */
    public boolean isComplete()
    {
        return m_done || getExactPercentDone() >= COMPLETE;
    }

    /**
     * Milliseconds since the monitor was made (or restarted).
     */
    public synchronized long getTimeElapsed()
    {
        return MonotonicTime.elapsedMillis(m_startMark);
    }

    /**
     * Describes the current step of the task.
     */
    public synchronized void setMessage(String message)
    {
        m_message = message;
    }

    public synchronized String getMessage()
    {
        return m_message;
    }

    public synchronized void clearMessage()
    {
        m_message = null;
    }

    /**
     * A line on how far the task is, e.g.
     * "Process Data Block: 45% done after 1200ms (last progress by GapFiller)".
     */
    public String getProgressReport()
    {
        StringBuffer report = new StringBuffer(getName());
        report.append(": ");
        report.append(isDone() ? "done" : (getPercentDone() + "% done"));
        report.append(" after ").append(getTimeElapsed()).append("ms");
        String lastProgressBy;
        synchronized (this)
        {
            lastProgressBy = m_lastProgressBy;
        }
        if (lastProgressBy != null)
            report.append(" (last progress by ").append(lastProgressBy).append(')');
        return report.toString();
    }

    private synchronized void setLastProgressBy(Object caller)
    {
        if (caller != null)
        {
            m_lastProgressBy = (caller instanceof String) ? (String)caller
                : Log.getSimpleName(caller.getClass());
        }
    }

    /**
     * Puts the monitor back to its state when made: 0 percent, not done, no
     * message, time counted from now.
     */
    void restartMonitor()
    {
        synchronized (this)
        {
            m_done = false;
            m_message = null;
            m_lastProgressBy = null;
            m_startMark = MonotonicTime.mark();
        }
        changePercentDone(0);
    }
}
