/*
 * Keeps the on-store index for one band's packets. Packets go into the current Cluster, a data
 * segment. Each packet also updates an in-memory summary (overall time and sequence range,
 * geographic region, packet count, available ranges) and adds a BandSpan to the current
 * BandSpanTable. Span tables form a chain linked backwards through their previous file ids,
 * starting at the current span table id, and most queries and deletions walk that chain from
 * newest to oldest. Clusters and span tables are loaded lazily through two small caches. When a
 * loaded cluster or table turns out unclosed, out of sync or invalid, its spans are rebuilt from
 * the cluster's packets. write and read persist the summary together with the current cluster and
 * span table ids.
 */
package ca.syberia.store;

import ca.syberia.geographic.MapLocation;
import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.MapRegionIF;
import ca.syberia.io.Header;
import ca.syberia.io.Segment;
import ca.syberia.io.Storable;
import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.IntRangeList;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeIF;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.InvalidDataException;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.store.listener.ObjectStoreNotifier;
import ca.syberia.store.listener.ObjectsDeletedInfoNotification;
import ca.syberia.store.listener.ObjectsDeletedNotification;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** Maintains an index of band data.
 *
 */

public class BandIndex implements Storable
{
    // Constants
    private static final int SIZE_OF_BAND_ID_LENGTH   	= 2;
    /**
     * Fixed byte count that getSize adds to the band id bytes, the id length prefix and the
     * alignment padding; it has to stay equal to the bytes write emits apart from those three
     * parts.
     */
    private static final int BAND_INDEX_HEADER_BASE_LENGTH = 60;
    /**
     * Width of the short length prefix written before the band id bytes; together with the id
     * length it decides how much alignment padding write adds and read skips.
     */
    private static final short SIZE_OF_BANDID_LENGTH	= 2;

    // file identifier
    private static final byte[] PADDING = {0,0,0,0};
    /**
     * Capacity shared by the cluster cache and the span table cache; when a cache already holds
     * this many entries, one entry picked by HashMap iteration order is evicted before a new one
     * is added.
     */
    private static final int CLUSTER_CACHE_SIZE = 2;
    /**
     * Header markers: write picks one of these three from the range type, and read maps a match at
     * index 0, 1 or 2 back to unknown, contiguous or separate.
     */
    protected static final byte[] START_ID = {(byte)'C',(byte)'H',(byte)'I',(byte)'X'};
    protected static final byte[] START_ID_CONTIGUOUS = {(byte)'B',(byte)'I',(byte)'X',(byte)'C'};
    protected static final byte[] START_ID_SEPARATE = {(byte)'B',(byte)'I',(byte)'X',(byte)'S'};

    // range type
    private static final byte TYPE_UNKNOWN = 0;
    /**
     * Range type is fixed by the first packet seen (or the first range in resetIndexWithCluster)
     * and decides which PacketRange class holds the overall range.
     */
    private static final byte TYPE_CONTIGUOUS = 1;
    private static final byte TYPE_SEPARATE = 2;

    /**
     * Shared services supplying the space manager that hands out and frees segments, the listener
     * notifier, and the activity signal sent during long loops.
     */
    private final StoreServices m_services;
    /**
     * In-memory cache of recently put packets; getUsingSequenceAndTime and getMostRecentPacket
     * consult it before or alongside the clusters.
     */
    private BandCache m_cache;

    /**
     * Count of segments allocated to this band, clusters and span tables alike; getNewSegment and
     * resetIndexWithCluster add to it, deleteSegment subtracts, and delete expects it to reach
     * zero.
     */
    private int m_numUsedSegments;
    private BandId m_bandId;
    /**
     * UTF-8 bytes of the band id, computed once on first use by getBandIdBytes.
     */
    private byte[] m_bandIdBytes;

    /**
     * Bounding region of every packet location seen; starts as an empty MapRectangle and only
     * grows.
     */
    private MapRegionIF m_geoRegion;
    /**
     * Null until initOverallRange runs; the empty state uses inverted sentinel bounds (start
     * Long.MAX_VALUE, end Long.MIN_VALUE) so the first real value replaces them.
     */
    private PacketRange m_overallRange;
    private byte m_rangeType = TYPE_UNKNOWN;

    /**
     * Built lazily from all span tables; null means not built yet or nothing available, and
     * addAvailableRange only adds to it once it exists.
     */
    private PacketRangeList m_availableRanges;

    /**
     * Loaded lazily from m_currentClusterId by getCurrentCluster; an id of -1 means the band has
     * no cluster yet.
     */
    private Cluster m_currentCluster;

    private int m_currentClusterId = -1;
    /**
     * Same lazy pattern as the cluster: the table object is loaded from m_currentSpanTableId on
     * demand, and -1 means no table exists.
     */
    private BandSpanTable m_currentSpanTable;
    private int m_currentSpanTableId = -1;

    /**
     * Caches keyed by Integer segment id; the current cluster and current span table are kept out
     * of them and held in their own fields instead.
     */
    private HashMap m_clusterCache;
    private HashMap m_spanTableCache;

    /**
     * -1 means the count is unknown and getNumPackets must compute it from the available
     * sequences; while it is -1 the increment and decrement helpers leave it alone.
     */
    private int m_numPackets = -1;

    /**
     * Cluster id of the last span written by updateIndex or resetIndexWithCluster.
     */
    private int m_prevClusterId = -1;

    /**
     * Starts true so the first flush after construction really writes; put, delete and the rebuild
     * paths set it again.
     */
    private boolean m_needsFlush = true;

/**
 * Constructor
 *
 */

    protected BandIndex ( StoreServices services, BandId bandId ) throws StoreException
    {
        // A new band starts with an empty cache and region and zero segments; both ids stay -1, so
        // no cluster or span table exists until the first put.
        m_services = services;

        setCache(new BandCache());
        setBandId(bandId);

        setGeoRegion(new MapRectangle());

        setNumUsedSegments(0);
    }

/**
 * Constructor
 *
 */

    protected BandIndex ( StoreServices services, DataInput file ) throws IOException, StoreException
    {
        // The cache must exist before read runs, and read restores the ids from which the current
        // cluster and span table are later loaded lazily.
        m_services = services;
        setCache(new BandCache());

        this.read(file);
    }

/**
 * Put a data object into the band.  Adding it to the index of this BandIndex and write it to the store.
 *
 * @param packet the object to be added to the band data and index.
 *
 */

    protected synchronized void put( NPPacket packet ) throws IOException, StoreException
    {
        try
        {
            // Marked dirty first so that a later flush writes this packet even if a step below
            // throws.
            setNeedsFlush(true);

            BandId id = packet.getBandId();

            // A packet for another band is rejected before it reaches the cache or any cluster.
            if ( ! id.equals(getBandId()) )
                throw new StoreException("Expected bandName: " + getBandId() + ".  Got " + id);

            // The packet enters the memory cache before the cluster, so it stays cached even if
            // both cluster attempts below fail.
            getCache().add(packet);

            // May load the cluster from the store and repair its index spans on the way, see
            // getCurrentCluster.
            Cluster cluster = getCurrentCluster();

            if ( cluster == null )
            {
                if (Log.isDebug())
                    Log.debug(this,80,getBandId() + ": Creating first Cluster");

                // The first cluster gets a newly allocated segment, which also adds one to the
                // used segment count.
                cluster = createCluster();
                setCurrentCluster(cluster);
            }

            // A false result means the cluster rejected the packet; the fallback then closes it
            // and starts a fresh cluster.
            boolean success = cluster.put(packet);

            if ( ! success )
            {
                // If we cannot put in cluster, need to flush and get new one
                if (Log.isDebug())
                    Log.debug(this,82,getBandId() + ": Packet rejected from Cluster(#" + cluster.getClusterId() + ").  Flushing and creating new Cluster...");

                // The old cluster is closed before the new one becomes current; setCurrentCluster
                // also tells the span table to close its open spans for the new cluster id.
                int num = cluster.close();

                if(Log.isVerbose())
                    Log.verbose(this,83, getBandId() + ": Flushed " + num + " packets in Cluster #" + cluster.getClusterId());

                // Create new cluster and make it the current one
                cluster = createCluster();
                setCurrentCluster(cluster);

                // Second and final attempt on an empty cluster; a rejection here is reported as
                // the store running out of resources.
                success = cluster.put(packet);
            }

            if ( ! success )
                throw new StoreException("Store is out of resources for Band: " + id);

            // The index changes only once a cluster has accepted the packet; the current span
            // table may still be null here, in which case putSpan creates one.
            updateIndex(getCurrentSpanTable(), packet, cluster.getClusterId());
        }
        catch (CorruptedStoreException cse)
        {
            // Tags the corruption with this band's id before passing it on, so callers know which
            // band failed.
            cse.setBandId(getBandId());
            throw cse;
        }
    }

/**
 * Update the BandIndex for the given packet.
 *
 */

    protected synchronized void updateIndex (BandSpanTable spanTable, NPPacket packet, int clusterId) throws IOException, StoreException
    {
        // The first packet decides contiguous or separate, and any overall range read from the
        // header is rebuilt with the matching class while keeping its bounds.
        if ( m_rangeType == TYPE_UNKNOWN )
        {
            setRangeType(packet);
            updateOverallRangeToNewRangeType();
        }

        // Counts the packet only when the total is known, so a -1 count stays unknown and is
        // recomputed later.
        incrementNumPackets();

        int seqNo = packet.getSeqNo();
        long stime = packet.getTime();
        long etime = packet.getEndTime();
        if ( m_overallRange == null )
            initOverallRange();

        // Widens the overall sequence, time, available ranges and region; addAvailableRange does
        // nothing when the list has not been built yet.
        updateOverallSequence(seqNo);
        updateOverallTime(stime,etime);
        addAvailableRange(packet.getPacketRange());
        extendGeoRegion(packet.getLocation());

        // Get the start time of BandSpan
        if ( m_prevClusterId != clusterId )
            stime = packet.getTime();

        // Get start/end time of BandSpan to keep track
        BandSpan span = BandSpanFactory.createBandSpan(stime,etime,clusterId,packet.getSeqNo(),packet.isContiguous());
        // putSpan may link in a new span table when the given one is full or null.
        putSpan(spanTable,span);

        m_prevClusterId = clusterId;
    }

