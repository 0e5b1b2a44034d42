/*
 * Switches where the global Log writes, choosing among an initial log, a normal file, the Store,
 * or Store plus file, with all destinations supplied by a LogDestinationFactory. Each switch first
 * logs an announcement to the current destination, then installs the new one and writes a product
 * banner to it. The two file modes also redirect System.err to a matching stream, while the Store
 * modes leave it unchanged. Any failure is reported on System.err with a timestamp and leaves the
 * previous destination in place.
 */
package ca.syberia.apollo.core.log;

import ca.syberia.apollo.core.ApolloVersion;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.PrintStream;

/**
 * The implementation of LogControl.
 *
 */
public class LogControlWorker implements LogControl
{
    private final LogDestinationFactory m_destFactory;
    

    /**
     * Constructor.
     * @param destFactory a tool to provide log destinations
     */
    public LogControlWorker(LogDestinationFactory destFactory)
    {
        m_destFactory = destFactory;
    }
  
    /**
     * Only log to the initial log
     */
    public void logToInitialOnly()
    {
        try
        {
            // any error output from our task goes to the initial error destination
            setSystemErr(m_destFactory.getInitialStdErrorDestination());
            // This message is logged before installLog, so it lands in the old destination and
            // tells readers where later output went.
            Log.info(this, 75, "Log messages after this to " + m_destFactory.getInitialFile() + " only.");
            Log.installLog(m_destFactory.createInitialLogDestination());
            writeBanner();
        }
        catch (Exception e)
        {
            // Failures go to System.err rather than Log, since the log destination itself is what
            // failed.
            e.printStackTrace();
            printErrorMessage("Could not install initial log destination.");
        }
    }

    /**
     * Only log to the log file.
     */
    public void logToFileOnly()
    {
        try
        {
            
            setSystemErr(m_destFactory.getStdErrorDestination());
            Log.info(this, 75, "Log messages after this to file " + m_destFactory.getFile() + " only.");
            Log.installLog(m_destFactory.createNormalLogDestination());
            writeBanner();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            printErrorMessage("Could not install file log destination.");
        }        
    }  
    
    /**
     * write to just the Store
     */
    public void logToStoreOnly()
    {
        try
        {
            Log.info(this, 76, "Log messages after this to Store only.");
            Log.installLog(m_destFactory.getStoreLogDestination());
            writeBanner();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            printErrorMessage("Could not install store log destination.");
        }   
        
    }
    
    /**
     * write to both the Store and the error log file 
     */
    public void logToStoreAndFile()
    {
        try
        {
            Log.info(this, 76, "Log messages after this to store and file " + m_destFactory.getFile());
            Log.installLog(m_destFactory.getStoreAndFileDestination());
            writeBanner();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            printErrorMessage("Could not install store and file log destination.");
        }
    }
    
    private void writeBanner()
    {
        if (Log.isInfo())
        {
            // Installing a new destination is followed by this banner, so each log starts by
            // naming the product version.
            String msg = ApolloVersion.getProduct() + " " + ApolloVersion.getVersion() + " " + ApolloVersion.getCopyright();
            Log.info(this, 0, msg);
        }
    }

    private static void printErrorMessage(String msg)
    {
        System.err.println(DateFormats.getISO8601WithMillis().format(System.currentTimeMillis()) + " " + msg);
    }

    private void setSystemErr(PrintStream os)
    {
        if (os != null)
        {
            // The previous System.err stream is closed before it is replaced. If os is null,
            // System.err is left unchanged and an error line is printed to it.
            System.err.close();
            System.setErr(os);
        }
        else
        {
            printErrorMessage("Could not set error log!");            
        }
    }

}
