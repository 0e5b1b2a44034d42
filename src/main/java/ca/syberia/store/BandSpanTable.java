package ca.syberia.store;

import ca.syberia.io.Header;
import ca.syberia.io.RandomAccessIF;
import ca.syberia.range.IntRangeList;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeIF;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.CorruptedStoreException;
import ca.syberia.store.exception.InvalidDataException;
import ca.syberia.store.exception.InvalidSpanException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A table containing information about the contiguous spans for a single band.
 */
public class BandSpanTable extends Header {

    /** First four bytes in header. */
    public static final byte[] START_ID = new byte[] { 0x43, 0x53, 0x54, 0x42 };

    /** Id used to mark spans to skip, followed by the address to continue at. */
    static final byte[] SKIP_FLAG_BYTES = new byte[] { 0x53, 0x4b, 0x49, 0x50 };

    /** Indicates a span table was left open before header was updated. */
    static final byte[] OPEN_FLAG_BYTES = new byte[] { 0x4f, 0x50, 0x45, 0x4e };

    /** Indicates a span table was closed properly. */
    static final byte[] CLOSED_FLAG_BYTES = new byte[] { 0x43, 0x4c, 0x4f, 0x53 };

    /** Id used to indicate that previous span is the last one in table. */
    static final byte[] END_OF_TABLE_FLAG_BYTES = new byte[] { 0x45, 0x4e, 0x44, 0x54 };

    /** Even further indication of end of table. */
    static final byte[] END_OF_TABLE_EXTRA = new byte[] { 0x41, 0x42, 0x4c, 0x45 };

    /** Header offset in bytes. */
    static final int SPAN_TABLE_HEADER_SIZE = 32;

    /** Number of bytes in table footer. */
    static final int SPAN_TABLE_FOOTER_SIZE = 16;

    /** Table's file. */
    private final RandomAccessIF m_file;

    /** Size of database file being read. */
    private long m_fileSize;

    /** Unique file Number in ordered BandSpanTable sequence. */
    private int m_fileId;

    /** Unique file Number in ordered BandSpanTable sequence of prev file. */
    private int m_prevFileId;

    /** List of PacketRangeIF objects for each span in table in ascending order of time. */
    private PacketRangeList m_spanIndex;

    /**
     * Number of spans in span table which is used when determining if this spantable
     * can fit one more span,
     * does not include unused header and footer lines in file.
     */
    private int m_numSpans;

    /** This is used in determining when we've used up all free space. */
    private int m_numDeletedSpans = 0;

    /** Total number of spans that can be stored in this table's file. */
    private int m_numPossibleSpans;

    /** Address of last span read or written to file.  -1 indicates no spans in table. */
    private long m_lastAddressWritten;

    /** Address of first span for the cluster currently being added to the table. */
    private long m_firstCurrentAddress;

    /** Current cluster id of currently active nodes.  -1 indicates still no clusters. */
    private int m_currentClusterId = -1;

    /** Last time at which this span table was written. */
    private long m_lastFlushTime = -1;

    /** Flag indicates was closed properly before the last time it was opened. */
    private boolean m_wasClosed;

    /** Used to say we're still alive. */
    private final ActivityMonitor m_activity;

    /**
     * Creates a new BandSpanTable with the given file id.
     *
     * @param file the file to manage
     * @param fileId the unique id of this span table for the file
     * @param prevFileId the unique id of the previous span table for the file
     * @param activity used to say still alive
     * @throws IOException when file has issues
     */
    BandSpanTable(RandomAccessIF file, int fileId, int prevFileId, ActivityMonitor activity)
            throws IOException {

        m_file = file;
        m_activity = activity;

        setFileSize(m_file.getSize());

        calculateNumPossibleSpans();

        setFileId(fileId);
        setPrevFileId(prevFileId, false);

        // The first cluster of a new table will start in the first slot after the header.
        setFirstCurrentAddress(SPAN_TABLE_HEADER_SIZE);
        setCurrentClusterId(-1);

        // numSpans and lastAddressWritten are still 0 here. writeHeader stores 0 and then resets
        // the in-memory last address to -1. Readers treat any value <= 0 as no spans.
        writeHeader(false);
        m_file.seek(SPAN_TABLE_HEADER_SIZE);
        // An end marker in the first slot makes the new file read back as an empty table.
        writeEndMarker(m_file);

        if (Log.isDebug()) {
            Log.debug(this, 1,
                    "New BandSpanTable #" + getFileId() + " created" + " (Previous: "
                            + getPrevFileId() + ")");
        }

    } // BandSpanTable(file, fileId, prevFileId, activity)

    /**
     * Creates a BandSpanTable object to manage file but does not load any more information.
     *
     * @param file the file to manage
     * @param fileId the unique id of this table
     * @param activity used to say still alive
     * @exception IOException when file has issues
     */
    BandSpanTable(RandomAccessIF file, int fileId, ActivityMonitor activity) throws IOException {

        m_file = file;
        m_activity = activity;

        setFileSize(m_file.getSize());

        calculateNumPossibleSpans();

        setFileId(fileId);

        // Only the header is read. Spans load on first use of getSpanIndex, and the last span
        // loads through load().
        readHeader();
    } // BandSpanTable(file)

    /**
     * Reads both header and last span from file.
     */
    boolean load() throws IOException, InvalidSpanException {
        readHeader();

        // Returns false when the end marker after the last span is missing or damaged.
        return readLastSpan();
    } // load()

    /**
     * Writes the span table header {@link BandSpanTable}.
     *
     * @param isClosed this span table is being closed
     */
    private synchronized void writeHeader(boolean isClosed) throws IOException {

        m_file.seek(0);

        m_file.write(START_ID);

        if (isClosed) {
            m_file.write(CLOSED_FLAG_BYTES);
        } else {
            m_file.write(OPEN_FLAG_BYTES);
        }
        // The field order must match readHeader: 4-byte id, 4-byte flag, int span count, int
        // previous id, long last address and long first current address, 32 bytes in all.
        m_file.writeInt(getNumSpans());
        m_file.writeInt(getPrevFileId());
        m_file.writeLong(getLastAddressWritten());
        m_file.writeLong(getFirstCurrentAddress());

        if (getNumSpans() == 0) {
            // Only the in-memory value is reset. The value just written stays in the file.
            setLastAddressWritten(-1);
        }

        m_file.flush();
    } // writeHeader(isClosed)

    /**
     * Reads the span table header {@link BandSpanTable} from file and performs error checking.
     *
     * @exception InvalidDataException when end of data id is incorrect
     * @exception IOException when unexpected problem with file access
     */
    private synchronized void readHeader() throws InvalidDataException, IOException {

        m_file.seek(0);

        byte[] buffer = new byte[START_ID.length];

        m_file.readFully(buffer);

        if (!Arrays.equals(START_ID, buffer)) {
            throw new CorruptedStoreException(getSpanTableId() + ": Invalid header "
                    + Header.makeString(buffer));
        }

        boolean wasClosed = false;

        // whichID returns the index in this array, so the array order must match the case labels.
        int id = Header.whichID(m_file, new byte[][] { CLOSED_FLAG_BYTES, OPEN_FLAG_BYTES });

        switch (id) {
        case 0: // CLOSED
            wasClosed = true;
            break;
        case 1: // OPEN
            wasClosed = false;
            break;
        default:
            // The flag bytes are read again from their position only so they can be reported.
            m_file.seek(START_ID.length);
            m_file.readFully(buffer);
            throw new CorruptedStoreException(getSpanTableId()
                    + ": Invalid Closed/Open flag found: " + Header.makeString(buffer));
        } // switch
        setWasClosed(wasClosed);

        setNumSpans(m_file.readInt());
        setPrevFileId(m_file.readInt(), false);
        setLastAddressWritten(m_file.readLong());
        setFirstCurrentAddress(m_file.readLong());

        // This is derived from the span count and last address just read, so it must come last.
        resetNumDeletedSpans();

    } // readHeader()

