package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.schema.Label;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Read access to configuration RDF: resources by type, their parts, values, labels and units.
 * ResourceInfo is the configuration's RDF and implements it.
 */
public interface ConfigurationRdfModelReadOnly {

    int size();

    Collection getSubjects();

    TriplesBundle getWithSubjectPredicate(NmxField subject, NmxField predicate);

    NmxField getValue(NmxField resource);

    NmxField getType(NmxField resource);

    /**
     * The type index of the resource, or -1 if it has none.
     */
    int getIndex(NmxField resource);

    /**
     * The type index of the resource as a number field, or null if it has none.
     */
    NmxField getTypeIndex(NmxField resource);

    Label getLabel(NmxField subject);

    String getLabelString(NmxField subject);

    NmxField getLabelField(NmxField resourceUri);

    NmxField getUnits(NmxField resourceUri);

    /**
     * The single resource of the given type.
     */
    NmxField getResource(NmxField type);

    Collection getResources(NmxField type, int index);

    Set getResourcesOfType(NmxField type);

    List getParts(NmxField resource) throws SchemaException;

    NmxField getPartOfType(NmxField resource, NmxField type);

    /**
     * The parts of the resource, and their parts at any depth, that are of the given type.
     */
    List getDeepPartsOfType(NmxField resource, NmxField type);

    List getPartsOfType(NmxField resource, NmxField type);

    /**
     * The template of a template owner, or null.
     */
    NmxField getTemplate(NmxField resource);

    /**
     * The data (rdf:value) triples.
     */
    Collection getDataAsCollection();

    /**
     * Every triple that is not data.
     */
    Collection getMetadataAsCollection();
}
