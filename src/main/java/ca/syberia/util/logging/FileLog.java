package ca.syberia.util.logging;

import ca.syberia.util.files.DiskUser;
import ca.syberia.util.files.FileDeletionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * File log that moves on to a new file when the current one reaches a
 * maximum size: the full file is renamed with the time added to its name
 * ("Apollo.log" becomes "Apollo_20110304_120000.log") and logging goes on
 * in a new, empty file of the original name.  Observers are told about
 * each file finished this way, so that old files can be deleted when disk
 * space runs short.  Lines can also be mirrored to standard output.
 */
public class FileLog extends ca.syberia.util.FileLog
    implements DiskUser
{
    /**
     * Bytes at which the file is rolled over; 0 or less for no limit.
     */
    private final long m_maxFileSize;
    private volatile boolean m_mirrorToScreen;
    private final List<FileDeletionManager> m_rolloverFileObservers =
        new CopyOnWriteArrayList<FileDeletionManager>();
    /**
     * True on a thread that is telling the observers about a rollover.
     */
    private final ThreadLocal<Boolean> m_notifying = new ThreadLocal<Boolean>()
    {
        @Override
        protected Boolean initialValue()
        {
            return Boolean.FALSE;
        }
    };

    /**
     * For subclasses, which must call init() to open the file.
     * @param maxFileSize bytes at which the file is rolled over, 0 for no limit
     */
    protected FileLog(long maxFileSize)
    {
        m_maxFileSize = maxFileSize;
    }

    /**
     * True to print every line to standard output as well as to the file.
     */
    public void setMirrorToScreen(boolean mirrorToScreen)
    {
        m_mirrorToScreen = mirrorToScreen;
    }

    /**
     * Tells the manager about each file this log rolls over from.
     */
    public void addRolloverFileObserver(FileDeletionManager observer)
    {
        m_rolloverFileObservers.add(observer);
    }

    protected void write(String line, boolean flush)
    {
        super.write(line, flush);
        if (m_mirrorToScreen)
            System.out.println(line);

        File rolledFile = null;
        synchronized (this)
        {
            if (m_maxFileSize > 0 && getCurrentFileSize() >= m_maxFileSize)
            {
                try
                {
                    rolledFile = moveCurrentFile();
                }
                catch (IOException e)
                {
                    System.err.println("Cannot roll over log file " + getCurrentFile() + ": " + e);
                }
            }
        }
        // Observers are told outside the lock, since they may log.  What they
        // log may fill the file again; the observers are not told about a
        // rollover that happens while they are being told of one.
        if (rolledFile != null && !m_notifying.get().booleanValue())
        {
            m_notifying.set(Boolean.TRUE);
            try
            {
                for (FileDeletionManager observer : m_rolloverFileObservers)
                {
                    observer.fileRolledOver(rolledFile);
                }
            }
            finally
            {
                m_notifying.set(Boolean.FALSE);
            }
        }
    }

    /**
     * All the given files but the one now written.
     */
    public List<File> getDeletableFiles(List<File> files)
    {
        List<File> deletable = new ArrayList<File>(files);
        File current = getCurrentFile();
        if (current != null)
        {
            deletable.remove(current);
            deletable.remove(current.getAbsoluteFile());
        }
        return deletable;
    }

    /**
     * The log directory if it is root or lies under it.
     */
    public File[] getDirectories(File root)
    {
        File directory = getDirectory();
        if (directory != null &&
            directory.getAbsolutePath().startsWith(root.getAbsolutePath()))
        {
            return new File[] { directory };
        }
        return new File[0];
    }

    /**
     * The bytes the current file may still grow by before it is rolled over.
     */
    public long getUnallocatedReservedSpace()
    {
        if (m_maxFileSize <= 0)
            return 0;
        return Math.max(0, m_maxFileSize - getCurrentFileSize());
    }
}
