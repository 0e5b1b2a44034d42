/*
 * Keeps one DataStreamingService per streaming entry, keyed by entry URI, across all data
 * streaming libraries in the instrument's acquisition registry. The create method first builds
 * services for the entries already present, then subscribes to each library so that entryAdded and
 * entryDeleted keep the map in step. Each new service is attached to the data monitor and detached
 * when its entry is deleted. Store availability callbacks pause or resume the retransmit request
 * handler of every service, and stopDataStreamers stops them all.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.store.StoreAvailabilityMonitor;
import ca.syberia.apollo.core.acq.store.StoreAvailabilityObserver;
import ca.syberia.apollo.core.configuration.registry.AcquisitionResourceRegistry;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.TemplateOwnerObserver;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DataStreamingManager implements TemplateOwnerObserver, StoreAvailabilityObserver
{

    /**
     * Maps entry URI to its DataStreamingService; access is guarded by synchronizing on the map
     * itself.
     */
    private final Map m_dataStreamingServices;

    private final DataStreamingServiceFactory m_serviceFactory;

    
    public static DataStreamingManager create( DataStreamingServiceFactory serviceFactory )
    {
        DataStreamingManager manager = new DataStreamingManager(serviceFactory);
        // Subscribing after the constructor's initial scan is harmless for an entry seen by both
        // paths: entryAdded skips URIs already in the map, so the entry is added once.
        manager.registerAsObserver();    
        return manager;
    }
    
    
    private DataStreamingManager( DataStreamingServiceFactory serviceFactory )
    {
        m_serviceFactory = serviceFactory;
        m_dataStreamingServices = new HashMap();
        initialize();
    }
    
    


    /**
     * Copies the services under the map lock, so callers can stop, pause or resume them without
     * holding the lock and without seeing concurrent changes. The order follows the HashMap and is
     * unspecified.
     */
    protected DataStreamingService[] toArray()
    {
        DataStreamingService[] udps;
        synchronized (getDataStreamingServices())
        {
            udps = new DataStreamingService[getDataStreamingServices().size()];
            Collection array = getDataStreamingServices().values();
            array.toArray( udps );
        }
        return udps;
    }

   
    private Map getDataStreamingServices()
    {
        return m_dataStreamingServices;
    }


    protected void registerAsObserver()
    {
        List libraries = geDatatStreamingLibraries();
        for (Iterator iterator = libraries.iterator(); iterator.hasNext();)
        {
            DataStreamingLibrary dsl = (DataStreamingLibrary) iterator.next();
            dsl.addObserver(this);
        }
    }
    
    /**
     * A null monitor is ignored; otherwise this manager receives storeAvailable and
     * storeUnavailable calls from it.
     */
    public void registerStoreAvailabilityObserver( StoreAvailabilityMonitor monitor )
    {
        if ( monitor != null )
        {
            monitor.registerStoreAvailabilityObserver(this);
        }
    }

    
    public void removeStoreAvailabilityObserver( StoreAvailabilityMonitor monitor )
    {
        if ( monitor != null )
        {
            monitor.removeObserver(this);
        }
    }
    
    
    public void stopDataStreamers()
    {
        DataStreamingService[] streamers = toArray();
        for (int i = 0; i < streamers.length; i++)
        {
            DataStreamingService streamer = streamers[i];
            if ( streamer != null )
            {
                streamer.stop();
            }
        }

    }
    
    /**
     * Objects from the libraries that are not TemplatedEntry are skipped.
     */
    private void initialize()
    {
        Iterator it = getAllEntries().iterator();
        
        while ( it.hasNext() )
        {
            Object nextEntry = it.next();
            if ( nextEntry instanceof TemplatedEntry )
            {
                TemplatedEntry entry = (TemplatedEntry) nextEntry;
                entryAdded( entry );
            }
            
        }
        
    }

    
    protected List geDatatStreamingLibraries()
    {
        return getResourceRegistry().getDataStreamingLibraries();
    }


    /**
     * The registry returned for the current instrument is cast to AcquisitionResourceRegistry,
     * which throws ClassCastException if it is another kind.
     */
    protected AcquisitionResourceRegistry getResourceRegistry()
    {
        return (AcquisitionResourceRegistry)ConfigServiceFinder.get().getResourceRegistry( MyInstrumentId.get());
    }

    
    /**
     * A null entry, or one whose URI already has a service, is ignored. The factory throws
     * IllegalArgumentException for types it cannot build, and in that case nothing is stored.
     */
    public void entryAdded( TemplatedEntry entry )
    {
        if ( entry != null && !getDataStreamingServices().containsKey( entry.getUri()))
        {
            DataStreamingService dataStreamer = m_serviceFactory.create(entry);
            addDataStreamer( entry.getUri(), dataStreamer );
            dataStreamer.registerAsAllDataObserver( getDataMonitor() );
        }
       
        
    }

    private void addDataStreamer( NmxField entryUri, DataStreamingService udpDataStreamer )
    {
        synchronized (getDataStreamingServices())
        {
            m_dataStreamingServices.put( entryUri, udpDataStreamer );
        }
        
    }






    /**
     * The service is removed from the map before it is stopped and detached from the data monitor;
     * a URI with no service does nothing.
     */
    public void entryDeleted( TemplatedEntry templatedEntry )
    {
        if ( templatedEntry != null )
        {
            DataStreamingService streamer = removeDataStreamer( templatedEntry.getUri());
            if ( streamer != null )
            {
                streamer.stop();
                streamer.removeFromAllDataObserver( getDataMonitor() );
            }
        }
        
    }



    private DataStreamingService removeDataStreamer( NmxField entryUri )
    {
        DataStreamingService streamer;
        synchronized (getDataStreamingServices())
        {
            streamer = (DataStreamingService)m_dataStreamingServices.remove( entryUri );
        }
        return streamer;
    }



    /**
     * Gathers the entries of every library, in registry order, into one list.
     */
    private Collection getAllEntries()
    {
        Collection entries = new LinkedList();
        List libraries = geDatatStreamingLibraries();
        for (Iterator iterator = libraries.iterator(); iterator.hasNext();)
        {
            DataStreamingLibrary dataStreamingLibrary = (DataStreamingLibrary) iterator.next();
            entries.addAll( dataStreamingLibrary.getEntries());
        }
        return entries;
    }



    /**
     * Resumes retransmit requests on every service once the store can accept data again.
     */
    public void storeAvailable()
    {
        DataStreamingService[] streamers = toArray();
        for (int i = 0; i < streamers.length; i++)
        {
            DataStreamingService streamer = streamers[i];
            streamer.unpauseReTxRequestHandler();
        }
    }
    
    private DataMonitor getDataMonitor()
    {
        return DataAcquisitionFinder.getDataMonitor();
    }



    /**
     * Pauses retransmit requests on every service while the store is unavailable.
     */
    public void storeUnavailable()
    {
        DataStreamingService[] streamers = toArray();
        for (int i = 0; i < streamers.length; i++)
        {
            DataStreamingService streamer = streamers[i];
            streamer.pauseReTxRequestHandler();
        }
    }
    

}
