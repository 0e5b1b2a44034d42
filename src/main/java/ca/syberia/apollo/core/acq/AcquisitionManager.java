/*
 * Routes incoming NP and NC packets to registered observers and keeps track of which band server,
 * gateway and packet retriever serve each BandId. Each NP packet goes through
 * processPacket(AddressableNPPacket): it records or refreshes the band server for the packet's
 * band and meta band, passes through the filter chain, and the packet that survives goes to the
 * data monitor, which hands it to observers. Data blocks go to a block processor along with this
 * manager, and block completion restarts the running byte count of internal packets. The nested
 * BandServerCollection holds copy-on-write maps of band servers and trackers: readers use the
 * current map without locking, while writers clone, change and swap maps under one lock. The
 * constructors only create the block and NC worker threads; init() must be called to start them.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.filter.AddressableNpPacketFilter;
import ca.syberia.apollo.core.acq.filter.NpPacketFilterChain;
import ca.syberia.apollo.core.acq.internal.InternalBandServer;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.monitor.DataMonitorImpl;
import ca.syberia.apollo.core.acq.nc.AddressableNcPacket;
import ca.syberia.apollo.core.acq.nc.AsynchronousNcProcessor;
import ca.syberia.apollo.core.acq.store.StorePacketRetriever;
import ca.syberia.apollo.core.channeldata.packetsource.InternalPacketSource;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistryLocator;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.NcPacketObserver;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.packet.np.core.NpStructureCache;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.Bytes;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.PlatformHelper;
import ca.syberia.util.PropertyHelper;
import ca.syberia.util.Service;
import ca.syberia.util.Time;
import ca.syberia.util.logging.LogMessageThrottle;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Implementation of DataAcquisition.
 */
public class AcquisitionManager implements DataAcquisition, DataMonitor, NpDataBlockObserver, Service {
	
	public static final String PRIVATE_DATASRC = "http://acquisition.example/04/private";
	
	/**
	 * Default limit in milliseconds when the Packet.Process.Max.Millis property is unset; under
	 * the GCJ runtime it is 30000 instead of 5000.
	 */
	private static final int s_defaultMaxMillisExpectedToProcessPacket = 
			PlatformHelper.isGcj() ? 30000 : 5000;
	/**
	 * processPacket logs a warning when filtering and observer dispatch of one packet take longer
	 * than this many milliseconds.
	 */
	public static final int MAX_MILLIS_EXPECTED_TO_PROCESS_PACKET =
			PropertyHelper.getIntegerProperty("Packet.Process.Max.Millis", 
					s_defaultMaxMillisExpectedToProcessPacket);
	/**
	 * checkLargePacket reports packets larger than this many bytes at debug level, throttled per
	 * band.
	 */
	public static final int SIZE_OF_LARGE_PACKET_IN_BYTES = 5000;
	
	/**
	 * Once the running total of internal packet bytes exceeds this, the data monitor is notified
	 * and the total restarts at zero. For example, with 200000-byte packets the third packet
	 * brings the total to 600000 and triggers the notice.
	 */
	static final int CONSECUTIVE_INTERNAL_PACKET_SIZE_BEFORE_NOTIFYING = 500000;	// bytes
	
	/**
	 * Memory budget in bytes for the block-processing thread when no constructor argument gives
	 * one; subclasses can change it through getMaxMemoryUsage.
	 */
	public static final int DEFAULT_MAX_MEMORY_USAGE = (int) Bytes.megabytesToBytes(6);
	/**
	 * Memory budget in bytes for the asynchronous NC processor thread.
	 */
	private static final int NC_MAX_MEMORY_USAGE = (int) Bytes.kilobytesToBytes(8);
	
	/**
	 * Port given to remote band servers that arrive with port 0; a value of zero or less turns
	 * this off.
	 */
	private int m_defaultBandServerPort;
	private DataMonitorImpl m_dataMonitor;
	private final NpDataBlockProcessor m_dataBlockProcessor = new NpDataBlockProcessorImpl();
	private BandServerCollection m_bandServerCollection;
	private final NpPacketFilterChain m_npPacketFilters = new NpPacketFilterChain();
	private final NpStructureCache m_structureCache = new NpStructureCache();
	private NpDataBlockProcessThread m_processingBlockThread;					// thread for processing NpDataBlocks
	private AsynchronousNcProcessor m_ncProcessorThread;
	private volatile DataRequestObserver m_retxRequestObserver;
	/**
	 * Bytes of internal packets processed since the last notice or the last completed block;
	 * processPacket(NPPacket) and blockComplete both reset it.
	 */
	private volatile int m_sizeOfConsecutiveInternalPackets = 0;
	/**
	 * One throttle per band, created on that band's first large packet, so each band's
	 * large-packet messages are limited over a five-minute window.
	 */
	private final Map<BandId, LogMessageThrottle> m_largePacketLoggers = 
			new HashMap<BandId, LogMessageThrottle>();
	
	