    private void setRangeType(NPPacket packet)
    {
        if ( packet.isContiguous() )
            m_rangeType = TYPE_CONTIGUOUS;
        else
            m_rangeType = TYPE_SEPARATE;
    }

    /**
     * An instantaneous range counts as separate data; any other range counts as contiguous.
     */
    private void setRangeType(PacketRangeIF range)
    {
        if ( range.isInstantaneous() )
            m_rangeType = TYPE_SEPARATE;
        else
            m_rangeType = TYPE_CONTIGUOUS;
    }

    /**
     * Re-adds the index entries of one cluster from its packet ranges. The packet count is set to
     * numPackets, not added to it, and one used segment is counted.
     */
    protected synchronized void resetIndexWithCluster(Collection ranges, int clusterId, int numPackets) throws IOException, StoreException
    {
        // need to update the range type
        if ( ranges.size() > 0 && m_overallRange == null )
        {
            if ( m_rangeType == TYPE_UNKNOWN)
                setRangeType((PacketRangeIF)ranges.iterator().next());

            initOverallRange();
        }

        setNeedsFlush(true);

        Iterator it = ranges.iterator();

        while ( it.hasNext() )
        {
            PacketRangeIF cRange = (PacketRangeIF)it.next();

            // Both ends are passed so the stored last sequence ends one past the range's last
            // number; a range with sequences 10 to 14 leaves first 10 and last 15.
            updateOverallSequence(cRange.getFirstSeqNo());
            updateOverallSequence(cRange.getLastSeqNo());
            updateOverallTime(cRange.getStartTime(),cRange.getEndTime());

            // Get start/end time of BandSpan to keep track
            BandSpan span = (BandSpan)cRange.create(BandSpanFactory.instance());
            span.setClusterId(clusterId);
            putSpan(getCurrentSpanTable(),span);

            m_prevClusterId = clusterId;

            // Signals activity once per range so a long rebuild is not seen as idle.
            m_services.getActivity().activity();
        }

        setNumPackets(numPackets);
        incrementNumUsedSegments();
   }


    private void putSpan(BandSpanTable spanTable, BandSpan span) throws IOException, StoreException
    {
        // With no table yet, createSpanTable makes a new one and also makes it current.
        if ( spanTable == null )
            spanTable = createSpanTable();
        try
        {
            boolean success = spanTable.put(span);

            // A false result means the table cannot take more spans; a new table is created and
            // linked to the old one as its previous table.
            if ( ! success)
            {
                success = createSpanTable().put(span);

                if ( ! success )
                    throw new StoreException("Error trying to create a new BandSpanTable segment.");
            }
        }
        catch ( InvalidSpanException ise )
        {
            // An invalid span triggers a rebuild of the index from the affected clusters instead
            // of propagating; the span is not put again afterwards.
            reconstructIndex(ise);
        }

    }


/**
 * Close the BandIndex for these band objects.
 *
 */

    protected synchronized int close() throws IOException
    {
        // Closing always flushes, even when nothing is dirty, and then empties both caches; the
        // current cluster and span table stay referenced.
        int numFlushed = flush(true);

        clearCachedClusters();
        clearCachedSpanTables();

        return numFlushed;
    }

    private boolean isNeedsFlush()
    {
        return m_needsFlush;
    }

    private void setNeedsFlush(boolean b)
    {
        m_needsFlush = b;
    }

/**
 * Flush the band data index to the store.
 *
 */

    protected synchronized int flush() throws IOException
    {
        return flush(false);
    }

    /**
     * Returns the number of packets the cluster flushed; the span table is flushed or closed after
     * the cluster so it is the later of the two writes.
     */
    private int flush(boolean forClosing) throws IOException
    {
        // A plain flush with nothing dirty does no I/O and reports zero packets.
        if ( ! isNeedsFlush() && ! forClosing )
            return 0;

        try
        {
            long time = System.currentTimeMillis();

            Cluster cluster = getCurrentCluster();

            // With no cluster there is nothing to write, and the dirty flag stays set.
            if ( cluster == null )
                return 0;

            int clusterId = cluster.getClusterId();

            // Flush Cluster to new segment
            int num;
            if ( forClosing )
                num = cluster.close();
            else
                num = cluster.flush();


            // Flush SpanTable to new segment
            BandSpanTable currentSpanTable = getCurrentSpanTable();
            // spans stays 0 when closing because close reports no count; spanId stays -1 when no
            // table exists.
            int spans = 0;
            int spanId = -1;
            if ( currentSpanTable != null )
            {
                spanId = currentSpanTable.getFileId();
                try
                {
                    if ( forClosing )
                        currentSpanTable.close(false);
                    else
                        spans = currentSpanTable.flush();
                }
                catch ( IOException ioe )
                {
                    Log.error(this,26, "BandSpanTable #" + spanId + " Error flushing ",ioe);
                    throw ioe;
                }

                // After the write, the table's current cluster id is forced to the cluster just
                // flushed, so both agree on the next open.
                if ( currentSpanTable.getCurrentClusterId() != clusterId )
                {
                    if ( Log.isWarning() )
                        Log.warning(this,6,getBandId() + " Current Cluster #" + clusterId + ", but SpanTable has " + currentSpanTable.getCurrentClusterId() + ".  Changing it.");
                    currentSpanTable.setCurrentClusterId(clusterId);
                }
            }

            if (Log.isVerbose())
                Log.verbose(this,5,getBandId() + ": Flushed " + num + " packets in Cluster #" + clusterId + " (" + spans + " spans in SpanTable #" + spanId + ") in " + (System.currentTimeMillis()-time) + "ms");

            // Cleared only after both writes succeed, so a failure leaves the index dirty.
            setNeedsFlush(false);

            return num;
        }
        catch (InvalidSpanException ise)
        {
            // After a rebuild the whole flush is run again; this repeats until a flush succeeds or
            // reconstructIndex throws.
            reconstructIndex(ise);
            return flush(forClosing);
        }

    }

/**
 * Create a new cluster in a newly allocated segment.  The segment id becomes the cluster id.
 *
 * @return a Cluster
 */

    private synchronized Cluster createCluster() throws IOException, StoreException
    {
        Segment seg;

        seg = getNewSegment();

        return createCluster(seg);
    }

    private synchronized Cluster createCluster(Segment seg) throws IOException
    {
        int segId = seg.getSegmentId();

        // Segment ids of zero or below are refused; the segment id becomes the cluster id.
        if (segId <= 0 )
            throw new StoreException("Segment id #" + segId + " is not allowed for a Cluster");

        // The constructor that takes an id sets up a new cluster, while openCluster uses the one
        // without an id to read an existing cluster.
        Cluster cluster = new Cluster(seg, segId, m_services.getActivity());

        if (Log.isVerbose())
            Log.verbose(this,9,getBandId() + ": Created Cluster #" + cluster.getClusterId());

        return cluster;
    }

    private synchronized Cluster openCluster(Segment seg) throws IOException
    {
        Cluster cluster = new Cluster(seg, m_services.getActivity());

        if (Log.isVerbose())
            Log.verbose(this,6,getBandId() + ": Opened Cluster #" + cluster.getClusterId());

        // A cluster rebuilt while opening has lost the link to its spans, so they are rebuilt into
        // the current span table when one exists.
        if ( cluster.wasReconstructed() )
        {
            Log.warning(this,7,getBandId() + ": Cluster #" + cluster.getClusterId() + " requires index to be rebuilt.");
            BandSpanTable spanTable = getCurrentSpanTable();

            if ( spanTable == null )
            {
                Log.error(this,8,getBandId() + " Cluster #" + getCurrentClusterId() + " was not closed.  Could not fix because SpanTable #" + getCurrentSpanTableId() + " not found.");
            }
            else
                reconstructSpansForCluster(spanTable,cluster);
        }

        return cluster;
    }

    private synchronized BandSpanTable createSpanTable() throws IOException, StoreException
    {
        if(Log.isDebug())
            Log.debug(this,11,getBandId() + ": Creating new BandSpanTable...");

        BandSpanTable currentSpanTable = getCurrentSpanTable();

        // Close current Segment and link previous to new present segment
        int prevId = -1;
        // The old table is closed with true before the new one is made, and its id becomes the new
        // table's previous id; the first table gets -1.
        if (currentSpanTable != null )
        {
            currentSpanTable.close(true);
            prevId = currentSpanTable.getFileId();
        }

        Segment seg = getNewSegment();
        BandSpanTable spanTable = createSpanTable(seg,prevId);

        // Make this BandSpanTable the current one
        setCurrentSpanTable(spanTable);

        return spanTable;
    }

    private synchronized BandSpanTable createSpanTable(Segment seg, int prevId) throws IOException
    {
        int segId = seg.getSegmentId();

        if (segId <= 0 )
            throw new StoreException("Segment id #" + segId + " is not allowed for a SpanTable");

        BandSpanTable spanTable = new BandSpanTable(seg, segId, prevId, m_services.getActivity());

        if (Log.isVerbose())
            Log.verbose(this,12,getBandId() + ": Created BandSpanTable #" + spanTable.getFileId());

        return spanTable;
    }

