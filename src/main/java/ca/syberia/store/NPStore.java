package ca.syberia.store;

import ca.syberia.geographic.MapRegionIF;
import ca.syberia.io.MultiMappedFile;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.io.ThreadedMultiMappedFile;
import ca.syberia.io.VolumeFileOutputStream;
import ca.syberia.np.NPPacket;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.payload.PayloadFactory;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.IntRangeList;
import ca.syberia.range.LongRangeIF;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.ClosedStoreException;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.PausedStoreException;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.store.handler.StoreNPPacketHandler;
import ca.syberia.store.listener.ObjectAddedNotification;
import ca.syberia.store.listener.ObjectFailedNotification;
import ca.syberia.store.listener.ObjectRejectedNotification;
import ca.syberia.store.listener.ObjectStoreListener;
import ca.syberia.store.listener.ObjectStoreNotifier;
import ca.syberia.util.FileHelper;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The NPStore manages storing and retrieving data on and from the disk.
 * It takes in NPPackets and stores them along with relevant meta-information
 * in segmented files on disk.
 * There are also features for removing data from the store and reindexing.
 *
 * @see ca.syberia.np
 * @see ca.syberia.store
 * @see ca.syberia.range
 *
 * @see NPPacket
 * @see PacketRange
 * @see TimeRange
 *
 * @see StoreNPPacketHandler
 * @see NPPacketHandler
 */
public class NPStore  {
    private static final String DEFAULT_FILE_PREFIX = "NmxVolume";
    public static final String FILE_EXTENSION = ".store";
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private static final long BYTES_PER_KB = 1024;
    private static final long BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB;
    private static final long BYTES_PER_GB = BYTES_PER_KB * BYTES_PER_MB;
    /**
     * 1000 * 1000 * 1000 is computed as an int. It still fits, because 10^9 is below
     * Integer.MAX_VALUE, before it widens to long.
     */
    private static final long NS_PER_S = 1000 * 1000 * 1000;
    private static final long NS_PER_MIN = NS_PER_S * 60;
    static final long DEFAULT_STORE_SIZE = 10L * BYTES_PER_GB;  // 10GB
    static final long DEFAULT_VOLUME_SIZE = 1L * BYTES_PER_GB; // 1GB
    static final long DEFAULT_SEGMENT_SIZE = 1 * BYTES_PER_MB; // 1MB

    private static final String TASK_REINDEX = "Reindex";
    private static final String TASK_MERGE = "Merge";
    private static final String TASK_SUBSTORE = "SubStore";
    private static final String TASK_RESIZE = "Resize";
    private static final String TASK_DOWNLOAD = "Download";

    public static String m_errorMessage = "Store not created yet.";
    public static String m_shortErrorMessage = "No Store";

    // Singleton Code
    static public NPStore m_instance;

    /**
     * Throws NoStoreException using the message from the last failed creation, or the initial "not
     * created" message. Use an overload with a directory to create the store.
     */
    public static NPStore instance() throws StoreException {
        if (m_instance == null) {
            throw new NoStoreException(m_errorMessage, m_shortErrorMessage);
        }
        return m_instance;
    }

    /**
    * Returns a singleton instance of the <code>NPStore</code>.  There is only
    * one instance of the <code>NPStore</code> per JVM.
    *
    * @param directory      the directory in which the store file should reside
    * @param fileId         unique string identifier to use as a file base
    *
    * @throws FileNotFoundException if the requested store cannot be accessed.
    * @throws IOException if a disk I/O exception occurs.
    * @throws StoreException if there is not enough free disk space for the store.
    */
    public static synchronized NPStore instance(String directory, String fileId) throws IOException, StoreException {
        return instance(directory, fileId, null);
    }

    /**
    * Returns a singleton instance of the <code>NPStore</code>.  There is only
    * one instance of the <code>NPStore</code> per JVM.
    *
    * @param directory      the directory in which the store file should reside
    * @param fileId         unique string identifier to base the file name on
    * @param metaManager    the meta data manager
    *
    * @throws FileNotFoundException if the requested store cannot be accessed.
    * @throws IOException if a disk I/O exception occurs.
    * @throws StoreException if there is not enough free disk space for the store.
    */
    public static synchronized NPStore instance(String directory, String fileId, MetaManager metaManager) throws IOException, StoreException {
        // Only the first successful call creates the store. Later calls return it and ignore their
        // arguments until shutdown() clears the instance.
        if (m_instance == null) {
            Log.report("NPStore", 2, 1, "Creating instance of NPStore in directory: " + directory + "...");
            m_instance = new NPStore(directory, fileId, metaManager);
        }
        return m_instance;
    }

    NPStore(String directory, String fileId) throws IOException, StoreException {
        this(directory, fileId, DEFAULT_STORE_SIZE, DEFAULT_VOLUME_SIZE, DEFAULT_SEGMENT_SIZE, null);
    }

    NPStore(String directory, String fileId, MetaManager metaManager) throws IOException, StoreException {
        this(directory, fileId, DEFAULT_STORE_SIZE, DEFAULT_VOLUME_SIZE, DEFAULT_SEGMENT_SIZE, metaManager);
    }

    /**
    * Returns a singleton instance of the <code>NPStore</code>.  There is only
    * one instance of the <code>NPStore</code> per JVM.
    *
    * @param directory      the directory in which the store file resides
    * @param fileId         the unique string identifier of this store
    * @param storeSize      the size in bytes that the file should grow to
    * @param volumeSize     the size in bytes of each volume file
    * @param segmentSize    the size in bytes of each segment
    *
    * @throws FileNotFoundException if the requested store cannot be accessed.
    * @throws IOException if a disk I/O exception occurs.
    * @throws StoreException if there is not enough free disk space for the store.
    */
    public static synchronized NPStore instance(String directory, String fileId, long storeSize, long volumeSize, long segmentSize) throws IOException, StoreException{
	return instance(directory, fileId, storeSize, volumeSize, segmentSize, null);
    }

    /**
    * Returns a singleton instance of the <code>NPStore</code>.  There is only
    * one instance of the <code>NPStore</code> per JVM.
    *
    * @param directory      the directory in which the store file resides
    * @param fileId         the unique string identifier of this store
    * @param storeSize      the size in bytes that the file should grow to
    * @param volumeSize     the size in bytes of each volume file
    * @param segmentSize    the size in bytes of each segment
    * @param metaManager    the meta data manager
    *
    * @throws FileNotFoundException if the requested store cannot be accessed.
    * @throws IOException if a disk I/O exception occurs.
    * @throws StoreException if there is not enough free disk space for the store.
    */
    public static synchronized NPStore instance(String directory, String fileId, long storeSize, long volumeSize, long segmentSize, MetaManager metaManager) throws IOException, StoreException{
	if (m_instance == null){
	    Log.report("NPStore", 2, 1, "Creating instance of NPStore in directory: " + directory + "...");
	    m_instance = new NPStore(directory, fileId, storeSize, volumeSize, segmentSize, metaManager);
	}
	return m_instance;
    }

