/*
 * Gives a window onto one fixed-size stretch of a shared ThreadedMultiMappedFile, read and written
 * through typed read and write calls. Each call turns the segment-relative m_pointer into a file
 * address by adding getStartAddress(), hands the bytes to m_file and then advances the pointer.
 * readFully, write and the typed calls built on them throw EOFException before touching the file
 * when the segment has too little room left. Multi-byte values are big-endian. Closing only
 * flushes, because other segments share the same file.
 */
package ca.syberia.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One fixed-size segment of a store file, read and written as a random access file of its
 * own: positions count from the start of the segment, and nothing can be read or written
 * beyond its end.
 */
public class Segment implements RandomAccessIF
{
    /**
     * Largest buffer copyFrom allocates; a segment smaller than this is copied in one pass.
     */
    private static final int COPY_BLOCK_SIZE = 65536;

    /**
     * Shared with every other Segment of the store file; nothing in this class closes it.
     */
    private final ThreadedMultiMappedFile m_file;
    private final int m_segmentId;
    private final int m_segmentSize;
    /**
     * Offset from the segment's first byte, from 0 up to m_segmentSize inclusive; equal to the
     * size means the pointer is at the end.
     */
    private long m_pointer = 0;

    /**
     * Package-private. SegmentAllocator.getSegment builds a new Segment on each request, so each
     * object has its own pointer, even for the same segment ID.
     */
    Segment(ThreadedMultiMappedFile file, int segmentId, int segmentSize)
    {
        m_file = file;
        m_segmentId = segmentId;
        m_segmentSize = segmentSize;
    }

    public int getSegmentId()
    {
        return m_segmentId;
    }

    /**
     * The position of the segment's first byte in the store file.
     */
    long getStartAddress()
    {
        // The cast comes before the multiply so the address cannot overflow int: segment 300 of
        // 8388608 bytes starts at 2516582400, which is above Integer.MAX_VALUE.
        return (long) m_segmentId * m_segmentSize;
    }

    public void seek(long position) throws IOException
    {
        // Seeking to exactly m_segmentSize is allowed and leaves nothing to read or write; a
        // position beyond it, or below 0, throws.
        if (position < 0 || position > m_segmentSize)
        {
            throw new IOException("Position " + position + " outside Segment #" + m_segmentId);
        }
        m_pointer = position;
    }

    public long getPointer()
    {
        return m_pointer;
    }

    public long getSize()
    {
        return m_segmentSize;
    }

    /**
     * Copies all the bytes of the given segment into this one.
     */
    public void copyFrom(Segment source) throws IOException
    {
        // Works by absolute addresses in both files, so neither segment's pointer moves. With a
        // 131072-byte segment the loop runs twice, 65536 bytes each time. The source is read for
        // this segment's size, not its own.
        byte[] block = new byte[Math.min(COPY_BLOCK_SIZE, m_segmentSize)];
        for (long done = 0; done < m_segmentSize; done += block.length)
        {
            int length = (int) Math.min(block.length, m_segmentSize - done);
            source.m_file.readFully(source.getStartAddress() + done, block, 0, length);
            m_file.write(getStartAddress() + done, block, 0, length);
        }
    }

    private void checkRoom(int length) throws IOException
    {
        // Checked before any byte moves, so a read or write that would cross the end throws
        // EOFException and leaves both the file and m_pointer as they were.
        if (m_pointer + length > m_segmentSize)
        {
            throw new EOFException("End of Segment #" + m_segmentId);
        }
    }

    // ========== Reading

