package ca.syberia.apollo.core.log;

import ca.syberia.util.logging.AppLog;

import java.io.File;
import java.io.PrintStream;

/**
 * I create destinations for various logs. 
 */
public interface LogDestinationFactory
{
    /** The filename to use for the log. */
    public static final String FILE_LOG_NAME = "Apollo.log";
    /** The filename to use for the error log. */
    public static final String ERRLOG_FILENAME = "ApolloError.log";

    /**
     * Returns the initial log file.
     */
    public File getInitialFile();

    /**
     * Returns the log file. 
     * May return null if the log hasn't yet been created
     */
    public File getFile();

 	/**
     * Returns the stream for standard error output
     * before the log service has been initialized.
     */
    public PrintStream getInitialStdErrorDestination();

	/**
     * Returns the stream for standard error output.
     * This only occurs after the log service has been initialized
     */
    public PrintStream getStdErrorDestination();
    
    /**
     * Creates the initial log. 
     */
    public AppLog createInitialLogDestination();

    /**
     * Creates the normal log. 
     * May return null if the log service isn't up.
     */
    public AppLog createNormalLogDestination();
}