    /**
     * Reads a band span from file at current position. If an invalid span is found,
     * it attempts to find a previous valid span, stepping back one span size at a time,
     * to report its cluster.
     *
     * @return the span read, or null at end of table
     */
    private synchronized BandSpan readSpan() throws IOException, InvalidSpanException {

        BandSpan span;
        long address = m_file.getPointer();

        try {
            span = readSpan(address);
        } catch (InvalidSpanException e1) {

            // A bad span in the first slot has no earlier span to look at.
            if (address <= SPAN_TABLE_HEADER_SIZE) {
                throw e1;
            }

            if (Log.isError()) {
                Log.error(this, 310, getSpanTableId() + ": Span @" + address
                        + " is not valid " + ".  Checking previous span...");
            }

            // assume end of previous span is right before last span
            address -= SPAN_TABLE_HEADER_SIZE;

            span = null;
            try {

                // The search steps back one 32-byte slot at a time. Reaching the header rethrows
                // the original error.
                m_file.seek(address);
                byte[] spanType = BandSpan.readSpanType(m_file);

                while (!isValidSpanType(spanType)) {
                    address -= SPAN_TABLE_HEADER_SIZE;
                    if (address <= SPAN_TABLE_HEADER_SIZE) {
                        throw e1;
                    }
                    m_file.seek(address);
                    spanType = BandSpan.readSpanType(m_file);
                    m_activity.activity();
                } // while

                // We have precariously and optimisticaly found a good span
                m_file.seek(address);
                // This re-enters the recovering read, so a bad span here can itself step further
                // back.
                span = readSpan();
            } catch (EOFException eof) {
                if (Log.isError()) {
                    Log.error(this, 311, getSpanTableId() + ": Previous Span @" + address
                            + " is not valid.");
                }
                // Running off the file while stepping back keeps the original error.
                throw e1;
            } catch (InvalidSpanException e2) {
                if (Log.isError()) {
                    Log.error(this, 311, getSpanTableId() + ": Previous Span @" + address
                            + " is not valid.");
                }
                // A failure reading the earlier span replaces the original exception.
                throw e2;
            }

            if (span != null) {
                // Only the cluster id of the nearest readable earlier span is attached. The
                // original exception is thrown either way.
                e1.setClusterId(span.getClusterId());
            }

            throw e1;
        }

        return span;

    } // readSpan()

    /**
     * Reads a span from file at specified address, following any skip flags.
     *
     * @return the span read, or null at end of table
     * @exception IOException when error accessing file
     * @exception InvalidSpanException when span cannot be parsed
     */
    private BandSpan readSpan(long address) throws IOException, InvalidSpanException {

        BandSpan span = null;

        m_file.seek(address);
        byte[] spanType = BandSpan.readSpanType(m_file);

        long newAddress = address;
        // Each skip record is the 4 flag bytes and then an 8-byte target file address. Chains are
        // followed until a different type appears.
        while (isSkipFlag(spanType)) {
            newAddress = m_file.readLong();
            m_file.seek(newAddress);
            spanType = BandSpan.readSpanType(m_file);
            m_activity.activity();
        } // while

        span = loadBandSpan(m_file, address, spanType);

        if (span == null) {

            while (isSkipFlag(spanType)) {
                newAddress = m_file.readLong();
                m_file.seek(newAddress);
                spanType = BandSpan.readSpanType(m_file);
                m_activity.activity();
            }

            span = loadBandSpan(m_file, newAddress, spanType);

            // isEndOfTable reads the next 4 bytes, so the file pointer must sit right after the
            // type bytes.
            if (span == null && isEndOfTable(spanType)) { // end of table
                return null;
            }

            int clusterId = -1;
            // The cluster is known only for slots in the current cluster's region. Earlier slots
            // report -1.
            if (address >= getFirstCurrentAddress()) {
                clusterId = getCurrentClusterId();
            }
            // The reported address is where the read began, not the skip target.
            throw new InvalidSpanException(getFileId(), clusterId, address,
                    Header.makeString(spanType));
        } // if

        return span;

    } // readSpan(address)

    /**
     * Reads a Span from buffer at specified position, following any skip flags.
     *
     * @return the span and the offset of the next span, or null at end of table
     */
    private BandSpanAndAddress readSpan(byte[] buffer, int offset, long fileAddress)
            throws IOException, InvalidSpanException {

        byte[] spanType = new byte[4];
        System.arraycopy(buffer, offset, spanType, 0, 4);

        int newOffset = offset;
        long fileOffsetDiff = fileAddress - newOffset;

        while (isSkipFlag(spanType)) {
            // Skip targets are stored as file addresses, and subtracting the file-to-buffer
            // difference turns them into buffer indexes. With offset 0 at file address 32 the
            // difference is 32, so a skip to 352 continues at index 320.
            newOffset = (int) (BigEndian.readLong(buffer, newOffset + 4) - fileOffsetDiff);
            System.arraycopy(buffer, newOffset, spanType, 0, 4);
        } // while

        // The stream starts after the 4 type bytes, which have already been taken from the buffer.
        DataInput file = new DataInputStream(new ByteArrayInputStream(buffer, newOffset
                + 4, buffer.length - newOffset));

        BandSpan span = loadBandSpan(file, offset, spanType);

        if (span == null) {

            while (isSkipFlag(spanType)) {
                newOffset = (int) (BigEndian.readLong(buffer, newOffset + 4) - fileOffsetDiff);
                System.arraycopy(buffer, newOffset, spanType, 0, 4);
            }

            file = new DataInputStream(new ByteArrayInputStream(buffer, newOffset + 4,
                    buffer.length - newOffset));

            span = loadBandSpan(file, newOffset, spanType);

            if (span == null && isEndOfTable(spanType, buffer, newOffset)) { // end of table
                return null;
            }

            int clusterId = -1;
            if (offset >= getFirstCurrentAddress()) {
                clusterId = getCurrentClusterId();
            }
            throw new InvalidSpanException(getFileId(), clusterId, offset,
                    Header.makeString(spanType));
        } // if

        // This is the buffer index of the slot after the span, one 32-byte slot past where it was
        // found.
        return new BandSpanAndAddress(span, newOffset + SPAN_TABLE_HEADER_SIZE);

    } // readSpan(buffer)

    /**
     * Checks if this is the END_OF_TABLE and verifies the END_OF_TABLE_EXTRA.
     */
    private boolean isEndOfTable(byte[] spanType) throws IOException {

        boolean isEndOfTable = false;
        if (Arrays.equals(spanType, END_OF_TABLE_FLAG_BYTES)) { // check extra
            // This reads from the current position of m_file.
            byte[] buffer = new byte[END_OF_TABLE_EXTRA.length];
            m_file.readFully(buffer);

            if (Arrays.equals(buffer, END_OF_TABLE_EXTRA)) {
                isEndOfTable = true;
            }
        }

        return isEndOfTable;

    } // isEndOfTable(spanType)

    /**
     * Checks if this is the END_OF_TABLE and verifies the END_OF_TABLE_EXTRA.
     */
    private boolean isEndOfTable(byte[] spanType, byte[] allContents, int offset) {
        boolean isEndOfTable = false;
        if (Arrays.equals(spanType, END_OF_TABLE_FLAG_BYTES)) { // check extra
            isEndOfTable = true;
            for (int i = 0; i < END_OF_TABLE_EXTRA.length; i++) {
                // The extra bytes follow the 4 type bytes at offset.
                if (END_OF_TABLE_EXTRA[i] != allContents[4 + offset + i]) {
                    isEndOfTable = false;
                    break;
                }
            }
        }

        return isEndOfTable;

    } // isEndOfTable(spanType, allContents, offset)

    private BandSpan loadBandSpan(DataInput file, long address, byte[] spanType)
            throws IOException {
        BandSpan span = null;
        try {
            span = BandSpanFactory.loadBandSpan(spanType, file);
        } catch (InvalidSpanException e) {
            // The file address is added to the factory's exception, and the cluster id is added
            // too within the current cluster's region.
            e.setAddress(address);

            if (address >= getFirstCurrentAddress()) {
                e.setClusterId(getCurrentClusterId());
            }

            throw e;
        }

        return span;
    }

    private boolean isValidSpanType(byte[] spanType) {
        // These types are accepted while backing over slots, including skip records, which the
        // forward read then follows.
        return spanType != null && spanType.length == 4
                && (ContiguousBandSpan.isSpanType(spanType)
                        || SeparateBandSpan.isSpanType(spanType) || isSkipFlag(spanType));
    }