	/** Construct a new AcquisitionManager without duplicate checking. */
	public AcquisitionManager(BandServerGatewayFactory bandServerGatewayFactory, 
			PacketRetrieverFactory packetRetrieverFactory, int defaultBandServerPort) {
		// Chains through the constructors with duplicate checking off and the default memory
		// budget.
		this(bandServerGatewayFactory, packetRetrieverFactory, defaultBandServerPort, false);
	}
	
	
	/** Construct a new AcquisitionManager with a new data monitor 
	 * @param defaultBandServerPort for packets from non-local band servers without a port */
	public AcquisitionManager(BandServerGatewayFactory bandServerGatewayFactory, 
							  PacketRetrieverFactory packetRetrieverFactory, int defaultBandServerPort, 
							  boolean checkDuplicates) {
		this(bandServerGatewayFactory, packetRetrieverFactory, defaultBandServerPort, 
			 new DataMonitorImpl(checkDuplicates)); 
	}
	
	public AcquisitionManager(BandServerGatewayFactory bandServerGatewayFactory, 
			   PacketRetrieverFactory packetRetrieverFactory, 
			   int defaultBandServerPort, 
			   boolean checkDuplicates,
			   int maxMemoryUsage) {
		this(bandServerGatewayFactory, packetRetrieverFactory, defaultBandServerPort, 
			new DataMonitorImpl(checkDuplicates), maxMemoryUsage); 
	}
	
	/**
	 * getMaxMemoryUsage is called from this constructor, so an override runs before the subclass's
	 * own fields are initialised and must not depend on them.
	 */
	public AcquisitionManager(BandServerGatewayFactory bandServerGatewayFactory, 
			PacketRetrieverFactory packetRetrieverFactory, int defaultBandServerPort, 
			DataMonitorImpl dataMonitor) {
		initialize(bandServerGatewayFactory, packetRetrieverFactory, 
				defaultBandServerPort, dataMonitor, getMaxMemoryUsage());
	}
	
	
	public AcquisitionManager(BandServerGatewayFactory bandServerGatewayFactory, 
			PacketRetrieverFactory packetRetrieverFactory, int defaultBandServerPort, 
			DataMonitorImpl dataMonitor, int maxMemoryUsage) {
		initialize(bandServerGatewayFactory, packetRetrieverFactory, 
				defaultBandServerPort, dataMonitor, maxMemoryUsage);
	}
	
	/**
	 * Shared by all constructors. It creates both worker threads but does not start them, because
	 * starting is left to init().
	 */
	private void initialize(BandServerGatewayFactory bandServerGatewayFactory, 
			PacketRetrieverFactory packetRetrieverFactory, int defaultBandServerPort, 
			DataMonitorImpl dataMonitor, int maxMemoryUsage) {
		m_defaultBandServerPort = defaultBandServerPort;
		m_bandServerCollection = new BandServerCollection(bandServerGatewayFactory,
				packetRetrieverFactory);
		m_dataMonitor = dataMonitor;
		m_processingBlockThread = new NpDataBlockProcessThread(this, maxMemoryUsage);
		m_ncProcessorThread = new AsynchronousNcProcessor(NC_MAX_MEMORY_USAGE);
	}
	
	
	/* (non-Javadoc)
	 * @see ca.syberia.util.Service#getServiceName()
	 */
	@Override
	public String getServiceName() {
		return "Acquisition";
	}


	/**
	 * Each thread is started only if it is not alive, so calling init again while both are running
	 * does nothing.
	 */
	public void init() {
		if(!m_processingBlockThread.isAlive()) {
			m_processingBlockThread.start();
		}	
		if(!m_ncProcessorThread.isAlive()) {
			m_ncProcessorThread.start();
		}
	}


	public void initAfterSystemStartupComplete() {
	}


	/**
	 * Read only by the constructors that take no explicit memory figure.
	 */
	protected int getMaxMemoryUsage() {
		return DEFAULT_MAX_MEMORY_USAGE;
	}
	