    private synchronized BandSpanTable openSpanTable(Segment seg) throws IOException
    {
        BandSpanTable spanTable = new BandSpanTable(seg, seg.getSegmentId(), m_services.getActivity());

        if (Log.isVerbose())
            Log.verbose(this,13,getBandId() + ": Opened BandSpanTable #" + spanTable.getFileId()  + ". (Previous: " + spanTable.getPrevFileId() + ")");

        // A table that was not closed may lack spans for its current cluster; a cluster id above
        // zero names the cluster whose spans are rebuilt.
        if ( ! spanTable.wasClosed() )
        {
            int cid = spanTable.getCurrentClusterId();

            if ( cid > 0 )
            {
                if ( Log.isWarning() )
                    Log.warning(this,14,getBandId() + ": BandSpanTable #" + spanTable.getFileId() + "was not closed before opening.  Fixing...");

                Cluster cluster = getCluster(cid);

                reconstructSpansForCluster(spanTable,cluster);
            }
        }

        return spanTable;
    }

    /**
     * Returns the span table ids from newest to oldest by following previous ids; for example
     * current 7 with previous 4 and then 2 yields {7, 4, 2}. With no table loaded it returns just
     * the recorded id, or an empty array when that is -1.
     */
    protected synchronized int[] getSpanTableIds() throws IOException
    {
        BandSpanTable spanTable = getCurrentSpanTable();

        if ( spanTable == null )
        {
            if ( getCurrentSpanTableId() > -1 )
                return new int[] {getCurrentSpanTableId()};
            else
                return new int[0];
        }

        int fileId = spanTable.getPrevFileId();
        if ( fileId < 0 )
            return new int[] {getCurrentSpanTableId()};

        List<Integer> ids = new ArrayList<Integer>();

        ids.add(new Integer(getCurrentSpanTableId()));
        while ( fileId >= 0 )
        {
            spanTable = getSpanTable(fileId);
            ids.add(new Integer(spanTable.getFileId()));
            fileId = spanTable.getPrevFileId();
        }

        int i = 0;
        int[] result = new int[ids.size()];
        Iterator<Integer> it = ids.iterator();
        while(it.hasNext())
        {
            result[i] = it.next().intValue();
            i++;
        }

        return result;
    }

    private synchronized Segment getNewSegment() throws IOException, StoreException
    {
        Segment seg = null;

        // The space manager hands out a segment for this band; null means no space is left.
        seg = getStoreSpaceManager().getSegment(getBandId());

        if ( seg == null )
            throw new StoreException("Cannot find a new segment!");

        // Every segment handed out is counted here, so deleteSegment must be used to give it back.
        incrementNumUsedSegments();

        return seg;
    }

    /**
     * Returns the latest span end time of the oldest cluster, or -1 when no cluster is found or
     * the oldest one is the current cluster and cannot be deleted.
     */
    protected long getMostRecentTimeOfOldestCluster () throws StoreException, IOException
    {
        //Find the oldestCluster
        int oldestClusterId =  findOldestCluster(null);

        if (oldestClusterId < 0 || oldestClusterId == getCurrentClusterId() )
            return -1;

        //Find the most recent time from the oldest cluster
        long mostRecentTime = findMostRecentTime(oldestClusterId);

        return mostRecentTime;
    }

/**
 * Delete entire index for this object.  All clusters and index info will be gone after this method call.
 *
 */

    protected synchronized void delete() throws IOException, StoreException
    {
        try
        {
            setNeedsFlush(true);

            BandSpanTable spanTable = getCurrentSpanTable();

            if ( spanTable == null )
                return;

            // Walks from the current table back to the oldest; each table's clusters are freed
            // before the table's own segment.
            int fileId = spanTable.getFileId();

            while ( fileId > -1 )
            {
                // Get current segment
                spanTable = getSpanTable(fileId);

                if ( spanTable == null )
                    throw new StoreException(getBandId() + " SpanTable #" + fileId + " could not be found");

                // Keep track of previous before deleting
                fileId = spanTable.getPrevFileId();

                // Get clusterIds of clusters to be deleted
                TimeRange tr = spanTable.getOverallTime();
                // The table's own overall time is used as the query, which selects every cluster
                // with spans in that table.
                int[] clusterIds = spanTable.getClusterIdsForTime(tr);

                // Notify listeners if applicable
                Collection availColl = null;

                // When info listeners are registered they get the band's available ranges, once
                // for each span table visited.
                if ( getNotifier().isDeletedInfoListening() )
                {
                    availColl = getAvailableRanges();
                    getNotifier().notifyListeners(new ObjectsDeletedInfoNotification(availColl));
                }

                // Finally delete each cluster / segment
                for ( int i = 0; i < clusterIds.length; i++ )
                {
                    deleteSegment(clusterIds[i]);
                    m_services.getActivity().activity();
                }

                // Delete the span table segment itself
                deleteSegment(spanTable.getFileId());
            }

            // Every allocated segment should have been freed by now; any count left means some
            // segments were not reached through the chain.
            if ( getNumUsedSegments() > 0)
                throw new StoreException(getBandId() + " Could not delete all used segments (" + getNumUsedSegments() + " segments left)");
        }
        catch (CorruptedStoreException cse)
        {
            cse.setBandId(getBandId());
            throw cse;
        }
    }

/**
 * Delete the oldest cluster of band data.  The data gets deleted and the index gets updated.
 *
 */

    protected void deleteCluster() throws IOException, StoreException
    {
        // Get oldest cluster and notify listeners that this data has been deleted
        setNeedsFlush(true);


        List<BandSpanTable> allSpanTables = new ArrayList<BandSpanTable>();
        // Also collects every span table in the chain so their spans for the cluster can be
        // removed below.
        int oldestClusterId = findOldestCluster(allSpanTables);

        // The current cluster is still being written and is never deleted.
        if ( oldestClusterId == getCurrentClusterId() )
            throw new StoreException(getBandId() + ": Cannot Delete Current Cluster #" + oldestClusterId);

        Cluster cluster = getCluster(oldestClusterId);

        if ( cluster == null )
            throw new StoreException(getBandId() + ": Oldest Cluster (#" + oldestClusterId + ") could not be found!");

        // Read before the delete so the packet total can be reduced afterwards.
        int numOfDeletedPackets = cluster.getNumPackets();

        // Eligible now, notify listeners of deleted data
        List<NPPacket> dataPackets = null;

        // Packets are copied out only when deleted-data listeners exist, since this reads the
        // whole cluster.
        if ( getNotifier().isDeletedListening() )
        {
            dataPackets = new ArrayList<NPPacket>(numOfDeletedPackets);

            Iterator<NPPacket> it = cluster.getPacketIterator();

            while ( it.hasNext() )
                dataPackets.add(it.next());
        }

        // This will return all spans associated with the oldest cluster
        List<BandSpan> deletedSpans = deleteSpansForCluster(allSpanTables,oldestClusterId);

        // Recovery:  if the segment for this Cluster cannot be deleted, try again
        if ( ! deleteSegment(oldestClusterId) )
            deleteCluster();

        // Create a range list of deleted times to notify listeners
        List deletedRanges = new ArrayList();

        Iterator<BandSpan> it = deletedSpans.iterator();
        while ( it.hasNext() )
        {
            BandSpan span = it.next();
            // Ranges are cloned so listeners get copies that stay valid after the spans are gone.
            deletedRanges.add(span.getRange().clone());
        }

        removeCachedCluster(oldestClusterId);

        // Dropping the list makes the next query rebuild it from the remaining spans.
        removeAvailableRanges();
        decrementNumPackets(numOfDeletedPackets);

        notifyListeners(dataPackets, deletedRanges);

        if (Log.isVerbose())
            Log.verbose(this,42,getBandId() + ": Deleted Cluster #" + oldestClusterId);
    }

    private void notifyListeners(List dataPackets, List deletedRanges)
    {
        // Deleted-data listeners receive the packets; info listeners receive only the deleted
        // ranges.
        if ( dataPackets != null )
            getNotifier().notifyListeners(new ObjectsDeletedNotification(dataPackets));

        if ( getNotifier().isDeletedInfoListening() && deletedRanges != null)
            getNotifier().notifyListeners(new ObjectsDeletedInfoNotification(deletedRanges));
    }

    /**
     * Returns the spans removed from all given tables, or null when the list is empty. Tables
     * other than the current one are closed with false after the delete, and if any table became
     * empty the unused tables are removed afterwards.
     */
    private List<BandSpan> deleteSpansForCluster(List<BandSpanTable> allSpanTables, int clusterId) throws IOException
    {
        List<BandSpan> deletedSpans = null;
        boolean spanEmpty = false;
        BandSpanTable currentSpanTable = getCurrentSpanTable();
        int currentFileId = currentSpanTable.getFileId();

        Iterator<BandSpanTable> it = allSpanTables.iterator();

        while ( it.hasNext() )
        {
            BandSpanTable spans = it.next();
            if ( deletedSpans == null )
                deletedSpans = spans.deleteSpansForCluster(clusterId);
            else
                deletedSpans.addAll(spans.deleteSpansForCluster(clusterId));

            // need to remember if any BandSpanTable segments ended up empty,
            // so that they can be removed later
            if ( spans.isEmpty() )
                spanEmpty = true;

            if ( spans.getFileId() != currentFileId )
                spans.close(false);
        }

        if ( spanEmpty )
            deleteUnusedSpanTables();

        return deletedSpans;
    }

    /**
     * The oldest cluster is the one whose oldest span has the smallest end time across all tables;
     * for example tables reporting 500 for cluster 3 and 200 for cluster 9 give 9. Ties keep the
     * newer table's cluster because the comparison is strict, and -1 means no span exists.
     */
    private int findOldestCluster(List<BandSpanTable> allSpanTables) throws StoreException, IOException
    {
        // Find oldest Cluster
        long oldestTime = Long.MAX_VALUE;
        int fileId = getCurrentSpanTableId();
        int oldestClusterId = -1;

        BandSpanTable spans;

        while ( fileId > -1 )
        {
            // Get current segment
            spans = getSpanTable(fileId);

            if ( spans == null )
                throw new StoreException(getBandId() + " SpanTable #" + fileId + " could not be found");

            // Move on to the previous span table
            fileId = spans.getPrevFileId();

            // Get end of oldest time range
            BandSpan span = spans.getOldestBandSpan();
            long oTime = span == null ? -1 :  span.getEndTime();

            if ( oTime != -1 && oTime < oldestTime )
            {
                oldestTime = oTime;
                if ( span != null )
                    oldestClusterId = span.getClusterId();
            }
            if (allSpanTables != null)
                allSpanTables.add(spans);
        }

        return oldestClusterId;
    }

