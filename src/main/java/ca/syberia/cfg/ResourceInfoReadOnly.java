/*
 * Builds a ResourceInfo from a TriplesBundle once, at construction, and answers every query by
 * passing its arguments straight to that object and returning its result unchanged. Callers get
 * lookups of values, types, labels, units, parts and templates, plus the data and metadata
 * collections, and no method here changes the triples.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.schema.Label;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Read-only configuration view of some triples: it answers the ConfigurationRdfModelReadOnly
 * questions and offers no way to change them.
 */
public class ResourceInfoReadOnly implements ConfigurationRdfModelReadOnly {

    /**
     * The only state: it is set once in the constructor and is final, so every call goes to the
     * same ResourceInfo.
     */
    private final ResourceInfo m_rdf;

    /**
     * Whatever ResourceInfo's constructor does with the bundle, including null or empty input,
     * happens here too, because no check is added.
     */
    public ResourceInfoReadOnly(TriplesBundle triples) {
        m_rdf = new ResourceInfo(triples);
    }

    public int size() {
        return m_rdf.size();
    }

    public Collection getSubjects() {
        return m_rdf.getSubjects();
    }

    public NmxField getValue(NmxField resource) {
        return m_rdf.getValue(resource);
    }

    public NmxField getType(NmxField resource) {
        return m_rdf.getType(resource);
    }

    public int getIndex(NmxField resource) {
        return m_rdf.getIndex(resource);
    }

    public TriplesBundle getWithSubjectPredicate(NmxField subject, NmxField predicate) {
        return m_rdf.getWithSubjectPredicate(subject, predicate);
    }

    public NmxField getTypeIndex(NmxField resource) {
        return m_rdf.getTypeIndex(resource);
    }

    public Label getLabel(NmxField subject) {
        return m_rdf.getLabel(subject);
    }

    public String getLabelString(NmxField subject) {
        return m_rdf.getLabelString(subject);
    }

    public NmxField getLabelField(NmxField resourceUri) {
        return m_rdf.getLabelField(resourceUri);
    }

    public NmxField getUnits(NmxField resourceUri) {
        return m_rdf.getUnits(resourceUri);
    }

    public NmxField getResource(NmxField type) {
        return m_rdf.getResource(type);
    }

    public Collection getResources(NmxField type, int index) {
        return m_rdf.getResources(type, index);
    }

    public Set getResourcesOfType(NmxField type) {
        return m_rdf.getResourcesOfType(type);
    }

    /**
     * This is the only method here that declares a checked exception, and a SchemaException from
     * ResourceInfo.getParts reaches the caller unchanged.
     */
    public List getParts(NmxField resource) throws SchemaException {
        return m_rdf.getParts(resource);
    }

    public NmxField getPartOfType(NmxField resource, NmxField type) {
        return m_rdf.getPartOfType(resource, type);
    }

    public List getDeepPartsOfType(NmxField resource, NmxField type) {
        return m_rdf.getDeepPartsOfType(resource, type);
    }

    public List getPartsOfType(NmxField resource, NmxField type) {
        return m_rdf.getPartsOfType(resource, type);
    }

    public NmxField getTemplate(NmxField resource) {
        return m_rdf.getTemplate(resource);
    }

    /**
     * This method and getMetadataAsCollection return whatever ResourceInfo returns without
     * wrapping it, so the read-only guarantee covers only the methods this class exposes.
     */
    public Collection getDataAsCollection() {
        return m_rdf.getDataAsCollection();
    }

    public Collection getMetadataAsCollection() {
        return m_rdf.getMetadataAsCollection();
    }
}