    NPStore(String directory, String fileId, long storeSize, long volumeSize, long segmentSize) throws IOException, StoreException {
        this(directory, fileId, storeSize, volumeSize, segmentSize, null);
    }

    NPStore(String directory, String fileId, long storeSize, long volumeSize, long segmentSize, MetaManager metaManager) throws IOException, StoreException {
        init(directory, fileId, storeSize, volumeSize, segmentSize, metaManager);
    }

    private synchronized void init(String directory, String fileId, long storeSize, long volumeSize, long segmentSize, MetaManager metaManager) throws FileNotFoundException, IOException, StoreException{
        Log.info(this, 2, "Initializing Store...");
        setMetaManager(metaManager);
        // A null file id selects the default prefix. Files with that prefix but no extension are
        // renamed first, so the lookup below finds them as store volumes.
        if (fileId == null){
            fileId = DEFAULT_FILE_PREFIX;
            addNmxExtensions(directory);
        }

	PayloadFactory.instance(); // make sure the payload factory is initialized
	// A backslash is accepted as a trailing separator, so the separator is not doubled on
	// Windows-style paths.
	if (!(directory.endsWith(FILE_SEPARATOR)) && !(directory.endsWith("\\"))) {
	    directory = directory + FILE_SEPARATOR;
	}
	String [] storeFileNames = MultiMappedFile.getExistingFileNames(directory, fileId, FILE_EXTENSION);
	boolean storeExists = (storeFileNames != null) && (storeFileNames.length > 0);
	ThreadedMultiMappedFile file;

	if (storeExists) {
            file = new ThreadedMultiMappedFile(directory, storeFileNames);
            // If the saved allocation table cannot be loaded, a fresh allocator with the requested
            // segment size is built over the existing files. In that case the given segmentSize is
            // used even for an existing store.
            try {
                setAllocator(new SegmentAllocator(file, BandManager.getSegmentValidator()));
                Log.info(this, 3, "Existing Store opened in: " + directory + " id:" + fileId);
            } catch(IOException e){
                Log.error(this, 212, "Could not load Segment Allocator.  Creating new one...", e);
                setAllocator(new SegmentAllocator(file, (int) segmentSize, BandManager.getSegmentValidator()));
                Log.info(this, 213, "Existing Store opened in: " + directory + " id:" + fileId + " with fresh Allocation Table");
            }
        }
	else {
	    file = createStoreFile(directory, fileId, storeSize, volumeSize);
            setAllocator(new SegmentAllocator(file, (int)segmentSize, BandManager.getSegmentValidator()));
            Log.info(this, 4, "New Store created in: " + directory + " id:" + fileId);
        }

	setFile(file);
	setStoreDirectory(directory);
        if (Log.isDebug()){
            Log.debug(this, 2, "StoreSize: " + file.getSize());
            String [] fileNames = file.getVolumeFileNames();
            // The configured volume size is replaced by the real length of the first volume file,
            // because an existing store may have been created with other sizes.
            long actualVolumeSize = volumeSize;
            File tempFile = new File(fileNames[0]);
            actualVolumeSize = tempFile.length();
            Log.debug(this, 2, "VolumeSize: " + actualVolumeSize);
            Log.debug(this, 2, "SegmentSize: " + getAllocator().getSegmentSize());
        }
	// The BandManager is told whether the store existed, and it shares m_services. setManager()
	// also registers it with those services.
	setManager(new BandManager(getAllocator(), m_services, storeExists));
        // An improperly closed band manager triggers a reindex of the whole store. Until it
        // finishes, verifyReady() throws ReindexingStoreException.
        if (!getManager().verifyClosure()){
            Log.warning(this, 6, "BandManager was not closed properly.  Fixing entire Store...");
            getManager().startReindex();
        }
        // An existing store keeps the segment size stored in it, so the requested size can differ
        // from the actual one.
        if (Log.isWarning() && (getAllocator().getSegmentSize() != segmentSize)){
	    Log.warning(this, 3, "Specified segment size (" + segmentSize + " bytes) ignored.  Already set to: " + getAllocator().getSegmentSize() + " bytes");
        }
        Log.info(this, 5, "Store initialization complete.");
    }

    private void addNmxExtensions(String directoryName){
        File directory = new File(directoryName);
	String [] filenames = directory.list(new FilenameFilter(){
            public boolean accept(File dir, String name) {
		return name.startsWith(DEFAULT_FILE_PREFIX) && !name.endsWith(FILE_EXTENSION) && dir.exists();
            }
        });
        if ((filenames == null) || (filenames.length < 1)){
            return;
        }
        for (int i=0; i<filenames.length; i++){
            File file = new File(directory, filenames[i]);
            // A failed rename is logged and skipped, so the remaining files are still processed.
            boolean success = file.renameTo(new File(directory, filenames[i]+FILE_EXTENSION));
            if (!success){
                Log.warning(this, 52, "Could not add .nmx extension to file: "+filenames[i]);
            }
        }
    }

    /**
     * The failure reasons are stored in the static messages so that a later instance() call can
     * report why no store exists. Success clears both to null. The checks run in order: directory
     * exists, free space can be read, then free space is at least storeSize.
     */
    private ThreadedMultiMappedFile createStoreFile(String directory, String fileId, long storeSize, long volumeSize) throws IOException{
        long freeDiskSpace = -1L;
        File directoryFile = new File(directory);
        if (!directoryFile.exists()) {
            m_errorMessage = "Directory: '" + directory + "' does not exist.";
            m_shortErrorMessage = "No Store Directory";
            throw new StoreException(m_errorMessage);
        }
        try {
            freeDiskSpace = FileHelper.getFreeSpace(directoryFile.getAbsolutePath());
        } catch (Exception e) {
            m_errorMessage = "Directory: '" + directory + "' does not exist.";
            m_shortErrorMessage = "No Store Directory";
            throw new StoreException("Could not determine free disk space.", e);
        }
        if (freeDiskSpace < 0) {
            m_errorMessage = "Directory: '" + directory + "' does not exist.";
            m_shortErrorMessage = "No Store Directory";
            throw new StoreException("Could not determine free disk space.");
        } else if (freeDiskSpace < storeSize) {
            m_errorMessage = "Not enough free disk space.  Have " + getByteNameString(freeDiskSpace) + ", but Store configured for " + getByteNameString(storeSize);
            m_shortErrorMessage = "Small Media";
            throw new StoreException(m_errorMessage);
        }
        m_errorMessage = null;
        m_shortErrorMessage = null;
        return new ThreadedMultiMappedFile(directory, fileId, FILE_EXTENSION, storeSize, volumeSize);
    }