    /**
     * Returns the largest span end time for the cluster over all tables, or Long.MIN_VALUE when no
     * table holds a span for it.
     */
    private long findMostRecentTime(int oldestClusterId) throws StoreException, IOException
    {
        // Find most recent end time of the given Cluster
        long mostRecentTime = Long.MIN_VALUE;
        int fileId = getCurrentSpanTableId();

        BandSpanTable spans;

        while ( fileId > -1 )
        {
            // Get current segment
            spans = getSpanTable(fileId);

            if ( spans == null )
                throw new StoreException(getBandId() + " SpanTable #" + fileId + " could not be found");

            // Move on to the previous span table
            fileId = spans.getPrevFileId();

            // Get end of most recent time range of the cluster
            BandSpan span = spans.getMostRecentSpan(oldestClusterId);
            long mTime = span == null ? -1 :  span.getEndTime();

            if ( mTime != -1 && mTime > mostRecentTime )
                mostRecentTime = mTime;

        }

        return mostRecentTime;
    }

    private boolean deleteSegment(int segId)
    {
        // A segment the space manager no longer holds is reported as already free; false is
        // returned and the used count is left unchanged.
        Segment seg = getStoreSpaceManager().getSegment(getBandId(), segId);

        if ( seg == null )
        {
            if ( Log.isError() )
                Log.error(this,70,getBandId() + ": Segment #" + segId + " already free.");
            return false;
        }
        else
        {
            getStoreSpaceManager().freeSegment(getBandId(), seg);

            if ( Log.isVerbose() )
                Log.verbose(this,71,getBandId() + ": Segment #" + segId + " deallocated.");
        }

        decrementNumUsedSegments();

        return true;
    }

    /**
     * Returns how many empty span tables were unlinked and freed; the current table is never
     * removed.
     */
    private int deleteUnusedSpanTables() throws IOException, StoreException
    {
        int numDeleted = 0;

        if (Log.isDebug())
            Log.debug(this,31,getBandId() + ": Deleting unused BandSpanTable segments...");

        BandSpanTable spans = getCurrentSpanTable();

        int spansId = spans.getPrevFileId();

        // With a single table in the chain there is nothing that could be removed.
        if ( spansId < 0 )
            return 0;

        List<BandSpanTable> allSpans = new ArrayList<BandSpanTable>();


        // Fills the list newest to oldest, with the current table at index 0; the oldest table is
        // added after the loop.
        while ( spansId > -1 )
        {
            allSpans.add(spans);

            // Get current segment
            spans = getSpanTable(spansId);

            if ( spans == null )
                throw new StoreException(getBandId() + " SpanTable #" + spansId + " could not be found");

            // Keep track of previous before deleting
            spansId = spans.getPrevFileId();
        }

        allSpans.add(spans);

        // Now go through the list and delete the spans that are empty
        for ( int i = 1; i < allSpans.size(); i++ )
        {
            spans = allSpans.get(i);

            if ( spans.isEmpty() )
            {
                // Eliminate spans (segment and linking)
                int fileIdToDelete = spans.getFileId();

                if (Log.isDebug())
                    Log.debug(this,32,getBandId() + ": BandSpanTable(#" + fileIdToDelete + ") deleted.");

                removeCachedSpanTable(fileIdToDelete);

                // Unlink empty BandSpanTable
                BandSpanTable nextSpans = allSpans.get(i-1);
                // The oldest table has no previous table, so the newer one is linked to -1.
                if ( i == allSpans.size()-1 )
                    nextSpans.setPrevFileId(-1);
                else
                    nextSpans.setPrevFileId(allSpans.get(i+1).getFileId());

                // Both tables are closed so the unlinking is written before the empty table's
                // segment is freed.
                spans.close(true);
                nextSpans.close(false);

                // Delete segment associated with empty BandSpanTable
                deleteSegment(fileIdToDelete);

                numDeleted++;

                // Drop the removed table so the next empty one is linked from the surviving newer table
                allSpans.remove(i);
                i--;
            }
        }

        if (Log.isDebug())
            Log.debug(this,32,getBandId() + ": Deleted " + numDeleted + " unused BandSpanTable segments.");

        return numDeleted;
    }

    protected int getSegmentId()
    {
		// Reads the loaded current span table, so one must already be loaded.
		return m_currentSpanTable.getFileId();
    }

/**
 * Gets the total number of bytes used by this band.
 *
 */

    protected long getSpaceUsedForData() throws IOException
    {
        Cluster cluster = getCurrentCluster();
        long l = (getNumUsedSegments()-2) * cluster.getFileSize();
        l += cluster.getNextAddressToWrite();

        return l;
    }

    protected long getUnusedAllocatedDataSpace() throws IOException
    {
        Cluster cluster = getCurrentCluster();
        // Bytes left unwritten in the current cluster's segment.
        return cluster.getFileSize() - cluster.getNextAddressToWrite();
    }

    protected int getNumUsedSegments()
    {
        return m_numUsedSegments;
    }

    protected void setNumUsedSegments(int v)
    {
        m_numUsedSegments = v;
    }

    protected void incrementNumUsedSegments()
    {
        m_numUsedSegments++;
    }

    protected void decrementNumUsedSegments()
    {
        m_numUsedSegments--;
    }

    private StoreSpaceManager getStoreSpaceManager()
    {
        return m_services.getSpace();
    }

    protected ObjectStoreNotifier getNotifier()
    {
        return m_services.getNotifier();
    }

    protected BandCache getCache()
    {
        return m_cache;
    }

    private void setCache(BandCache cache)
    {
        m_cache = cache;
    }

   	protected synchronized BandSpanTable getCurrentSpanTable() throws IOException
    {
		return getCurrentSpanTable(false);
    }

   	/**
   	 * Loads the table on first use; ignoreInvalidSpan lets the recovery code get a table back even
   	 * when its spans fail validation.
   	 */
   	protected synchronized BandSpanTable getCurrentSpanTable(boolean ignoreInvalidSpan) throws IOException
    {
        int id = getCurrentSpanTableId();

        if ( m_currentSpanTable == null && id > -1 )
        {
            m_currentSpanTable = getSpanTable(id,ignoreInvalidSpan);
        }

        return m_currentSpanTable;
    }

    protected void setCurrentSpanTable(BandSpanTable spanTable)
    {
        // A null table clears the field but leaves the recorded id unchanged.
        m_currentSpanTable = spanTable;
        if ( spanTable != null )
        	setCurrentSpanTableId(spanTable.getFileId());
    }

    protected int getCurrentSpanTableId()
    {
        return m_currentSpanTableId;
    }

    protected void setCurrentSpanTableId(int segId)
    {
        // The space manager is told the band changed only when the id really changes.
        if ( segId != m_currentSpanTableId )
        {
			m_currentSpanTableId = segId;

            getStoreSpaceManager().bandModified(getBandId());
        }
    }

    /**
     * On first load the cluster is checked against the current span table: an unclosed cluster or
     * one flushed later than its table has its spans rebuilt, and an empty cluster is set as the
     * table's current cluster. Returns null when the recorded cluster cannot be found, leaving the
     * field null so the next call tries again.
     */
    protected synchronized Cluster getCurrentCluster() throws CorruptedStoreException,StoreException,IOException
    {
        int id = getCurrentClusterId();

        if ( m_currentCluster == null && id > -1 )
        {
            // Get Cluster for this BandSpanTable
            m_currentCluster = getCluster(id);

            if ( m_currentCluster == null )
                return null;

            BandSpanTable currentSpanTable = getCurrentSpanTable();

            if ( ! m_currentCluster.wasClosed() )
            {
                if ( currentSpanTable != null )
                {
                    // NEED TO FIX THIS CLUSTER SO THAT INDEX IS ACCURATE
                    Log.warning(this,43,getBandId() + ": Cluster #" + m_currentCluster.getClusterId() + " was not closed.  Assuming incomplete index.");
                    reconstructSpansForCluster(currentSpanTable,m_currentCluster);
                    Log.warning(this,44,getBandId() + ": Current Cluster and SpanTable resync complete.");
                }
                else
                    Log.error(this,47,getBandId() + " Cluster #" + getCurrentClusterId() + " was not closed.  Could not fix because SpanTable #" + getCurrentSpanTableId() + " not found.");
            }
            else if ( ! verifyLastWrites(m_currentCluster,currentSpanTable) )
            {
                if ( currentSpanTable != null )
                {
                    // NEED TO FIX THIS CLUSTER SO THAT THE CLUSTER AND SPANTABLE ARE IN SYNC
                    Log.warning(this,40,getBandId() + ": Current Cluster #" + m_currentCluster.getClusterId() + " and SpanTable #" + currentSpanTable.getFileId() + " are out of sync.  Fixing...");
                    reconstructSpansForCluster(currentSpanTable,m_currentCluster);
                    Log.warning(this,41,getBandId() + ": Current Cluster and SpanTable resync complete.");
                }
                else
                    Log.error(this,45,getBandId() + " Corruption of Cluster #" + getCurrentClusterId() + " and SpanTable #" + getCurrentSpanTableId() + " cannot be fixed.");
            }

            checkCurrentCluster(currentSpanTable);

        }

        return m_currentCluster;
    }

