package ca.syberia.apollo.core.store;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreOpen;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.io.MultiMappedFile;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.store.FileStore;
import ca.syberia.store.Store;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Bytes;
import ca.syberia.util.FreeSpaceGetter;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;
import ca.syberia.util.TotalSpaceGetter;
import ca.syberia.util.collections.CopyOnAddList;
import ca.syberia.util.files.FileHelper;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Class used to control how the user interacts with the data store.
 */
public class DefaultStoreControl implements StoreControl
{
    /**
     * Names given to the progress monitors, so progress reports can tell opening from notifying
     * listeners.
     */
    private static final String STORE_OPENED_EVENTS = "Store Opened Events";
    private static final String OPEN_STORE = "Open Store";
    /**
     * Lower bound for the space left free on a full disk; see getExtraSpaceToLeaveWithFull.
     */
    private static final long   EXTRA_SPACE_NEEDED = 1024L*1024*1024; // 1 GB
    private static final int    DEFAULT_MAXIMUM_SUPPORTED_BANDS = 50;
    /**
     * Sizes are in KB. They run largest first, so getDefaultSegmentSizeForStoreSizeInKB returns
     * the largest one that still fits.
     */
    protected static final long [] VALID_SEGMENT_SIZES = new long [] {
        1024, // 1MB
        512,  // 512KB
        256,  // 256KB
        128 };// 128KB
       
    private final String m_storeFileId;
    private final FreeSpaceGetter m_freeSpaceGetter;
    private final TotalSpaceGetter m_totalSpaceGetter;
    
    /**
     * Only the listener list is copied on each add, so adding is costly but reading is cheap.
     */
    private final Collection<StoreEventListener> m_listeners = new CopyOnAddList();
    private final StoreConfiguration m_configuration;

    private boolean m_openingStore=false;
    private boolean m_storeOpen=false;

    /*-----------------------------------------------------------------------*
     *                         PUBLIC METHODS                                *
     *-----------------------------------------------------------------------*/
    /**
     * @param configuration the store configuration; may be null
     * @param storeFileId the file id for the created store; may be null
     */
    public DefaultStoreControl(final StoreConfiguration configuration, final String storeFileId) {
        // Free and total space come from the file system by default. The other constructor takes
        // replacement getters.
        this(configuration, storeFileId, new DefaultFreeSpaceGetter(), new DefaultTotalSpaceGetter());
    }

    public DefaultStoreControl(final StoreConfiguration configuration, final String storeFileId,
        final FreeSpaceGetter freeSpaceGetter, final TotalSpaceGetter totalSpaceGetter) {
        m_configuration = configuration;
        m_storeFileId = storeFileId;
        m_freeSpaceGetter = freeSpaceGetter;
        m_totalSpaceGetter = totalSpaceGetter;
    }

    /**
     * Add a store event listener to the store control.  Listeners are
     * notified when a store event, such as creating or closing the store,
     * occurs.
     * 
     * @param listener the listener
     */
    @Override
    public void addStoreEventListener( final StoreEventListener listener ) {
        // A listener that is already registered is ignored, so it never gets a second open event.
        if (containsListener(listener)) {
            return;
        }

        m_listeners.add(listener);

        // A listener added after the store opened gets the open event at once, with its own
        // monitor.
        if (m_storeOpen) {
            listener.storeOpenedEvent(new ProgressMonitor("StoreAlreadyOpen"));
        }
    }

    public boolean containsListener( final StoreEventListener listener ) {
        return m_listeners.contains(listener);
    }

    /**
     * Gets a new store file id.
     */
    protected String getNewStoreFileId() {
        return m_storeFileId;
    }

    /**
     * Retries opening the existing store configuration.  This method will
     * only be called after a first attempt at {@link #openStore(ProgressMonitor)
     * openning the Store} has failed with a {@link StoreException}.
     *
     * @throws IOException, SegmentAllocationException
     * @throws IllegalStateException if this method is called before trying to
     *         open the store for the first time.
     */
    @Override
    public void retryOpenStore()
        throws StoreException, IOException, SegmentAllocationException
    {
        if (m_configuration == null) {
            throw new IllegalStateException("Cannot retry opening Store before first attempt");
        }

        openStore(null);
    }

