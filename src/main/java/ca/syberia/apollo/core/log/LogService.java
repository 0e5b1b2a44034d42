package ca.syberia.apollo.core.log;

import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.util.Service;

/**
 * I represent a service that logs messages to a file.
 */
public interface LogService
	extends ResourceValueObserver, Service
{
	/**
	 * Directory where the normal log and its file are created.
	 */
	public String getLogDirectory();
	
    /**
     * Returns the logging verbosity.
     */
    public int getLogVerbosity();

	/**
     * Initializes the service. After it is initialized, this
     * service will help with logging.
     */
    public void init();
}
