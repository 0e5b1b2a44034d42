package ca.syberia.cfg;

/**
 * A configuration service: it presents the configuration it manages as RDF.
 */
public interface ConfigService {

    /**
     * The current configuration (metadata, data and view) as RDF, with change tracking on.
     */
    ResourceInfo getRdf();
}
