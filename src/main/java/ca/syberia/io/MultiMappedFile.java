package ca.syberia.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One logical file made of several volume files (VolumeFile), each holding a part of the
 * file's address space after its VolumeHeader. The n'th volume of a file is named
 * <code>fileId + SEPARATOR + n + extension</code>.
 * <p>
 * Reads and writes move a single pointer through the whole address space, crossing from
 * one volume to the next. Reads go through a read cache of readBufferSize bytes and writes
 * through a write buffer of writeBufferSize bytes (either may be 0); flush() passes the
 * buffered writes to the volumes.
 */
public class MultiMappedFile implements RandomAccessIF
{
    public static final String SEPARATOR = "_";
    public static final String EXTENSION = ".nmx";

    private static final int DEFAULT_WRITE_BUFFER_SIZE = 16384;
    private static final int DEFAULT_READ_BUFFER_SIZE = 131072;
    private static final int SCAN_BLOCK_SIZE = 65536;

    private final String m_directory;
    private final String m_fileId;
    private final String m_extension;
    private final boolean m_readOnly;
    /**
     * True if every flush also forces the data onto the disk.
     */
    private boolean m_syncOnFlush = false;
    private final List<VolumeFile> m_volumes = new ArrayList<VolumeFile>();
    private final ReadCache m_readCache;
    private final byte[] m_writeBuffer;
    private int m_writeLength = 0;
    private long m_writeStart = 0;
    private long m_volumeSize;
    private long m_pointer = 0;
    private VolumeFile m_currentVolume;
    private boolean m_closed = false;

    private long m_numReads = 0;
    private long m_numBytesRead = 0;
    private long m_numWrites = 0;
    private long m_numBytesWritten = 0;

    /**
     * The cached bytes of the last read.
     */
    public class ReadCache
    {
        private final byte[] m_bytes;
        private long m_start = 0;
        private int m_length = 0;

        ReadCache(int size)
        {
            m_bytes = new byte[size];
        }

        /**
         * Forgets the cached bytes.
         */
        public void reset()
        {
            m_length = 0;
        }

        /**
         * Copies cached bytes at the position; returns how many, 0 if none are cached.
         */
        int read(long position, byte[] b, int off, int len)
        {
            if (position < m_start || position >= m_start + m_length)
            {
                return 0;
            }
            int n = (int) Math.min(len, m_start + m_length - position);
            System.arraycopy(m_bytes, (int) (position - m_start), b, off, n);
            return n;
        }

        /**
         * Fills the cache from the position; returns false at the end of the file.
         */
        boolean fill(long position) throws IOException
        {
            m_length = 0;
            int n = readVolumes(position, m_bytes, 0, m_bytes.length);
            if (n <= 0)
            {
                return false;
            }
            m_start = position;
            m_length = n;
            return true;
        }

        int size()
        {
            return m_bytes.length;
        }
    }

    // ========== Creating a new file

    /**
     * Creates a file for reading and writing, replacing any file of the same id and extension.
     *
     * @param dir the directory of the volume files.
     * @param multiFileSize the size of the whole file, without the volume headers.
     * @param volumeSize the greatest size of each volume, without its header.
     * @param writeBufferSize bytes of the write buffer, 0 for none.
     * @param readBufferSize bytes of the read cache, 0 for none.
     */
    public MultiMappedFile(String dir, String fileId, String extension, long multiFileSize, long volumeSize,
                           int writeBufferSize, int readBufferSize) throws IOException
    {
        this(dir, fileId, extension, false, writeBufferSize, readBufferSize);
        if (volumeSize <= 0)
        {
            throw new IOException("Invalid volume size: " + volumeSize);
        }
        delete(dir, fileId, extension);
        m_volumeSize = volumeSize;
        long chainId = System.currentTimeMillis();
        long start = 0;
        int index = 1;
        try
        {
            do
            {
                long size = Math.min(volumeSize, multiFileSize - start);
                boolean last = start + size >= multiFileSize;
                m_volumes.add(new VolumeFile(new File(dir, getFileName(fileId, extension, index)), start, size, last, chainId));
                start += size;
                index++;
            }
            while (start < multiFileSize);
            seek(0);
        }
        catch (IOException e)
        {
            closeVolumes();
            throw e;
        }
    }

    public MultiMappedFile(String dir, String fileId, long multiFileSize, long volumeSize,
                           int writeBufferSize, int readBufferSize) throws IOException
    {
        this(dir, fileId, EXTENSION, multiFileSize, volumeSize, writeBufferSize, readBufferSize);
    }

