package ca.syberia.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Log that writes one line per entry to a file:
 * <pre>
 * W 2011-03-04 12:00:00.123 main Store 12: Disk is full
 * </pre>
 * that is the severity label, the time (UTC), the thread, the source, the
 * error number and the message.  Each line is flushed as it is written.
 * After close(), or when the file cannot be written, lines go to standard
 * error instead.
 */
public class FileLog implements ErrorLog
{
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private File m_directory;
    private File m_file;
    private Writer m_writer;
    /**
     * Characters written to the current file, including what it held when
     * it was opened.
     */
    private long m_fileSize;
    private volatile int m_verbosity = Log.INFO;
    /**
     * Thread name for the next entry, set by setThreadName.
     */
    private String m_threadName;

    /**
     * For subclasses, which must call init() before logging to a file.
     */
    protected FileLog()
    {
    }

    /**
     * Opens (appending) the log file filename in the given directory.
     * @throws IOException if the file cannot be opened
     */
    public FileLog(String directory, String filename) throws IOException
    {
        init(directory, filename);
    }

    /**
     * Opens the log file, appending to it if it exists.
     */
    protected void init(String directory, String filename) throws IOException
    {
        reopen(directory, filename, true);
    }

    /**
     * Switches to another log file.  The new file is opened before the
     * current one is closed, so on failure logging carries on in the
     * current file.
     * @param append true to add to an existing file, false to start it anew
     */
    protected synchronized void reopen(String directory, String filename, boolean append)
        throws IOException
    {
        File dir = new File(directory);
        File file = new File(dir, filename);
        Writer writer = openWriter(file, append);
        closeWriter();
        m_directory = dir;
        m_file = file;
        m_writer = writer;
        m_fileSize = append ? file.length() : 0;
    }

    private static Writer openWriter(File file, boolean append) throws IOException
    {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append)));
    }

    private void closeWriter()
    {
        if (m_writer != null)
        {
            try
            {
                m_writer.close();
            }
            catch (IOException e)
            {
                System.err.println("Cannot close log file " + m_file + ": " + e);
            }
            m_writer = null;
        }
    }

    /**
     * Moves the current log file aside and starts a new, empty one under the
     * same name.  The old file is renamed with the time appended to its
     * name, e.g. "Apollo.log" becomes "Apollo_20110304_120000.log".
     * @throws IOException if there is no open file or it cannot be renamed
     */
    public void move() throws IOException
    {
        moveCurrentFile();
    }

    /**
     * Does the work of move() and returns the file the log was moved to.
     */
    protected synchronized File moveCurrentFile() throws IOException
    {
        if (m_writer == null)
            throw new IOException("Log file is not open");
        File current = m_file;
        File moved = getMovedFile(current, System.currentTimeMillis());
        closeWriter();
        if (!current.renameTo(moved))
        {
            // keep logging in the current file
            m_writer = openWriter(current, true);
            m_fileSize = current.length();
            throw new IOException("Cannot rename " + current + " to " + moved.getName());
        }
        m_writer = openWriter(current, false);
        m_fileSize = 0;
        return moved;
    }

    /**
     * A name for the file moved aside that is not in use yet: the stem, the
     * time and the extension, with "_1", "_2", ... added if needed.
     */
    private static File getMovedFile(File current, long time)
    {
        String stem = getStem(current.getName());
        String extension = current.getName().substring(stem.length());
        String name = stem + "_" + DateFormats.getFileName().format(time);
        File moved = new File(current.getParentFile(), name + extension);
        for (int i = 1; moved.exists(); i++)
        {
            moved = new File(current.getParentFile(), name + "_" + i + extension);
        }
        return moved;
    }

    /**
     * File name without its extension: "Apollo.log" gives "Apollo".
     */
    private static String getStem(String filename)
    {
        int p = filename.lastIndexOf('.');
        return (p > 0) ? filename.substring(0, p) : filename;
    }

    /**
     * The file now written, or null if none was opened.
     */
    public synchronized File getCurrentFile()
    {
        return m_file;
    }

    /**
     * The directory of the log file, or null if none was opened.
     */
    public synchronized File getDirectory()
    {
        return m_directory;
    }

    /**
     * Size of the current file as far as this log wrote it.
     */
    protected synchronized long getCurrentFileSize()
    {
        return m_fileSize;
    }

    /**
     * Bytes used by this log's files in its directory: the current file and
     * the files it was moved to (same stem followed by '_' or '.').
     */
    public long getUsedDiskSpace()
    {
        File dir = getDirectory();
        File current = getCurrentFile();
        if (dir == null || current == null)
            return 0;
        String stem = getStem(current.getName());
        File[] files = dir.listFiles();
        if (files == null)
            return 0;
        long total = 0;
        for (int i = 0; i < files.length; i++)
        {
            String name = files[i].getName();
            if (files[i].isFile() && name.startsWith(stem) &&
                (name.length() == stem.length() || name.charAt(stem.length()) == '_' ||
                    name.charAt(stem.length()) == '.'))
            {
                total += files[i].length();
            }
        }
        return total;
    }

    public void setVerbosity(int verbosity)
    {
        if (verbosity < Log.DEBUG || verbosity > Log.FATAL)
            throw new IndexOutOfBoundsException("Invalid log verbosity setting: " + verbosity);
        m_verbosity = verbosity;
    }

    public int getVerbosity()
    {
        return m_verbosity;
    }

    /**
     * Sets the thread name written with the next entry, for entries
     * reported on behalf of another thread.
     */
    public synchronized void setThreadName(String threadName)
    {
        m_threadName = threadName;
    }

    /**
     * The thread name written with an entry: the one set by setThreadName,
     * else the name of the reporting thread.
     */
    protected String getSource()
    {
        return (m_threadName != null) ? m_threadName : Thread.currentThread().getName();
    }

    public String report(Object obj, int errNum, int severity, String message)
    {
        return report(severity, errNum, System.currentTimeMillis(), Log.getSourceName(obj), message);
    }

    public String report(String name, int errNum, int severity, String message)
    {
        return report(severity, errNum, System.currentTimeMillis(), name, message);
    }

    /**
     * The entry is written with error number -1.
     */
    public String report(int severity, long time, String source, String message)
    {
        return report(severity, -1, time, source, message);
    }

    public String report(int severity, int errNum, long time, String source, String message)
    {
        if (severity < m_verbosity && severity != Log.UNKNOWN)
            return null;
        String line;
        synchronized (this)
        {
            line = Log.formatLine(severity, errNum, time, getSource(), source, message);
            m_threadName = null;
        }
        write(line);
        return line;
    }

    /**
     * Writes one line to the file and flushes it.
     */
    protected void write(String line)
    {
        write(line, true);
    }

    /**
     * Writes one line to the file.
     * @param flush false to leave the line buffered, as when more lines follow
     */
    protected synchronized void write(String line, boolean flush)
    {
        if (m_writer == null)
        {
            System.err.println(line);
            return;
        }
        try
        {
            m_writer.write(line);
            m_writer.write(LINE_SEPARATOR);
            if (flush)
                m_writer.flush();
            m_fileSize += line.length() + LINE_SEPARATOR.length();
        }
        catch (IOException e)
        {
            System.err.println("Cannot write to log file " + m_file + ": " + e);
            System.err.println(line);
        }
    }

    /**
     * Closes the file.  Later entries go to standard error.
     */
    public synchronized void close()
    {
        closeWriter();
    }
}