    /**
     * Opens or creates a Store with the configured location and size.
     *
     * <p>If the store already exists, it will succeed as long as the current
     * store is the existing store.
     *
     * @param monitor the progress monitor.
     *
     * @throws IOException <br>
     * @throws SegmentAllocationException <br>
     * @throws StoreException In case of store open failure
     * @return Store object describing the store.
     */
    @Override
    public Store openStore(ProgressMonitor monitor)
        throws IOException, StoreException, SegmentAllocationException
    {
        Store store;

        try
        {
            if (monitor == null)
            {
                // A null monitor is allowed; a standalone one is made so the progress calls below
                // always have a target.
                monitor = new ProgressMonitor(OPEN_STORE);
            }

            //-- set the openning store indicator true
            setOpeningStore( true );

            //-- if a store is already open
            if( StoreOpen.is() )
            {
                // return the already opened store
                return StoreRegistryFinder.get().getDefaultStore();
            }
                        
            //-- get store dir handle --> if already created...
            final File directory = getStoreDirectory(getStoreConfiguration().getStoreLocation());
            if( Log.isDebug() )
            {
                Log.debug(this, 73,"Free space is: " + getFreeSpace(directory.getAbsolutePath()));
            }

            long storeSize    = getStoreSizeInBytes();
            long volumeSize   = getVolumeSizeInBytes();
            long segmentSize  = getSegmentSizeInBytes();           
        
            if( storeSize < 3 )
            {
                final long minInMB = 0;
                throw new IllegalArgumentException("Cannot " + "create Store with size: " +
                                                   storeSize + " -- Must be at " + "least " +
                                                   minInMB);
            }

            String storeFileId = getStoreFileId(directory.getAbsolutePath());
            // The progress split is 1% here, 19% for creating or opening the store and 80% for the
            // listener events, 100% in all.
            monitor.setPercentDone(this,1);
            store = createOrOpenStore( new ProgressMonitor("Open Store",
                                                            monitor,
                                                            19,
                                                            false),
                                    directory,
                                    storeFileId,
                                    storeSize,
                                    volumeSize,
                                    segmentSize);

            // The store is registered before it is opened and before listeners are told, so
            // anything reading the registry during those steps sees the new store.
            StoreRegistryFinder.get().setDefaultStore(store);
            if (store.isReady())
            {
                if (store.isClosed())
                {
                    Log.info(this,87,"Store is closed.  Opening it...");
                    store.open();
                }
            }

            //-- fire the store open notification events
            storeOpenedEvent( new ProgressMonitor(STORE_OPENED_EVENTS, monitor, 80, false));            
            // This is set only once every step above has returned. It is what makes late listeners
            // get an immediate open event.
            m_storeOpen = true;
        }
        finally
        {
            // The opening flag is cleared even when opening throws, so isOpeningStore never stays
            // true after a failure.
            setOpeningStore( false );
        }

        monitor.setDone(this);
        return store;
    }

    private long getVolumeSizeInBytes()
    {
        return getVolumeSize( getStoreConfiguration().getVolumeSize() );
    }

    private long getStoreSizeInBytes()
    {
        return getSize( getStoreConfiguration().getStoreSize() );
    }

    @Override
    public long getVolumeSize( NmxField volumeSize )
    {
        return Bytes.megabytesToBytes(Long.parseLong(volumeSize.getString()));
    }

    private long getSegmentSizeInBytes()
    {
        NmxField value = getStoreConfiguration().getSegmentSize();

        // The system-selected token derives the segment size from the store size. The result is in
        // KB, hence the multiplication by 1024. For example, a 200 MB store gives 1024 KB, which
        // is 1048576 bytes.
        if( value.equals(PredefinedTokens.NMX_SYSTEM_SELECTED) )
        {
            return
                getDefaultSegmentSizeForStoreSizeInKB(Bytes.bytesToMegabytes(getStoreSizeInBytes()))*1024;
        }        
        else 
        {
            // Any other value must be an NmxNumber in KB.
            return Bytes.kilobytesToBytes(((NmxNumber) value).longValue());
        }                
    }

    @Override
    public long getDefaultSegmentSizeForStoreSizeInKB(long storeSizeInMB )
    {
        // With the minimum of 150 segments: 200 MB is 204800 KB, and 204800/150 = 1365, so 1024 is
        // chosen. 100 MB gives 682, so 512 is chosen. 10 MB gives 68, so no size fits and -1 is
        // returned.
        long storeSizeInKB = storeSizeInMB*1024;   
        
       // find highest supported segment size for the given store size
        
        for( long currentSegmentSize : VALID_SEGMENT_SIZES )
        {
            if( hasEnoughSegments( storeSizeInKB, currentSegmentSize) )
            {
                return currentSegmentSize;
            }
        }

        // -1 means even the smallest valid segment size leaves fewer than the minimum number of
        // segments.
        return -1;
    }

