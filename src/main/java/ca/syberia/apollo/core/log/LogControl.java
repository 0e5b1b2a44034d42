package ca.syberia.apollo.core.log;

import ca.syberia.util.logging.AppLog;

/**
 * I control the logging to the application log.
 */
public interface LogControl
{
    /**
     * Puts the logging into the initial state. 
     */
    public void initial();

    /**
     * Puts the logging into the normal state. 
     */    
    public void normal();
    
    /**
     * Puts the logging into the shutdown state. 
     */    
    public void shutdown();

    /**
     * Adds the specified log to the logs that will be
     * closed on shutdown.
     */
    public void addManagedLog(AppLog log);
    
    /**
     * Returns the size (in bytes) of all the logs in the log directory.
     * @return total size of all log files
     */
    public long getSizeOfAllLogFiles();
}
