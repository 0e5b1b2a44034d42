/*
 * Stores NP packets in one random-access file. The first 32 bytes hold a header, packets follow
 * from offset 32, and an eight-byte end-of-data marker sits right after the last packet; the
 * header records that marker's offset as the next address to write. Writing and buffering go
 * through the Flusher base class, and flush() wraps that with header writes marked not-closed and
 * then closed. Opening an existing file reads the header, and if the marker is not at the recorded
 * offset it walks the packets to rebuild the marker and header. Reads check each packet's version
 * and size against what follows it, can skip damaged bytes to resync, and feed queries that filter
 * packets by sequence and time or summarise what the cluster holds.
 */
package ca.syberia.store;

import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.MapRegionIF;
import ca.syberia.io.RandomAccessIF;
import ca.syberia.np.NPPacket;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.IntRangeList;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Cluster represents a Cluster storage mechanism.
 * <P>
 * A Cluster stores NPPackets in a file, after a cluster header and
 * followed by an end of data marker.
 *
 */
class Cluster extends Flusher
{
//////////////////////////  PRIVATE FIELDS  //////////////////////////

    private static final byte[] END_OF_DATA_BYTES = {(byte)'E',(byte)'N',(byte)'D',(byte)'O',
                                                     (byte)'D',(byte)'A',(byte)'T',(byte)'A'};
    /**
     * Upper bound, in bytes past the starting address, on how far keepSeekingToNextValidNPPacket
     * steps through a buffer looking for a packet before giving up; 1024*1024 is 1 MiB.
     */
    private static final int MAX_SEARCH = 1024*1024;

    /**
     * Cached display label, built by getId() on first use and set back to null by setId() so it is
     * rebuilt with the new number.
     */
    private String m_id;
    private ClusterHeader m_header;
    /**
     * Cached packet count where -1 means unknown: put() sets it to -1, and each getAvailable* scan
     * except the region scan rebuilds it from 0.
     */
    private int m_numPackets = -1;
    /**
     * True when opening found no end-of-data marker at the recorded offset and reconstructData()
     * had to run.
     */
    private boolean m_reconstructed = false;
    /**
     * Notified just before and just after the base-class flush inside flush().
     */
    private final ActivityMonitor m_activity;


//////////////////////////  CONSTRUCTORS  //////////////////////////

    /**
     * Creates a new cluster file.
     */
    Cluster(RandomAccessIF file, int id, ActivityMonitor activity) throws IOException
    {
        super(file);
        m_activity = activity;

        // The first 32 bytes are the header, so a file of 32 bytes or less leaves no room for the
        // end-of-data marker, let alone packets.
        final long size = file.getSize();
        final long minimumSize = 32L;
        if (size <= minimumSize)
            throw new IOException("Cluster of size " + size + " is too small!");
        
        setHeader(new ClusterHeader(id, size));
        getHeader().setNextAddressToWrite(32L);                 // point beyond cluster header
        // The empty cluster gets its marker at offset 32 before the header is written as closed,
        // so reopening it passes the marker check in read() and skips reconstruction.
        writeEndOfData(getNextAddressToWrite());                // write end of data
        writeHeader(true);                                      // write header
    }

    /**
     * Opens an existing cluster
     */
    Cluster(RandomAccessIF file, ActivityMonitor activity) throws IOException
    {
        super(file);
        m_activity = activity;
        // read() returns true only when the marker was missing and the data was reconstructed.
        setReconstructed(read());
    }

//////////////////////////  METHODS  //////////////////////////

    protected String getId()
    {
        // Built on first use and reused until setId() clears it.
        if (m_id == null)
            m_id = "Cluster #" + getClusterId();
        return m_id;
    }

    protected void setId(final int id) throws IOException
    {
        getHeader().setClusterId(id);
        // Clearing the cached label lets getId() pick up the new number; flush() then writes the
        // changed header to the file.
        m_id = null;
        flush();
    }

    /**
     * Reads one packet from the file's current position; an IOException is logged and turned into
     * a null result, so callers must check for null.
     */
    protected NPPacket loadPacket(final RandomAccessIF file)
    {
        try
        {
            return new NPPacket(file);
        }
        catch(IOException ioe)
        {
            Log.error(this, 5, "loadPacket: ", ioe);
            return null;
        }
    }