    /** Implements nothing (but may be overridden in subclasses).
     */
    @Override
	public void badPacketInBlock(NpDataBlock block)
    {
        // Use this method to implement an event to inform other
        //  components in the system about the bad packet.
    }


    /**
     * Casts the global service locator, so the locator in use must implement
     * PacketSourceRegistryLocator or a ClassCastException is thrown.
     */
    private PacketSourceRegistry getPacketSourceRegistry() {
        return ((PacketSourceRegistryLocator) GlobalServiceLocator.getServiceLocator()).getPacketSourceRegistry();
    }

    
    /** Process the given block.
     */
    @Override
	public DataBlockProcessResponse processDataBlock(
            NpDataBlock dataBlock, 
            BandServer dataSource, 
            ProgressMonitor monitor)
    {
    	// This manager is passed as the last argument, so the processor has access to this class's
    	// block callbacks, such as blockComplete and badPacketInBlock.
    	return m_dataBlockProcessor.processDataBlock(
    			dataBlock, dataSource, monitor, this);
    }
    
    
 	@Override
	public NpDataBlockProcessThread getProcessingBlockThread() {
		return m_processingBlockThread;
	}
    

	@Override
	public AsynchronousNcProcessor getAsynchronousNcProcessor() {
		return m_ncProcessorThread;
	}

	@Override
	public NpStructureCache getStructureCache() {
		return m_structureCache;
	}


    @Override
	public void processPacket(NPPacket packet, InternalPacketSource server)
    {
        // The packet goes to observers first, and only then is the source reported to the packet
        // source registry.
        processPacket(packet);

        getPacketSourceRegistry().internalPacketSourceDiscovered(server);
    }
    

	/**
	 * Wraps the packet with the internal band server and adds its size to the running
	 * internal-byte count.
	 */
	public void processPacket(NPPacket packet)
    {
        processPacket(new AddressableNPPacket(InternalBandServer.get(), packet));
        
        // The count grows even when a filter dropped the packet or processing failed, because
        // processPacket(AddressableNPPacket) catches exceptions and returns nothing.
        m_sizeOfConsecutiveInternalPackets += packet.getSize();
        if (m_sizeOfConsecutiveInternalPackets > CONSECUTIVE_INTERNAL_PACKET_SIZE_BEFORE_NOTIFYING) {
        	if (Log.isDebug()) {
        		Log.debug(this, 60,
        				"Notifying that " + m_sizeOfConsecutiveInternalPackets 
        				+ " bytes of consecutive internal packets have been processed");
        	}
            // notify all post-processors of the current block
            m_dataMonitor.notifyConsecutiveInternalPacketsProcessed(
                    m_sizeOfConsecutiveInternalPackets, 
                    new ProgressMonitor("Internal Packets Post-Processing"));
            // Resetting after the notice means another full threshold of bytes must pass before
            // the next notice.
            m_sizeOfConsecutiveInternalPackets = 0;
        }    
    }
    

    /** 
     * @param dataBlock processed block
     * @param totalObjectTime total time spent constructing key objects (e.g. UserWaveform)
     * @param totalStorePutTime total time spend in this application storing packets, objects
     *  in particular.
     * @param monitor monitors progress of post-processing
     */
    @Override
	public void blockComplete(NpDataBlock dataBlock, PacketCounter numPackets, 
	                          int totalObjectTime, int totalStorePutTime, 
	                          int totalObjectCreationTime, ProgressMonitor monitor)
    {
    	// A completed block ends any run of internal packets, so the count restarts before
    	// post-processors hear of the block.
    	m_sizeOfConsecutiveInternalPackets = 0;
        // notify all post-processors of the current block
        m_dataMonitor.notifyBlockComplete(dataBlock, numPackets, 
            totalObjectTime, totalStorePutTime, totalObjectCreationTime, monitor ); 
    }
    
    @Override
	public void processPacket(NPPacket packet, BandServer dataSource) {
    	// Pairs the packet with the server it came from, so the band server bookkeeping and
    	// filters below see its origin.
    	processPacket(new AddressableNPPacket(dataSource, packet));
    }



