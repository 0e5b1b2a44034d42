/*
 * Holds while the watched task is unfinished, asking the observer on each check, which counts the
 * task complete once told so or once its monitor reaches 100 percent; why and whyNot name the
 * task.
 */
package ca.syberia.util.progress;

import ca.syberia.util.rules.AbstractDescriptiveCondition;

/**
 * Holds while the task watched by an observer is not complete.
 */
public class ProgressMonitorNotComplete extends AbstractDescriptiveCondition
{
    private final ProgressMonitorProgressingObserver m_observer;

    public ProgressMonitorNotComplete(ProgressMonitorProgressingObserver observer)
    {
        m_observer = observer;
    }

    protected boolean checkCondition()
    {
        return !m_observer.isComplete();
    }

    public String why()
    {
        return m_observer.getName() + " is not complete";
    }

    public String whyNot()
    {
        return m_observer.getName() + " is complete";
    }
}