    /**
     * Reads the packet at address straight from the file; packetToSet is passed on but is not used
     * on the file path.
     */
    protected synchronized NPPacket loadPacket(final NPPacket packetToSet, 
                                               final int address) throws IOException
    {
        return loadPacket(packetToSet, null, address);
    }

    protected NPPacket loadPacket(final NPPacket packetToSet, 
                                  final ByteArray buffer, final int address) throws IOException
    {
        // File path: verification and the read run under the cluster lock because both move the
        // shared file position, and a new packet is always created.
        if (buffer == null)
        {
            synchronized(this)
            {
                final int packetSize = verifyCompletePacket(address);
                getFile().seek(address);
                return new NPPacket(20048, packetSize, getFile());
            }
        }
        // Buffer path: checks run on the in-memory copy, and a given packetToSet is reset onto the
        // buffer instead of allocating a new packet.
        final int packetSize = verifyCompletePacket(buffer, address);
        if (packetToSet == null)
            return new NPPacket(20048, packetSize, buffer, address);
        else
            return packetToSet.resetToSimilarPacket(buffer, address);
    }

    /**
     * Accepts a packet only if its version is 20048, its size is at least 1, and the aligned end
     * of the packet lands on another packet or the end-of-data marker; returns the unaligned size,
     * otherwise throws NPException. Example: a packet at 32 with size 100 passes only if the bytes
     * at 32 + align(100) start a packet or the marker.
     */
    private synchronized int verifyCompletePacket(final int packetAddress) throws IOException
    {
        try
        {
            getFile().seek(packetAddress);
            final int version = NPPacket.readVersion(getFile());
            if (version != 20048)
                throw new NPException("Invalid NP Version: " + version + 
                                        " " + getFile().toString() + " @address " + packetAddress);
            // readVersion moved the file position forward, so seek back to the packet start before
            // reading the size.
            getFile().seek(packetAddress);
            final int packetSize = NPPacket.readSize(getFile());
            final int nextPacketAddress = packetAddress + align(packetSize);
            if ((packetSize < 1) || 
                    (!isNP(nextPacketAddress) && !isEndOfDataId(nextPacketAddress)))
                throw new NPException("Invalid NP Size: " + packetSize + 
                                        " " + getFile().toString() + " @address " + packetAddress);
            return packetSize;
        }
        catch(EOFException eofe)
        {
            // Running off the end of the file means the packet is truncated; it is reported as
            // NPException so callers handle it like any other bad packet.
            throw new NPException("NPPacket extends beyond known Cluster " + 
                                        getFile().toString() + " @address " + packetAddress, eofe);
        }
    }

    /**
     * Same checks as the file version, plus the next address must not pass the buffer length; an
     * out-of-range index while reading means the packet runs off the buffer and is rethrown as
     * NPException.
     */
    private int verifyCompletePacket(final ByteArray buffer, final int packetAddress)
    {
        try
        {
            final int version = NPPacket.readVersion(buffer, packetAddress);
            if (version != 20048)
                throw new NPException("Invalid NP Version: " + version + 
                                        " " + getFile().toString() + " @address " + packetAddress);
            final int packetSize = NPPacket.readSize(buffer, packetAddress);
            final int nextPacketAddress = packetAddress + align(packetSize);
            if ((packetSize < 1) || (nextPacketAddress > buffer.getLength()) ||
                    (!isNP(buffer, nextPacketAddress) && !isEndOfDataId(buffer, nextPacketAddress)))
                throw new NPException("Invalid NP Size: " + packetSize + 
                                        " " + getFile().toString() + " @address " + packetAddress);
            return packetSize;
        }
        catch(ArrayIndexOutOfBoundsException ieoobe)
        {
            throw new NPException("NPPacket extends beyond known Cluster " + 
                                        getFile().toString() + " @address " + packetAddress, ieoobe);
        }
    }