	@Override
	public void processPacket(AddressableNPPacket addressablePacket) {
		// The large-packet check and band server update run before filtering, so packets that a
		// filter drops still register or refresh their band server.
		try {
			checkLargePacket(addressablePacket);
			updateBandServer(addressablePacket);
			
	    	long startTimeMark = MonotonicTime.mark();
			AddressableNPPacket filteredPacket = m_npPacketFilters.filter(addressablePacket);
			// A null from the filter chain means the packet was dropped: observers are not called
			// and no timing warning is logged.
			if(filteredPacket == null) {
				return;
			}
	    	m_dataMonitor.processPacketToObservers(filteredPacket);
			// The elapsed time covers only filtering and observer dispatch, not the band server
			// update above.
			long timeTakenMillis = MonotonicTime.elapsedMillis(startTimeMark);
	    	if(timeTakenMillis > MAX_MILLIS_EXPECTED_TO_PROCESS_PACKET) {
	    		Log.warning(this, 91, "Processing this packet took " 
						+ Time.millisToSeconds(timeTakenMillis) + " s: " + addressablePacket.getPacket());
	    	}
			
	    } catch(Exception e) {
	        // Exceptions are never rethrown; they are logged only when the data monitor judges the
	        // packet valid, so failures on invalid packets go unlogged.
	        if(m_dataMonitor.isValid(addressablePacket)) {
		    	Log.warning(this, 52, 
		    			"Error processing packet from " + 
		    					addressablePacket.getPacket().getBandId() + ':' + addressablePacket.getBandServer(),
		    			e);
	        }
	    }
	}


	private void checkLargePacket(AddressableNPPacket addressablePacket) {
		// The whole check is skipped unless debug logging is on, so the throttle map only grows in
		// debug mode.
		if(Log.isDebug() && addressablePacket.getPacket().getSize() > SIZE_OF_LARGE_PACKET_IN_BYTES) {
			BandId bandId = addressablePacket.getPacket().getBandId();
			if(!m_largePacketLoggers.containsKey(bandId)) {
				m_largePacketLoggers.put(bandId, new LogMessageThrottle(
						Time.minutesToMillis(5L)));
			}
			LogMessageThrottle logger = m_largePacketLoggers.get(bandId);
			int size = addressablePacket.getPacket().getSize();
			logger.report(this, 20,
					Log.DEBUG, "Receiving a large packet (" + size + " bytes): " + bandId);
		}
	}


	/** Add an NP packet filter to the queue. */
	public void addNextNpPacketFilter(AddressableNpPacketFilter filter) {
		// Filters added here apply to every NP packet that passes through
		// processPacket(AddressableNPPacket).
		m_npPacketFilters.addNextFilter(filter);
	}
	
	
	/**
	 * Always returns true. The NC packet is unwrapped for the data monitor's NC observers, and
	 * unlike NP packets its band server is not recorded.
	 */
	@Override
	public boolean processNcPacket(final AddressableNcPacket packet) {
		NcPacket ncPacket = packet.getPacket();
		m_dataMonitor.processNcPacketToObservers(ncPacket);
		return true;
	}
	

	/**
	 * Maps the band and, when given, its meta band to the same server, then marks the server
	 * active so its tracker does not expire.
	 */
	public void updateBandServer(BandId bandId, BandServer bandServer, BandId metaBandId) {
		setBandId(bandId, bandServer);
		if(metaBandId != null) {
			setBandId(metaBandId, bandServer);
		}
		// If tracker creation failed in addBandServer, no tracker exists and this refresh does
		// nothing.
		m_bandServerCollection.refreshActivityTime(bandServer);	  
  	}


	private void setBandId(BandId bandId, BandServer bandServer) {
		BandServer existing = m_bandServerCollection.getBandServer(bandId);
		// A new mapping is written only when the band has no server or a different one by equals,
		// so repeated packets from the same server skip the map copy.
		if(existing == null || !existing.equals(bandServer)) {
			existing = m_bandServerCollection.addBandServer(this, bandId, bandServer);
			if(Log.isVerbose()) {
				String message = "Setting band server: " + bandServer + " for " + bandId;
				if(existing != null) {
					message += " (replaced " + existing + ')';
				}
				Log.verbose(this, 73, message);
			}
		}
	}
	

	@Override
	public void updateBandServer(BandId bandId, BandServer bandServer) {
		updateBandServer(bandId, bandServer, null);
	}
	
	
	@Override
	public BandServer getBandServer(BandId bandId) {
		return m_bandServerCollection.getBandServer(bandId);
	}	
	
	
	/**
	 * Fills in the default port on the packet's own BandServer object before that object is
	 * compared or stored in the maps.
	 */
	protected void updateBandServer(AddressableNPPacket packet) {
		BandServer bandServer = packet.getBandServer();
		if(m_defaultBandServerPort > 0
				&& !packet.isLocal() 
				&& bandServer.getPort() == 0) {
			bandServer.setPort(m_defaultBandServerPort);
		}
		BandId bandId = packet.getPacket().getBandId();
		BandId metaBandId = null;
		// The meta band is mapped only when the header says it has one; otherwise metaBandId stays
		// null and updateBandServer skips it.
		if(packet.getPacket().getHeader().hasMetaBand()) {
			metaBandId = packet.getPacket().getHeader().getMetaBandId();
		}
		updateBandServer(bandId, bandServer, metaBandId);
	}