    private boolean isSkipFlag(byte[] spanType) {
        return Arrays.equals(spanType, SKIP_FLAG_BYTES);
    } // isSkipFlag(spanType)

    /**
     * Reads the last span in file at last address written, checks for end of table after it.
     */
    private synchronized boolean readLastSpan() throws IOException, InvalidSpanException {

        /* Are there any spans in table? */
        long lastAddressWritten = getLastAddressWritten();
        // 0 or -1 means no spans.
        if (lastAddressWritten <= 0) {
            return true;
        }

        // The last span must leave room for its own slot and the footer. A 1,048,624-byte file
        // allows a last span at 1,048,576 at most.
        long lastPossibleSpanAddress = getFileSize() - SPAN_TABLE_FOOTER_SIZE
                - SPAN_TABLE_HEADER_SIZE;

        if (lastAddressWritten > lastPossibleSpanAddress) {
            throw new InvalidSpanException("Last span is beyond last possible point @"
                    + lastAddressWritten);
        }

        BandSpan span = null;

        m_file.seek(lastAddressWritten);
        span = readSpan();

        if (span == null) {
            setNumSpans(0);
            return true; // should never happen
        }

        // Cluster ids start at 1, and -1 stands for no cluster.
        if (span.getClusterId() < 1) {
            throw new InvalidSpanException(
                    "Invalid Cluster indicated in last span: #" + span.getClusterId());
        }

        /* Get last band span in table thereby revealing to us the current cluster id */
        setCurrentClusterId(span.getClusterId());

        // The pointer now sits right after the last span, where the end marker should be.
        return readEndOfDataId(m_file);

    } // readLastSpan()

    /**
     * Adds the span to this table if there is room for another span.
     *
     * @return true if the span was added, false if the table is full
     */
    public synchronized boolean put(BandSpan span) throws IOException {
        // When the table is full, the current cluster is flushed and closed and the span is not
        // added.
        if (prepareForPut()) {
            add(span);
            return true;
        } // if

        return false;

    } // put(span)

    /**
     * Closes the current spans when the table cannot fit another span.
     *
     * @return true if one more span fits in the table
     */
    private synchronized boolean prepareForPut() throws IOException {
        if (!willFitOneMoreSpan()) {
            // -1 leaves no active cluster, so the next add adopts the cluster of its span.
            closeCurrentSpans(-1);
            return false;
        } // if

        return true;

    } // prepareForPut()

    private boolean willFitOneMoreSpan() {
        // Deletion only writes a skip record or moves the end marker, so deleted spans keep their
        // slots. They count against capacity until the table is reloaded or reconstructed.
        return getNumSpans() + getNumDeletedSpans() < getNumPossibleSpans();
    } // willFitOneMoreSpan()

    /**
     * Removes all spans from the index and marks the table as empty on disk.
     */
    protected synchronized void clear() throws IOException {
        resetSpanIndex();
        setNumSpans(0);
        setLastAddressWritten(-1);
        resetNumDeletedSpans();

        setFirstCurrentAddress(SPAN_TABLE_HEADER_SIZE);
        setCurrentClusterId(-1);

        writeHeader(false);
        // The end marker in the first slot makes the file read as empty.
        m_file.seek(SPAN_TABLE_HEADER_SIZE);
        writeEndMarker(m_file);

    } // clear()

    // ********** SPAN TABLE MAINTENANCE ********/

    /**
     * Deletes all the spans for the specified clusterId from this file (and index in memory)
     * Rewrites the header with new number of spans.
     *
     * @return list of spans deleted from memory
     * @throws IOException when unable to access file
     * @throws CorruptedStoreException when span table is corruped
     */
    protected synchronized List deleteSpansForCluster(int clusterIdToDelete) throws IOException,
            CorruptedStoreException {

        /* Make sure we are not in the middle of any writes */
        flush();

        /* Delete the spans for the cluster on disk and reset pointers */
        int numDeletedSpansFromDisk = deleteSpansFromDisk(clusterIdToDelete);

        /* Delete the spans from memory */
        List deletedSpansFromMemory = deleteSpansFromMemory(clusterIdToDelete);

        // A mismatch is only logged, and the memory count is used from here on.
        if (deletedSpansFromMemory.size() != numDeletedSpansFromDisk) {
            Log.warning(this, 1, getSpanTableId() + ": Deleted "
                    + numDeletedSpansFromDisk + " from disk, but " + deletedSpansFromMemory.size()
                    + " from memory");
        }

        int numDeleted = deletedSpansFromMemory.size();

        // Deleted spans keep their slots, so they count against capacity in willFitOneMoreSpan.
        incrementNumDeletedSpans(numDeleted);

        setNumSpans(getSpanIndex().size());

        /* Make sure the header has been changed properly */
        writeHeader(false);

        if (Log.isDebug()) {
            StringBuffer buffer = new StringBuffer("BandSpanTable #");
            buffer.append(getFileId());
            buffer.append(": Deleted ");
            buffer.append(numDeleted);
            buffer.append(" spans for Cluster #");
            buffer.append(clusterIdToDelete);
            buffer.append("(Currently ");
            buffer.append(getNumSpans());
            buffer.append(" spans, ");
            buffer.append(getNumDeletedSpans());
            buffer.append("deleted)");
            Log.debug(this, 13, buffer.toString());
        }

        return deletedSpansFromMemory;

    } // deleteSpansForCluster(clusterIdToDelete)

    /**
     * Deletes all spans for specified cluster from this table's index.
     *
     * @param clusterIdToDelete the cluster for which all spans are to be deleted
     */
    private synchronized List deleteSpansFromMemory(int clusterIdToDelete) {

        int numDeleted = 0;

        List deletedSpans = new ArrayList();

        // Removal must follow next() directly, before the loop's next hasNext().
        Iterator it = getSpansIterator(clusterIdToDelete);
        while (it.hasNext()) {
            BandSpan span = (BandSpan) it.next();
            it.remove();
            numDeleted++;
            deletedSpans.add(span);
        }

        return deletedSpans;

    } // deleteSpansFromMemory(clusterIdToDelete)

    /**
     * Deletes the spans for the specified clusterId from this file on disk
     * and reset pointers.
     *
     * @param clusterIdToDelete the cluster of which spans are to be deleted
     * @return number of spans deleted
     * @throws IOException when unable to access file
     * @throws CorruptedStoreException when span table is corruped
     */
    private synchronized int deleteSpansFromDisk(int clusterIdToDelete) throws IOException,
            CorruptedStoreException {

        if (getLastAddressWritten() < SPAN_TABLE_HEADER_SIZE) { // no spans yet
            return 0;
        }

        /* Seek to first span on disk */
        BandSpan span = null;
        long address = 0;

        m_file.seek(SPAN_TABLE_HEADER_SIZE);
        span = readSpan();
        // The pointer is one 32-byte slot past the span just read, so this is that span's address.
        address = m_file.getPointer() - SPAN_TABLE_HEADER_SIZE;

        /* Find the first span on file of the specified cluster */
        while ((span != null) && (span.getClusterId() != clusterIdToDelete)) {
            span = readSpan();
            address = m_file.getPointer() - SPAN_TABLE_HEADER_SIZE;
            m_activity.activity();
        } // while

        // The cluster may have no spans on disk in this table.
        if (span == null || span.getClusterId() != clusterIdToDelete) {
            /* cluster is probably in a previous span table */
            return 0;
        }

        /* Address of first span to delete, never before the first span in table */
        long firstSpanToDeleteAddress;
        if (address > SPAN_TABLE_HEADER_SIZE) {
            firstSpanToDeleteAddress = address;
        } else {
            firstSpanToDeleteAddress = SPAN_TABLE_HEADER_SIZE;
        }

        /* Read all spans to mark for skipping, while moving on to next span */
        int numDeleted = 0;

        // Counting stops at the first span of another cluster or at the last written slot.
        while ((span != null) && (span.getClusterId() == clusterIdToDelete)
                && (address < getLastAddressWritten())) {
            numDeleted++;
            span = readSpan();
            address = m_file.getPointer() - SPAN_TABLE_HEADER_SIZE;
            m_activity.activity();
        }

        // Another cluster follows or a cluster is still active, so the slots after the deleted run
        // must stay reachable.
        if (((span != null) && (span.getClusterId() != clusterIdToDelete || getCurrentClusterId() >= 0))) {

            /* Next span belongs to another cluster or there is a current cluster */
            if (address != getLastAddressWritten() || address != firstSpanToDeleteAddress) {

                if (span.getClusterId() == clusterIdToDelete) {
                    // The loop stopped on the last written slot, which still belongs to the
                    // deleted cluster, so the skip target is one slot past it.
                    address += SPAN_TABLE_HEADER_SIZE;
                }

                // A 12-byte skip record overwrites the start of the first deleted slot. The other
                // deleted slots stay in place and readers jump over them.
                m_file.seek(firstSpanToDeleteAddress);
                writeSkip(address);

            } else { // it is the last one and it is the one we want to remove

                m_file.seek(address);
                if (Log.isVerbose()) {
                    Log.verbose(this, 64,
                            "All spans deleted.  Writing end of data @" + address);
                }

                // The single deleted span is also the last one in the table, so the marker
                // replaces it.
                writeEndMarker(m_file);
                setLastAddressWritten(-1);
            }
        } else {

            // if the first deleted span is the first in table, write the end marker there
            if (firstSpanToDeleteAddress == SPAN_TABLE_HEADER_SIZE) {

                // The deleted cluster ran from the first slot to the end of the table, so the
                // table becomes empty.
                m_file.seek(SPAN_TABLE_HEADER_SIZE);

                if (Log.isVerbose()) {
                    Log.verbose(this, 63, "Deleting spans for last valid cluster #"
                            + clusterIdToDelete + ".  Writing end of data @" + address);
                }

                writeEndMarker(m_file);
                setLastAddressWritten(-1);
            } else {
                m_file.seek(firstSpanToDeleteAddress);
                writeEndMarker(m_file);

                // The slot before the first deleted span is now the last one written.
                setLastAddressWritten(firstSpanToDeleteAddress - SPAN_TABLE_HEADER_SIZE);
                m_file.seek(firstSpanToDeleteAddress);
            }

            writeHeader(false);
        } // if-else

        m_file.flush();

        return numDeleted;

    } // deleteSpansFromDisk(clusterIdToDelete)