    private void checkCurrentCluster(BandSpanTable currentSpanTable)
    {
        // An empty cluster still has to be the table's current cluster so that later puts index
        // into it.
        if ( m_currentCluster.isEmpty() )
        {
            if ( currentSpanTable != null )
            {
                Log.warning(this,50,getBandId() + " Cluster #" + getCurrentClusterId() + " is empty.  Setting current cluster SpanTable #" + getCurrentSpanTableId() + ".");
                currentSpanTable.setCurrentClusterId(m_currentCluster.getClusterId());
            }
            else
                Log.warning(this,49,getBandId() + " Cluster #" + getCurrentClusterId() + " is empty, and SpanTable #" + getCurrentSpanTableId() + " not found.");
        }
    }

    protected void setCurrentCluster (Cluster cluster) throws IOException
    {
        // A null cluster is ignored and the current one is kept.
        if ( cluster != null )
        {
            m_currentCluster = cluster;

            BandSpanTable spanTable = getCurrentSpanTable();
            int clusterId = cluster.getClusterId();

            // Spans still open in the table are closed for the new cluster id, so later spans
            // start afresh in the new cluster.
            if ( spanTable != null )
                spanTable.closeCurrentSpans(clusterId);

            setCurrentClusterId(clusterId);
            // The field is set first, so the cache add finds this cluster current and skips it.
            addCachedCluster(cluster);
        }
    }

    protected int getCurrentClusterId()
    {
		return m_currentClusterId;
    }

    protected void setCurrentClusterId(int clusId)
    {
        if ( clusId != m_currentClusterId )
        {
			m_currentClusterId = clusId;

            getStoreSpaceManager().bandModified(getBandId());
        }
    }

    protected BandId getBandId()
    {
        return m_bandId;
    }

    protected void setBandId(BandId id)
    {
        m_bandId = id;
    }

    private byte[] getBandIdBytes()
    {
        if ( m_bandIdBytes == null )
        {
            try
            {
                // UTF-8 is a charset every Java platform must support, so the catch below does not
                // run in practice.
                m_bandIdBytes = getBandId().toString().getBytes("UTF-8");
            }
            catch ( UnsupportedEncodingException use )
            {
                use.printStackTrace();
            }
        }
        return m_bandIdBytes;
    }

    private void setBandId(byte[] id)
    {
        try
        {
            // Decodes as UTF-8 and trims surrounding whitespace before building the id.
            setBandId(new BandId(new String(id,"UTF-8").trim()));
        }
        catch ( UnsupportedEncodingException use )
        {
            use.printStackTrace();
        }
    }

/**
 * Gets the MapRegion, containing the index of its geographic area.
 *
 * @return MapRegion representing geographic area of data
 */

    protected MapRegionIF getGeoRegion()
    {
        return m_geoRegion;
    }

    protected void setGeoRegion(MapRegionIF geoRegion)
    {
        m_geoRegion = geoRegion;
    }

    protected void extendGeoRegion(MapRegionIF region)
    {
        m_geoRegion = m_geoRegion.union(region);
    }
/**
 * Extend Geographic area to include this location.
 */

    protected void extendGeoRegion(MapLocation location)
    {
        // Extends only when the location lies outside the region, so the region object is replaced
        // only when it must grow.
        if ( ! m_geoRegion.contains(location) )
            m_geoRegion = m_geoRegion.extend(location);
    }

    protected TimeRange getOverallTime()
    {
        // A null range, or one still at its start sentinel, means no data; otherwise a clone is
        // returned so callers cannot change the stored bounds.
        if ( m_overallRange == null || m_overallRange.getStartTime() == Long.MAX_VALUE )
            return EmptyTimeRange.instance();
        else
            return (TimeRange) m_overallRange.getTime().clone();
    }

    protected void setOverallRange(PacketRange range)
    {
        m_overallRange = range;
    }

    protected void updateOverallRangeToNewRangeType()
    {
        PacketRange currentRange = m_overallRange;
        // need to update the range type of the overall range

        if ( currentRange != null )
        {
            // Keeps the current bounds but rebuilds them with the class that matches the range
            // type.
            initOverallRange(currentRange.getStartTime(),currentRange.getEndTime(),currentRange.getFirstSeqNo(),currentRange.getLastSeqNo());
        }
    }


    private void initOverallRange(long start, long end, int firstSeq, int lastSeq)
    {
        switch ( m_rangeType )
        {
            // The unknown type also falls to the default and gets a separate range.
            case TYPE_CONTIGUOUS:   m_overallRange = new ContiguousPacketRange(start,end,firstSeq,lastSeq);
                                    break;
            default:                m_overallRange = new SeparatePacketRange(start,end,firstSeq,lastSeq);
        }
    }

    protected void updateOverallTime (long start, long end)
    {
        // Merges only when the new times widen the range.
        if ( (m_overallRange.getStartTime() > start) || (m_overallRange.getEndTime() < end) )
            m_overallRange.mergeTimes(start,end);
    }

    private void initOverallRange()
    {
        // Inverted sentinels let the first real value replace them: any real start is below
        // Long.MAX_VALUE and any real end is above Long.MIN_VALUE.
        initOverallRange(Long.MAX_VALUE,Long.MIN_VALUE,Integer.MAX_VALUE,Integer.MIN_VALUE);
    }

    protected SequenceRange getOverallSequence()
    {
        // Returns (0,0) when no sequence was ever recorded, which read maps back to the empty
        // state.
        if ( m_overallRange != null && m_overallRange.getFirstSeqNo() != Integer.MAX_VALUE )
            return new SequenceRange(m_overallRange.getFirstSeqNo(),m_overallRange.getLastSeqNo());
        else
            return new SequenceRange(0,0);
    }

    /**
     * The last value is stored as one past the highest number seen. From the empty state, seq 5
     * gives first 5 and last 6; then seq 3 moves first to 3; then seq 6 moves last to 7.
     */
    protected void updateOverallSequence(int seq)
    {
        if ( seq < m_overallRange.getFirstSeqNo() )
            m_overallRange.setFirstSeqNo(seq);

        // A stored last above seq already covers it, since last is one past the highest number.
        if ( m_overallRange.getLastSeqNo() > seq )
            return;

        m_overallRange.setLastSeqNo(seq+1);
    }

    protected Cluster getCachedCluster(int segmentId)
    {
        Integer key = new Integer(segmentId);

        if ( m_clusterCache == null )
            return null;
        else
            return (Cluster) m_clusterCache.get(key);
    }

    protected void addCachedCluster(Cluster cluster)
    {
        if ( m_clusterCache == null )
            m_clusterCache = new HashMap();

        int clusterId = cluster.getClusterId();

        Integer key = new Integer(clusterId);

        // Nothing is added when the cluster is already cached or is the current cluster.
        if ( m_clusterCache.containsKey(key) || (m_currentCluster != null && m_currentCluster.getClusterId() == clusterId) )
            return;
        else
        {
            if ( m_clusterCache.size() >= CLUSTER_CACHE_SIZE )
            {
                // Evicts whichever key the HashMap iterates first, not the oldest or least used
                // entry.
                Integer junkKey = (Integer) m_clusterCache.keySet().iterator().next();
                m_clusterCache.remove(junkKey);
            }
            m_clusterCache.put(key,cluster);
        }
    }

    protected void removeCachedCluster(int clusterId)
    {
        if ( m_clusterCache != null )
        	m_clusterCache.remove(new Integer(clusterId));
    }

    protected void clearCachedClusters()
    {
        if ( m_clusterCache != null )
        {
            m_clusterCache.clear();
            // Set to null so the next add creates a new map.
            m_clusterCache = null;
        }
    }

    protected BandSpanTable getCachedSpanTable(int segmentId)
    {
        Integer key = new Integer(segmentId);

        if ( m_spanTableCache == null )
            return null;
        else
            return (BandSpanTable) m_spanTableCache.get(key);
    }

    protected void addCachedSpanTable(BandSpanTable spanTable)
    {
        if ( m_spanTableCache == null )
            m_spanTableCache = new HashMap();

        int spanTableId = spanTable.getFileId();

        Integer key = new Integer(spanTableId);

        // Same rules as the cluster cache: entries already present and the current table are not
        // added.
        if ( m_spanTableCache.containsKey(key) || (m_currentSpanTable != null && m_currentSpanTable.getFileId() == spanTableId) )
            return;
        else
        {
            if ( m_spanTableCache.size() >= CLUSTER_CACHE_SIZE )
            {
                Integer junkKey = (Integer) m_spanTableCache.keySet().iterator().next();
                m_spanTableCache.remove(junkKey);
            }
            m_spanTableCache.put(key,spanTable);
        }
    }

    protected void removeCachedSpanTable(int fileId)
    {
        if ( m_spanTableCache != null )
        	m_spanTableCache.remove(new Integer(fileId));
    }

    protected void clearCachedSpanTables()
    {
        if ( m_spanTableCache != null )
        {
            m_spanTableCache.clear();
            m_spanTableCache = null;
        }
    }

    /**
     * Looks in the current cluster, then the cache, then the store. A cluster read from the store
     * goes through openCluster, which may rebuild spans, and is then cached; null means the
     * segment could not be found.
     */
    protected synchronized Cluster getCluster(int id) throws IOException, StoreException
    {
        Cluster cluster = m_currentCluster;

        if (cluster != null)
        {
    		if ( id == cluster.getClusterId() )
        		return cluster;
        }

        cluster = getCachedCluster(id);

        if ( cluster == null )
        {
            Segment seg = getSegment(id, ClusterHeader.START_ID);

            if ( seg == null )
            {
                if ( Log.isError() )
                    Log.error(this,72,getBandId() + ": Cluster #" + id + " could not be found!");
                return null;
            }

            cluster = openCluster(seg);
            addCachedCluster(cluster);
        }

        return cluster;
    }

    protected synchronized BandSpanTable getSpanTable(int id) throws IOException, StoreException
    {
        return getSpanTable(id, false);
    }

