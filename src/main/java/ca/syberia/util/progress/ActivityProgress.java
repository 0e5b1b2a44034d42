package ca.syberia.util.progress;

/**
 * Told about each activity of a task that it follows, such as each read or
 * write of the store, so that a long task is seen to be alive.
 */
public abstract class ActivityProgress
{
    /**
     * The task has done something.
     */
    public abstract void touch();
}
