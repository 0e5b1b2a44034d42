package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.AcquisitionLocator;
import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.BandAcquisitionMapImpl;
import ca.syberia.apollo.core.acq.SohControllerPacketSource;
import ca.syberia.apollo.core.acq.monitor.DataCounter;
import ca.syberia.apollo.core.meta.MyMetadata;
import ca.syberia.apollo.core.store.StoreLocator;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpDataBlock;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.store.FileStore;
import ca.syberia.store.Store;
import ca.syberia.store.exception.ClosedStoreException;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This object is responsible for processing incoming packets and
 * writting the packets to the store's default queue.
 * 
 * This object will monitor acquisition and update the band acquisition
 * map.
 * 
 * This will also wait for the Store to advise that it is available
 * to receive packets or not.  If the Store is not available it will
 * take responsibility for storing the packets in a temporary file.
 */
public class StoreAcquisitionImpl implements StoreAcquisition
{
	/**
	 * Class Constants
	 */
	public final static int FLUSH_DATA_AMOUNT = 500 * 1024;
	/**
	 * 30 * 1000 = 30,000 ms.
	 */
	public final static int MIN_TIME_BETWEEN_FLUSHES = 30 * 1000;  // 30secs
	/**
	 * 512,000 + 1,024 = 513,024 bytes, one kilobyte more than the flush threshold.
	 */
	public final static int DATA_TO_READ_FROM_FILE = FLUSH_DATA_AMOUNT + 1024;
	private final static int SECONDS_TO_WAIT_FOR_GAP_REQUESTS = 20;
	
	/**
	 * Instance variables
	 */
	private BandAcquisitionMapImpl m_bandAcquistionMap;
	private GapFillingTimeAdvancer m_gapFillingTimeAdvancer;
	private Map m_fileStorageOfPacketsMap;
	private ProcessPacketsInAFile m_processPacketsInAFile;
	private String m_directoryOfFileStorage;
	private boolean m_processingFileStorage = false;
	Object m_synchFileStorageObject = new Object(); 
	private boolean m_cannotCreateFileStorage = false;
	private int m_lastFileStorageNumber = 0;
	private final Collection m_storeAvailabilityObservers = new ArrayList();
	private final GapFiller m_gapFiller = new GapFiller();
	private int m_dataReadSinceLastPeriodicProcessing;
	private long m_lastFlushTime = System.currentTimeMillis(); 
	private boolean m_doGapRequests = false;
	private boolean m_flushSucceeded = true;
	private int m_totalObjectCreationTime = 0;
	private int m_totalStorePutTime = 0;
	private int m_totalNumObjects = 0;
	private int m_totalContentLength = 0;
	private int m_totalObjectTime = 0;
	
	/**
	 * Constructor
	 */
	public StoreAcquisitionImpl()
	{
		super();
	}
	
	/**
	 * Set whether the Gap Filler should be checking for
	 * gaps.
	 */
	public void setDoGapRequests(boolean b)
	{
		// Gap requests run only on a change from false to true, and before the flag itself is set.
		if( b == true && m_doGapRequests == false )
		{
			// if we are going from not doing Gap Requests to doing
			// Gap Requests then process Gap Requests now.
			processGapRequests();
		}
		m_doGapRequests = b; 
	}
	private boolean isDoGapRequests()
	{
		return m_doGapRequests;
	}

