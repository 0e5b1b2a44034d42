package ca.syberia.util.criticalservice;

import ca.syberia.util.rules.AbstractDescriptiveCondition;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds while every critical service added is running OK (also when none
 * is added).  whyNot() names the services that are not.
 */
public class ServiceWatchdogImpl extends AbstractDescriptiveCondition
    implements ServiceWatchdog
{
    private final List<CriticalService> m_services = new CopyOnWriteArrayList<CriticalService>();
    private volatile String m_whyNot = "";

    public ServiceWatchdogImpl()
    {
    }

    public void addCriticalService(CriticalService service)
    {
        if (!m_services.contains(service))
            m_services.add(service);
    }

    public void removeCriticalService(CriticalService service)
    {
        m_services.remove(service);
    }

    /**
     * Checks every service, so each one's last reasons are up to date.
     */
    protected boolean checkCondition()
    {
        StringBuffer whyNot = new StringBuffer();
        for (CriticalService service : m_services)
        {
            if (!service.conditionMet())
            {
                if (whyNot.length() > 0)
                    whyNot.append("; ");
                whyNot.append(service.whyNotLast());
            }
        }
        m_whyNot = whyNot.toString();
        return whyNot.length() == 0;
    }

    public String why()
    {
        return "All " + m_services.size() + " critical services are running OK";
    }

    public String whyNot()
    {
        return m_whyNot;
    }
}