    /**
     * Same lookup order as getCluster. A failed segment lookup is rethrown as a
     * CorruptedStoreException naming the band. An invalid span triggers an index rebuild, and the
     * method then returns null because no table was assigned.
     */
    protected synchronized BandSpanTable getSpanTable(int id, boolean ignoreInvalidSpan) throws IOException, StoreException
    {
        BandSpanTable spanTable = m_currentSpanTable;

        if ( spanTable != null && id == spanTable.getFileId() )
            return spanTable;

        spanTable = getCachedSpanTable(id);

        if ( spanTable == null )
        {
            Segment seg = null;
            try
            {
                seg = getSegment(id, BandSpanTable.START_ID);
            }
            catch ( StoreException se )
            {
                Log.error(this,53,getBandId() + ": Invalid SpanTable #" + id,se);
                throw new CorruptedStoreException("Invalid SpanTable #" + id,getBandId(),se);
            }

            if ( seg == null )
            {
                if ( Log.isError() )
                    Log.error(this,74,getBandId() + ": SpanTable #" + id + " could not be found!");
                return null;
            }

            try
            {
                spanTable = openAndCacheSpanTable(id,seg,ignoreInvalidSpan);
            }
            catch ( InvalidSpanException ise )
            {
                reconstructIndex(ise);
            }
       }

        return spanTable;
    }

    /**
     * Tries a normal lookup, then a forced one, then checks the segment's leading marker. Returns
     * null only when both lookups fail; a marker that does not match raises
     * CorruptedStoreException.
     */
    private Segment getSegment(int id, byte[] startId) throws IOException
    {
        Segment seg = getStoreSpaceManager().getSegment(getBandId(), id);

        if ( seg == null )
        {
            if ( Log.isError() )
                Log.error(this,75,getBandId() + ": Segment #" + id + " could not be found.  Trying forcibly...");

            seg = getStoreSpaceManager().getSegmentForcibly(getBandId(), id);

            if ( seg == null )
            {
                if ( Log.isError() )
                    Log.error(this,76,getBandId() + ": Segment #" + id + " still could not be found!");
                return null;
            }
        }

        // The seek and read run under the segment's lock so another user of the same segment
        // cannot move its position in between.
        synchronized (seg)
        {
            seg.seek(0);
            byte[] bytes = new byte[startId.length];
            seg.readFully(bytes);

            if ( ! Arrays.equals(startId,bytes) )
            {
                StringBuffer buf = new StringBuffer("Invalid Segment #");
                buf.append(id);
                buf.append(". Expected ");
                buf.append(Header.makeString(startId));
                buf.append(", but got ");
                buf.append(Header.makeString(bytes));
                String msg = buf.toString();

                if (Log.isError())
                    Log.error(this,77,msg);

                throw new CorruptedStoreException(msg);
            }
        }

        return seg;
    }

    private BandSpanTable openAndCacheSpanTable(int id, Segment seg, boolean ignoreInvalidSpan) throws IOException, InvalidSpanException
    {
        BandSpanTable spanTable = null;

        try
        {
            spanTable = openSpanTable(seg);

            // A false load result means the stored spans are incomplete; they are rebuilt from the
            // cluster the table names as current before the table is cached.
            boolean valid = spanTable.load();

            if ( ! valid )
            {
                if (Log.isVerbose())
                    Log.verbose(this,30,getBandId() + ": BandSpanTable #" + id + " is corrupted.  Fixing it...");

                // Which cluster does it correspond to?
                int clusterId = spanTable.getCurrentClusterId();

                // Get this Cluster
                Cluster cluster = getCluster(clusterId);

                reconstructSpansForCluster(spanTable, cluster);
            }

            addCachedSpanTable(spanTable);

        }
        catch ( InvalidSpanException ise )
        {
            // When invalid spans are ignored, the table is returned uncached, or null if opening
            // it failed.
            if ( ignoreInvalidSpan )
                return spanTable;
            else
                throw ise;
        }
        catch ( CorruptedStoreException cse )
        {
            // The table is first rebuilt against the current cluster; even when that works, the
            // corruption is still thrown.
            if ( spanTable != null )
            {
                // Try to fix the spanTable before returning corrupted store exception
                try
                {
                    Cluster cluster = getCurrentCluster();
                    reconstructSpansForCluster(spanTable,cluster);
                }
                catch ( CorruptedStoreException cse2 )
                {
                    cse2.setBandId(getBandId());
                    throw new CorruptedStoreException("BandSpanTable #" + id + " is corrupted, and could not be fixed locally",getBandId(),cse2);
                }
            }
            cse.setBandId(getBandId());
            throw new CorruptedStoreException("BandSpanTable #" + id + " is corrupted.",getBandId(),cse);
        }
        return spanTable;
    }

/**
 * Get the number of packets stored.
 *
 * @return an int containing the total number of packets data objects.
 */

    public int getNumPackets() throws IOException, StoreException
    {
        try
        {
            // -1 means unknown. The count is then computed from the available sequences, each with
            // an inclusive end: [0,9] and [20,24] give 15. It is 0 when nothing is available.
            if (m_numPackets < 0)
            {
                m_numPackets = 0;
                IntRangeList avail = getAvailableSequences();

                // With no available sequences the count is cached as 0 and is not recomputed.
                if ( avail == null )
                    return m_numPackets;

                Iterator it = avail.iterator();
                while ( it.hasNext() )
                {
                    SequenceRange range = (SequenceRange) it.next();
                    m_numPackets += (range.getEnd() - range.getStart() + 1);
                }
            }
            return m_numPackets;
        }
        catch (CorruptedStoreException cse)
        {
            cse.setBandId(getBandId());
            throw cse;
        }
    }

    private void setNumPackets(int numPackets)
    {
        m_numPackets = numPackets;
    }

    private void incrementNumPackets()
    {
        // An unknown count (-1) stays unknown, since changing it would turn it into a wrong known
        // value.
        if ( m_numPackets >= 0 )
            m_numPackets++;
    }

    private void decrementNumPackets(int numDeletedObjects)
    {
        if ( m_numPackets >= 0 )
            m_numPackets -= numDeletedObjects;
    }

    /**
     * Estimates how many segments cover the time range: the matching clusters in every table plus
     * the span tables needed for the matching spans. Returns 0 when no table exists or one in the
     * chain is missing.
     */
    protected int getNumSegments(TimeRange tr) throws IOException
    {
        BandSpanTable spanTable = getCurrentSpanTable();

        if ( spanTable == null )
            return 0;

        int total = 0;
        int fileId = spanTable.getFileId();
        int numTotalSpans = 0;

        while ( fileId > -1 )
        {
            // Get current segment
            if ( spanTable.getFileId() != fileId )
            {
                spanTable = getSpanTable(fileId);
                if ( spanTable == null )
                {
                    if ( Log.isError() )
                        Log.error(this,24,getBandId() + " SpanTable #" + fileId + " could not be found!");
                    return 0;
                }
            }
            int[] clusterIds = spanTable.getClusterIdsForTime(tr);
            total += clusterIds.length;
            numTotalSpans += spanTable.getNumSpans(tr);

            fileId = spanTable.getPrevFileId();
        }

        total += getNumSpanTables(numTotalSpans);

        return total;
    }

    /**
     * At least one table; otherwise 1 plus whole tables of spans. With room for 100 spans, 40
     * spans give 1, 100 give 2 and 250 give 3.
     */
    private int getNumSpanTables(int numSpans) throws IOException
    {
        BandSpanTable spanTable = getCurrentSpanTable();
        int numPossible = spanTable.getNumPossibleSpans();
        if ( numSpans < numPossible )
            return 1;
        return 1 + (numSpans / numPossible);
    }

    /**
     * Returns cluster ids matching the time range, newest table first, with each table's ids kept
     * together. A single table's array is returned as is; null when there is no table or one in
     * the chain is missing.
     */
    protected int[] getClusterIds(TimeRange tr) throws StoreException, IOException
    {
        BandSpanTable spanTable = getCurrentSpanTable();

        if ( spanTable == null )
            return null;

        ArrayList<int[]> ids = new ArrayList<int[]>();

        int fileId = spanTable.getFileId();

        while ( fileId > -1 )
        {
            // Get current segment
            if ( spanTable.getFileId() != fileId )
            {
                spanTable = getSpanTable(fileId);
                if ( spanTable == null )
                {
                    if ( Log.isError() )
                        Log.error(this,24,getBandId() + " SpanTable #" + fileId + " could not be found!");
                    return null;
                }
            }
            int[] clusterIds = spanTable.getClusterIdsForTime(tr);
            ids.add(clusterIds);

            fileId = spanTable.getPrevFileId();
        }

        if (ids.size() == 1)
        {
            return ids.get(0);
        }
        else
        {
            int size = 0;

            for (int[] arr : ids)
                size += arr.length;

            int[] result = new int[size];
            int i = 0;
            for (int[] arr : ids)
            {
                System.arraycopy(arr,0,result,i,arr.length);
                i += arr.length;
            }

            return result;
        }
    }

    protected synchronized PacketRangeList getAvailableRanges() throws IOException, StoreException
    {
        // Built on first use; the result can still be null when no table holds ranges.
        if (m_availableRanges == null)
            initAvailableRanges();
        return m_availableRanges;
    }

    protected synchronized LongRangeList getAvailableTimes() throws IOException, StoreException
    {
        // First get all ranges from BandSpanTables
        Collection allRanges = getAvailableRanges();

        if ( allRanges == null )
            return null;

        // Converts the collected packet ranges into a list of time ranges.
        return StoreUtil.getTimeRanges(allRanges);
    }

    /**
     * Sums end minus start over the stored time ranges; for example [0,10] and [20,25] give 15.
     * Returns 0 when nothing is available.
     */
    protected long getTimeStored() throws StoreException,IOException
    {
        long total = 0;
        LongRangeList list = getAvailableTimes();

        if ( list == null )
            return total;

        Iterator it = list.iterator();
        while ( it.hasNext() )
        {
            TimeRange range = (TimeRange) it.next();
            total += (range.getEnd() - range.getStart() );
        }

        return total;
    }

    protected long getOldestCachedTime()
    {
        return getCache().getOldestTime();
    }

