package ca.syberia.cfg;

/**
 * Gives the RDF that a template is modelled on, at the time it is needed.
 */
public interface RdfGetter {

    ResourceInfo getRdf();
}
