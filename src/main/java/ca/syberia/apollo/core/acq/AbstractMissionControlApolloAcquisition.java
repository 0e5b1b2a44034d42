/*
 * Wires data acquisition into the mission control application, creating and caching on first use
 * the acquisition manager, store acquisition, data counter, streaming manager and SOH packet
 * sources. The SOH sources are added to the SOH generator with fixed periods, and the store
 * acquisition, counter and packet source registry observe all acquired data. startSubSystems runs
 * startupAcquisition, which starts the store acquisition finder and data streaming, then alert
 * processing, then the superclass. closeStore shuts acquisition down with the default backfill
 * time, and the dropPackets argument configures deliberate packet dropping in the sender.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.MissionControlApollo;
import ca.syberia.apollo.core.acq.monitor.DataCounter;
import ca.syberia.apollo.core.acq.monitor.DataCounterImpl;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.packetstreams.SohPacketStreamsPacketSource;
import ca.syberia.apollo.core.acq.statistics.SohAcquisitionStatisticsPacketSource;
import ca.syberia.apollo.core.acq.store.AsynchronousStoreAcquisition;
import ca.syberia.apollo.core.acq.store.FlushingStrategyImpl;
import ca.syberia.apollo.core.acq.store.InitGapFillingStartTimeFromStore;
import ca.syberia.apollo.core.acq.store.StoreAcquisition;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.acq.streaming.DataStreamingServiceFactory;
import ca.syberia.apollo.core.acq.streaming.DataStreamingServiceFactoryImpl;
import ca.syberia.apollo.core.acq.streaming.DropPackets;
import ca.syberia.apollo.core.acq.streaming.PacketSenderImpl;
import ca.syberia.apollo.core.acq.streaming.http.np.NpHttpStreamingFactory;
import ca.syberia.apollo.core.acq.streaming.http.np.NpHttpStreamingFactoryImpl;
import ca.syberia.apollo.core.acq.streaming.udp.DataStreamingManager;
import ca.syberia.apollo.core.acq.streaming.udp.np.NpUdpStreamingFactory;
import ca.syberia.apollo.core.acq.streaming.udp.np.NpUdpStreamingFactoryImpl;
import ca.syberia.apollo.core.alert.AlertPacketSource;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceGatewayFactory;
import ca.syberia.apollo.core.configuration.history.ConfigHistoryCreator;
import ca.syberia.apollo.core.configuration.history.ConfigHistoryCreatorImpl;
import ca.syberia.apollo.core.meta.MetadataProcessThread;
import ca.syberia.apollo.core.meta.UpdatableGlobalMetadata;
import ca.syberia.apollo.core.nt.NtFactory;
import ca.syberia.apollo.core.store.StoreControl;
import ca.syberia.apollo.core.store.soh.SohStorePacketSource;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;

public abstract class AbstractMissionControlApolloAcquisition extends
        MissionControlApollo implements ApolloAcquisitionControl
{
    /**
     * Argument name compared case-insensitively in processArg.
     */
    private static final String ARG_DROPPACKETS = "dropPackets";
    
    /**
     * Created under the lock in getAcquisitionManager and registered for init at that moment.
     */
    private AcquisitionManager m_acquisitionManager;
    private StoreAcquisition m_storeAcquisition;
    private DataCounter m_dataCounter;
    
    private ConfigHistoryCreator m_configHistoryCreator;
    private SohStorePacketSource m_sohStorePacketSource; 
    private SohPacketStreamsPacketSource m_sohPacketStreamsPacketSource;
    private DataStreamingManager m_dataStreamingManager;

    private SohAcquisitionStatisticsPacketSource m_sohAcquisitionStatisticsPacketSource;
    
  
    protected AbstractMissionControlApolloAcquisition(){}
    
    protected AbstractMissionControlApolloAcquisition (PacketSourceGatewayFactory packetSourceGatewayFactory)
    {
        super (packetSourceGatewayFactory);

    }
    
    
    /**
     * The SOH store and packet-streams sources are added after the superclass's own generators.
     */
    @Override
    protected void addInternalPacketGenerators()
    {
        super.addInternalPacketGenerators();
        addSohStorePacketSource();
        addSohPacketStreamsPacketSource();
    }


    protected void addSohStorePacketSource()
    {
        // The second argument is the period, here five minutes (300000 ms).
        getSohGenerator().addPacketSource(getSohStorePacketSource(), Time.minutesToMillis(5));
    }
    
    
    /**
     * Final, so every caller gets the same cached instance; subclasses change the kind of store
     * acquisition through createStoreAcquisition instead. Not synchronized, unlike
     * getAcquisitionManager.
     */
    protected final StoreAcquisition getStoreAcquisition()
    {
        if (m_storeAcquisition == null)
        {
            m_storeAcquisition = createStoreAcquisition();
        }
        return m_storeAcquisition;
    }
    
    
    /**
     * Creates the store acquisition.
     * @return the store acquisition
     */
    protected StoreAcquisition createStoreAcquisition()
    {
    	// The store acquisition is built with a start time for gap filling read from the store, a
    	// flushing strategy, and the application's file deletion manager.
    	AsynchronousStoreAcquisition storeAcquisition = new AsynchronousStoreAcquisition(
                                                  new InitGapFillingStartTimeFromStore() , 
                                                  new FlushingStrategyImpl() ,
                                                  getFileDeletionManager());

    	return storeAcquisition;
    }

    
    @Override
    protected void addStoreEventListeners(StoreControl storeControl)
    {
        // The store acquisition is added as a listener ahead of the superclass's listeners.
        storeControl.addStoreEventListener(getStoreAcquisition());
        super.addStoreEventListeners(storeControl);
    }
    
    
    /**
     * Hook for subclasses, called from createAcquisitionManager before registerDataObservers.
     */
    protected void registerDataFilters(AcquisitionManager acquisitionManager)
    {
        // nothing to do
    }

    
    protected void registerDataObservers(AcquisitionManager acquisitionManager)
    {
        // These three observe all data delivered by the manager; calling the getters here creates
        // the store acquisition and counter if they do not exist yet.
        acquisitionManager.registerAllDataObserver(getStoreAcquisition());
        acquisitionManager.registerAllDataObserver(getDataCounter());
        acquisitionManager.registerAllDataObserver(getPacketSourceRegistry());
    }
    
   
    @Override
    protected void serviceLocatorCreated(ProgressMonitor monitor)
    {
        super.serviceLocatorCreated(monitor);
       
        // The global metadata is cast to its updatable form, so a different implementation would
        // throw ClassCastException here. The thread is started before it is registered as a
        // metadata observer, and getAcquisitionManager may create the manager at this point.
        MetadataProcessThread globalMetaThread = new MetadataProcessThread ((UpdatableGlobalMetadata)MetadataFinder.getGlobal());
         globalMetaThread.start();
         getAcquisitionManager().registerMetadataObserver(globalMetaThread);
    }
    
    
    @Override
    protected Runnable[] getPostStartupTasks()
    {
        // A null from the superclass is treated as an empty task list.
        Runnable[] superTasks = super.getPostStartupTasks();
        if (superTasks == null)
        {
            superTasks = new Runnable[0];
        }

        // One extra slot holds the configuration task at index 0; with two superclass tasks the
        // array has three entries, the superclass tasks at indices 1 and 2.
        Runnable[] tasks = new Runnable[superTasks.length+1];
        tasks[0] = getConfigurationPostStartupTask();
        
        System.arraycopy(superTasks, 0, tasks, 1, superTasks.length);
        return tasks;
    }
    

    private Runnable getConfigurationPostStartupTask()
    {
        return new Runnable() 
        {

            @Override
            public void run() {
                configurationPostStartupInit();
            }};    
    }
   
   
    /**
     * Overridable step run by the post-startup task.
     */
    protected void configurationPostStartupInit()
    {
        getConfigService().initAfterSystemStartupComplete();
    }

    
    protected SohStorePacketSource getSohStorePacketSource()
    {
        if (m_sohStorePacketSource == null)
        {
            // Created once with this application's instrument id and registry.
            m_sohStorePacketSource = SohStorePacketSource.createSohStorePacketSource(getInstrumentId(), getPacketSourceRegistry());
        }
        
        return m_sohStorePacketSource; 
    }

    
    protected void addSohPacketStreamsPacketSource()
    {
        // Period of one minute (60000 ms).
        getSohGenerator().addPacketSource(getSohPacketStreamsPacketSource(), Time.minutesToMillis(1));
    }
    
    
    protected SohPacketStreamsPacketSource getSohPacketStreamsPacketSource()
    {
        if (m_sohPacketStreamsPacketSource == null)
        {
            m_sohPacketStreamsPacketSource = SohPacketStreamsPacketSource.createSohPacketStreamsPacketSource(getInstrumentId(), getPacketSourceRegistry());
        }
        
        return m_sohPacketStreamsPacketSource; 
    }
    
    
    /**
     * Synchronized, so concurrent first calls create only one history creator.
     */
    protected synchronized ConfigHistoryCreator getConfigHistoryCreator()
    {
        if (m_configHistoryCreator == null)
        {
            m_configHistoryCreator = ConfigHistoryCreatorImpl.create();
        }
        
        return m_configHistoryCreator;
    }

   
    protected DataStreamingManager createDataStreamManager()
    {
        // The streaming factory combines a UDP and an HTTP NP streaming factory; each can be
        // replaced by overriding its create method.
        return DataStreamingManager.create(createDataStreamingFactory());
    }

    
    protected DataStreamingServiceFactory createDataStreamingFactory()
    {
        return new DataStreamingServiceFactoryImpl(
                                                   createNpUdpStreamingFactory(),
                                                   createNpHttpStreamingFactory()
                                                   );
    }

    
    protected NpUdpStreamingFactory createNpUdpStreamingFactory()
    {
        return new NpUdpStreamingFactoryImpl(new NtFactory());
    }

    
    protected NpHttpStreamingFactory createNpHttpStreamingFactory()
    {
        return new NpHttpStreamingFactoryImpl();
    }
    

    /**
     * Creates the streaming manager on first use if needed.
     */
    protected void startDataStreaming()
    {
        getDataStreamingManager().startDataStreamers();
    }
    

    protected DataStreamingManager getDataStreamingManager()
    {
        if (m_dataStreamingManager == null)
        {
            m_dataStreamingManager = createDataStreamManager();
        }
        
        return m_dataStreamingManager;
    }

    
    public DataMonitor getDataMonitor()
    {
        // The acquisition manager itself serves as the data monitor.
        return getAcquisitionManager();
    }

    
    /**
     * Synchronized so only one manager is created and registered with the global service locator
     * for init.
     */
    public synchronized AcquisitionManager getAcquisitionManager()
    {
        if (m_acquisitionManager == null)
        {
            m_acquisitionManager = createAcquisitionManager();
            GlobalServiceLocator.registerServiceForInit(m_acquisitionManager);
        }
        return m_acquisitionManager;
    }
    
    
    /**
     * Subclasses supply the manager; the final overload below builds one with a memory limit and
     * registers filters and observers on it.
     */
    protected abstract AcquisitionManager createAcquisitionManager();


    /**
     * Uses the default port and the duplicate-check setting; filters are registered before
     * observers.
     */
    protected final AcquisitionManager createAcquisitionManager(int maxMemoryUsage)
    {
        ApolloBandServerGatewayFactory bandServerGatewayFactory = createApolloBandServerGatewayFactory();

        ApolloPacketRetrieverFactory packetRetrieverFactory = new ApolloPacketRetrieverFactory();

        AcquisitionManager acquisitionManager = new AcquisitionManager(bandServerGatewayFactory, 
                                                packetRetrieverFactory,
                                                getDefaultPort(),
                                                isCheckDuplicates(),
                                                maxMemoryUsage);

        registerDataFilters(acquisitionManager);
        registerDataObservers(acquisitionManager);
        return acquisitionManager;
    }
    

    protected ApolloBandServerGatewayFactory createApolloBandServerGatewayFactory()
    {
        return new ApolloBandServerGatewayFactory();
    }
    
    
    /**
     * Not synchronized; the counter is created on first call.
     */
    protected DataCounter getDataCounter()
    {
        if (m_dataCounter == null)
        {
            m_dataCounter = new DataCounterImpl();
        }
        return m_dataCounter;
    }
   
  
    @Override
    protected synchronized void closeStore()
    {
    	// Closing the store shuts acquisition down with the default backfill time.
    	shutdownStoreAcquisition(StoreAcquisition.DEFAULT_BACKFILL_TIME);
    }

   
    protected void startupAcquisition()
    {
        if (Log.isDebug()) {
            Log.debug(this, 1, "Starting Acquisition");
        }
        
        // The store directory is read first; then the finder is started, given the directory, told
        // to make gap requests, and only then does data streaming start.
        File storeDirectory = getStoreControl().getStoreDirectory();
        StoreAcquisitionFinder.get().start(); 
        StoreAcquisitionFinder.get().setDirectoryOfFileStorage(storeDirectory);
        StoreAcquisitionFinder.get().setDoGapRequests(true);
        startDataStreaming();
    }

    /**
     * Shutdown the store acquisition.
     * @param millisecondsToBackfill -  milliseconds to backfill - 0 if no backfill required
     */
    protected void shutdownStoreAcquisition(long millisecondsToBackfill)
    {
        // Zero or a negative value skips the wait for pending processing.
        if (millisecondsToBackfill > 0)
        {
            // wait for pending data processing before backfilling
            waitForDataProcessing(millisecondsToBackfill);
        }

        // stop processing block thread
        DataAcquisitionFinder.get().getProcessingBlockThread().stop();

        // stop store acquisition and backfill
        StoreAcquisitionFinder.get().shutdown(getSohControllerPacketSource(), millisecondsToBackfill);

        // stop the data streaming threads
        getDataStreamingManager().stopDataStreamers();
    }


	/**
	 * @param timeoutMillis - time to wait in milliseconds
	 */
	protected void waitForDataProcessing(long timeoutMillis) 
	{
		// If the processing thread is not alive the method returns at once without waiting.
		NpDataBlockProcessThread processingBlockThread = DataAcquisitionFinder.get().getProcessingBlockThread();
        if (processingBlockThread.isAlive())
        {
        	 if (Log.isVerbose())
              {
        		 Log.verbose(this, 60, "Waiting for data processing to complete");
              }

        	 try
             {
        		 // Waits at most timeoutMillis; an IllegalStateException is logged and not passed
        		 // on, so shutdown continues.
        		 processingBlockThread.waitForDone(timeoutMillis);
        		 
        		 if (Log.isVerbose())
                 {
                     Log.verbose(this, 61, "Data processing has completed");
                 }
             }
             catch (IllegalStateException ex)
             {
                 Log.error(this, 62, "Could not wait for data processing", ex);
             }
        }
	}

	
    @Override
    protected void startSubSystems()
    {
    	// Acquisition starts first, then alert processing, then the superclass subsystems.
    	startupAcquisition();
    	AlertPacketSource.instance().startProcessing();
    	super.startSubSystems();
    }

  
    @Override
	public SohAcquisitionStatisticsPacketSource getSohAcquisitionStatisticsPacketSource() 
	{
		// Null until addSohAcquisitionStatisticsPacketGenerator has run.
		return m_sohAcquisitionStatisticsPacketSource;
	}
    
    
    public void addSohAcquisitionStatisticsPacketGenerator(DataMonitor dataMonitor, 
            DataAcquisition dataAcquisition,
            long periodInMillis)
    {
        // The source is created once; later calls reuse it with the first monitor and acquisition,
        // ignoring new arguments, but still add it to the generator with the given period.
        if (m_sohAcquisitionStatisticsPacketSource == null)
        {
            m_sohAcquisitionStatisticsPacketSource  = SohAcquisitionStatisticsPacketSource.create (MyInstrumentId.get(), 
                    getPacketSourceRegistry(), dataMonitor, dataAcquisition);
        }

        getSohGenerator().addPacketSource(m_sohAcquisitionStatisticsPacketSource, periodInMillis);
    }
    
    
    public void addSohAcquisitionStatisticsPacketGenerator(DataMonitor dataMonitor, 
            DataAcquisition dataAcquisition)
    {
        // Defaults to a one-minute period.
        addSohAcquisitionStatisticsPacketGenerator(dataMonitor, dataAcquisition, Time.minutesToMillis(1));
    }
 
    
    public void removeSohAcquisitionStatisticsPacketGenerator()
    {
        if (m_sohAcquisitionStatisticsPacketSource != null)
        {
            // The source is removed from the generator by its description; the field keeps the
            // instance, so a later add reuses it.
            String description = m_sohAcquisitionStatisticsPacketSource.getDescription();
            getSohGenerator().removePacketSource(description);
        }
        else
        {
        	Log.warning(this, 52, "Tried to remove SOH Acquisition Statistics packet source, but it was never created");
        }
    }
    
    
    @Override
    protected void processArg(String name, String value)
    {
        super.processArg(name, value);

        // Value form is freq:num; "100:3" gives freq 100 and num 3, meaning drop 3 packets every
        // 100. A value without a colon throws ArrayIndexOutOfBoundsException and a non-numeric
        // part throws NumberFormatException.
        if (name.equalsIgnoreCase(ARG_DROPPACKETS))
        {
            String[] split = value.split(":");
            int freq = Integer.parseInt(split[0]);
            int num = Integer.parseInt(split[1]);
            DropPackets drop = new DropPackets(freq, num);
            PacketSenderImpl.setDropPackets(drop);
        }
    }
    
    
    @Override
    protected void showOptionsDescription()
    {
        super.showOptionsDescription();
        // Help text for the dropPackets argument.
        System.out.println("  dropPackets=freq:num  Drop 'num' packets every 'freq' packets");
    }
}