    /**
     * The comparisons are strictly greater and the division truncates. Exactly 1024 bytes gives
     * "1024B", 1536 bytes gives "1KB", and 1.9 GB gives "1GB".
     */
    public static String getByteNameString(long bytes){
        if (bytes > BYTES_PER_GB) {
            return (bytes/BYTES_PER_GB) + "GB";
        } else if (bytes > BYTES_PER_MB) {
            return (bytes/BYTES_PER_MB) + "MB";
        } else if (bytes > BYTES_PER_KB) {
            return (bytes/BYTES_PER_KB) + "KB";
        } else {
            return bytes + "B";
        }
    }

    /**
     * Destroys all segments and volume files in a store.  After this
     * method returns, the store cannot be used (get, put, etc.), but a
     * new store can be created in its place.
     *
     * @throws IOException if a disk I/O exception occurs.
     * @throws StoreException if <code>the Store</code> is not Closed.
     */
    public synchronized void delete() throws StoreException, IOException {
        // Deleting is allowed only after close(), so no mapped volume is in use when its files are
        // removed.
        if (!isClosed()){
            String msg = "Trying to delete an open store.";
            if (Log.isError()) {
                Log.error(this, 3, msg + "  Throwing a Store Exception.");
            }
            throw new StoreException(msg);
        }
        getFile().delete();
    }

    /**
    * Returns if a store already with the specified name exists.
    * @param directory the path of where the store should be created
    * @param fileId the unqiue string used to identify the name of the store
    */
    public static boolean exists(String directory, String fileId){
        if (fileId == null){
            fileId = DEFAULT_FILE_PREFIX;
        }
        return MultiMappedFile.fileExists(directory, fileId, FILE_EXTENSION);
    }

    /**
    * Returns if a any store already exists in this JVM
    */
    public static boolean exists(){
        return m_instance != null;
    }

    /**
    * Returns the name that a Store file would have based on the given file id
    * and file index.
    *
    * @param fileId      the file id of this instance's store
    * @return The name that the store file would have with the given parameters.
    */
    public static String getFileName(String fileId, int index) {
        return MultiMappedFile.getFileName(fileId, FILE_EXTENSION, index);
    }

    /**
    * Destroys all volume files with specified file id in the specified directory.
    *
    * @param directory the directory in which the store file should reside
    * @param fileId  the file id of the store
    */
    public static void deleteStore(String directory, String fileId) {
	MultiMappedFile.delete(directory, fileId, FILE_EXTENSION);
    }

    /**
     * Returns the size in bytes of this store file.
     */
    public long getSize(){
        return getFile().getSize();
    }

    /**
     * Attempts to resize the <code>NPStore</code> to the specified size in bytes.  The store will be set to
     * exactly the number of bytes specified.
     *
     * @param newSize the new size in bytes to set the <code>NPStore</code> to
     * @param volumeSize the new size in bytes to set the volume files to
     *
     * @throws IOException if a disk I/O exception occurs.
     */
    void setSize(long newSize, long volumeSize) throws IOException {
	// The allocator recounts its segments so the new length is reflected in percentUsed() and the
	// other usage figures.
	getFile().setLength(newSize, volumeSize);
        getAllocator().resetNumSegments();
    }

    /**
     * Returns the percentage of the segments allocated to the Store that are currently being used.
     * Note: This number will be set to 0.1% if less than 0.01% is used.
     *
     * @return  the measured percentage
     */
    public float percentUsed() {
	int totalNumSegments = getAllocator().getNumSegments();
	int numFreeSegments = getAllocator().getNumFreeSegments();

	// A store with no segments, or with no free segments, reports 100%. Otherwise a small nonzero
	// usage is raised to 0.1 so it does not display as zero. For example, 1 used segment out of
	// 200000 is 0.0005%, which is reported as 0.1.
	if (totalNumSegments == 0 || numFreeSegments == 0){
	    return 100;
	}
	float percentUsed = (totalNumSegments-numFreeSegments)*100.0f/totalNumSegments;

	if (percentUsed > 0.0f && percentUsed < 0.01) {
	    percentUsed = 0.1f;
	}
	return percentUsed;
    }

    /**
     * Returns the current version number of data in the store.
     * @returns the version number of this store
     */
    public int getCurrentVersion() {
        return getManager().getCurrentVersion();
    }

    /**
     * Returns the used space (in bytes) allocated to the Store that are currently being used.
     *
     * @return  the used space in bytes
     */
    public long getSpaceUsed() {
	// For example, 400 used segments of 1 MB each give 419430400 bytes.
	return getUsedSpace();
    }

    public float percentUsed(BandId bandId) throws StoreException {
        verifyReady();
	int numUsedSegments = getNumUsedSegments();
	if (numUsedSegments == 0) {
	    return 0;
	}
	// This gives the band's share of used segments, not of total capacity. For example, 50 of 200
	// used segments is 25%.
	float percentUsed = 100.0f*getManager().getNumUsedSegments(bandId)/numUsedSegments;
	if (percentUsed>0.0f && percentUsed < 0.01) {
	    percentUsed= 0.1f;
	}
	return percentUsed;
    }

    public long getSpaceUsed(BandId bandId) throws StoreException {
        verifyReady();
	int numUsedSegments = getNumUsedSegments();
	if (numUsedSegments == 0) {
	    return 0;
	}
	return getManager().getNumUsedSegments(bandId) * getAllocator().getSegmentSize();
    }
    
    /**
     * Returns the remaining time (in nanoseconds) that can be put into the store.
     *
     * @return  the remaining time
     */
    public long getEstimatedTimeRemaining() throws StoreException, IOException {
        return getManager().getEstimatedTimeRemaining();
    }

    /**
     * Returns the average time (in nanoseconds) stored over all bands.
     *
     * @return  the average time stored (or 0 if there are no packets in the store)
     */
    public long getAverageTimeStored() throws StoreException {
        long totalTime = 0;
        List bands = getBandIds();
        if (bands.isEmpty()){
            return 0;
        }
        for (Iterator it=bands.iterator(); it.hasNext();){
            BandId band = (BandId)it.next();
            long bandTime = getTimeStored(band);
            totalTime += bandTime;
        }
        // Integer division truncates. For example, band totals of 10, 20 and 31 ns average to 20
        // ns.
        return totalTime/bands.size();
    }

