package ca.syberia.util.files;

import ca.syberia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a minimum of free disk space on the partition of a directory (the
 * log directory) by deleting old files there.
 * <p>
 * Free space is what the disk reports less what the registered
 * {@link DiskUser}s have claimed but not yet written.  When it falls below
 * the minimum, the log files (*.log) in the directory, and the files in the
 * directories under it that disk users name, are deleted in the order of
 * the comparator (oldest first with {@link LastModifiedFileComparator})
 * until the minimum is free again.  Files that a {@link FileDeletionProtector}
 * or disk user keeps are never deleted.
 * <p>
 * The check runs each time a log moves on to a new file
 * ({@link #fileRolledOver(File)}).
 */
public class FileDeletionManager
{
    private static final String LOG_EXTENSION = ".log";

    private volatile File m_path;
    private final long m_minimumFreeSpace;
    private final Comparator<File> m_comparator;
    private final List<FileDeletionProtector> m_protectors =
        new CopyOnWriteArrayList<FileDeletionProtector>();
    private final List<DiskUser> m_diskUsers = new CopyOnWriteArrayList<DiskUser>();

    /**
     * @param path              directory whose old files may be deleted
     * @param minimumFreeSpace  bytes to keep free on its partition
     * @param comparator        order of deletion, first deleted first
     */
    public FileDeletionManager(File path, long minimumFreeSpace, Comparator<File> comparator)
    {
        m_path = path;
        m_minimumFreeSpace = minimumFreeSpace;
        m_comparator = comparator;
    }

    public File getPath()
    {
        return m_path;
    }

    public void setPath(File path)
    {
        m_path = path;
    }

    public void addProtector(FileDeletionProtector protector)
    {
        m_protectors.add(protector);
    }

    public void addDiskUser(DiskUser user)
    {
        m_diskUsers.add(user);
    }

    public void removeDiskUser(DiskUser user)
    {
        m_diskUsers.remove(user);
    }

    /**
     * Told by a log that it has moved its entries on to a new file; deletes
     * old files if free space is short.
     * @param rolledFile the file the log finished with
     */
    public void fileRolledOver(File rolledFile)
    {
        if (Log.isDebug())
        {
            Log.debug(this, 1, "Log file rolled over: " + rolledFile);
        }
        freeDiskSpace();
    }

    /**
     * Deletes files until the minimum free space is reached or nothing more
     * may be deleted.
     * @return the number of files deleted
     */
    private synchronized int freeDiskSpace()
    {
        File path = m_path;
        if (path == null || !path.isDirectory())
            return 0;

        long freeSpace = getFreeSpace(path);
        if (freeSpace == Long.MIN_VALUE || freeSpace >= m_minimumFreeSpace)
            return 0;

        List<File> files = getDeletableFiles(path);
        Collections.sort(files, m_comparator);
        int deleted = 0;
        for (File file : files)
        {
            if (freeSpace >= m_minimumFreeSpace)
                break;
            long length = file.length();
            if (file.delete())
            {
                deleted++;
                freeSpace += length;
                Log.info(this, 2, "Deleted " + file + " (" + length +
                    " bytes) to keep " + m_minimumFreeSpace + " bytes of disk space free");
            }
            else
            {
                Log.warning(this, 3, "Could not delete " + file + " to free disk space");
            }
        }
        if (freeSpace < m_minimumFreeSpace)
        {
            Log.warning(this, 4, "Only " + freeSpace + " bytes of disk space free in " + path +
                " after deleting " + deleted + " files; " + m_minimumFreeSpace + " wanted");
        }
        return deleted;
    }

    /**
     * Free bytes on the partition less the space disk users have claimed,
     * or Long.MIN_VALUE if the free space cannot be found.
     */
    private long getFreeSpace(File path)
    {
        long freeSpace = FileHelper.getFreeSpace(path.getAbsolutePath());
        if (freeSpace < 0)
        {
            Log.warning(this, 5, "Could not determine free disk space in " + path);
            return Long.MIN_VALUE;
        }
        for (DiskUser user : m_diskUsers)
        {
            freeSpace -= user.getUnallocatedReservedSpace();
        }
        return freeSpace;
    }

    /**
     * The files in path and in the disk users' directories under it, less
     * those that protectors and disk users keep.
     */
    private List<File> getDeletableFiles(File path)
    {
        List<File> directories = new ArrayList<File>();
        directories.add(path);
        for (DiskUser user : m_diskUsers)
        {
            File[] userDirectories = user.getDirectories(path);
            for (int i = 0; i < userDirectories.length; i++)
            {
                if (!directories.contains(userDirectories[i]))
                    directories.add(userDirectories[i]);
            }
        }

        List<File> files = new ArrayList<File>();
        for (File directory : directories)
        {
            File[] entries = directory.listFiles();
            if (entries == null)
                continue;
            // the directory itself may be shared, so only log files are taken
            // from it; a disk user's own directories are taken whole
            boolean onlyLogFiles = directory.equals(path);
            for (int i = 0; i < entries.length; i++)
            {
                if (entries[i].isFile() && (!onlyLogFiles || entries[i].getName().endsWith(LOG_EXTENSION)))
                    files.add(entries[i]);
            }
        }

        for (FileDeletionProtector protector : m_protectors)
        {
            files = new ArrayList<File>(protector.getDeletableFiles(files));
        }
        for (DiskUser user : m_diskUsers)
        {
            files = new ArrayList<File>(user.getDeletableFiles(files));
        }
        return files;
    }
}