    /**
     * The returned range has start and end time both equal to the packet's start time, and both
     * sequence bounds equal to its sequence number. An NPException is rewrapped with the file and
     * address for context.
     */
    protected PacketRange loadPacketRange(final ByteArray buffer, final int packetAddress)
    {
        try
        {
            final long startTime = readPacketTime(buffer, packetAddress);
            final int seqNo = readPacketSeqNo(buffer, packetAddress);
            return new SeparatePacketRange(startTime, startTime, seqNo, seqNo);
        }
        catch(NPException npe)
        {
            final NPException wrapped = new NPException(getFile().toString() + 
                                                        " @address " + packetAddress, npe);
            throw wrapped;
        }
    }

    /**
     * Moves the shared file position to packetAddress and reads the size field there, without
     * checking the version.
     */
    synchronized int readPacketSize(final long packetAddress) throws IOException
    {
        getFile().seek(packetAddress);
        return NPPacket.readSize(getFile());
    }

    synchronized int readPacketSeqNo(final ByteArray buffer, final int packetAddress)
    {
        return NPPacket.readSeqNo(buffer, packetAddress);
    }

    synchronized long readPacketTime(final ByteArray buffer, final int packetAddress)
    {
        return NPPacket.readTime(buffer, packetAddress);
    }

    /**
     * Returns the address of the first packet at or after address in clusterBuffer that passes the
     * buffer checks in loadPacket, or -1 if none is found.
     */
    synchronized int seekToNextValidNPPacket(final ByteArray clusterBuffer, final int address)
                                                                            throws IOException
    {
        if (Log.isDebug())
            Log.debug(this, 90, getId() + " Seeking to next valid NPPacket from address "
                            + address);
        return keepSeekingToNextValidNPPacket(clusterBuffer, address);
    }

    private int keepSeekingToNextValidNPPacket(final ByteArray clusterBuffer, int address)
                                                                            throws IOException
    {
        // Stops at the end-of-data marker, or when fewer than eight bytes (the marker length)
        // remain in the buffer.
        while (address < (clusterBuffer.getLength() - getEndOfDataIdBytes().length) &&
               !isEndOfDataId(clusterBuffer, address))
        {
            // Candidates start at the aligned form of address and advance in steps of four bytes.
            int newAddress = align(address);
            while (!isNP(clusterBuffer, newAddress))
            {
                // The step search gives up when the file holds the marker at the candidate or the
                // candidate has moved more than MAX_SEARCH bytes; e.g. starting at 1000 it stops
                // once the candidate passes 1000 + 1048576.
                if (!isEndOfDataId(newAddress) && (newAddress - address) <= MAX_SEARCH)
                {
                    newAddress += 4;
                    // Too close to the buffer end to hold another packet header, so the search
                    // ends.
                    if (newAddress >= (clusterBuffer.getLength() - 2))
                        return -1;
                }
                else
                {
                    if (Log.isDebug())
                        Log.debug(this, 92, getId() + " No more valid NPPackets found after "
                                    + address);
                    return -1;
                }
            }
            try
            {
                // A matching version is not enough; loadPacket also checks the size and what
                // follows the packet, and throws NPException when they don't fit.
                final NPPacket packet = loadPacket(null, clusterBuffer, newAddress);
                if (Log.isVerbose())
                    Log.verbose(this, 91, getId() + " Valid NPPacket #" + packet.getSeqNo()
                                    + " found @" + newAddress + " (skipped " + 
                                    (newAddress - address) + " bytes)");
                return newAddress;
            }
            catch (NPException npe)
            {
                Log.warning(this, 93, "Skipping bad NP packet @ "+newAddress, npe);
                // Resume one byte past the rejected candidate and run the outer loop again.
                address = newAddress + 1;
            }
        }
        if (Log.isDebug())
            Log.debug(this, 91, getId() + " No more valid NPPackets found after "
                            + address);
        return -1;
    }

    /**
     * Reads only the version at address from the file; reading past the end of the file counts as
     * no packet rather than an error.
     */
    protected synchronized boolean isNP(final int address) throws IOException
    {
        final RandomAccessIF file = getFile();
        file.seek(address);
        try
        {
            final int version = NPPacket.readVersion(file);
            return (version == 20048);
        }
        catch(EOFException eofe)
        {
            return false;
        }
    }