    public long getAverageMinutesPerBand() throws StoreException {
        // 60000000000 ns per minute, so band averages under a minute report 0.
        return getAverageTimeStored()/NS_PER_MIN;
    }

    private long getTimeStored(BandId band){
        Collection availableRanges = getAvailableRanges(band);
        if (availableRanges == null){
            return 0;
        }
        long timeForBand = 0;
        synchronized (availableRanges){
            for(Iterator ranges = availableRanges.iterator(); ranges.hasNext(); ) {
                PacketRange range = (PacketRange)ranges.next();
                timeForBand += range.getTime().getSpan();
            }
        }
        return timeForBand;
    }

    public int getNumUsedSegments() {
	return getAllocator().getNumSegments() - getAllocator().getNumFreeSegments();
    }

    public String getStoreDirectory(){
        return m_storeDirectory;
    }

    void setStoreDirectory(String storeDirectory){
	m_storeDirectory = storeDirectory;
    }

    public String getStringFilePrefix() {
	return getFile().getFileId();
    }

    private ThreadedMultiMappedFile getFile(){
	return m_file;
    }

    private void setFile(ThreadedMultiMappedFile file){
	m_file = file;
    }

  SegmentAllocator getAllocator(){
	return m_allocator;
    }

    private void setAllocator(SegmentAllocator allocator){
	m_allocator = allocator;
    }

    BandManager getManager(){
	return m_manager;
    }

    private void setManager(BandManager manager){
	// Services must point at the manager before it is used, because the manager was built with
	// those services.
	m_services.setSpace(manager);
	m_manager = manager;
    }

    public boolean isClosed() {
        return m_closed;
    }

    private void setClosed(boolean closed){
        m_closed = closed;
    }

    public boolean isPaused(){
        return m_paused;
    }

    void setPaused(boolean paused){
        m_paused = paused;
    }


    /**
     * Gives the total number of objects this store allows access to.  In other
     * words, the number of objects or packets that would be given if every one
     * was requested.
     * @returns the number of objects in the store
     */
    public int numObjects() throws StoreException {
        verifyReady();
        try {
            return getManager().numObjects();
        } catch (IOException e) {
            Log.error(this, 11, "Error get number of objects in the Store: ", e);
            return -1;
        }
    }

    /**
     * Gives the total number of objects this store allows access to.  In other
     * words, the number of objects or packets that would be given if every one
     * was requested.
     * @returns the number of objects in the store
     */
    public int numObjects(BandId band) throws StoreException {
        verifyReady();
        try {
            return getManager().numObjects(band);
        } catch (IOException e) {
            Log.error(this, 11, "Error get number of objects for "+band, e);
            return -1;
        }
    }

    /**
    * Returns a copy of the list of sequence numbers that are available in the
    * store for the given band.
    *
    * @param band    the band to look up
    */
    public IntRangeList getAvailableSequencesClone(BandId band) throws StoreException{
        IntRangeList availableSeqs = getAvailableSequences(band);
        if (availableSeqs == null){
            return new IntRangeList();
        }
        // The manager's live list is locked while it is copied, because it can change during puts.
        synchronized(availableSeqs){
            return new IntRangeList(availableSeqs);
        }
    }

    public SequenceRange getOverallAvailableSequence(BandId band) throws StoreException{
        IntRangeList availableSeqs = getAvailableSequences(band);
        if (availableSeqs == null){
            // (-1,-1) means no sequence numbers are available.
            return new SequenceRange(-1,-1);
        }
        synchronized(availableSeqs){
            return new SequenceRange(availableSeqs.getMinStart(), availableSeqs.getMaxEnd());
        }
    }

    protected IntRangeList getAvailableSequences(BandId band) throws StoreException{
        verifyReady();
        try {
            // An I/O error is logged and turned into null. Every public caller treats null as
            // "nothing stored".
            return getManager().getAvailableSequences(band);
        } catch (IOException e) {
            Log.error(this, 9, "Could not get available sequences.", e);
        }
        return null;
    }

    public TimeRange getOverallAvailableTime() throws StoreException{
        return getManager().getAvailableTime();
    }

    public TimeRange getOverallAvailableTime(BandId band) throws StoreException{
        LongRangeList availableTimes = getAvailableTimes(band);
        if (availableTimes == null){
            return EmptyTimeRange.instance();
        }
        synchronized(availableTimes){
            // The first stored range supplies the concrete TimeRange type of the result, which
            // spans from the earliest start to the latest end, including any gaps between.
            return ((TimeRange)availableTimes.get(0)).create(availableTimes.getMinStart(), availableTimes.getMaxEnd());
        }
    }

    public boolean isAvailableTime(BandId band, TimeRange time) throws StoreException {
        LongRangeList availableTimes = getAvailableTimes(band);
        if (availableTimes == null){
            return false;
        }
        synchronized (availableTimes){
            return availableTimes.contains(time);
        }
    }

    public boolean isPartiallyAvailableTime(BandId band, TimeRange time) throws StoreException {
        LongRangeList availableTimes = getAvailableTimes(band);
        if (availableTimes == null){
            return false;
        }
        synchronized (availableTimes){
            // The ranges overlap if either end of one lies inside the other. This also covers a
            // stored range that lies entirely inside the queried time, and the reverse.
            long start = time.getStart();
            long end = time.getEnd();
            for (Iterator it = availableTimes.iterator(); it.hasNext();){
                LongRangeIF range = (LongRangeIF)it.next();
                if (range.contains(start)) { return true; }
                if (range.contains(end)) { return true; }
                if (time.contains(range.getStart())) { return true; }
                if (time.contains(range.getEnd())) { return true; }
            }
            return false;
        }
    }

    public void removeAvailableTimesFromList(BandId band, LongRangeList times) throws StoreException{
        LongRangeList availableTimes = getAvailableTimes(band);
        if (availableTimes == null){
            return;
        }
        synchronized (availableTimes){
            // The caller's list is changed in place, leaving only the times the band does not
            // hold.
            times.remove(availableTimes);
        }
    }

    public int getNumTimeGaps(BandId band) throws StoreException{
        return getTimeGaps(band).size();
    }

    public int getNumDataGaps(BandId band) throws StoreException{
        List gaps = getPacketGaps(band);
        int numGaps = 0;
        for (Iterator it = gaps.iterator(); it.hasNext();){
            GapRange gap = (GapRange)it.next();
            // Counted as a data gap only when either sequence number is positive.
            if ((gap.getFirstSeqNo() > 0) || (gap.getLastSeqNo() > 0)){
                numGaps++;
            }
        }
        return numGaps;
    }