    public MultiMappedFile(String dir, String fileId, long multiFileSize, long volumeSize) throws IOException
    {
        this(dir, fileId, multiFileSize, volumeSize, DEFAULT_WRITE_BUFFER_SIZE, DEFAULT_READ_BUFFER_SIZE);
    }

    /**
     * Creates a file whose every flush also forces the data onto the disk if autoSync is set.
     */
    public MultiMappedFile(String dir, String fileId, long multiFileSize, long volumeSize, boolean autoSync)
        throws IOException
    {
        this(dir, fileId, multiFileSize, volumeSize);
        m_syncOnFlush = autoSync;
    }

    // ========== Opening an existing file

    /**
     * Opens the volumes with the given names.
     *
     * @exception FileNotFoundException if a volume does not exist.
     * @exception IOException if the names are not the volumes of one multimapped file.
     */
    public MultiMappedFile(String directory, String[] filenames, int writeBufferSize, int readBufferSize,
                           boolean readOnly) throws FileNotFoundException, IOException
    {
        this(directory, getFileId(filenames[0]), getExtension(filenames[0]), readOnly,
             writeBufferSize, readBufferSize);
        try
        {
            for (int i = 0; i < filenames.length; i++)
            {
                m_volumes.add(new VolumeFile(new File(directory, filenames[i]), readOnly));
            }
            Collections.sort(m_volumes);
            long chainId = m_volumes.get(0).getChainID();
            long expectedStart = 0;
            for (VolumeFile volume : m_volumes)
            {
                if (volume.getChainID() != chainId || volume.getGlobalStartPtr() != expectedStart)
                {
                    throw new IOException("Not the volumes of one multimapped file: " + Arrays.asList(filenames));
                }
                expectedStart = volume.getGlobalEndPtr();
                m_volumeSize = Math.max(m_volumeSize, volume.getDatalength());
            }
            seek(0);
        }
        catch (IOException e)
        {
            closeVolumes();
            throw e;
        }
    }

    public MultiMappedFile(String directory, String[] filenames) throws FileNotFoundException, IOException
    {
        this(directory, filenames, DEFAULT_WRITE_BUFFER_SIZE, DEFAULT_READ_BUFFER_SIZE, false);
    }

    /**
     * Opens the volumes for reading and writing; every flush also forces the data onto the
     * disk if autoSync is set.
     */
    public MultiMappedFile(String directory, String[] filenames, boolean autoSync)
        throws FileNotFoundException, IOException
    {
        this(directory, filenames);
        m_syncOnFlush = autoSync;
    }

    private MultiMappedFile(String dir, String fileId, String extension, boolean readOnly,
                            int writeBufferSize, int readBufferSize)
    {
        m_directory = dir;
        m_fileId = fileId;
        m_extension = extension;
        m_readOnly = readOnly;
        m_readCache = readBufferSize > 0 ? new ReadCache(readBufferSize) : null;
        m_writeBuffer = (writeBufferSize > 0 && !readOnly) ? new byte[writeBufferSize] : null;
    }

    // ========== File names

    /**
     * The name of the index'th volume (counted from 1) of a file.
     */
    public static String getFileName(String fileId, String extension, int index)
    {
        return fileId + SEPARATOR + index + extension;
    }

