/*
 * Filters incoming addressable packets and writes them to the default store, or spools them to
 * per-address temp files on disk when the store is not valid or is reindexing. A replay started
 * through ProcessPacketsInFiles later feeds those files back. While a replay is running, new
 * packets from an address that still has a temp file are appended to that file, so packets from
 * that address keep their arrival order. Each non-retransmitted packet advances its band's
 * gap-filling start time, and after a flush, gap-fill requests are sent at most once every 120
 * seconds. Observers hear about store availability only when it changes.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.AcquisitionLocator;
import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.BandAcquisitionMapImpl;
import ca.syberia.apollo.core.acq.PacketCounter;
import ca.syberia.apollo.core.acq.filter.AddressableNpPacketFilter;
import ca.syberia.apollo.core.acq.filter.NpPacketFilterChain;
import ca.syberia.apollo.core.acq.internal.InternalPacketGenerator;
import ca.syberia.apollo.core.acq.monitor.DataCounter;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.StoreControlLocator;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.apollo.core.store.conditions.StoreReindexing;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.range.GapRange;
import ca.syberia.store.Store;
import ca.syberia.store.exception.ClosedStoreException;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;
import ca.syberia.util.files.FileDeletionManager;
import ca.syberia.util.files.FileHelper;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public abstract class AbstractStoreAcquisition implements StoreAcquisition
{
	/**
	 * Section keys for the gap filler and immediate gap filler entries in getStatistics.
	 */
	static final String STAT_HEADER_GAP_FILLER = "Gap Filler";
	static final String STAT_HEADER_IMMEDIATE_GAP_FILLER = "Immediate Gap Filler";

	private static final String MS = " ms";
	private static final String PROBLEM_DELETING_FILE_STORAGE_OF_PACKETS_FOR = 
		"Problem deleting File Storage of Packets for ";

	/**
	 * Within this class it only appears in shutdown's verbose log message.
	 */
	protected static final long MILLISECONDS_TO_WAIT_AT_SHUTDOWN_PER_THREAD = 
		Time.secondsToMillis(20);
	/**
	 * 120 000 ms. isItTimeToFillGaps compares against it, and processGapRequests passes it to the
	 * GapFiller as an int.
	 */
	private static final long MIN_MILLIS_BETWEEN_GAP_FILLING_RUNS = Time.secondsToMillis(120);

	/**
	 * Temp files are renamed with this prefix before replay. The "tempStorageOfPackets" prefix
	 * scans therefore skip them, and deleteAllRetryFileStorageOfPackets can clear them.
	 */
	private static final String RETRY_FILE_NAME_PREFIX = "retry_";

	private final BandAcquisitionMap m_bandAcquisitionMap;

	private AcquisitionStoreListener m_acqStoreListener;

	private final ImmediateGapFiller m_immediateGapFiller;
	private MetadataGapFinder m_metadataGapFinder;

	private final FlushingStrategy m_flushingStrategy;

	private final FileDeletionManager m_fileDeletionManager;

	/**
	 * Temp storage per source address. Null means no spooling is active. It is rebuilt from disk
	 * by initFileStorageOfPacketsMap and set back to null once its last entry is removed.
	 */
	private volatile Map<InetAddress, FileStorageOfPackets> 
		m_fileStorageOfPacketsMap;
	private ProcessPacketsInFiles m_processPacketsInAFile;
	private File m_directoryOfFileStorage;
	/**
	 * Guarded by m_processingFileStorageSyncRoot. It is true from processFileStorage until
	 * setProcessingFileStorage(false) is called.
	 */
	private volatile boolean m_processingFileStorage = false;
	private final Object m_processingFileStorageSyncRoot = new Object();
	/**
	 * Guards map lookups, per-packet routing between store and temp file, and per-address
	 * deletion.
	 */
	private final Object m_fileStorageLock = new Object();
	/**
	 * Once set after a failed create, no further temp storage is attempted for any address.
	 */
	private boolean m_cannotCreateFileStorage = false;
	private final StoreAvailability m_storeAvailability = new StoreAvailability();

	private final GapFiller m_gapFiller;
	/**
	 * Reset each time processGapRequests dispatches work. isItTimeToFillGaps measures from it.
	 */
	private volatile long m_previousGapProcessingTimeMark = 0;
	private boolean m_doGapRequests = false;

	private final NpPacketFilterChain m_filters = new NpPacketFilterChain();

	public AbstractStoreAcquisition(
		final GapFillingStartTimeInitStrategy strategy,
		final FileDeletionManager fileDeletionManager)
	{
		this(strategy, new FlushingStrategyImpl(), fileDeletionManager);
	}

	public AbstractStoreAcquisition(
		final GapFillingStartTimeInitStrategy strategy,
		final int flushDataAmount,
		final FileDeletionManager fileDeletionManager)
	{
		this(strategy, new FlushingStrategyImpl(flushDataAmount), fileDeletionManager);
	}

	public AbstractStoreAcquisition(
		final GapFillingStartTimeInitStrategy strategy,
		final FlushingStrategy flush,
		final FileDeletionManager fileDeletionManager)
	{
		// The default immediate gap filler queue size is 50.
		this(strategy, flush, fileDeletionManager, 50);
	}

	public AbstractStoreAcquisition(
		final GapFillingStartTimeInitStrategy strategy,
		final FlushingStrategy flush,
		final FileDeletionManager fileDeletionManager,
		final int immediateGapFillerQueueSize)
	{
		// The GapFiller shares the immediate gap filler and this class's filter chain. The null
		// check on the deletion manager runs only after these fields are built.
		m_immediateGapFiller = new ImmediateGapFiller(immediateGapFillerQueueSize);
		m_gapFiller = new GapFiller(m_immediateGapFiller, m_filters);
		m_bandAcquisitionMap = new BandAcquisitionMapImpl(strategy);
		m_flushingStrategy = flush;

		if (fileDeletionManager == null)
		{
			throw new IllegalArgumentException("FileDeletionManager cannot be null");
		}

		m_fileDeletionManager = fileDeletionManager;
	}

	public String getServiceName()
	{
		return "StoreAcq";
	}

	@Override
	public final void processPacket(AddressableNPPacket packet)
	throws NPException
	{
		// A filter chain result of null means the packet was dropped.
		AddressableNPPacket filtered = getFilters().filter(packet);

		if (filtered != null)
		{
			doProcessPacket(filtered);
		}
	}

	protected abstract void doProcessPacket(AddressableNPPacket packet)
	throws NPException;

	protected final void doBlockComplete(int dataReadSize, ProgressMonitor monitor)
	{
		// The monitor is touched both before and after a possibly long flush, so a slow flush
		// still shows progress.
		if (getFlushingStrategy().shouldDoFlush(dataReadSize))
		{
			monitor.touch();
			doBlockComplete();
		}
		monitor.touch();
	}

	protected abstract void doBlockComplete();

	@Override
	public void addNextNpPacketFilter(AddressableNpPacketFilter filter)
	{
		getFilters().addNextFilter(filter);
	}

	private NpPacketFilterChain getFilters()
	{
		return m_filters;
	}

	@Override
	public void setDoGapRequests(boolean b)
	{
		// A run fires only on a false-to-true change while no replay is active. It runs before the
		// flag is stored, so processGapRequests sees the old value of m_doGapRequests.
		if (b && ! m_doGapRequests && !isProcessingFileStorage())
		{
			processGapRequests();
		}

		m_doGapRequests = b;
	}

	private boolean isDoGapRequests()
	{
		return m_doGapRequests;
	}

	@Override
	public boolean isReady()
	{
		// Not ready while a temp-file replay is running, even if the store itself is ready.
		if (StoreReady.is() && ! isProcessingFileStorage())
		{
			return true;
		}

		return false;
	}

	@Override
	public void shutdown(final InternalPacketGenerator packetSource, final long millisecondsToBackfill)
	{
		// try to fill gaps before shutting down
		if (millisecondsToBackfill > 0)
		{
			// Backfilling needs both a registered ready default store and DefaultStoreFinder
			// reporting ready.
			if (validStore())
			{
				if (DefaultStoreFinder.get().isReady())
				{
					if (Log.isVerbose())
					{
						Log.verbose(this, 1, "Trying to fill all gaps within " 
						            + millisecondsToBackfill + MS);
					}
					
					getGapFiller().fillGapsFor(millisecondsToBackfill);
				}
			}
		}
		
		Map<InetAddress, FileStorageOfPackets> map = getFileStorageOfPacketsMap();

		if (map != null)
		{
			// The iterator's remove empties the map but leaves it non-null. A close failure is
			// logged and the entry is still removed.
			Iterator<InetAddress> it = map.keySet().iterator();
			while (it.hasNext())
			{
				FileStorageOfPackets storage = map.get(it.next());
				try
				{
					storage.close();
				}
				catch (IOException e)
				{
					Log.warning(this, 55, "Cannot close file storage of packets for "
					            + storage.getIpAddress(), e);
				}

				it.remove();
			}
		}

		// generate one last packet and process it
		if (packetSource != null)
		{
			// The last generated packet is processed before the store listener hears about the
			// close.
			packetSource.generateAndProcessPacket();
		}

		try
		{
			if (m_acqStoreListener != null)
			{
				m_acqStoreListener.storeClosedEvent();
			}

			// A NoStoreException from DefaultStoreFinder.get() skips the listener removal
			// silently.
			DefaultStoreFinder.get().removeStoreListener(m_immediateGapFiller);
		}
		catch (NoStoreException e)
		{
			// ignore
		}

		// Nulled so the lazy getters build fresh instances after a later store open.
		m_acqStoreListener = null;
		m_metadataGapFinder = null;

		// Without a valid store, preCloseStore, closeStore and clearing the band map are all
		// skipped.
		if (!validStore())
		{
			return;
		}

		if (Log.isVerbose())
		{
			Log.verbose(this, 2, "Trying to stop Store processing thread within " 
			            + MILLISECONDS_TO_WAIT_AT_SHUTDOWN_PER_THREAD + MS);
		}
		preCloseStore();

		if (Log.isDebug())
		{
			Log.debug(this, 39, "Closing the Store...");
		}

		((StoreControlLocator) GlobalServiceLocator.getServiceLocator())
		.getStoreControl().closeStore();

		clearBandAcquistionMap();
	}

	/**
	 * Override for actions which need to be taken before the store is closed.
	 */
	protected void preCloseStore()
	{
	}

	/**
	 * Process an NPPacket.
	 */
	protected final synchronized void processPacketNow(
	    final AddressableNPPacket addressablePacket,
	    final boolean processingFromFile)
	{
		// The synchronized method serializes packet handling per instance. This flag feeds the
		// metadata examination below.
		boolean packetRejectedByStore = false;

		try
		{
			NPPacket packet = addressablePacket.getPacket();
			boolean putInTemporaryStorage = false;

			try
			{
				// With a valid store the packet goes either to the store or to a pending temp
				// file. Without one it is spooled.
				boolean validStore = validStore();

				if (validStore)
				{
					synchronized (getFileStorageLock())
					{
						// For example, if address A still has a temp file during replay, a live
						// packet from A is appended to that file. A packet from address B, which
						// has no file, goes straight to the store.
						if (! processingFromFile 
							&& isStillProcessingFromFileStorageOfPackets(addressablePacket
							.getInetAddress()))
						{
							// going to process new incoming packets
							// from file before processing from memory to
							// preserve time sequence
							processIncomingPacketWhileStillProcessingFileStorage(addressablePacket);
						}
						else
						{
							// no processing from file OR we don't have to wait for processing
							// from file to be done for this IP Address, so we can process in
							// memory
							packetRejectedByStore = !processPacketToStore(packet);
						}
					}
				}
				else
				{
					// An unavailable store is treated the same way as reindexing: the packet is
					// spooled.
					putInTemporaryStorage = true;
				}
			}
			catch (ReindexingStoreException e)
			{
				if (Log.isDebug())
				{
					Log.debug(this, 62, "Store is reindexing, putting in temporary file!");
				}
				putInTemporaryStorage = true;
			}

			if (putInTemporaryStorage)
			{
				// Unavailability is announced before any file is created. The packet is written
				// only if creation has not disabled temp storage.
				notifyStoreAvailable(false);
				createFileStorageOfPackets(addressablePacket.getInetAddress());
				// This is re-checked because createFileStorageOfPackets sets the cannot-create
				// flag on failure. Its return value is false both for an existing entry and for a
				// failure, so it is not used here.
				if (canCreateFileStorage())
				{
					putPacketInTempFile(addressablePacket);
				}
			}
			else
			{
				// Availability is reported only when no replay is pending, so observers are not
				// told the store is usable mid-replay.
				if (!isProcessingFileStorage())
				{
					notifyStoreAvailable(true);
				}
			}

			updateBandAcquisitionMap(packet); // even if rejected - want to reset gap-fill start time

			// Packets appended to a temp file during replay also reach this point, because neither
			// flag is set on that path.
			if (!packetRejectedByStore && !putInTemporaryStorage)
			{
				// it could contain new metadata information
				getMetadataGapFinder().examinePacket(addressablePacket);
			}

		}
		catch (ClosedStoreException e)
		{
			// A closed store drops the packet after logging.
			Log.error(this, 53, "Could not process objects because Store is Closed!");
		}
		catch (NPException e)
		{
			// The method declares no throws clause, so NPException is unchecked. It is rethrown to
			// the caller, while any other exception is logged and the packet is dropped.
			throw e;
		}
		catch (Exception e)
		{
			Log.error(this, 5, "Could not process packet to Store for "
			          + addressablePacket.getPacket().getBandId(), e);
		}
	}

	private boolean isStillProcessingFromFileStorageOfPackets(InetAddress ipAddress)
	{
		// True only while the map exists and holds an entry for this address.
		return getFileStorageOfPacketsMap() != null
		       && isFileStorageOfPacketsCreated(ipAddress);
	}

	/**
	 * @return the gapFiller
	 */
	GapFiller getGapFiller()
	{
		return m_gapFiller;
	}

	private boolean processPacketToStore(final NPPacket packet)
	throws IOException, StoreException
	{
		Store store = DefaultStoreFinder.get();

		return processPacketToStore(store, packet);
	}

	/**
	 * Overridable hook. It returns whether the store accepted the packet, and a false result
	 * counts as a rejection in processPacketNow.
	 */
	protected boolean processPacketToStore(final Store store, final NPPacket packet)
	throws IOException
	{
		return store.put(packet);
	}

	private void processIncomingPacketWhileStillProcessingFileStorage(
		final AddressableNPPacket packet)
	{
		putPacketInTempFile(packet); // leave to process later
		// This returns at once if a replay is already running, so the appended packet waits for
		// that replay.
		processFileStorage(); // will not create one if still being processed
	}

	protected Map<InetAddress, FileStorageOfPackets> getFileStorageOfPacketsMap()
	{
		return m_fileStorageOfPacketsMap;
	}

	private void clearFileStorageOfPacketsMap()
	{
		m_fileStorageOfPacketsMap = null;
	}

	private Map<InetAddress, FileStorageOfPackets> initFileStorageOfPacketsMap()
	{
		// Initial capacity 2, sized for few source addresses.
		Map<InetAddress, FileStorageOfPackets> map =
			new HashMap<InetAddress, FileStorageOfPackets>(
				2);

		// Files with the retry_ prefix do not start with this name, so only pending temp files are
		// loaded.
		File[] files = getFiles(getDirectoryOfFileStorage(), "tempStorageOfPackets");

		if (files.length > 0)
		{
			for (File file : files)
			{
				try
				{
					// Each file is reopened and keyed by the address stored in it, then registered
					// with the deletion manager. Two files with the same address leave only the
					// later one in the map.
					FileStorageOfPackets storage = new FileStorageOfPackets(file);
					getFileDeletionManager().addDiskUser(storage);
					map.put(storage.getIpAddress(), storage);
				}
				catch (FileNotFoundException e)
				{
					Log.warning(this, 63, "Could not find " + file, e);
				}
				catch (IOException e)
				{
					// Unreadable files are deleted, and the log records whether the deletion
					// worked.
					boolean deleted = file.delete();

					Log.warning(this, 64, "Could not process " + file + " and delete "
					            + ((deleted) ?
					               "succeedeed"
					               : "failed"), e);
				}
			}
		}

		// Published only after loading, so readers never see a half-filled map.
		m_fileStorageOfPacketsMap = map;

		return m_fileStorageOfPacketsMap;
	}

	public FileStorageOfPackets getFileStorageOfPackets(
		final InetAddress ipAddress)
	{
		FileStorageOfPackets result;

		// Takes the lock so that reads are not interleaved with creation or removal of entries.
		synchronized (getFileStorageLock())
		{
			Map<InetAddress, FileStorageOfPackets> map =
				getFileStorageOfPacketsMap();

			if (map == null)
			{
				result = null;
			}
			else
			{
				result = map.get(ipAddress);
			}
		}

		return result;
	}

	private void processExistingFileStorageOfPackets()
	{
		// file storage already exists, let's first delete any retry* storage
		// then load up the map and set file names to retry
		deleteAllRetryFileStorageOfPackets();
		// The map is loaded from disk only if it is not already in memory. The retry_ leftovers
		// are removed first, so the rename below cannot clash with them.
		Map<InetAddress, FileStorageOfPackets> map = getFileStorageOfPacketsMap();

		if (map == null)
		{
			map = initFileStorageOfPacketsMap();
		}

		// Renaming before replay starts keeps replayed files apart from new temp files that
		// packets may create while the replay runs.
		copyFileStorageToRetryFiles();
		processFileStorage();
	}

	private void copyFileStorageToRetryFiles()
	{
		List<FileStorageOfPackets> packets;

		synchronized (getFileStorageLock())
		{
			// The values are copied under the lock, so the slow file renames run outside it.
			packets = new ArrayList<FileStorageOfPackets>(
				getFileStorageOfPacketsMap().values());
		}

		for (FileStorageOfPackets storage : packets)
		{
			// copy to a retry* file
			try
			{
				storage.renameFileWithPrefix(RETRY_FILE_NAME_PREFIX);
			}
			catch (IOException e)
			{
				Log.warning(this, 51, "Could not move file " + storage.getFileId()
				            + " - deleting it", e);

				try
				{
					// A file that cannot be renamed is deleted, and a failed delete is ignored.
					storage.delete();
				}
				catch (IOException e1)
				{
					// ignore
				}
			}
		}
	}

	private void deleteAllRetryFileStorageOfPackets()
	{
		// Removes retry files left by an earlier replay.
		File[] files = getFiles(getDirectoryOfFileStorage(), RETRY_FILE_NAME_PREFIX
		                        + "tempStorageOfPackets");

		for (File file : files)
		{
			FileHelper.deleteFile(file);
		}
	}

	@Override
	public void deleteFileStorageOfPackets()
	{
		if (getFileStorageOfPacketsMap() == null)
		{
			return;
		}

		// The keys are copied because each per-address delete removes its entry and may set the
		// map to null.
		List<InetAddress> ipAddresses =
			new ArrayList<InetAddress>(getFileStorageOfPacketsMap().keySet());

		for (InetAddress ipAddress : ipAddresses)
		{
			deleteFileStorageOfPackets(ipAddress);
		}

		// The map is cleared to null even if some per-address deletes failed.
		clearFileStorageOfPacketsMap();
	}

	public void deleteFileStorageOfPackets(final InetAddress ipAddress)
	{
		try
		{
			synchronized (getFileStorageLock())
			{
				FileStorageOfPackets storage;

				if ((storage = getFileStorageOfPackets(ipAddress)) == null)
				{
					return;
				}

				if (Log.isVerbose())
				{
					Log.verbose(this, 69, "About to delete File Storage of Packets for "
					            + ipAddress + " " + storage.getFileId());
				}

				// Up to four delete attempts in total, 50 ms apart, so about 150 ms of waiting in
				// the worst case.
				int retries = 3;

				// Unregistered before deletion. removeFileStorageOfPackets unregisters it again.
				getFileDeletionManager().removeDiskUser(storage);
				boolean deleted = storage.delete();

				while (!deleted && retries > 0)
				{
					Log.error(this, 67, PROBLEM_DELETING_FILE_STORAGE_OF_PACKETS_FOR
					          + ipAddress + " -- trying again");
					Thread.sleep(50); // pause before retrying
					retries--;
					deleted = storage.delete();
				}

				if (!deleted)
				{
					Log.error(this, 67, PROBLEM_DELETING_FILE_STORAGE_OF_PACKETS_FOR
					          + ipAddress + " -- will try and delete on exit.");
				}
				// The entry leaves the map whether or not the file was deleted.
				removeFileStorageOfPackets(ipAddress);
			}
		}
		catch (Exception e)
		{
			Log.error(this, 59, PROBLEM_DELETING_FILE_STORAGE_OF_PACKETS_FOR
			          + ipAddress, e);
		}
	}

	private void removeFileStorageOfPackets(InetAddress ipAddress)
	{
		Map<InetAddress, FileStorageOfPackets> map =
			getFileStorageOfPacketsMap();
		FileStorageOfPackets storage;

		if (map != null)
		{
			storage = map.remove(ipAddress);
			getFileDeletionManager().removeDiskUser(storage);
			// An empty map becomes null, so isStillProcessingFromFileStorageOfPackets returns
			// false for every address.
			if (map.size() == 0)
			{
				clearFileStorageOfPacketsMap();
			}
		}
	}

	public File getDirectoryOfFileStorage()
	{
		return m_directoryOfFileStorage;
	}

	@Override
	public void setDirectoryOfFileStorage(final File directoryOfFileStorage)
	{
		// Replay starts only if temp files exist and the store is valid. Otherwise the files stay
		// on disk until the next call.
		m_directoryOfFileStorage = directoryOfFileStorage;

		// does one exist with us yet? If so start to process it and put files
		// in
		if (isFileStorageOfPacketsExist())
		{
			if (Log.isInfo())
			{
				Log.info(this, 56, "File Storage of packet exists, processing it");
			}

			if (validStore())
			{
				processExistingFileStorageOfPackets();
			}
		}
	}

	private File[] getFiles(File dir, final String target)
	{
		// Matches on the file name prefix. A null from listFiles (missing directory, not a
		// directory, or an I/O error) becomes an empty array.
		File[] files =
			dir.listFiles(new FilenameFilter()
			{
				public boolean accept(final File file,
								  final String name)
				{
					return name.startsWith(target);
				}
			});

		if (files == null)
		{
			files = new File[0];
		}

		return files;
	}

	public boolean isFileStorageOfPacketsExist()
	{
		// just check the file system for existence of at least one
		File[] files = getFiles(getDirectoryOfFileStorage(), "tempStorageOfPackets");

		// Looks only at the disk, not the in-memory map.
		return files.length > 0;
	}

	boolean createFileStorageOfPackets(InetAddress ipAddress)
	{
		// No new file is created for an address that already has one, or after storage has been
		// disabled.
		if (canCreateFileStorage() 
		    && !isFileStorageOfPacketsCreated(ipAddress))
		{
			try
			{
				Map<InetAddress, FileStorageOfPackets> map =
					getFileStorageOfPacketsMap();

				if (map == null)
				{
					map = initFileStorageOfPacketsMap();
				}

				// Files are numbered from the current map size, skipping numbers whose file is still
				// on disk. For example, with two entries the next file is "tempStorageOfPackets3".
				int number = map.size() + 1;
				// The check uses the absolute path of the storage directory.
				while (FileStorageOfPackets.isFileExists(getDirectoryOfFileStorage().getAbsolutePath(),
				                                         "tempStorageOfPackets" + number))
				{
					number++;
				}
				String filename = "tempStorageOfPackets"
				                  + number;
				map.put(
					ipAddress,
					new FileStorageOfPackets(getDirectoryOfFileStorage(),
					                         filename, ipAddress));

				if (Log.isDebug())
				{
					Log.debug(this, 66, "Created or opened File Storage for "
					          + ipAddress);
				}

				return true;
			}
			catch (Exception e)
			{
				// Any failure disables temp storage for every address until this instance is
				// replaced.
				Log.error(this, 55, "Cannot create File Storage, no packets will be stored", e);
				setCannotCreateFileStorage(true);
			}
		}

		return false;
	}

	private boolean isFileStorageOfPacketsCreated(InetAddress ipAddress)
	{
		return getFileStorageOfPackets(ipAddress) != null;
	}

	public boolean isProcessingFileStorage()
	{
		// This local deliberately shadows the field and reads it under the sync root.
		boolean m_processingFileStorage;
		synchronized (m_processingFileStorageSyncRoot)
		{
			m_processingFileStorage = this.m_processingFileStorage;
		}

		return m_processingFileStorage;
	}

	private boolean canCreateFileStorage()
	{
		// Temp storage needs a configured directory.
		return !m_cannotCreateFileStorage
		       && getDirectoryOfFileStorage() != null;
	}

	private void setCannotCreateFileStorage(boolean cannotCreateFileStorage)
	{
		m_cannotCreateFileStorage = cannotCreateFileStorage;
	}

	/**
	 * @param processingFileStorage
	 *            the processingFileStorage to set
	 */
	public void setProcessingFileStorage(boolean processingFileStorage)
	{
		synchronized (m_processingFileStorageSyncRoot)
		{
			// Gap requests are dispatched after the flag changes. processGapRequests skips while
			// processing is true, so only a change to false actually starts a run.
			m_processingFileStorage = processingFileStorage;
		}
		if (isDoGapRequests())
		{
			processGapRequests();
		}
	}

	private void processFileStorage()
	{
		if (isProcessingFileStorage())
		{
			return;
		}

		// The flag is set before the worker starts, so later callers return at the check above.
		setProcessingFileStorage(true); // it will be very shortly

		if (Log.isDebug())
		{
			Log.debug(this, 57, "Starting to process file storage");
		}
		m_processPacketsInAFile = new ProcessPacketsInFiles(this);
		m_processPacketsInAFile.start();
	}

	Object getFileStorageLock()
	{
		return m_fileStorageLock;
	}

	private void putPacketInTempFile(final AddressableNPPacket packet)
	{
		// Requires an entry for the packet's address. getFileStorageOfPackets returns null when
		// there is none.
		getFileStorageOfPackets(packet.getInetAddress()).putPacket(
			packet.getPacket());
	}

	/**
	 * Notifies Implementation observers indicating whether the store backend is
	 * currently available for processing packets
	 */
	void notifyStoreAvailable(final boolean storeAvailable)
	{
		// Delegated to StoreAvailability, which suppresses repeated identical states.
		m_storeAvailability.notifyStoreAvailable(storeAvailable);
	}

	/**
	 * Register an Implementation to be notified of store availability changes.
	 */
	@Override
	public void registerStoreAvailabilityObserver(
		final StoreAvailabilityObserver observer)
	{
		m_storeAvailability.registerStoreAvailabilityObserver(observer);
	}

	@Override
	public void removeStoreAvailabilityObserver(
		final StoreAvailabilityObserver observer)
	{
		m_storeAvailability.removeObserver(observer);
	}

	@Override
	public boolean isFlushSucceeded()
	{
		return getFlushingStrategy().isFlushSucceeded();
	}

	@Override
	public boolean validStore()
	{
		// Both a registered default store and its readiness are required.
		StoreRegistry registry = StoreRegistryFinder.get();

		return registry.defaultStoreExists()
		       && registry.getDefaultStore().isReady();
	}

	protected final void flushNow()
	{
		ProgressMonitor monitor = new ProgressMonitor("Flush Store");

		flush(monitor);
	}

	@Override
	public void flush(final ProgressMonitor monitor)
	{
		// If the store is not ready, nothing is flushed and the monitor is not marked done.
		if (validStore() && DefaultStoreFinder.get().isReady())
		{
			if (Log.isDebug())
			{
				Log.debug(this, 32, "Starting flush");
			}
			try
			{
				DefaultStoreFinder.get().flush(monitor);

				// The outcome is kept for isFlushSucceeded, and a failed flush sets it to false.
				getFlushingStrategy().setFlushSucceeded(true);
			}
			catch (Exception e)
			{
				Log.error(this, 87, "Flush failed", e);
				getFlushingStrategy().setFlushSucceeded(false);
			}

			// once we process data to store then fill gaps
			if (isItTimeToFillGaps()
			    && isDoGapRequests()
			    && !isProcessingFileStorage())
			{
				processGapRequests();
			}

			getDataCounter().logStatus(Log.VERBOSE);

			// Marked done only if the store flush did not already do so.
			if (!monitor.isDone())
			{
				monitor.setDone(this);
			}
		}
	}

	private void processGapRequests()
	{
		if (! isProcessingFileStorage())
		{
			m_previousGapProcessingTimeMark = MonotonicTime.mark();
			// 120 000 fits easily in an int.
			getGapFiller().processGapRequests((int) MIN_MILLIS_BETWEEN_GAP_FILLING_RUNS);
		}
	}

	private boolean isItTimeToFillGaps()
	{
		// For example, a run at time T followed by a flush at T+90 s gives elapsed 90 000, which
		// is below 120 000, so no run. A flush at T+130 s triggers one.
		long elapsed = MonotonicTime.elapsedMillis(m_previousGapProcessingTimeMark);
		return elapsed >= MIN_MILLIS_BETWEEN_GAP_FILLING_RUNS;
	}

	private DataCounter getDataCounter()
	{
		return ((AcquisitionLocator) 
		        GlobalServiceLocator.getServiceLocator()).getDataCounter();
	}

	/**
	 * Called when a data block has been processed.
	 */
	@Override
	public void blockComplete(final NpDataBlock dataBlock,
	                          final PacketCounter numPackets, final int totalObjectTime,
	                          final int totalStorePutTime, final int totalObjectCreationTime,
	                          final ProgressMonitor monitor)
	{
		monitor.touch();

		// No flushing decisions are made during replay. The monitor is still touched.
		if (!isProcessingFileStorage())
		{
			doBlockComplete(dataBlock.getLength(), monitor);
		}
	}

	@Override
	public void badPacketInBlock(final NpDataBlock block)
	{
		try
		{
			if (Log.isDebug())
			{
				// The bad block is dumped only when debug logging is on.
				logBadPacketInBlock(block);
			}
		}
		catch (IOException e)
		{
			Log.warning(this, 1, "Could not log bad data block");
		}
	}

	@Override
	public void processedConsecutiveInternalPackets(
		final int totalPacketSize,
		final ProgressMonitor monitor)
	{
		if (!isProcessingFileStorage())
		{
			doBlockComplete(totalPacketSize, monitor);
		}
	}

	private void logBadPacketInBlock(final NpDataBlock dataBlock)
	throws IOException
	{
		String fileSeparator = System.getProperty("file.separator");
		// A fixed file name in the storage directory, so each dump replaces the previous one.
		File file =
			new File(getDirectoryOfFileStorage()
			         + fileSeparator + ".npDataBuffer");

		if (file.exists())
		{
			Log.debug(this, 65, "Deleting existing temp file");
			file.delete();
		}

		// The stream is closed even if the write fails.
		FileOutputStream fos = new FileOutputStream(file);
		try
		{
			dataBlock.write(fos);
		}
		finally
		{
			fos.close();
		}
	}

	@Override
	public void storeOpenedEvent(final ProgressMonitor monitor)
	{
		// The listener is created on demand if shutdown cleared it.
		getAcquisitionStoreListener().storeOpenedEvent();
		m_immediateGapFiller.storeOpenedEvent();
	}
	
	@Override
	public void storeClosedEvent()
	{
		
	}

	AcquisitionStoreListener getAcquisitionStoreListener()
	{
		// Lazy, and recreated after shutdown sets it to null.
		if (m_acqStoreListener == null)
		{
			m_acqStoreListener = new AcquisitionStoreListener();
		}
		return m_acqStoreListener;
	}

	@Override
	public MetadataGapFinder getMetadataGapFinder()
	{
		if (m_metadataGapFinder == null)
		{
			m_metadataGapFinder = MetadataGapFinder.create();
		}
		return m_metadataGapFinder;
	}

	@Override
	public BandAcquisitionMap getBandAcquisitionMap()
	{
		return m_bandAcquisitionMap;
	}

	@Override
	public void clearBandAcquistionMap()
	{
		m_bandAcquisitionMap.clearMap();
	}

	@Override
	public void processRetransmitResult(final BandId bandId,
		final GapRange gap,
		final int httpStatusCode)
	{
		// A retransmit result goes to both the band's start-time tracker and the metadata gap
		// finder.
		getBandAcquisitionMap().getGapFillingStartTimeTracker(bandId, true)
		.processRetransmitResult(gap, httpStatusCode);
		getMetadataGapFinder().processRetransmitResult(bandId, gap,
		                                               httpStatusCode);
	}

	public Collection<BandId> getBands(ProgressMonitor monitor)
	{
		// The cast holds because the constructor always builds a BandAcquisitionMapImpl.
		return ((BandAcquisitionMapImpl) getBandAcquisitionMap())
		       .getBands(monitor);
	}

	@Override
	public Collection<BandId> getBands()
	{
		// Calls the overload with no progress monitor.
		return getBands(null);
	}

	void updateBandAcquisitionMap(final NPPacket packet)
	{
		// update band map

		if (!packet.isRetx())
		{
			GapFillingStartTimeTracker tracker =
				getBandAcquisitionMap()
				       .getGapFillingStartTimeTracker(packet.getBandId(), true);
			tracker.clearTemporarilyResolvedGaps();
			tracker.setMaximumGapFillingStartTime(packet.getTime());
		}
	}

	FlushingStrategy getFlushingStrategy()
	{
		return m_flushingStrategy;
	}

	private FileDeletionManager getFileDeletionManager()
	{
		return m_fileDeletionManager;
	}

	@Override
	public Map<String, Map<String, String>> getStatistics()
	{
		// LinkedHashMap keeps the section order: store status, the store's own statistics, gap
		// filler, immediate gap filler, then queue.
		Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();

		Map<String, String> store = new HashMap<String, String>();

		// Reindexing takes priority. "Not ready" is reported only when the store is not
		// reindexing.
		if (StoreReindexing.is())
		{
			store.put("Reindexing", 
			          DefaultStoreFinder.get().getReindexMonitor()
			                .getPercentDone() + "% done");
		}
		else if (!StoreReady.is())
		{
			store.put("Not ready", "Unknown reason");
		}

		if (!store.isEmpty())
		{
			result.put("Store", store);
		}

		// add the store's statistics
		result.putAll(DefaultStoreFinder.get().getStatistics());

		// add any statistics that the gap filler has
		result.put(STAT_HEADER_GAP_FILLER, getGapFiller().getStatistics());
		result.put(STAT_HEADER_IMMEDIATE_GAP_FILLER, m_immediateGapFiller.getGapStatistics());

		// add own statistics
		Map<String, String> stats = new LinkedHashMap<String, String>(2);

		// Renders as, for example, "37% (120 packets waiting)".
		stats.put("Full", getPercentQueueFull() + "% "
		          + "(" + getNumPacketsWaitingToBeProcessed()
		          + " packets waiting)");
		stats.put("Total discarded", Integer
		          .toString(getTotalDiscardCount()));

		result.put("Store Acquisition Queue", stats);

		return result;
	}

	/**
	 * Tracks the last announced availability and notifies observers only on a change. All members
	 * are synchronized on the instance.
	 */
	private static class StoreAvailability
	{
		private final Collection<StoreAvailabilityObserver> m_observers =
			new LinkedHashSet<StoreAvailabilityObserver>(4);
		private boolean m_isAvailable = false;
		private boolean m_isInitialized = false;

		StoreAvailability()
		{
		}

		/**
		 * Notifies Implementation observers indicating whether the store backend
		 * is currently available for processing packets
		 */
		synchronized void notifyStoreAvailable(final boolean storeAvailable)
		{
			// For example, the first call always notifies. A second false is then ignored, and a
			// later true notifies again.
			if (!m_isInitialized || m_isAvailable != storeAvailable)
			{
				if (Log.isDebug())
				{
					Log.debug(this, 60, "Notifying " + m_observers.size()
					          + " observers of store "
					          + (storeAvailable ?
					             ""
					             : "non") + "availability");
				}

				m_isAvailable = storeAvailable;
				m_isInitialized = true;

				for (StoreAvailabilityObserver observer : m_observers)
				{
					// One failing observer is logged and does not stop the others.
					try
					{
						if (storeAvailable)
						{
							observer.storeAvailable();
						}
						else
						{
							observer.storeUnavailable();
						}
					}
					catch (Exception e)
					{
						Log.error(this, 62,
						          "Store availability observer " + observer
						          + " threw exception", e);
					}
				}
			}
		}

		/**
		 * Register an Implementation to be notified of store availability changes.
		 */
		synchronized void registerStoreAvailabilityObserver(
			final StoreAvailabilityObserver observer)
		{

			if (Log.isDebug())
			{
				Log.debug(this, 63, "Adding store availability observer "
				          + observer);
			}

			m_observers.add(observer);

			// Before any notification, the state starts from StoreReady.
			if (!m_isInitialized)
			{
				m_isAvailable = StoreReady.is();
				m_isInitialized = true;
			}

			// A new observer is told the current state at once. An exception here reaches the
			// caller, unlike in notifyStoreAvailable.
			if (m_isAvailable)
			{
				observer.storeAvailable();
			}
			else
			{
				observer.storeUnavailable();
			}
		}

		synchronized void removeObserver(StoreAvailabilityObserver observer)
		{
			// Removing an observer that was never added just logs "Did not remove" at debug level.
			boolean removed = m_observers.remove(observer);

			if (Log.isDebug())
			{
				Log.debug(this, 64, ((removed) 
				                     ? "Removed" : "Did not remove")
				          + " store availability observer "
				          + observer);

			}
		}
	}
}