	@Override
	public void registerMetadataObserver(final NpPacketObserver observer) {
		m_dataMonitor.registerMetadataObserver(observer);
	}


	@Override
	public void registerMetadataObserver(final AddressablePacketObserver observer) {
		m_dataMonitor.registerMetadataObserver(observer);
	}
	
	
	@Override
	public void registerAllDataObserver(final NpPacketObserver observer) {
		m_dataMonitor.registerAllDataObserver(observer);
	}
	
	
	@Override
	public void registerAllDataObserver(final AddressablePacketObserver observer) {
		m_dataMonitor.registerAllDataObserver(observer);
	}
	
	
	@Override
	public void registerNcObserver(final NcPacketObserver observer) {
		m_dataMonitor.registerNcObserver(observer);
	}


	@Override
	public void removeObserver(final NpPacketObserver observer) {
		m_dataMonitor.removeObserver(observer);
	}


	@Override
	public void removeObserver(final AddressablePacketObserver observer) {
		m_dataMonitor.removeObserver(observer);
	}

	
	@Override
	public void removeNcObserver(final NcPacketObserver observer) {
		m_dataMonitor.removeNcObserver(observer);
	}

	
	/* (non-Javadoc)
	 * @see ca.syberia.apollo.core.acq.DataAcquisition#requestPackets(ca.syberia.apollo.core.acq.DataRequest)
	 */
	@Override
	public DataResponse requestPackets(DataRequest request) throws IOException, InternalServerException {
		// The observer sees every request, including those that end in a gateway-timeout response.
		notifyRetxRequestObserver(request);
		
		// Post request to appropriate band server gateway
		final BandId bandId = request.getBandId();
		BandServerGateway bandServerGateway = getBandServerGateway(bandId);
		if(bandServerGateway == null) {
			// When neither the band nor its instrument has a live gateway, the caller gets an HTTP
			// gateway-timeout response instead of an exception.
			return new DataResponse(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, 0);
		}
		return bandServerGateway.requestPackets(request, new ProgressMonitor("Request Packets"));
	}
	
	
	/* (non-Javadoc)
	 * @see ca.syberia.apollo.core.acq.DataAcquisition#handleRetransmitRequest(ca.syberia.apollo.core.acq.DataRequest, ca.syberia.store.handler.NpPacketHandler)
	 */
	@Override
	public int handleRetransmitRequest(DataRequest request, NpPacketHandler packetHandler) throws IOException, InternalServerException {
		final BandId bandId = request.getBandId();
		// getPacketRetriever never returns null: an unknown or expired band gets the
		// gateway-timeout retriever, and a tracker without a retriever gets the default one.
		PacketRetriever packetRetriever = m_bandServerCollection.getPacketRetriever(bandId);
		return packetRetriever.handleRetransmitRequest(
				request, packetHandler, new ProgressMonitor("ReTx Request"));
	}
	
	
	protected Collection<BandId> getKnownBandIds() {
		return m_bandServerCollection.getKnownBandIds();
	}
		
	
	@Override
	public BandServerGateway getBandServerGateway(BandId bandId) {
		return m_bandServerCollection.getBandServerGateway(bandId);
	}


	@Override
	public long getOldestPacketTime(BandId bandId) {
		// An unknown band falls back to a fixed constant instead of querying a gateway.
		BandServerGateway bandServerGateway = getBandServerGateway(bandId);
		if(bandServerGateway == null) {
			// 2004-10-12 00:00:00 UTC, in nanoseconds
			return 1097539200000000000L; // TODO - pick a better default time (like millennium)?
		}
		return bandServerGateway.getOldestPacketTime();
	}
	
	
	/**
	 * Installs a tracker directly without mapping any BandId; a later addBandServer for this
	 * server reuses it instead of building one through the factories.
	 */
	public void putBandServerGatewayInMap(BandServer bandServer, 
			BandServerGateway gateway, PacketRetriever retriever) {
		m_bandServerCollection.putBandServerGatewayInMap(bandServer, gateway, retriever);
	}
	
	
	@Override
	public void setDataRequestObserver(DataRequestObserver observer) {
		// The field is volatile, so a request on another thread sees the observer set most
		// recently.
		m_retxRequestObserver = observer;
	}
	
	
	private DataRequestObserver getRetxRequestObserver() {
		return m_retxRequestObserver;
	}


