package ca.syberia.util;

import ca.syberia.util.criticalservice.WatchdogTimer;

/**
 * A {@link Runner} that calls body() over and over until stopped:
 * open(), then body() while stayAlive, then close().  About once a second
 * tick() is called between bodies; by default it renews the watchdog
 * timeout, so a loop that keeps turning counts as alive.
 */
public abstract class LoopRunner extends Runner
{
    private static final long TICK_INTERVAL_MILLIS = 1000;

    public LoopRunner()
    {
    }

    public LoopRunner(String name)
    {
        super(name);
    }

    /**
     * A loop watched through the given timer.
     */
    protected LoopRunner(String name, WatchdogTimer watchdog)
    {
        super(name, watchdog);
    }

    public void run()
    {
        open();
        try
        {
            long lastTickMark = MonotonicTime.mark();
            while (stayAlive)
            {
                body();
                if (MonotonicTime.elapsedMillis(lastTickMark) >= TICK_INTERVAL_MILLIS)
                {
                    lastTickMark = MonotonicTime.mark();
                    tick();
                }
            }
        }
        catch (RuntimeException e)
        {
            Log.error(this, 0, getName() + " stopped by an unexpected exception", e);
            throw e;
        }
        finally
        {
            close();
        }
    }

    /**
     * Called on the runner's thread before the first body().
     */
    protected void open()
    {
        if (Log.isDebug())
            Log.debug(this, 0, "Starting " + getName());
    }

    /**
     * Called on the runner's thread after the last body().
     */
    protected void close()
    {
        if (Log.isDebug())
            Log.debug(this, 0, "Stopped " + getName());
    }

    /**
     * One turn of the loop.  It should return within a second or so, so
     * that stop() is noticed.
     */
    protected abstract void body();

    /**
     * Called about once a second between bodies; renews the watchdog timeout.
     */
    protected void tick()
    {
        touchWatchdog();
    }
}