    public List getAvailableRangesClone(BandId band) throws StoreException {
        PacketRangeList availableRanges = getAvailableRanges(band);
        if (availableRanges == null){
            // This list is immutable, so callers must not modify the result.
            return Collections.EMPTY_LIST;
        }
        synchronized(availableRanges){
            return availableRanges.getListClone();
        }
    }

    public LongRangeList getAvailableTimesClone(BandId band) throws StoreException{
        LongRangeList availableTimes = getAvailableTimes(band);
        if (availableTimes == null){
            return new LongRangeList();
        }
        synchronized(availableTimes){
            return new LongRangeList(availableTimes);
        }
    }

    public LongRangeList getTimeGaps(BandId band) throws StoreException {
        Collection availableRanges = getAvailableRanges(band);
        LongRangeList gaps = new LongRangeList();
        if (availableRanges == null){
            return gaps;
        }
        synchronized (availableRanges){
            long prevEndTime = -1;
            for(Iterator it = availableRanges.iterator(); it.hasNext(); ) {
                PacketRange availableRange = (PacketRange)it.next();
                // The -1 sentinel marks the first range, so this assumes stored times are never
                // negative. Ranges [0,10) and [15,20) produce the gap [10,15). Ranges that touch
                // produce no gap.
                if (prevEndTime > -1){
                    long gapEnd = availableRange.getStartTime();
                    if (prevEndTime != gapEnd){
                        TimeRange gapRange = new InclusiveExclusiveTimeRange(prevEndTime, gapEnd);
                        gaps.add(gapRange);
                    }
                }
                prevEndTime = availableRange.getEndTime();
            }
        }
        return gaps;
    }

    public List getDataGaps(BandId band) throws StoreException {
        List allGaps = getPacketGaps(band);
        List dataGaps = new ArrayList(allGaps.size());
        for (Iterator it = allGaps.iterator(); it.hasNext();){
            GapRange gap = (GapRange)it.next();
            // Only gaps with a negative first sequence number and a last sequence number of zero
            // are returned here. This is a different rule from getNumDataGaps().
            if ((gap.getFirstSeqNo() < 0) && (gap.getLastSeqNo() == 0)){
                dataGaps.add(gap);
            }
        }
        return dataGaps;
    }

    public List getPacketGaps(BandId band) throws StoreException {
        return getPacketGaps(band, -1);
    }

    public List getPacketGaps(BandId band, long startTime) throws StoreException {
        PacketRangeList availableRanges = getAvailableRanges(band);
        if (availableRanges == null){
            return Collections.EMPTY_LIST;
        }
        synchronized (availableRanges){
            return availableRanges.getGaps(startTime);
        }
    }

    protected PacketRangeList getAvailableRanges(BandId band) throws StoreException {
        verifyReady();
        try {
            return getManager().getAvailableRanges(band);
        } catch (IOException e) {
            Log.warning(this, 9,
                        "Could not get available times for "+band, e);
        }
        return null;
    }

    public long getMostRecentTime(BandId band){
        return getManager().getMostRecentTime(band);
    }

    public long getOldestCachedTime(BandId band){
	return getManager().getOldestCachedTime(band);
    }

    public void setCacheTimeLimit(int seconds){
	getManager().setCacheTimeLimit(seconds);
    }

    protected LongRangeList getAvailableTimes(BandId band) throws StoreException {
        verifyReady();
        try {
            return getManager().getAvailableTimes(band);
        } catch (IOException e) {
            Log.warning(this, 9, "Could not get available times.", e);
        }
        return null;
    }

    public LongRangeList getAvailableTimes(BandId band, int gapTolerance) throws StoreException {
        LongRangeList availableTimes = getAvailableTimes(band);
        LongRangeList newTimes = new LongRangeList();
        if (availableTimes == null){
            return newTimes;
        }
        // The tolerance is in milliseconds. For example, 500 becomes 500000000 ns.
        long gapToleranceNanoseconds = gapTolerance * 1000000L;
        TimeRange timeRange;
        long start;
        synchronized (availableTimes){
            for(int i=0; i<availableTimes.size(); i++){
                timeRange = (TimeRange)availableTimes.get(i);
                start = timeRange.getStart();
                // gap in time is tolerable
                if (start > newTimes.getMaxEnd() && start - newTimes.getMaxEnd() <= gapToleranceNanoseconds){
                    newTimes.merge(timeRange.create(newTimes.getMaxEnd(), timeRange.getEnd()));

                    // Note that if time range comes before out max time, we just ignore it.
                    // we can't assume we should stretch it towards the beginning. That makes more sense on the mapview side.
                } else {
                    newTimes.merge(timeRange);
                }
            }
        }
        return newTimes;
    }

    public MapRegionIF getAvailableMapRegion(String band) throws StoreException {
	return getAvailableMapRegion(new BandId(band));
    }

    public MapRegionIF getAvailableMapRegion(BandId band) throws StoreException {
        verifyReady();
	return getManager().getAvailableRegion(band);
    }

    public NPPacket getMostRecentPacket(BandId band) throws StoreException, IOException {
        verifyReady();
        return getManager().getMostRecentPacket(band);
    }

    /**
     * Retrieves all packets that fall within the given <code>SequenceRange
     * </code> and have the same channel.  These packets are processed by
     * the specified <code>NPPacketHandler</code>.  This method should not
     * modify the packet objects.
     *
     * @param handler        the packet handler to use while processing packets
     * @param sequenceRange    the range of sequence numbers that is searched over
     *
     * @throws StoreException When retrieving an invalid range.
     * @throws IOException if a disk I/O exception occurs.
     *
     * @see StoreNPPacketHandler
     */
    public void getUsingSequence(NPPacketHandler handler, SequenceRange sequenceRange) throws IOException, StoreException {
        getUsingSequenceAndTime(handler, sequenceRange, null, false);
    }

    /**
     * Retrieves all packets that fall within the given <code>SequenceRange
     * </code> and have the same channel.  These packets are processed by
     * the specified <code>NPPacketHandler</code>.  This method should not
     * modify the packet objects.
     *
     * @param handler        the packet handler to use while processing packets
     * @param sequenceRange    the range of sequence numbers that is searched over
     * @param cacheOnly     whether to retrieve packets only from the in-memory cache
     *
     * @throws StoreException When retrieving an invalid range.
     * @throws IOException if a disk I/O exception occurs.
     *
     * @see StoreNPPacketHandler
     */
    public void getUsingSequence(NPPacketHandler handler, SequenceRange sequenceRange, boolean cacheOnly) throws IOException, StoreException {
        getUsingSequenceAndTime(handler, sequenceRange, null, cacheOnly);
    }