	private void notifyRetxRequestObserver(DataRequest request) {
		if(getRetxRequestObserver() != null) {
			getRetxRequestObserver().processDataRequest(request);
		}
	}
	

	
	
	/**
	 * Holds one band server's gateway and retriever and the time of its last packet; the server
	 * counts as undiscovered once ten minutes pass without a refresh.
	 */
	static class BandServerTracker {
		private final static long MS_OF_NO_ACTIVITY_BEFORE_UNDISCOVERY = 10 * 60 * 1000;
		// time without data before logging that band server has been undiscovered

		private final BandServer m_bandServer;
		private final BandServerGateway m_bandServerGateway;
		private final PacketRetriever m_packetRetriever;
		/**
		 * Set at construction, so a new tracker counts as active for its first ten minutes even
		 * before any packet arrives.
		 */
		private long m_lastPacketReceivedTimeMark = MonotonicTime.mark();
		/**
		 * The last state reported, kept so that each change between discovered and undiscovered is
		 * logged only once.
		 */
		private boolean m_isUndiscovered = false;
		
		
		BandServerTracker(BandServer bandServer, BandServerGateway bandServerGateway, PacketRetriever packetRetriever) {
			m_bandServer = bandServer;
			m_bandServerGateway = bandServerGateway;
			m_packetRetriever = packetRetriever;
		}

		
		
		BandServerGateway getBandServerGateway() {
			return m_bandServerGateway;
		}
		
		
		PacketRetriever getPacketRetriever() {
			return m_packetRetriever;
		}
		
		
		synchronized void refreshActivityTime() {
			m_lastPacketReceivedTimeMark = MonotonicTime.mark();
		}
		
		
		/**
		 * Computes the state from the elapsed time and, when it differs from the stored one,
		 * stores it and logs outside the lock. Example: a last refresh eleven minutes ago returns
		 * true with one warning; after a refresh, the next call returns false and logs the
		 * rediscovery.
		 */
		boolean isUndiscovered() {
			boolean isUndiscovered = false;
			boolean shouldLogMessage = false;
			synchronized (this) {
				isUndiscovered =
						MonotonicTime.elapsedMillis(m_lastPacketReceivedTimeMark) >= MS_OF_NO_ACTIVITY_BEFORE_UNDISCOVERY;
				if(isUndiscovered != m_isUndiscovered) {
					shouldLogMessage = true;
					m_isUndiscovered = isUndiscovered;
				}
			}
			if(shouldLogMessage) {
				logUndiscoveryMessage(isUndiscovered);
			}
			return isUndiscovered;
		}
	
		
		/**
		 * true logs that the server was undiscovered, false logs its rediscovery.
		 */
		private void logUndiscoveryMessage(boolean isUndiscovered) {
			if(isUndiscovered) {
				Log.warning(this, 50, "Band server " + m_bandServer + " has been undiscovered.");
			} else {
				Log.warning(this, 51, "Undiscovered band server " + m_bandServer + " has been rediscovered.");
			}
		}
	}
	
	
	/**
	 * Maps BandIds to band servers and band servers to trackers. Each write clones a map, changes
	 * the clone and assigns it to a volatile field while holding m_mapsWriterLock, so readers see
	 * whole snapshots without locking.
	 */
	static class BandServerCollection {
		/**
		 * Returned when a live tracker exists but has no retriever.
		 */
		static final PacketRetriever DEFAULT_PACKET_RETRIEVER = new StorePacketRetriever(null);
		/**
		 * Returned when a band has no live tracker; it carries the gateway-timeout status.
		 */
		static final PacketRetriever TIMED_OUT_GATEWAY_PACKET_RETRIEVER =
				new StorePacketRetriever(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);

		
		private volatile HashMap<BandId, BandServer> m_bandServers = new HashMap<BandId, BandServer>();
		private volatile HashMap<BandServer, BandServerTracker> m_bandServerTrackers =
				new HashMap<BandServer, BandServerTracker>();
		private final Object m_mapsWriterLock = new Object();
		private final BandServerGatewayFactory m_bandServerGatewayFactory;
		private final PacketRetrieverFactory m_packetRetrieverFactory;
		
		
		BandServerCollection(BandServerGatewayFactory bandServerGatewayfactory, PacketRetrieverFactory packetRetrieverFactory) {
			m_bandServerGatewayFactory = bandServerGatewayfactory;
			m_packetRetrieverFactory = packetRetrieverFactory;
		}
		

