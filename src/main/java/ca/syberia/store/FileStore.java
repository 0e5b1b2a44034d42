/*
 * Stores packets band by band in fixed-size segments of a multi-volume file and keeps an index of
 * them in memory. Opening or reindexing scans every band segment through buildIndex, readSegment
 * and parseSegment into SegmentInfo and BandInfo summaries. put appends a length-prefixed record
 * to the band's newest segment; when that segment is full it takes a new one through
 * allocateSegment, which recycles the store's oldest segment if none is free. Reads take a
 * snapshot of a band's segment list under the store's lock, skip segments whose summaries rule
 * them out, and read a segment only while it still belongs to the band. The index, counters and
 * file are shared under the FileStore monitor, and reindexing or streaming runs on one background
 * thread at a time, with the store not ready until it ends.
 */
package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.MapLocation;
import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.MapRegion;
import ca.syberia.io.HeaderSegmentValidator;
import ca.syberia.io.MultiMappedFile;
import ca.syberia.io.Segment;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.io.ThreadedMultiMappedFile;
import ca.syberia.io.VolumeFileOutputStream;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.range.GapRangeImpl;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.ClosedStoreException;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.PausedStoreException;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.listener.StoreListener;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The store kept in files on this machine. Its volume files ("fileId_n.store") together form one
 * store file, divided into segments by a SegmentAllocator; each segment in use holds the packets
 * of one band, one after the other, in the order they were put.
 * <p>
 * The first segment after the allocation table holds the store's own data (when it was created,
 * how often it was reindexed, the retrieval mark). A band segment starts with its ID, the format
 * version, a serial number telling the order in which segments were taken, and the band id; then
 * come the packets, each as its length (int) and its bytes, and a length of 0 after the last one.
 * <p>
 * Which packets the store holds is worked out again from the segments each time the store is
 * opened or reindexed. When the store is full, the oldest segment is given back and its packets
 * are lost.
 */
public class FileStore extends AbstractRetrievalStore implements Store
{
    public static final String FILE_EXTENSION = ".store";
    /**
     * Used as the file id whenever a null one is given, by the static helpers and both
     * constructors alike.
     */
    public static final String DEFAULT_FILE_PREFIX = "NmxVolume";

    /**
     * Whether every flush of the store file also forces it onto the disk.
     */
    public static final boolean DO_AUTO_FILE_SYNC = true;

    /**
     * Binary units: a KB is 1024 bytes and an MB 1048576 bytes, so a GB is 1073741824 bytes.
     */
    private static final long BYTES_PER_KB = 1024;
    private static final long BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB;
    private static final long BYTES_PER_GB = BYTES_PER_KB * BYTES_PER_MB;
    /**
     * Sixty thousand million nanoseconds; getAverageMinutesPerBand divides summed range spans by
     * it to give whole minutes.
     */
    private static final long NS_PER_MIN = 60L * 1000L * 1000L * 1000L;

    /**
     * Used by the creating constructor for any size of 0 or less: 10737418240 bytes of store,
     * volumes of at most 1073741824 bytes, and segments of 1048576 bytes.
     */
    public static final long DEFAULT_STORE_SIZE = 10L * BYTES_PER_GB;
    public static final long DEFAULT_VOLUME_SIZE = 1L * BYTES_PER_GB;
    public static final long DEFAULT_SEGMENT_SIZE = 1L * BYTES_PER_MB;

    /**
     * The first four bytes of a segment tell what it holds; readInfo, buildIndex and parseSegment
     * compare a segment's start against these.
     */
    private static final byte[] INFO_SEGMENT_ID = { 'N', 'P', 'S', 'I' };
    private static final byte[] BAND_SEGMENT_ID = { 'N', 'P', 'B', 'S' };
    /**
     * Written right after the segment ID in both kinds of segment; no method here reads it back.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * Kept in the info segment while no mark is set; getRetrievalMark reports it as -1.
     */
    private static final long NO_RETRIEVAL_MARK = Long.MIN_VALUE;

    // info segment: ID, version, creation time, reindex count, retrieval mark
    private static final int INFO_CREATION_TIME = 8;
    /**
     * Info segment offsets: the 4-byte ID at 0, the int version at 4, the long creation time at 8,
     * the int reindex count at 16 and the long retrieval mark at 20, so the info takes 28 bytes.
     */
    private static final int INFO_REINDEX_COUNT = 16;
    private static final int INFO_RETRIEVAL_MARK = 20;

    // band segment: ID, version, serial, band id (UTF)
    private static final int SEGMENT_SERIAL = 8;
    /**
     * Band segment layout: the ID at 0, the version at 4, the long serial at 8, then at 16 a
     * two-byte length and the band id's UTF-8 bytes; packets start at 18 plus that length, e.g. at
     * 28 for a 10-byte band id.
     */
    private static final int SEGMENT_BAND = 16;
    /**
     * Each record starts with its packet's length as a 4-byte int; a length of 0 or less ends the
     * records of a segment.
     */
    private static final int RECORD_HEADER = 4;

    /**
     * Names given to the background threads; the reindex name also labels its progress monitor.
     */
    private static final String TASK_REINDEX = "Reindex";
    private static final String TASK_STREAM = "Stream Store";

    private final String m_directory;
    private final String m_fileId;
    private final boolean m_readOnly;
    /**
     * Built from the two segment IDs above and handed to every SegmentAllocator this store makes.
     */
    private final HeaderSegmentValidator m_validator =
        new HeaderSegmentValidator(new byte[][] { INFO_SEGMENT_ID, BAND_SEGMENT_ID });

    /**
     * Replaced by each opening in createFile or openFile; close closes the one current at the
     * time.
     */
    private ThreadedMultiMappedFile m_file;
    private SegmentAllocator m_allocator;
    /**
     * Id of the segment that holds the store's own data; buildIndex scans only the ids above it.
     */
    private int m_infoSegmentId;

    /**
     * The index: one BandInfo per band, in the order bands were first added. Read and changed only
     * under the store's lock; buildIndex replaces its whole content at once.
     */
    private final Map<BandId, BandInfo> m_bands = new LinkedHashMap<BandId, BandInfo>();
    /**
     * Serial for the next band segment taken; buildIndex sets it one past the highest serial it
     * finds, so serials keep growing across openings.
     */
    private long m_nextSerial = 0;

    private long m_creationTime;
    private int m_reindexCount;
    private long m_retrievalMark = NO_RETRIEVAL_MARK;

    /**
     * True until an opening succeeds; volatile so isReady and isClosed can read it without the
     * lock.
     */
    private volatile boolean m_closed = true;
    /** Users of the open store besides the first: the registry hands one store to several. */
    private int m_moreUsers;
    /**
     * Once shutdown sets it, open() refuses to open the store again.
     */
    private volatile boolean m_shutdown = false;
    /**
     * While either flag is set, verifyReady turns reads and writes away; each is cleared in the
     * finally block of its background task.
     */
    private volatile boolean m_reindexing = false;
    private volatile boolean m_paused = false;
    /**
     * Monitor of the latest reindex; a forced startReindex during a reindex hands it back.
     */
    private ProgressMonitor m_reindexMonitor;
    /**
     * Thread of the latest background task; isTaskRunning checks it so that only one runs at a
     * time.
     */
    private Thread m_task;

    private final ActivityMonitor m_activityMonitor = new ActivityMonitor();
    /**
     * Copy-on-write lists, so listeners may be added or removed while events are being sent.
     */
    private final List<StoreListener> m_storeListeners = new CopyOnWriteArrayList<StoreListener>();
    private final List<StoreListener> m_objectListeners = new CopyOnWriteArrayList<StoreListener>();

    /**
     * Counters shown by getStatistics; m_packetsPutAtFlush holds m_packetsPut as it was at the
     * last flush, from which flush reports how many came since.
     */
    private long m_packetsPut = 0;
    private long m_packetsPutAtFlush = 0;
    private long m_packetsRead = 0;
    private long m_packetsDeleted = 0;
    private long m_packetsRejected = 0;
    private long m_duplicatesDropped = 0;
    private long m_segmentsRecycled = 0;

    // ========================================================================== file names

    /**
     * True if a store with the file id (the default one if null) has a volume in the directory.
     */
    public static boolean exists(String directory, String fileId)
    {
        // A null file id stands for DEFAULT_FILE_PREFIX, as it does in the constructors.
        return MultiMappedFile.fileExists(directory, fileId == null ? DEFAULT_FILE_PREFIX : fileId, FILE_EXTENSION);
    }

