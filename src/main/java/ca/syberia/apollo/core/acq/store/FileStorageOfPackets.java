/*
 * Keeps a growable multi-mapped file of NP packets for one source IP address. The file starts with
 * the address header, and packets are appended at the file pointer, which serves both as the write
 * position and as the used-space count. getPackets reads from its own offset and puts the write
 * pointer back after each read. When a write would pass the file's length, the file grows by one
 * increment limited by free disk space; if that fails, packets are dropped with a throttled log
 * message. As a disk user it keeps its own volume files off deletion lists and reports its
 * directory and its unused reserved space.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.io.MultiMappedFile;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.block.PreloadedNpDataBlock;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.FileStore;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.files.DiskUser;
import ca.syberia.util.files.FileHelper;
import ca.syberia.util.logging.LogMessageThrottle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

public class FileStorageOfPackets
    implements DiskUser
{

    private static final String COULD_NOT_DETERMINE_FREE_DISK_SPACE = "Could not determine free disk space. ";
    /**
     * The file starts with a 4-byte IP address header; packets are read starting after it. An IPv6
     * address is written as four zero bytes, which no source has, followed by its 16 bytes.
     */
    static final int HEADER_SIZE = 4;

    /**
     * New files start at 20 MiB and grow 1 MiB at a time; checkFileSize halves free space instead
     * when less than the request is free.
     */
    private static final long DEFAULT_FILE_SIZE = 20 * 1024 * 1024;
    private static final long FILE_GROW_INCREMENT = 1 * 1024 * 1024;

    /**
     * putPacket flushes after every 25th packet written.
     */
    private static final int PACKETS_BETWEEN_FLUSH = 25;

    private MultiMappedFile m_file;
    private String m_fileId;
    private File m_directory;
    private final InetAddress m_ipAddress;
    /**
     * Byte offset where the next getPackets read starts; it starts just past the header and moves
     * only over whole valid packets.
     */
    private long m_lastReadOffset;
    private int m_numPackets = 0;
    /**
     * Set when opening a full file could not grow it; while it is set, putPacket retries growth
     * before each write.
     */
    private volatile boolean m_needToGrow = false;
    // throttle based on type (by message number) and time (2 minutes)
    private final LogMessageThrottle m_exceptionThrottle = new LogMessageThrottle(Time.minutesToMillis(2));

    public FileStorageOfPackets(File dir, String filename)
        throws IOException
    {
        // Opens an existing file whose name is built from filename with the .nmx extension and
        // volume 1.
        this(new File(dir, MultiMappedFile.getFileName(filename, ".nmx", 1)));
    }

    public FileStorageOfPackets(File file)
        throws IOException
    {

        setDirectory(file.getParentFile());
        setFileId(MultiMappedFile.getFileId(file.getName()));
        // The file must be open before readIpAddress, and the address must be known before
        // initOffsets computes where reads start.
        if ( file.exists() )
        {
            this.setFile(openFile());
            this.m_ipAddress = readIpAddress();
            initOffsets();
        } else
        {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
    }

    public FileStorageOfPackets(File directory, long size, String fileName, InetAddress ipAddress)
        throws IOException
    {
        this.setDirectory(directory);
        this.setFileId(fileName);
        this.m_ipAddress = ipAddress;

        boolean exists = MultiMappedFile.fileExists(directory.getAbsolutePath(), fileName, ".nmx");
        if ( exists )
        {
            this.setFile(openFile());
            InetAddress readIpAddress = readIpAddress();
            // An existing file for this name must hold the same address; otherwise it is closed
            // and rejected.
            if ( !readIpAddress.equals(ipAddress) )
            {
                this.getFile().close();
                throw new IllegalArgumentException("File " + this.getRealFileName() + " is " + "for ["
                    + readIpAddress + "], not [" + ipAddress + "]");
            }
        } else
        {
            // A new file gets its header right away. If writing it fails, the file is closed
            // before the exception is rethrown.
            this.setFile(createFile(size));
            try
            {
                writeHeader();
            } catch (IOException e)
            {
                this.getFile().close();
                throw e;
            }
        }
        initOffsets();
    }

    public FileStorageOfPackets(File directory, String fileName, InetAddress ipAddress)
        throws IOException
    {
        this(directory, DEFAULT_FILE_SIZE, fileName, ipAddress);
    }

    public synchronized boolean delete()
        throws IOException
    {
        if ( getFile() == null )
        {
            return true;
        }

        close();

        // Clearing the reference only on success makes a later delete return true at once; after a
        // failure the reference stays set.
        boolean result = delete(getDirectory(), getFileId());

        // If successful we will clear the file
        if ( result )
        {
            this.setFile(null);
        }

        return result;
    }

    public synchronized void close()
        throws IOException
    {
        flush();
        this.getFile().close();
        Log.info(this, 11, "Closing File Storage of Packets for " + this.getIpAddress() +
            " (" + m_numPackets + " packets written in " + getUsedSpace() + " bytes)");
    }

    public synchronized void renameFileWithPrefix(String prefix)
        throws IOException
    {
        File directory = getDirectory();
        String fileId = getFileId();

        // The write pointer is saved before closing and restored on the reopened file, overriding
        // the position openFile chose, so appending continues where it stopped.
        long pointer = this.getFile().getPointer();
        this.getFile().flush();
        this.getFile().close();

        File oldFile = new File(directory, this.getRealFileName());
        File newFile = new File(directory, prefix + this.getRealFileName());

        FileHelper.moveFile(oldFile, newFile);

        this.setFileId(prefix + fileId);
        this.setFile(openFile());
        this.getFile().seek(pointer);

        if ( Log.isVerbose() )
        {
            Log.verbose(this, 50, "Renamed " + oldFile + " to " + newFile);
        }

    }

    public void flush()
        throws IOException
    {
        this.flush(this.getFile());
    }

    private synchronized void flush(MultiMappedFile file)
        throws IOException
    {
        // The pointer is saved and restored around the flush so the write position is unchanged.
        long ptr = file.getPointer();
        file.flush();
        file.seek(ptr);
    }

    private synchronized int get(byte[] bytes, int offset, long address, int maxLength)
        throws IOException
    {
        // Clips the read at the current write pointer so unwritten bytes are not returned. E.g.
        // with the pointer at 1000, address 900 and maxLength 500, length becomes 100. The pointer
        // is restored afterwards so later writes still append.
        this.flush();
        long offsetInFile = this.getFile().getPointer();
        int length = maxLength;
        if ( address + length > offsetInFile )
        {
            length = (int) (offsetInFile - address);
        }
        this.getFile().seek(address);
        int bytesRead = this.getFile().read(bytes, offset, length);
        this.getFile().seek(offsetInFile);

        if ( Log.isDebug() && bytesRead <= maxLength / 2 )
        {
            Log.debug(this, 52, "Read " + bytesRead + "B @" + offsetInFile);
        }

        return bytesRead;
    }

    public NpDataBlock getPackets(int length)
        throws IOException
    {
        byte bytes[] = new byte[length];

        // Makes up to three reads, each continuing where the last stopped, so a short read can be
        // topped up.
        int retries = 3;
        int bytesRead = 0;
        while ( retries > 0 && bytesRead < length )
        {
            bytesRead += this.get(bytes, bytesRead, m_lastReadOffset + bytesRead, length - bytesRead);
            retries--;
        }

        if ( bytesRead <= 0 )
        {
            return null;
        }

        NpDataBlock block = new PreloadedNpDataBlock(new ByteArray(bytes, 0, bytesRead),
                                                     DataAcquisitionFinder.get().getStructureCache());

        // The offset moves by the block's end-of-last-valid-packet offset rather than by
        // bytesRead, so trailing bytes past that point are read again by the next call.
        m_lastReadOffset += block.getOffsetToEndOfLastValidPacket();
        return block;
    }

    private MultiMappedFile openFile()
        throws IOException
    {
        MultiMappedFile file = new MultiMappedFile(this.getDirectory().getAbsolutePath(), new String[] { this.getRealFileName() },
                FileStore.DO_AUTO_FILE_SYNC);

        try
        {
            // Writing resumes at the allocated space. If that equals the length, the file grows
            // first; if it cannot grow, the pointer goes one byte before the end and the
            // need-to-grow flag is set.
            long allocatedSpace = file.getAllocatedSpace();

            if ( allocatedSpace < file.getLength() )
            {
                file.seek(allocatedSpace);
            } else if ( growFile(file) )
            {
                file.seek(allocatedSpace);
            } else
            {
                file.seek(allocatedSpace - 1);
                Log.warning(this, 12, "Cannot grow full file when opening, will try on every put");
                this.setNeedToGrow(true);
            }
            return file;
        } catch (IOException e)
        {
            file.close();
            throw e;
        }
    }

    private MultiMappedFile createFile(long requestedSize)
        throws IOException
    {
        // The file is created at the requested size, or at half the free space when less than the
        // request is free.
        long size = checkFileSize(this.getDirectory(), requestedSize);
        MultiMappedFile file = new MultiMappedFile(this.getDirectory().getAbsolutePath(), this.getFileId(), size, size,
                FileStore.DO_AUTO_FILE_SYNC);
        return file;
    }

    private boolean growFile()
        throws IOException
    {
        return growFile(this.getFile());
    }

    boolean growFile(MultiMappedFile file)
        throws IOException
    {
        long ptr = file.getPointer();
        long currentFileSize = file.getLength();
        long newFileSize = currentFileSize + checkFileSize(this.getDirectory(), FILE_GROW_INCREMENT);
        // Growth fails when free space allows no increment at all. E.g. current 20 MiB with
        // 15 MiB free grows by one 1 MiB increment to 21 MiB.
        if ( newFileSize <= currentFileSize )
        {
            return false;
        } else
        {
            // Flushing before the resize and restoring the pointer afterwards keep the write
            // position unchanged across growth.
            this.flush(file);
            file.setLength(newFileSize, newFileSize);
            file.seek(ptr);
            return true;
        }
    }

    private long checkFileSize(File directory, long requestedSize)
        throws IOException
    {
        // A failure to read free space, or a negative result, becomes an IOException. E.g. 600 KiB
        // free against a 1 MiB request gives 300 KiB, and 0 free gives 0, so growFile then returns
        // false.
        long freeDiskSpace = -1;
        try
        {
            freeDiskSpace = FileHelper.getFreeSpace(directory.getAbsolutePath());
        } catch (Exception e)
        {
            throw new IOException(COULD_NOT_DETERMINE_FREE_DISK_SPACE + e);
        }
        if ( freeDiskSpace < 0 )
        {
            throw new IOException(COULD_NOT_DETERMINE_FREE_DISK_SPACE);
        }
        long size = requestedSize;
        if ( freeDiskSpace < size )
        {
            size = freeDiskSpace / 2;
        }
        return size;
    }

    private MultiMappedFile getFile()
    {
        return this.m_file;
    }

    void setFileLength(long length)
        throws IOException
    {
        this.getFile().setLength(length, length);
    }

    private void setFile(MultiMappedFile file)
    {
        this.m_file = file;
    }

    public String getFileId()
    {
        return this.m_fileId;
    }

    String getRealFileName()
    {
        return MultiMappedFile.getFileName(this.getFileId(), ".nmx", 1);
    }

    private void setFileId(String fileId)
    {
        this.m_fileId = fileId;
    }

    private void setDirectory(File directory)
    {
        this.m_directory = directory;
    }

    public File getDirectory()
    {
        return this.m_directory;
    }

    public InetAddress getIpAddress()
    {
        return this.m_ipAddress;
    }

    private synchronized void writeHeader()
        throws IOException
    {
        InetAddress address = this.getIpAddress();
        this.getFile().seek(0);
        // The header is the raw address bytes at offset 0, after four zero bytes for IPv6;
        // readIpAddress reads back HEADER_SIZE bytes from there, and the 16 after them if those are
        // zero.
        if ( address.getAddress().length != HEADER_SIZE )
        {
            this.getFile().write(new byte[HEADER_SIZE]);
        }
        this.getFile().write(address.getAddress());
        this.flush();
    }

    private InetAddress readIpAddress()
        throws IOException
    {
        // The second read relies on the first leaving the pointer at offset 4. The caller's
        // pointer is restored at the end.
        long pointer = this.getFile().getPointer();
        this.getFile().seek(0);
        byte[] ip = new byte[FileStorageOfPackets.HEADER_SIZE];
        this.getFile().read(ip, 0, FileStorageOfPackets.HEADER_SIZE);
        if ( InetAddress.getByAddress(ip).isAnyLocalAddress() )
        {
            ip = new byte[16];
            this.getFile().read(ip, 0, ip.length);
        }
        this.getFile().seek(pointer);
        return InetAddress.getByAddress(ip);
    }

    private synchronized void initOffsets()
    {
        int length = this.getIpAddress().getAddress().length;
        // Reads start after the header: at 4 for a 4-byte address, and at 20 for a 16-byte address
        // that follows the four zero bytes.
        this.m_lastReadOffset = (length == HEADER_SIZE) ? HEADER_SIZE : HEADER_SIZE + length;
    }

    public synchronized void putPacket(NPPacket packet)
    {
        long ptr = -1;
        try
        {
            int packetSize = packet.getSize();

            // A growth left pending from opening is retried first; on success, writing moves to
            // the old allocated end, past the byte position openFile fell back to.
            if ( this.isNeedToGrow() )
            {
                long allocatedSpace = this.getFile().getAllocatedSpace();
                if ( !this.growFile() )
                {
                    cannotGrowTempStorage(11);
                    return;
                } else
                {
                    this.getFile().seek(allocatedSpace);
                    this.setNeedToGrow(false);
                }
            }

            // willFit is true when the write would run past the file length; only then is growth
            // tried, and if it fails the packet is dropped.
            if ( this.willFit(packetSize) && !this.growFile() )
            {
                cannotGrowTempStorage(10);
                return;
            }

            // Records where this packet starts so a failed write can rewind to it.
            ptr = this.getFile().getPointer();
            packet.write(this.getFile());
            // The count includes this packet, so packets 25, 50 and so on trigger a flush.
            if ( (incrementNumPacketsWritten() % PACKETS_BETWEEN_FLUSH) == 0 )
            {
                this.flush();
            }
        } catch (Exception e)
        {
            // Write failures are reported through the throttle and the packet is dropped; nothing
            // is thrown to the caller. A partly written packet is written over by the next one.
            if ( ptr >= 0 )
            {
                try
                {
                    this.getFile().seek(ptr);
                } catch (Exception se)
                {
                }
            }
            m_exceptionThrottle.report(this, 54, Log.ERROR, "Could not add packet to file: #" + packet.getSeqNo() +
                " " + packet.getBandId().toString(), e);
        }
    }

    /**
     * The throttle limits repeats of this warning by message number and time; the packet being
     * written is not stored.
     */
    private void cannotGrowTempStorage(int errNum)
    {
        m_exceptionThrottle.report(this, errNum, Log.WARNING, "Cannot grow temp storage of packets.  No more packets will be temporary stored");
    }

    private boolean willFit(int packetSize)
    {
        return this.getFile().getPointer() + packetSize > this.getFile().getLength();
    }

    private int incrementNumPacketsWritten()
    {
        m_numPackets++;

        if ( (m_numPackets % 500) == 0 && Log.isDebug() )
        {
            Log.debug(this, 10, m_numPackets + " packets written to file so far.");
        }

        return m_numPackets;
    }

    public int getNumPackets()
    {
        return m_numPackets;
    }

    public synchronized long getSize()
    {
        return this.getFile().getLength();
    }

    public synchronized long getUsedSpace()
    {
        // Used space is the write pointer, header included, and 0 once the file reference has been
        // cleared by delete.
        return (this.getFile() == null) ? 0 : this.getFile().getPointer();
    }

    @Override
    public String toString()
    {
        return this.getRealFileName();
    }

    public static boolean isFileExists(String directory, String filename)
    {
        return MultiMappedFile.fileExists(directory, filename, ".nmx");
    }

    public static boolean delete(File directory, String filename)
    {
        MultiMappedFile.delete(directory.getAbsolutePath(), filename, ".nmx");
        // Success means the volume-1 file no longer exists after the delete call.
        return !new File(directory, MultiMappedFile.getFileName(filename, ".nmx", 1)).exists();
    }

    @Override
    public List<File> getDeletableFiles(List<File> files)
    {
        // Removes this file's volumes from the candidate list so they are not offered for
        // deletion; the list passed in is itself changed and returned.
        String[] volumeFileNames = this.getFile().getVolumeFileNames();
        for (String volumeFileName : volumeFileNames)
        {
            files.remove(new File(this.getDirectory(), volumeFileName));
        }
        return files;
    }

    @Override
    public File[] getDirectories(File root)
    {
        // A path prefix test on whole path components decides whether this directory lies under root.
        String rootPath = root.getAbsolutePath();
        String dirPath = this.getDirectory().getAbsolutePath();
        // E.g. root /data matches directories /data and /data/tmp but not /database.
        if ( dirPath.equals(rootPath)
            || dirPath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator) )
        {
            return new File[] { this.getDirectory() };
        } else
        {
            return new File[] {};
        }
    }

    @Override
    public long getUnallocatedReservedSpace()
    {
        try
        {
            // Reserved but unwritten bytes are the length minus the allocated space; if that
            // cannot be read, one grow increment is reported instead.
            return this.getFile().getLength() - this.getFile().getAllocatedSpace();
        } catch (IOException e)
        {
            return FILE_GROW_INCREMENT;
        }
    }

    boolean isNeedToGrow()
    {
        return m_needToGrow;
    }

    private void setNeedToGrow(boolean needToGrow)
    {
        m_needToGrow = needToGrow;
    }

}
