package ca.syberia.apollo.core.log;

import ca.syberia.util.DateFormats;
import ca.syberia.util.PropertyHelper;
import ca.syberia.util.logging.AppLog;
import ca.syberia.util.logging.RolloverFilePrintStream;
import ca.syberia.util.logging.ThreadedAppLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * I create destinations for various logs. 
 */
public class LogDestinationFactoryImpl
    implements LogDestinationFactory
{
    /**
     * Read once from the "log.to.screen" property when the class loads. setLogToScreen changes
     * only logs created after the call.
     */
    public static final boolean DEFAULT_MIRROR_TO_SCREEN = PropertyHelper.isEnabled("log.to.screen");

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes per log file before rollover.
     */
    private static final long DEFAULT_MAX_FILE_SIZE = 10*1024*1024;
    
    private final File m_initialLogDirectory;
    private final File m_errorLogDirectory;
    private final long m_maxFileSize;
    private boolean m_logToScreen = DEFAULT_MIRROR_TO_SCREEN;

    public LogDestinationFactoryImpl(File initLogDirectory, File errorLogDirectory)
    {
        this(initLogDirectory, errorLogDirectory, DEFAULT_MAX_FILE_SIZE);
    }
    
    /**
     * A null error log path falls back to the initial log directory. A null initial directory is
     * rejected.
     */
    public LogDestinationFactoryImpl(File initLogDirectory, File errorLogPath, long maxFileSize)
    {
        if (initLogDirectory == null)
            throw new IllegalArgumentException("Initial log directory must not be null");
        
        m_initialLogDirectory = initLogDirectory;
        m_errorLogDirectory = (errorLogPath == null) ? initLogDirectory : errorLogPath;
        m_maxFileSize = maxFileSize;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public LogDestinationFactoryImpl setLogToScreen(boolean logToScreen)
    {
        m_logToScreen = logToScreen;
        return this;
    }
    
    /**
     * Returns the initial log file.
     */
    public File getInitialFile()
    {
        return new File(m_initialLogDirectory, FILE_LOG_NAME);
    }

     /**
     * Creates the initial log. 
     * Returns null if the log could not be created.
     */
    public AppLog createInitialLogDestination()
    {
        ThreadedAppLog log = null;
        
        try
        {
            // Only existence is checked here. On a missing directory or a failure the error is
            // printed and null is returned.
            if (m_initialLogDirectory.exists())
            {
                log = createAppLog(m_initialLogDirectory.getAbsolutePath(),
                    FILE_LOG_NAME, getLogVerbosity(), m_maxFileSize);
            }
            else
            {
                printErrorMessage("Init log directory " +
                    m_initialLogDirectory.getAbsolutePath() +
                        " does not exist, no log created!");
            }
        }        
        catch (Exception exception)
        {
            exception.printStackTrace();
            printErrorMessage("Log creation failed. ");
        }
        
        return log;
    }
    
    /**
     * Creates the {@link ThreadedAppLog} object
     * 
     * @param logpath parent path
     * @param logfile name of log file
     * @param verbosity the verbosity
     * @param maxFileSize max file size
     * @return an AppLog instance
     * @throws IOException if log file cannot be created
     */
    protected ThreadedAppLog createAppLog(final String logpath,
    	final String logfile, final int verbosity, final long maxFileSize)
    	throws IOException
    {
    	final ThreadedAppLog log = new ThreadedAppLog(logpath, logfile, verbosity, maxFileSize);
    	
    	log.setMirrorToScreen(m_logToScreen);
    	
    	return log;
    }
    
    
    
    /**
     * Returns the log file. 
     * May return null if the log hasn't yet been created
     */
    public File getFile()
    {
        // The NullPointerException comes from LogServiceFinder having no service set, which gives
        // null.
        try
        {
            return new File(LogServiceFinder.get().getLogDirectory(), FILE_LOG_NAME);
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }
    
    /**
     * Returns the stream for standard error output
     * before the log service has been initialized.
     */
    public PrintStream getInitialStdErrorDestination()
    {
        return createStdErrorDestination(m_initialLogDirectory,
            "Initial standard error");
    }

    /**
     * Creates the normal log. 
     * May return null if the log service isn't up.
     */
    public AppLog createNormalLogDestination()
    {
        ThreadedAppLog log = null;
        String logDirectory = null;
        
        try
        {
            // Any exception, such as having no LogService or a null directory, is printed and
            // leads to a null result.
            logDirectory = LogServiceFinder.get().getLogDirectory();
            File logDir = new File(logDirectory);
            // The path must exist and be a directory. Otherwise no log is created and null is
            // returned.
            if (logDir.exists() && logDir.isDirectory())
            {
                log = createAppLog(logDirectory, FILE_LOG_NAME,
                    getLogVerbosity(), m_maxFileSize);
            }
            else
            {
                printErrorMessage("Expected log directory " + logDir.getAbsolutePath() +
                    " does not exist, no logs created!");
            }
        }    
        catch (Exception exception)
        {
            exception.printStackTrace();
            printErrorMessage("File Log creation failed for " + logDirectory);
        }        

        return log;
    }
    
    private PrintStream createStdErrorDestination(File dir, String description)
    {
        RolloverFilePrintStream stream = null;
        
        try
        {
            // Returns null when the directory is missing or the stream cannot be created.
            if (dir.exists())
            {
                stream = RolloverFilePrintStream.create(dir, ERRLOG_FILENAME, m_maxFileSize);
            }
            else
            {
                printErrorMessage(description + " directory " +
                    dir.getAbsolutePath() +
                        " does not exist, no error log created!");
            }
        }        
        catch (Exception exception)
        {
            exception.printStackTrace();
            printErrorMessage(description + " log creation failed");
        }

        return stream;
    }
    
	/**
     * Returns the stream for standard error output.
     * This only occurs after the log service has been initialized
     */
    public PrintStream getStdErrorDestination()
    {
        return createStdErrorDestination(m_errorLogDirectory, "Standard error");
    }

    private static void printErrorMessage(String message)
    {
        // The "E " prefix marks these lines in standard error.
        System.err.println("E " +
            DateFormats.getISO8601WithMillis().format(System.currentTimeMillis()) +
            " " + message);
    }
    
    /**
     * Throws NullPointerException if no LogService has been set. Both callers catch it.
     */
    private int getLogVerbosity()
    {
        return LogServiceFinder.get().getLogVerbosity();
    }

}