    /**
     * Retrieves all packets that fall within the given <code>TimeRange
     * </code> and have the same channel.  These packets are processed by
     * the specified <code>NPPacketHandler</code>.  This method should not
     * modify the packet objects.
     *
     * @param handler        the packet handler to use while processing packets
     * @param timeRange    the range of times that is searched over
     *
     * @throws StoreException When retrieving an invalid range.
     * @throws IOException if a disk I/O exception occurs.
     *
     * @see StoreNPPacketHandler
     */
    public void getUsingTime(NPPacketHandler handler, TimeRange timeRange) throws IOException, StoreException {
	getUsingSequenceAndTime(handler, null, timeRange);
    }

    /**
     * Retrieves all packets that fall within the given <code>TimeRange
     * </code> and have the same channel.  These packets are processed by
     * the specified <code>NPPacketHandler</code>.  This method should not
     * modify the packet objects.
     *
     * @param handler        the packet handler to use while processing packets
     * @param timeRange    the range of times that is searched over
     * @param cacheOnly     whether to retrieve packets only from the in-memory cache
     *
     * @throws StoreException When retrieving an invalid range.
     * @throws IOException if a disk I/O exception occurs.
     *
     * @see StoreNPPacketHandler
     */
    public void getUsingTime(NPPacketHandler handler, TimeRange timeRange, boolean cacheOnly) throws IOException, StoreException {
	getUsingSequenceAndTime(handler, null, timeRange, cacheOnly);
    }

    public void getUsingSequenceAndTime(NPPacketHandler handler, SequenceRange sequenceRange, TimeRange timeRange) throws IOException, StoreException{
        getUsingSequenceAndTime(handler, sequenceRange, timeRange, false);
    }

    public void getUsingSequenceAndTime(NPPacketHandler handler, SequenceRange sequenceRange, TimeRange timeRange, boolean cacheOnly) throws IOException, StoreException{
        verifyReady();
	StoreNPPacketHandler storeHandler = getStoreNPPacketHandler(handler);
        getManager().getUsingSequenceAndTime(storeHandler, sequenceRange, timeRange, cacheOnly);
	// finish() runs only when retrieval returns normally. An exception from the manager skips it.
	storeHandler.finish();
    }

    /**
     * Returns the number of storage space bytes that are currently allocated to
     * objects in this store.
     *
     * @return  the number of allocated bytes
     */
    public long getUsedSpace() {
        return getAllocator().getUsedSpace();
    }

    /**
     * Puts a <code>Packet</code> into this store.
     *
     * @param packet The packet to add
     *
     * @throws IOException if a disk I/O exception occurs.
     * @throws StoreException When packet rejected by Store.
     */
    public synchronized void put(NPPacket packet) throws IOException, StoreException {
        reject(packet);

	// A meta packet equal to the band's most recent meta packet is dropped silently, with no
	// notification. A different meta packet is recorded as most recent before the band manager
	// stores it, so the record stays even if the put below fails. Meta packets need a non-null
	// meta manager.
	if (packet.isMeta()){
            NPPacket mostRecentMeta = getMetaManager().getMostRecentMetaPacket(packet.getBandId());
            if ((mostRecentMeta != null) && mostRecentMeta.equals(packet)){
                return;
            } else {
                getMetaManager().setMostRecentMeta(packet);
            }
	}
        try {
            getManager().put(packet);
            // Listeners hear of the packet and the put counter advances only after the band
            // manager accepted it. On failure, listeners get a failure notification and the
            // exception is rethrown.
            getNotifier().notifyListeners(new ObjectAddedNotification(packet));
            m_totalPacketsPut++;
        } catch (StoreException e) {
            Log.error(this, 10, "Error putting data into Store", e);
            getNotifier().notifyListeners(new ObjectFailedNotification(packet, e.getMessage()));
            throw e;
        }
    }

    private boolean reject(NPPacket packet) throws StoreException {
	String rejectedMessage = null;
        // verifyReady() runs first, so a closed, reindexing or paused store throws its own
        // exception before the null check. A null packet is still passed to the rejection
        // listeners before the StoreException is thrown.
        verifyReady();
        if (packet == null) {
            rejectedMessage = "Object is null.";
        }
	BandId band = null;
	if (rejectedMessage == null){
            band = packet.getBandId();
	    long [] allow = (long [])m_allowedPackets.get(band);
            // if allowed for Band and it is older in both seqNo and time, reject.
            if (allow != null && (packet.getTime() < allow[1] && packet.getSeqNo() < allow[0])){
                rejectedMessage = "Object not allowed.";
            }
	}

        if (rejectedMessage != null) {
            getNotifier().notifyListeners(new ObjectRejectedNotification(packet, 1));
            throw new StoreException(rejectedMessage);
        }
	return true;
    }

    private void verifyReady() throws StoreException{
        if (isClosed()) {
            throw new ClosedStoreException();
        }
        if (getManager().isReindexInProgress()) {
            throw new ReindexingStoreException();
        }
        if (isPaused()) {
            throw new PausedStoreException();
        }
    }

    public MetaManager getMetaManager(){
	return m_metaManager;
    }

    private void setMetaManager(MetaManager metaManager){
	m_metaManager = metaManager;
    }

    // returns the band names as strings
    public List getBands() throws StoreException {
        List bandIds = getBandIds();
        List result = new ArrayList(bandIds.size());
        for (Iterator it = bandIds.iterator(); it.hasNext();) {
            result.add(it.next().toString());
        }
        return result;
    }

    public List getBandIds() throws StoreException {
        verifyReady();
        // copy to avoid ConcurrentModificationException
        return new ArrayList(getManager().getBandIds());
    }

    /**
     * Convenience method to return all data sources available.
     */
    public Collection getDataSources() throws StoreException{
        HashSet result = new HashSet(1);
        for (Iterator it = getBandIds().iterator(); it.hasNext();) {
            BandId bandId = (BandId)it.next();
            result.add(bandId.getDataSource());
        }
        return result;
    }

    public List getBandIds(String regex){
        return getBandIds(regex, true);
    }

    /**
    * Finds all channels that match the regular expression
    * ('*' and '?' allowed)
    */
    public List getBandIds(String regex, boolean includeMeta) throws StoreException {
        List bands = getBandIds();
	List result = new ArrayList();
	for (Iterator it = bands.iterator(); it.hasNext(); ) {
	    BandId band = (BandId)it.next();
	    if (band != null && StoreUtil.doesMatchSimple(band.toString(), regex) &&
                (includeMeta || !StoreUtil.doesMatchSimple(band.toString(), "*/meta/"))){
		result.add(band);
	    }
	}
        return result;
    }

