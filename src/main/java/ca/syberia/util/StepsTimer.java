package ca.syberia.util;

/**
 * Times the steps of a task and reports a task that took too long.
 */
public interface StepsTimer
{
    /**
     * Marks the end of a step, named by a text or by the object that did it.
     */
    void recordStepCompletion(Object step);

    /**
     * Reports the steps if the task so far took longer than the given time.
     */
    void checkTotalTime(long maxMillis);
}
