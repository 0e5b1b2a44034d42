package ca.syberia.util;

import java.io.IOException;
import java.util.LinkedList;

/**
 * {@link AppLog} that hands its lines to a background thread for writing,
 * so a reporting thread never waits for the disk.  Lines are formatted
 * (time, thread name) when they are reported and written in that order.
 * close() writes what is still queued before closing the file.
 */
public class ThreadedAppLog extends AppLog
{
    /**
     * Longest wait in close() for queued lines to be written.
     */
    private static final long CLOSE_WAIT_MILLIS = 10000;

    private LinkedList m_lines;
    private Thread m_writerThread;
    private boolean m_closing;

    public ThreadedAppLog(String logpath, String logfile, int verbosity) throws IOException
    {
        super(logpath, logfile, verbosity);
        startWriter();
    }

    public ThreadedAppLog(String logpath, String logfile) throws IOException
    {
        super(logpath, logfile);
        startWriter();
    }

    public ThreadedAppLog(String logfile, int verbosity) throws IOException
    {
        super(logfile, verbosity);
        startWriter();
    }

    public ThreadedAppLog(String logfile) throws IOException
    {
        super(logfile);
        startWriter();
    }

    public ThreadedAppLog(LogConfig config) throws IOException
    {
        super(config);
        startWriter();
    }

    private void startWriter()
    {
        m_lines = new LinkedList();
        m_writerThread = new Thread("ThreadedAppLog " + getCurrentFile().getName())
        {
            public void run()
            {
                writeLines();
            }
        };
        // the log must not keep the application alive
        m_writerThread.setDaemon(true);
        m_writerThread.start();
    }

    /**
     * Queues the line for the writer thread.  Before the thread is started
     * and after close() the line is written directly.
     */
    protected void write(String line)
    {
        LinkedList lines = m_lines;
        if (lines != null)
        {
            synchronized (lines)
            {
                if (!m_closing)
                {
                    lines.addLast(line);
                    lines.notifyAll();
                    return;
                }
            }
        }
        super.write(line);
    }

    /**
     * Body of the writer thread: writes queued lines until close() is called
     * and the queue is empty.
     */
    private void writeLines()
    {
        while (true)
        {
            String line;
            synchronized (m_lines)
            {
                while (m_lines.isEmpty() && !m_closing)
                {
                    try
                    {
                        m_lines.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // keep writing until closed
                    }
                }
                if (m_lines.isEmpty())
                {
                    m_lines.notifyAll();
                    return;
                }
                line = (String)m_lines.removeFirst();
            }
            super.write(line);
        }
    }

    /**
     * Writes the queued lines (waiting at most 10 seconds) and closes the file.
     */
    public void close()
    {
        if (m_lines != null)
        {
            synchronized (m_lines)
            {
                m_closing = true;
                m_lines.notifyAll();
            }
            try
            {
                m_writerThread.join(CLOSE_WAIT_MILLIS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        super.close();
    }
}
