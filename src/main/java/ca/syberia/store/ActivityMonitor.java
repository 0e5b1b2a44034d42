package ca.syberia.store;

import ca.syberia.util.progress.ActivityProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the store's reads and writes. Those waiting on the store can push a progress monitor,
 * which every activity touches until it is popped again, so a long store operation does not look
 * like a stall to a watchdog.
 */
public class ActivityMonitor
{
    private int m_activityCount = 0;

    private final List<ActivityProgress> m_monitors = new ArrayList<ActivityProgress>();

    /**
     * Records one read or write of the store.
     */
    public void activity()
    {
        ActivityProgress[] monitors;
        synchronized (this) {
            m_activityCount++;
            if (m_monitors.isEmpty())
                return;
            monitors = m_monitors.toArray(new ActivityProgress[m_monitors.size()]);
        }
        for (ActivityProgress monitor : monitors)
            monitor.touch();
    }

    /**
     * The number of activities so far; compare two readings to tell whether the store was busy
     * in between.
     */
    public synchronized int getLastActivityCount()
    {
        return m_activityCount;
    }

    public synchronized void pushProgressMonitorTouchedByActivity(ActivityProgress monitor)
    {
        m_monitors.add(monitor);
    }

    /**
     * Removes the monitor most recently pushed that is this one.
     */
    public synchronized void popProgressMonitorTouchedByActivity(ActivityProgress monitor)
    {
        int index = m_monitors.lastIndexOf(monitor);
        if (index >= 0)
            m_monitors.remove(index);
    }
}