    /**
     * Get the amount of used space on the configured media.
     *
     * @return the used space as reported by the store
     */
    @Override
    public long getStoreUsedSpace()
    {
        long storeUsedSpace = 0;

        try
        {
            // A missing registry, a missing default store or a NoStoreException all give 0 used
            // space.
            final StoreRegistry storeRegistry = StoreRegistryFinder.get();

            if (storeRegistry != null)
            {
                final Store defaultStore = storeRegistry.getDefaultStore();

                if (defaultStore != null)
                {
                    storeUsedSpace = defaultStore.getUsedSpace();
                }
            }
        }
        catch (NoStoreException e)
        {
            // no store: report no used space
        }

        return storeUsedSpace;
    }

    /**
     * Gets the maximum amount of side, in bytes, that we think the Store
     * can possibly use.
     *
     * @return maximum size the store can use in bytes
     */
    @Override
    public long getMaximumSizeStoreCanUse()
    {
        // This is what the store could hold if it took all free space plus what it already uses
        // plus log space. It never exceeds the configured store size.
        long potentialFullStoreUsage = getFreeSpace(true) + DefaultStoreFinder.get().getUsedSpace();
        long actualStoreSize = DefaultStoreFinder.get().getSize();

        return Math.min(actualStoreSize, potentialFullStoreUsage);
    }

    /**
     * Computes to see if the store size that was specified fits under the
     * amount of free space available.
     * @return true if there is enough space, false if there is not.
     */
    @Override
    public boolean isEnoughSpaceForStore()
    {
        long freeSpace = getFreeSpace(false);
        Store store = DefaultStoreFinder.get();
        long storeSizeLeft = store.getSize() - store.getUsedSpace();

        // The space the store still has to fill is compared with free disk space, not the whole
        // store size.
        if (storeSizeLeft <= freeSpace)
        {
            return true;
        }

        // -- ok, maybe we need more space on the assumption we'll be deleting
        // older logs to make space.
        freeSpace += Log.getUsedDiskSpace();

        return storeSizeLeft <= freeSpace;
    }

    /**
     * The location comes from the directory of the current store, not from the configuration, so
     * the two can differ after the location setting changes.
     */
    private long getFreeSpace(boolean includeUsedLoggingSpace)
    {
        Store store = DefaultStoreFinder.get();
        NmxField location = getStoreLocation(new File(store.getStoreDirectory()));
        long freeSpace = getFreeSpace(getStoreDirectory(location).getAbsolutePath());

        if (includeUsedLoggingSpace)
        {
            freeSpace += Log.getUsedDiskSpace();
        }

        return freeSpace;
    }

    /**
     * @param storeSize the store size in MB
     */
    @Override
    public long getSize(NmxField storeSize) {
        // A number field and a string field are both read as MB.
        if (storeSize.isNumber()) {
            return Bytes.megabytesToBytes (((NmxNumber)storeSize).longValue());
        }

        return Bytes.megabytesToBytes(Long.parseLong(storeSize.toString()));
    }

    /**
     * Helper to get the store file directory based on the location.
     *
     * @return The store file directory
     */
    @Override
    public File getStoreDirectory(NmxField storeLocation)
    {
        // A relative location is resolved against the process working directory.
        final String directory = new File(storeLocation.toString()).getAbsolutePath();

        return new File(directory);
    }

    @Override
    public File getStoreDirectory()
    {
        return getStoreDirectory(getStoreConfiguration().getStoreLocation());
    }

    /**
     * Helper to get the store configured location based on the file directory.
     *
     * @return The store location
     */
    @Override
    public NmxField getStoreLocation(File storeDirectory)
    {
        return NmxString.get(storeDirectory.getAbsolutePath(), null, true);
    }

    private void setOpeningStore( boolean b )
    {
        m_openingStore = b;
    }

    @Override
    public boolean isOpeningStore()
    {
        return m_openingStore;
    }

    @Override
    public String getStoreFileId(String dir)
    {
        // TODO: Move the following require into the constructor?
        if (dir == null) {
            return getNewStoreFileId();
        }

        File directory = new File(dir);

        // if the directory exists
        if (directory.exists() && directory.isDirectory()) {
            // find the existing store files
            String[] storeFiles = MultiMappedFile.getExistingFileNames(dir, getNewStoreFileId(), ".store");

            // -- if no store with our default logger id exists, let's see if
            // we can reopen another store file.
            if (storeFiles == null || storeFiles.length < 1){
                storeFiles = MultiMappedFile.getExistingFileNames(dir, null, ".store");
            }

            // if a store file was found
            if (storeFiles != null && storeFiles.length > 0) {
                // return the file id of the first store file found
                return MultiMappedFile.getFileId(storeFiles[0]);
            }
        }

        return getNewStoreFileId();
    }

