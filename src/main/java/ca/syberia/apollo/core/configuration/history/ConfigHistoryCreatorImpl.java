package ca.syberia.apollo.core.configuration.history;

import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.cfg.ConfigEventListener;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.notification.ConfigurationNotification;
import ca.syberia.field.NmxField;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Entity responsible for creating and publishing config history packets. Normally, protocol specific implementations
 * will assist in creating & persisting config change data. However, this entity manages that when format-neutral 
 * history packets need to be created (which adds the ability to easily recall the config history in apollo).
 */
public class ConfigHistoryCreatorImpl implements ConfigHistoryCreator
{
    /**
     * Guarded by the synchronized add and remove methods. Duplicates are allowed, since addCreator
     * never checks for an existing entry.
     */
    private final Collection<ConfigPacketSource> m_creators;
    
    /**
     * Creates an instance of this class and registers it with the global service locator for initialisation.
     * @return An entity to be used for managing the history of configuration
     */
    public static ConfigHistoryCreator create()
    {
        final ConfigHistoryCreatorImpl configHistoryCreator = new ConfigHistoryCreatorImpl();
        
        // Registration only queues the instance for initialisation. init() does nothing, so the
        // instance is usable as soon as it is returned.
        GlobalServiceLocator.registerServiceForInit(configHistoryCreator);

        return configHistoryCreator;
    }

    /** Private constructor */
    private ConfigHistoryCreatorImpl()
    {
        // Three is only the starting capacity; the list grows as creators are added.
        m_creators = new ArrayList<ConfigPacketSource>(3);
    }
    
    /**
     * {@inheritDoc}
     */
    public String getServiceName()
    {
        return "Config History";
    }
    
    public void init()
    {
    }
    
    /**
     * {@inheritDoc}
     */
    public void initAfterSystemStartupComplete()
    {
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void addCreator(InstrumentConfigService configService, PacketSourceRegistry packetSourceRegistry)
    {
        // A new source is made on every call, so adding the same service twice leaves two creators
        // for it.
        final ConfigPacketSource configPacketSource = ConfigPacketSource.create(configService, packetSourceRegistry);
        m_creators.add(configPacketSource);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean removeCreator(InstrumentConfigService configService)
    {
        final Iterator<ConfigPacketSource> it = m_creators.iterator();
        while( it.hasNext() )
        {
            final ConfigPacketSource configPacketSource = it.next();
            // Matched by identity, not equals(), so the caller must pass the same instance it
            // added.
            if( configPacketSource.getConfigService() == configService )
            {
                it.remove();
                // Only the first match is removed. A service added twice still has one creator
                // left afterwards.
                return true;
            }
        }
        
        return false;
    }

    /**
     * Notification that carries one config change to a single ConfigPacketSource, which handles it
     * through processEvent.
     */
    static class SaveConfigToStoreRequest implements ConfigurationNotification
    {
        private final NmxField m_state;
        private final ProgressMonitor m_monitor;
        private final ConfigPacketSource m_source;
        private final ConfigurationRdfModelReadOnly m_rdf;
        private final long m_time;

        public SaveConfigToStoreRequest( ConfigurationRdfModelReadOnly rdf, ConfigPacketSource source, NmxField state, ProgressMonitor monitor, long time )
        {
            m_source = source;
            m_rdf  = rdf;
            m_monitor = monitor;
            m_state = state;
            m_time = time;
            
        }

        public NmxField getState()
        {
            return m_state;
        }

        public ProgressMonitor getMonitor()
        {
            return m_monitor;
        }

        public ConfigPacketSource getSource()
        {
            return m_source;
        }

        public ConfigurationRdfModelReadOnly getRdf()
        {
            return m_rdf;
        }
        
        public long getTime()
        {
            return m_time;
        }

        public void notifyObservers()
        {
            final ConfigPacketSource source = getSource();
            source.processEvent(getRdf(), getState(), getMonitor(), getTime());
        }

        public void notifyObserver( ConfigEventListener observer )
        {
            // The observer argument is ignored; the event always goes to the source held by this
            // request.
            notifyObservers();
        }
    }
}
