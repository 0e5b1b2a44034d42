package ca.syberia.util.criticalservice;

import ca.syberia.util.Service;
import ca.syberia.util.rules.DescriptiveCondition;

/**
 * A service the application cannot do without.  While started it is
 * watched by the {@link ServiceWatchdog}; as a condition it holds while the
 * service is running OK.
 */
public interface CriticalService extends Service, DescriptiveCondition
{
    void start();

    void stop();
}
