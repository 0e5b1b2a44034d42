package ca.syberia.util.logging;

import java.io.IOException;

/**
 * The application's log file, rolled over at a maximum size.  A file name
 * without an extension gets ".log".
 */
public class AppLog extends FileLog
{
    public static final String DEFAULT_EXTENSION = "log";

    /**
     * @param logpath      directory of the log file
     * @param logfile      name of the log file
     * @param verbosity    log verbosity, one of the levels of Log
     * @param maxFileSize  bytes at which the file is rolled over, 0 for no limit
     * @throws IOException if the file cannot be opened
     */
    public AppLog(String logpath, String logfile, int verbosity, long maxFileSize)
        throws IOException
    {
        super(maxFileSize);
        String filename = logfile;
        if (logfile.lastIndexOf('.') < 0)
            filename = logfile + "." + DEFAULT_EXTENSION;
        init(logpath, filename);
        setVerbosity(verbosity);
    }
}
