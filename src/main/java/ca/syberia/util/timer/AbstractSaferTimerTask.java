package ca.syberia.util.timer;

import ca.syberia.util.Log;

import java.util.TimerTask;

/**
 * A timer task that logs what it throws instead of letting it end the
 * Timer's thread, which would cancel every other task of that timer.
 */
public abstract class AbstractSaferTimerTask extends TimerTask
{
    private final String m_name;

    /**
     * @param name names the task in the log
     */
    public AbstractSaferTimerTask(String name)
    {
        m_name = name;
    }

    public final void run()
    {
        try
        {
            doRun();
        }
        catch (RuntimeException e)
        {
            Log.error(m_name, 0, "Timer task failed", e);
        }
        catch (Error e)
        {
            Log.error(m_name, 1, "Timer task failed", e);
        }
    }

    /**
     * The work of the task.
     */
    protected abstract void doRun();
}
