package ca.syberia.store;

import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.MapRegionIF;
import ca.syberia.io.Header;
import ca.syberia.io.HeaderSegmentValidator;
import ca.syberia.io.RandomAccessIF;
import ca.syberia.io.Segment;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.io.SegmentValidator;
import ca.syberia.np.NPPacket;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.IntRangeList;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.IncompatibleVersionStoreException;
import ca.syberia.store.exception.InvalidDataException;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.util.BigEndian;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BandManager implements StoreSpaceManager {

    /**
     * Four-byte marker written at the start of the band table segment; readHeader rejects a
     * segment whose first four bytes differ, and as entry 0 of SEGMENT_HEADERS it lets the segment
     * scans recognise and pass over the band table.
     */
    private static final byte[] START_ID = {67, 72, 84, 66};
    /**
     * The switch statements in getClusterSegments and freeAllSpanTables treat the value from
     * Header.whichID as a position in this array: 0 band table, 1 cluster, 2 band span table, 3
     * free segment. Reordering the entries would make those scans collect or free the wrong
     * segments.
     */
    private static final byte[][] SEGMENT_HEADERS =
        {
        START_ID,
        ClusterHeader.START_ID,
        BandSpanTable.START_ID,
        SegmentAllocator.FREE_SEGMENT_ID,
    };

    /**
     * The only layout readHeader accepts; getHeaderAsBytes always writes this number, optionally
     * combined with the reindex flag.
     */
    private static final int VERSION_1 = 1;
    /**
     * The low 16 bits of the stored int hold the version number.
     */
    private static final int VERSION_MASK = 0xFFFF;
    /**
     * Top bit of the stored version, set while a reindex monitor exists. A stored 0x80000001 reads
     * back as version 1 with reindexingWhenOpened true, so verifyClosure reports an improper
     * close.
     */
    private static final int REINDEX_VERSION_FLAG = 1 << 31;

    /**
     * Header layout, derived from the four-byte START_ID: version int at offset 4, open time long
     * at 8, close time long at 16.
     */
    static final int VERSION_ADDRESS = START_ID.length;
    static final int OPEN_TIME_ADDRESS = VERSION_ADDRESS + 4;
    static final int CLOSE_TIME_ADDRESS = OPEN_TIME_ADDRESS + 8;

    /**
     * Total header length of 24 bytes; the first BandIndexNode starts here, and an empty table has
     * its end marker here.
     */
    static final int BAND_TABLE_HEADER_LENGTH = CLOSE_TIME_ADDRESS + 8;

    // data
    private RandomAccessIF m_segment;
    /**
     * Version number with the reindex flag stripped; -1 until a header is created or read.
     */
    private int m_currentVersion = -1;
    /**
     * Mirror of the header stamps; a close time at or after the open time means the last table
     * write finished.
     */
    private long m_openTime = 0;
    private long m_closeTime = 0;
    private SegmentAllocator m_allocator;
    /**
     * BandId to BandIndexNode. Stays null until initBandIndexes or loadBandIndexes runs; after an
     * improper close the constructor skips loading, and getBandIndexes loads it on first use.
     */
    private HashMap m_bandIndexes;
    /**
     * Offset in the band table segment where the next node goes and where the zero end marker is
     * written.
     */
    private long m_nextNodeAddress;
    /**
     * Non-null exactly while a reindex is running; volatile because the WaitForReindex thread
     * polls it without holding the lock.
     */
    private volatile ProgressMonitor m_reindexMonitor = null;
    /**
     * Taken from the header's reindex flag when the version is read, so a reindex that never
     * finished makes the store count as improperly closed.
     */
    private boolean m_reindexingWhenOpened = false;
    private final StoreServices m_services;

    BandManager(
        SegmentAllocator allocTable,
        StoreServices services,
        boolean existing)
        throws IOException
        {
        m_services = services;
        //initialize allocation table
        setAllocator(allocTable);

        // An existing table is validated from its header. A new one gets version 1, an empty map,
        // next node address 24, and open and close stamps taken in that order and written at once,
        // so a fresh store already passes verifyClosure.
        if (existing) {
            // open band table
            if (!openExistingBandManager() && Log.isWarning()) {
                // Nothing is thrown here; the band map stays unloaded and is read from the table
                // on first access.
                Log.warning(this, 5, "BandManager was not closed properly.");
            }
        }
        else {
            setCurrentVersion(VERSION_1);
            setNextNodeAddress(BAND_TABLE_HEADER_LENGTH);
            initBandIndexes();
            setOpenTime(System.currentTimeMillis());
            setCloseTime(System.currentTimeMillis());
            // create new store
            writeHeader();
            // Each time setter already wrote its 16 bytes and writeHeader rewrote the full 24-byte
            // header; the flush pushes that to the segment.
            getBandTableSegment().flush();
        }
    }

    /**
     * Returns false without loading the band map when the header shows an improper close or an
     * unfinished reindex; readHeader throws instead on a wrong start id or an unknown version.
     */
    private boolean openExistingBandManager()
        throws InvalidDataException, IOException
        {
        //read the header to get the current version
        readHeader();

        //if the store was not closed properly then the band index table
        //is not loaded
        if (verifyClosure() == false)
            return false;     // NOTE - early return!

        //load band index tables
        loadBandIndexes();
        return true;
    }

    /**
     * Closes the BandManager, writing all stuff to disk.
     * 
     * @throws IOException
     */
    int close() throws IOException {
        // flush(true) closes each index rather than flushing it, and the returned count is the sum
        // the indexes report.
        int numFlushed = flush(true);
        // Cleared only after the flush, which still needs the segment to write the nodes and the
        // end marker.
        setAllocator(null);
        m_segment = null;
        return numFlushed;
    }

    int getCurrentVersion() {
        return m_currentVersion;
    }

    /**
     * Splits the stored int: the flag bit goes to reindexingWhenOpened and the low 16 bits become
     * the version, so readHeader's switch sees 1 even for a store left mid-reindex.
     */
    private void setCurrentVersion(int version) {
        setReindexingWhenOpened(
            (version & REINDEX_VERSION_FLAG) == REINDEX_VERSION_FLAG);
        m_currentVersion = version & VERSION_MASK;
    }

    long getCloseTime() {
        return m_closeTime;
    }

    /**
     * Every change of either stamp is written to disk at once through writeOpenCloseTimes, not
     * deferred to the next header write.
     */
    private void setCloseTime(long closeTime) {
        m_closeTime = closeTime;
        writeOpenCloseTimes();
    }

    long getOpenTime() {
        return m_openTime;
    }

    private void setOpenTime(long openTime) {
        m_openTime = openTime;
        writeOpenCloseTimes();
    }

    /**
     * Rewrites both stamps as 16 bytes at offset 8; an IOException becomes an unchecked
     * StoreException, which is why the time setters declare nothing.
     */
    private synchronized void writeOpenCloseTimes() {
        try {
            RandomAccessIF file = getBandTableSegment();
            file.seek(OPEN_TIME_ADDRESS);
            // The open time fills bytes 0-7 of this buffer and the close time bytes 8-15.
            byte[] buffer = new byte[16];
            file.write(getOpenCloseTimeAsBytes(buffer, 0));
            file.flush();
        }
        catch (IOException e) {
            throw new StoreException("Could not write open/close times!");
        }
    }

    private boolean isReindexingWhenOpened() {
        return m_reindexingWhenOpened;
    }

    private void setReindexingWhenOpened(boolean wasReindexingWhenOpened) {
        m_reindexingWhenOpened = wasReindexingWhenOpened;
    }

    /**
     * Put an NPPacket into the correct band.  If the band does not yet exist,
     * it is created.
     */
    synchronized void put(NPPacket obj)
        throws IOException, StoreException
        {
        // Synchronized so that lookup and creation of a band cannot race; a missing band is
        // created, and its node appended to the table, before the packet is stored.
        try {
                BandIndex band = getBandIndex(obj.getBandId());
            
            if (band == null)
                band = createBand(obj.getBandId());
    
            if (band == null)
                throw new StoreException("Out of resources!");
            
            band.put(obj);
        }
        catch (CorruptedStoreException e) {
            // On corruption the put is not retried; a background reindex of the reported band
            // starts, and startReindex throws ReindexingStoreException if one is already running.
            startReindex(e, 10);
        }
    }

    /**
     * Deletes all data and index for a given band.
     * 
     * @param band
     * @throws StoreException
     */
    void delete(BandId band) throws IOException, StoreException {
        delete(band, true);
    }

    /**
     * doReindex allows one recovery pass: the first corruption triggers a synchronous reindex of
     * the reported band in this thread, then the delete is retried with doReindex false, so a
     * second corruption is rethrown instead of looping.
     */
    private void delete(BandId band, boolean doReindex) throws IOException, StoreException {
       try {
           BandIndex index = getBandIndex(band);
           if (index == null)
               // we're done!  Band does not exist to delete.
               return;
  
           index.delete();
           // Removing the band compacts the table: later nodes shift down by this node's size and
           // the whole table is rewritten.
           removeBand(band);
           Log.report(this, 5, 1, "Deleted band: " + band);
       }
       catch (CorruptedStoreException e) {
           if (Log.isWarning())
               Log.warning(this, 80, "Corruption discovered in ", e);
           if (!doReindex) {
               Log.error(this, 81, "Corruption discovered, but could not be fixed!", e);
               throw new CorruptedStoreException(e);
           }
           reindex(e.getBandId());
           delete(band, false);
       }
    }

    /**
     * Flushes any data remaining in open Clusters in all Bands to disk.
     * 
     * @throws IOException
     */
    int flush() throws IOException, StoreException {
        return flush(false);
    }

    /**
     * Shared by flush and close; forClosing picks BandIndex.close over BandIndex.flush, and the
     * result sums the counts they return.
     */
    private synchronized int flush(boolean forClosing) throws IOException, StoreException {
        int numFlushed = 0;

        try {
            RandomAccessIF file = getBandTableSegment();

            // After an improper open the map stays unloaded until something touches a band, and
            // until then there is nothing in memory to write.
            if (!haveBandIndexes())
                return 0;   // NOTE - early return!
    
            // Nodes are written in the order of the sorted copy, each to the shared band table
            // segment, before its index is flushed or closed.
            Iterator i = getSortedNodeIterator();
    
            // flush/close each BandIndex
            while (i.hasNext()) {
                BandIndexNode node = (BandIndexNode)i.next();
                BandIndex index = node.getIndex();
                
                node.write(file);
                if (forClosing)
                    numFlushed += index.close();
                else
                    numFlushed += index.flush();
            }
    
            // set nextAddr to nextNodeAddress and write 'end of table' marker (zero's)
            // at that address; mark is used to determine where the next BandIndex node
            // will be written
            file.seek(getNextNodeAddress());
            // The zero length marks the end of the table for loadBandIndexes, which stops at the
            // first size that is not positive.
            file.writeLong(0);
            file.sync();
        }
        catch (CorruptedStoreException e) {
            if (Log.isWarning())
                Log.warning(this, 80, "Corruption discovered in ", e);
            // Corruption ends the loop early; bands after the failing one are not written, and the
            // count gathered so far is returned.
            startReindex(e.getBandId());
        }
        return numFlushed;
    }

    private synchronized void writeBandIndexNodes()
         throws IOException, StoreException
        {
        // The new open stamp is later than the stored close stamp, so an interrupted rewrite is
        // reported by verifyClosure on the next open; the later setCloseTime restores a clean
        // state.
        setOpenTime(System.currentTimeMillis());
        writeHeader();
        
        RandomAccessIF file = getBandTableSegment();

        // The file pointer after the last node becomes the next node address; with an empty map it
        // is 24, where the header write leaves it, and removeAllIndexes relies on that.
        Iterator i = getSortedNodeIterator();

        // write each BandIndex node
        while (i.hasNext()) {
            BandIndexNode node = (BandIndexNode)i.next();
            node.write(file);
        }
        // set nextAddr to nextNodeAddress and write 'end of table' marker (zero's)
        // at that address; mark is used to determine where the next BandIndex node
        // will be written
        setNextNodeAddress(file.getPointer());
        file.writeLong(0);
        setCloseTime(System.currentTimeMillis());
        writeHeader();
    }

    /**
     * Sorting uses BandIndexNode's natural ordering; the list is a snapshot, so callers iterate it
     * without touching the map.
     */
    private Iterator getSortedNodeIterator() throws StoreException, IOException {
        List nodes = new ArrayList(getNumBands());
        nodes.addAll(getBandIndexes().values());
        Collections.sort(nodes);
        return nodes.iterator();
    }

    private long getNextNodeAddress() {
        return m_nextNodeAddress;
    }

    private void setNextNodeAddress(long nextNodeAddress) {
        m_nextNodeAddress = nextNodeAddress;
    }

    /**
     * Returns the most recent packet inserted for this Band.
     * @param band
     * @return NPPacket
     * @throws StoreException
     * @throws IOException
     */
    NPPacket getMostRecentPacket(BandId band)
        throws StoreException, IOException
        {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null)
                return null;
            return index.getMostRecentPacket();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 11);
            throw new ReindexingStoreException();
        }
    }

    /**
     * Extracts data from the bands with the given bandName and within the given time range,
     * storing the result in the handler.
     * @param handler
     * @param seq
     * @param time
     * @throws IOException
     * @throws StoreException
     */
    void getUsingSequenceAndTime(
        NPPacketHandler handler,
        SequenceRange seq,
        TimeRange time,
        boolean cacheOnly)
        throws IOException, StoreException
        {
        try {
            Collection bands = handler.getBandIds();
            if (bands == null)
                return;
    
                // Integer split of the progress: with 3 bands each gets 33 points, band i's
                // monitor is given the bounds 33i and 33i+33, and the handler ends at 99 rather
                // than 100.
                int percentPerBand = 100 / bands.size();
                int i = 0;
                for (Iterator it = bands.iterator(); it.hasNext();) {
                    BandIndex index = getBandIndex((BandId)it.next());
                    if (index != null) {
                        if (Log.isDebug()) {
                            Log.debug(this, 5,
                                "Getting data " + index.getBandId() + " " + (time != null ? time.toString() : "")
                                + (seq != null ? seq.toString() : ""));
                        }
                        ProgressMonitor bandMonitor = new ProgressMonitor(
                            handler.getMonitor(), i * percentPerBand, (i + 1) * percentPerBand);
                        index.getUsingSequenceAndTime(bandMonitor, handler, seq, time, cacheOnly);
                    }
                    // Checked after every band, found or not, so a handler can stop the request
                    // between bands; bands missing from the store still advance the progress and
                    // call startNextBand.
                    if (handler.isDone()) {
                        if (Log.isVerbose())
                            Log.verbose(this, 62, "Data request terminated.");
                        return;
                    }
                    handler.setPercentDone((i + 1) * percentPerBand);
                    handler.startNextBand();
                    i += 1;
                }
            }
        catch (CorruptedStoreException e) {
            startReindex(e, 13);
        }
    }

    /**
     * Returns number of packets stored in all bands.
     * 
     * @return int
     * @throws IOException
     * @throws StoreException
     */
    int numObjects() throws IOException, StoreException {
        // Sums the per-band counts over the loaded bands; any band reporting -1 makes the whole
        // result -1.
        int numObjects = 0;

        for (
            Iterator bands = getBandIds().iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
            int num = numObjects(band);
            if (num < 0)
                return -1; // NOTE - early return!	
            numObjects += num;
        }

        return numObjects;
    }

    /**
     * Returns number of packets stored in the given band.
     * 
     * @param band
     * @return int
     * @throws IOException
     * @throws StoreException
     */
    int numObjects(BandId band) throws IOException, StoreException {
        BandIndex index = getBandIndex(band);
        if (index == null)
            return -1;
        return index.getNumPackets();
    }

    /**
     * Returns collection of BandIds of all bands present
     * in the store.
     */
    Set getBandIds() {
        try {
            // Returns the map's own key view, not a copy, so it reflects later band additions and
            // removals; returns null if the table could not be loaded.
            return getBandIndexes().keySet();
        }
        catch (IOException e) {
            Log.warning(this, 58, "Could not get BandIds", e);
            return null;
        }
    }

    /**
     * Returns <code>true</code> if this band is present in the store.
     */
    boolean containsBand(BandId band) {
        try {
            return getBandIndexes().containsKey(band);
        }
        catch (IOException e) {
            Log.warning(this, 59, "Could not determine if band: " + band + " is present", e);
            return false;
        }
    }

    /**
     * Returns the most recent time inserted for this Band.
     */
    long getMostRecentTime(BandId band) {
        // Taken from the end of the band's overall time range.
        return getAvailableTime(band).getEnd();
    }

    /**
     * Returns the oldest time of any cached packet in the band.
     * @param band
     * @return long
     */
    long getOldestCachedTime(BandId band) {
        // No null check here, so the band must exist.
        return getBandIndex(band).getOldestCachedTime();
    }

    /**
     * Apply a cache time limit, in seconds, to all bands.
     * @param seconds
     */
    public void setCacheTimeLimit(int seconds) {
        // Applied to each band currently in the map.
        for (Iterator bands = getBandIds().iterator(); bands.hasNext();) {
            BandIndex band = getBandIndex((BandId) bands.next());
            band.setCacheTimeLimit(seconds);
        }
    }

    /**
     * @return the range of times containing packets for all Bands
     * @throws StoreException
     */
    TimeRange getAvailableTime() throws StoreException {
        // Minimum start and maximum end over all bands; for example, ranges 10-20 and 5-15 give
        // 5-20.
        long startTime = Long.MAX_VALUE;
        long endTime = Long.MIN_VALUE;
        TimeRange time = null;

        for (
            Iterator bands = getBandIds().iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
            time = getAvailableTime(band);
            if (time.getStart() < startTime)
                startTime = time.getStart();
            if (time.getEnd() > endTime)
                endTime = time.getEnd();
        }

        // time stays null only when the loop saw no bands.
        if (time == null)
            return EmptyTimeRange.instance();
        // The combined range is made through the last band's range create method, using the
        // extreme start and end.
        return time.create(startTime, endTime);
    }

    /**
     * @return the range of times containing packets for the given Band
     * @throws StoreException
     */
    TimeRange getAvailableTime(BandId band) throws StoreException {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null)
                return null;
            return index.getOverallTime();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 14);
            throw new ReindexingStoreException();
        }
    }

    /**
     * @return a LongRangeList containing all contiguous time ranges for all Bands
     */
    LongRangeList getAvailableTimes() throws IOException, StoreException {
        // Unions the per-band lists; an unknown band would contribute an empty list.
        LongRangeList result = new LongRangeList();

        for (
            Iterator bands = getBandIds().iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
            LongRangeList availableTimes = getAvailableTimes(band);
            // Holds the monitor of the list returned for the band while its ranges are added to
            // the result.
            synchronized (availableTimes) {
                result.add(availableTimes);
            }
        }
        return result;
    }

    /**
     * @return a PacketRangeList containing all contiguous time ranges for the given Band
     */
    PacketRangeList getAvailableRanges(BandId band)
        throws IOException, StoreException {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null) {
                return new PacketRangeList();
            }
            return index.getAvailableRanges();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 15);
            throw new ReindexingStoreException();
        }
    }

    /**
     * @return a LongRangeList containing all contiguous time ranges for the given Band
     */
    LongRangeList getAvailableTimes(BandId band)
        throws IOException, StoreException {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null) {
                return new LongRangeList();
            }
            return index.getAvailableTimes();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 16);
            throw new ReindexingStoreException();
        }
    }

    /**
     * @return the range of valid sequences containing all Bands.
     */
    SequenceRange getAvailableSequence() throws StoreException {
        // Same min/max scheme as getAvailableTime; with no bands the result runs from
        // Integer.MAX_VALUE to Integer.MIN_VALUE.
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;

        for (
            Iterator bands = getBandIds().iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
            SequenceRange seq = getAvailableSequence(band);
            if (seq.getStart() < start)
                start = seq.getStart();
            if (seq.getEnd() > end)
                end = seq.getEnd();
        }
        return new SequenceRange(start, end);
    }

    /**
     * @return the range of valid sequences containing all data from a Band.
     */
    SequenceRange getAvailableSequence(BandId band) throws StoreException {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null)
                return null;
            return index.getOverallSequence();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 17);
            throw new ReindexingStoreException();
        }
    }

    /**
     * @return a range list containing all contiguous valid sequences containing for all Bands.
     */
    IntRangeList getAvailableSequences() throws IOException, StoreException {
        IntRangeList result = new IntRangeList();

        for (
            Iterator bands = getBandIds().iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
            result.add(getAvailableSequences(band));
        }
        return result;
    }

    /**
     * @return a SequenceRangeList containing all contiguous valid sequences containing a Band.
     */
    IntRangeList getAvailableSequences(BandId band) throws IOException, StoreException {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null) {
                return new IntRangeList();
            }
            return index.getAvailableSequences();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 18);
            throw new ReindexingStoreException();
        }
    }

    /**
     * @return an MapRegionIF containing the area covered from all Bands.
     */
    MapRegionIF getAvailableRegion() throws StoreException {
        // Starts from a MapRectangle built with no arguments and widens it through union with each
        // band's region.
        MapRegionIF result = new MapRectangle();

        for (
            Iterator bands = getBandIds().iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
            result = result.union(getAvailableRegion(band));
        }
        return result;
    }

    /**
     * @return an MapRegionIF containing the area covered from a Band.
     */
    MapRegionIF getAvailableRegion(BandId band) throws StoreException {
        try {
            BandIndex index = getBandIndex(band);
            if (index == null)
                return null;
            return index.getAvailableRegion();
        }
        catch (CorruptedStoreException e) {
            startReindex(e, 19);
            throw new ReindexingStoreException();
        }
    }

    /**
     * Get estimate of time remaining 
     * 
     * @return estimated time remaining until the store is full.
     */
    long getEstimatedTimeRemaining() throws StoreException, IOException {
        // Free space counts whole free segments plus the space bands have allocated but not
        // filled; used space is data bytes summed over all bands.
        long totalBytesUsed = 0;
        long totalFreeBytes =
            getAllocator().getNumFreeSegments() * getAllocator().getSegmentSize();

        // Collect...
        for (
            Iterator bands = getBandIds().iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
            BandIndex index = getBandIndex(band);
            if (index != null) {
                 BandIndex bandIndex = index;
                totalBytesUsed += bandIndex.getSpaceUsedForData();
                totalFreeBytes += bandIndex.getUnusedAllocatedDataSpace();
            }
        }

        // Calculate...
        int numBands = 0;
        float timeTilFull = 0;

        // Each time-series band's stored time is scaled by free/used. For example, 10 free
        // segments of 1000 bytes and 5000 bytes used give a ratio of 2; bands holding 3000 and
        // 1000 time units project 6000 and 2000, and the method returns their average, 4000.
        float freeToUsedRatio = (float)totalFreeBytes / (float)totalBytesUsed;
        for (
            Iterator bands = getBandIds().iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
            // Only time-series bands add to the projected time and to the divisor, though every
            // band counts toward used and free bytes.
            if (band.isTimeSeries()) {
                BandIndex index = getBandIndex(band);
                if (index != null) {
                    BandIndex bandIndex = index;
                    long timeStored = bandIndex.getTimeStored();
                    float timeTilFullForBand = timeStored * freeToUsedRatio;
                    timeTilFull += timeTilFullForBand;
                    numBands++;
                }
            }
        }
        return (long) (timeTilFull / (float) numBands);
    }

    /**
     * Get the average time per byte that is stored.
     * This may vary over the life of the store depending on the data collected.
     */
    float getAverageTimePerByte() throws StoreException, IOException {
        // Ratio of stored time to data bytes over every band, in float arithmetic; 6000 time units
        // over 3000 bytes gives 2.0.
        long totalTime = 0;
        long totalSize = 0;

        for (
            Iterator bands = getBandIds().iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
            BandIndex index = getBandIndex(band);
            if (index != null) {
                 totalSize += index.getSpaceUsedForData();
                totalTime += index.getTimeStored();
            }
        }
        return (float) totalTime / (float) totalSize;
    }

    /**
     * Get the average time per byte that is stored for a band.
     * This may vary over the life of the store depending on the data collected.
     */
    float getAverageTimePerByte(BandId band)
        throws StoreException, IOException
        {
        // An unknown band yields 0 rather than a ratio.
        BandIndex index = getBandIndex(band);
        if (index != null) {
             long spaceUsed = index.getSpaceUsedForData();
            long time = index.getTimeStored();
            return (float) time / (float) spaceUsed;
        }
        else
            return 0;
    }

    private synchronized void writeHeader() throws IOException {
        RandomAccessIF file = getBandTableSegment();
        // The whole 24-byte header is rewritten from offset 0, and the version carries the reindex
        // flag whenever a reindex monitor is set.
        file.seek(0);
        file.write(getHeaderAsBytes());
        file.flush();
    }

    private byte[] getHeaderAsBytes() {
        byte[] buffer = new byte[BAND_TABLE_HEADER_LENGTH];
        System.arraycopy(START_ID, 0, buffer, 0, START_ID.length);
        // Always writes version 1, regardless of m_currentVersion; the flag records an in-progress
        // reindex, so a crash mid-reindex is caught by verifyClosure on reopen.
        int version =
            isReindexInProgress() ? (VERSION_1 | REINDEX_VERSION_FLAG) : VERSION_1;
        BigEndian.writeInt(buffer, VERSION_ADDRESS, version);
        getOpenCloseTimeAsBytes(buffer, BandManager.OPEN_TIME_ADDRESS);
        return buffer;
    }

    private byte[] getOpenCloseTimeAsBytes(byte[] buffer, int offset) {
        BigEndian.writeLong(buffer, offset, getOpenTime());
        BigEndian.writeLong(buffer, offset + 8, getCloseTime());
        return buffer;

    }

    private synchronized void readHeader()
        throws CorruptedStoreException, IOException {
        // Reads in header order: start id, then version, then the fields for that version.
        RandomAccessIF file = getBandTableSegment();
        file.seek(0);
        byte[] buffer = new byte[START_ID.length];
        file.readFully(buffer);
        if (!Arrays.equals(START_ID, buffer))
            throw new CorruptedStoreException(
                "Invalid BandManager: " + Header.makeString(buffer));
        int version = file.readInt();
        // The flag is stripped before the switch, so a store left mid-reindex still reads as
        // version 1; the exception message shows the raw int, flag included.
        setCurrentVersion(version);
        switch (getCurrentVersion()) {
            case VERSION_1 :
                readVersion1(file);
                break;
            default :
                throw new IncompatibleVersionStoreException(
                    Integer.toString(version));
        }
    }

    private void readVersion1(RandomAccessIF file) throws IOException {
        // Assigned directly instead of through the setters, so reading does not write the stamps
        // back.
        m_openTime = file.readLong();
        m_closeTime = file.readLong();
    }

    /**
     * Returns true if the BandTable was properly closed and no reindex
     * was in progress.
     * @return boolean
     */
    boolean verifyClosure() {
        // For example, open 2000 and close 1500 mean a table write began after the last clean
        // stamp and never finished, so this returns false.
        return getCloseTime() >= getOpenTime() && !isReindexingWhenOpened();
    }

    private void initBandIndexes() {
        // Replaces any existing map and discards all in-memory nodes; 30 is only the initial
        // capacity.
        m_bandIndexes = new HashMap(30);
    }

    private boolean haveBandIndexes() {
        return (m_bandIndexes != null);
    }

    /**
     * The lazy load covers the improper-close case, where the constructor skipped loading.
     */
    private HashMap getBandIndexes() throws StoreException, IOException {
        // load if it is not already in memory
        if (m_bandIndexes == null)
            loadBandIndexes();
        return m_bandIndexes;
    }

    /**
     * Requires the map to exist already; it is not loaded lazily here.
     */
    private BandIndex putBandIndex(BandIndex index, BandIndexNode node) {
        return (BandIndex)m_bandIndexes.put(index.getBandId(), node);
    }

    private synchronized void loadBandIndexes()
        throws IOException, StoreException {
        // Starts from an empty map, so anything previously in memory is dropped and only what
        // parses from the table remains.
        initBandIndexes();
        RandomAccessIF segment = getBandTableSegment();
        try {
            // seek to first entry
            segment.seek(BAND_TABLE_HEADER_LENGTH);
            // Each node's recorded address is where its length int begins, that is, the offset
            // before the readInt.
            long address = BAND_TABLE_HEADER_LENGTH;
            int nodeSize = segment.readInt();

            // node size of 0 indicates end of table...
            while (nodeSize > 0) {
                // The BandIndex constructor reads the node body from the current position, leaving
                // the pointer at the next node's length int.
                BandIndex index = null;
                try {
                    // Reports activity to the services once per node parsed.
                    m_services.getActivity().activity();
                    index = new BandIndex(m_services, segment);
                }
                catch (InvalidDataException e) {
                    Log.warning(
                        this,
                        201,
                        "BandManager Table is corrupted!  Reindexing...",
                        e);
                    // On a parse failure the map keeps only the nodes read so far, a background
                    // reindex of all bands starts, and the method returns without setting the next
                    // node address.
                    startReindex((BandId)null);
                    return;
                }
                catch (NPException e) {
                    Log.warning(
                        this,
                        202,
                        "BandManager Table is corrupted!  Reindexing...",
                        e);
                    startReindex((BandId)null);
                    return;
                }
                catch (StoreException e) {
                    Log.warning(
                        this,
                        202,
                        "BandManager Table is corrupted!  Reindexing...",
                        e);
                    startReindex((BandId)null);
                    return;
                }
                BandId band = index.getBandId();
                // The map cannot hold two nodes for one band, so a duplicate also triggers a full
                // reindex.
                if (m_bandIndexes.containsKey(band)) {
                    Log.warning(
                        this,
                        200,
                        "BandManager contains duplicate index entries for " + band + "!  Reindexing...");
                    startReindex();
                    return;
                }
                m_bandIndexes.put(band, new BandIndexNode(index, address));
                // Addresses advance by whatever each node occupied: nodes of 40 and 50 bytes sit
                // at 24 and 64, and the end marker is found at 114.
                address = segment.getPointer();
                nodeSize = segment.readInt();
            }
            setNextNodeAddress(address);
        }
        catch (EOFException e) {
            // Running past the segment end before reaching a zero marker means the table is
            // malformed.
            throw new StoreException("BandManager Table extends beyond its segment!");
        }
    }

    SegmentAllocator getAllocator() {
        return m_allocator;
    }

    /**
     * Sets the allocator.
     * @param allocator The allocator to set
     */
    protected void setAllocator(SegmentAllocator allocator) {
        m_allocator = allocator;
    }

    /**
     * Returns the number of bands managed by this store.
     */
    protected int getNumBands() {
        if (m_bandIndexes == null)
            return 0;
        return m_bandIndexes.size();
    }

    /**
     * Returns the number of Segments used by this manager.
     * 
     * @return 
     */
    protected int getNumUsedSegments() {
        int numUsedSegments = 0;
        for (
            Iterator bands = getBandIds().iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
           numUsedSegments += getNumUsedSegments(band);
        }
        return numUsedSegments;
    }

    /**
     * Returns the number of Segments used by a BandId.
     * 
     * @return 
     */
    protected int getNumUsedSegments(BandId band) {
        BandIndex bandIndex = getBandIndex(band);
        if (bandIndex == null)
            return 0;
        return bandIndex.getNumUsedSegments();
    }

    /**
     * Returns the number of Segments used by the Bands during
     * the given time range.
     * @param time
     * @return 
     */
    protected int getNumUsedSegments(TimeRange time) throws IOException {
        return getNumUsedSegments(getBandIds(), time);
    }

    /**
     * Returns the number of Segments used by a Band
     * during the given range of times.
     * @param time
     * @return 
     */
    protected int getNumUsedSegments(BandId bandName, TimeRange time)
        throws IOException {
        if (bandName == null)
            return 0;
        BandIndex bandIndex = getBandIndex(bandName);
        if (bandIndex == null)
            return 0;
        return bandIndex.getNumSegments(time);
    }

    /**
     * Returns the number of Segments used by a collection of Bandnames during
     * the given time range.  If the collection is null then all bands
     * are used.
     * @param time
     * @return 
     */
    protected int getNumUsedSegments(Collection bandIds, TimeRange time)
        throws IOException {
        if (bandIds == null)
            bandIds = getBandIds();
        int numSegments = 0;
        for (
            Iterator bands = bandIds.iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
            numSegments += getNumUsedSegments(band, time);
        }
        return numSegments;
    }

    private void addBandIndex(BandIndex index) throws IOException {
        // A new node goes at the current end of the table, where the end marker was.
        BandIndexNode node = new BandIndexNode(index, getNextNodeAddress());
        // Strict comparison: in a 4096-byte segment a 96-byte node at 4000 is refused, because
        // 4096 is not below 4096.
        if (!willFit(node))
            throw new StoreException("BandManager table is full.  Cannot accept anymore bands.");

        BandIndex prevIndex = putBandIndex(index, node);
        if (prevIndex != null)
            throw new StoreException("Band " + index.getBandId() + " already exists in table!");

        node.write(getBandTableSegment());
        // Advances past the new node; the end marker is not rewritten here but by the next flush
        // or table rewrite.
        setNextNodeAddress(getNextNodeAddress() + node.size());
    }

    protected BandIndex getBandIndex(BandId band)
        throws StoreException {
        // Null both for an unknown band and when the table could not be loaded.
        BandIndexNode bandNode = getBandIndexNode(band);
        if (bandNode == null)
            return null;

        return bandNode.getIndex();
    }

    private BandIndexNode getBandIndexNode(BandId band) {
        try {
            return (BandIndexNode)getBandIndexes().get(band);
        }
        catch (IOException e) {
            Log.warning(this, 57, "Could not find BandIndexNode for " + band, e);
            return null;
        }
    }

    private void removeBand(BandId band)
    throws StoreException, IOException {
        if (m_bandIndexes != null) {
            // Only nodes after the removed one move; a band that is not in the map leaves the
            // table untouched.
            BandIndexNode node = (BandIndexNode)m_bandIndexes.remove(band);
            if (node != null)
                shiftNodeAddresses(node.getAddress(), node.size());
        }
    }

    private boolean willFit(BandIndexNode node) throws IOException {
        int nodeSize = node.size();
        return getNextNodeAddress() + nodeSize < getBandTableSegment().getSize();
    }

    private void shiftNodeAddresses(long address, int nodeSize)
        throws StoreException, IOException {
        // Example: nodes at 24 (40 bytes), 64 (50 bytes) and 114 (30 bytes); removing the one at
        // 64 moves 114 to 64 and the next node address from 144 to 94.
        for (
            Iterator it = getBandIndexes().values().iterator();
            it.hasNext();
            ) {
            BandIndexNode node = (BandIndexNode)it.next();
            if (node.getAddress() > address)
                node.setAddress(node.getAddress() - nodeSize);
        }
        setNextNodeAddress(getNextNodeAddress() - nodeSize);
        // The rewrite stores the compacted nodes and recomputes the next node address from the
        // file pointer.
        writeBandIndexNodes();
    }

    private BandIndex createBand(BandId band)
        throws StoreException, IOException {
        if (Log.isDebug())
            Log.debug(this, 70, "Creating BandIndex for: " + band + "...");
        // Registered and written to the table immediately; addBandIndex throws StoreException when
        // the table is full.
        BandIndex index = new BandIndex(m_services, band);
        addBandIndex(index);
        if (Log.isVerbose())
            Log.verbose(this, 71, "BandIndex created for: " + band + ".");
        return index;
    }

	protected BandIndex findOldestBand()
		throws StoreException
		{
		BandIndex result = null;

		for (Iterator bands = getBandIds().iterator(); bands.hasNext();) {
		    BandId band = (BandId) bands.next();
		    BandIndex index = getBandIndex(band);
		    TimeRange time = index.getOverallTime();
		    TimeRange resultTime = (result == null) ? null : result.getOverallTime();
		    // The earliest start wins and ties go to the earlier end; 5-30 beats 10-15, and 5-20
		    // beats 5-30.
		    if (result == null ||
		        time.getStart() < resultTime.getStart() ||
		        (time.getStart() == resultTime.getStart() &&
		            time.getEnd() < resultTime.getEnd())) {
		        // found old time
				result = index;
			}
		}

		return result;
	}

    // Returns the allocation summary band segment (first segment, this is used
    // to store the bandNames and addresses of the table of contents for that band).
    private RandomAccessIF getBandTableSegment() throws IOException {
        // Obtained once from the allocator's first segment and cached until close.
        if (m_segment == null) {
                   m_segment =	getAllocator().getFirstSegment();
                   if (Log.isVerbose() && m_segment != null)
                       Log.verbose(this, 51, "Allocated Segment #" + ((Segment) m_segment).getSegmentId() + " for BandTable");
        
            if (m_segment == null)
                throw new IOException("SegmentAllocator has no free segments to give to BandManager!");
        }

        return m_segment;
    }

    /**
     * Gets a new segment, freeing the oldest segment if none is free.
     * 
     * @param band
     * @return segment
     * @throws IOException
     */
    public Segment getSegment(BandId band) throws IOException {
        if (Log.isDebug())
            Log.debug(this, 62, "Getting segment for " + band);
        Segment segment = getAllocator().allocate();
        // One eviction and one retry; if the allocator is still full the result is null, and
        // freeOldestSegment may instead throw ReindexingStoreException.
        if (segment == null) {
            freeOldestSegment();
            segment = getAllocator().allocate();
        }

        return segment;
    }

    /**
     * Gets a segment given it's id. This segment may or may not be
     * used at the moment; depending on the Band.
     * @param band
     * @param segmentId
     * @return segment
     */
    public Segment getSegment(BandId band, int segmentId) {
        if (Log.isDebug())
            Log.debug(this, 60, "Getting segment #" + segmentId + " for " + band);

        // band only appears in the log line; the allocator decides by id alone.
        return getAllocator().getSegment(segmentId);
    }

    /**
     * Gets a segment given it's id. 
     * 
     * @param band
     * @param segmentId
     * @return segment
     * @throws IOException
     */
    public Segment getSegmentForcibly(BandId band, int segmentId)
        throws IOException {

        if (Log.isVerbose())
            Log.verbose(this, 21, "Allocating Segment #" + segmentId + " for " + band + " forcibly!");

        return getAllocator().getSegmentForcibly(segmentId);
    }

    /**
     * Frees a Segment of the given Band.
     * 
     * @param band
     * @param segment
     */
    public void freeSegment(BandId band, Segment segment) {
        try {
            if (Log.isDebug())
                Log.debug(this, 61, "Freeing segment #" + segment.getSegmentId() + " for " + band);
            // Any failure, including one from the allocator, is rethrown as a StoreException
            // naming the segment id.
            getAllocator().deallocate(segment);
        }
        catch (Exception e) {
            throw new StoreException(
                "Cannot free segment #" + segment.getSegmentId(),
                e);
        }
    }

    /**
     * Signals that a band has been modified.  The band's entry in the
     * BandManager table is rewritten.
     * @param band
     */
    public void bandModified(BandId band) {
        try {
            // Unknown bands are ignored; for a known band only its own node is rewritten, at the
            // address it already has, which assumes the node still fits its old slot.
            BandIndexNode node = getBandIndexNode(band);
            if (node != null) {
                // Same open-then-close stamping as writeBandIndexNodes, so an interrupted node
                // write shows as an improper close.
                setOpenTime(System.currentTimeMillis());
                writeHeader();
                node.write(getBandTableSegment());
                setCloseTime(System.currentTimeMillis());
                writeHeader();
            }
        }
        catch (IOException e) {
            throw new StoreException(
                "Could not update BandManager table for " + band,
                e);
        }
    }

    // finds the BandIndex with oldest data, and frees the cluster with
    // oldest data
    void freeOldestSegment()
        throws IOException, ReindexingStoreException {
        // Picks the band whose oldest cluster has the smallest most-recent time, then deletes that
        // cluster.
        long oldestTime = Long.MAX_VALUE;
        BandIndex oldestBand = null;
        Set availableBands = getBandIds();

        for (
            Iterator bands = availableBands.iterator();
            bands.hasNext();
            ) {
            BandId band = (BandId) bands.next();
            try {
                BandIndex bandIndex = getBandIndex(band);
                if (bandIndex == null)
                    continue;
                long bandOldestTime =
                    bandIndex.getMostRecentTimeOfOldestCluster();
                // -1 means the band offers no cluster; bands reporting 500, -1 and 300 select the
                // one reporting 300.
                if (bandOldestTime > -1
                    && bandOldestTime < oldestTime) {
                    oldestTime = bandOldestTime;
                    oldestBand = bandIndex;
                }
            }
            catch (CorruptedStoreException e) {
                if (Log.isWarning())
                    Log.warning(this, 80, "Corruption discovered in ", e);
                // Starts a background reindex of that band and a waiter thread that frees a
                // segment afterwards if none is free; the caller gets ReindexingStoreException now
                // instead of a segment.
                startReindex(band);
                waitForReindexCompletionThenFreeSegment();
                throw new ReindexingStoreException();
            }
        }

        if (oldestBand == null) {
            // A reindex is already running and startReindex would refuse another one, so this
            // fails directly.
            if (isReindexInProgress()) {
                throw new StoreException("Cannot determine oldest segment!");
            }
            else {
                if (Log.isWarning())
                    Log.warning(this, 82, "Could not determine oldest band of " + availableBands.size() + " available bands.  Reindexing All Bands...");
                // Otherwise no band could name a cluster; that is answered with a full reindex and
                // the same waiter.
                startReindex((BandId) null);
                waitForReindexCompletionThenFreeSegment();
                throw new ReindexingStoreException();
            }
        }
        // now remove oldest cluster
        oldestBand.deleteCluster();
    }

    /**
     * For each of the given bands, copies the Clusters of the source within the
     * given time range into newly allocated Segments of this store.
     * 
     * @param monitor
     * @param source
     * @param range
     * @param bandsToCopy
     * @throws StoreException
     * @throws IOException
     */
    void copySegmentsFrom(
        ProgressMonitor monitor,
        BandManager source,
        TimeRange range,
        Collection bandsToCopy)
        throws StoreException, IOException
        {

        // Defaults: a null band list copies every band of the source, and a null range covers all
        // time.
        Set availableBands = source.getBandIds();

        if (bandsToCopy == null) {
            bandsToCopy = availableBands;
        }
        if (range == null) {
            range = new InclusiveExclusiveTimeRange(
                Long.MIN_VALUE,
                Long.MAX_VALUE);
        }
        int numBands = bandsToCopy.size();
        // 100 / max(n,1) is integer division done before the float conversion, so 3 bands get 33
        // points each, and a band with 4 clusters advances 8.25 per cluster.
        float percentPerBand = 100 / Math.max(numBands, 1);
        float percentDone = 0.0f;

        for (Iterator bands = bandsToCopy.iterator(); bands.hasNext();) {
            BandId bandId = (BandId) bands.next();
            if (!availableBands.contains(bandId)) {
                Log.warning(this, 403, "Band " + bandId + " does not exist in source");
            }
            if (Log.isDebug()) {
                    Log.debug(
                        this,
                        400,
                        "Copying Segments for " + bandId);
            }

            // Copy Clusters...
            BandIndex band = source.getBandIndex(bandId);
            if (band == null) {
                Log.warning(this, 406, bandId + " not available.");
                continue;
            }

            // Cluster ids double as source segment ids and are passed straight to
            // source.getSegment.
            int[] clusters = band.getClusterIds(range);
            if (clusters == null || clusters.length == 0) {
                Log.debug(
                    this,
                    402,
                    "No segments in " + bandId + " in " + range);
                monitor.setPercentDone(100);
                continue;
            }

            float percentPerCluster = percentPerBand / clusters.length;
            for (int i = 0; i < clusters.length; i++) {
                Segment srcSegment = source.getSegment(bandId, clusters[i]);
                // Allocated from this store, which may evict this store's oldest cluster when no
                // segment is free.
                Segment newSegment = getSegment(bandId);

                Log.debug(
                    this,
                    401,
                    "Copying Segment #"
                        + srcSegment.getSegmentId()
                        + " to new Segment #"
                        + newSegment.getSegmentId());
                newSegment.copyFrom(srcSegment);

                newSegment.flush();
                // The copied header still carries the source segment id, so it is rewritten to the
                // new id; only segment contents are copied, and no BandIndex of this store is
                // updated here.
                setClusterIdInSegment(newSegment);

                percentDone += percentPerCluster;
                monitor.setPercentDone((int)percentDone);
            }
        }
        monitor.setPercentDone(100);
        getAllocator().flush();
    }

    /**
            * Starts a re-index of all Bands in this store.
            * @return monitor
            */
    synchronized ProgressMonitor startReindex() throws StoreException {
        // A null band means all bands.
        return startReindex((BandId)null);
    }

    /**
            * Starts a re-index of the given Band in this store. Used when a Cluster corruption is
            * caught in a method.
            */
    private void startReindex(CorruptedStoreException e, int logNum) {
        // Uses the band named in the exception, where null means all bands; throws
        // ReindexingStoreException if a reindex is already running.
        if (Log.isWarning())
            Log.warning(this, logNum, "Corruption discovered in ", e);
        startReindex(e.getBandId());
    }

    /**
     * Starts a re-index of the given Band in this store.
     * @param band
     * @return monitor
     */
    synchronized ProgressMonitor startReindex(BandId band)
        throws StoreException {
        if (isReindexInProgress())
            throw new ReindexingStoreException();
        // The monitor is installed before the thread starts, so isReindexInProgress is true at
        // once and a second call is refused; the thread's reindex(band) reuses it, because it only
        // creates a monitor when none exists.
        if (getReindexMonitor() == null)
            setReindexMonitor(new ProgressMonitor("Reindex"));
        // The thread's reindex is synchronized on this manager, so it starts its work only after
        // this method releases the lock.
        new Reindexer(band).start();
        return getReindexMonitor();
    }

    /**
     * Starts a re-index of the given Band in this store.
     * Since this methods forces the reindex to occur in
     * the current thread the caller must handle all
     * intricacies of reindexing.
     * @param band
     */
    synchronized void reindex(BandId band) throws StoreException {
        // Runs in the calling thread and does not refuse when another reindex is in progress.
        if (getReindexMonitor() == null)
            setReindexMonitor(new ProgressMonitor("Reindex"));
        reindex(getReindexMonitor(), band);
    }

    /**
     * Starts a re-index of the given Band(s) in this store,
     * using the given ProgressMonitor.  Note that if band is
     * null then all Bands are re-indexed.
     * @param monitor
     * @param band
     */
    synchronized void reindex(ProgressMonitor monitor, BandId band)
        throws StoreException {

        // Setting the monitor marks the reindex as in progress before anything changes; the
        // finally block clears it whatever happens.
        setReindexMonitor(monitor);

        m_services.getActivity().activity();

        try {
            boolean reindexAll =
                band == null;
        // The writeHeader below records the reindex flag first, so a crash during the rebuild
        // makes the next open report an improper close.
        try {
            // make sure we're marked as reindexing
            writeHeader();

            long startTime = System.currentTimeMillis();

            if (reindexAll)
                Log.info(this, 100, "Reindexing All Bands...");
            else
                Log.info(this, 101, "Reindexing for " + band + "...");

            // flush all open clusters
            flushAllOpenClusters();

            // Open clusters are flushed before the cluster segments are scanned, so the scan reads
            // their latest content.
            if (reindexAll) {
                // Erase all the Band span tables
                Log.verbose(this, 108, "Erasing all Band Span Tables...");
                // A full reindex frees every span table segment (0-5% of progress) and writes an
                // empty band table; a single-band reindex only clears that band's index.
                int numSpanTables = freeAllSpanTables(new ProgressMonitor(monitor, 0, 5));
                removeAllIndexes();
                Log.info(this, 102, "Erased " + numSpanTables + " Band Span Tables.");
            }
            else {
                try
                    {
                    BandIndex index = getBandIndex(band);
                    if (index == null) {
                        Log.verbose(this, 114, "No band " + band + " to reindex.");
                    }
                    else {
                        index.clearIndex();
                    }
                }
                catch (CorruptedStoreException e)
                    {
                    // Corruption while clearing one band escalates to a full reindex in this
                    // thread; the return still runs the finally block below.
                    Log.error(this, 109,
                        "Error caught while reindex for " + band,
                        e);
                    //reindex everything
                    reindex(null);
                    return;
                }
            }

            // roll through the segments
            List clusterSegments = getClusterSegments(new ProgressMonitor(monitor, 5, 10));

            // With no cluster segments a full reindex has nothing to restore, and a single-band
            // reindex deletes that band's index, since nothing on disk belongs to it.
            if (clusterSegments.size() > 0) {

                Log.debug(this, 103, clusterSegments.size() + " Segments queued for processing...");

                long clustersStartTime = System.currentTimeMillis();
                // Clusters take 10-99% of the monitor; the log below reports the average
                // milliseconds per cluster, or 0 when none were restored.
                int numClusters =
                    reindexClusters(
                        new ProgressMonitor(monitor, 10, 99),
                         clusterSegments,
                        band,
                        reindexAll);

                long clusterTime =
                    System.currentTimeMillis() - clustersStartTime;

                        Log.info(this, 104, "Restored "
                    + numClusters + " Clusters of data" + (reindexAll ? "." : " for " + band)
                    + " in "
                    + clusterTime
                    + "ms ("
                    + (numClusters > 0 ? clusterTime / numClusters : 0)
                    + "ms/Cluster)");

                // Flush/close the band indexes...
                if (reindexAll) {
                    // A full reindex writes every node and flushes every index; a single-band one
                    // flushes that index and rewrites the table so its node matches.
                    flush();
                }
                else {
                    BandIndex band_ =  getBandIndex(band);
                    if (band_ != null) {
                         band_.flush();
                    }
                    writeBandIndexNodes();
                }

                // The allocator and the table are flushed in both cases, after the band indexes.
                getAllocator().flush();
                flush();
            }
            else {
                if (!reindexAll) {
                    // there are no segment data for the given Band
                    // so it's index should be removed
                    BandIndex index = getBandIndex(band);
                    index.delete();
                    removeBand(band);
                }
            }

            long endTime = System.currentTimeMillis();
            Log.info(this, 105, "Reindex" + (reindexAll ? "" : (" for " + band)) + " Complete in " + (endTime - startTime) + "ms");
        }
        catch (Exception e) {
            // Errors are logged and recorded on the monitor instead of thrown, so the reload and
            // header write below still run.
            Log.error(this, 106, "Error during Reindex: ", e);
            monitor.setException(e);
        }
        try {
            // The table is read back into a fresh map; the header is still written with the flag,
            // because the monitor is only cleared in the finally block.
            loadBandIndexes();
            writeHeader();
        }
        catch (IOException e) {
            Log.error(this, 107, "Error finishing Reindex.", e);
            monitor.setException(e);
        }
        }
        finally {
            try
                {
                // flag the reindex is completed so that when future exceptions occur the
                // reindex is triggered again
                monitor.setPercentDone(100);
                // Clearing the monitor ends the in-progress state, and the header write that
                // follows stores the version without the reindex flag.
                setReindexMonitor(null);
                writeHeader();
                }
            catch (IOException e)
                {
                Log.error(this, 106, "Error after Reindex: ", e);
                }
            }
    }

    /**
     * Never throws: a failure on one band is logged and the other bands are still flushed.
     */
    private void flushAllOpenClusters() {

        // flush all open clusters
        try {
            Log.info(this, 200, "Flushing all open Clusters");
            for (Iterator it = getBandIndexes().keySet().iterator();
                it.hasNext();
                ) {
                BandId bandId = (BandId)it.next();
                try {
                    BandIndex bandIndex = getBandIndex(bandId);

                    Cluster cluster = bandIndex.getCurrentCluster();
                    int numPackets = cluster.flush();
                    Log.info(this, 202, "Flushed " + numPackets + " for current cluster for " + bandId);
                }
                catch (Exception e) {
                    Log.warning(this, 201, "Could not flush current cluster for " + bandId, e);
                }
            }
        }
        catch (Exception e) {
            Log.warning(this, 203, "Could not flush current clusters", e);
        }
    }

    private List getClusterSegments(ProgressMonitor monitor)
        throws IOException {

        // Segment 0 is never examined, because the loop starts at id 1.
        int numSegments = getAllocator().getNumSegments();
        float percentPerSegment = (float)100 / numSegments;
        float percentDone = 0;

        List clusters = new ArrayList();
        Log.verbose(this, 110, "Processing " + numSegments + " segments...");
        for (int segmentId = 1; segmentId < numSegments; ++segmentId) {
            byte[] segmentHeader = getAllocator().readSegmentHeader(segmentId);
            // Segments whose header cannot be read are skipped and, unlike in freeAllSpanTables,
            // do not advance the progress.
            if (segmentHeader != null) {
                // Only cluster headers are collected; band table, span table and free segments
                // pass silently, and an unknown header is only logged. The list comes out in
                // ascending segment id order, which defragment relies on.
                int segmentType = Header.whichID(segmentHeader, SEGMENT_HEADERS);
                switch (segmentType) {
                    case 0 : // Band
                        break;
                    case 1 : // Cluster
                        {
                            Segment segment = getAllocator().getSegment(segmentId);
                            clusters.add(segment);
                        }
                        break;
                    case 2 : // Band span
                        break;
                    case 3 : // free segment
                        break;
                    default :
                        {
                            String readString =
                                Header.makeString(segmentHeader);
                            Log.warning(this, 111, "Unknown header for Segment #" + segmentId + ": " + readString);
                        }
                }
                if (segmentId % 500 == 0)
                    Log.verbose(this, 112, segmentId + " segments processed so far...");
                percentDone += percentPerSegment;
                // 200 segments advance 0.5 points each, truncated to whole percents when reported.
                monitor.setPercentDone((int)percentDone);
                m_services.getActivity().activity();
            }
        }
        monitor.setPercentDone(100);

        return clusters;
    }

    private void setClusterIdInSegment(Segment segment) throws IOException {
        // Reads the cluster header at offset 0 and rewrites it only when its id differs from the
        // segment id.
        segment.seek(0);
        ClusterHeader clusterHeader = new ClusterHeader(segment);
        // Reindexing frees segments and resets indexes by the header's cluster id, so that id must
        // name the segment the cluster now lives in.
        if (clusterHeader.getClusterId() != segment.getSegmentId()) {
            // reset cluster id in header
            clusterHeader.setClusterId(segment.getSegmentId());
            segment.seek(0);
            clusterHeader.write(segment, true);
            segment.flush();
        }
    }

    static SegmentValidator getSegmentValidator() {
        // Built from three of the four SEGMENT_HEADERS ids, leaving out the free-segment id.
        return new HeaderSegmentValidator(
            new byte[][] { START_ID, ClusterHeader.START_ID, BandSpanTable.START_ID});
    }

    int freeAllSpanTables(ProgressMonitor monitor)
        throws IOException {
        // Walks ids 1 to numSegments - 1, freeing every segment with a span table header, and
        // returns how many were freed.
        int numSegments = getAllocator().getNumSegments();
        float percentPerSegment = (float)100 / numSegments;
        int numSpanTables = 0;
        float percentDone = 0;

        for (int segmentId = 1; segmentId < numSegments; ++segmentId) {
            byte[] segmentHeader = getAllocator().readSegmentHeader(segmentId);
            if (segmentHeader != null) {
                int segmentType =
                    Header.whichID(segmentHeader, SEGMENT_HEADERS);
                switch (segmentType) {
                    case 0 : // Band
                        break;
                    case 1 : // Cluster
                        break;
                    case 2 : // Band span
                        {
                            Segment segment = getAllocator().getSegment(segmentId);
                            getAllocator().deallocate(segment);
                            numSpanTables++;
                        }
                        break;
                    case 3 : // free segment
                        break;
                    default :
                        {
                            String readString =
                                Header.makeString(segmentHeader);
                            Log.warning(this, 130, "Unknown header for Segment #" + segmentId + ": " + readString);
                        }
                }
                if (Log.isVerbose() && segmentId % 1000 == 0)
                    Log.verbose(this, 131, "Inspected " + segmentId + " of " + numSegments + " segments so far...");
            }
            // Advances for every id, readable or not, so 100 segments move the monitor one point
            // each.
            percentDone += percentPerSegment;
            monitor.setPercentDone((int)percentDone);
            m_services.getActivity().activity();
        }
        monitor.setPercentDone(100);

        return numSpanTables;
    }

    /*
     * Removing all indexes prepares for a reindex of all bands.
     */
    private void removeAllIndexes() throws IOException {
        // Remove all BandIndex entries from the BandMgr
        initBandIndexes();
        // The empty table is written with its end marker at 24, which also becomes the next node
        // address.
        setNextNodeAddress(BAND_TABLE_HEADER_LENGTH);
        writeBandIndexNodes();
    }

	private int reindexClusters(
	    ProgressMonitor monitor,
	    List clusters,
	    BandId band,
	    boolean reindexingAll) {
		// Counts the clusters actually reindexed; failures and clusters of other bands are not
		// counted.
		int numClustersRestored = 0;
		
		// Iterate over all the cluster segments
		int totalClusters = clusters.size();
		// 100 divided by the cluster count; reindex calls this only with a non-empty list.
		float percentPerCluster = (float)100 / totalClusters;
		float percentDone = 0;
		Log.info(this, 140, "Processing " + totalClusters + " Clusters...");
		for (
		    Iterator it = clusters.iterator();
			it.hasNext();
			) {
		    Segment segment = (Segment) it.next();
		    try
    	    {
            	// Each segment is parsed as a Cluster; a parse failure lands in the catch below
            	// and the loop continues.
            	Cluster cluster = new Cluster(segment, m_services.getActivity());
            
            	BandId clusterBandName = cluster.getBandId();
            	// A cluster with no band is freed; otherwise it is reindexed when all bands are
            	// being rebuilt or when it belongs to the requested band, and skipped in any other
            	// case.
            	if (clusterBandName == null) {
            	    Log.warning(this, 158, "Cluster #" + cluster.getClusterId() + " has no data to reindex.");
            	    // free this segment!
            	    freeSegment(null, getSegment(null, cluster.getClusterId()));
            	}
            	else if (reindexingAll
            		|| band == null
            		|| clusterBandName.equals(band)) {
            	        // ...and we're reindexing either all Bands or clusterBandName
                	    
                    		if (Log.isDebug())
                        	    Log.debug(
                            		this,
                            		141,
                            		"Reindex "
                                + monitor.getPercentDone()
                                + "% complete...");
                	    
                    		reindexDataFromCluster(
                        		cluster);
                    		numClustersRestored += 1;
            	}
            
    		// Progress advances only after a successful pass, so failed clusters leave a gap in
    		// the reported progress.
    		percentDone += percentPerCluster; 
    		monitor.setPercentDone((int)percentDone);
    		m_services.getActivity().activity();
        	}	
        	catch (Exception e)
    	        {
    		Log.error(this, 113, "Error while recovering Cluster #" + segment.getSegmentId() + ".  Data lost.", e);
    	        }
            } // end iterator
        return numClustersRestored;
        }

    private void reindexDataFromCluster(Cluster cluster) {
    	
        // Never throws; errors are logged and the cluster's data stays unindexed.
        Log.info(this, 150, "Reading data from Cluster #" + cluster.getClusterId() + "...");
        try {
            BandId band = cluster.getBandId();
            if (band == null) {
                Log.warning(this, 156, "Cluster #" + cluster.getClusterId() + " has no data to reindex.");
                freeSegment(null, getSegment(null, cluster.getClusterId()));
                return;
            }

            PacketRangeList availableRanges =
                cluster.getAvailableRanges();
            // A cluster without any packet ranges is freed for reuse.
            if (availableRanges == null
                || availableRanges.size() < 1) {
                Log.info(this, 157, "Cluster #" + cluster.getClusterId() + ": is empty.  Freeing it for future use.");
                freeSegment(null, getSegment(null, cluster.getClusterId()));
                return;
            }

            // A band seen only in cluster data gets a new index, and the table is rewritten at
            // once so the new node is on disk.
            BandIndex index = getBandIndex(band);
            if (index == null) {
                index = createBand(band);
                writeBandIndexNodes();
            }
            
            // setCurrentCluster runs for every cluster of the band in scan order, followed by a
            // reset of the index with this cluster's ranges, id and packet count, then a flush.
            index.setCurrentCluster(cluster);

            // reset the band index with the ranges of this cluster
            int numPackets = cluster.getNumPackets();
            index.resetIndexWithCluster(availableRanges, cluster.getClusterId(),numPackets);
            index.flush();

            Log.info(this, 155, "Cluster #"
                + cluster.getClusterId()
                + ": Reindexed "
                + numPackets
                + " packets.");
        }
        catch (Exception e) {
            Log.error(this, 153, "Could not reindex Cluster #" + cluster.getClusterId(), e);
        }
    }

    /**
     * @return true while a reindex is running
     */
    boolean isReindexInProgress() {
        return getReindexMonitor() != null;
    }

    public int getReindexPercentLeft() {
        // For example, 30% done gives 70; the result is -1 when no reindex is running.
        return isReindexInProgress()
            ? 100 - getReindexMonitor().getPercentDone()
            : -1;
    }

    /**
     * Sets the reindexMonitor.
     * @param reindexMonitor The reindexMonitor to set
     */
    void setReindexMonitor(ProgressMonitor reindexMonitor) {
        m_reindexMonitor = reindexMonitor;
    }

    /**
     * Returns the reindexMonitor.
     * @return ProgressMonitor
     */
    ProgressMonitor getReindexMonitor() {
        return m_reindexMonitor;
    }

    private void waitForReindexCompletionThenFreeSegment() {
        // Polls every 2.5 seconds until the monitor is cleared, then frees the oldest cluster only
        // if the allocator still has no free segment.
        new Thread("WaitForReindex") {

            /* (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            public void run() {
                while (isReindexInProgress()) {
                    try {
                        Thread.sleep(2500);
                    }
                    catch (InterruptedException e) {
                        // ignore
                    }
                }
                try {
                    if (getAllocator().getNumFreeSegments() < 1) {
                        // we could not free up a segment while Reindexing
                        // so lets try again now that it's done reindexing
                        freeOldestSegment();
                    }
                }
                catch (Exception e) {
                    // Thrown in this helper thread, so it ends the thread and is never seen by the
                    // caller that triggered the wait.
                    throw new StoreException(e);
                }
            }
        }.start();
    }

    // - - - - - - - - - - - - - - - - - - - - - 
    // INNER CLASS
    // - - - - - - - - - - - - - - - - - - - - - -

    private class Reindexer extends Thread {

        /**
         * The band to rebuild, where null means all bands.
         */
        private BandId m_band;

        /**
         * Requires the BandName to work on
         */
        public Reindexer(BandId band) {
            super("Reindexer");

            m_band = band;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run() {
            super.run();
            // Goes through reindex(BandId), which reuses the monitor that startReindex installed.
            reindex(m_band);
        }
    }

    synchronized void defragment(ProgressMonitor monitor)
        throws IOException {
        // Nothing is done unless the allocator reports fragmentation.
        if (!getAllocator().isFragmented()) {
                           
               Log.verbose(this, 698, "Not fragmented.");
            monitor.setPercentDone(100);
            return;
        }
        Log.info(this, 600, "Defragmenting...");
        
        // Open clusters are flushed so the segment copies below carry their latest content.
        flushAllOpenClusters();
        
        // Eliminate the SpanTable data.
        // The rebuild will be done after the copies.
        
        int numSpanTables = freeAllSpanTables(new ProgressMonitor(monitor, 0, 5));

           if (Log.isDebug())
            Log.debug(this, 601, "Erased " + numSpanTables + " Band Span Tables.");
        monitor.setPercentDone(15);

        // Ids of the segments that are free before any move.
        int [] freeSegments = getAllocator().getFreeSegments();
        int nextFreeSegmentIndex = 0;

        List clusters = getClusterSegments(new ProgressMonitor(monitor, 5, 10));

        float percentDone = 15;
        // Integer division: with 3 clusters each move adds 13 points, starting from 15, before the
        // reindex takes the monitor from 55 to 100.
        float percentPerCluster = 40 / clusters.size();
        int numSegmentsMoved = 0;

        // Start at the end of the file and move towards the first free space.
        for (
            int i = clusters.size() - 1;
            i > -1 ;
            ) {
            Segment segment = (Segment) clusters.get(i);
            // Walks the clusters from the highest id down and moves each into the next free id
            // while the cluster sits at or above it. For example, clusters at 2, 5 and 9 with free
            // ids 3 and 4 move 9 to 3 and 5 to 4, then stop at 2 because the free ids are used up.
            if (nextFreeSegmentIndex < freeSegments.length
                && segment.getSegmentId() >= freeSegments[nextFreeSegmentIndex]) {
                Segment newSegment =
                    getAllocator().allocate(freeSegments[nextFreeSegmentIndex++]);

                if (Log.isDebug())
                    Log.debug(this, 602, "Moving Cluster #" + segment.getSegmentId() + " to #" + newSegment.getSegmentId());

                newSegment.copyFrom(segment);

                // The old segment is released only after its content has been copied.
                getAllocator().deallocate(segment);

                // The moved cluster's header still names its old segment, so it is corrected to
                // the new id.
                setClusterIdInSegment(newSegment);

                numSegmentsMoved += 1;
                percentDone += percentPerCluster;
                monitor.setPercentDone((int)percentDone);

                i -= 1;
            }
            else {
                // Stops at the first cluster below the next free id, or when the free ids run out;
                // the remaining clusters keep their segments.
                if (Log.isDebug())
                    Log.debug(this, 603, "Cluster #" + segment.getSegmentId() + " to #" + ((Segment) clusters.get(0)).getSegmentId() + " not being moved.");
                break;
            }
        }

        getAllocator().resetNextAllocation();

        // The indexes still hold the current clusters at their old segments, which the reindex
        // would flush back there, so they are dropped first.
        removeAllIndexes();

        // The full reindex finds the moved clusters by scanning segment headers and rebuilds the
        // band indexes from them.
        reindex(new ProgressMonitor(monitor, 55, 100), null);
        monitor.setPercentDone(100);

        Log.info(this, 699, "Defragment complete: " + numSegmentsMoved + " clusters moved.");
    }

}