    /**
     * Decides whether a packet is fully present in buffer: the version must be 20048 and the
     * aligned size at least 1. It counts as complete if it ends exactly at the buffer end (e.g.
     * address 900 with aligned size 100 in a 1000-byte buffer). Otherwise the footer must fit
     * after it, and the following bytes must start another packet or the end-of-data marker.
     */
    protected boolean isCompletePacket(final ByteArray buffer, final int address)
    {
        final int version = NPPacket.readVersion(buffer, address);
        if (version != 20048)
            return false;

        final int size = align(NPPacket.readSize(buffer, address));
        if (size < 1)
            return false;

        if ((size + address) == buffer.getLength())
            return true; // last packet in constant length cluster!

        if ((address + size + getFooterLength()) <= buffer.getLength())
        {
            if (NPPacket.readVersion(buffer, address + size) == 20048)
                return true; // we have another valid NP packet
            else // test for end of data
                return (isId(buffer, address + size, END_OF_DATA_BYTES));
        }
        return false;
    }

    /**
     * Checks the version alone; unlike isCompletePacket it says nothing about size or what
     * follows.
     */
    protected static boolean isNP(final ByteArray buffer, final int address)
    {
        final int version = NPPacket.readVersion(buffer, address);
        return (version == 20048);
    }

    /**
     * Bytes available for packets: file size minus the header size reported by getOverheadSize().
     */
    public long getSize()
    {
        return getFileSize() - getOverheadSize();
    }

    public synchronized boolean put(final NPPacket packet)
    {
        final boolean result = super.put(packet);
        // A new packet makes the cached count stale, so it is marked unknown and recounted on the
        // next getNumPackets().
        setNumPackets(-1);
        return result;
    }

    /**
     * The first packet always starts right after the 32-byte header, so any next address past 32
     * means one was written. Returns null for an empty cluster or when no readable packet is found
     * there.
     */
    BandId getBandId() throws IOException
    {
    	if (getNextAddressToWrite() > 32L) // cluster is not empty
        {
            final NPPacket firstPacket = getPacket(32);
            if (firstPacket != null)
        	    return firstPacket.getBandId();
        }
        return null;
    }

    /**
     * Scans every packet and keeps the one with the latest start time, breaking ties by the higher
     * sequence number; returns null for an empty cluster.
     */
    NPPacket getMostRecentPacket() throws IOException
    {
        long mostRecentTime = Long.MIN_VALUE;
        int mostRecentSeqNo = Integer.MIN_VALUE;
        NPPacket mostRecentPacket = null;
		final PacketIterator it = getPacketIterator();
        while (it.hasNext())
        {
            final NPPacket packet = (NPPacket)it.next();
            if ((packet.getTime() > mostRecentTime) ||
                (packet.getTime() == mostRecentTime && packet.getSeqNo() > mostRecentSeqNo))
            {
                mostRecentTime = packet.getTime();
                mostRecentSeqNo = packet.getSeqNo();
                mostRecentPacket = packet;
            }
        }
        return mostRecentPacket;
	}

    void getUsingTime(final NPPacketHandler handler, final TimeRange time) throws IOException
    {
        // No caller iterator and no sequence filter: a fresh iterator over this cluster is used
        // and packets match on time alone.
        getData(null, handler, null, time);
    }

    /**
     * The caller's iterator is moved onto this cluster with nextCluster, so one iterator can be
     * carried from cluster to cluster.
     */
    void getUsingSequenceAndTime(final PacketIterator iterator, final NPPacketHandler handler,
                                 final SequenceRange seq, final TimeRange time) throws IOException
    {
        getData(iterator, handler, seq, time);
    }

