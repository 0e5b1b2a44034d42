package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.streaming.DataStreamingService;
import ca.syberia.apollo.core.acq.streaming.DataStreamingServiceFactory;
import ca.syberia.apollo.core.acq.streaming.http.np.NpHttpStreamingLibrary;
import ca.syberia.apollo.core.acq.streaming.udp.np.NpUdpStreamingLibrary;
import ca.syberia.apollo.core.acq.streaming.udp.win.WinStreamingFactoryImpl;
import ca.syberia.apollo.core.acq.streaming.udp.win.WinStreamingService;
import ca.syberia.apollo.core.util.templatedservices.AbstractTemplatedServiceManager;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.GlobalServiceLocator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Manages & helps manage instances of data streamers
 * 
 */
public class DataStreamingManager extends AbstractTemplatedServiceManager<DataStreamingService>
{
    private final DataStreamingServiceFactory m_serviceFactory;
    private volatile boolean m_started = false;
    private WinStreamingService m_winStreamService = null;
    private final NmxField[] m_libraryTypes;
    
    
    /**
     * @param serviceFactory
     *        Provides logic and helpers for streaming service creation
     */
    public static DataStreamingManager create(final DataStreamingServiceFactory serviceFactory)
    {
        // The default streams libraries of both the NP UDP and NP HTTP resource types.
        return create(serviceFactory, NpUdpStreamingLibrary.LIBRARY_TYPE, NpHttpStreamingLibrary.LIBRARY_TYPE);
        
    }
    
    
    /**
     * @param serviceFactory
     *        Provides logic and helpers for streaming service creation
     * @param libraryTypes
     *        The resource types to use that tell configuration where to find streaming libraries.
     */
    public static DataStreamingManager create(final DataStreamingServiceFactory serviceFactory, final NmxField ... libraryTypes)
    {
        return new DataStreamingManager(serviceFactory, libraryTypes);
    }

    
    /**
     * The library type array is stored as given, so later changes by the caller show up in
     * getStreamingLibraries.
     */
    private DataStreamingManager(final DataStreamingServiceFactory serviceFactory, final NmxField ... libraryTypes)
    {
        super("Data Streamer");
        
        m_serviceFactory = serviceFactory;
        m_libraryTypes = libraryTypes;
    }
    
    
    /**
     * Create a new streaming service based on the given resource
     * @param resourceRef
     */
    @Override
    protected DataStreamingService createService(final NmxField resourceRef)
    {
        // The config service is looked up at each call, so every service is built against
        // whichever instance is current then.
        return m_serviceFactory.create(ConfigServiceFinder.get(), resourceRef);
    }
    
    
    public DataStreamingService[] toArray()
    {
        final Collection<DataStreamingService> services = getServices();
        // The array is sized from the same collection it is filled from, so its length matches the
        // service count.
        final DataStreamingService[] result = new DataStreamingService[services.size()];
        final Collection<DataStreamingService> array = services;
        array.toArray(result);
        
        return result;
    }
    
    
    /**
     * Create the WinStreaming service, and register it to receive data callbacks
     */
    protected void createAndAddWinStreamer()
    {
        // This null check means repeated config notifications create, register and add the
        // WinStreaming service at most once.
        if (m_winStreamService == null)
        {
            m_winStreamService = WinStreamingService.create(new WinStreamingFactoryImpl());
            GlobalServiceLocator.registerServiceForInit(m_winStreamService);
            // The service is added under the library token, so it is managed alongside the
            // config-driven streamers.
            addService(PredefinedTokens.RESOURCE_WINSTREAMINGLIBRARY, m_winStreamService);
            
            // register for data callbacks
            m_winStreamService.registerAsAllDataObserver(DataAcquisitionFinder.getDataMonitor());
            
        }
    }
    
    
    /**
     * Check if WinStreaming should be started (it's enabled) and create and add it if it should be.
     * Otherwise just register for the configuration of the WinStreaming library in case it changes
     * later on.
     */
    private void ensureStartOfWinStreaming()
    {
        final NmxField enabled = ConfigServiceFinder.getValueByName(PredefinedTokens.RESOURCE_WINSTREAMING_ENABLE);
        // A missing or non-boolean value counts as disabled.
        if (enabled != null && enabled.isBoolean() && ((NmxBoolean)enabled).booleanValue())
        {
            createAndAddWinStreamer();
        }
        else
        {
            // When disabled, any change to the library resource later calls
            // createAndAddWinStreamer.
            ConfigServiceFinder.get().addAsynchronousAcceptObserverByName(PredefinedTokens.RESOURCE_WINSTREAMINGLIBRARY, new ResourceValueObserver() {
                public void resourceValueChanged(final NmxField resource, final NmxField oldValue, final NmxField newValue)
                {
                    createAndAddWinStreamer();
                }
            });
        }
    }

    private void registerAsObserverOfStreamingConfiguration()
    {
        final Collection<NmxField> libraries = getStreamingLibraries();
        for (final NmxField library : libraries)
        {
            // sets up an asynchronous accept observer so registering as an observer allows for changes to streaming configuration 
            // to trigger the creation of a new live streaming directive
            init(library);
        }
        
        // if the WinStreamingLibraryEnable flag is set, it requires special treatment
        ensureStartOfWinStreaming();
    }


    /**
     * Resources from every library type are joined in type order, and duplicates are kept.
     */
    Collection<NmxField> getStreamingLibraries()
    {
        final Collection<NmxField> result = new ArrayList<NmxField>();
        for (final NmxField type : this.m_libraryTypes)
        {
            // -1 requests every version of the resource
            result.addAll(ConfigServiceFinder.get().getRdf().getResources(type, -1));
        }
        return result;
    }


    /**
     * Start the data streaming service so that config can be monitored for new streaming directives
     */
    public void startDataStreamers()
    {
        // This is double-checked locking on the volatile flag, so registration runs at most once
        // across threads.
        if (!m_started)
        {
            synchronized (this)
            {
                if (!m_started)
                {
                    // The flag is set before registering, so a failed registration is not retried.
                    // Nothing here clears the flag, so starting again after stopDataStreamers does
                    // nothing.
                    m_started = true;
                    registerAsObserverOfStreamingConfiguration();
                }
            }
        }
    }

    
    public void stopDataStreamers()
    {
        stop();
    }

}