	/** This Store is ready to begin acquisition if the store is both available
	 * and not processing a File store.
	 * @see StoreAcquisition#isReady()
	 */
	public boolean isReady()
	{
		if( StoreReady.is() && !isProcessingFileStorage() )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * THis is called when the monitor stops.  It will take care
	 * of closing all processes and stopping whatever it should be
	 * stopping.
	 */
	public void shutdown(SohControllerPacketSource sohControllerPacketSource)
	{
		// Attempt to fill gaps before shutting down
		if( validStore() && getDefaultStore().isReady() )
		{
			// Gap filling, the final SOH packet and listener removal all happen before the Store
			// is closed, so anything they write can still reach it.
			int seconds = SECONDS_TO_WAIT_FOR_GAP_REQUESTS;
			if(Log.isVerbose())
			{
				Log.verbose(this,1,"Trying to fill all gaps within "+seconds+" seconds.");
			}
			getGapFiller().fillGapsFor(seconds);
		}
		
		// Issue one final SOH command.
		if( sohControllerPacketSource != null )
		{
			sohControllerPacketSource.generateAndProcessPacket();
		}
		
		// Close all timers
		if( m_gapFillingTimeAdvancer != null )
		{
			((FileStore)getDefaultStore()).removeObjectListener( m_gapFillingTimeAdvancer );
			m_gapFillingTimeAdvancer = null;
		}
						
		// Close the store.
		if( !validStore() )
		{
			return;
		}
		if( Log.isDebug() )
		{
			Log.debug(this,39,"Closing the Store...");
		}
		getDefaultStore().close();
		// Clearing the map makes the next getBandAcquisitionMap reload it from the Store; this is
		// skipped when the Store was already unavailable.
		clearBandAcquistionMap();
	}

	/**
	 * Perform the acquisition of a single pacekt.
	 */
	public void processPacket(AddressableNPPacket packet)
	{
		processPacket(packet,false);
	}
	
	/**
	 *
	 * @param packet An AddressableNPPacket that contains both the IP address the NPPacket
	 * was received from and the NPPacket itself
	 * 
	 * @param isProcessingPacketFromFile Whether this packet is being processed when the acquisition
	 * class was processing packets from a File Storage of packets.  Ex. if <code>true</code> then
	 * this method was called from class ProcessPacketsInAFile.
	 */
	synchronized void processPacket(AddressableNPPacket packet, boolean isProcessingPacketFromFile)
	{
		try
		{
			NPPacket pkt = packet.getPacket();
			
			if( validStore() )
			{
				// is there still a File Storage of packets to be processed?
				if( isProcessingPacketFromFile
						|| !isStillProcessingFromFileStorageOfPackets(packet.getIpAddress()) )
				{
					processPacketToStore(pkt);
				}
				else  // still have File Storage of packets to process
				{
					processIncomingPacketWhileStillProcessingFileStorage( packet );
				}
			}
			else
			{
				// notify to stop acquisition
				notifyStoreAvailable(false);
				// Returns false when a File Storage already exists for this address, so calling it
				// for every packet creates at most one per address. Observers are told the Store
				// is unavailable on every packet received in this state, not just the first.
				createFileStorageOfPackets(packet.getIpAddress());
				if( canCreateFileStorage() )
				{
					putPacketInTempFile(packet);
				}
			}
			
			// This runs whether the packet went to the Store or to a temporary file, but not when
			// one of the catch blocks below is taken.
			updateBandAcquisitionMap(pkt);
		}
		catch(ReindexingStoreException e)
		{
			if( Log.isDebug() )
			{
				Log.debug(this,62,"Store is reindexing, putting in temporary file!");
			}
			// A packet that arrives while the Store reindexes goes to this address's temporary
			// file instead of the Store.
			createFileStorageOfPackets(packet.getIpAddress());
			if( getFileStorageOfPackets(packet.getIpAddress()) != null )
			{
				putPacketInTempFile(packet);
			}
		}
		catch(ClosedStoreException e)
		{
			Log.error(this,53,"Could not process objects because Store is Closed!");
		}
		catch(NPException e)
		{
			// NPException reaches the caller unlogged; it must be unchecked since this method
			// declares no throws, and without this clause the general catch below would swallow
			// it.
			throw e;  // rethrow exception
		}
		catch(Exception e)
		{
			Log.error(this,5,"Could not process object.",e);
		}
	}
	
	private boolean isStillProcessingFromFileStorageOfPackets(String ipAddress)
	{
		return getFileStorageOfPacketsMap() != null
				&& isFileStorageOfPacketsCreated(ipAddress);
	}

	GapFiller getGapFiller()
	{
		return m_gapFiller;
	}
	
	private void processPacketToStore(NPPacket pkt) throws IOException, StoreException
	{
		getDefaultStore().put( pkt );
	}
	
	protected Store getDefaultStore()
	{
		return getStoreRegistry().getDefaultStore();	
	}

	private StoreRegistry getStoreRegistry()
	{
		return ((StoreLocator)GlobalServiceLocator.getServiceLocator()).getStoreRegistry();
	}

	/**
	 * Put the current packet into the File Storage of packets then process
	 * a portion of the File Storage of packets.
	 * @param pkt
	 */
	private void processIncomingPacketWhileStillProcessingFileStorage(AddressableNPPacket pkt)
	{
		putPacketInTempFile(pkt);
		processFileStorage();
	}
	
	/**
	 * 
	 * @return Map of File Storages of packets.
	 */
	protected Map getFileStorageOfPacketsMap()
	{
		return m_fileStorageOfPacketsMap;		
	}
	
	/**
	 * Delete the Map of File Storages of Packets which stores
	 * FileStorageOfPackets's against their IP address
	 */
	private void clearFileStorageOfPacketsMap()
	{
		m_fileStorageOfPacketsMap = null;
	}
	
	/**
	 * Create a Map of FileStoragesOfPackets
	 */
	private void initFileStorageOfPacketsMap()
	{
		// By default, the number of dataloggers we expect to store at a time.
		final int SIZE = 2;  
		m_fileStorageOfPacketsMap = new HashMap(SIZE) ;
	}
	
	/**
	 * Get the temporary storage of current FileStorage of packets.
	 */
	public FileStorageOfPackets getFileStorageOfPackets(String ipAddress)
	{
		// Lookups and deletions share m_synchFileStorageObject; a null map means no IP address
		// currently has a File Storage.
		synchronized( m_synchFileStorageObject )
		{
			Map map = getFileStorageOfPacketsMap();
			if( map == null )
			{
				return null;
			}
			return (FileStorageOfPackets) map.get(ipAddress);
		}
	}

	/**
	 * Delete all file storages of packets.
	 */
	public void deleteFileStorageOfPackets()
	{
		if( getFileStorageOfPacketsMap() == null )
		{
			return;
		}
		
		// The keys are copied into a list first because each deleteFileStorageOfPackets(ipAddress)
		// call removes its entry and may set the map to null, which would break iteration over the
		// live key set.
		List s = new ArrayList( getFileStorageOfPacketsMap().keySet());
		for (Iterator iter = s.iterator(); iter.hasNext();)
		{
			String ipAddress = (String) iter.next();
			deleteFileStorageOfPackets(ipAddress);
		}
	
		// clear the map once all File Storage of packets have been deleted.
		clearFileStorageOfPacketsMap();
	}
	
	/**
	 * Delete the temporary File Storage of packets.
	 */
	public void deleteFileStorageOfPackets(String ipAddress)
	{
		synchronized( m_synchFileStorageObject )
		{
			try
			{
				if( getFileStorageOfPackets(ipAddress) == null )
				{
					return;
				}
	
				if(Log.isVerbose())
				{
					Log.verbose(this,69,"About to delete File Storage of Packets for "
							+ ipAddress );
				}
				if( !getFileStorageOfPackets(ipAddress).delete() )
				{
					Log.error(this,67,"Problem deleting File Storage of Packets for "
							+ ipAddress + " -- will try and delete on exit." );
				}
				
				removeFileStorageOfPackets( ipAddress );
			}
			catch(Exception e)
			{
				Log.error(this,59,"Problem deleting File Storage of Packets for "
						+ ipAddress,e);
			}
		}
	}

	/**
	 * Remove the FileStorageOfPackets for IP Address.
	 * 
	 * TODO Add synchronization
	 * 
	 * @param ipAddress
	 */
	private void removeFileStorageOfPackets(String ipAddress)
	{
		Map map = getFileStorageOfPacketsMap();
		if( map != null )
		{
			map.remove(ipAddress);
			// Dropping the empty map makes isStillProcessingFromFileStorageOfPackets return false,
			// so later packets go straight to the Store again.
			if( map.size() == 0 )
			{
				clearFileStorageOfPacketsMap();
			}
		}
	}
	

	/**
	 * Return the directory to save the temporary file to.
	 */
	public String getDirectoryOfFileStorage()
	{
		return m_directoryOfFileStorage;
	}
	
	/**
	 * Set the directory to save the temporary file to.
	 */
	public void setDirectoryOfFileStorage(String directoryOfFileStorage)
	{
		m_directoryOfFileStorage = directoryOfFileStorage;
		
		// if there is an old temporary file, discard any leftover File Storage of packets.
		File fl = new File(getDirectoryOfFileStorage()+File.separatorChar+"tempStorageOfPackets");
		// Leftover File Storages are deleted, not replayed, and only when both this file and
		// "tempStorageOfPackets0" exist.
		if( fl.exists() )
		{
			fl = null;
			if( isFileStorageOfPacketsExist() )
			{

				if(Log.isInfo())
				{
					Log.info(this,56,"File Storage of packet exists, processing it!");
				}
				// delete all File Storages of packets
				deleteFileStorageOfPackets();
			}
		}
	}
	
	public boolean isFileStorageOfPacketsExist()
	{
		return FileStorageOfPackets.isFileExists( getDirectoryOfFileStorage(), "tempStorageOfPackets0");
	}
	
	/**
	 * Create the File Storage of packets for the given IP Address
	 * 
	 * @return whether the FileStorage of packets was created or not. If
	 * it already exists this method will return false.
	 */
	public boolean createFileStorageOfPackets(String ipAddress)
	{		
		if( canCreateFileStorage() == true && !isFileStorageOfPacketsCreated(ipAddress) )
		{
			try
			{
				// if the Map has not been initialized yet do that now
				Map map = getFileStorageOfPacketsMap();
				if( map == null )
				{
					initFileStorageOfPacketsMap();
					map = getFileStorageOfPacketsMap();
					m_lastFileStorageNumber = 0;
				}
				
				// Names are numbered one past the last number used since the map was created, so
				// the first storage is "tempStorageOfPackets1" and a second IP address gets
				// "tempStorageOfPackets2".
				String filename = "tempStorageOfPackets"
					+ (++m_lastFileStorageNumber);
				map.put(ipAddress , new FileStorageOfPackets(getDirectoryOfFileStorage(), filename, ipAddress));
				if(Log.isDebug())
				{
					Log.debug(this,66,"Created or opened File Storage for "
							+ ipAddress );
				}
				 return true;
			}
			catch(Exception e)
			{
				Log.error(this,55,"Cannot create File Storage, no packets will be stored",e);
				// This flag is only ever set to true here, so after one failure no File Storage is
				// created for any IP address for the rest of this object's life, and the
				// unavailable-store branch of processPacket skips putPacketInTempFile.
				setCannotCreateFileStorage(true);
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @return Whether this File Storage of packets has been created
	 * for the given IP Address.
	 */
	private boolean isFileStorageOfPacketsCreated(String ipAddress)
	{
		return getFileStorageOfPackets(ipAddress) != null;
	}
	
	/**
	 * Return whether the File Storage of packets is being processed.
	 */
	public boolean isProcessingFileStorage()
	{
		return m_processingFileStorage;
	}
	
	private boolean canCreateFileStorage()
	{
		return m_cannotCreateFileStorage == false && getDirectoryOfFileStorage()!= null;
	}
	
	private void setCannotCreateFileStorage(boolean cannotCreateFileStorage)
	{
		m_cannotCreateFileStorage = cannotCreateFileStorage;
	}
	
	/**
	 * Set whether the File Storage of packets is being processed.
	 */
	public void setProcessingFileStorage(boolean processingFileStorage)
	{
		m_processingFileStorage = processingFileStorage;
	}

	/** 
	 * Process the current Storage of packets file.
	 */
	private void processFileStorage()
	{
		// Only one ProcessPacketsInAFile thread is started at a time. The flag stays set until
		// setProcessingFileStorage(false) is called; meanwhile isReady() returns false,
		// blockComplete skips periodic processing and periodicProcessing skips gap requests.
		if( isProcessingFileStorage() )
		{
			return;
		}
		setProcessingFileStorage(true);
		if( Log.isDebug() )
		{
			Log.debug(this, 57, "Starting to process file storage");
		}

		// start a new thread to process the packets in the File Storage
		m_processPacketsInAFile = new ProcessPacketsInAFile(this);
		m_processPacketsInAFile.start();
	}

	/**
	 * Put a packet in the temporary file.
	 */
	private void putPacketInTempFile(AddressableNPPacket packet)
	{
			getFileStorageOfPackets(packet.getIpAddress()).putPacket(packet.getPacket());
	}

	/**
	 * Notify the observers if the store is available or not.
	 */
	void notifyStoreAvailable( boolean isStoreAvailable )
	{		
		StoreAvailabilityObserver observer;
		for (Iterator iter = m_storeAvailabilityObservers.iterator(); iter.hasNext();)
		{
			observer = (StoreAvailabilityObserver) iter.next();
			if( isStoreAvailable )
			{
				observer.storeAvailable();
			}
			else
			{
				observer.storeUnavailable();
			}
		}
	}
	
	/**
	 * Set an observer that will be interested in the
	 * Availability of the Store. 
	 */
	public void registerStoreAvailabilityObserver(StoreAvailabilityObserver observer )
	{
		m_storeAvailabilityObservers.add(observer);
	}
	
	/**
	 * Remove an object as an observer.
	 */
	public void removeObserver(StoreAvailabilityObserver observer )
	{
		m_storeAvailabilityObservers.remove(observer);
	}
	
	private void setDataReadSinceLastPeriodicProcessing(int dataRead)
	{
		m_dataReadSinceLastPeriodicProcessing = dataRead; 
	}
	
	protected void performPeriodicProcessing(int contentLength)
	{
		// update total data read since last flush
		incrementDataReadSinceLastFlush(contentLength);
		
		// Flush the store if the data read since last flush takes up
		// a significant amount of memory or enough time has passed.
		if( getDataReadSinceLastPeriodicProcessing() > FLUSH_DATA_AMOUNT 
				|| System.currentTimeMillis() - m_lastFlushTime > MIN_TIME_BETWEEN_FLUSHES )
		{
			periodicProcessing();
		}
	}
	
	private void incrementDataReadSinceLastFlush(int newBytesRead)
	{
		setDataReadSinceLastPeriodicProcessing(getDataReadSinceLastPeriodicProcessing()+newBytesRead);
	}
	
	/**
	 * @return the size of data that has been read since <code>periodicProcessing</code> was
	 * invoked.
	 */
	public int getDataReadSinceLastPeriodicProcessing()
	{
		return m_dataReadSinceLastPeriodicProcessing;
	}

	public boolean isFlushSucceeded()
	{
		return m_flushSucceeded;
	}
	
	
	private void setFlushSucceeded(boolean flushSucceeded)
	{
		if( flushSucceeded )
		{
			// Only a successful flush moves the time mark, so after a failure the 30 second
			// condition stays true and the next completed block retries the flush.
			m_lastFlushTime = System.currentTimeMillis();
		}
		
		m_flushSucceeded = flushSucceeded;
	}
	
	/**
	 * Is the Store available?
	 */
	public boolean validStore()
	{
		return StoreReady.is();
	}
	
	/**
	 * 
	 * Flush the live wire store.
	 * 
	 * TODO The flush() methods should be refactored into the StoreToFile StoreProcessor
	 */
	public void periodicProcessing()
	{
		// Nothing is flushed, counted or gap-requested while the Store is unavailable or not
		// ready.
		if( !validStore() || !getDefaultStore().isReady() )
		{
			return;
		}
		
		if( Log.isDebug() )
		{
			Log.debug(this,32,"Starting periodic processing");
		}

		long start = System.currentTimeMillis();
		
		try
		{
			getDefaultStore().flush();
			// The byte count is reset only on success, and periodicProcessing returns before this
			// point when the Store is not ready, so the count keeps growing until a flush goes
			// through.
			setDataReadSinceLastPeriodicProcessing(0);
			setFlushSucceeded(true);
		}
		catch(Exception e)
		{
			Log.error(this,87,"Flush failed",e);
			setFlushSucceeded(false);
		}
		
		if( isDoGapRequests() && !isProcessingFileStorage() )
		{
			processGapRequests();
		}
		long end = System.currentTimeMillis();
		int totalTime = (int) (end - start);
		getDataCounter().logStatus(1);

		if( Log.isDebug() )
		{
			Log.debug(this,33,"Done periodic processing. Total time:" + totalTime + "ms.");	
		}
	}

	/**
	 * Invoke the Gap Filler to request all
	 * gaps in acquisition.
	 */
	public void processGapRequests()
	{
		getGapFiller().processGapRequests();
	}

	private DataCounter getDataCounter()
	{
		return ((AcquisitionLocator)GlobalServiceLocator.getServiceLocator()).getDataCounter();
	}
	
	public void blockComplete(NpDataBlock dataBlock, int numbPktsProcessed, int totalObjectTime, int totalStorePutTime, int totalCreationTime)
	{
		logProcessingInfo(dataBlock.getLength(), numbPktsProcessed, totalObjectTime, totalStorePutTime, totalCreationTime);
		if( !isProcessingFileStorage() )
		{
			performPeriodicProcessing(dataBlock.getLength());
		}
	}

	public void badPacketInBlock(NpDataBlock block)
	{
		try
		{
			// The block is written to disk only at debug level.
			if( Log.isDebug() )
			{
				logBadPacketInBlock(block);
			}
		}
		catch(IOException e)
		{
			Log.warning(this,1,"Could not log bad data block");
		}
	}
	
	/**
	 * Log the offending block of data if we are doing debugging
	 * because it's a good thing to know what array of bytes
	 * caused the bad packet.  This is written to the
	 * same directory as the fileStorage files.  This is
	 * only important if we are writing to File Storages.
	 * @param dataBlock
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void logBadPacketInBlock( NpDataBlock dataBlock ) throws FileNotFoundException, IOException
	{
		final String SEP = System.getProperty("file.separator");
		// Each call replaces the same ".npDataBuffer" file in the File Storage directory, so only
		// the latest bad block is kept.
		File myBlock = new File( getDirectoryOfFileStorage()+SEP
					+ ".npDataBuffer");
		if( myBlock.exists() )
		{
			Log.debug(this,65,"Deleting existing temp file");
			myBlock.delete();
		}
		FileOutputStream fos = new FileOutputStream(myBlock);
		try
		{
			dataBlock.write( fos );
		}
		finally
		{
			fos.close();
		}
	}
	
	/**
	 * This is used by the gap filling mechanism
	 * so that when there are no packets coming in
	 * from the Logger the gaps can still be filled.
	 */
	public void storeOpenedEvent()
	{
		getGapFillingTimeAdvancer().storeOpenedEvent();
	}
	
	GapFillingTimeAdvancer getGapFillingTimeAdvancer()
	{
		if( m_gapFillingTimeAdvancer == null )
		{
			// Created on first use; shutdown unregisters and drops it, so a later call builds a
			// new one.
			m_gapFillingTimeAdvancer = new GapFillingTimeAdvancer( GapFillingTimeAdvancer.class.getName() );
		}
		
		return m_gapFillingTimeAdvancer;
	}
	
	/**
	 * @return the active band acquisition map for this instrument.
	 */
	public BandAcquisitionMap getBandAcquisitionMap()
	{
		if( m_bandAcquistionMap == null )
		{
			// initBandAcquisitionMap is synchronized and checks the field again, so two threads
			// arriving here together build the map only once.
			initBandAcquisitionMap();
		}
		
		return m_bandAcquistionMap;
	}
	
	/**
	 * Clear the Band Acquisition Map
	 */
	public void clearBandAcquistionMap()
	{
		if( m_bandAcquistionMap != null)
		{
			m_bandAcquistionMap.clearMap(); 
			m_bandAcquistionMap = null;
		}
	}
	
	/**
	 * This method uses the last saved soh packet values and
	 * ensures that the band ids and their
	 * associated seq#s & time's are in the map.
	 */
	private synchronized void initBandAcquisitionMap()
	{
		// Guard Clause
		if( m_bandAcquistionMap != null )
		{
			return;
		}
		
		BandAcquisitionMapImpl bandMap = new BandAcquisitionMapImpl();
		
		try
		{
			// Need to know all the packet stream resources
			final NPPacket sohMetaPacket = getMostRecentSohMetaPacket();
			MetaBundle sohMeta = null;
			if( sohMetaPacket == null )
			{
				// With no SOH metadata packet in the Store, this instrument's own metadata
				// supplies the packet stream list.
				sohMeta = MyMetadata.get().getMetaBundle();
			}
			else
			{
				sohMeta = new MetaBundle(sohMetaPacket.getTriples());
			}
			
			final Collection resources = getPacketStreamsFromMetadata(sohMeta);
			if( resources == null || resources.size() < 1)
			{
				// Returning here still runs the finally block, so an empty map is installed and
				// later calls do not repeat the Store lookups.
				return;
			}
			
			// check for persisted soh packet
			NPPacket sohPacket = getMostRecentSohPacket();
			
			if( sohPacket != null )
			{
				if( Log.isDebug() )
				{
					Log.debug(this,76,"Loading oldest sequence numbers from the Store");
				}
				
				MetaBundle sohMetaBundle = new MetaBundle( sohPacket.getTriples() );

				
				Iterator it = resources.iterator();
				while (it.hasNext())
				{
					NmxField resource = (NmxField) it.next();
					addOldestSequenceNumber( bandMap, resource, sohMetaBundle, sohMeta);
				}
							
				if( Log.isDebug() )
				{
					Log.debug(this,76,"Completed loading oldest sequence numbers from the Store");
				}
			}
		}
		catch(StoreException e)
		{
			// Do nothing.  This is ok.
		}
		catch(Exception e)
		{
			// Bands already loaded are dropped so a partly built map is never installed; the
			// finally block still installs the now empty map.
			bandMap.clearMap();
			Log.warning(this,49,"Problem initializing Band Acquisition Map",e);
		}
		finally
		{
			setBandAcquisitionMap(bandMap);
		}
	}
	
	private NPPacket getMostRecentSohPacket() throws IOException
	{
		BandId controllerSohBandId = new BandId(getDataSource(), PredefinedTokens.BAND_SOH_CONTROLLER);
		final NPPacket lastSohPacket = getDefaultStore().getMostRecentPacket(controllerSohBandId);
		return lastSohPacket;
	}

	private NPPacket getMostRecentSohMetaPacket() throws IOException
	{
		BandId controllerSohBandId = new BandId(getDataSource(), PredefinedTokens.BAND_SOH_CONTROLLER_META);
		final NPPacket lastSohMetaPacket = getDefaultStore().getMostRecentPacket(controllerSohBandId);
		return lastSohMetaPacket;
	}

	private void setBandAcquisitionMap(BandAcquisitionMapImpl bandMap)
	{
		m_bandAcquistionMap = bandMap;	
	}

	/**
	 * Add the oldest sequence number and its time, as found in the SOH values,
	 * for the band of the given packet stream.
	 */
	private void addOldestSequenceNumber(BandAcquisitionMap bandMap,
										 NmxField packetStreamResource,
										 MetaBundle soh,
										 MetaBundle meta)
										 throws Exception
	{
		final NmxField oldestSequenceNumberSeqNumResource = getOldestSequenceNumberDetailsResource( packetStreamResource, meta );
		
		List parts = meta.getPartsOfType( oldestSequenceNumberSeqNumResource, PredefinedTokens.NMX_TYPE_SEQNUM );
		// A band is added only when both the sequence number and its time are described; only the
		// first part of each type is used.
		if( parts.size() > 0 )
		{
			NmxField linkResource = (NmxField) parts.get(0);			
			NmxNumber sequenceNumberNumber = (NmxNumber) soh.getValue( linkResource );
			
			parts = meta.getPartsOfType( oldestSequenceNumberSeqNumResource, PredefinedTokens.NMX_TYPE_TIME );
			if( parts.size() > 0 )
			{
				linkResource = (NmxField) parts.get(0);			
				NmxNumber sequenceNumberTime = (NmxNumber) soh.getValue( linkResource );
				
				// getBandIdForPacketStream returns null when the packet stream has no name part.
				BandId bandId = getBandIdForPacketStream( packetStreamResource, meta );
				int index = getPacketStreamIndex( packetStreamResource );
				bandMap.addBand(bandId, sequenceNumberNumber, sequenceNumberTime, index);
			}
		}
	}
	
	private int getPacketStreamIndex(NmxField packetStreamResource)
	{
		int index = IndexedToken.getIndex(packetStreamResource.getString() );
		return index;
	}
	
	private BandId getBandIdForPacketStream( NmxField packetStreamResource,
											 MetaBundle metaBundle )
	{
		final List parts = metaBundle.getPartsOfType( packetStreamResource, PredefinedTokens.NMX_TYPE_NAME );
		if( parts != null && parts.size() > 0 )
		{
			// There should only ever be one packet stream queue name. 
			final NmxField nameResource = (NmxField) parts.get(0);
			final NmxField queueName = metaBundle.getValue(nameResource);
			return new BandId(queueName.toString());
		}
		
		return null;
		
	}

	private Collection getPacketStreamsFromMetadata(MetaBundle metaBundle)
	{
		final Collection resources = metaBundle.getResourcesOfType( PredefinedTokens.NMX_TYPE_PACKETSTREAM, -1);
		return resources;
	}

	/**
	 * @return the oldest sequence number details resource of the packet stream,
	 * or null if there is none.
	 */
	private NmxField getOldestSequenceNumberDetailsResource(NmxField packetStreamResource, MetaBundle meta)
	{
		final List parts = meta.getPartsOfType(packetStreamResource, PredefinedTokens.NMX_TYPE_OLDESTSEQNUM);
		if( parts != null && parts.size() > 0 )
		{
			// There should only be one oldest sequence number details
			final List result = meta.getPartsOfType( (NmxField)parts.get(0), PredefinedTokens.NMX_TYPE_OLDESTSEQNUM_DETAILS);
			if( result != null && result.size() > 0 )
			{
				return (NmxField) result.get(0);
			}
		}
		return null;
	}
	
	private InstrumentId getDataSource()
	{
		return MyInstrumentId.get();
	}
	
	/**
	 * @return Bands
	 */
	public Collection getBands()
	{
		return ((BandAcquisitionMapImpl)getBandAcquisitionMap()).getBands();
	}

	/**
	 * Update the band acquisition map to include
	 * updated oldest packet info.
	 * @param packet
	 */
	void updateBandAcquisitionMap(NPPacket packet)
	{
		updateOldestSequenceNumber( packet.getBandId(), packet.getSeqNo(), packet.getTime() );
	}
	
	private void updateOldestSequenceNumber(BandId bandId, long seqNo, long time)
	{
		long currentTime = getBandAcquisitionMap().getTimeOfOldestSequenceNumber( bandId ).longValue();
		long currentSeqNo = getBandAcquisitionMap().getOldestSequenceNumber(bandId).longValue();
		
		// a packet with a sequence number no higher than the oldest one but a
		// later timestamp becomes the new oldest
		if( seqNo <= currentSeqNo && time > currentTime )
		{
			getBandAcquisitionMap().addOldestSequenceNumber(bandId, new NmxNumber(seqNo), new NmxNumber(time) );
		}
	}
	
	protected void logProcessingInfo(int contentLength, int numbPktsProcessed, 
			int objectTime, int storePutTime, int objectCreationTime)
	{
		if( Log.isVerbose() )
		{
			// Totals grow only while verbose logging is on; the call that finds 1,000 or more
			// objects reports and resets without adding its own figures.
			if( m_totalNumObjects >= 1000 )
			{
				logAndResetProcessingInfo();
			}
			else
			{
				m_totalObjectCreationTime += objectCreationTime;
				m_totalObjectTime += objectTime;
				m_totalStorePutTime += storePutTime;
				m_totalContentLength += contentLength;
				m_totalNumObjects += numbPktsProcessed;
			}
		}
	}
	
	private synchronized void logAndResetProcessingInfo()
	{
		// Checked again under the lock so two callers cannot both report and reset the same
		// totals.
		if( m_totalNumObjects >= 1000 )
		{
			Log.verbose(this,10,"Processed " + m_totalNumObjects + " objects (" + m_totalContentLength+ " bytes)" );
			if( m_totalNumObjects > 0 )
			{
				// Averages use integer division, e.g. 2,500 ms over 1,000 objects logs 2 ms.
				int avgTotalTime = m_totalObjectTime / m_totalNumObjects;
				int avgCreateTime = m_totalObjectCreationTime / m_totalNumObjects;
				int avgPutTime = m_totalStorePutTime / m_totalNumObjects;
				Log.verbose(this,11,"Total Objects Since Last Report: " + m_totalNumObjects + 
						" in " + m_totalObjectTime 
						+ "ms" + "\tAvg Total Time: " + avgTotalTime
						+ "ms" + "\tAvg Create Time: " + avgCreateTime
						+ "ms" + "\tAvg Put Time: " + avgPutTime + "ms");
			}
			resetLogCounters();
		}
	}

	private void resetLogCounters()
	{
		m_totalObjectCreationTime = 0;
		m_totalStorePutTime = 0;
		m_totalNumObjects = 0;
		m_totalContentLength = 0;
		m_totalObjectTime = 0;
	}
	

}