    /**
     * Streams matching packets to handler in file order until the handler reports done. While
     * sequence numbers run without gaps, matching uses start time only and the scan stops at the
     * first miss after a hit. The packet just before the first hit, or before the first packet
     * past the range, is also checked against its full time span, since it may start before the
     * range yet reach into it.
     */
    private void getData(PacketIterator packetIt, final NPPacketHandler handler,
                         final SequenceRange seq, final TimeRange time) throws IOException
    {
        NPPacket packet = null;
        boolean isSequential = true;
        int prevSeqNo = -1;
        long prevTime = -1;
        boolean firstPacketFound = false;
        boolean prevPacketHandled = false;
        try
        {
            if (packetIt == null)
                packetIt = getPacketIterator();
            else
                packetIt.nextCluster(this);
            while (packetIt.hasNext())
            {
                if (handler.isDone())
                {
                    if (Log.isVerbose())
                        Log.verbose(this, 62, getId() + ": Data request terminated.");
                    return;
                }
                packet = (NPPacket)packetIt.next();
                // Once a gap appears, isSequential stays false for the rest of this cluster, so
                // later packets are matched with end times too and no early exit applies.
                if ((prevSeqNo > -1) && (packet.getSeqNo() != prevSeqNo + 1))
                    isSequential = false;
                if (doesMatch(packet, time, seq, !isSequential))
                {
                    // Example with range 10-20 and packets starting at 5, 12 and 25 (sequences 1,
                    // 2, 3): packet 5 misses on start time and packet 12 hits. The iterator then
                    // steps back to packet 5, processes it if its span overlaps 10-20, and steps
                    // forward again before packet 12 is processed. Packet 25 misses after a hit
                    // and ends the scan.
                    if  (!firstPacketFound && !prevPacketHandled && (prevSeqNo > -1) && 
                         (time != null))
                    {
                        packet = (NPPacket)packetIt.prev();
                        if (doesMatch(packet, time, seq, /* checkEndTime */ true))
                            handler.process(packet);
                        packet = (NPPacket)packetIt.next();
                        firstPacketFound = true;
                    }
                    handler.process(packet);
                    prevPacketHandled = true;
                }
                else
                {
                    // In a gap-free run the scan ends at the first miss after a hit; later packets
                    // are not examined.
                    if (isSequential && firstPacketFound)
                        return;
                    // Nothing was handled yet and this packet already starts at or after the
                    // requested end. The previous packet may still span the range, so only it is checked
                    // before stopping.
                    if (isSequential && time != null && prevTime > -1 && (packet.getTime() > time.getEnd()
                                    || time.isAdjoiningBefore(packet.getTime())) && !prevPacketHandled)
                    {
                        // Example: range 10-12 with packets starting at 5 (spanning to 15) and at
                        // 20. Packet 5 misses on start time and packet 20 starts past 12, so
                        // packet 5 is re-read, processed because its span overlaps, and the scan
                        // stops.
                        packet = (NPPacket)packetIt.prev();
                        if (doesMatch(packet, time, seq, /* checkEndTime */ true))
                            handler.process(packet);
                        packet = (NPPacket)packetIt.next();
                        return;
                    }
                    // Records that the packet just before the next one was not handled, which lets
                    // the step-back checks above consider it.
                    prevPacketHandled = false;
                }
                prevSeqNo = packet.getSeqNo();
                prevTime = packet.getTime();
            }
        } 
        catch(NoSuchElementException nsee)
        {
            // The iterator reported another packet but could not deliver it; this ends the scan of
            // this cluster without an exception reaching the caller.
            Log.error(this, 72, getId() + " Expected more packets, but found none!");
            return;
        }
    }

    IntRangeList getAvailableSequences() throws IOException
    {
        final IntRangeList availableSeqs = new IntRangeList();
        // The count restarts at 0 and is incremented for each packet iterated, so afterwards
        // getNumPackets() needs no rescan; the same pattern repeats in the two scans below.
        setNumPackets(0);
        final PacketIterator packetIt = getPacketIterator();
        while (packetIt.hasNext())
        {
            incrementNumPackets();
            final int seqNo = ((NPPacket)packetIt.next()).getSeqNo();
            // Each packet adds a one-wide range from seqNo to seqNo.
            availableSeqs.add(new SequenceRange(seqNo, seqNo));
        }
        return availableSeqs;
    }

    LongRangeList getAvailableTimes() throws IOException
    {
        final LongRangeList availableTimes = new LongRangeList();
        setNumPackets(0);
        final PacketIterator packetIt = getPacketIterator();
        while (packetIt.hasNext())
        {
            incrementNumPackets();
            availableTimes.add(((NPPacket)packetIt.next()).getTimeRange());
        }
        return availableTimes;
    }

    PacketRangeList getAvailableRanges() throws IOException
    {
        final PacketRangeList availableRanges = new PacketRangeList();
        setNumPackets(0);
        final PacketIterator packetIt = getPacketIterator();
        while (packetIt.hasNext())
        {
            incrementNumPackets();
            final NPPacket packet = (NPPacket)packetIt.next();
            final PacketRange range = packet.getPacketRange();
            availableRanges.add(range);
        }
        return availableRanges;
    }