    /**
     * The name of the index'th volume file (counted from 1) of the store with the file id.
     */
    public static String getFileName(String fileId, int index)
    {
        return MultiMappedFile.getFileName(fileId, FILE_EXTENSION, index);
    }

    /**
     * The file id of a volume file name, ex: "NmxVolume_2.store" gives "NmxVolume".
     */
    public static String getFileIdFromFilename(String fileName)
    {
        return MultiMappedFile.getFileId(fileName);
    }

    /**
     * The id of the store with the file id in the directory: its path without the volume number.
     */
    public static String getStoreId(String fileId, String directory)
    {
        // Used as the store's id in log messages, exception texts, thread names and statistics.
        return new File(directory).getAbsolutePath() + File.separatorChar + fileId;
    }

    /**
     * Deletes every volume file of the store.
     */
    public static void deleteStore(String directory, String fileId)
    {
        MultiMappedFile.delete(directory, fileId, FILE_EXTENSION);
    }

    // ========================================================================== creating, opening

    /**
     * Opens the existing store with the file id in the directory.
     *
     * @throws NoStoreException if there is no such store.
     * @throws SegmentAllocationException if its allocation table cannot be read.
     */
    public FileStore(String directory, String fileId, boolean readOnly)
        throws IOException, StoreException, SegmentAllocationException
    {
        m_directory = directory;
        m_fileId = fileId == null ? DEFAULT_FILE_PREFIX : fileId;
        m_readOnly = readOnly;
        if (!exists(directory, m_fileId))
        {
            throw new NoStoreException("No store '" + m_fileId + "' in directory: " + directory);
        }
        // -1 is no valid segment size: an allocation table that cannot be read then makes the
        // opening fail, and no segment size warning is logged.
        openFile(new ProgressMonitor("Opening Store " + m_fileId), -1);
    }

    /**
     * Opens the store with the file id in the directory, or creates it with the given sizes if
     * there is none (the sizes of an existing store are kept).
     *
     * @param monitor follows the opening; it is done at the end.
     * @param storeSize the size the store file takes on the disk, in bytes.
     * @param volumeSize the greatest size of each volume file.
     * @param segmentSize the size of each segment, one of SegmentAllocator.getValidSegmentSizes().
     */
    public FileStore(ProgressMonitor monitor, String directory, String fileId, long storeSize, long volumeSize,
                     long segmentSize, boolean readOnly) throws IOException, SegmentAllocationException
    {
        m_directory = directory;
        m_fileId = fileId == null ? DEFAULT_FILE_PREFIX : fileId;
        m_readOnly = readOnly;
        if (monitor == null)
        {
            monitor = new ProgressMonitor("Opening Store " + m_fileId);
        }
        // An existing store keeps its own sizes: storeSize and volumeSize are not used on this
        // path, and segmentSize only decides whether a broken allocation table may be replaced.
        if (exists(directory, m_fileId))
        {
            openFile(monitor, segmentSize);
        }
        else if (readOnly)
        {
            throw new NoStoreException("No store '" + m_fileId + "' in directory: " + directory);
        }
        else
        {
            // Sizes of 0 or less fall back to the defaults.
            createFile(monitor, storeSize <= 0 ? DEFAULT_STORE_SIZE : storeSize,
                       volumeSize <= 0 ? DEFAULT_VOLUME_SIZE : volumeSize,
                       segmentSize <= 0 ? DEFAULT_SEGMENT_SIZE : segmentSize);
        }
    }

    private void createFile(ProgressMonitor monitor, long storeSize, long volumeSize, long segmentSize)
        throws IOException, SegmentAllocationException
    {
        // The directory, space and segment size checks all come before the volume files are made
        // at the ThreadedMultiMappedFile call.
        File directory = new File(m_directory);
        if (!directory.isDirectory())
        {
            throw new NoStoreException("Directory: '" + m_directory + "' does not exist.", "No Store Directory");
        }
        // The usable space must cover the whole store size, e.g. 10737418240 bytes for the default
        // one.
        long free = directory.getUsableSpace();
        if (free < storeSize)
        {
            throw new NoStoreException("Not enough free disk space.  Have " + NPStore.getByteNameString(free)
                                       + ", but Store configured for " + NPStore.getByteNameString(storeSize), "Small Media");
        }
        if (!isValidSegmentSize(segmentSize))
        {
            throw new SegmentAllocationException("Invalid segment size: " + segmentSize);
        }
        Log.info(this, 4, "Creating Store in: " + m_directory + " id:" + m_fileId);
        m_file = new ThreadedMultiMappedFile(m_directory, m_fileId, FILE_EXTENSION, storeSize, volumeSize);
        try
        {
            // A new allocation table; its first segment becomes the info segment.
            m_allocator = new SegmentAllocator(m_file, (int) segmentSize, m_validator);
            Segment info = m_allocator.getFirstSegment();
            if (info == null)
            {
                throw new SegmentAllocationException("Store of " + storeSize + " bytes has no room for its data");
            }
            m_infoSegmentId = info.getSegmentId();
            m_creationTime = System.currentTimeMillis();
            m_reindexCount = 0;
            m_retrievalMark = NO_RETRIEVAL_MARK;
            // Info, allocation table and file are written out before the store counts as open, so
            // the store on disk already has its info segment.
            writeInfo();
            m_allocator.flush();
            m_file.flush();
        }
        catch (IOException e)
        {
            // On failure the volumes are closed before the exception goes on, and m_closed stays
            // true.
            m_file.close();
            throw e;
        }
        catch (SegmentAllocationException e)
        {
            m_file.close();
            throw e;
        }
        m_closed = false;
        monitor.setDone(this);
    }

    private void openFile(ProgressMonitor monitor, long segmentSize) throws IOException, SegmentAllocationException
    {
        String[] names = MultiMappedFile.getExistingFileNames(m_directory, m_fileId, FILE_EXTENSION);
        if (names.length == 0)
        {
            throw new NoStoreException("No store '" + m_fileId + "' in directory: " + m_directory);
        }
        m_file = new ThreadedMultiMappedFile(m_directory, names, m_readOnly);
        try
        {
            try
            {
                // Loads the existing allocation table; this is where an existing store's segment
                // size comes from.
                m_allocator = new SegmentAllocator(m_file, m_validator);
            }
            catch (IOException e)
            {
                // A broken table is replaced by a new one only for a writable store and a valid
                // segment size; otherwise the opening fails.
                if (m_readOnly || !isValidSegmentSize(segmentSize))
                {
                    throw new SegmentAllocationException("Could not load the allocation table of Store "
                                                         + getStoreId() + ": " + e.getMessage());
                }
                Log.error(this, 212, "Could not load Segment Allocator.  Creating new one...", e);
                m_allocator = new SegmentAllocator(m_file, (int) segmentSize, m_validator);
            }
            // A requested size that differs from the stored one is only logged; the stored size is
            // used.
            if (segmentSize > 0 && segmentSize != m_allocator.getSegmentSize())
            {
                Log.warning(this, 3, "Specified segment size (" + segmentSize + " bytes) ignored.  Already set to: "
                            + m_allocator.getSegmentSize() + " bytes");
            }
            // readInfo must run first: it sets m_infoSegmentId, from which buildIndex starts its
            // scan.
            readInfo();
            buildIndex(monitor);
            m_closed = false;
        }
        catch (IOException e)
        {
            // Every failure, runtime ones too, closes the volumes before it goes on.
            m_file.close();
            throw e;
        }
        catch (SegmentAllocationException e)
        {
            m_file.close();
            throw e;
        }
        catch (RuntimeException e)
        {
            m_file.close();
            throw e;
        }
        Log.info(this, 3, "Existing Store opened in: " + m_directory + " id:" + m_fileId);
        monitor.setDone(this);
    }

    private static boolean isValidSegmentSize(long segmentSize)
    {
        int[] sizes = SegmentAllocator.getValidSegmentSizes();
        for (int i = 0; i < sizes.length; i++)
        {
            if (sizes[i] == segmentSize)
            {
                return true;
            }
        }
        return false;
    }

    // ========================================================================== store info

    private long getSegmentAddress(int segmentId)
    {
        return (long) segmentId * m_allocator.getSegmentSize();
    }

