package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.configuration.ResourceRegistryApolloAcquisition;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.store.StoreAvailabilityMonitor;
import ca.syberia.apollo.core.acq.store.StoreAvailabilityObserver;
import ca.syberia.apollo.core.acq.streaming.win.WinStreamingFactoryImpl;
import ca.syberia.apollo.core.acq.streaming.win.WinStreamingResourceOwner;
import ca.syberia.apollo.core.acq.streaming.win.WinStreamingResourceOwnerImpl;
import ca.syberia.apollo.core.acq.streaming.win.WinStreamingService;
import ca.syberia.apollo.core.configuration.registry.AcquisitionResourceRegistry;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.TemplateOwnerObserver;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Class responsible for managing the streaming service.
 * There is one streaming service for each entry of the data streaming libraries.
 */
public class DataStreamingManager implements TemplateOwnerObserver, StoreAvailabilityObserver
{
	/**
	 * Maps entry URI to its streaming service. Writes and snapshots lock on this map itself.
	 */
	private final Map m_dataStreamingServices;
	private final DataStreamingServiceFactory m_serviceFactory;
	
	// streamer for the WinStreaming library, created once streaming is enabled there
	private WinStreamingService m_winStreamService=null;
	
	/**
	 * static constructor method to create a new dataStreamingManager object
	 * registered as an observer for managing all the streaming resources. 
	 */
	public static DataStreamingManager create(DataStreamingServiceFactory serviceFactory){
		// Observers are registered only after the constructor has scanned the existing entries.
		// entryAdded skips URIs already in the map, so an entry reported both ways gets one
		// service.
		final DataStreamingManager ret = new DataStreamingManager(serviceFactory);
		ret.registerAsObserver();
		return ret;
	}
	
	
	private DataStreamingManager(DataStreamingServiceFactory serviceFactory){
		m_serviceFactory = serviceFactory;
		m_dataStreamingServices = new HashMap<NmxField, DataStreamingService>();
		initialize();
	}
	
	/** 
	 * Returns an array containing all of the streaming services
	 * in this manager. 
	 */
	protected DataStreamingService[] toArray(){
		// Copies the services under the lock so callers can stop, pause or unpause them without
		// holding it.
		DataStreamingService[] udps;
		synchronized(getDataStreamingServices()){
			udps = new DataStreamingService[getDataStreamingServices().size()];
			Collection c = getDataStreamingServices().values();
			c.toArray(udps);
		}
		return udps;
	}
	
	/** accessor method for class' collection of streaming services */
	private Map getDataStreamingServices(){
		return m_dataStreamingServices;
	}
	
	/** 
	 * Creates the WinStreaming service once and adds it to the streaming services.
	 */
	protected void createAndAddWinStreamer(){
		// The null check keeps a single WinStreaming service even when enable notifications
		// repeat.
		if (m_winStreamService == null) {
			// this streamer uses the WinStreamingFactory
			m_winStreamService = new WinStreamingService(new WinStreamingFactoryImpl());
			// Stored in the same map as the entry services, so stop, pause and unpause reach it
			// too.
			addDataStreamer(WinStreamingResourceOwnerImpl.WINSTREAMING_RESOURCE_URI, m_winStreamService);
			m_winStreamService.registerAsAllDataObserver(getDataMonitor());
		}
	}
	
	/**
	 * If the registry has no WinStreaming library, nothing is started and no observer is
	 * registered.
	 */
	private void ensureStartOfWinStreaming(){
		// if streaming is enabled on the WinStreaming library, create a winStreamer.
		// otherwise, wait until the library notifies a change, then create the winStreamer.
		final ResourceRegistryApolloAcquisition myResourceRegistry = (ResourceRegistryApolloAcquisition)ConfigServiceFinder
				.get().getResourceRegistry(MyInstrumentId.get());
		
		final NmxField winStreamUri = NmxFieldFactory.addSuffixToUri(MyInstrumentId.get(), PredefinedTokens.RESOURCE_WINSTREAMINGLIBRARY);
		final WinStreamingResourceOwner wstreamingResourceOwner = (WinStreamingResourceOwner) myResourceRegistry.getResource(winStreamUri);
		
		if (wstreamingResourceOwner != null){
			if (wstreamingResourceOwner.isStreamingEnabled()){
				createAndAddWinStreamer();
			}
			else{
				// Register as observer to the WinStreaming resource, so we can start the winstreamer
				// when it changes.
				wstreamingResourceOwner.registerStreamingObserver( new Observer(){
					// The first notification creates the streamer; later ones do nothing because
					// of the null check in createAndAddWinStreamer.
					public void update(Observable o, Object arg)
					{
				createAndAddWinStreamer();
					}
				});
			}
		}
	}
	
	/**
	 * Every library gets this manager as observer before the WinStreaming library is checked.
	 */
	protected void registerAsObserver(){
		List streamingLibraries = geDatatStreamingLibraries();
		Iterator it = streamingLibraries.iterator();
		while (it.hasNext()){
			((DataStreamingLibrary)it.next()).addObserver(this);
		}
		
		// ensure that the winStreamer gets started. 
		ensureStartOfWinStreaming();
	}
	