		BandServer getBandServer(BandId bandId) {
			return m_bandServers.get(bandId);
		}


		Set<BandServer> getBandServers(InstrumentId dataSource) {
			// The field is read once, so the loop works on a single snapshot even if a writer
			// swaps the map during it.
			final HashMap<BandId, BandServer> bandServers = m_bandServers;
			Set<BandServer> result = new HashSet<BandServer>();
			for (BandId bandId : bandServers.keySet()) {
				// Matches on the instrument alone, so every band of that instrument adds its
				// server, and the set removes duplicates.
				if(bandId.getDataSource().equals(dataSource)) {
					result.add(bandServers.get(bandId));
				}
			}
			return result;
		}
		
		
		Collection<BandId> getKnownBandIds() {
			// Returns a copy, so callers can keep or change it without affecting the live map.
			return new ArrayList<BandId>(m_bandServers.keySet());
		}
		

		/**
		 * An exact band match wins. Otherwise the instrument's live gateways are used: none gives
		 * null, one is returned as is, and several are wrapped in a composite. Example: with no
		 * tracker for band B of instrument I, and I's other bands served by active servers S1 and
		 * S2, the result is a composite of both gateways.
		 */
		BandServerGateway getBandServerGateway(BandId bandId) {
			BandServerTracker tracker = getBandServerTracker(bandId);
			if(tracker == null) {
				// no band server for this specific BandId - check instrument
				Set<BandServerGateway> bandServerGateways = 
						getBandServerGateways(bandId.getDataSource());
				if(bandServerGateways.isEmpty()) {
					return null;
				}
				if(bandServerGateways.size() == 1) {
					return bandServerGateways.iterator().next();
				}
				return new BandServerGatewayComposite(bandServerGateways);
			}
			return tracker.getBandServerGateway();
		}


		/**
		 * Undiscovered trackers are skipped here but, unlike in getBandServerTracker, they are not
		 * removed.
		 */
		private Set<BandServerGateway> getBandServerGateways(
				InstrumentId dataSource) {
			Set<BandServer> bandServers = getBandServers(dataSource);
			if(bandServers.isEmpty()) {
				return Collections.emptySet();
			}
			Set<BandServerGateway> gateways = new HashSet<>();
			for (BandServer bandServer : bandServers) {
				BandServerTracker tracker = m_bandServerTrackers.get(bandServer);
				if(tracker != null && !tracker.isUndiscovered()) {
					gateways.add(tracker.getBandServerGateway());
				}
			}
			return gateways;
		}


		PacketRetriever getPacketRetriever(BandId bandId) {
			BandServerTracker tracker = getBandServerTracker(bandId);
			if(tracker == null) {
				return TIMED_OUT_GATEWAY_PACKET_RETRIEVER;
			}
			PacketRetriever packetRetriever = tracker.getPacketRetriever();
			return packetRetriever == null ? DEFAULT_PACKET_RETRIEVER : packetRetriever;
		}
		
		
		/**
		 * A tracker found undiscovered is removed together with every BandId mapped to its server,
		 * and null is returned, so the server must be added again by a later packet.
		 */
		private BandServerTracker getBandServerTracker(BandId bandId) {
			BandServer bandServer = getBandServer(bandId);
			BandServerTracker tracker = m_bandServerTrackers.get(bandServer);
			if(tracker != null && tracker.isUndiscovered()) {
				removeBandServer(bandServer);
				tracker = null;
			}
			return tracker;
		}
		
		
		/**
		 * A server without a tracker has nothing to refresh, and the call is ignored.
		 */
		void refreshActivityTime(BandServer bandServer) {
			BandServerTracker tracker = m_bandServerTrackers.get(bandServer);
			if(tracker != null) {
				tracker.refreshActivityTime();
			}
		}


