package ca.syberia.util.criticalservice;

import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.ServiceLocator;
import ca.syberia.util.rules.AbstractDescriptiveCondition;

/**
 * Base of the critical services.  start() and stop() call doStart() and
 * doStop() once each and add the service to, or remove it from, the
 * application's {@link ServiceWatchdog}.  As a condition the service holds
 * while isRunningOk(); whyNot() gives the name and whyNotRunningOk().
 */
public abstract class AbstractCriticalService extends AbstractDescriptiveCondition
    implements CriticalService
{
    private volatile boolean m_started;

    protected AbstractCriticalService()
    {
    }

    /**
     * Starts the service unless it is started.
     */
    public void start()
    {
        synchronized (this)
        {
            if (m_started)
                return;
            m_started = true;
            doStart();
        }
        ServiceWatchdog watchdog = getServiceWatchdog();
        if (watchdog != null)
            watchdog.addCriticalService(this);
        if (Log.isVerbose())
            Log.verbose(this, 0, getServiceName() + " started");
    }

    /**
     * Stops the service if it is started.
     */
    public void stop()
    {
        ServiceWatchdog watchdog = getServiceWatchdog();
        if (watchdog != null)
            watchdog.removeCriticalService(this);
        synchronized (this)
        {
            if (!m_started)
                return;
            m_started = false;
            doStop();
        }
        if (Log.isVerbose())
            Log.verbose(this, 1, getServiceName() + " stopped");
    }

    public boolean isStarted()
    {
        return m_started;
    }

    /**
     * The application's service watchdog, or null if the service locator has none.
     */
    private static ServiceWatchdog getServiceWatchdog()
    {
        ServiceLocator locator = GlobalServiceLocator.getServiceLocator();
        if (locator instanceof ServiceWatchdogLocator)
            return ((ServiceWatchdogLocator)locator).getServiceWatchdog();
        return null;
    }

    protected boolean checkCondition()
    {
        return isRunningOk();
    }

    public String why()
    {
        return getServiceName() + " is running OK";
    }

    public String whyNot()
    {
        return getServiceName() + " " + whyNotRunningOk();
    }

    /**
     * Why the service is not running OK, following its name in whyNot().
     */
    protected String whyNotRunningOk()
    {
        return "is not running OK";
    }

    protected abstract boolean isRunningOk();

    protected abstract void doStart();

    protected abstract void doStop();
}