    /**
    * Finds a channel that matches the string representation of a <code>BandId</code>.
    * The <code>bandName</code> here does not use regular expressions, and is not necessarily
    * a full representation of a <code>BandId</code> (i.e. station or network names
    * may be shortened, aliases or numbers may be used, etc.).  If multiple bands
    * match the name, <code>null</code> is returned.
    * @param bandName The name of the band.
    * @return The full BandId for that name, or null if there are multiple matches
    */
    public BandId getBandId(String bandName){
        BandId bandId = null;
        try {
            // A name that cannot be parsed as a full BandId falls through to the prefix search
            // below.
            bandId = new BandId(bandName);
        } catch (NPException e){
            // this is OK, the name is most likely not a full representation of the channel
        }
        if (bandId != null && getManager().containsBand(bandId)){
            return bandId;
        }
        StringTokenizer tokenizer = new StringTokenizer(bandName, "/", true);
        if (tokenizer.hasMoreTokens()){
            StringBuffer newBandName = new StringBuffer();
            while (tokenizer.hasMoreTokens()){
                newBandName.append(tokenizer.nextToken());
                List bands = getBandIds(newBandName.toString()+"*"); // get all with matching start
                if (bands.size() == 1 && bands.get(0).toString().startsWith(bandName)) { // only continue if we have a unique band
                    return (BandId)bands.get(0);
                }
            }
        }
        return null;
    }


    /**
     * Deletes a given channel from the store.
     *
     * @param band The channel to remove
     *
     * @throws IOException if a disk I/O exception occurs.
     * @throws StoreException If manager is reindexing;
     */
    public void delete(BandId band) throws IOException, StoreException {
        verifyReady();
        BandManager manager = getManager();
        TimeRange availableTime = manager.getAvailableTime(band);
        // A band with no available time is treated as absent, and nothing is deleted.
        if (availableTime == null) {
            return;
        }
        // The count is taken before deletion, because it is no longer available afterwards.
        int numDeletedObjects = manager.numObjects(band);
        manager.delete(band);
        m_totalPacketsDeleted += numDeletedObjects;
    }

    public int flush() throws IOException, StoreException{
	return flush(false);
    }

    /**
     * Writes out all packets in memory to disk.
     *
     * @throws IOException if a disk I/O exception occurs.
     */
    private int flush(boolean forClosing) throws IOException, StoreException{
        if (Log.isVerbose()){
            Log.verbose(this, 21, "Flushing entire Store...");
        }
        // The lock order is this store's monitor, then the handler lock. StoreNPPacketHandler is
        // given the same handler lock, so a flush or close waits for retrievals that hold it. Any
        // new code that takes both locks must keep this order.
        synchronized(this){
            synchronized(getHandlerLock()){
                // close() marks the store closed before it calls flush(true), so the closing flush
                // must skip this check. Otherwise it would return 0 and nothing would be written.
                if (!forClosing && isClosed()){ // already closed
                    return 0;
                }
                int flushed = 0;
                try {
		    if (forClosing) {
                        flushed += getManager().close();
			if (Log.isVerbose()){
			    Log.verbose(this, 99, "Store is " + percentUsed() + "% full.");
			}
			getAllocator().close();
		    } else {
                        flushed += getManager().flush();
			getAllocator().flush();
		    }
                    getFile().sync();
                } catch (IOException e) {
                    Log.error(this, 10, "Error flushing the Store.", e);
                    throw e;
                }
                if (Log.isVerbose()){
                    Log.verbose(this, 22, "Flushed " + flushed + " objects to disk.");
                }
                return flushed;
            }
        }
    }

    /**
     * Closes the store.  Flushes all items, deallocates memory, and closes files.
     * Nothing more should be done with a store once it is closed.
     *
     * @see     #open NPStore.open()
     */
    public void close() {
        try {
            if (isClosed()){
                return;
            }
	    Log.info(this, 98, "Closing the Store...");
	    // The store is marked closed before flushing so that verifyReady() rejects new puts and
	    // gets while the final flush runs.
	    setClosed(true);
            synchronized(this){
		flush(true);
                showLogSummary();
                getNotifier().stop();
                Log.info(this, 99, "Store closed.");
            }
        } catch (Exception e) {
            Log.error(this, 97, "Exception caught while closing the store: ", e);
        }

	// The volume files are flushed and closed even if the flush above failed. An early return at
	// the top skips this, so a second close() does not close the file twice.
	try {
	    getFile().flush();
	    getFile().close();
	} catch (IOException e) {
	    Log.error(this, 96, "Could not flush file: ", e);
	}
    }

    /**
     * Opens the store.  Reallocates memory and resets all variables for operation to proceed.
     * @see     #close NPStore.close()
     */
    public void open() throws IOException {
	if (isClosed()) {
	    // Reopening passes the current file id and meta manager, and -1 for every size. The
	    // sizes only take effect if init has to build new files or a new
	    // allocator.
	    init(getStoreDirectory(), getStringFilePrefix(), -1, -1, -1, getMetaManager());
	    setClosed(false);
	    Log.info(this, 99, "Store opened.");
	}
    }

    /**
     * Shuts down this store completely.
     */
    public void shutdown() {
        close();
        // Clearing the singleton lets a later instance(...) call create a new store. Until then,
        // instance() throws NoStoreException.
        m_instance = null;
        Log.info(this, 95, "Store shutdown.");
    }



    /**
    * Registers an <code>ObjectStoreListener</code> to be notified of such
    * events as adding objects, receiving bad objects, etc.
    *
    * @param listener    the listener to add
    * @param listenerType    the notification types that the listener is interested in
    */
    public void registerObjectListener(ObjectStoreListener listener, int listenerType) {
        getNotifier().registerListener(listener, listenerType);
    }

    /**
    * Removes an <code>ObjectStoreListener</code> to be notified of such
    * events as adding objects, receiving bad objects, etc.
    *
    * @param listener    the listener to remove
    */
    public void removeObjectListener(ObjectStoreListener listener) {
        getNotifier().removeListener(listener);
    }

    public void addPolicy(String chanRegex, String name, String value){
        m_policyManager.addPolicy(chanRegex, name, value);
    }
    public void removePolicy(String bandRegEx, String name){
        m_policyManager.removePolicy(bandRegEx, name);
    }
    public void removePolicies(String bandRegEx){
        m_policyManager.removePolicies(bandRegEx);
    }
    public String getPolicy(String bandRegEx, String name){
        return m_policyManager.getPolicy(bandRegEx, name);
    }


    private long m_totalPacketsPut = 0;
    private long m_totalPacketsDeleted = 0;

