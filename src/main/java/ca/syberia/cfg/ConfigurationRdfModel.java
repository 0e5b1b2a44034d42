package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.TriplesBundle;

/**
 * Configuration RDF that resources write themselves into.
 */
public interface ConfigurationRdfModel extends ConfigurationRdfModelReadOnly {

    void addTriples(TriplesBundle triples);

    void addTriples(RdfModelReadOnly triples);

    /**
     * Sets the value of the resource.
     *
     * @return the old value, or null
     */
    NmxField setValue(NmxField resource, NmxField value);

    void addTemplate(NmxField templateOwner, NmxField templateUri);

    void setModelForView(NmxField view, NmxField model);

    void addPermission(NmxField resourceUri, NmxField permissionUri);

    void addPermission(NmxField resourceUri, String permissionUri);
}