    private synchronized void writeSkip(long address) throws IOException {
        m_file.write(SKIP_FLAG_BYTES);
        m_file.writeLong(address);
    } // writeSkip(address)

    // *************** NODE INDEX ANALYSIS *************/

    /**
     * @return an array with all cluster ids
     */
    protected int[] getClusterIds() {
        // TreeSet keeps each id once, in ascending order.
        SortedSet ids = new TreeSet();

        synchronized (this) {
            Iterator spans = getSpanIndex().iterator();
            while (spans.hasNext()) {
                BandSpan span = (BandSpan) spans.next();
                ids.add(new Integer(span.getClusterId()));
            } // while
        } // synchronized

        // The array is built outside the lock from the local set.
        int[] idArray = new int[ids.size()];
        int i = 0;
        Iterator clusterIds = ids.iterator();
        while (clusterIds.hasNext()) {
            idArray[i] = ((Integer) clusterIds.next()).intValue();
            i++;
        } // while

        return idArray;

    } // getClusterIds()

    /**
     * Returns all cluster ids for nodes that contain the specified time.
     *
     * @param time the time to check for
     * @return array of cluster ids
     */
    protected int[] getClusterIds(long time) {
        List wantedSpans = getSpansForTime(time);

        // There is one entry per matching span, in index order, so ids can repeat.
        int[] result = new int[wantedSpans.size()];

        Iterator it = wantedSpans.iterator();
        int i = 0;
        while (it.hasNext()) {
            BandSpan span = (BandSpan) it.next();

            result[i] = span.getClusterId();
            i++;
        } // while

        return result;

    } // getClusterIds(time)

    /**
     * Returns all cluster ids for nodes that intersect specified time.
     *
     * @param timeRange the range to check for
     * @return array of cluster ids
     */
    protected int[] getClusterIdsForTime(TimeRange timeRange) {
        List wantedNodes = getSpansForTime(timeRange);

        // TreeSet drops duplicates and sorts.
        TreeSet clusterIdSet = new TreeSet();

        Iterator it = wantedNodes.iterator();
        while (it.hasNext()) {
            BandSpan span = (BandSpan) it.next();

            int id = span.getClusterId();
            clusterIdSet.add(new Integer(id));
        }

        int[] result = new int[clusterIdSet.size()];
        int i = 0;
        Iterator it2 = clusterIdSet.iterator();
        while (it2.hasNext()) {
            result[i] = ((Integer) it2.next()).intValue();
            i++;
        } // while

        return result;

    } // getClusterIdsForTime(timeRange)

    /**
     * Returns all cluster ids for nodes that intersect specified sequence range.
     *
     * @param seqRange the range to check for
     * @return array of cluster ids
     */
    protected int[] getClusterIdsForSequence(SequenceRange seqRange) {
        List wantedNodes = getSpansForSequence(seqRange);

        TreeSet clusterIdSet = new TreeSet();

        Iterator it = wantedNodes.iterator();
        while (it.hasNext()) {
            BandSpan span = (BandSpan) it.next();
            int id = span.getClusterId();

            clusterIdSet.add(new Integer(id));
        } // while

        int[] result = new int[clusterIdSet.size()];
        int i = 0;
        Iterator it2 = clusterIdSet.iterator();
        while (it2.hasNext()) {
            result[i] = ((Integer) it2.next()).intValue();
            i++;
        } // while

        return result;

    } // getClusterIdsForSequence(seqRange)

    /**
     * Returns all cluster ids for nodes that intersect specified sequence range and time range.
     *
     * @param seqRange the range to check for
     * @return array of cluster ids
     */
    protected int[] getClusterIdsForSequenceAndTime(SequenceRange seqRange, TimeRange timeRange) {
        // A null range puts no limit on that dimension.
        if (timeRange == null) {
            return getClusterIdsForSequence(seqRange);
        } // if
        if (seqRange == null) {
            return getClusterIdsForTime(timeRange);
        } // if

        List wantedNodes = getSpansForSequenceAndTime(seqRange, timeRange);

        TreeSet clusterIdSet = new TreeSet();

        Iterator it = wantedNodes.iterator();
        while (it.hasNext()) {
            BandSpan span = (BandSpan) it.next();
            int id = span.getClusterId();

            clusterIdSet.add(new Integer(id));
        } // while

        int[] result = new int[clusterIdSet.size()];
        int i = 0;
        Iterator it2 = clusterIdSet.iterator();
        while (it2.hasNext()) {
            result[i] = ((Integer) it2.next()).intValue();
            i++;
        } // while

        return result;

    } // getClusterIdsForSequenceAndTime(seqRange, timeRange)

    /**
     * @return list of spans that contain specified time
     */
    private synchronized List getSpansForTime(long time) {
        List result = new ArrayList();
        // Must go through entire list looking for range
        Iterator spans = getSpanIndex().iterator();
        while (spans.hasNext()) {
            BandSpan span = (BandSpan) spans.next();
            if (span.getTime().contains(time)) {
                result.add(span);
            }
        } // while

        return result;

    } // getSpansForTime(time)

    /**
     * @return list of band spans that contain all or part of speficied time range
     */
    private synchronized List getSpansForTime(TimeRange timeRange) {
        List result = new ArrayList();
        // Must go through entire list looking for intersecting range
        Iterator spans = getSpanIndex().iterator();
        while (spans.hasNext()) {
            BandSpan span = (BandSpan) spans.next();
            if (doesRangeContainSpan(timeRange, span)) {
                result.add(span);
            }
        } // while

        return result;

    } // getSpansForTime(timeRange)

    /**
     * @return list of band spans that contain all or part of speficied sequence range
     */
    private synchronized List getSpansForSequence(SequenceRange seqRange) {
        List result = new ArrayList();
        // Must go through entire list looking for intersecting range
        Iterator spans = getSpanIndex().iterator();
        while (spans.hasNext()) {
            BandSpan span = (BandSpan) spans.next();

            if (doesRangeContainSpan(seqRange, span)) {
                result.add(span);
            }
        } // while

        return result;

    } // getSpansForSequence(seqRange)

