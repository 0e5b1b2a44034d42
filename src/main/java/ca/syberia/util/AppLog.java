package ca.syberia.util;

import java.io.IOException;
import java.util.Date;

/**
 * File log whose file name carries the current date.  A new log file is
 * opened when the date changes.
 *
 */
public class AppLog extends FileLog
{
    // default log file extension
    public static final String DEFAULT_EXTENSION = "log";
    
    /**
     * Constructor splits the given name into these three parts; reopenOnNewDate rebuilds the file
     * name from them.
     */
    private String directory;
    private String baseName;
    private String extension;
    private NmxDateFormat dateFormatter = new NmxDateFormat("_yyyyMMdd");
    
    // current date in GMT
    private long logDate = 0;
    

    
    /**
     * Constructor
     * @param logpath       path to logfile
     * @param logfile       filename for logfile
     * @param verbosity     log verbosity
     * @throws IOException
     */
    public AppLog(String logpath, String logfile, int verbosity) throws IOException
    {
        directory = logpath;
        
        // check for extension
        baseName = logfile;
        extension = "";
        // Splits on the last dot only: "app.v2.txt" gives base "app.v2" and extension "txt". A
        // name without a dot after its last path separator keeps the whole name as base.
        int p = logfile.lastIndexOf('.');
        int sep = Math.max(logfile.lastIndexOf('/'), logfile.lastIndexOf('\\'));
        if (p > sep)
        {
            baseName = logfile.substring(0, p);
            extension = logfile.substring(p + 1);
        }
        
        // append default extension if none
        if (extension.length() < 1)
            extension = DEFAULT_EXTENSION;
        
        // build filename
        long now = System.currentTimeMillis();
        // Whole days since the epoch, counted in UTC. For example, 86,400,000 ms is day 1. Only a
        // change in this number triggers a reopen.
        logDate = (now / 1000) / (24 * 60 * 60);
        String filename = buildLogName(now);
        
        init(directory, filename);
        setVerbosity(verbosity);
    }

    public AppLog(String logpath, String logfile) throws IOException
    {
        // Verbosity defaults to 2 here and in the single-argument constructor.
        this(logpath, logfile, 2);
    }
        
    /**
     * Constructor
     * @param logfile       filename for logfile which can have a preceding path
     * @param verbosity     log verbosity
     * @throws IOException
     */
    public AppLog(String logfile, int verbosity) throws IOException
    {
        this(".", logfile, verbosity);
    }
    /**
     * Constructor
     * @param logfile       filename for logfile which can have a preceding path
     * @throws IOException
     */
    public AppLog(String logfile) throws IOException
    {
        this(".", logfile, 2);
    }

    public AppLog(LogConfig config) throws IOException
    {
        this(config.getLogDirectory(), config.getLogFilename(), config.getVerbosity());
    }

    /**
     * Result is base name, then the formatted date, then "." and the extension.
     */
    public String buildLogName(long t)
    {
        // ln is of the form 'prefix.ext'
        // create logfile name = 'prefix_YYYYMMDD.ext'
        return baseName + dateFormatter.format(new Date(t)) + "." + extension;
    }
    
    /**
     * Reopen log file if system date is past log date (computed in GMT).
     */
    public boolean reopenOnNewDate()
    {
        long now = System.currentTimeMillis();
        long t = (now / 1000) / (24 * 60 * 60);
        if (t != logDate)
        {
            // The day is recorded before reopening. If the open fails, it is not tried again until
            // the day number changes once more.
            logDate = t;
            String filename = buildLogName(now);
            try
            {
                reopen(directory, filename, false);
                report(this, 1, 2, "New log file: " + filename);
                return true;
            }
            catch (IOException ioe)
            {
                report(this, 2, 3, "Cannot open log file: " + filename);
                return false;
            }
        }
        return false;
    }
    

}