    private Store createOrOpenStore(ProgressMonitor monitor,
                                  File directory, String storeFileId,
                                  long storeSize,
                                  long volumeSize, long segmentSize)
        throws IOException, StoreException, SegmentAllocationException
    {
        Store store;
        store = createStore( monitor, directory, storeFileId, storeSize, volumeSize, segmentSize);

        // The child monitor is forced complete, so the parent's 19% share is counted even if the
        // store never reported it.
        if( !monitor.isComplete()) {
            monitor.setDone(this);
        }
        
        return store;
    }

    protected FileStore createStore(ProgressMonitor monitor, File directory, String storeFileId,
            long storeSize, long volumeSize, long segmentSize)
        throws IOException, SegmentAllocationException {
        final FileStore store =
            new FileStore( monitor,
                directory.getAbsolutePath(),
                storeFileId,
                storeSize,
                volumeSize,
                segmentSize,
                getStoreConfiguration().isStoreReadOnly() );
        return store;
    }

    private Iterator<StoreEventListener> getListeners()
    {
        // Iteration runs over a copy, so listeners added while events are delivered are not
        // visited in this pass.
        List<StoreEventListener> clonedList = new ArrayList<StoreEventListener>(m_listeners);
        return clonedList.iterator();
    }

    private void storeOpenedEvent( ProgressMonitor monitor )
    {
        if( monitor == null )
        {
            monitor = new ProgressMonitor(STORE_OPENED_EVENTS);
        }

        // Each listener gets an equal share, e.g. 4 listeners get 25% each. An empty list avoids
        // dividing by zero.
        final float percentPerListener = m_listeners.isEmpty() ? 100 : 100.0f/m_listeners.size();

        Iterator<StoreEventListener> it = getListeners();

        while( it.hasNext() )
        {
            StoreEventListener listener = it.next();
            ProgressMonitor m =
                new ProgressMonitor("Store Opened Event for: " + listener.toString(),
                    monitor,
                    percentPerListener,
                    false);
            // A listener that throws is logged and skipped, so the others still get the event.
            try {
                listener.storeOpenedEvent(m);
            }
            catch (final Exception e) {
                Log.error(this, 20, listener + " threw exception while processing Store Opened Event",
                    e);
            }

            // This fills in the listener's share of progress when the listener did not finish its
            // monitor.
            if (!m.isComplete()) {
                m.setDone(this);
            }
        }

        monitor.setDone(this);
    }

    /**
     * Each listener's handling time is measured and logged only at debug level.
     */
    private void storeClosedEvent() {
        long startTimeMark = 0;

        final  Iterator<StoreEventListener> it = getListeners();
        
        while( it.hasNext() )
        {   
            StoreEventListener listener = it.next();            
            startTimeMark = MonotonicTime.mark();
            listener. storeClosedEvent();
            if( Log.isDebug() )
            {
                 Log.debug(this, 21, "Store Closed Event for " + listener.getClass() + " in " +
                         MonotonicTime.elapsedMillis( startTimeMark )+"ms");
            }
        }
    }

    @Override
    public void resetStore()
    {
        try
        {
            if( Log.isInfo() )
                Log.info(this, 69, "Resetting the Store...");

            // Errors are logged and not passed on, so the final message is logged whether or not
            // the reset worked.
            closeAndReopenStore();
        }
        catch( Exception e )
        {
            Log.error(this, 70, "Error Resetting Store, exiting...", e);
        }

        Log.info(this, 71, "Finished resetting the Store.");
    }

    protected Store closeAndReopenStore() throws StoreException, IOException,
        SegmentAllocationException {
        closeStore();
        return openStore(null);
    }
    
    @Override
    public void closeStore()
    {
        // The flag is cleared first, so listeners added from here on get no open event until the
        // next open completes.
        m_storeOpen = false;
        final Store store = StoreRegistryFinder.get().getDefaultStore();
        store.shutdown();
        storeClosedEvent();
    }