    /**
     * @return list of band spans that contain all or part of speficied sequence and time range
     */
    private synchronized List getSpansForSequenceAndTime(SequenceRange seqRange, TimeRange timeRange) {
        List result = new ArrayList();
        // Must go through entire list looking for intersecting range
        Iterator spans = getSpanIndex().iterator();
        while (spans.hasNext()) {
            BandSpan span = (BandSpan) spans.next();
            if (doesRangeContainSpan(timeRange, span)
                    && doesRangeContainSpan(seqRange, span)) {
                result.add(span);
            }
        } // while

        return result;

    } // getSpansForSequenceAndTime(seqRange, timeRange)

    private boolean doesRangeContainSpan(TimeRange timeRange, BandSpan span) {
        return span.getTime().doesOverlap(timeRange)
                || timeRange.isAdjoiningAfter(span.getEndTime());
    }

    private boolean doesRangeContainSpan(SequenceRange seqRange, BandSpan span) {
        // True when the span covers the whole range or when either end of the span falls inside
        // it.
        return (span.getFirstSeqNo() <= seqRange.getStart() && span.getLastSeqNo() >= seqRange.getEnd())
                || seqRange.contains(span.getFirstSeqNo())
                || seqRange.contains(span.getLastSeqNo());
    } // doesRangeContainSpan(range)

    protected synchronized BandSpan getOldestBandSpan() {

        Collection spanIndex = getSpanIndex();
        if (spanIndex == null || spanIndex.size() == 0) // should never happen
            return null;

        // The index is kept in ascending time order, so the first span is the oldest.
        return (BandSpan) getSpansIterator(-1).next();
    } // getOldestBandSpan()

    protected synchronized BandSpan getMostRecentBandSpan() {

        return getMostRecentSpan(-1);
    } // getMostRecentBandSpan()

    protected synchronized BandSpan getMostRecentSpan(int clusterId) {

        Collection spanIndex = getSpanIndex();
        if (spanIndex == null || spanIndex.size() == 0) { // should not happen
            return null;
        }

        // This walks the whole index. It returns null when the cluster has no spans, and -1 means
        // any cluster.
        Iterator spanIt = getSpansIterator(clusterId);

        BandSpan span = null;
        while (spanIt.hasNext()) {
            span = (BandSpan) spanIt.next();
        }

        return span;

    } // getMostRecentSpan(clusterId)

    /**
     * Loads the first band span from file.
     */
    protected synchronized BandSpan readFirstBandSpan() throws IOException, InvalidSpanException {
        m_file.seek(SPAN_TABLE_HEADER_SIZE);
        // This reads from disk, following skips, and returns null on an empty table.
        return readSpan();

    } // readFirstBandSpan()

    // ************ END SPAN TABLE MAINTENANCE ****************//

    /**
     * Flushes all current spans and closes the table.
     * Set permanent to true to also reset the current cluster.
     */
    protected void close(boolean permanent) throws IOException {
        // Pending spans reach disk before the header is marked closed.
        flush();

        if (permanent) {

            // After a permanent close no cluster is active, so later flushes write nothing and the
            // header stores -1 as the first current address.
            setCurrentClusterId(-1);
            setFirstCurrentAddress(-1);

        } // if

        writeHeader(true);

    } // close(permanent)

    /**
     * Flushes current spans and sets the currentClusterId to new clusterId.
     *
     * @return number of spans written
     */
    protected synchronized int closeCurrentSpans(int newClusterId) throws IOException {
        // There is nothing to flush when no cluster is active or when close(true) has set the
        // address to -1.
        if (getCurrentClusterId() < 0 || getFirstCurrentAddress() < 0) {
            // nothing to write
            return 0;
        } // if

        int rc = flush();

        // update first current address
        if (getFirstCurrentAddress() > 0) {
            if (getLastAddressWritten() <= 0) {
                setFirstCurrentAddress(SPAN_TABLE_HEADER_SIZE);
            } else {
                // The next cluster starts in the slot after the last written span, so a last span
                // at 96 gives 128. An empty table starts at the first slot.
                setFirstCurrentAddress(getLastAddressWritten() + SPAN_TABLE_HEADER_SIZE);
            } // if-else
        } // if

        // This must follow flush(), which writes the spans of the old cluster id.
        setCurrentClusterId(newClusterId);

        return rc;

    } // closeCurrentSpans(newClusterId)

    /**
     * Flushes all current spans that have not already been written to disk
     * to disk and writes the header.
     *
     * @return number of spans flushed
     */
    protected synchronized int flush() throws IOException {
        if (Log.isDebug()) {
            Log.debug(this, 97, getSpanTableId() + " starting flush");
        } // if

        int numFlushed = 0;

        /* write all spans for the current cluster id to disk */
        numFlushed += writeAllSpansForCurrentCluster();

        // The header is written after the spans so the last address it stores matches the disk.
        writeHeader(false);

        m_file.flush();

        if (Log.isDebug()) {
            Log.debug(this, 98, getSpanTableId() + ": flushed " + numFlushed
                    + " spans for Cluster#" + getCurrentClusterId());
        } // if

        return numFlushed;

    } // flush()

    /**
     * @return the log tag string
     */
    private String getSpanTableId() {
        return "BandSpanTable #" + getFileId();
    } // getSpanTableId()

    private synchronized int writeAllSpansForCurrentCluster() throws IOException {

        int numWritten = 0;
        BandSpan spanToWrite = null;

        long firstCurrentAddress = getFirstCurrentAddress();
        int currentClusterId = getCurrentClusterId();

        if (firstCurrentAddress >= 0 && currentClusterId >= 0) {

            Iterator spanIterator = getSpansIterator(currentClusterId);

            // The flag and extra bytes of the old marker are replaced before spans are written
            // over or past them.
            long endMarkerAddress = overwriteEndMarker();

            // The whole current cluster is rewritten from its first slot on every flush, not only
            // new spans, because add() can lengthen the last span in memory without appending.
            m_file.seek(firstCurrentAddress);

            Log.debug(this, 99, getSpanTableId() + ": flushing all spans for Cluster #"
                    + currentClusterId + " @" + firstCurrentAddress);

            while (spanIterator.hasNext()) {
                spanToWrite = (BandSpan) spanIterator.next();
                spanToWrite.write(m_file);
                numWritten++;
            }

            if (spanToWrite != null) {
                // The pointer is one 32-byte slot past the last span written, so this is that
                // span's address.
                setLastAddressWritten(m_file.getPointer() - SPAN_TABLE_HEADER_SIZE);
            } else { // no spans, rewrite end marker where it was
                // The cluster has no spans, so the marker goes back where it was.
                m_file.seek(endMarkerAddress);
            }

            writeEndMarker(m_file);
            m_file.flush();

        } // if

        return numWritten;

    } // writeAllSpansForCurrentCluster()

    /**
     * Reloads all spans from file up until the specified clusterId.
     */
    synchronized void reconstructSpansTo(int clusterId) throws IOException, CorruptedStoreException {

        // Spans of clusterId and everything after them are left out of the index.
        reloadAllSpansTo(clusterId);

        writeHeader(false);

        m_file.flush();

        long lastAddress = getLastAddressWritten();
        setCurrentClusterId(clusterId);
        if (lastAddress <= 0) {
            setFirstCurrentAddress(SPAN_TABLE_HEADER_SIZE);
        } else {
            // The given cluster restarts in the slot after the last span kept.
            setFirstCurrentAddress(lastAddress + SPAN_TABLE_HEADER_SIZE);
        }

        m_file.seek(getFirstCurrentAddress());
        // The marker cuts off every later slot on disk.
        writeEndMarker(m_file);
        m_file.flush();

        // Capacity is recomputed only after the reload has set lastAddressWritten and numSpans.
        resetNumDeletedSpans();

        if (Log.isVerbose()) {
            Log.verbose(this, 21, getSpanTableId()
                    + ": reconstructed with " + getNumSpans() + " spans up to Cluster #"
                    + clusterId);
        }

    } // reconstructSpansTo(clusterId)