    /**
    * Prints info on how the store has been used since last printed.
    */
    public void showLogSummary(){
        Log.info(this, 0, "Total Packets Written: " + m_totalPacketsPut);
        Log.info(this, 0, "Total Packets Deleted: " + m_totalPacketsDeleted);
    }


    /* Private instance variables */
    private String m_storeDirectory;
    private ThreadedMultiMappedFile m_file;
    private SegmentAllocator m_allocator;
    private BandManager m_manager;
    private final StoreServices m_services = new StoreServices();
    private PolicyManager m_policyManager = new PolicyManager();
    /**
     * Maps a BandId to a long[] where index 0 is the lowest allowed sequence number and index 1 is
     * the lowest allowed time. reject() reads it this way.
     */
    private Hashtable /* of long[] */ m_allowedPackets = new Hashtable();
    private boolean m_closed = false;
    private boolean m_paused = false;
    private ProgressMonitor m_taskMonitor = null;
    private final Object m_handlerLock = new Object(); // used so close() doesn't interrupt get()s
    private MetaManager m_metaManager;

    private StoreNPPacketHandler getStoreNPPacketHandler(NPPacketHandler handler){
        StoreNPPacketHandler storeHandler = new StoreNPPacketHandler(this, handler, getHandlerLock());
	storeHandler.init();
	return storeHandler;
    }

    private ObjectStoreNotifier getNotifier(){
        return m_services.getNotifier();
    }

    public ActivityMonitor getActivityMonitor(){
	return m_services.getActivity();
    }

    /**
    * Returns whether the store is ready to accept puts or gets.
    * A store is not ready whenever a reindex is in progress, it has been closed,
    * or paused for some other operation.
    */
    public boolean isReady(){
        // Unlike verifyReady(), this reports the state without throwing.
        return !isReindexInProgress() && !isClosed() && !isPaused();
    }

    public int getReindexPercentLeft() {
        return getManager().getReindexPercentLeft();
    }

    public Object getHandlerLock() {
        return m_handlerLock;
    }

    /**
    * Returns <code>true</code> if a <code>NPStore</code> with the specified
    * directory and file id already exists.
    */
    public static boolean storeExists(String directory, String fileId){
        return MultiMappedFile.fileExists(directory, fileId, FILE_EXTENSION);
    }


    /***** reindexing code **********/

    public ProgressMonitor getReindexMonitor() {
        return getManager().getReindexMonitor();
    }

    public boolean isReindexInProgress() {
        return getManager().isReindexInProgress();
    }

    public synchronized ProgressMonitor startReindex() throws StoreException {
        return startTask(TASK_REINDEX, new StoreReindexer(this, null));
    }

    /***************** Async tasks ********************/
    private synchronized ProgressMonitor startTask(String name, StoreTask task) {
        ProgressMonitor monitor = new ProgressMonitor(name);
        startTask(monitor, name, task);
        return monitor;
    }

    /**
     * The store is paused before the name check, even when no new task is started. Because a
     * running task leaves the store paused, a second start normally fails in verifyReady(). The
     * name check only stops a start when the pause has been cleared but a monitor with the same
     * name is still set.
     */
    private synchronized void startTask(ProgressMonitor monitor, String name, StoreTask task) {
        verifyReady();
        setPaused(true);
        if (!isTaskInProgress(name)){
            task.setMonitor(monitor);
            setTaskMonitor(monitor);
            task.start();
        }
    }

    void setTaskMonitor(ProgressMonitor monitor) {
        m_taskMonitor = monitor;
    }

    public ProgressMonitor getTaskMonitor() {
        return m_taskMonitor;
    }

    private boolean isTaskInProgress(){
        return m_taskMonitor != null;
    }

    private boolean isTaskInProgress(String task){
        return (m_taskMonitor != null && task.equals(m_taskMonitor.getName()));
    }

    /**
     * Returns -1 when no task with this name is current. For example, a current task at 30% done
     * gives 70.
     */
    private int getTaskPercentLeft(String task){
        if (m_taskMonitor != null && task.equals(m_taskMonitor.getName())){
            return 100-m_taskMonitor.getPercentDone();
        }
        return -1;
    }

    /**
    * Blocks until the current task has finished.
    */
    public void waitForTaskCompletion() {
        // This polls every 2.5 seconds and keeps waiting through interrupts. It returns only after
        // something calls setTaskMonitor(null).
        while (isTaskInProgress()){
            try {
                Thread.sleep(2500);
            } catch(InterruptedException e){
                ;
            }
        }
    }

    /***** substore code **********/
    public synchronized ProgressMonitor startSubstore(String directory, String fileId, TimeRange range, Collection bandIds) {
        return startTask(TASK_SUBSTORE, new SubStorer(this, directory, fileId, range, bandIds));
    }

    public boolean isSubstoreInProgress() {
        return isTaskInProgress(TASK_SUBSTORE);
    }

    public int getSubstorePercentLeft() {
        return getTaskPercentLeft(TASK_SUBSTORE);
    }

    /***** merger code **********/
    public synchronized ProgressMonitor startMerge(String sourceDirectory, String sourceFileId,
                                                   TimeRange range, Collection bandIds) {
        return startTask(TASK_MERGE, new StoreMerger(sourceDirectory, sourceFileId, this, range, bandIds));
    }

    public boolean isMergeInProgress() {
        return isTaskInProgress(TASK_MERGE);
    }

    public int getMergePercentLeft() {
        return getTaskPercentLeft(TASK_MERGE);
    }

    /***** resizing code **********/

    public synchronized ProgressMonitor startResize(long newSize, long volumeSize) {
        return startTask(TASK_RESIZE, new StoreResizer(this, newSize, volumeSize));
    }

    public boolean isResizeInProgress() {
        return isTaskInProgress(TASK_RESIZE);
    }

    public int getResizePercentLeft() {
        return getTaskPercentLeft(TASK_RESIZE);
    }

    /***** download code **********/

    public ProgressMonitor startDownload(ProgressMonitor monitor, VolumeFileOutputStream stream){
        // The internal monitor is linked to the caller's monitor over 0 to 100, and the caller's
        // monitor is what is returned.
        ProgressMonitor newMonitor = new ProgressMonitor(TASK_DOWNLOAD);
        newMonitor.setSubMonitor(monitor, 0, 100);
        startTask(newMonitor, TASK_DOWNLOAD, new StoreDownloader(this, stream));
        return monitor;
    }


    /***** Debugging Info **********/

    /**
     * For debugging purposes.
     */
    public String getStatistics(boolean read) {
	return getFile().getStatistics(read);
    }
}