	    /**
	     * Returns the server previously stored under the rebuilt key, or null. If building a new
	     * tracker fails, the cloned BandId map is discarded and the band keeps its old mapping.
	     */
	    BandServer addBandServer(AcquisitionManager manager, BandId bandId, BandServer bandServer) {
	        BandServer old = null;
	        
	        synchronized( this.m_mapsWriterLock ) {
	            boolean successful = true;
	            // copy the current bandServers Map
	            @SuppressWarnings("unchecked")
	            HashMap<BandId, BandServer> newBandServersMap = 
	            		(HashMap<BandId, BandServer>) m_bandServers.clone();
	
	            // put a newly constructed BandId, so that an existing key for the
	            // same data source and band name is correctly overwritten.
	            BandId newBandId = null;
	            // A null bandId leaves newBandId null, so the server is stored under a null key,
	            // which HashMap accepts.
	            if( bandId != null ) {
                
	                if(bandId.getBandName() != null) {
	                    newBandId = BandId.get( bandId.getDataSource(), bandId.getBandName());
	                } else {  
	                    newBandId = BandId.get( bandId.getDataSource() );
	                }
	            }
	            old = newBandServersMap.put( newBandId, bandServer );
	                
	            // Put the bandServer tracker in the map if it isn't already.
	            BandServerTracker tracker = m_bandServerTrackers.get(bandServer);
	            // An existing tracker, including one installed by putBandServerGatewayInMap, is
	            // reused as is.
	            if(tracker == null) {
	            	successful = addBandServerTracker(manager, bandServer);
	            }
	            // write the result if the process was successful
	            if (successful) {
	            	// The tracker map was already swapped inside addBandServerTracker, so a reader
	            	// can find a tracker before its band maps to it, but never a band mapped to a
	            	// server without a tracker being added first.
	            	m_bandServers=newBandServersMap;
	            }
	        }
	        
	        return old;
	    }
	    
	    
		/**
		 * Returns false when either factory throws IOException, leaving the tracker map unchanged.
		 */
		private boolean addBandServerTracker(AcquisitionManager manager, 
				BandServer bandServer) {
			BandServerGateway gateway;
			try {
				gateway = m_bandServerGatewayFactory.createBandServerGateway(manager, bandServer);
				PacketRetriever retriever = 
						m_packetRetrieverFactory.createPacketRetriever(bandServer, gateway);
				BandServerTracker newTracker = 
						new BandServerTracker(bandServer, gateway, retriever);
				putBandServerTrackerInMap(bandServer, newTracker);
				return true;
			} catch (IOException ioe) {
				Log.error(this, 90,
						"Unable to create BandServerTracker for band server: " 
										+ bandServer, ioe);
		        return false;
			}
		}


		/**
		 * Callers must hold m_mapsWriterLock; otherwise two writers could clone the same map and
		 * one insertion would be lost.
		 */
		private void putBandServerTrackerInMap(BandServer bandServer,
				BandServerTracker bandServerTracker) {
        	@SuppressWarnings("unchecked")
			HashMap<BandServer, BandServerTracker> newMap = 
					(HashMap<BandServer, BandServerTracker>) m_bandServerTrackers.clone();
            newMap.put(bandServer, bandServerTracker);
            m_bandServerTrackers = newMap;
		}
		
		
		void putBandServerGatewayInMap(BandServer bandServer, 
				BandServerGateway gateway, PacketRetriever retriever) {
			synchronized( this.m_mapsWriterLock ) {
				putBandServerTrackerInMap(bandServer, 
						new BandServerTracker(bandServer, gateway, retriever));
			}
		}


	    /**
	     * The tracker is removed first, then every BandId whose server equals the removed one,
	     * each from a fresh clone swapped in under the writer lock.
	     */
	    private void removeBandServer(BandServer bandServer) {
	        synchronized( this.m_mapsWriterLock ) {
	        	
	        	// remove tracker
	        	@SuppressWarnings("unchecked")
				HashMap<BandServer, BandServerTracker> trackers = 
					(HashMap<BandServer, BandServerTracker>) this.m_bandServerTrackers.clone();
	        	trackers.remove(bandServer);
	            m_bandServerTrackers = trackers;
        
	            // remove band ids corresponding to the tracker
	            @SuppressWarnings("unchecked")
				HashMap<BandId, BandServer> servers = 
				        (HashMap<BandId, BandServer>) this.m_bandServers.clone();
	            
	            // Removal goes through the iterator so the cloned map can be edited while its
	            // values are being walked.
	            for(Iterator<BandServer> iter=servers.values().iterator(); iter.hasNext(); ) {
	            	BandServer bs = iter.next();
	            	if (bs.equals(bandServer)) {
	            		iter.remove();
	            	}
	            }
	            m_bandServers=servers;
	        }
	    }
	}
}