    private synchronized int reloadAllSpansTo(int clusterId) throws IOException,
            CorruptedStoreException {

        int numSpansRead = 0;
        BandSpan span = null;
        BandSpan lastSpan = null;
        boolean endMarkerFound = false;
        long nextSpanAddress = -1;
        int numSpansForCluster = 0;

        PacketRangeList spanIndex = resetSpanIndex();

        m_file.seek(SPAN_TABLE_HEADER_SIZE);

        while (!endMarkerFound) {
            // This is the address of the entry about to be read. When the loop ends, it is the
            // slot that stopped it.
            nextSpanAddress = m_file.getPointer();
            try {
                byte[] spanType = BandSpan.readSpanType(m_file);

                while (Arrays.equals(spanType, SKIP_FLAG_BYTES)) {
                    long newAddress = m_file.readLong();
                    m_file.seek(newAddress);
                    spanType = BandSpan.readSpanType(m_file);
                } // while

                // An end flag without the extra bytes after it means the end cannot be found.
                if (Arrays.equals(spanType, END_OF_TABLE_FLAG_BYTES)
                        && !Header.verifyID(m_file, END_OF_TABLE_EXTRA)) {
                    throw new CorruptedStoreException(getSpanTableId()
                            + " Could not determine end");
                } // if

                span = BandSpanFactory.loadBandSpan(spanType, m_file);

                if (span != null) {
                    int spanClusterId = span.getClusterId();

                    if (lastSpan != null  && spanClusterId != lastSpan.getClusterId()) {
                        if (Log.isDebug()) {
                            Log.debug(this, 91, getSpanTableId() + ": Read "
                                    + numSpansForCluster + " spans for Cluster #"
                                    + lastSpan.getClusterId());
                        } // if
                        numSpansForCluster = 0;
                    } // if
                    // The first span of clusterId stops the reload, and it and all later slots are
                    // left out.
                    if (spanClusterId != clusterId) {
                        numSpansRead++;

                        spanIndex.add(span);
                        setNumSpans(spanIndex.size());
                        resetNumDeletedSpans();

                        numSpansForCluster++;
                        lastSpan = span;
                    } else {
                        endMarkerFound = true;
                    } // if-else

                } else { // probably hit end marker
                    endMarkerFound = true;
                } // if-else

            } catch (IOException e) {
                // Any read error, including running off the file, is reported as a corrupt store.
                throw new CorruptedStoreException(getSpanTableId()
                        + " Error occured while reloading", e);
            } // try

        } // while

        if (numSpansRead < 1) {
            setLastAddressWritten(-1);
            setNumSpans(0);
            return numSpansRead;
        } else if (numSpansRead == 1) {
            setLastAddressWritten(SPAN_TABLE_HEADER_SIZE);
            setNumSpans(1);
        } else {
            setNumSpans(numSpansRead);
            // The slot before the one that stopped the loop holds the last span kept.
            setLastAddressWritten(nextSpanAddress - SPAN_TABLE_HEADER_SIZE);
        } // if-else

        if (Log.isVerbose()) {
            Log.verbose(this, 42,
                    "Read BandSpanTable #" + getFileId() + ": up to Cluster #" + clusterId
                            + " with " + numSpansRead + " spans");
        } // if

        return numSpansRead;

    } // reloadAllSpansTo(clusterId)

    /**
     * @return time range this BandSpanTable covers
     */
    protected synchronized TimeRange getOverallTime() {

        switch (getSpanIndex().size()) {
        case 0: // empty table, should never happen
            return null;
        case 1: // only one span
            return (TimeRange) getSpanIndex().getFirstRange().getTime().clone();
        default:
            // This relies on ascending order: the start of the first span to the end of the last.
            return createTimeRange(getSpanIndex().getFirstRange().getStartTime(), getLastSpan().getEndTime());
        } // switch

    } // getOverallTime()

    private TimeRange createTimeRange(long start, long end) {
        return getSpanIndex().getFirstRange().getTime().create(start, end);
    } // createTimeRange(start, end)

    /**
     * @return average duration now that multiple clusters are possible in span table
     */
    protected synchronized long getAverageTimePerCluster() {

        // The first span of the current cluster marks where the earlier clusters end.
        Iterator spansIterator = getSpansIterator(getCurrentClusterId());
        if (!spansIterator.hasNext()) { // should never happen
            return 0;
        } // if

        BandSpan span = (BandSpan) spansIterator.next();

        List spans = getSpansForTime(createTimeRange(0, span.getStartTime()));

        if (spans.size() == 0) { // should never happen
            return 0;
        }

        if (spans.size() == 1) { // short cut calculation, should also never happen
            BandSpan firstSpan = (BandSpan) spans.get(0);
            return (firstSpan.getEndTime() - firstSpan.getStartTime());
        }

        long oldestTime = Long.MAX_VALUE;
        long mostRecentTime = Long.MIN_VALUE;
        HashSet clusters = new HashSet();

        Iterator it = spans.iterator();
        while (it.hasNext()) {
            span = (BandSpan) it.next();

            if (span.getStartTime() < oldestTime) {
                oldestTime = span.getStartTime();
            } // if

            if (span.getEndTime() > mostRecentTime) {
                mostRecentTime = span.getEndTime();
            } // if

            clusters.add(new Integer(span.getClusterId()));
        } // while

        // The total extent is divided by the number of distinct clusters. Spans from 1,000 to
        // 61,000 over 3 clusters give 20,000.
        return ((mostRecentTime - oldestTime) / clusters.size());
    } // getAverageTimePerCluster()

    /**
     * @return list of PacketRange objects for time and sequence coverage available in table
     */
    protected synchronized Collection getAvailableRanges() throws InvalidSpanException {

        PacketRangeList result = new PacketRangeList();

        Iterator it = getSpanIndex().iterator();
        while (it.hasNext()) {
            BandSpan span = (BandSpan) it.next();
            PacketRange range = (PacketRange) span.getRange().clone();
            result.add(range);
        } // while

        return result;

    } // getAvailableRanges()

    /**
     * @return ranges of times available in a span table
     */
    protected synchronized LongRangeList getAvailableTimes() {

        LongRangeList result = new LongRangeList();

        Iterator spans = getAvailableRanges().iterator();
        while (spans.hasNext()) {
            PacketRangeIF range = (PacketRangeIF) spans.next();

            result.add(range.getTime());
        } // while

        return result;

    } // getAvailableTimes()

    /**
     * @return ranges of times available in a span table for specified clusterId
     */
    protected synchronized LongRangeList getAvailableTimes(int clusterId) {

        LongRangeList result = new LongRangeList();

        Iterator it = getSpansIterator(clusterId);
        while (it.hasNext()) {
            BandSpan span = (BandSpan) it.next();

            result.merge(span.getTime());
        } // while

        return result;

    } // getAvailableTimes(clusterId)

    /**
     * @return ranges of packet sequences available in a span table
     */
    protected IntRangeList getAvailableSequences() {
        // -1 selects all clusters.
        return getAvailableSequences(-1);
    } // getAvailableSequences()

    /**
     * @return ranges of packet sequences available in a span table for specified clusterId
     */
    protected synchronized IntRangeList getAvailableSequences(int clusterId) {
        IntRangeList result = new IntRangeList();

        Iterator it = getSpansIterator(clusterId);
        while (it.hasNext()) {
            BandSpan span = (BandSpan) it.next();

            int firstSeqNo = span.getFirstSeqNo();
            int lastSeqNo = span.getLastSeqNo();
            // A negative last sequence number counts as a single packet.
            if (lastSeqNo < 0) {
                lastSeqNo = firstSeqNo;
            }

            // Both ends are included, so 10 to 14 stays 10 to 14.
            result.merge(new SequenceRange(firstSeqNo, lastSeqNo));
        } // while

        return result;

    } // getAvailableSequences(clusterId)

    /**
     * @return count of spans in this disk table with a starttime or endtime contained within
     * specified time range
     */
    protected synchronized int getNumSpans(TimeRange range) {
        int numSpans = 0;

        // Only the current cluster is counted, and only spans whose start or end falls inside the
        // range. A span enclosing the whole range is not counted.
        Iterator it = getSpansIterator(getCurrentClusterId());
        while (it.hasNext()) {
            BandSpan span = (BandSpan) it.next();

            if (range.contains(span.getStartTime()) || range.contains(span.getEndTime())) {
                numSpans++;
            } // if

        } // while

        return numSpans;

    } // getNumSpans(range)