    /**
     * Reads the store's own data from its first segment; one that holds none gets it afresh.
     */
    private void readInfo() throws IOException
    {
        // A read-only store looks the segment up by id; a writable one asks the allocator for its
        // first segment.
        Segment info = m_readOnly ? m_allocator.getSegment(firstDataSegmentId()) : m_allocator.getFirstSegment();
        if (info == null)
        {
            throw new NoStoreException("Store " + getStoreId() + " has no segments");
        }
        m_infoSegmentId = info.getSegmentId();
        long address = getSegmentAddress(m_infoSegmentId);
        byte[] id = new byte[INFO_SEGMENT_ID.length];
        m_file.readFully(address, id);
        if (Arrays.equals(id, INFO_SEGMENT_ID))
        {
            m_creationTime = m_file.readLong(address + INFO_CREATION_TIME);
            m_reindexCount = m_file.readInt(address + INFO_REINDEX_COUNT);
            m_retrievalMark = m_file.readLong(address + INFO_RETRIEVAL_MARK);
        }
        else
        {
            Log.warning(this, 5, "Store " + getStoreId() + " holds no store information; starting it afresh");
            m_creationTime = System.currentTimeMillis();
            m_reindexCount = 0;
            m_retrievalMark = NO_RETRIEVAL_MARK;
            // A read-only store keeps the fresh values in memory only.
            if (!m_readOnly)
            {
                writeInfo();
            }
        }
    }

    /**
     * The first segment after the allocation table.
     */
    private int firstDataSegmentId()
    {
        // With the allocation table counted from id 0, the number of overhead segments is the id
        // of the first segment after them; the segment count passed is the maximum size over the
        // segment size, at least 1.
        return SegmentAllocator.getNumOverheadSegments(m_allocator.getSegmentSize(),
            (int) Math.max(1, m_allocator.getMaximumSize() / m_allocator.getSegmentSize()));
    }

    private void writeInfo() throws IOException
    {
        // Writes the 28-byte info layout at the info segment's address; flushing is left to the
        // callers, such as writeAll and setRetrievalMark.
        long address = getSegmentAddress(m_infoSegmentId);
        m_file.write(address, INFO_SEGMENT_ID);
        m_file.writeInt(address + INFO_SEGMENT_ID.length, FORMAT_VERSION);
        m_file.writeLong(address + INFO_CREATION_TIME, m_creationTime);
        m_file.writeInt(address + INFO_REINDEX_COUNT, m_reindexCount);
        m_file.writeLong(address + INFO_RETRIEVAL_MARK, m_retrievalMark);
    }

    // ========================================================================== the index

    /**
     * What the store knows of one band segment without reading it.
     */
    private static final class SegmentInfo
    {
        final int m_id;
        final long m_serial;
        final BandId m_band;
        /**
         * Offset in the segment where the next record goes; it starts at the data offset and grows
         * by 4 plus the packet length per packet, so it is also the number of bytes in use.
         */
        int m_writeOffset;
        int m_numPackets = 0;
        /**
         * Sentinels that the first add replaces; mayHold checks m_numPackets first, so they are
         * never compared while the segment is empty.
         */
        long m_startTime = Long.MAX_VALUE;
        long m_endTime = Long.MIN_VALUE;
        int m_firstSeqNo = Integer.MAX_VALUE;
        int m_lastSeqNo = Integer.MIN_VALUE;
        final PacketRangeList<PacketRange> m_ranges = new PacketRangeList<PacketRange>();
        /**
         * Bounding rectangle of the packets that have a real location; null while none has one.
         */
        MapRectangle m_region;

        SegmentInfo(int id, long serial, BandId band, int dataOffset)
        {
            m_id = id;
            m_serial = serial;
            m_band = band;
            m_writeOffset = dataOffset;
        }

        void add(NPPacket packet, int recordLength)
        {
            m_numPackets++;
            m_writeOffset += recordLength;
            m_startTime = Math.min(m_startTime, packet.getTime());
            // A packet whose end time lies before its time still counts up to its time.
            m_endTime = Math.max(m_endTime, Math.max(packet.getEndTime(), packet.getTime()));
            m_firstSeqNo = Math.min(m_firstSeqNo, packet.getSeqNo());
            m_lastSeqNo = Math.max(m_lastSeqNo, packet.getSeqNo());
            m_ranges.add(packet.getPacketRange().copy());
            MapLocation location = packet.getLocation();
            if (location != null && !location.isNullLocation())
            {
                // The region grows to the union of its rectangle and the packet's location.
                m_region = m_region == null ? new MapRectangle(location)
                    : new MapRectangle(m_region.union(new MapRectangle(location)));
            }
        }

        /**
         * True if the segment may hold packets of the ranges (either may be null for no limit).
         */
        boolean mayHold(SequenceRange sequences, TimeRange time)
        {
            if (m_numPackets == 0)
            {
                return false;
            }
            // Skipped when all its numbers lie outside the range, e.g. numbers 100 to 200 against
            // a range of 250 to 300.
            if (sequences != null && (m_lastSeqNo < sequences.getStart() || m_firstSeqNo > sequences.getEnd()))
            {
                return false;
            }
            // The segment spans [start, end] and the range [start, exclusive end): a segment from
            // 10 to 20 fits a range from 20 to 30 but not one starting at 21.
            return time == null || (m_startTime < getEndExclusive(time) && m_endTime >= time.getStart());
        }
    }

    /**
     * What the store knows of one band: its segments, oldest first, and its ranges.
     */
    private static final class BandInfo
    {
        final BandId m_band;
        final List<SegmentInfo> m_segments = new ArrayList<SegmentInfo>();
        /**
         * Union of the ranges of its segments; put adds each new packet's range, and rebuildRanges
         * replaces it when a segment goes.
         */
        PacketRangeList<PacketRange> m_ranges = new PacketRangeList<PacketRange>();
        /**
         * Set by buildIndex and put; recycling a segment leaves it as it is.
         */
        NPPacket m_mostRecentPacket;

        BandInfo(BandId band)
        {
            m_band = band;
        }

        /**
         * Segments are kept in serial order, so the last one is the newest, the one put writes to.
         */
        SegmentInfo getCurrentSegment()
        {
            return m_segments.isEmpty() ? null : m_segments.get(m_segments.size() - 1);
        }

        /**
         * Inserting from the end keeps serial order: put's new segment goes last at once, while
         * buildIndex, which meets segments in id order, may insert earlier, e.g. 5 added to 3 and
         * 7 gives 3, 5, 7.
         */
        void addSegment(SegmentInfo segment)
        {
            int i = m_segments.size();
            while (i > 0 && m_segments.get(i - 1).m_serial > segment.m_serial)
            {
                i--;
            }
            m_segments.add(i, segment);
        }

        /**
         * Works the band's ranges out again from its segments.
         */
        void rebuildRanges()
        {
            // Ranges are added segment by segment, oldest first, into a new list that is only put
            // in place at the end.
            PacketRangeList<PacketRange> ranges = new PacketRangeList<PacketRange>();
            for (Iterator<SegmentInfo> it = m_segments.iterator(); it.hasNext();)
            {
                for (Iterator<PacketRange> r = it.next().m_ranges.iterator(); r.hasNext();)
                {
                    ranges.add(r.next().copy());
                }
            }
            m_ranges = ranges;
        }
    }

    /**
     * Turns an inclusive end into an exclusive one, e.g. 100 gives 101; Long.MAX_VALUE is left as
     * it is, as adding 1 would wrap to Long.MIN_VALUE.
     */
    private static long getEndExclusive(TimeRange time)
    {
        return time.isEndInclusive() && time.getEnd() != Long.MAX_VALUE ? time.getEnd() + 1 : time.getEnd();
    }

