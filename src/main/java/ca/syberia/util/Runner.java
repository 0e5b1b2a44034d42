package ca.syberia.util;

import ca.syberia.util.criticalservice.WatchdogTimer;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

/**
 * A task with its own thread.  Subclasses put the work in run() and keep
 * going while stayAlive is true; stop() clears it.
 * <p>
 * A runner can be watched: it sets a watchdog timeout (setWdgTimeout) and
 * must set it again before it runs out.  isRunningOk() is false when the
 * thread has died or the timeout has run out, and restart() then starts the
 * thread again or wakes a stuck one.
 */
public abstract class Runner implements Runnable, Stoppable
{
    /**
     * The run loop keeps going while this is true.
     */
    protected volatile boolean stayAlive = true;

    private final String m_name;
    private final WatchdogTimer m_watchdog;
    private volatile Thread m_thread;
    private volatile boolean m_started;
    private int m_priority = Thread.NORM_PRIORITY;
    private boolean m_daemon;
    private DescriptiveCondition m_runningOkCondition;

    /**
     * A runner named after its class.
     */
    public Runner()
    {
        m_name = Log.getSimpleName(getClass());
        m_watchdog = new WatchdogTimer();
    }

    public Runner(String name)
    {
        this(name, new WatchdogTimer());
    }

    /**
     * A runner watched through the given timer.
     */
    protected Runner(String name, WatchdogTimer watchdog)
    {
        m_name = name;
        m_watchdog = watchdog;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Starts run() on a new thread, unless it is already running.
     */
    public synchronized void start()
    {
        if (isAlive())
            return;
        stayAlive = true;
        m_watchdog.touch();
        Thread thread = new Thread(this, m_name);
        thread.setPriority(m_priority);
        thread.setDaemon(m_daemon);
        m_thread = thread;
        m_started = true;
        thread.start();
    }

    /**
     * Tells run() to finish; it returns once the loop sees this.
     */
    public void stop()
    {
        stayAlive = false;
    }

    /**
     * True once start() has been called.
     */
    public boolean isStarted()
    {
        return m_started;
    }

    public boolean isAlive()
    {
        Thread thread = m_thread;
        return thread != null && thread.isAlive();
    }

    /**
     * Waits for the thread to end; it must have been told to stop.
     */
    protected void join(long millis) throws InterruptedException
    {
        Thread thread = m_thread;
        if (thread != null && thread != Thread.currentThread())
            thread.join(millis);
    }

    /**
     * Sets the priority of the thread, the running one or the next one started.
     */
    public synchronized void setPriority(int priority)
    {
        m_priority = priority;
        Thread thread = m_thread;
        if (thread != null)
            thread.setPriority(priority);
    }

    public synchronized int getPriority()
    {
        Thread thread = m_thread;
        return (thread != null) ? thread.getPriority() : m_priority;
    }

    /**
     * A daemon thread does not keep the program running.  Applies to the next start().
     */
    public synchronized void setDaemon(boolean daemon)
    {
        m_daemon = daemon;
    }

    /**
     * Sleeps on the calling thread; an interrupt ends the sleep early.
     */
    protected void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // woken early, e.g. by restart(); the loop checks stayAlive next
        }
    }

    /**
     * Sets the time the runner may take before it must set the timeout
     * again, and starts it from now.
     * @param seconds 0 or less stops watching
     */
    protected void setWdgTimeout(int seconds)
    {
        m_watchdog.setTimeout(seconds);
    }

    /**
     * Starts the current watchdog timeout again from now.
     */
    protected void touchWatchdog()
    {
        m_watchdog.touch();
    }

    /**
     * True while the thread runs and its watchdog timeout has not run out.
     * Otherwise the reason is kept for whyNotIsRunningOk().
     */
    public boolean isRunningOk()
    {
        boolean ok = isAlive() && !m_watchdog.isExpired();
        if (ok)
            m_watchdog.clearWhyNot();
        else
            m_watchdog.setWhyNot(getRunningState());
        return ok;
    }

    /**
     * Why the last isRunningOk() was false, with any details added since;
     * empty if it was true.
     */
    public String whyNotIsRunningOk()
    {
        return m_watchdog.getWhyNot();
    }

    protected void setWhyNotIsRunningOk(String whyNot)
    {
        m_watchdog.setWhyNot(whyNot);
    }

    /**
     * Adds a detail to the reason given by whyNotIsRunningOk().
     */
    protected void appendToWhyNotIsRunningOk(String detail)
    {
        m_watchdog.appendWhyNot(detail);
    }

    protected void clearWhyNotIsRunningOk()
    {
        m_watchdog.clearWhyNot();
    }

    /**
     * What the runner is doing, for reports on why it is not running OK.
     */
    protected String whyNotRunningOk()
    {
        return getRunningState();
    }

    /**
     * A condition that holds while isRunningOk() is true, with the reasons
     * of this runner.
     */
    public synchronized DescriptiveCondition getRunningOkCondition()
    {
        if (m_runningOkCondition == null)
        {
            m_runningOkCondition = new AbstractDescriptiveCondition()
            {
                protected boolean checkCondition()
                {
                    return isRunningOk();
                }

                public String why()
                {
                    return getName() + " is running OK";
                }

                public String whyNot()
                {
                    String whyNot = whyNotIsRunningOk();
                    return (whyNot.length() > 0) ? whyNot : getRunningState();
                }
            };
        }
        return m_runningOkCondition;
    }

    /**
     * Why isRunningOk() is false: "not started", "stopped" or how long the
     * watchdog timeout has been overdue.
     */
    protected String getRunningState()
    {
        if (!m_started)
            return getName() + " is not started";
        if (!isAlive())
            return getName() + " has stopped";
        if (m_watchdog.isExpired())
        {
            return getName() + " is " + m_watchdog.getMillisOverdue() +
                " ms over its watchdog timeout of " + m_watchdog.getTimeout() + " s";
        }
        return getName() + " is running";
    }

    /**
     * Gets a runner that is not running OK going again: a dead thread is
     * started anew, a stuck one is interrupted and given a new timeout.
     */
    public synchronized void restart()
    {
        if (!isAlive())
        {
            Log.warning(this, 1, "Restarting " + getName());
            start();
        }
        else if (m_watchdog.isExpired())
        {
            Log.warning(this, 2, "Interrupting " + getName() + ", which is not responding");
            m_watchdog.touch();
            m_thread.interrupt();
        }
    }
}