    protected int getNumSpans() {
        return m_numSpans;
    } // getNumSpans()

    private void setNumSpans(int num) {
        m_numSpans = num;
    } // setNumSpans(num)

    protected int getNumDeletedSpans() {
        return m_numDeletedSpans;
    } // getNumDeletedSpans()

    private void incrementNumDeletedSpans(int numDeleted) {
        m_numDeletedSpans += numDeleted;
    } // incrementNumDeletedSpans(numDeleted)

    private void resetNumDeletedSpans() {
        // Slots used up to the last span, minus live spans. With lastAddressWritten 320 and 7
        // spans this gives 3. With -1 and 0 spans the integer division truncates to 0.
        // lastAddressWritten and numSpans must be set before this is called.
        m_numDeletedSpans = (int) ((getLastAddressWritten() + SPAN_TABLE_HEADER_SIZE - SPAN_TABLE_HEADER_SIZE)
                / SPAN_TABLE_HEADER_SIZE - getNumSpans());
    } // resetNumDeletedSpans()

    protected int getNumPossibleSpans() {
        return m_numPossibleSpans;
    } // getNumPossibleSpans()

    private void calculateNumPossibleSpans() {
        long availableSpace = getFileSize() - SPAN_TABLE_HEADER_SIZE
                - SPAN_TABLE_FOOTER_SIZE;
        // The header and the 16-byte footer are reserved, and every other 32-byte slot holds one
        // span. A 1,048,624-byte file gives (1048624 - 48) / 32 = 32768 spans.
        m_numPossibleSpans = (int) (availableSpace / SPAN_TABLE_HEADER_SIZE);
    } // calculateNumPossibleSpans()

    private long getLastAddressWritten() {
        return m_lastAddressWritten;
    } // getLastAddressWritten()

    private void setLastAddressWritten(long address) {
        m_lastAddressWritten = address;
    } // setLastAddressWritten()

    protected int getCurrentClusterId() {
        return m_currentClusterId;
    } // getCurrentClusterId()

    protected void setCurrentClusterId(int currentClusterId) {
        m_currentClusterId = currentClusterId;
    } // setCurrentClusterId()

    private long getFirstCurrentAddress() {
        return m_firstCurrentAddress;
    } // getFirstCurrentAddress()

    private void setFirstCurrentAddress(long firstClusterAddress) {
        m_firstCurrentAddress = firstClusterAddress;
    } // setFirstCurrentAddress()

    synchronized PacketRangeList getSpanIndex() throws InvalidSpanException {
        // The index loads lazily. Load errors are logged by loadSpans, and the index may come back
        // empty.
        if (m_spanIndex == null) {
            loadSpans();
        } // if

        return m_spanIndex;

    } // getSpanIndex()

    /**
     * Loads all spans from disk into the arrayList.
     *
     * @return number of spans read
     */
    private synchronized int loadSpans() throws InvalidSpanException {

        // The index is reloaded only when it is missing or holds fewer spans than the header
        // count.
        if ((m_spanIndex == null) || (m_spanIndex.size() < getNumSpans())) {
            try {
                m_activity.activity();
                // The index must exist before loadAllSpans, which adds through getSpanIndex and
                // must not find it null.
                resetSpanIndex();
                setNumSpans(0);
                return loadAllSpans();
            } catch (IOException e) {
                // The IOException is logged and 0 is returned instead of throwing.
                if (Log.isError()) {
                    Log.error(this, 91, getSpanTableId() + " Could not load spans", e);
                }
            } // try
        } // if

        return 0;

    } // loadSpans()

    /**
     * Loads all spans from the file into memory.
     */
    private synchronized int loadAllSpans() throws IOException, InvalidSpanException {
        int numSpansRead = 0;
        BandSpan prevSpan = null;
        BandSpan lastSpan = null;
        long nextSpanAddress = SPAN_TABLE_HEADER_SIZE;

        try {
            // 0 or -1 means no spans, and the index stays empty.
            if (getLastAddressWritten() > 0) {
                // The buffer runs from the first span slot through the end marker after the last
                // span, lastAddressWritten + 16 bytes. With the last span at 96 it holds 112
                // bytes, file addresses 32 to 143, so buffer index = file address - 32.
                int bufferSize = (int) (getLastAddressWritten() + SPAN_TABLE_HEADER_SIZE
                        + SPAN_TABLE_FOOTER_SIZE - SPAN_TABLE_HEADER_SIZE);
                byte[] buffer = new byte[bufferSize];

                m_file.seek(SPAN_TABLE_HEADER_SIZE);
                m_file.readFully(buffer);
                m_activity.activity();

                // The first slot is buffer index 0 at file address 32.
                BandSpanAndAddress spanAndAddress = readSpan(buffer, (int) (nextSpanAddress - SPAN_TABLE_HEADER_SIZE), nextSpanAddress);
                BandSpan span = null;

                while (spanAndAddress != null) {
                    span = spanAndAddress.span;

                    getSpanIndex().add(span);
                    numSpansRead++;

                    lastSpan = span;

                    nextSpanAddress = (spanAndAddress.address);
                    // Buffer index and file address are always passed 32 apart, which keeps the
                    // skip arithmetic in readSpan(buffer) consistent.
                    spanAndAddress = readSpan(buffer, (int) nextSpanAddress,
                                        spanAndAddress.address + SPAN_TABLE_HEADER_SIZE);

                    prevSpan = span;
                    m_activity.activity();

                } // while

                // After the loop nextSpanAddress is the buffer index of the slot after the last
                // span, which equals that span's file address. Spans at 32, 64 and 96 sit at
                // indexes 0, 32 and 64, and the loop ends with 96.
                setLastAddressWritten(nextSpanAddress);
                setNumSpans(getSpanIndex().size());

                resetNumDeletedSpans();
            } // if

        } catch (InvalidSpanException e) {

            // The previous span's cluster id is attached only within the current cluster's region.
            if (nextSpanAddress >= getFirstCurrentAddress() && prevSpan != null) {
                e.setClusterId(prevSpan.getClusterId());
            } // if
            throw e;
        } // try

        if (Log.isVerbose()) {
            Log.verbose(this, 41, "BandSpanTable #" + getFileId()
                    + " Read entire table: " + numSpansRead + " spans "
                    + (lastSpan == null
                            ? ""
                            : "(Last Cluster #" + lastSpan.getClusterId() + ")"));
        } // if

        return numSpansRead;

    } // loadAllSpans()

    private synchronized PacketRangeList resetSpanIndex() {

        m_spanIndex = new PacketRangeList();

        return m_spanIndex;

    } // resetSpanIndex()

    private synchronized BandSpan getLastSpan() {
        return (BandSpan) getSpanIndex().getLastRange();
    } // getLastSpan()

    // ********** BAND SPAN VEC MAINTENANCE **********/

    /**
     * Creates a SpanIterator for the entire span index.
     */
    synchronized Iterator getSpansIterator(int clusterId) {
        return new SpanIterator(clusterId);
    } // getSpansIterator()

    /**
     * Creates a SpanIterator for the entire span index starting at specified span.
     */
    synchronized Iterator getSpansIterator(int clusterId, BandSpan firstSpanToGet) {
        return new SpanIterator(clusterId, firstSpanToGet);
    } // getSpansIterator(firstSpanToGet)

