package ca.syberia.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Divides a store file into segments of one size and keeps track of which are in use.
 * <p>
 * The first segments of the file (the overhead segments) hold the allocation table:
 * START_ID, the segment size (int), the number of segments the table can hold (int), then
 * one bit per segment, set for a segment in use. A segment that is given back starts with
 * FREE_SEGMENT_ID.
 */
public class SegmentAllocator
{
    /**
     * The ID at the start of a free segment.
     */
    public static final byte[] FREE_SEGMENT_ID = { 'F', 'R', 'E', 'E' };

    private static final byte[] START_ID = { 'S', 'A', 'L', 'C' };
    private static final int TABLE_HEADER_SIZE = START_ID.length + 4 + 4;

    /**
     * The segment sizes a store may use: powers of two from 64 KB to 8 MB.
     */
    private static final int[] VALID_SEGMENT_SIZES = {
        65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608
    };

    private final ThreadedMultiMappedFile m_file;
    private final SegmentValidator m_validator;
    private final int m_segmentSize;
    private final int m_capacity;
    private final int m_numOverheadSegments;
    private final byte[] m_usedBits;
    private int m_numSegments;
    private int m_numFreeSegments;
    private int m_nextAllocation;

    /**
     * Loads the allocation table stored in the file.
     *
     * @exception IOException if the file holds no valid allocation table.
     */
    public SegmentAllocator(ThreadedMultiMappedFile file, SegmentValidator validator) throws IOException
    {
        m_file = file;
        m_validator = validator;
        byte[] id = new byte[START_ID.length];
        file.readFully(0, id);
        if (!Arrays.equals(id, START_ID))
        {
            throw new IOException("No allocation table in the store file");
        }
        m_segmentSize = file.readInt(START_ID.length);
        m_capacity = file.readInt(START_ID.length + 4);
        if (!isValidSegmentSize(m_segmentSize) || m_capacity <= 0
            || getNumOverheadSegments(m_segmentSize, m_capacity) * (long) m_segmentSize > file.getSize())
        {
            throw new IOException("Invalid allocation table: segment size " + m_segmentSize
                                  + ", capacity " + m_capacity);
        }
        m_numOverheadSegments = getNumOverheadSegments(m_segmentSize, m_capacity);
        m_usedBits = new byte[(m_capacity + 7) / 8];
        file.readFully(TABLE_HEADER_SIZE, m_usedBits);
        m_numSegments = calculateNumSegments(file.getSize());
        countFreeSegments();
        resetNextAllocation();
    }

    /**
     * Makes a new allocation table of the given segment size for the file. Segments whose
     * first bytes the validator accepts are kept in use; all others are marked free.
     */
    public SegmentAllocator(ThreadedMultiMappedFile file, int segmentSize, SegmentValidator validator)
        throws IOException
    {
        if (!isValidSegmentSize(segmentSize))
        {
            throw new IOException("Invalid segment size: " + segmentSize);
        }
        m_file = file;
        m_validator = validator;
        m_segmentSize = segmentSize;
        int numSegments = (int) Math.min(Integer.MAX_VALUE, file.getSize() / segmentSize);
        m_numOverheadSegments = getNumOverheadSegments(segmentSize, numSegments);
        m_capacity = (int) Math.min(Integer.MAX_VALUE,
                                    ((long) m_numOverheadSegments * segmentSize - TABLE_HEADER_SIZE) * 8);
        m_usedBits = new byte[(m_capacity + 7) / 8];
        m_numSegments = numSegments;
        for (int id = 0; id < m_numOverheadSegments && id < m_numSegments; id++)
        {
            setUsed(id, true);
        }
        for (int id = m_numOverheadSegments; id < m_numSegments; id++)
        {
            byte[] header = readSegmentHeader(id, validator.getHeaderLength());
            if (validator.isValid(header))
            {
                setUsed(id, true);
            }
            else
            {
                markFree(id);
            }
        }
        countFreeSegments();
        resetNextAllocation();
        flush();
    }

    // ========== Sizes

