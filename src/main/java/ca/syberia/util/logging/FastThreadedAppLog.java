package ca.syberia.util.logging;

import java.io.IOException;

/**
 * {@link ThreadedAppLog} for logs that receive many lines, such as the logs
 * of instruments: the writer thread flushes the file once for all the lines
 * queued at a time instead of after each line.
 */
public class FastThreadedAppLog extends ThreadedAppLog
{
    public FastThreadedAppLog(String logpath, String logfile, int verbosity, long maxFileSize)
        throws IOException
    {
        super(logpath, logfile, verbosity, maxFileSize);
    }

    @Override
    protected boolean isFlushingEachLine()
    {
        return false;
    }
}
