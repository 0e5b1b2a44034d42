package ca.syberia.util.criticalservice;

import ca.syberia.util.MonotonicTime;

/**
 * A software watchdog for a thread: the thread sets a timeout and must
 * come back (touch the timer, or set a new timeout) before it runs out.
 * A thread that does not is taken to be stuck.  No timeout set means no
 * watching.  The timer also keeps the explanation of why its owner is not
 * running OK, for reports.
 */
public class WatchdogTimer
{
    private static final long MS_PER_SECOND = 1000L;

    private volatile long m_timeoutMillis;
    private volatile long m_deadlineMark;
    private final StringBuffer m_whyNot = new StringBuffer();

    public WatchdogTimer()
    {
    }

    /**
     * Sets the timeout and starts it from now.
     * @param seconds time allowed before the next touch; 0 or less stops watching
     */
    public void setTimeout(int seconds)
    {
        m_timeoutMillis = seconds * MS_PER_SECOND;
        touch();
    }

    /**
     * The timeout in seconds, 0 when not watching.
     */
    public int getTimeout()
    {
        return (int)(m_timeoutMillis / MS_PER_SECOND);
    }

    /**
     * Starts the current timeout again from now.
     */
    public void touch()
    {
        m_deadlineMark = MonotonicTime.addMillis(m_timeoutMillis);
    }

    /**
     * True if a timeout is set and has run out.
     */
    public boolean isExpired()
    {
        return m_timeoutMillis > 0 && MonotonicTime.mark() > m_deadlineMark;
    }

    /**
     * Milliseconds since the timeout ran out, 0 if it has not.
     */
    public long getMillisOverdue()
    {
        if (!isExpired())
            return 0;
        return MonotonicTime.mark() - m_deadlineMark;
    }

    public String getWhyNot()
    {
        synchronized (m_whyNot)
        {
            return m_whyNot.toString();
        }
    }

    public void setWhyNot(String whyNot)
    {
        synchronized (m_whyNot)
        {
            m_whyNot.setLength(0);
            if (whyNot != null)
                m_whyNot.append(whyNot);
        }
    }

    /**
     * Adds to the explanation, separated by a space.
     */
    public void appendWhyNot(String text)
    {
        synchronized (m_whyNot)
        {
            if (m_whyNot.length() > 0)
                m_whyNot.append(' ');
            m_whyNot.append(text);
        }
    }

    public void clearWhyNot()
    {
        setWhyNot(null);
    }
}
