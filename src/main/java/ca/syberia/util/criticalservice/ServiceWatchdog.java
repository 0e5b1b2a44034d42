package ca.syberia.util.criticalservice;

import ca.syberia.util.rules.DescriptiveCondition;

/**
 * Watches the critical services that are started.  As a condition it holds
 * while all of them are running OK.
 */
public interface ServiceWatchdog extends DescriptiveCondition
{
    void addCriticalService(CriticalService service);

    void removeCriticalService(CriticalService service);
}