	/**
	 * A null monitor is ignored.
	 */
	public void registerStoreAvailabilityObserver(StoreAvailabilityMonitor storeAvailabilityMonitor){
		if (storeAvailabilityMonitor != null)
			storeAvailabilityMonitor.registerStoreAvailabilityObserver(this);
	}
	

	/**
	 * A null monitor is ignored.
	 */
	public void removeStoreAvailabilityObserver(StoreAvailabilityMonitor storeAvailabilityMonitor){
		if (storeAvailabilityMonitor != null)
			storeAvailabilityMonitor.removeObserver(this);
	}
	
	
	/**
	 * Stops every service, including WinStreaming, but leaves them in the map.
	 */
	public void stopDataStreamers()
	{
		DataStreamingService[] services = toArray();
		for (int j = 0; j < services.length; j++)
		{
			DataStreamingService service = services[j];
			if (service != null)
			{
				service.stop();
			}
		}
	}
	
	/**
	 * Runs from the constructor before any observer is registered. It creates one service per
	 * TemplatedEntry across all libraries and skips other element types.
	 */
	private void initialize(){
		Iterator it = getAllEntries().iterator();
		Object o;
		while (it.hasNext()){
			o = it.next();
			if (o instanceof TemplatedEntry)
			{
				TemplatedEntry te = (TemplatedEntry)o;
				entryAdded(te);
			}
		}
	}

	/**
	 * retrieve the  list of library from the registry. 
	 */
	protected List geDatatStreamingLibraries(){
		return this.getResourceRegistry().getDataStreamingLibraries();
	}
	
	/** returns the resource registry for this Acquisition Service. */
	protected AcquisitionResourceRegistry getResourceRegistry(){
		return (AcquisitionResourceRegistry) ConfigServiceFinder.get().getResourceRegistry(MyInstrumentId.get());
	}

	/**
	 * An exception from the factory, such as an unknown entry type, propagates; during initialize
	 * it aborts construction.
	 */
	public void entryAdded(TemplatedEntry entry){
		if (entry != null) {
			if (!getDataStreamingServices().containsKey(entry.getUri())){
				// create data streaming service for the streaming resource.
			    final DataStreamingService dataStreaming = m_serviceFactory.create(entry);
			    // and add it to our collection of streaming services.
				addDataStreamer(entry.getUri(), dataStreaming);

				// The service is put in the map before it is registered with the data monitor.
				dataStreaming.registerAsAllDataObserver(getDataMonitor());
			}
		}
	}
	
	private void addDataStreamer(NmxField entryUri, DataStreamingService udpDataStreamer){
		synchronized (getDataStreamingServices()){
			m_dataStreamingServices.put(entryUri, udpDataStreamer);
		}
	}
	

	
	/**
	 * Removing first means toArray no longer returns a service that is being stopped.
	 */
	public void entryDeleted(TemplatedEntry templatedEntry){
		if (templatedEntry != null) {
			DataStreamingService dataStreaming = removeDataStreamer(templatedEntry.getUri());
			
			if (dataStreaming != null){
				dataStreaming.stop();
				//remove all observers
				dataStreaming.removeFromAllDataObserver(getDataMonitor());
			}
		}		
	}

	/**
	 * @param entryUri specifies entry.getUri
	 * @return the newly removed StreamingService
	 */
	private DataStreamingService removeDataStreamer(NmxField entryUri){
		DataStreamingService ret;
		synchronized (getDataStreamingServices()){
			ret = (DataStreamingService)m_dataStreamingServices.remove(entryUri);
		}
		
		return ret;
	}

	/**
	 * retrieve the collection of entries. 
	 */
	private Collection getAllEntries(){
		Collection ret = new LinkedList();
		
		List streamingLibraries = geDatatStreamingLibraries();
		
		Iterator it = streamingLibraries.iterator();
		while (it.hasNext()){
			ret.addAll(((DataStreamingLibrary)it.next()).getEntries());
		}
		
		return ret;
	}

	/**
	 * Resumes retransmit request handling on every service, WinStreaming included, once the store
	 * is available.
	 */
	public void storeAvailable()
	{
		//unpause ReTransmitReceivers
		DataStreamingService[] services = toArray();
		for (int j = 0; j < services.length; j++)
		{
			DataStreamingService service = services[j];
			service.unpauseReTxRequestHandler();
		}
	}

	private DataMonitor getDataMonitor(){
		return DataAcquisitionFinder.getDataMonitor();
	}

	/**
	 * Pauses retransmit request handling on every service while the store is unavailable.
	 */
	public void storeUnavailable()
	{
		//pause ReTransmitReceivers
		DataStreamingService[] services = toArray();
		for (int j = 0; j < services.length; j++)
		{
			DataStreamingService service = services[j];
			service.pauseReTxRequestHandler();
		}
	}

}