    /**
     * Starts from an empty rectangle and extends it by each packet's location; this scan leaves
     * the cached packet count untouched.
     */
    MapRegionIF getAvailableRegion() throws IOException
    {
        final MapRegionIF availableRegion = new MapRectangle();
        final PacketIterator packetIt = getPacketIterator();
        while (packetIt.hasNext())
        {
            availableRegion.extend(((NPPacket)packetIt.next()).getLocation());
        }
        return availableRegion;
    }

    public int flush() throws IOException
    {
        // The header is stored as not closed before the base-class flush and as closed only after
        // it returns. If the flush does not complete, the stored header still reports not closed,
        // which wasClosed() shows on reopen.
        writeHeader(/* isClosed */ false);
        m_activity.activity();
        final int rc = super.flush();
        m_activity.activity();
        writeHeader(/* isClosed */ true);
        return rc;
    }

    protected synchronized int close() throws IOException
    {
        final int numFlushed = flush();
        if (Log.isVerbose())
            Log.verbose(this, 10, getId() + " closed.");
        // flush() writes the packets and header; the file itself is then flushed as well.
        getFile().flush();
        return numFlushed;
    }

    /**
     * The header is stored at offset 0 together with the isClosed flag, overwriting the previous
     * header.
     */
    private synchronized void writeHeader(final boolean isClosed) throws IOException
    {
        final RandomAccessIF file = getFile();
        file.seek(0);
        getHeader().write(file, isClosed);
    }

    /**
     * Loads the header from offset 0 and trusts its next address only if the end-of-data marker
     * sits there. Otherwise reconstructData() rebuilds the marker and header from the packets, and
     * the method returns true.
     */
    private synchronized boolean read() throws IOException
    {
        final RandomAccessIF file = getFile();
        file.seek(0);
        final ClusterHeader header = new ClusterHeader(file);
        setHeader(header);
        if (Log.isVerbose())
            Log.verbose(this, 2, "Opened Cluster #" + getClusterId() + ".");

        // check for end of data after writing last packet
        final boolean valid = isEndOfDataId(getNextAddressToWrite());
    
        if (!valid)
        {
            if (Log.isDebug())
                Log.debug(this, 3, getId() + " cannot find end of data @"
                                + getNextAddressToWrite() + ".  Reconstructing... ");
            final int num = reconstructData();
            if (Log.isVerbose())
                Log.verbose(this, 4, getId() + " reconstructed " + num
                                + " lost packets.");
            return true;
        }
        return false;
    }

  /**
   * This method calculates and returns the number of bytes that are used to store the
   * static information in a Cluster.
   *
   * @return long number of bytes used in the static area of the
                 Cluster.
        */
    protected long getOverheadSize()
    {
        return getHeader().getSize();
    }

    int getClusterId()
    {
        return getHeader().getClusterId();
    }

    protected ClusterHeader getHeader()
    {
        return m_header;
    }

    protected void setHeader(final ClusterHeader header)
    {
        m_header = header;
    }

    protected byte[] getEndOfDataIdBytes()
    {
        return END_OF_DATA_BYTES;
    }

    protected long getNextAddressToWrite()
    {
        return getHeader().getNextAddressToWrite();
    }

    /**
     * Empty when nothing has been written past the 32-byte header.
     */
    protected boolean isEmpty()
    {
        return (getNextAddressToWrite() == 32L);
    }

    protected void setNextAddressToWrite(final long address)
    {
        getHeader().setNextAddressToWrite(address);
    }

    /**
     * Two clusters are equal when both their sequence lists and their time lists match. These
     * scans also reset each cluster's cached packet count, and an IOException counts as not equal.
     */
    public boolean equals(final Object o)
    {
        if (!(o instanceof Cluster))
            return false;
        final Cluster cluster = (Cluster)o;

        try
        {
            return (cluster.getAvailableSequences().equals(getAvailableSequences()) &&
                cluster.getAvailableTimes().equals(getAvailableTimes()));
        }
        catch(IOException ioe)
        {
            return false;
        }
    }