    protected void setCacheTimeLimit(int secs)
    {
        getCache().setTimeLimit(secs);
    }

    public IntRangeList getAvailableSequences() throws IOException, StoreException
    {
        Collection ranges = getAvailableRanges();

        if ( ranges == null )
            return null;

        // Locks the same list addAvailableRange locks, so no packet's range is added while the
        // sequences are derived.
        synchronized ( ranges )
        {
            return StoreUtil.getSequenceRanges(ranges);
        }
    }

    protected MapRegionIF getAvailableRegion()
    {
        return getGeoRegion();
    }

    /**
     * Takes the latest packet of the cluster with the latest span and replaces it with the cache's
     * latest packet when the cache holds a strictly newer time; returns null when no cluster has a
     * span.
     */
    protected NPPacket getMostRecentPacket() throws StoreException, IOException
    {
        // First get most recent cluster
        Cluster cluster = getMostRecentCluster();

        if ( cluster == null )
            return null;

        // then get most recent packet from cluster
        NPPacket packet = cluster.getMostRecentPacket();

        // Now check for most recent packet in cache
        long cacheTime = getCache().getMostRecentTime();

        // check to see if cache contains most recent packet, return most recent packet
        if ( cacheTime > packet.getTime() )
            packet = getCache().getMostRecentPacket();

        return packet;
    }

    protected Cluster getMostRecentCluster() throws StoreException, IOException
    {
        int id = findMostRecentCluster();

        if ( id < 0 )
            return null;

        return getCluster(id);
    }

    /**
     * Picks the cluster whose table's most recent span has the greatest end time; -1 when no span
     * exists.
     */
    private int findMostRecentCluster() throws StoreException, IOException
    {
        // Find most recent Cluster
        long mostRecentTime = Long.MIN_VALUE;
        int fileId = getCurrentSpanTableId();
        int mostRecentClusterId = -1;

        while ( fileId > -1 )
        {
            BandSpanTable spans =  getSpanTable(fileId);

            if ( spans == null )
                throw new StoreException(getBandId() + " SpanTable #" + fileId + " could not be found");

            // Move on to the previous span table
            fileId = spans.getPrevFileId();

            // Get end of most recent time range
            BandSpan span = spans.getMostRecentBandSpan();
            long mTime = span == null ? -1 :  span.getEndTime();

            if ( mTime != -1 && mTime > mostRecentTime )
            {
                mostRecentTime = mTime;
                if ( span != null )
                    mostRecentClusterId = span.getClusterId();
            }
        }

        return mostRecentClusterId;
    }

    /**
     * The cache is used when asked for cache only, or when it covers both ranges (a null range
     * counts as covered) and containsAllData confirms the packets it returned. Otherwise each span
     * table is read from newest to oldest and every matching cluster streams its packets to the
     * handler. The monitor ends at 100 in every case.
     */
    protected void getUsingSequenceAndTime(ProgressMonitor monitor, NPPacketHandler handler, SequenceRange seqRange, TimeRange timeRange, boolean cacheOnly) throws IOException, StoreException
    {
        // First check to see if Cache contains all of the data
        if ( cacheOnly
          || ((seqRange == null || getCache().isCached(seqRange)) && (timeRange == null || getCache().isCached(timeRange))) )
        {
            List data = getCache().getUsingSequenceAndTime(seqRange,timeRange);

            if ( cacheOnly || containsAllData(data, seqRange, timeRange) )
            {
                processData(monitor,handler,data);
                return;
            }
        }

        // Get requested data from Store
        try
        {
            BandSpanTable spanTable = getCurrentSpanTable();

            if ( spanTable == null )
                return;

            int fileId = spanTable.getFileId();

            int[] clusterIds;

            while ( fileId > -1 )
            {
                if ( spanTable.getFileId() != fileId )
                {
                    spanTable = getSpanTable(fileId);
                    if ( spanTable == null )
                    {
                        if ( Log.isError() )
                            Log.error(this,23,getBandId() + " SpanTable #" + fileId + " could not be found!");
                        return;
                    }
                }
                clusterIds = spanTable.getClusterIdsForSequenceAndTime(seqRange, timeRange);

                if ( clusterIds.length > 0 )
                {
                    // Integer division before the float: 3 clusters give 33 per cluster, and the
                    // progress starts again from 0 for each span table.
                    float addition = 100/clusterIds.length;
                    float percentDone = 0;
                    PacketIterator packetIterator = null;

                    for ( int i = 0; i < clusterIds.length; i++ )
                    {
                        // A handler that reports done stops the loop over this table's clusters;
                        // the walk then moves on to older tables.
                        if (handler.isDone())
                        {
                            if(Log.isVerbose())
                                Log.verbose(this,64, "Data request terminated.");
                            break;
                        }

                        Cluster cluster = getCluster(clusterIds[i]);

                        if (Log.isDebug())
                            Log.debug(this,52,getBandId() + " Getting data from Cluster #" + clusterIds[i]);

                        // one iterator, sized from the first cluster, is shared by all clusters
                        if ( packetIterator == null )
                            packetIterator = new PacketIterator((int)cluster.getFileSize());

                        cluster.getUsingSequenceAndTime(packetIterator, handler, seqRange,timeRange);

                        percentDone += addition;
                        monitor.setPercentDone((int)percentDone);
                    }
                }
                fileId = spanTable.getPrevFileId();
            }
        }
        catch (CorruptedStoreException cse)
        {
            cse.setBandId(getBandId());
            throw cse;
        }
        finally
        {
            monitor.setPercentDone(100);
        }
    }

    /**
     * True when both ranges are null; otherwise every non-null range must be covered by the given
     * packets.
     */
    protected boolean containsAllData(List packets, SequenceRange seqRange, TimeRange timeRange)
    {
        boolean containsAllSeq = seqRange == null ? false : containsAllData(packets,seqRange);
        boolean containsAllTime = timeRange == null ? false : containsAllData(packets,timeRange);

        return (seqRange == null && timeRange == null)
            || (seqRange != null && timeRange != null && containsAllSeq && containsAllTime)
            || (seqRange != null && timeRange == null && containsAllSeq)
            || (seqRange == null && timeRange != null && containsAllTime);
    }

    /**
     * True only when a single collected packet range spans the whole requested time.
     */
    protected boolean containsAllData(List packets, TimeRange tr)
    {
        PacketRangeList list = new PacketRangeList();
        Iterator it = packets.iterator();
        while ( it.hasNext() )
        {
            NPPacket packet = (NPPacket) it.next();
            list.add(packet.getPacketRange());
        }

        it = list.iterator();
        while ( it.hasNext() )
        {
            PacketRange pr = (PacketRange) it.next();
            if ( pr.getTime().contains(tr) )
                return true;
        }

        return false;
    }

    protected boolean containsAllData(List packets, SequenceRange sr)
    {
        PacketRangeList list = new PacketRangeList();
        Iterator it = packets.iterator();
        while ( it.hasNext() )
        {
            NPPacket packet = (NPPacket) it.next();
            list.add(packet.getPacketRange());
        }

        // a single range covering the whole requested sequence
        if ( list.size() == 1
          && list.getFirstRange().getFirstSeqNo() <= sr.getStart()
          && (list.getLastRange().getLastSeqNo() + 1) >= sr.getEnd() )
            return true;

        // if single seq requested, check to see if it is in the list
        if ( sr.getEnd() - sr.getStart() == 0 )
        {
            int seq = sr.getStart();
            it = list.iterator();
            while ( it.hasNext() )
            {
                PacketRange pr = (PacketRange) it.next();
                if ( seq >= pr.getFirstSeqNo() && seq <= pr.getLastSeqNo() )
                    return true;
            }
        }

        return false;
    }

    private void processData(ProgressMonitor monitor, NPPacketHandler handler, List packets)
    {
        if ( packets.size() > 0 )
        {
            float percentDone = 0;
            // Integer division: 200 packets give 0 per packet, so progress stays at 0 until the
            // final 100.
            float addition = 100/packets.size();
            Iterator it = packets.iterator();
            while ( it.hasNext() )
            {
                NPPacket packet = (NPPacket) it.next();
                handler.process(packet);
                percentDone += addition;

                monitor.setPercentDone((int)percentDone);
            }
        }
        monitor.setPercentDone(100);
    }

/**
 * Write the band index.
 *
 */

    public void write(DataOutput file) throws IOException
    {
        // write magic number for band index
        writeStartId(file);

        // write the band id
        byte[] bandIdBytes = getBandIdBytes();
        file.writeShort(bandIdBytes.length);
        file.write(bandIdBytes);

        try
        {
            // Writing the count may compute it from the span tables; a failure there becomes an
            // IOException carrying only the message.
            file.writeInt(getNumPackets());
        }
        catch ( StoreException se )
        {
            throw new IOException(se.getMessage());
        }

        // Write TimeRange
        getOverallTime().write(file);

        // Write SequenceRange
        getOverallSequence().write(file);

        // Write geographic region
        getGeoRegion().write(file);

        // Write number of used segments
        file.writeInt(getNumUsedSegments());

        // Write current SpanTable ID
        file.writeInt(getCurrentSpanTableId());

        // Write current Cluster ID
        file.writeInt(getCurrentClusterId());

        // Pads so that the id length prefix and id bytes together end on the boundary Flusher
        // aligns to; read skips the same amount.
        file.write(PADDING,0,Flusher.alignSkip(SIZE_OF_BANDID_LENGTH+bandIdBytes.length));
    }

    private void writeStartId(DataOutput file) throws IOException
    {
		switch ( m_rangeType )
		{
			case TYPE_CONTIGUOUS:   file.write(START_ID_CONTIGUOUS);
									break;
			case TYPE_SEPARATE:     file.write(START_ID_SEPARATE);
									break;
			default:                file.write(START_ID);
		}
    }

/**
 * Read the band index.
 *
 */

