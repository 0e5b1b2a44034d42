package ca.syberia.util.criticalservice;

import ca.syberia.util.ServiceLocator;

/**
 * A service locator that offers the {@link ServiceWatchdog}.
 */
public interface ServiceWatchdogLocator extends ServiceLocator
{
    ServiceWatchdog getServiceWatchdog();
}