    @Override
    public void rebuildStore() throws Exception
    {
        try
        {
            if( Log.isInfo() ) {
                Log.info(this, 67, "Rebuilding the store ...");
            }

            //-- get the configured store directory and the directory of the current store
            String newStoreDirectory = getStoreDirectory(getStoreConfiguration().getStoreLocation()).getAbsolutePath();
            String currentStoreDirectory = DefaultStoreFinder.get().getStoreDirectory();
            
            // only reset the store if the directory has in fact changed.
            if (StoreExists.is() && !newStoreDirectory.equalsIgnoreCase(currentStoreDirectory)) {
                resetStore();
            }

            deleteAndReopenStore();
            
            if( Log.isInfo() ) {
                Log.info(this, 68, "Finished rebuilding the store.");
            }
        }
        catch( Exception e )
        {
            // Failures are logged and rethrown to the caller.
            Log.error(this, 65, "Error rebuilding Store, exiting ...", e);
            throw e;
        }
    }

    protected void deleteAndReopenStore() throws IOException, StoreException,
        SegmentAllocationException {
        // The store is shut down and listeners are told before its files are deleted. Then it is
        // opened again from the current configuration.
        closeStore();
        final Store store = StoreRegistryFinder.get().getDefaultStore();
        store.delete();
        openStore(null);
    }

    @Override
    public StoreConfiguration getStoreConfiguration()
    {
        return m_configuration;
    }

    @Override
    public boolean hasEnoughSegments(long storeSizeInKB, long segmentSizeInKB) {
        // Integer division: with 150 minimum segments, 102400 KB gives 682 KB per segment. So 512
        // fits and 1024 does not.
        return (storeSizeInKB / getMinimumNumberOfSegments()) >= segmentSizeInKB;
    }

    @Override
    public int getMinimumNumberOfSegments() {
        // 50 bands times 3 segments per band is 150 segments.
        return DEFAULT_MAXIMUM_SUPPORTED_BANDS * MIN_SEGMENTS_PER_BAND;
    }

    @Override
    public long getMinimumStoreSizeInMB()
    {
        // 150 segments times the segment size. For example, 1024 KB segments need 150 MB.
        return Bytes.bytesToMegabytes( getMinimumNumberOfSegments()*getSegmentSizeInBytes());
    }

    protected long getExtraSpaceNeeded() {
        return EXTRA_SPACE_NEEDED;
    }
    
    @Override
    public long getExtraSpaceToLeaveWithFull(long totalSpace) {        
        // For example, a 500 GB disk leaves 50 GB free, while a 4 GB disk leaves the 1 GB floor.
        return Math.max(getExtraSpaceNeeded(), totalSpace / 10); // 1 GB or 10% of total, which ever is larger
    }
    
    /*
     * return maximum of
     *   (free space in the configured directory minus the extra space needed in
     *   bytes)  or zero
     */
    @Override
    public long getMaxSpaceAvailableToUse(NmxField storeLocation) {
        final File dir = getStoreDirectory(storeLocation);
        final String path = dir.getAbsolutePath();
        final long spaceAvailable = getFreeSpace(path);
        final long maxSpaceAvailableToUse = spaceAvailable - getExtraSpaceToLeaveWithFull(getTotalSpace(path));
        // This never returns less than zero, even when free space is below the reserve.
        return maxSpaceAvailableToUse < 0 ? 0 : maxSpaceAvailableToUse;
    }

    private long getFreeSpace(final String path) {
        return m_freeSpaceGetter.getFreeSpace(path);
    }

    private long getTotalSpace(final String path) {
        return m_totalSpaceGetter.getTotalSpace(path);
    }

    public static class TimedSize {
        /**
         * A size stays valid for 30 seconds after it is made. At exactly 30 seconds it is not yet
         * expired.
         */
        private static final long TIME_CACHE_SPACE_AVAILABLE = Time.secondsToMillis(30);
        private final long m_size;
        private final long m_lastUpdateTimeMark;

        public TimedSize(long size) {
            m_size = size;
            m_lastUpdateTimeMark = MonotonicTime.mark();
        }

        public boolean isExpired() {
            return MonotonicTime.elapsedMillis(m_lastUpdateTimeMark) > TIME_CACHE_SPACE_AVAILABLE;
        }

        public long getSize() {
            return m_size;
        }
    }

    /**
     * These are the default getters. The constructor accepts other getters instead.
     */
    static class DefaultFreeSpaceGetter implements FreeSpaceGetter {
        @Override
        public long getFreeSpace(final String path) {
            return FileHelper.getFreeSpace(path);
        }
    }

    static class DefaultTotalSpaceGetter implements TotalSpaceGetter {
        @Override
        public long getTotalSpace(final String path) {
            return FileHelper.getTotalSpace(path);
        }
    }
}
