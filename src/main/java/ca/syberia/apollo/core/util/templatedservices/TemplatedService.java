package ca.syberia.apollo.core.util.templatedservices;

import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.Service;
import ca.syberia.util.Stoppable;

public interface TemplatedService extends Service, Stoppable {

	/** the longest sensible length of configuration name */
    static final int MAX_NAME_LENGTH = 30;

    /**
     * The manager calls this on its current services when it starts.
     */
    void start();

    /**
     * Called after the service is taken out of the manager's map, even if logging fails.
     */
    void removed();

    String getConfigName();

	void setEntryRdf(RdfModelReadOnly entryRdf);

	// get the resource helper for this service
	TemplatedServiceResourceHelper getResourceHelper();
}
