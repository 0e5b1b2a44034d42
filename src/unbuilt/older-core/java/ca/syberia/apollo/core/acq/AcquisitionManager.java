/*
 * Receives NP packets from data blocks, the internal band server or named band servers, validates
 * each one, records which band server serves the packet's band, and hands it to the
 * DataMonitorImpl for its observers. BandServerCollection keeps the band-to-server map and, for
 * each server, a tracker holding the gateway and retriever used for packet requests and
 * retransmits. Each packet refreshes its server's activity time. A server silent for ten minutes
 * is dropped at the next lookup of one of its bands; after that, requests for those bands get no
 * gateway and retransmits fall back to the store retriever.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.internal.InternalBandServer;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.monitor.DataMonitorImpl;
import ca.syberia.apollo.core.acq.store.StorePacketRetriever;
import ca.syberia.apollo.core.channeldata.packetsource.InternalPacketSource;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistryLocator;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpDataBlock;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class AcquisitionManager implements DataAcquisition, DataMonitor, NpDataBlockObserver {
	public final static String PRIVATE_DATASRC = "http://nmx.ca/04/private";
	private final int m_defaultBandServerPort;
	private final DataMonitorImpl m_dataMonitor = new DataMonitorImpl();
	private final NpDataBlockProcessor m_dataBlockProcessor = new NpDataBlockProcessorImpl();
	private final ProgressMonitor m_blockProgressMonitor = new ProgressMonitor("DataBlockMonitor");
	private final BandServerCollection m_bandServerCollection;

	
	
	public AcquisitionManager(BandServerGatewayFactory bandServerGatewayFactory, PacketRetrieverFactory packetRetrieverFactory, int defaultBandServerPort) {
		m_defaultBandServerPort = defaultBandServerPort;
		m_bandServerCollection = new BandServerCollection(bandServerGatewayFactory, packetRetrieverFactory);
	}

	/**
	 * @see NpDataBlockObserver#badPacketInBlock(NpDataBlock)
	 */
	
	public void badPacketInBlock(NpDataBlock block) {
	}

	private PacketSourceRegistry getPacketSourceRegistry() {
		return ((PacketSourceRegistryLocator)GlobalServiceLocator.getServiceLocator()).getPacketSourceRegistry();	
	}
	
	/**
	 * Processes a data block by handing it to the data block processor, with this
	 * manager as the observer of its packets.
	 * @param dataBlock a datablock containing packets
	 * @param dataSource the band server the datablock came from
	 * @param monitor the progress monitor for the processing
	 */
	public DataBlockProcessResponse processDataBlock(NpDataBlock dataBlock, BandServer dataSource, ProgressMonitor monitor) {
		return m_dataBlockProcessor.processDataBlock(dataBlock, dataSource, monitor, this);
	}

	
	
	/**
	 * Processes a single packet from the internal band server and reports the
	 * internal packet source as discovered.
	 */
	public void processPacket(NPPacket packet, InternalPacketSource server) {
		// The source is reported as discovered even when the packet fails validation and is
		// dropped, because processPacket returns nothing to test.
		processPacket(packet);
		getPacketSourceRegistry().internalPacketSourceDiscovered(server);
	}

	
	
	/**
	 * Processes a single packet as coming from the internal band server.
	 */
	public void processPacket(NPPacket packet) {
		// Wraps the packet with the singleton internal band server as its address.
		processPacket(new AddressableNPPacket(InternalBandServer.get(), packet));
	}


	public void blockComplete(NpDataBlock dataBlock, int numPackets, int totalObjectTime,
								int totalStorePutTime, int totalObjectCreationTime) {
		m_dataMonitor.notifyBlockComplete(dataBlock, numPackets, totalObjectTime, 
											totalStorePutTime,totalObjectCreationTime);
	} //end blockComplete



	public void processPacket(NPPacket packet, BandServer dataSource) {
		processPacket(new AddressableNPPacket(dataSource, packet));
	}

	
	public void processPacket(AddressableNPPacket packet) {  
		try {								
			// Invalid packets are logged and dropped here, before they can change the
			// band-to-server mapping or reach observers.
			packet.getPacket().validate();
		} catch (NPException e) {
			Log.warning(this,  89, "Invalid packet received from " + packet.getBandServer().toString(), e);
			return;
		} 

		// The band mapping is updated before dispatch, so observers can already look up the band
		// server for the packet's band.
		updateBandServer(packet);
		m_dataMonitor.processPacketToObservers(packet);
 	} //end processPacket
  
	
	
	public void updateBandServer(BandId bandId, BandServer bandServer) {
		final BandServer oldBandServer = m_bandServerCollection.getBandServer(bandId); // pre-fetched before entering synchronized block.
		// The maps are only rewritten when the band is new or its server differs by protocol,
		// address or port. A repeat packet from the same server just refreshes the activity time
		// below.
		if (oldBandServer == null || !oldBandServer.equals(bandServer)) {
			m_bandServerCollection.addBandServer(this, bandId, bandServer);
			if (Log.isVerbose()) {
				Log.verbose(this, 73,
						"Setting band server: " + bandServer + " for " + bandId);
			}
		}
		// Keeps the tracker from counting as undiscovered. Does nothing if no tracker exists, for
		// example when gateway creation failed.
		m_bandServerCollection.refreshActivityTime(bandServer);
	}
	
	
	public BandServer getBandServer(BandId bandId) {
		return m_bandServerCollection.getBandServer(bandId);
	}
	

	protected void updateBandServer(AddressableNPPacket packet) {		
		final BandServer bandServer = packet.getBandServer();
		if (m_defaultBandServerPort > 0 && !packet.isLocal() && bandServer.getPort() == 0) {
			bandServer.setPort(m_defaultBandServerPort);
		}
		final BandId bandId = packet.getPacket().getBandId();					
		updateBandServer(bandId, bandServer);		
	}
		
   

	public void registerMetadataObserver(NpPacketObserver observer) {
		m_dataMonitor.registerMetadataObserver(observer);
	}

	public void registerMetadataObserver(AddressablePacketObserver observer) {
		m_dataMonitor.registerMetadataObserver(observer);
	}

	public void registerAllDataObserver(NpPacketObserver observer) {
		m_dataMonitor.registerAllDataObserver(observer);
	}

	public void registerAllDataObserver(AddressablePacketObserver observer) {
		m_dataMonitor.registerAllDataObserver(observer);
	}

	public void removeObserver(NpPacketObserver observer) {
		m_dataMonitor.removeObserver(observer);
	}

	public void removeObserver(AddressablePacketObserver observer) {
		m_dataMonitor.removeObserver(observer);
	}
	
	public DataResponse requestPackets(DataRequest request) throws IOException, InternalServerException {
		final BandId bandId = request.getBandId();
		final BandServerGateway bandServerGateway = getBandServerGateway(bandId);
		// An unknown band, a band whose tracker was just dropped for inactivity, or a tracker
		// without a gateway gets DataResponse(504, 0) without any network request.
		if (bandServerGateway == null) {
			return new DataResponse(504, 0);
		}		
		return bandServerGateway.requestPackets(request, m_blockProgressMonitor);
	} 
	
	public int handleRetransmitRequest(DataRequest request, NPPacketHandler packetHandler) throws IOException, InternalServerException {
		final BandId bandId = request.getBandId();			
		// Never null: a band without a tracker or retriever falls back to the shared store
		// retriever.
		final PacketRetriever packetRetriever =m_bandServerCollection.getPacketRetriever(bandId);			
		return packetRetriever.handleRetransmitRequest(request, packetHandler, m_blockProgressMonitor);
	}
	
	protected Collection getKnownBandIds() {
		return m_bandServerCollection.getKnownBandIds();
	}	
	
	public BandServerGateway getBandServerGateway(BandId bandId) {
		return m_bandServerCollection.getBandServerGateway(bandId);
	}	

	
	public void refreshOldestPacketTimes() throws Exception {
		m_bandServerCollection.refreshOldestPacketTimes();			
	}
	
	
	public long getOldestPacketTime(BandId bandId) {
		final BandServerGateway bandServerGateway = getBandServerGateway(bandId);
		if (bandServerGateway == null) {
			return 1097539200000000000L; //arbitrary date from the past if we don't know when data was available
		}		
		return bandServerGateway.getOldestPacketTime();
	}
	
	
	/**
	 * Installs a tracker for the server directly, replacing any existing one, without adding a
	 * band mapping.
	 */
	public void putBandServerGatewayInMap(BandServer bandServer, BandServerGateway gateway, PacketRetriever retriever) {
		m_bandServerCollection.putBandServerGatewayInMap(bandServer, gateway, retriever);
	}
	
	
	
	/**
	 * Record for one server of its gateway, its retriever and the time of its last packet, used to
	 * decide when the server has gone silent.
	 */
	static class BandServerTracker {
		/**
		 * 10 * 60 * 1000 = 600000 ms, that is ten minutes without a packet.
		 */
		private static final long MS_OF_NO_ACTIVITY_BEFORE_UNDISCOVERY = 10 * 60 * 1000;
		
		private final BandServer m_bandServer;
		private final BandServerGateway m_bandServerGateway;
		private final PacketRetriever m_packetRetriever;
		/**
		 * Starts at construction, so a new tracker gets the full ten minutes before it can count
		 * as undiscovered.
		 */
		private long m_timeLastPacketReceived = System.currentTimeMillis();
		
		/**
		 * Last state that was logged; used only to detect transitions.
		 */
		private boolean m_isUndiscovered = false;
		
		
		
		BandServerTracker(BandServer bandServer, BandServerGateway bandServerGateway, PacketRetriever packetRetriever) {
			m_bandServer 			= bandServer;
			m_bandServerGateway 	= bandServerGateway;
			m_packetRetriever 		= packetRetriever;
		}		
		
		
		BandServerGateway getBandServerGateway() {
			return m_bandServerGateway;
		}
		
		
		PacketRetriever getPacketRetriever() {
			return m_packetRetriever;
		}
		
		
		
		synchronized void refreshActivityTime() {
			m_timeLastPacketReceived = System.currentTimeMillis();
		}
		
		
		/**
		 * The check and state update run under the lock, but logging happens outside it. Example:
		 * last packet at t and a check at t+600000 ms returns true and logs once; later checks
		 * stay silent until the state flips back.
		 */
		boolean isUndiscovered() {
			boolean isUndiscovered 	= false;
			boolean shouldLogMessage = false;
			
			synchronized (this) {
				isUndiscovered = (System.currentTimeMillis() - m_timeLastPacketReceived) >= MS_OF_NO_ACTIVITY_BEFORE_UNDISCOVERY;
				if (isUndiscovered != m_isUndiscovered) {
					shouldLogMessage = true;
					m_isUndiscovered = isUndiscovered;
				}
			}
			if (shouldLogMessage) {
				logUndiscoveryMessage(isUndiscovered);
			}					
			return isUndiscovered;
		}

		
		private void logUndiscoveryMessage(boolean isUndiscovered) {
			if (Log.isWarning()) {
				if (isUndiscovered) {
					Log.warning(this, 50, "Band server " + m_bandServer + " has been undiscovered.");
				} else {
					Log.warning(this, 51, "Undiscovered band server " + m_bandServer + " has been rediscovered.");
				}			
			}
		}
	}

	
	
	
	/**
	 * Holds two copy-on-write maps, band id to band server and band server to tracker. Readers use
	 * the volatile references without locking. Writers clone, modify and swap under
	 * m_mapsWriterLock, so a published map is never changed afterwards.
	 */
	static class BandServerCollection {	
		private volatile HashMap m_bandServers = new HashMap();	
		private volatile HashMap m_bandServerTrackers = new HashMap(); 
		private final Object m_mapsWriterLock = new Object();
		private final BandServerGatewayFactory m_bandServerGatewayFactory;
		private final PacketRetrieverFactory m_packetRetrieverFactory;
		/**
		 * Fallback retriever for bands without one of their own; built with a null argument.
		 */
		private final PacketRetriever m_defaultPacketRetriever = new StorePacketRetriever(null);
		
		
		BandServerCollection(BandServerGatewayFactory bandServerGatewayfactory, PacketRetrieverFactory packetRetrieverFactory) {
			m_bandServerGatewayFactory 		= bandServerGatewayfactory;
			m_packetRetrieverFactory 		= packetRetrieverFactory;
		}		
		
		BandServer getBandServer(BandId bandId) {
			return (BandServer)m_bandServers.get(bandId);
		}
		
		Collection getKnownBandIds() {
			// Copies the keys so the caller holds a snapshot.
			return new ArrayList(m_bandServers.keySet());
		}
		
		
		
		BandServerGateway getBandServerGateway(BandId bandId) {
			final BandServerTracker tracker = getBandServerTracker(bandId);
			return tracker == null ? null : tracker.getBandServerGateway();
		}		

		
		PacketRetriever getPacketRetriever(BandId bandId) {
			final BandServerTracker tracker = getBandServerTracker(bandId);
			PacketRetriever packetRetriever = (tracker == null) ? null : tracker.getPacketRetriever();
			return packetRetriever == null ? m_defaultPacketRetriever : packetRetriever;			
		}
		

		/**
		 * Lookup with a side effect: a tracker found to be undiscovered is removed with all its
		 * band mappings, and null is returned. An unknown band yields a null server, which finds
		 * no tracker.
		 */
		private BandServerTracker getBandServerTracker(BandId bandId) {
			final BandServer bandServer = getBandServer(bandId);
			BandServerTracker tracker = (BandServerTracker)m_bandServerTrackers.get(bandServer);
			if (tracker != null && tracker.isUndiscovered()) {					
				removeBandServer(bandServer);		
				tracker = null;
			}
			return tracker;
		}				
		
		
		void refreshOldestPacketTimes() throws Exception {
			// Reads the map reference once; because published maps are never modified, concurrent
			// writers cannot disturb the iteration. An exception from one gateway stops the
			// refresh of the rest.
			Iterator i = m_bandServerTrackers.values().iterator();
			while(i.hasNext()) {
				BandServerTracker tracker = (BandServerTracker) i.next();
				final BandServerGateway gateway = tracker.getBandServerGateway();
				if (gateway != null) {
					gateway.refreshOldestPacketTime();
				}
			}			
		}
		
		
		void refreshActivityTime(BandServer bandServer) {		
			final BandServerTracker tracker = (BandServerTracker)m_bandServerTrackers.get(bandServer);
			if (tracker != null) {
				tracker.refreshActivityTime();
			}
		}
		
		
		void addBandServer(AcquisitionManager manager, BandId bandId, BandServer bandServer) {
			synchronized(m_mapsWriterLock) {
				boolean success = true;	
				final HashMap newBandServersMap = (HashMap) m_bandServers.clone();
				BandId newBandId = null;
				if (bandId != null) {
					if (bandId.getBandName() != null) {
						// Stores a fresh BandId built from data source and band name rather than
						// the caller's instance; a null id stays a null key.
						newBandId = new BandId(bandId.getDataSource(), bandId.getBandName());
					} else {
						newBandId = new BandId(bandId.getDataSource());
					}
				}
				newBandServersMap.put(newBandId, bandServer);		
				
				// An existing tracker for an equal server is reused, so success stays true and no
				// new gateway is made.
				BandServerTracker tracker = (BandServerTracker)m_bandServerTrackers.get(bandServer);
				if (tracker == null) {
					// The tracker map is published inside this call, before the band map below, so
					// a reader that sees the band always finds its tracker.
					success = addBandServerTracker(manager, bandServer);
				}			
				
				if (success) {  // avoid having a band without an entry in m_bandServerTrackers
					m_bandServers = newBandServersMap;				
				}		
			} // end synchronized(m_mapsWriterLock)
		}		
		
		
		
		/**
		 * Builds the gateway and retriever through the factories. A gateway factory that returns
		 * null, as ApolloBandServerGatewayFactory does for unknown protocols, still yields a
		 * tracker whose getBandServerGateway is null. Only IOException is caught and turned into
		 * false.
		 */
		private boolean addBandServerTracker(AcquisitionManager manager, BandServer bandServer) {				
			try {
				BandServerGateway gateway = m_bandServerGatewayFactory.createBandServerGateway(manager, bandServer);			
				PacketRetriever retriever = m_packetRetrieverFactory.createPacketRetriever(bandServer, gateway);
				BandServerTracker newTracker = new BandServerTracker(bandServer, gateway, retriever);
				putBandServerTrackerInMap(bandServer, newTracker);
				return true;
			} catch (IOException ioe) {
				Log.error(this, 90, "Unable to create BandServerTracker for band server: " + bandServer, ioe);
			}
			return false;
		}

		
		/**
		 * The caller must hold m_mapsWriterLock, and both callers do; otherwise concurrent clones
		 * could lose each other's updates.
		 */
		private void putBandServerTrackerInMap(BandServer bandServer, BandServerTracker bandServerTracker) {
			final HashMap newMap = (HashMap)m_bandServerTrackers.clone();
			newMap.put(bandServer, bandServerTracker);
			m_bandServerTrackers = newMap;
		}	
		
		
		void putBandServerGatewayInMap(BandServer bandServer, BandServerGateway gateway, PacketRetriever retriever) {
			synchronized(m_mapsWriterLock) {
				putBandServerTrackerInMap(bandServer, new BandServerTracker(bandServer, gateway, retriever));
			}
		}
		
		
		
		/**
		 * Removes the tracker first, then every band mapped to an equal server, so no band is left
		 * pointing at a server without a tracker.
		 */
		private void removeBandServer(BandServer bandServer) {
			synchronized(m_mapsWriterLock) {
				HashMap newMap = (HashMap)m_bandServerTrackers.clone();
				newMap.remove(bandServer);
				m_bandServerTrackers = newMap;	
					
				newMap = (HashMap)m_bandServers.clone();
				Iterator iter = newMap.values().iterator();
				while(iter.hasNext()) {
					if (((BandServer)iter.next()).equals(bandServer)) {
						iter.remove();
					}
				}
				m_bandServers = newMap;
			}
		}	
	}
}
