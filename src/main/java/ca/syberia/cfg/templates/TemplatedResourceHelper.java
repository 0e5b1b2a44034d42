package ca.syberia.cfg.templates;

import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.rdf.RdfModelReadOnly;

/**
 * Reads the configuration values of one templated entry for the service built from it.
 */
public interface TemplatedResourceHelper {

    /**
     * The observer is told when a value of the entry is accepted.
     */
    void registerObserver(ResourceValueObserver observer);

    void unregisterObserver(ResourceValueObserver observer);

    /**
     * Gives the RDF of the entry to read the values from, instead of the configuration service.
     */
    void setEntryRdf(RdfModelReadOnly entryRdf);
}
