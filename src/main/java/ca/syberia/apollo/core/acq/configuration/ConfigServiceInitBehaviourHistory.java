/*
 * Registers a config history creator with a config service once, after system startup.
 * initAfterSystemStartupComplete first takes the global config service finder's lock and then the
 * service's lock. On the first successful call it passes the service and the packet source
 * registry from the global locator to the creator, then sets the flag; later calls return true
 * without repeating the registration. With a null creator every call returns false and the flag
 * never becomes true.
 */
package ca.syberia.apollo.core.acq.configuration;

import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistryLocator;
import ca.syberia.apollo.core.configuration.history.ConfigHistoryCreator;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigServiceInitBehaviour;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;

/**
 * Implementation of {@link ConfigServiceInitBehaviour} that adds a ConfigHistoryCreator. This init behaviour
 * adds the creator on the first call to {@link #initAfterSystemStartupComplete(InstrumentConfigService)},
 * using the PacketSourceRegistry from the global service locator.
 */
public class ConfigServiceInitBehaviourHistory implements ConfigServiceInitBehaviour
{
    private final ConfigHistoryCreator m_configHistoryCreator;
    /**
     * Volatile so that isInitAfterSystemStartupComplete, which reads the flag without locking,
     * sees the value written under the locks.
     */
    private volatile boolean m_configHistoryAdded = false;

    public ConfigServiceInitBehaviourHistory(ConfigHistoryCreator creator)
    {
        m_configHistoryCreator = creator;
    }

    public boolean initAfterSystemStartupComplete(InstrumentConfigService service)
    {
        // The global lock serialises all instances, so two concurrent calls cannot both pass the
        // flag check and add the creator twice.
        synchronized (ConfigServiceFinder.getGlobal())
        {
            synchronized (service)
            {
                Log.verbose(this, 1, service.getServiceName() + "Initializing after system startup complete");

                if (!m_configHistoryAdded)
                {
                    if (m_configHistoryCreator != null)
                    {
                        m_configHistoryCreator.addCreator(service, getPacketSourceRegistry());
                        // Set only after addCreator returns, so if it throws, the flag stays false
                        // and a later call tries again.
                        m_configHistoryAdded = true;
                        return true;
                    }
                    return false;
                }
                return true;
            }
        }
    }

    public boolean isInitAfterSystemStartupComplete(InstrumentConfigService service)
    {
        return m_configHistoryAdded;
    }

    public void configServiceShutdown()
    {
        // Take no action on this event
    }

    private PacketSourceRegistry getPacketSourceRegistry()
    {
        // Casts the global service locator; a locator that is not a PacketSourceRegistryLocator
        // causes a ClassCastException here.
        return ((PacketSourceRegistryLocator) GlobalServiceLocator.getServiceLocator()).getPacketSourceRegistry();
    }
}