    public int read(byte[] b, int off, int len) throws IOException
    {
        // Unlike readFully, this clamps the request to what is left instead of throwing: with 10
        // bytes left and len 100, it asks the file for 10.
        int n = (int) Math.min(len, m_segmentSize - m_pointer);
        if (n <= 0)
        {
            // At the end of the segment, -1 signals that no data is left, except for a zero-length
            // request, which returns 0.
            return len == 0 ? 0 : -1;
        }
        int read = m_file.read(getStartAddress() + m_pointer, b, off, n);
        // The file may return fewer bytes than asked for, or a non-positive count; the pointer
        // moves only by what was really read.
        if (read > 0)
        {
            m_pointer += read;
        }
        return read;
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        checkRoom(len);
        m_file.readFully(getStartAddress() + m_pointer, b, off, len);
        m_pointer += len;
    }

    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }

    private byte[] readBytes(int n) throws IOException
    {
        byte[] b = new byte[n];
        readFully(b);
        return b;
    }

    public int skipBytes(int n) throws IOException
    {
        // Clamps to the bytes left and never goes below zero, so a negative n, or a pointer at the
        // end, skips 0; no file access is needed.
        int skipped = (int) Math.max(0, Math.min(n, m_segmentSize - m_pointer));
        m_pointer += skipped;
        return skipped;
    }

    public boolean readBoolean() throws IOException
    {
        return readByte() != 0;
    }

    public byte readByte() throws IOException
    {
        return readBytes(1)[0];
    }

    public int readUnsignedByte() throws IOException
    {
        return readByte() & 0xFF;
    }

    public short readShort() throws IOException
    {
        byte[] b = readBytes(2);
        // Only b[1] is masked and b[0] keeps its sign. For example, bytes 0xFF 0xFE give -2.
        return (short) ((b[0] << 8) | (b[1] & 0xFF));
    }

    public int readUnsignedShort() throws IOException
    {
        return readShort() & 0xFFFF;
    }

    public char readChar() throws IOException
    {
        return (char) readUnsignedShort();
    }

    public int readInt() throws IOException
    {
        byte[] b = readBytes(4);
        // Masking every byte but b[0] stops sign extension from filling the upper bits with ones;
        // bytes 0x00 0x00 0x01 0x80 give 384.
        return (b[0] << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public long readLong() throws IOException
    {
        // Java evaluates the left readInt first, so the high word comes from the first four bytes;
        // the mask keeps a negative low word from setting the high bits.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads up to a line end; null at the end of the segment.
     */
    public String readLine() throws IOException
    {
        if (m_pointer >= m_segmentSize)
        {
            return null;
        }
        StringBuffer line = new StringBuffer();
        while (m_pointer < m_segmentSize)
        {
            // Each byte becomes one char from 0 to 255, so the text is taken as single-byte
            // characters, not decoded.
            int c = readUnsignedByte();
            if (c == '\n')
            {
                break;
            }
            if (c == '\r')
            {
                // A \r ends the line. A following \n is peeked with an absolute read and consumed
                // only if present, so \r\n counts as one line end and a lone \r leaves the next
                // byte for the next call.
                if (m_pointer < m_segmentSize && m_file.read(getStartAddress() + m_pointer) == '\n')
                {
                    m_pointer++;
                }
                break;
            }
            line.append((char) c);
        }
        return line.toString();
    }

    public String readUTF() throws IOException
    {
        // DataInputStream.readUTF takes any DataInput and reads the two-byte length and the
        // modified UTF-8 bytes back through this segment's own methods, so the segment end is
        // checked here too.
        return DataInputStream.readUTF(this);
    }

    // ========== Writing

    public void write(byte[] b, int off, int len) throws IOException
    {
        checkRoom(len);
        m_file.write(getStartAddress() + m_pointer, b, off, len);
        m_pointer += len;
    }

    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(int b) throws IOException
    {
        write(new byte[] { (byte) b });
    }

    public void writeBoolean(boolean v) throws IOException
    {
        write(v ? 1 : 0);
    }

    public void writeByte(int v) throws IOException
    {
        write(v);
    }

    public void writeShort(int v) throws IOException
    {
        write(new byte[] { (byte) (v >>> 8), (byte) v });
    }

    public void writeChar(int v) throws IOException
    {
        writeShort(v);
    }

    public void writeInt(int v) throws IOException
    {
        write(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v });
    }

    public void writeLong(long v) throws IOException
    {
        // High word first, matching readLong; each half checks for room on its own.
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeFloat(float v) throws IOException
    {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) throws IOException
    {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Writes the low byte of each character.
     */
    public void writeBytes(String s) throws IOException
    {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte) s.charAt(i);
        }
        write(b);
    }

    public void writeChars(String s) throws IOException
    {
        // Writes two bytes per char, big-endian, each as a separate write, so room is checked char
        // by char.
        for (int i = 0; i < s.length(); i++)
        {
            writeChar(s.charAt(i));
        }
    }

    public void writeUTF(String str) throws IOException
    {
        // Encoding into a buffer first turns the string into one write, so checkRoom sees the
        // whole length: the two-byte length prefix plus the encoded bytes. DataOutputStream throws
        // UTFDataFormatException for an encoding longer than 65535 bytes, before anything reaches
        // the segment.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(str.length() + 2);
        new DataOutputStream(bytes).writeUTF(str);
        write(bytes.toByteArray());
    }

    // ========== Flushing

    public void flush() throws IOException
    {
        m_file.flush();
    }

    public void sync() throws IOException
    {
        m_file.sync();
    }

    /**
     * Passes on the segment's writes; the store file stays open for the other segments.
     */
    public void close() throws IOException
    {
        flush();
    }

    public String toString()
    {
        return "Segment #" + m_segmentId;
    }
}