    /**
     * Reads every band segment of the file to learn which packets the store holds.
     */
    private void buildIndex(ProgressMonitor monitor) throws IOException
    {
        // The scan works on locals and takes the store's lock only to put them in place at the
        // end, so the index is never seen half built.
        Map<BandId, BandInfo> bands = new LinkedHashMap<BandId, BandInfo>();
        long nextSerial = 0;
        Set<Integer> free = new HashSet<Integer>();
        int[] freeIds = m_allocator.getFreeSegments();
        for (int i = 0; i < freeIds.length; i++)
        {
            free.add(Integer.valueOf(freeIds[i]));
        }
        int numSegments = m_allocator.getNumSegments();
        // Ids up to the info segment hold the allocation table and the store's info; the others
        // are scanned in id order, e.g. id 500 of 1000 reports 50 percent.
        for (int id = m_infoSegmentId + 1; id < numSegments; id++)
        {
            if (monitor != null && numSegments > 0)
            {
                monitor.setPercentDone(this, (int) (100L * id / numSegments));
            }
            // Free segments are skipped by id, whatever bytes they hold.
            if (free.contains(Integer.valueOf(id)))
            {
                continue;
            }
            byte[] header = m_allocator.readSegmentHeader(id);
            // A segment without the band ID at its start is left out of the index.
            if (header == null || !startsWith(header, BAND_SEGMENT_ID))
            {
                continue;
            }
            // Without a packet list only the segment's summary is kept.
            SegmentInfo segment = readSegment(id, null);
            if (segment == null)
            {
                continue;
            }
            BandInfo band = bands.get(segment.m_band);
            if (band == null)
            {
                band = new BandInfo(segment.m_band);
                bands.put(segment.m_band, band);
            }
            band.addSegment(segment);
            // Ends one past the highest serial found, e.g. 42 when serials go up to 41.
            nextSerial = Math.max(nextSerial, segment.m_serial + 1);
            m_activityMonitor.activity();
        }
        for (Iterator<BandInfo> it = bands.values().iterator(); it.hasNext();)
        {
            BandInfo band = it.next();
            band.rebuildRanges();
            // Done once every segment is in place, since a band's newest packet may be in any of
            // its segments; readMostRecentPacket reads them again.
            band.m_mostRecentPacket = readMostRecentPacket(band);
        }
        // Replaces the index and the next serial together, so other methods see either the old
        // index or the new one.
        synchronized (this)
        {
            m_bands.clear();
            m_bands.putAll(bands);
            m_nextSerial = nextSerial;
        }
    }