    /**
     * Reads the closed flag stored in the header, which flush() sets only after the base-class
     * flush returns.
     */
    boolean wasClosed()
    {
        return getHeader().wasClosed();
    }

    boolean wasReconstructed()
    {
        return m_reconstructed;
    }

    private void setReconstructed(final boolean b)
    {
        m_reconstructed = b;
    }

    public String toString()
    {
        return getHeader().toString() + " NextOffset: " +  getNextAddressToWrite();  
    }

    /**
     * A buffered address is served from the base class's pending packet, wrapped in a new
     * NPPacket; a buffered address with no packet is a StoreException. Otherwise the packet is
     * read from the file.
     */
    private synchronized NPPacket getPacket(final int address) throws IOException
    {
        NPPacket packet = null;
        if (isBufferedAddress(address))
        {
            final NPPacket tempPacket = getBufferedPacket(address);
            if (tempPacket == null)
                throw new StoreException("Packet @" + address + " should be buffered!");
            else
                packet = new NPPacket(tempPacket);
        }
        else // packet not yet in buffer.
        {
            try
            {
                packet = loadPacket(null, address);
            }
            catch(NPException npe)
            {
                Log.warning(this, 21, getId() + " Invalid NP Packet found @" + address, npe);
                // The stored packet failed verification, so the whole file is read and scanned
                // from that address for the next valid packet; the result stays null if none is
                // found.
                final int nextValidAddress = seekToNextValidNPPacket(getClusterBuffer(), address);
                if (nextValidAddress > -1)
                    packet = loadPacket(null, nextValidAddress);
            }
        }
        return packet;
    }

  /**
   * This method loads the entire Cluster into a byte array.
   *
   * @return the ByteArray that contains the Cluster.
   * @throws IOException thrown if an IO error occurs.
   */
    protected ByteArray getClusterBuffer() throws IOException
    {
        // Reads the whole file including the header, so buffer positions equal file offsets.
        return getClusterBuffer(0, (int)getFileSize());
    }

  /**
   * This method loads a portion of the Cluster containing
   * a certain number of bytes starting at the given address
   * and returns the cluster in a byte array.
   *
   * @return the ByteArray that contains the Cluster.
   * @throws IOException thrown if an IO error occurs.
   */
    protected synchronized ByteArray getClusterBuffer(final long startAddress, final int bufferSize)
                                                                    throws IOException
    {
        // Index 0 of the returned buffer corresponds to startAddress in the file.
        final byte[] buffer = new byte[bufferSize];
        getFile().seek(startAddress);
        getFile().readFully(buffer);
        return new ByteArray(buffer);
    }

  /**
   * This method loads the written part of the Cluster, up to and including
   * the footer, into a byte array.
   *
   * @param clusterBuffer the ByteArray to read the cluster into
   * @throws IOException thrown if an IO error occurs.
   */
    protected synchronized void getClusterBuffer(final ByteArray clusterBuffer)
                                                                    throws IOException
    {
        getFile().seek(0);
        // clusterBuffer's array must hold at least next address plus footer length bytes; any
        // bytes past that are left as they were.
        getFile().readFully(clusterBuffer.getArray(), 
                            0, (int)getNextAddressToWrite()+getFooterLength());
    }

    PacketIterator getPacketIterator() throws IOException
    {
        // Covers the data through the end of the footer but never past the file end. E.g. next
        // address 4000 with an 8-byte footer in a 4004-byte file gives a 4004-byte buffer.
        long bufferSize = getNextAddressToWrite() + getFooterLength();
        if (bufferSize > getFileSize())
            bufferSize = getFileSize();
        return new PacketIterator(this, getNextAddressToWrite(), (int)bufferSize);
    }

    public int getNumPackets() throws IOException
    {
        // An unknown count is rebuilt as a side effect of getAvailableTimes(), which rescans every
        // packet.
        if (m_numPackets < 0)
            getAvailableTimes();
        return m_numPackets;
    }

    private void setNumPackets(final int numPackets)
    {
        m_numPackets = numPackets;
    }

    private void incrementNumPackets()
    {
        // Counting applies only after a scan has reset the count to 0; while it is unknown it
        // stays -1.
        if (m_numPackets > -1)
            m_numPackets++;
    }

