package ca.syberia.apollo.core.log;

import ca.syberia.apollo.core.ApolloVersion;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.files.DiskUser;
import ca.syberia.util.files.FileDeletionManager;
import ca.syberia.util.files.FileDeletionProtector;
import ca.syberia.util.logging.AppLog;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * I control the logging to the application log.
 */
public class LogControlImpl
    implements LogControl
{
    private final LogDestinationFactory m_destFactory;
    private final FileDeletionManager m_deletionManager;
    private final Collection<AppLog> m_managedLogs = new ArrayList<AppLog>(3);
    private AppLog m_currentLog;

    public LogControlImpl(LogDestinationFactory destFactory, FileDeletionManager manager)
    {
        m_destFactory = destFactory;
        m_deletionManager =  manager;
    }
    
    protected void addProtector(FileDeletionProtector protector)
     {
        m_deletionManager.addProtector(protector);
    }

    public FileDeletionManager getDeletionManager()
    {
        return m_deletionManager;
    }

    /**
     * Puts the logging into the initial state. 
     */
    public void initial()
    {
        try
        {
            Log.info(this, 75, "Log messages after this to " +
                m_destFactory.getInitialFile());

            setSystemErr(m_destFactory.getInitialStdErrorDestination());
            AppLog log = m_destFactory.createInitialLogDestination();
            installLog(log);
            writeBanner();
        }        
        catch (Exception exception)
        {
            exception.printStackTrace();
            printErrorMessage("Could not install initial log destination");
        }
    }
    
    /**
     * A null log is ignored and the previous log stays current.
     */
    protected void installLog(AppLog log)
    {
        if (log != null)
        {
            Log.installLog(log);

            // Set the deletion manager path to the directory of the new log.
            File dir = log.getDirectory();
            // Deletion then works on the directory of the newest log.
            m_deletionManager.setPath(dir);

            // The new log is managed before the old current log is dropped. The old one is
            // closed here.
            addManagedLog(log);
            
            if (m_currentLog != null)
            {
                removeManagedLog(m_currentLog);
                m_currentLog.close();
            }
            m_currentLog = log;
        }
    }
    
    public void addManagedLog(AppLog log)
    {
        m_deletionManager.addDiskUser(log);
        m_managedLogs.add(log);
        log.addRolloverFileObserver(m_deletionManager);
    }

    private void removeManagedLog(AppLog log)
    {
        m_managedLogs.remove(log);
        m_deletionManager.removeDiskUser(log);
    }
    
    /**
     * Puts the logging into the normal state. 
     */
    public void normal()
    {
        try
        {
            Log.info(this, 77, "Log messages after this to " +
                m_destFactory.getFile());

            setSystemErr(m_destFactory.getStdErrorDestination());
            AppLog log = m_destFactory.createNormalLogDestination();
            installLog(log);
            writeBanner();
        }        
        catch (Exception exception)
        {
            exception.printStackTrace();
            printErrorMessage("Could not install normal log destination");
        }
    }
    
    /**
     * Puts the logging into the shutdown state. 
     */
     public void shutdown()
    {
        // Note that apart from a replaced log closed in installLog, this is
        // the only place we close the logs, which means the current log is
        // never closed during normal state, only when the application shuts down.
         
        //Close all managed logs, releasing files.
        //
        //The log files might be available for deletion!
        for (AppLog log : m_managedLogs)
        {
            log.close();
        }
        
        // Also need to remove the reference to the log, so that Log.* do not
        // write to a non-writable file.
        Log.installLog(null);
    }

    public long getSizeOfAllLogFiles()
    {
        long totalSize = 0;
        // Returns 0 with a warning until installLog has set a directory.
        File directory = m_deletionManager.getPath();
        if (directory == null)
        {
            Log.warning(this, 10, "Attempting to get size of log files before log directory set");
            return 0;
        }
        File[] files = directory.listFiles();
        // listFiles gives null if the path is not a directory or cannot be read.
        if (files == null)
        {
            return totalSize;
        }
        for (int i = 0; i < files.length; i++)
        {
            // Only names ending in ".log" are counted, such as Apollo.log and ApolloError.log.
            if (files[i].getName().endsWith(".log"))
            {
                totalSize += files[i].length();
            }
        }
        if (Log.isDebug())
        {
            // The file count includes every file in the directory, not only the ones summed.
            Log.debug(this, 11, files.length + " files in log directory; total size of log files is " +
                totalSize + " bytes");
        }
        return totalSize;
    }
    
    private void writeBanner()
    {
        if (Log.isInfo())
        {
            Log.info(this, 0, ApolloVersion.getBanner());
        }
    }

    private static void printErrorMessage(String message)
    {
        System.err.println(DateFormats.getISO8601WithMillis().format(System.currentTimeMillis()) +
            " " + message);
    }


    /**
     * A null destination leaves System.err as it is.
     */
    private void setSystemErr(PrintStream destination)
    {
        if (destination != null)
        {
            PrintStream currentSystemErr = System.err;
            // The old stream is closed before the swap, so nothing should still be writing through
            // it.
            currentSystemErr.close();

            System.setErr(destination);
            
            if (destination instanceof DiskUser)
            {
                // The new stream is added as a disk user before the old one is removed.
                m_deletionManager.addDiskUser((DiskUser)destination);
            }
            
            if (currentSystemErr instanceof DiskUser)
            {
                m_deletionManager.removeDiskUser((DiskUser)currentSystemErr);
            }
        }
        else
        {
            printErrorMessage("Could not set error log (to null)!");
        }
    }
}
