package ca.syberia.util.progress;

import ca.syberia.util.rules.AbstractDescriptiveCondition;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds when every watched task is complete or has made progress since the
 * condition was last checked, i.e. none of them is stuck.
 */
public class ProgressMonitorsProgressingOrComplete extends AbstractDescriptiveCondition
{
    private final List<ProgressMonitorProgressingObserver> m_observers =
        new CopyOnWriteArrayList<ProgressMonitorProgressingObserver>();
    /**
     * The observer that failed the last check, for whyNot().
     */
    private volatile ProgressMonitorProgressingObserver m_stuck;

    public void add(ProgressMonitorProgressingObserver observer)
    {
        m_observers.add(observer);
    }

    protected boolean checkCondition()
    {
        ProgressMonitorProgressingObserver stuck = null;
        for (ProgressMonitorProgressingObserver observer : m_observers)
        {
            // every observer is asked, so each one's progress flag is cleared
            boolean progressed = observer.takeProgressed();
            if (!progressed && !observer.isComplete() && stuck == null)
                stuck = observer;
        }
        m_stuck = stuck;
        return stuck == null;
    }

    public String why()
    {
        return "All monitored tasks are progressing or complete";
    }

    public String whyNot()
    {
        ProgressMonitorProgressingObserver stuck = m_stuck;
        if (stuck == null)
            return "A monitored task is not progressing";
        return stuck.getName() + " is not progressing: " + stuck.getProgressReport();
    }
}
