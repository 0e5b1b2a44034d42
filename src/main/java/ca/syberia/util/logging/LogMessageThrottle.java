package ca.syberia.util.logging;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

import java.util.HashMap;
import java.util.Map;

/**
 * Limits how often a repeated log message is written: a message with a
 * given error number is written at most once per period.  Messages held
 * back meanwhile are counted, and the count is added to the next message
 * with that number that is written.
 */
public class LogMessageThrottle
{
    private final long m_periodMillis;
    /**
     * Per error number: when it was last written and how many were held back since.
     */
    private final Map<Integer, Entry> m_entries = new HashMap<Integer, Entry>();

    /**
     * @param periodMillis shortest time between two messages with the same number
     */
    public LogMessageThrottle(long periodMillis)
    {
        m_periodMillis = periodMillis;
    }

    /**
     * Writes the message through {@link Log#report(Object, int, int, String)}
     * unless one with the same number was written less than a period ago.
     * @return true if the message was written
     */
    public boolean report(Object source, int errNum, int severity, String message)
    {
        if (!Log.isOn(severity))
            return false;
        int suppressed;
        synchronized (m_entries)
        {
            Entry entry = m_entries.get(Integer.valueOf(errNum));
            if (entry == null)
            {
                entry = new Entry();
                m_entries.put(Integer.valueOf(errNum), entry);
            }
            else if (MonotonicTime.elapsedMillis(entry.m_lastReportMark) < m_periodMillis)
            {
                entry.m_suppressed++;
                return false;
            }
            suppressed = entry.m_suppressed;
            entry.m_suppressed = 0;
            entry.m_lastReportMark = MonotonicTime.mark();
        }
        if (suppressed > 0)
            message = message + " (" + suppressed + " similar messages not logged)";
        Log.report(source, errNum, severity, message);
        return true;
    }

    /**
     * As {@link #report(Object, int, int, String)}, with the exception and its
     * stack trace added to the message.
     */
    public boolean report(Object source, int errNum, int severity, String message, Throwable t)
    {
        if (!Log.isOn(severity))
            return false;
        synchronized (m_entries)
        {
            Entry entry = m_entries.get(Integer.valueOf(errNum));
            if (entry != null && MonotonicTime.elapsedMillis(entry.m_lastReportMark) < m_periodMillis)
            {
                entry.m_suppressed++;
                return false;
            }
        }
        return report(source, errNum, severity, Log.appendStackTrace(message, t));
    }

    /**
     * Forgets the messages written, so the next of each number is written at once.
     */
    public void reset()
    {
        synchronized (m_entries)
        {
            m_entries.clear();
        }
    }

    private static class Entry
    {
        long m_lastReportMark = MonotonicTime.mark();
        int m_suppressed;
    }
}