    /**
     * The segment sizes a store may use, in bytes.
     */
    public static int[] getValidSegmentSizes()
    {
        return (int[]) VALID_SEGMENT_SIZES.clone();
    }

    private static boolean isValidSegmentSize(int segmentSize)
    {
        for (int i = 0; i < VALID_SEGMENT_SIZES.length; i++)
        {
            if (VALID_SEGMENT_SIZES[i] == segmentSize)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The number of segments the allocation table of a store of numSegments segments takes.
     */
    public static int getNumOverheadSegments(int segmentSize, int numSegments)
    {
        long tableSize = TABLE_HEADER_SIZE + ((long) numSegments + 7) / 8;
        return (int) Math.max(1, (tableSize + segmentSize - 1) / segmentSize);
    }

    public int getSegmentSize()
    {
        return m_segmentSize;
    }

    public int getNumSegments()
    {
        return m_numSegments;
    }

    public int getNumFreeSegments()
    {
        return m_numFreeSegments;
    }

    /**
     * The bytes of the segments in use, the allocation table included.
     */
    public long getUsedSpace()
    {
        return (long) (m_numSegments - m_numFreeSegments) * m_segmentSize;
    }

    /**
     * The largest store file the allocation table can hold.
     */
    public long getMaximumSize()
    {
        return (long) m_capacity * m_segmentSize;
    }

    /**
     * The number of whole segments in the given number of bytes.
     */
    public int calculateNumSegments(long size)
    {
        return (int) Math.min(m_capacity, size / m_segmentSize);
    }

    /**
     * Counts the segments again after the size of the store file changed: added segments are
     * free.
     */
    public void resetNumSegments() throws IOException
    {
        int numSegments = calculateNumSegments(m_file.getSize());
        for (int id = m_numSegments; id < numSegments; id++)
        {
            markFree(id);
        }
        for (int id = numSegments; id < m_numSegments; id++)
        {
            setUsed(id, false);
        }
        m_numSegments = numSegments;
        countFreeSegments();
        if (m_nextAllocation >= m_numSegments)
        {
            resetNextAllocation();
        }
    }

    // ========== Allocation table

    private boolean isUsed(int id)
    {
        return (m_usedBits[id >>> 3] & (1 << (id & 7))) != 0;
    }

    private void setUsed(int id, boolean used)
    {
        if (used)
        {
            m_usedBits[id >>> 3] |= (byte) (1 << (id & 7));
        }
        else
        {
            m_usedBits[id >>> 3] &= (byte) ~(1 << (id & 7));
        }
    }

    private void countFreeSegments()
    {
        int free = 0;
        for (int id = m_numOverheadSegments; id < m_numSegments; id++)
        {
            if (!isUsed(id))
            {
                free++;
            }
        }
        m_numFreeSegments = free;
    }

    private void markFree(int id) throws IOException
    {
        setUsed(id, false);
        m_file.write((long) id * m_segmentSize, FREE_SEGMENT_ID);
    }

    private void checkId(int segmentId) throws IOException
    {
        if (segmentId < m_numOverheadSegments || segmentId >= m_numSegments)
        {
            throw new IOException("No Segment #" + segmentId + " in the store");
        }
    }

    // ========== Segments

    public Segment getSegment(int segmentId)
    {
        return new Segment(m_file, segmentId, m_segmentSize);
    }

    /**
     * The first bytes of the segment, as many as the validator looks at, or null if there is
     * no such segment.
     */
    public byte[] readSegmentHeader(int segmentId) throws IOException
    {
        if (segmentId < 0 || segmentId >= m_numSegments)
        {
            return null;
        }
        return readSegmentHeader(segmentId, Math.max(m_validator.getHeaderLength(), FREE_SEGMENT_ID.length));
    }

    private byte[] readSegmentHeader(int segmentId, int length) throws IOException
    {
        byte[] header = new byte[length];
        m_file.readFully((long) segmentId * m_segmentSize, header);
        return header;
    }

    /**
     * The first segment after the allocation table, taken into use if it is free; null if
     * the store has no segment for it.
     */
    public Segment getFirstSegment() throws IOException
    {
        int id = m_numOverheadSegments;
        if (id >= m_numSegments)
        {
            return null;
        }
        if (!isUsed(id))
        {
            setUsed(id, true);
            m_numFreeSegments--;
        }
        return getSegment(id);
    }

    /**
     * Takes the next free segment into use, looking onward from the last one taken.
     *
     * @return the segment, or null if none is free.
     */
    public Segment allocate() throws IOException
    {
        int count = m_numSegments - m_numOverheadSegments;
        for (int i = 0; i < count; i++)
        {
            int id = m_nextAllocation + i;
            if (id >= m_numSegments)
            {
                id -= count;
            }
            if (!isUsed(id))
            {
                setUsed(id, true);
                m_numFreeSegments--;
                m_nextAllocation = id + 1 < m_numSegments ? id + 1 : m_numOverheadSegments;
                return getSegment(id);
            }
        }
        return null;
    }

    /**
     * Takes the given segment into use if it is free.
     *
     * @return the segment, or null if it is in use.
     */
    public Segment allocate(int segmentId) throws IOException
    {
        checkId(segmentId);
        if (isUsed(segmentId))
        {
            return null;
        }
        setUsed(segmentId, true);
        m_numFreeSegments--;
        return getSegment(segmentId);
    }

    /**
     * Takes the given segment into use whether or not it is free.
     */
    public Segment getSegmentForcibly(int segmentId) throws IOException
    {
        checkId(segmentId);
        if (!isUsed(segmentId))
        {
            setUsed(segmentId, true);
            m_numFreeSegments--;
        }
        return getSegment(segmentId);
    }

    /**
     * Gives the segment back: it is marked free and starts with FREE_SEGMENT_ID.
     */
    public void deallocate(Segment segment) throws IOException
    {
        int id = segment.getSegmentId();
        checkId(id);
        if (isUsed(id))
        {
            m_numFreeSegments++;
        }
        markFree(id);
    }

    /**
     * The free segments, in order.
     */
    public int[] getFreeSegments()
    {
        int[] free = new int[m_numFreeSegments];
        int n = 0;
        for (int id = m_numOverheadSegments; id < m_numSegments && n < free.length; id++)
        {
            if (!isUsed(id))
            {
                free[n++] = id;
            }
        }
        return free;
    }

    /**
     * True if a free segment lies before a segment in use.
     */
    public boolean isFragmented()
    {
        boolean freeSeen = false;
        for (int id = m_numOverheadSegments; id < m_numSegments; id++)
        {
            if (!isUsed(id))
            {
                freeSeen = true;
            }
            else if (freeSeen)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the next allocation look from the first segment after the allocation table.
     */
    public void resetNextAllocation()
    {
        m_nextAllocation = m_numOverheadSegments;
    }

    /**
     * Writes the store file from its start to the end of the last segment in use, which is a
     * store of its own.
     *
     * @return the number of bytes written.
     */
    public long writeUsedSegments(OutputStream stream) throws IOException
    {
        flush();
        int last = m_numOverheadSegments - 1;
        for (int id = m_numSegments - 1; id >= m_numOverheadSegments; id--)
        {
            if (isUsed(id))
            {
                last = id;
                break;
            }
        }
        long length = (long) (last + 1) * m_segmentSize;
        byte[] block = new byte[m_segmentSize];
        for (long address = 0; address < length; address += block.length)
        {
            m_file.readFully(address, block);
            stream.write(block);
        }
        stream.flush();
        return length;
    }

    // ========== Saving

    /**
     * Writes the allocation table to the store file.
     */
    public void flush() throws IOException
    {
        m_file.write(0, START_ID);
        m_file.writeInt(START_ID.length, m_segmentSize);
        m_file.writeInt(START_ID.length + 4, m_capacity);
        m_file.write(TABLE_HEADER_SIZE, m_usedBits);
        m_file.flush();
    }

    /**
     * Writes the allocation table and forces it onto the disk; the store file stays open.
     */
    public void close() throws IOException
    {
        flush();
        m_file.sync();
    }
}