    /**
     * The file id of a volume file name, ex: "store_2.store" gives "store".
     */
    public static String getFileId(String fileName)
    {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0)
        {
            name = name.substring(0, dot);
        }
        int separator = name.lastIndexOf(SEPARATOR);
        if (separator > 0 && separator + SEPARATOR.length() < name.length() && isDigits(name.substring(separator + SEPARATOR.length())))
        {
            return name.substring(0, separator);
        }
        return name;
    }

    private static String getExtension(String fileName)
    {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    private static int getVolumeIndex(String fileName)
    {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0)
        {
            name = name.substring(0, dot);
        }
        int separator = name.lastIndexOf(SEPARATOR);
        String index = name.substring(separator + SEPARATOR.length());
        return (separator > 0 && isDigits(index)) ? Integer.parseInt(index) : 0;
    }

    private static boolean isDigits(String string)
    {
        if (string.length() == 0 || string.length() > 9)
        {
            return false;
        }
        for (int i = 0; i < string.length(); i++)
        {
            if (!Character.isDigit(string.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True if the first volume of the file exists.
     */
    public static boolean fileExists(String directory, String fileId, String extension)
    {
        return new File(directory, getFileName(fileId, extension, 1)).exists();
    }

    /**
     * The names of the volume files in the directory with the extension, of the given file id
     * (of any file id if it is null), in order of file id and volume number.
     */
    public static String[] getExistingFileNames(String directory, String fileId, String extension)
    {
        String[] names = new File(directory).list(new MultiMappedFilenameFilter(fileId, extension));
        if (names == null)
        {
            return new String[0];
        }
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < names.length; i++)
        {
            if (getVolumeIndex(names[i]) > 0 && (fileId == null || getFileId(names[i]).equals(fileId)))
            {
                result.add(names[i]);
            }
        }
        Collections.sort(result, new Comparator<String>()
        {
            public int compare(String name1, String name2)
            {
                int byId = getFileId(name1).compareTo(getFileId(name2));
                return byId != 0 ? byId : getVolumeIndex(name1) - getVolumeIndex(name2);
            }
        });
        return result.toArray(new String[result.size()]);
    }

    /**
     * Deletes every volume file of the file.
     */
    public static void delete(String directory, String fileId, String extension)
    {
        String[] names = getExistingFileNames(directory, fileId, extension);
        for (int i = 0; i < names.length; i++)
        {
            new File(directory, names[i]).delete();
        }
    }

    /**
     * Closes the file and deletes all its volume files.
     */
    public void delete() throws IOException
    {
        close();
        for (VolumeFile volume : m_volumes)
        {
            new File(m_directory, volume.getName()).delete();
        }
    }

    public String getDirectory()
    {
        return m_directory;
    }

    public String getFileId()
    {
        return m_fileId;
    }

    public String[] getVolumeFileNames()
    {
        String[] names = new String[m_volumes.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = m_volumes.get(i).getName();
        }
        return names;
    }

    // ========== Sizes

    /**
     * The size of the whole file, without the volume headers.
     */
    public long getSize()
    {
        long size = 0;
        for (VolumeFile volume : m_volumes)
        {
            size += volume.getDatalength();
        }
        return size;
    }

    public long getLength()
    {
        return getSize();
    }

    /**
     * The greatest size of a volume, without its header.
     */
    public long getVolumeSize()
    {
        return m_volumeSize;
    }

    /**
     * Changes the size of the file, filling the last volume up to the volume size and adding
     * new volumes of that size, or removing what lies beyond the new size.
     */
    public void setLength(long length, long volumeSize) throws IOException
    {
        checkWritable();
        flush();
        resetReadCache();
        if (volumeSize > 0)
        {
            m_volumeSize = volumeSize;
        }
        long chainId = m_volumes.get(0).getChainID();
        // remove or shorten the volumes beyond the new length, keeping at least one
        while (m_volumes.size() > 1 && m_volumes.get(m_volumes.size() - 1).getGlobalStartPtr() >= length)
        {
            VolumeFile removed = m_volumes.remove(m_volumes.size() - 1);
            removed.close();
            new File(m_directory, removed.getName()).delete();
        }
        VolumeFile last = m_volumes.get(m_volumes.size() - 1);
        long lastSize = Math.min(Math.max(m_volumeSize, last.getDatalength()), length - last.getGlobalStartPtr());
        if (lastSize != last.getDatalength())
        {
            last.setLength(Math.max(0, lastSize));
        }
        // add volumes up to the new length
        long start = last.getGlobalEndPtr();
        while (start < length)
        {
            long size = Math.min(m_volumeSize, length - start);
            VolumeFile volume = new VolumeFile(new File(m_directory, getFileName(m_fileId, m_extension, m_volumes.size() + 1)),
                                               start, size, false, chainId);
            m_volumes.add(volume);
            start += size;
        }
        for (int i = 0; i < m_volumes.size(); i++)
        {
            VolumeFile volume = m_volumes.get(i);
            boolean isLast = i == m_volumes.size() - 1;
            if (volume.isLastFile() != isLast)
            {
                volume.setLastFile(isLast);
                volume.writeHeader();
            }
        }
        seek(Math.min(m_pointer, getSize()));
    }

    public void setLength(long length) throws IOException
    {
        setLength(length, m_volumeSize);
    }

    /**
     * The size of the data written: the position after the last byte that is not zero.
     */
    public long getAllocatedSpace() throws IOException
    {
        flush();
        byte[] block = new byte[SCAN_BLOCK_SIZE];
        long end = getSize();
        while (end > 0)
        {
            long start = Math.max(0, end - block.length);
            int length = (int) (end - start);
            int read = 0;
            while (read < length)
            {
                int n = readVolumes(start + read, block, read, length - read);
                if (n <= 0)
                {
                    throw new EOFException("Cannot read " + m_fileId + " at " + (start + read));
                }
                read += n;
            }
            for (int i = length - 1; i >= 0; i--)
            {
                if (block[i] != 0)
                {
                    return start + i + 1;
                }
            }
            end = start;
        }
        return 0;
    }

    // ========== Position

    public void seek(long position) throws IOException
    {
        m_pointer = position;
        m_currentVolume = getVolume(position);
        if (m_currentVolume != null)
        {
            m_currentVolume.seek(position);
        }
    }

    public long getPointer()
    {
        return m_pointer;
    }

    /**
     * The volume holding the current position, with its own pointer at that position.
     */
    public VolumeFile getCurrentVolume()
    {
        return m_currentVolume;
    }

    public ReadCache getReadCache()
    {
        return m_readCache;
    }

    private void resetReadCache()
    {
        if (m_readCache != null)
        {
            m_readCache.reset();
        }
    }

    /**
     * The volume holding the position; the last volume for the position at the very end;
     * null beyond it.
     */
    private VolumeFile getVolume(long position)
    {
        for (VolumeFile volume : m_volumes)
        {
            if (volume.contains(position))
            {
                return volume;
            }
        }
        if (!m_volumes.isEmpty())
        {
            VolumeFile last = m_volumes.get(m_volumes.size() - 1);
            if (position == last.getGlobalEndPtr())
            {
                return last;
            }
        }
        return null;
    }

    // ========== Reading

    /**
     * Reads straight from the volumes, crossing from one to the next.
     * @return the number of bytes read, or -1 at the end of the file.
     */
    private int readVolumes(long position, byte[] b, int off, int len) throws IOException
    {
        int total = 0;
        while (total < len)
        {
            VolumeFile volume = getVolume(position + total);
            if (volume == null || !volume.contains(position + total))
            {
                break;
            }
            volume.seek(position + total);
            int n = (int) Math.min(len - total, volume.getGlobalEndPtr() - (position + total));
            int read = volume.read(b, off + total, n);
            if (read <= 0)
            {
                break;
            }
            total += read;
        }
        return (total == 0 && len > 0) ? -1 : total;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        flushWrites();
        if (len == 0)
        {
            return 0;
        }
        int total = 0;
        if (m_readCache != null && len < m_readCache.size())
        {
            while (total < len)
            {
                int n = m_readCache.read(m_pointer + total, b, off + total, len - total);
                if (n == 0)
                {
                    if (!m_readCache.fill(m_pointer + total))
                    {
                        break;
                    }
                    continue;
                }
                total += n;
            }
        }
        else
        {
            int n = readVolumes(m_pointer, b, off, len);
            total = Math.max(0, n);
        }
        m_numReads++;
        if (total == 0)
        {
            return -1;
        }
        m_numBytesRead += total;
        seek(m_pointer + total);
        return total;
    }

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xFF);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        int total = 0;
        while (total < len)
        {
            int n = read(b, off + total, len - total);
            if (n < 0)
            {
                throw new EOFException(m_fileId + " ends at " + m_pointer);
            }
            total += n;
        }
    }

    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }

    public int skipBytes(int n) throws IOException
    {
        int skipped = (int) Math.max(0, Math.min(n, getSize() - m_pointer));
        seek(m_pointer + skipped);
        return skipped;
    }

    private byte[] readBytes(int n) throws IOException
    {
        byte[] b = new byte[n];
        readFully(b);
        return b;
    }

    public boolean readBoolean() throws IOException
    {
        return readByte() != 0;
    }

    public byte readByte() throws IOException
    {
        int b = read();
        if (b < 0)
        {
            throw new EOFException();
        }
        return (byte) b;
    }

    public int readUnsignedByte() throws IOException
    {
        return readByte() & 0xFF;
    }

    public short readShort() throws IOException
    {
        byte[] b = readBytes(2);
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
        return (b[0] << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public long readLong() throws IOException
    {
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
     * Reads up to a line end, as RandomAccessFile.readLine does; null at the end of the file.
     */
    public String readLine() throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c = -1;
        boolean eol = false;
        while (!eol)
        {
            switch (c = read())
            {
                case -1:
                case '\n':
                    eol = true;
                    break;
                case '\r':
                    eol = true;
                    long mark = m_pointer;
                    if (read() != '\n')
                    {
                        seek(mark);
                    }
                    break;
                default:
                    line.append((char) c);
                    break;
            }
        }
        if (c == -1 && line.length() == 0)
        {
            return null;
        }
        return line.toString();
    }

    public String readUTF() throws IOException
    {
        return DataInputStream.readUTF(this);
    }

    // ========== Writing

    private void checkWritable() throws IOException
    {
        if (m_readOnly)
        {
            throw new IOException(m_fileId + " is open for reading only");
        }
    }

    /**
     * Writes straight to the volumes, crossing from one to the next.
     */
    private void writeVolumes(long position, byte[] b, int off, int len) throws IOException
    {
        int total = 0;
        while (total < len)
        {
            VolumeFile volume = getVolume(position + total);
            if (volume == null || !volume.contains(position + total))
            {
                throw new EOFException("Cannot write beyond the end of " + m_fileId + " at " + (position + total));
            }
            volume.seek(position + total);
            int n = (int) Math.min(len - total, volume.getGlobalEndPtr() - (position + total));
            volume.write(b, off + total, n);
            total += n;
        }
    }

    /**
     * Passes the buffered writes to the volumes.
     */
    private void flushWrites() throws IOException
    {
        if (m_writeLength > 0)
        {
            int length = m_writeLength;
            m_writeLength = 0;
            writeVolumes(m_writeStart, m_writeBuffer, 0, length);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        checkWritable();
        if (m_pointer + len > getSize())
        {
            throw new EOFException("Cannot write beyond the end of " + m_fileId + " at " + getSize());
        }
        resetReadCache();
        if (m_writeBuffer == null || len > m_writeBuffer.length)
        {
            flushWrites();
            writeVolumes(m_pointer, b, off, len);
        }
        else
        {
            if (m_writeLength > 0
                && (m_writeStart + m_writeLength != m_pointer || m_writeLength + len > m_writeBuffer.length))
            {
                flushWrites();
            }
            if (m_writeLength == 0)
            {
                m_writeStart = m_pointer;
            }
            System.arraycopy(b, off, m_writeBuffer, m_writeLength, len);
            m_writeLength += len;
        }
        m_numWrites++;
        m_numBytesWritten += len;
        seek(m_pointer + len);
    }

    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(int b) throws IOException
    {
        write(new byte[] { (byte) b }, 0, 1);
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
        for (int i = 0; i < s.length(); i++)
        {
            writeChar(s.charAt(i));
        }
    }

    public void writeUTF(String str) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(str.length() + 2);
        new DataOutputStream(bytes).writeUTF(str);
        write(bytes.toByteArray());
    }

    // ========== Flushing and closing

    /**
     * Passes the buffered writes to the volumes, and forces them onto the disk if the file
     * was opened with auto sync.
     */
    public void flush() throws IOException
    {
        flushWrites();
        for (VolumeFile volume : m_volumes)
        {
            volume.flush();
        }
        if (m_syncOnFlush)
        {
            syncVolumes();
        }
        if (m_currentVolume != null)
        {
            m_currentVolume.seek(m_pointer);
        }
    }

    /**
     * Passes the buffered writes to the volumes and forces them onto the disk.
     */
    public void sync() throws IOException
    {
        flushWrites();
        syncVolumes();
    }

    private void syncVolumes() throws IOException
    {
        if (m_readOnly)
        {
            return;
        }
        for (VolumeFile volume : m_volumes)
        {
            volume.sync();
        }
    }

    public void close() throws IOException
    {
        // A closed file has nothing left to flush; delete() closes it again.
        if (m_closed)
        {
            return;
        }
        try
        {
            if (!m_readOnly)
            {
                flush();
            }
        }
        finally
        {
            m_closed = true;
            closeVolumes();
        }
    }

    private void closeVolumes() throws IOException
    {
        for (VolumeFile volume : m_volumes)
        {
            volume.close();
        }
    }

    /**
     * The number of reads or writes done and the bytes they moved.
     */
    public String getStatistics(boolean read)
    {
        if (read)
        {
            return m_fileId + ": " + m_numReads + " reads, " + m_numBytesRead + " bytes read";
        }
        return m_fileId + ": " + m_numWrites + " writes, " + m_numBytesWritten + " bytes written";
    }
}