    /**
     * With no filters every packet matches, and a sequence filter requires the sequence number to
     * lie inside it. With checkEndTime false only the start time is tested. Otherwise a packet
     * also matches when its full time span lies inside or overlaps the requested range.
     */
    private boolean doesMatch(final NPPacket packet,
                              final TimeRange matchTime, final SequenceRange matchSequence,
                              final boolean checkEndTime)
    {
        if (matchTime == null && matchSequence == null)
            return true;
        final int packetSeqNo = packet.getSeqNo();
        final long packetStartTime = packet.getTime();

        if (!checkEndTime)
            return doesMatch(matchTime, matchSequence, packetSeqNo, packetStartTime);

        // if only the given sequence is to be matched
        if (matchTime == null && matchSequence != null)
            return matchSequence.contains(packetSeqNo);
        else if (matchTime != null && matchSequence == null)
        {
            // check both start&end since match with either one does not guarantee match
            if (matchTime.contains(packetStartTime))
                return true;
            
            // packet end time may not contain the packet (when the requested time is out of bounds)
            final long packetEndTime = packet.getEndTime();
            // A packet whose end equals its start has no span to overlap, so the start-time test
            // settles it.
            if (packetStartTime == packetEndTime)
                return matchTime.contains(packetStartTime);
            final TimeRange packetTime = packet.getTimeRange();
            return (matchTime.contains(packetTime) || matchTime.doesOverlap(packetTime));
        }
        // if the given time AND sequence match the packet
        if (matchTime != null && matchSequence != null)
        {
            if (matchSequence.contains(packetSeqNo))
            {
                if (matchTime.contains(packetStartTime))
                    return true;
                final TimeRange packetTimeRange = packet.getTimeRange();
                return (matchTime.contains(packetTimeRange) || 
                        matchTime.doesOverlap(packetTimeRange));
            }
        }
        return false;
    }

    /**
     * Start-time matching only: a packet starting inside the range matches.
     */
    private boolean doesMatch(final TimeRange matchTime,
                              final SequenceRange matchSequence,
                              final int packetSeqNo, final long packetTime)
    {
        // if only the given sequence is to be matched
        if (matchTime == null && matchSequence != null)
            return matchSequence.contains(packetSeqNo);
        else if (matchTime != null && matchSequence == null)
        {
            if (matchTime.contains(packetTime))
                return true;
            return false;
        }
        // if the given time AND sequence match the packet
        if (matchTime != null && matchSequence != null)
        {
            // With both filters given, the sequence must match first; the time is then tested on
            // start time alone.
            if (matchSequence.contains(packetSeqNo))
            {
                if (matchTime.contains(packetTime))
                    return true;
                return false;
            }
        }
        return false;
    }

    /**
     * Walks the packets the iterator yields and remembers the address of the last one returned.
     * The new end of data is that address plus the packet's aligned size, or 32 when no packet was
     * read. The marker is written there before the header is updated and written as closed, so the
     * stored next address points at a real marker.
     */
    protected synchronized int reconstructData() throws IOException
    {
        int num = 0;
        if (Log.isInfo()) Log.info(this, 60, getId() + " Reconstructing data...");
        final long time = System.currentTimeMillis();
        long lastPacketAddress = -1;
        NPPacket packet = null;
        final PacketIterator packets = getPacketIterator();
        while (packets.hasNext())
        {
            try
            {
                packet = (NPPacket)packets.next();
                lastPacketAddress = packets.getPacketAddress();
                num++;
            }
            catch(NoSuchElementException nsee)
            {
                // A packet the iterator cannot deliver ends the walk; the packets read before it
                // are kept.
                break;
            }
        } // while
        if (lastPacketAddress < 0)
            lastPacketAddress = 32L;
        long nextAddress;
        if (packet == null || lastPacketAddress < 0)
            nextAddress  =  32L;
        else
            nextAddress = lastPacketAddress + align(packet.getSize());

        this.writeEndOfData(nextAddress);
        this.setNextAddressToWrite(nextAddress);
        this.writeHeader(true);
        if (Log.isInfo()) Log.info(this, 69, getId() + " Reconstructing data complete with "
                        + num + " packets. (" + (System.currentTimeMillis() - time) + "ms)");
        return num;
    }
}
