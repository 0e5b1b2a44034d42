package ca.syberia.util.progress;

/**
 * A progress monitor that can be used again for each run of a repeated task.
 */
public class RestartableProgressMonitor extends ProgressMonitor
{
    public RestartableProgressMonitor(String name)
    {
        super(name);
    }

    /**
     * Starts the monitor over for a new run: 0 percent, not done, no
     * message, time counted from now.  Observers stay registered.
     */
    public void restart()
    {
        restartMonitor();
    }
}