    /**
     * Adds the span to the end of the arrayList.
     *
     * @return true if successfull, false if span cannot be added.
     */
    private synchronized boolean add(BandSpan span) throws CorruptedStoreException {
        int currentClusterId = getCurrentClusterId();
        int clusterId = span.getClusterId();

        // With no active cluster, the span's cluster becomes the current one.
        if (currentClusterId < 0) {
            setCurrentClusterId(clusterId);
            currentClusterId = clusterId;
        } // if

        // Only one cluster can be active at a time. A span of another cluster needs
        // closeCurrentSpans first.
        if (span.getClusterId()  != currentClusterId) {
            String message = getSpanTableId() + " Attempted to add span for Cluster #"
                    + span.getClusterId() + " Current Cluster is #" + currentClusterId;
            if (Log.isWarning()) {
                Log.warning(this, 101, message);
            }
            throw new CorruptedStoreException(message);
        } // if

        PacketRangeList spanIndex = getSpanIndex();

        // Extend current node if possible
        BandSpan lastSpan = getLastSpan();
        // A span belonging to an earlier cluster is never extended.
        if (lastSpan != null && lastSpan.getClusterId() != currentClusterId) {
            // last span belongs to another cluster
            lastSpan = null;
        } // if

        if (lastSpan != null) {
            // An adjoining span is merged into the last one and the span count stays the same.
            // flush() rewrites the whole cluster to store the change.
            if (span.isAdjoiningAfter(lastSpan)) {
                lastSpan.setLastSeqNo(span.getLastSeqNo());
                lastSpan.setEndTime(span.getEndTime());
                return true;
            }

            if (span.isAfter(lastSpan)) { // there is a gap
                spanIndex.add(span);
                setNumSpans(spanIndex.size());
                return true;
            }

            // Spans already fully covered are dropped.
            if (lastSpan.contains(span)) { // already covered
                return false;
            }
        }

        // Anything else is appended as its own span.
        spanIndex.add(span);
        setNumSpans(spanIndex.size());

        return true;

    } // add(BandSpan)

    // ************* FILE METHODS ***********/

    /**
     * Returns the unique id of this span table.
     */
    int getFileId() {
        return m_fileId;
    } // getFileId()

    /**
     * Sets the unique id of this span table.
     */
    private void setFileId(int index) {
        m_fileId = index;
    } // setFileId(index)

    int getPrevFileId() {
        return m_prevFileId;
    } // getPrevFileId()

    void setPrevFileId(int index) throws IOException {
        // The package setter writes the header at once. The constructors pass false and write the
        // header themselves.
        setPrevFileId(index, true);
    } // setPrevFileId(index)

    /**
     * Sets the Previous File Id in this span table both in memory and in its header.
     *
     * @param index the Id of the new previous file
     * @param writeHeader set true to update span table file header
     */
    private void setPrevFileId(int index, boolean writeHeader) throws IOException {
        m_prevFileId = index;
        if (writeHeader) {
            writeHeader(false);
        } // if
    } // setPrevFileId(index, writeHeader)

    long getFileSize() {
        return m_fileSize;
    } // getFileSize()

    private void setFileSize(long fileSize) {
        m_fileSize = fileSize;
    } // setFileSize()

    // ************** END FILE METHODS ************//

    /**
     * Overwrites the end of table marker after the last span written.
     *
     * @return address of end of table marker
     */
    private long overwriteEndMarker() throws IOException {
        long endMarkerAddress;
        // The marker lies in the slot after the last span, or in the first slot of an empty table.
        if (getLastAddressWritten() <= 0) {
            endMarkerAddress = SPAN_TABLE_HEADER_SIZE;
        } else {
            endMarkerAddress = getLastAddressWritten() + SPAN_TABLE_HEADER_SIZE;
        }

        m_file.seek(endMarkerAddress);
        m_file.writeLong(-4919131752989213765L);

        return endMarkerAddress;

    } // overwriteEndMarker()

    /**
     * Writes an end of table marker.
     */
    private synchronized void writeEndMarker(RandomAccessIF file) throws IOException {

        // 4 flag bytes, 4 extra bytes and an 8-byte time make up the 16-byte footer, written at
        // the current position.
        file.write(END_OF_TABLE_FLAG_BYTES);
        file.write(END_OF_TABLE_EXTRA);

        long time = System.currentTimeMillis();
        file.writeLong(time);

        // readEndOfDataId reads this time back when the table is loaded.
        setLastFlushTime(time);

    } // writeEndMarker(file)

    private boolean readEndOfDataId(RandomAccessIF file) throws InvalidDataException, IOException {

        byte[] buffer = new byte[END_OF_TABLE_FLAG_BYTES.length];
        file.readFully(buffer);

        boolean result = true;
        if (!Arrays.equals(buffer, END_OF_TABLE_FLAG_BYTES)) {
            result = false;
        } else {
            buffer = new byte[END_OF_TABLE_EXTRA.length];
            file.readFully(buffer);
            if (!Arrays.equals(buffer, END_OF_TABLE_EXTRA)) {
                result = false;
            } // if
        } // if

        if (!result) {
            if (Log.isWarning()) {
                Log.warning(this, 66, getSpanTableId()
                        + ": Invalid End of Data Id found: " + Header.makeString(buffer));
            }
            // On a bad marker the time is not read and the last flush time stays as it was.
            return false;
        }

        long lastFlushTime = file.readLong();
        setLastFlushTime(lastFlushTime);

        return true;

    } // readEndOfDataId(file)

    private void setLastFlushTime(long time) {
        m_lastFlushTime = time;
    } // setLastFlushTime(time)

    protected long getLastFlushTime() {
        return m_lastFlushTime;
    } // getLastFlushTime()

    boolean wasClosed() {
        return m_wasClosed;
    } // wasClosed()

    void setWasClosed(boolean wasClosed) {
        // This logs only when the flag changes from true to false.
        if (m_wasClosed != wasClosed && !wasClosed && Log.isDebug()) {
            Log.debug(this, 98, getSpanTableId()
                    + ": was not closed properly before opening.");
        } // if
        m_wasClosed = wasClosed;
    } // setWasClosed(wasClosed)

    boolean isEmpty() {
        // Both must hold, so a table with spans only in memory is not empty.
        return getLastAddressWritten() < SPAN_TABLE_HEADER_SIZE && getNumSpans() < 1;
    } // isEmpty()

    public String toString() {

        StringBuffer buffer = new StringBuffer("BandSpanTable #");
        buffer.append(getFileId());

        buffer.append(": Current Cluster #");
        buffer.append(getCurrentClusterId());

        buffer.append(", ");
        buffer.append(getNumSpans());
        buffer.append(" spans, ");
        buffer.append(getNumDeletedSpans());
        buffer.append(" deleted, PrevSpanTable #");
        buffer.append(getPrevFileId());

        return buffer.toString();

    } // toString()

    // ****** INNER CLASSES ********//

    /**
     * Iterates over the span index, optionally restricted to one cluster, allowing removes.
     */
    private class SpanIterator implements Iterator {

        private final int m_clusterId;
        private final ListIterator m_iterator;

        SpanIterator(int clusterId) {

            m_clusterId = clusterId;

            m_iterator = getSpanIndex().listIterator();

        } // SpanIterator(clusterId)

        SpanIterator(int clusterId, BandSpan firstSpanToGet) {

            m_clusterId = clusterId;

            m_iterator = getSpanIndex().listIterator();

            // go to specified span
            while (m_iterator.hasNext()) {
                // Spans are compared by identity. If the span is not found, the iterator starts at
                // the end and yields nothing.
                if (m_iterator.next() == firstSpanToGet) {
                    // This steps back so the first next() returns the found span.
                    m_iterator.previous();
                    break;
                }
            } // while

        } // SpanIterator(clusterId, firstSpanToGet)

        public void remove() {
            // This acts on the element last returned by the list iterator, and hasNext() also
            // moves that iterator. Call it straight after next().
            m_iterator.remove();
        } // remove()

        public boolean hasNext() {

            // Spans of other clusters are passed over, then the iterator steps back onto the match
            // so next() returns it. A negative cluster id matches every span.
            while (m_iterator.hasNext()) {
                BandSpan span = (BandSpan) m_iterator.next();
                if (m_clusterId < 0 || span.getClusterId() == m_clusterId) {
                    m_iterator.previous(); // put back
                    return true;
                } // if
            } // while

            return false;

        } // hasNext()

        public Object next() {

            BandSpan span = (BandSpan) m_iterator.next();
            // Without an earlier hasNext(), running out of matches throws NoSuchElementException
            // from the list iterator.
            while (m_clusterId >= 0 && span.getClusterId() != m_clusterId) {
                span = (BandSpan) m_iterator.next();
            }

            return span;
        } // next()
    } // inner class SpanIterator

    /**
     * This pairs a span with the buffer index of the slot after it.
     */
    static class BandSpanAndAddress {
        BandSpan span;
        long address;

        BandSpanAndAddress(BandSpan aSpan, long aAddress) {
            span = aSpan;
            address = aAddress;
        } // BandSpanAndAddress()
    } // inner class BandSpanAndAddress

} // BandSpanTable