    private static boolean startsWith(byte[] bytes, byte[] id)
    {
        if (bytes.length < id.length)
        {
            return false;
        }
        for (int i = 0; i < id.length; i++)
        {
            if (bytes[i] != id[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a band segment, handing its packets to the list if one is given.
     *
     * @return what the segment holds, or null if it is no band segment.
     */
    private SegmentInfo readSegment(int id, List<NPPacket> packets) throws IOException
    {
        // Reads the whole segment, since its used length is not known yet; parseSegment stops at
        // the first length of 0 or at an impossible one.
        byte[] bytes = readSegmentBytes(id, m_allocator.getSegmentSize());
        return parseSegment(id, bytes, packets);
    }

    private byte[] readSegmentBytes(int id, int length) throws IOException
    {
        byte[] bytes = new byte[length];
        m_file.readFully(getSegmentAddress(id), bytes, 0, length);
        return bytes;
    }

    /**
     * The segment's bytes, or null if its band is gone or no longer holds it.
     */
    private synchronized byte[] readSegmentIfStillInBand(BandId bandId, SegmentInfo segment) throws IOException
    {
        verifyReady();
        BandInfo band = m_bands.get(bandId);
        if (band == null || !band.m_segments.contains(segment))
        {
            return null;
        }
        // Reads only the used part; the check and the read both hold the lock, so a segment
        // recycled, and perhaps reused by another band, since the caller's snapshot is never read
        // as this band's.
        return readSegmentBytes(segment.m_id, segment.m_writeOffset);
    }

    private SegmentInfo parseSegment(int id, byte[] bytes, List<NPPacket> packets)
    {
        if (!startsWith(bytes, BAND_SEGMENT_ID))
        {
            return null;
        }
        ByteArray array = new ByteArray(bytes);
        long serial = array.getLong(SEGMENT_SERIAL);
        // Two bytes, high byte first, read as an unsigned length of 0 to 65535.
        int bandLength = ((bytes[SEGMENT_BAND] & 0xff) << 8) | (bytes[SEGMENT_BAND + 1] & 0xff);
        int dataOffset = SEGMENT_BAND + 2 + bandLength;
        // A band name that would run past the bytes means there is no band segment here.
        if (dataOffset > bytes.length)
        {
            return null;
        }
        BandId band;
        try
        {
            band = new BandId(new String(bytes, SEGMENT_BAND + 2, bandLength, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException("UTF-8 is not supported", e);
        }
        catch (RuntimeException e)
        {
            // A band id that cannot be built from the name drops this segment instead of failing
            // the whole scan.
            Log.warning(this, 30, "Segment #" + id + " of Store " + getStoreId() + " names no valid band", e);
            return null;
        }
        SegmentInfo segment = new SegmentInfo(id, serial, band, dataOffset);
        int offset = dataOffset;
        // Records are read until the bytes run out, a length of 0 or less is met, a record would
        // run past the end, or a packet cannot be made; all records before that point are kept.
        while (offset + RECORD_HEADER <= bytes.length)
        {
            int length = array.getInt(offset);
            if (length <= 0 || offset + RECORD_HEADER + length > bytes.length)
            {
                break;
            }
            NPPacket packet;
            try
            {
                packet = createPacket(bytes, offset + RECORD_HEADER, length);
            }
            catch (RuntimeException e)
            {
                Log.warning(this, 31, "Invalid packet in segment #" + id + " of Store " + getStoreId()
                            + " at " + offset + "; the rest of the segment is ignored", e);
                break;
            }
            // For scanned segments this leaves the write offset just after the last good record,
            // which is where put goes on writing.
            segment.add(packet, RECORD_HEADER + length);
            if (packets != null)
            {
                packets.add(packet);
            }
            offset += RECORD_HEADER + length;
        }
        return segment;
    }

    private static NPPacket createPacket(byte[] bytes, int offset, int length)
    {
        // The packet gets an array of exactly its own length, taken out of the segment's buffer.
        byte[] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        return NpPacketFactory.instance().create(new ByteArray(copy), 0);
    }

    /**
     * The band's packet with the latest time, looked for in its newest segments.
     */
    private NPPacket readMostRecentPacket(BandInfo band) throws IOException
    {
        NPPacket newest = null;
        // Newest segment first; one whose end time is before the newest packet found so far cannot
        // hold a later packet, so it is not read.
        for (int i = band.m_segments.size() - 1; i >= 0; i--)
        {
            SegmentInfo segment = band.m_segments.get(i);
            if (newest != null && segment.m_endTime < newest.getTime())
            {
                continue;
            }
            List<NPPacket> packets = new ArrayList<NPPacket>();
            readSegment(segment.m_id, packets);
            for (Iterator<NPPacket> it = packets.iterator(); it.hasNext();)
            {
                NPPacket packet = it.next();
                // On equal times the packet met last wins, which within a segment is the later
                // one.
                if (newest == null || packet.getTime() >= newest.getTime())
                {
                    newest = packet;
                }
            }
        }
        return newest;
    }

    // ========================================================================== state

    private void verifyOpen()
    {
        if (m_closed)
        {
            throw new ClosedStoreException();
        }
    }

    /**
     * Throws the reason why the store cannot be used now, if there is one.
     */
    private void verifyReady()
    {
        // Closed is checked first, so a closed store reports closed even while a reindex flag is
        // set.
        verifyOpen();
        if (m_reindexing)
        {
            throw new ReindexingStoreException();
        }
        if (m_paused)
        {
            throw new PausedStoreException();
        }
    }

    private void verifyWritable()
    {
        verifyReady();
        if (m_readOnly)
        {
            throw new StoreException("Store " + getStoreId() + " is read-only");
        }
    }

    public boolean isReady()
    {
        return !m_closed && !m_reindexing && !m_paused;
    }

    public boolean isClosed()
    {
        return m_closed;
    }

    public boolean isLocal()
    {
        return true;
    }

    public boolean isReadOnly()
    {
        return m_readOnly;
    }

    public boolean isReindexable()
    {
        return !m_readOnly;
    }

    public String getStoreId()
    {
        return getStoreId(m_fileId, m_directory);
    }

    public String getStoreDirectory()
    {
        return m_directory;
    }

    public String getFilePrefix()
    {
        return m_fileId;
    }

    public ActivityMonitor getActivityMonitor()
    {
        return m_activityMonitor;
    }

    public long getCreationTime()
    {
        return m_creationTime;
    }

    public int getReindexCount()
    {
        return m_reindexCount;
    }

    // ========================================================================== opening, closing

    /**
     * Opens the store again after it was closed, reading its files anew.
     */
    public synchronized void open()
    {
        // Opening an open store only counts one more user, whom a later close must match; the
        // files are read again only when the store was closed.
        if (!m_closed)
        {
            m_moreUsers++;
            return;
        }
        // A shut-down store stays closed for good.
        if (m_shutdown)
        {
            throw new ClosedStoreException("Store " + getStoreId() + " was shut down");
        }
        try
        {
            // -1: a broken allocation table makes this opening fail instead of being replaced.
            openFile(new ProgressMonitor("Opening Store " + m_fileId), -1);
            Log.info(this, 99, "Store opened.");
        }
        catch (IOException e)
        {
            throw new StoreException("Could not open Store " + getStoreId(), e);
        }
        catch (SegmentAllocationException e)
        {
            throw new StoreException("Could not open Store " + getStoreId(), e);
        }
    }

    /**
     * Writes everything out and closes the files. The store can be opened again.
     */
    public void close()
    {
        ThreadedMultiMappedFile file;
        synchronized (this)
        {
            if (m_closed)
            {
                return;
            }
            // the last user's close closes the files
            if (m_moreUsers > 0)
            {
                m_moreUsers--;
                return;
            }
            Log.info(this, 98, "Closing the Store...");
            try
            {
                // A read-only store writes nothing; a writable one writes out info, table and file
                // and closes the allocator before it is marked closed.
                if (!m_readOnly)
                {
                    writeAll();
                    m_allocator.close();
                }
            }
            catch (IOException e)
            {
                // A failing write is only logged: the store is still marked closed and its file
                // closed below.
                Log.error(this, 97, "Exception caught while closing the store: ", e);
            }
            m_closed = true;
            // The index is dropped; the next opening builds it again from the files.
            m_bands.clear();
            file = m_file;
        }
        try
        {
            // the file of this opening: an open() after the lock was let go has its own
            file.close();
        }
        catch (IOException e)
        {
            Log.error(this, 96, "Could not close the store file: ", e);
        }
        // The counters stay as they are across a close and later opening.
        Log.info(this, 0, "Total Packets Written: " + m_packetsPut);
        Log.info(this, 0, "Total Packets Deleted: " + m_packetsDeleted);
        Log.info(this, 99, "Store closed.");
    }

    public void shutdown()
    {
        // Set first so any open() from now on is refused; any background task is then awaited, and
        // the user count dropped so the close below closes the files however many users opened the
        // store.
        m_shutdown = true;
        waitForTaskCompletion();
        synchronized (this)
        {
            m_moreUsers = 0;
        }
        close();
        Log.info(this, 95, "Store shutdown.");
    }

    /**
     * Deletes the store's files; the store must be closed.
     */
    public synchronized void delete() throws IOException, StoreException
    {
        if (!m_closed)
        {
            throw new StoreException("Trying to delete an open store.");
        }
        deleteStore(m_directory, m_fileId);
    }

    public int flush() throws IOException, StoreException
    {
        synchronized (this)
        {
            // A closed or read-only store has nothing to write, so 0 is reported.
            if (m_closed || m_readOnly)
            {
                return 0;
            }
            writeAll();
            // Packets put since the last flush, e.g. 120 put in all with 100 at the last flush
            // gives 20.
            int flushed = (int) (m_packetsPut - m_packetsPutAtFlush);
            m_packetsPutAtFlush = m_packetsPut;
            return flushed;
        }
    }

    public void flush(ProgressMonitor monitor) throws IOException, StoreException
    {
        try
        {
            flush();
        }
        finally
        {
            if (monitor != null)
            {
                // The monitor is marked done even when the flush throws.
                monitor.setDone(this);
            }
        }
    }

    private void writeAll() throws IOException
    {
        // Info first, then the allocation table, then the file's buffers, then with
        // DO_AUTO_FILE_SYNC a sync to the disk.
        writeInfo();
        m_allocator.flush();
        m_file.flush();
        if (DO_AUTO_FILE_SYNC)
        {
            m_file.sync();
        }
    }

    // ========================================================================== putting packets

    /**
     * Adds the packet to its band. A retransmitted packet the band already holds is dropped and
     * the listeners are told.
     *
     * @return false if the packet was dropped as a duplicate.
     */
    public boolean put(NPPacket packet) throws IOException, StoreException
    {
        if (packet == null)
        {
            m_packetsRejected++;
            throw new StoreException("Object is null.");
        }
        // Serialized before the lock is taken; the 16 spare bytes only size the buffer.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(packet.getSize() + 16);
        packet.write(new DataOutputStream(buffer));
        byte[] bytes = buffer.toByteArray();
        BandId bandId = packet.getBandId();
        List<Runnable> notifications = new ArrayList<Runnable>(2);
        synchronized (this)
        {
            verifyWritable();
            int segmentSize = m_allocator.getSegmentSize();
            // A record must fit in an empty segment of this band: with 1048576-byte segments and a
            // 10-byte band id, packets of up to 1048576 - 18 - 10 - 4 = 1048544 bytes fit.
            if (bytes.length + RECORD_HEADER > segmentSize - SEGMENT_BAND - 2 - bandBytes(bandId).length)
            {
                m_packetsRejected++;
                throw new StoreException("Packet of " + bytes.length + " bytes does not fit a segment of " + segmentSize);
            }
            BandInfo band = m_bands.get(bandId);
            // Only a packet marked retransmitted is checked against the band's ranges by its time
            // and sequence number; other packets are not checked for duplicates.
            if (band != null && packet.isRetx() && band.m_ranges.contains(packet.getTime(), packet.getSeqNo()))
            {
                m_duplicatesDropped++;
                // These listeners run while the store's lock is held.
                notifyDuplicate(bandId);
                return false;
            }
            if (band == null)
            {
                band = new BandInfo(bandId);
                // The first band of a data source is announced, but only after the packet is
                // written and the lock let go.
                if (!hasDataSource(bandId.getDataSource()))
                {
                    notifications.add(newDataSourceNotification(bandId.getDataSource()));
                }
                m_bands.put(bandId, band);
            }
            SegmentInfo segment = band.getCurrentSegment();
            // A new segment is taken when the band has none or the record would run past the end
            // of the current one.
            if (segment == null || segment.m_writeOffset + RECORD_HEADER + bytes.length > segmentSize)
            {
                try
                {
                    segment = allocateSegment(band);
                }
                finally
                {
                    // If a new band got no segment, it is removed again and its data source not
                    // announced, so no band without segments stays in the index.
                    if (band.m_segments.isEmpty())
                    {
                        m_bands.remove(bandId);
                        notifications.clear();
                    }
                }
            }
            long address = getSegmentAddress(segment.m_id) + segment.m_writeOffset;
            m_file.writeInt(address, bytes.length);
            m_file.write(address + RECORD_HEADER, bytes);
            // A length of 0 follows the record when 4 more bytes fit, and the next record is
            // written over it; otherwise the record ends the segment and parsing stops at the
            // segment's end.
            if (segment.m_writeOffset + 2 * RECORD_HEADER + bytes.length <= segmentSize)
            {
                m_file.writeInt(address + RECORD_HEADER + bytes.length, 0);
            }
            PacketRange range = packet.getPacketRange();
            PacketRange last = band.m_ranges.getLastRange();
            // A gap is reported when the new range starts at or after the last one's end and does
            // not adjoin it: a last range ending at 1000 with number 10 and a new one from 2000
            // with number 15 gives a gap from 1000 to 2000 with numbers 11 to 14.
            if (last != null && range.getStartTime() >= last.getEndTime() && !range.isAdjoiningAfter(last))
            {
                notifyGap(bandId, new GapRangeImpl(last.getEndTime(), range.getStartTime(),
                                                   last.getLastSeqNo() + 1, range.getFirstSeqNo() - 1));
            }
            segment.add(packet, RECORD_HEADER + bytes.length);
            band.m_ranges.add(range.copy());
            // On equal times the packet put later becomes the most recent one.
            if (band.m_mostRecentPacket == null || packet.getTime() >= band.m_mostRecentPacket.getTime())
            {
                band.m_mostRecentPacket = packet;
            }
            m_packetsPut++;
        }
        // The activity and the new-data-source notice come after the lock is let go.
        m_activityMonitor.activity();
        for (Iterator<Runnable> it = notifications.iterator(); it.hasNext();)
        {
            it.next().run();
        }
        return true;
    }

    /**
     * The band id as UTF-8 bytes, the form written into a band segment header and counted by put's
     * size check.
     */
    private static byte[] bandBytes(BandId band)
    {
        try
        {
            return band.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException("UTF-8 is not supported", e);
        }
    }

    /**
     * A linear scan of the bands; a null data source matches only a null one.
     */
    private boolean hasDataSource(InstrumentId dataSource)
    {
        for (Iterator<BandId> it = m_bands.keySet().iterator(); it.hasNext();)
        {
            InstrumentId source = it.next().getDataSource();
            if (source == null ? dataSource == null : source.equals(dataSource))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a new segment for the band, giving back the store's oldest segments while none is free.
     */
    private SegmentInfo allocateSegment(BandInfo band) throws IOException
    {
        Segment segment = m_allocator.allocate();
        // Each pass gives back the store's oldest segment and tries again; when none is left to
        // give back, the band gets no segment.
        while (segment == null)
        {
            if (!recycleOldestSegment(band))
            {
                throw new StoreException("Store " + getStoreId() + " has no segment to hold " + band.m_band);
            }
            segment = m_allocator.allocate();
        }
        byte[] bandName = bandBytes(band.m_band);
        long address = getSegmentAddress(segment.getSegmentId());
        // Serials are handed out in allocation order, the order BandInfo keeps segments in and
        // recycling picks the oldest by.
        long serial = m_nextSerial++;
        m_file.write(address, BAND_SEGMENT_ID);
        m_file.writeInt(address + BAND_SEGMENT_ID.length, FORMAT_VERSION);
        m_file.writeLong(address + SEGMENT_SERIAL, serial);
        m_file.writeShort(address + SEGMENT_BAND, bandName.length);
        m_file.write(address + SEGMENT_BAND + 2, bandName);
        int dataOffset = SEGMENT_BAND + 2 + bandName.length;
        // A segment starts with a 0 length, so scanning it before any packet is put finds no
        // packets.
        m_file.writeInt(address + dataOffset, 0);
        SegmentInfo info = new SegmentInfo(segment.getSegmentId(), serial, band.m_band, dataOffset);
        band.addSegment(info);
        return info;
    }

    /**
     * Gives back the oldest band segment of the store, unless it is the one the band writes to.
     *
     * @return false if there was none to give back.
     */
    private boolean recycleOldestSegment(BandInfo writing) throws IOException
    {
        BandInfo oldestBand = null;
        SegmentInfo oldest = null;
        for (Iterator<BandInfo> it = m_bands.values().iterator(); it.hasNext();)
        {
            BandInfo band = it.next();
            if (band.m_segments.isEmpty())
            {
                continue;
            }
            // Each band's list is in serial order, so its first segment is its oldest, and the
            // lowest serial among these is the store's oldest band segment.
            SegmentInfo first = band.m_segments.get(0);
            // The writing band's only segment is passed over, so the band keeps the segment it
            // last wrote to.
            if (band == writing && band.m_segments.size() == 1)
            {
                continue;
            }
            if (oldest == null || first.m_serial < oldest.m_serial)
            {
                oldest = first;
                oldestBand = band;
            }
        }
        if (oldest == null)
        {
            return false;
        }
        // The segment goes back to the allocator and its packets are lost; the band's ranges are
        // rebuilt from the segments left.
        m_allocator.deallocate(m_allocator.getSegment(oldest.m_id));
        oldestBand.m_segments.remove(oldest);
        oldestBand.rebuildRanges();
        m_packetsDeleted += oldest.m_numPackets;
        m_segmentsRecycled++;
        notifyPacketsDeleted(oldestBand.m_band);
        // A band left with no segment is removed unless it is the writing band, which put removes
        // if it gets none; its data source is announced gone once no band of that source is left.
        if (oldestBand.m_segments.isEmpty() && oldestBand != writing)
        {
            m_bands.remove(oldestBand.m_band);
            if (!hasDataSource(oldestBand.m_band.getDataSource()))
            {
                notifyDataSourceDeleted(oldestBand.m_band.getDataSource());
            }
        }
        return true;
    }

    // ========================================================================== listeners

    public void registerStoreListener(StoreListener listener)
    {
        m_storeListeners.add(listener);
    }

    public void removeStoreListener(StoreListener listener)
    {
        m_storeListeners.remove(listener);
    }

    public void registerObjectListener(StoreListener listener)
    {
        m_objectListeners.add(listener);
    }

    public void removeObjectListener(StoreListener listener)
    {
        m_objectListeners.remove(listener);
    }

    /**
     * The store listeners hear of every event, the object listeners of those about packets.
     */
    private List<StoreListener> getAllListeners()
    {
        // Store listeners come first, then object listeners not already among them, so a listener
        // registered both ways hears each event once.
        List<StoreListener> all = new ArrayList<StoreListener>(m_storeListeners);
        for (Iterator<StoreListener> it = m_objectListeners.iterator(); it.hasNext();)
        {
            StoreListener listener = it.next();
            if (!all.contains(listener))
            {
                all.add(listener);
            }
        }
        return all;
    }

    private void notifyGap(BandId band, GapRangeImpl gap)
    {
        for (Iterator<StoreListener> it = getAllListeners().iterator(); it.hasNext();)
        {
            it.next().gapCreated(band, gap);
        }
    }

    private void notifyPacketsDeleted(BandId band)
    {
        for (Iterator<StoreListener> it = getAllListeners().iterator(); it.hasNext();)
        {
            it.next().packetsDeletedFromBand(band);
        }
    }

    private void notifyDuplicate(BandId band)
    {
        for (Iterator<StoreListener> it = getAllListeners().iterator(); it.hasNext();)
        {
            it.next().duplicateRetxPacketReceived(band);
        }
    }

    private Runnable newDataSourceNotification(final InstrumentId dataSource)
    {
        // Built as a task so put can run it after letting the store's lock go; only store
        // listeners hear of data sources.
        return new Runnable()
        {
            public void run()
            {
                for (Iterator<StoreListener> it = m_storeListeners.iterator(); it.hasNext();)
                {
                    it.next().newDataSource(dataSource);
                }
            }
        };
    }

    private void notifyDataSourceDeleted(InstrumentId dataSource)
    {
        // Called from recycleOldestSegment, so these listeners run while the store's lock is held.
        for (Iterator<StoreListener> it = m_storeListeners.iterator(); it.hasNext();)
        {
            it.next().dataSourceDeleted(dataSource);
        }
    }

    // ========================================================================== bands and ranges

    public synchronized Set<BandId> getBandIds() throws StoreException
    {
        verifyReady();
        // A new set in the order bands were first added, so callers may iterate it while the store
        // changes.
        return new LinkedHashSet<BandId>(m_bands.keySet());
    }

    public synchronized boolean hasBand(BandId band)
    {
        // A closed store reports false instead of throwing.
        return !m_closed && m_bands.containsKey(band);
    }

    protected synchronized PacketRangeList<PacketRange> getAvailableRanges(BandId bandId) throws StoreException
    {
        verifyReady();
        BandInfo band = m_bands.get(bandId);
        if (band == null)
        {
            // An unknown band gives an empty list, not null.
            return new PacketRangeList<PacketRange>();
        }
        return new PacketRangeList<PacketRange>(copyRanges(band.m_ranges));
    }

    /**
     * A file store holds every range of a band in memory, so it never has too many gaps to list.
     */
    public List<PacketRange> getAvailableRangesClone(BandId bandId) throws StoreException
    {
        return getAvailableRanges(bandId).getListClone();
    }

    public TimeRangeList getAvailableTimesClone(BandId bandId) throws StoreException
    {
        return getAvailableRanges(bandId).getTimeRanges();
    }

    private static List<PacketRange> copyRanges(PacketRangeList<PacketRange> ranges)
    {
        List<PacketRange> copy = new ArrayList<PacketRange>(ranges.size());
        for (Iterator<PacketRange> it = ranges.iterator(); it.hasNext();)
        {
            copy.add(it.next().copy());
        }
        return copy;
    }

    public synchronized MapRegion getAvailableMapRegion(BandId bandId)
    {
        verifyReady();
        BandInfo band = m_bands.get(bandId);
        if (band == null)
        {
            return null;
        }
        // The union of the segments' rectangles; null when the band is unknown or none of its
        // packets has a location.
        MapRectangle region = null;
        for (Iterator<SegmentInfo> it = band.m_segments.iterator(); it.hasNext();)
        {
            MapRectangle segmentRegion = it.next().m_region;
            if (segmentRegion != null)
            {
                region = region == null ? new MapRectangle(segmentRegion) : new MapRectangle(region.union(segmentRegion));
            }
        }
        return region;
    }

    // ========================================================================== space

    public long getSize()
    {
        return m_file.getSize();
    }

    public long getUsedSpace()
    {
        return m_allocator.getUsedSpace();
    }

    public long getSpaceUsed()
    {
        return m_allocator.getUsedSpace();
    }

    public synchronized long getSpaceUsed(BandId bandId) throws StoreException
    {
        verifyReady();
        BandInfo band = m_bands.get(bandId);
        // Counts whole segments, e.g. 3 segments of 1048576 bytes give 3145728 even when the last
        // is half full.
        return band == null ? 0L : (long) band.m_segments.size() * m_allocator.getSegmentSize();
    }

    /**
     * The part of the segments in use, at least 0.1 when any is; 100 when none is free.
     */
    public float percentUsed()
    {
        int total = m_allocator.getNumSegments();
        int free = m_allocator.getNumFreeSegments();
        // No free segment reads as 100; otherwise e.g. 750 used of 1000 gives 75, and 1 used of
        // 20000 gives 0.005, which is raised to 0.1.
        if (total == 0 || free == 0)
        {
            return 100;
        }
        float percent = (total - free) * 100.0f / total;
        if (percent > 0.0f && percent < 0.01f)
        {
            percent = 0.1f;
        }
        return percent;
    }

    /**
     * The band's share of the segments in use.
     */
    public synchronized float percentUsed(BandId bandId) throws StoreException
    {
        verifyReady();
        int used = 0;
        for (Iterator<BandInfo> it = m_bands.values().iterator(); it.hasNext();)
        {
            used += it.next().m_segments.size();
        }
        BandInfo band = m_bands.get(bandId);
        if (used == 0 || band == null)
        {
            return 0;
        }
        // A share of the segments that bands hold, not of the whole file: 3 of 12 gives 25.
        float percent = 100.0f * band.m_segments.size() / used;
        if (percent > 0.0f && percent < 0.01f)
        {
            percent = 0.1f;
        }
        return percent;
    }

    /**
     * How long the free segments will last if data keeps coming as it did for what is stored: the
     * span of the stored data times the free space over the used space. 0 if nothing is stored.
     */
    public synchronized long getEstimatedTimeRemaining()
    {
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        int usedSegments = 0;
        for (Iterator<BandInfo> it = m_bands.values().iterator(); it.hasNext();)
        {
            BandInfo band = it.next();
            usedSegments += band.m_segments.size();
            if (band.m_ranges.size() > 0)
            {
                start = Math.min(start, band.m_ranges.getFirstRange().getStartTime());
                end = Math.max(end, band.m_ranges.getLastRange().getEndTime());
            }
        }
        // With no used segment, or a span of 0 or less, the estimate is 0.
        if (usedSegments == 0 || start >= end)
        {
            return 0L;
        }
        double span = end - start;
        // e.g. data spanning 1000 over 10 used segments with 40 free gives 1000 * 40 / 10 = 4000,
        // in the units of the packet times.
        return (long) (span * m_allocator.getNumFreeSegments() / usedSegments);
    }

    /**
     * The mean time held by the bands the filter accepts, in minutes.
     */
    public synchronized long getAverageMinutesPerBand(BandFilter filter)
    {
        long total = 0;
        int count = 0;
        for (Iterator<BandInfo> it = m_bands.values().iterator(); it.hasNext();)
        {
            BandInfo band = it.next();
            // A null filter accepts every band.
            if (filter != null && !filter.accept(band.m_band))
            {
                continue;
            }
            count++;
            for (Iterator<PacketRange> r = band.m_ranges.iterator(); r.hasNext();)
            {
                total += r.next().getTime().getSpan();
            }
        }
        // The spans of all ranges are summed and divided by the number of accepted bands, then
        // turned into whole minutes: bands of 30 and 90 minutes give 60.
        return count == 0 ? 0L : total / count / NS_PER_MIN;
    }

    /**
     * The time of the newest packet of the band kept in memory, or 0.
     */
    public synchronized long getOldestCachedTime(BandId bandId)
    {
        BandInfo band = m_bands.get(bandId);
        return band == null || band.m_mostRecentPacket == null ? 0L : band.m_mostRecentPacket.getTime();
    }

    /**
     * Two sections: the store file, and the packets.
     */
    public synchronized Map<String, Map<String, String>> getStatistics()
    {
        Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
        Map<String, String> file = new LinkedHashMap<String, String>();
        file.put("Store", getStoreId());
        file.put("Bands", String.valueOf(m_bands.size()));
        file.put("Segment size", String.valueOf(m_allocator.getSegmentSize()));
        file.put("Segments", String.valueOf(m_allocator.getNumSegments()));
        file.put("Free segments", String.valueOf(m_allocator.getNumFreeSegments()));
        file.put("Segments recycled", String.valueOf(m_segmentsRecycled));
        file.put("Reindex count", String.valueOf(m_reindexCount));
        sections.put("Store File", file);
        Map<String, String> statistics = new LinkedHashMap<String, String>();
        statistics.put("Packets written", String.valueOf(m_packetsPut));
        statistics.put("Packets read", String.valueOf(m_packetsRead));
        statistics.put("Packets deleted", String.valueOf(m_packetsDeleted));
        statistics.put("Packets rejected", String.valueOf(m_packetsRejected));
        statistics.put("Duplicates dropped", String.valueOf(m_duplicatesDropped));
        sections.put("Store Packets", statistics);
        return sections;
    }

    // ========================================================================== getting packets

    public synchronized NPPacket getMostRecentPacket(BandId bandId) throws StoreException, IOException
    {
        verifyReady();
        BandInfo band = m_bands.get(bandId);
        return band == null ? null : band.m_mostRecentPacket;
    }

    /**
     * Hands the handler the packets of its bands (of every band if it names none) that lie in
     * both ranges, band by band, oldest segment first, until it is done.
     */
    public void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange sequenceRange, TimeRange timeRange)
        throws IOException, StoreException
    {
        getUsingSequenceAndTime(handler, sequenceRange, timeRange, false);
    }

    public void getUsingTime(NpPacketHandler handler, TimeRange timeRange, boolean cacheOnly)
        throws IOException, StoreException
    {
        getUsingSequenceAndTime(handler, null, timeRange, cacheOnly);
    }

    /**
     * As getUsingSequenceAndTime(handler, sequenceRange, timeRange), but with cacheOnly set only
     * the packets the store keeps in memory (the newest of each band) are looked at, so that the
     * files are not read.
     */
    public void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange sequenceRange, TimeRange timeRange,
                                        boolean cacheOnly) throws IOException, StoreException
    {
        verifyReady();
        // The handler is set up before it is asked for its bands; a null list means every band.
        handler.init();
        Collection<BandId> bands = handler.getBandIds();
        if (bands == null)
        {
            bands = getBandIds();
        }
        // The band list is copied first; the loops stop between bands and between packets once the
        // handler is done, and finish is then called.
        for (Iterator<BandId> it = new ArrayList<BandId>(bands).iterator(); it.hasNext() && !handler.isDone();)
        {
            BandId bandId = it.next();
            handler.startNextBand(bandId);
            // All of a band's matching packets are gathered before any is handed over, so the
            // handler runs without the store's lock.
            List<NPPacket> packets = cacheOnly ? getCachedPackets(bandId, sequenceRange, timeRange)
                : readPackets(bandId, sequenceRange, timeRange);
            for (Iterator<NPPacket> p = packets.iterator(); p.hasNext() && !handler.isDone();)
            {
                handler.process(p.next());
            }
        }
        handler.finish();
    }

    /**
     * The band's packet kept in memory (its newest), if it lies in both ranges.
     */
    private synchronized List<NPPacket> getCachedPackets(BandId bandId, SequenceRange sequences, TimeRange time)
    {
        BandInfo band = m_bands.get(bandId);
        NPPacket cached = band == null ? null : band.m_mostRecentPacket;
        if (cached == null || !isWithin(cached, sequences, time))
        {
            return Collections.<NPPacket>emptyList();
        }
        return Collections.singletonList(cached);
    }

    /**
     * The band's packets in both ranges, read one segment at a time.
     */
    private List<NPPacket> readPackets(BandId bandId, SequenceRange sequences, TimeRange time) throws IOException
    {
        List<SegmentInfo> segments;
        synchronized (this)
        {
            verifyReady();
            BandInfo band = m_bands.get(bandId);
            if (band == null)
            {
                return new ArrayList<NPPacket>(0);
            }
            // A snapshot of the segment list; the lock is let go before the file is read.
            segments = new ArrayList<SegmentInfo>(band.m_segments);
        }
        List<NPPacket> result = new ArrayList<NPPacket>();
        for (Iterator<SegmentInfo> it = segments.iterator(); it.hasNext();)
        {
            SegmentInfo segment = it.next();
            // The summary rules the segment out without reading it.
            if (!segment.mayHold(sequences, time))
            {
                continue;
            }
            byte[] bytes = readSegmentIfStillInBand(bandId, segment);
            // null means the band no longer holds the segment since the snapshot, so it is
            // skipped.
            if (bytes == null)
            {
                continue;
            }
            List<NPPacket> packets = new ArrayList<NPPacket>(segment.m_numPackets);
            parseSegment(segment.m_id, bytes, packets);
            for (Iterator<NPPacket> p = packets.iterator(); p.hasNext();)
            {
                NPPacket packet = p.next();
                if (isWithin(packet, sequences, time))
                {
                    result.add(packet);
                }
            }
            // Each segment read counts as one activity, so a watchdog sees a long read move on.
            m_activityMonitor.activity();
        }
        synchronized (this)
        {
            // Counts the packets handed back, not all those parsed.
            m_packetsRead += result.size();
        }
        return result;
    }

    private static boolean isWithin(NPPacket packet, SequenceRange sequences, TimeRange time)
    {
        if (sequences != null && !sequences.contains(packet.getSeqNo()))
        {
            return false;
        }
        if (time == null)
        {
            return true;
        }
        long start = packet.getTime();
        // A packet covers at least one unit from its time, so one at 50 with an earlier end
        // matches a range ending at 50 inclusive: 50 < 51 and 51 > 50.
        long end = Math.max(packet.getEndTime(), start + 1);
        return start < getEndExclusive(time) && end > time.getStart();
    }

    /**
     * The time of the band's oldest packet that was not retransmitted, or 0 if there is none.
     */
    public long getOldestLivePacketTime(BandId band) throws StoreException
    {
        return getOldestLivePacketTime(null, band);
    }

    public long getOldestLivePacketTime(ProgressMonitor monitor, BandId bandId) throws StoreException
    {
        List<SegmentInfo> segments;
        synchronized (this)
        {
            verifyReady();
            BandInfo band = m_bands.get(bandId);
            segments = band == null ? new ArrayList<SegmentInfo>(0) : new ArrayList<SegmentInfo>(band.m_segments);
        }
        // 0 means none found yet, as it does in the result.
        long oldest = 0L;
        try
        {
            for (int i = 0; i < segments.size(); i++)
            {
                SegmentInfo segment = segments.get(i);
                if (monitor != null)
                {
                    // Progress by segments looked at, e.g. index 4 of 20 shows 20 percent.
                    monitor.setPercentDone(this, 100 * i / segments.size());
                    monitor.touch();
                }
                // A segment starting no earlier than the oldest time found cannot hold an older
                // packet, so it is not read.
                if (oldest != 0L && segment.m_startTime >= oldest)
                {
                    continue;
                }
                byte[] bytes = readSegmentIfStillInBand(bandId, segment);
                if (bytes == null)
                {
                    continue;
                }
                List<NPPacket> packets = new ArrayList<NPPacket>(segment.m_numPackets);
                parseSegment(segment.m_id, bytes, packets);
                for (Iterator<NPPacket> it = packets.iterator(); it.hasNext();)
                {
                    NPPacket packet = it.next();
                    // Only packets not marked retransmitted count.
                    if (!packet.isRetx() && (oldest == 0L || packet.getTime() < oldest))
                    {
                        oldest = packet.getTime();
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new StoreException("Could not read the packets of " + bandId, e);
        }
        finally
        {
            if (monitor != null)
            {
                monitor.setDone(this);
            }
        }
        return oldest;
    }

    // ========================================================================== retrieval mark

    public boolean supportsRetrievalMark()
    {
        return true;
    }

    /**
     * The retrieval mark kept in the store, or -1 if none was set.
     */
    public synchronized long getRetrievalMark()
    {
        return m_retrievalMark == NO_RETRIEVAL_MARK ? -1L : m_retrievalMark;
    }

    public synchronized void setRetrievalMark(long valueNanos)
    {
        verifyWritable();
        m_retrievalMark = valueNanos;
        try
        {
            writeInfo();
            // The mark goes to the info segment and the file is flushed at once, without the sync
            // writeAll adds.
            m_file.flush();
        }
        catch (IOException e)
        {
            throw new StoreException("Could not write the retrieval mark of Store " + getStoreId(), e);
        }
    }

    // ========================================================================== background tasks

    public ProgressMonitor startReindex() throws StoreException
    {
        return startReindex(true);
    }

    /**
     * Reads every segment again in the background to find out what the store holds; the store is
     * not ready until that is done.
     *
     * @param force reindex even while another reindex runs: the request is then turned down only
     *      if force is not set.
     */
    public synchronized ProgressMonitor startReindex(boolean force) throws StoreException
    {
        verifyOpen();
        if (m_readOnly)
        {
            throw new StoreException("Store " + getStoreId() + " is read-only and cannot be reindexed");
        }
        if (m_reindexing)
        {
            if (!force)
            {
                throw new ReindexingStoreException();
            }
            // A forced request during a reindex joins the running one by getting its monitor.
            return m_reindexMonitor;
        }
        // Only one background task may run, so a stream in progress turns the reindex away.
        if (isTaskRunning())
        {
            throw new PausedStoreException("Store " + getStoreId() + " is busy with another task");
        }
        final ProgressMonitor monitor = new ProgressMonitor(TASK_REINDEX);
        m_reindexMonitor = monitor;
        // Set before the thread starts, so reads and writes are turned away from this call on.
        m_reindexing = true;
        startTask(TASK_REINDEX, new Runnable()
        {
            public void run()
            {
                try
                {
                    // The scan runs without the store's lock; only the count and the write-out
                    // take it.
                    buildIndex(monitor);
                    synchronized (FileStore.this)
                    {
                        m_reindexCount++;
                        writeAll();
                    }
                    Log.info(FileStore.this, 40, "Store " + getStoreId() + " reindexed.");
                }
                catch (IOException e)
                {
                    Log.error(FileStore.this, 41, "Reindexing Store " + getStoreId() + " failed", e);
                    monitor.setException(e);
                }
                finally
                {
                    // Cleared however the task ends, so the store is ready again after a failed
                    // reindex too.
                    m_reindexing = false;
                    monitor.setDone(FileStore.this);
                }
            }
        });
        return monitor;
    }

    public ProgressMonitor getReindexMonitor()
    {
        return m_reindexMonitor;
    }

    public boolean isReindexInProgress()
    {
        return m_reindexing;
    }

    /**
     * The part of the reindex still to do, or -1 when none runs.
     */
    public int getReindexPercentLeft()
    {
        ProgressMonitor monitor = m_reindexMonitor;
        if (!m_reindexing || monitor == null)
        {
            return -1;
        }
        // e.g. 30 percent done leaves 70.
        return 100 - monitor.getPercentDone();
    }

    /**
     * Writes the store file, up to its last segment in use, to the stream in the background. The
     * store takes no packets meanwhile.
     */
    public synchronized ProgressMonitor startStreamingStore(final ProgressMonitor monitor,
                                                            final VolumeFileOutputStream stream) throws StoreException
    {
        verifyReady();
        if (isTaskRunning())
        {
            throw new PausedStoreException("Store " + getStoreId() + " is busy with another task");
        }
        // Pausing makes verifyReady turn every read and write away until the stream is done.
        m_paused = true;
        startTask(TASK_STREAM, new Runnable()
        {
            public void run()
            {
                try
                {
                    long bytes;
                    synchronized (FileStore.this)
                    {
                        // Pending data is written out first, so the stream gets the store as it is
                        // now.
                        if (!m_readOnly)
                        {
                            writeAll();
                        }
                        bytes = m_allocator.writeUsedSegments(stream);
                    }
                    // The byte count is handed back through the monitor under "numBytes".
                    monitor.addResult("numBytes", Long.valueOf(bytes));
                }
                catch (IOException e)
                {
                    Log.error(FileStore.this, 42, "Streaming Store " + getStoreId() + " failed", e);
                    monitor.setException(e);
                }
                finally
                {
                    m_paused = false;
                    monitor.setDone(FileStore.this);
                }
            }
        });
        return monitor;
    }

    private synchronized boolean isTaskRunning()
    {
        return m_task != null && m_task.isAlive();
    }

    private synchronized void startTask(String name, Runnable task)
    {
        m_task = new Thread(task, name + " " + getStoreId());
        // A daemon thread does not keep the JVM running.
        m_task.setDaemon(true);
        m_task.start();
    }

    public void waitForTaskCompletion()
    {
        Thread task;
        synchronized (this)
        {
            task = m_task;
        }
        // Joins the task that was current when called; an interrupt is passed on and ends the
        // wait.
        while (task != null && task.isAlive())
        {
            try
            {
                task.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