    public void read(DataInput file) throws IOException
    {
        // read magic number for band index
        byte[] fileId = new byte[START_ID.length];

        file.readFully(fileId);

        // Which of the three markers matched decides the range type; no match means the data is
        // not a band index.
        int which = Header.whichID(fileId,new byte[][] {START_ID,START_ID_CONTIGUOUS,START_ID_SEPARATE});
        switch (which)
        {
            case 0: m_rangeType = TYPE_UNKNOWN;
                    break;
            case 1: m_rangeType = TYPE_CONTIGUOUS;
                    break;
            case 2: m_rangeType = TYPE_SEPARATE;
                    break;
            default: throw new InvalidDataException("Invalid BandIndex: " + Header.makeString(fileId));
        }

        // read the band id
        short bandIdLength = file.readShort();
        byte[] bandIdBytes = new byte[bandIdLength];
        file.readFully(bandIdBytes);
        setBandId(bandIdBytes);

        setNumPackets(file.readInt());

        // Read TimeRange
        long startTime = file.readLong();
        long endTime = file.readLong();

        // Read SequenceRange
        int firstSeqNo = file.readInt();
        int lastSeqNo = file.readInt();

        // All four values zero mean the stored range was empty, so the inverted sentinels are
        // restored.
        if (startTime == 0 && endTime == 0 && firstSeqNo == 0 && lastSeqNo == 0)
        {
            startTime = Long.MAX_VALUE;
            endTime = Long.MIN_VALUE;
            firstSeqNo = Integer.MAX_VALUE;
            lastSeqNo = Integer.MIN_VALUE;
        }
        else if (startTime == endTime)
            endTime += 1;

        initOverallRange(startTime,endTime,firstSeqNo,lastSeqNo);

        // Read Geographic Region
        setGeoRegion(new MapRectangle(file));

        // Read number of used segments
        setNumUsedSegments(file.readInt());

        // Read current SpanTable id
        m_currentSpanTableId = file.readInt();

        // Read current Cluster id
        m_currentClusterId = file.readInt();

        // skip alignment
        file.skipBytes(Flusher.alignSkip(SIZE_OF_BANDID_LENGTH+bandIdBytes.length));
    }

/**
 * Gets the size of this object in bytes.
 * @return The object's size in bytes as an int.
 */

    public int getSize()
    {
        // Must add up to the bytes write emits: id bytes, padding, length prefix and the fixed
        // header part.
        byte[] id = getBandIdBytes();

        return id.length + Flusher.alignSkip(SIZE_OF_BANDID_LENGTH+id.length) + SIZE_OF_BANDID_LENGTH + BAND_INDEX_HEADER_BASE_LENGTH;
    }

/**
 * Returns a human readable string representing the BandIndex.
 * @return String
 */

    public String toString()
    {
        StringBuffer str = new StringBuffer();

        try
        {
            str.append(getBandId());
            str.append(" Current Cluster #");
            str.append(getCurrentClusterId());
            str.append(" Current SpanTable #");
            str.append(getCurrentSpanTableId());
            str.append(" ");
            str.append(getNumUsedSegments());
            str.append(" segments used");
            str.append(" for " + getNumPackets() + " objects.");
        }
        catch (IOException ioe)
        {
            // getNumPackets can throw here, and only the part of the string built so far is
            // returned.
            Log.error(this,5,"toString() ",ioe);
        }

        return str.toString();
    }

    /**
     * Builds the list by adding every span table's ranges, newest table first. If a table in the
     * chain is missing, the list keeps what was added so far; an empty result is stored as null.
     */
    private synchronized void initAvailableRanges() throws IOException
    {
        try
        {
            m_availableRanges = new PacketRangeList();

            // Locked while filling so addAvailableRange and getAvailableSequences see it only when
            // it is complete.
            synchronized ( m_availableRanges )
            {
                BandSpanTable spanTable = getCurrentSpanTable();

                if ( spanTable == null )
                    return;

                int fileId = spanTable.getFileId();

                while ( fileId > -1 )
                {
                    if ( spanTable.getFileId() != fileId )
                    {
                        spanTable = getSpanTable(fileId);
                        if ( spanTable == null )
                        {
                            if ( Log.isError() )
                                Log.error(this,25,getBandId() + " SpanTable #" + fileId + " could not be found!");
                            return;
                        }
                    }
                    Collection ranges = spanTable.getAvailableRanges();
                    if ( ranges != null )
                        m_availableRanges.addAll(ranges);

                    fileId = spanTable.getPrevFileId();
                }
            }

            if ( m_availableRanges.size() < 1 )
                m_availableRanges = null;
        }
        catch ( InvalidSpanException ise )
        {
            // An invalid span leads to a rebuild; the list may then hold only the ranges added
            // before the failure.
            reconstructIndex(ise);
        }
        catch (CorruptedStoreException cse)
        {
            cse.setBandId(getBandId());
            throw cse;
        }
    }

    private void addAvailableRange(PacketRangeIF range)
    {
        if (m_availableRanges != null)
        {
            synchronized ( m_availableRanges )
            {
                m_availableRanges.add(range);
            }
        }
    }


    private void removeAvailableRanges()
    {
        m_availableRanges = null;
    }

    /**
     * Clears every span table in the chain; the tables are fetched ignoring invalid spans so
     * damaged ones can still be cleared.
     */
    protected void clearIndex() throws IOException
    {
        BandSpanTable spanTable = getCurrentSpanTable(true);

        spanTable.clear();

        int spanTableId = spanTable.getPrevFileId();

        while ( spanTableId > -1 )
        {
            spanTable = getSpanTable(spanTableId,true);

            spanTable.clear();

            spanTableId = spanTable.getPrevFileId();
        }
    }

    private void reconstructSpansForCluster(BandSpanTable spanTable, Cluster cluster) throws IOException, CorruptedStoreException, StoreException
    {
        setNeedsFlush(true);

        int clusterId = cluster.getClusterId();

        // Drops the table's spans back to the given cluster, after which every packet of the
        // cluster is indexed again through updateIndex. That also widens the overall ranges and
        // raises a known packet count.
        spanTable.reconstructSpansTo(clusterId);
        Log.verbose(this,320,getBandId() + ": Rebuilt Index up to Cluster #" + clusterId + ".");

        Iterator it = cluster.getPacketIterator();

        while ( it.hasNext() )
        {
            try
            {
                m_services.getActivity().activity();
                updateIndex(spanTable,(NPPacket)it.next(),clusterId);
            }
            catch ( NoSuchElementException nsee )
            {
                // An iterator that runs out early ends the rebuild with the packets read so far.
                break;
            }
        }

        // Writes the rebuilt spans straight away, since the dirty flag was set above.
        flush();

        Log.info(this,321,getBandId() + ": Index for Cluster #" + clusterId + " fixed.");
    }

/**
 * Reconstruct BandIndex locally to accommodate for corrupted BandSpanTable segment.
 *
 */

    private synchronized void reconstructIndex(InvalidSpanException ise) throws CorruptedStoreException, StoreException, IOException
    {
        setNeedsFlush(true);

        Log.error(this,300,getBandId() + " attempting to rebuild index...",ise);

        int cid = ise.getClusterId();

        if ( cid > -1 )
        {
            try
            {
                BandSpanTable spanTable = getCurrentSpanTable(true);

                if ( cid != getCurrentClusterId() )
                {
                    spanTable.setCurrentClusterId(cid);
                    try
                    {
                        reconstructSpansForCluster(spanTable, getCluster(cid));
                    }
                    finally
                    {
        				spanTable.setCurrentClusterId(getCurrentClusterId());
                    }
                }

				reconstructSpansForCluster(spanTable, getCurrentCluster());
            }
            catch (CorruptedStoreException cse)
            {
                cse.setBandId(getBandId());
                throw cse;
            }

            Log.info(this,301,getBandId() + " Index rebuilt.");
        }
        else
        {
            Log.error(this,302,getBandId() + " Could not rebuild index locally.");
            throw new CorruptedStoreException("SpanTable #" + getCurrentSpanTableId() + " cannot be recovered locally", getBandId(), ise);
        }
    }

    /**
     * The index counts as in sync when the span table was flushed at the same time or later than
     * the cluster and both times could be found; for example cluster 1000 and table 990 fail. Both
     * missing counts as in sync, while only one missing does not.
     */
    private boolean verifyLastWrites(Cluster currentCluster, BandSpanTable currentSpanTable)
    {
        // if they are both null, this is good
        if ( currentCluster == null
            && currentSpanTable == null )
            return true;

        // but if only one is null, something is wrong
        else if ( currentCluster == null
               || currentSpanTable == null )
            return false;

        // Get the last write time of the Cluster & SpanTable
        long clusterWriteTime = currentCluster.getLastFlushTime();
        long spanTableWriteTime = currentSpanTable.getLastFlushTime();

        // if the SpanTable write time is greater or equal to the cluster write time, then things are okay
        boolean valid = clusterWriteTime <= spanTableWriteTime;

        // A negative flush time means the end of data could not be found, which fails the check on
        // its own.
        if ( clusterWriteTime < 0 )
        {
            if ( Log.isError() )
                Log.error(this,87,"Cluster #" + currentCluster.getClusterId() + " could not find end of data properly!");
            valid = false;
        }

        if ( spanTableWriteTime < 0 )
        {
            if ( Log.isError() )
                Log.error(this,88,"SpanTable #" + currentSpanTable.getFileId() + " could not find end of data properly!");
            valid = false;
        }

        if ( ! valid && Log.isDebug() )
            Log.debug(this,89,"Cluster #" + currentCluster.getClusterId() + " last flushed at: " + new Date(clusterWriteTime) + " (" + clusterWriteTime + ") SpanTable #" + currentSpanTable.getFileId() + " last flushed at: " + new Date(spanTableWriteTime) + " (" + spanTableWriteTime + ")");

        return valid;
    }

}

/* End of BandIndex.java */
