/*
 * Answers metadata and triple queries for a subclass by fetching the current MetaBundle through
 * getMetaBundle() on every call and forwarding the arguments unchanged, so when a subclass swaps
 * bundles, later queries follow. Results, exceptions and nulls come straight from the bundle;
 * nothing is cached or combined here. Two static helpers convert a BandId between a data band and
 * its metadata band by adding or removing BandId.META_SUFFIX on the band name, keeping the data
 * source.
 */
package ca.syberia.meta;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Metadata whose queries are answered by the MetaBundle that the subclass holds at the time of
 * the call. Also maps data bands to the bands of their metadata and back: the metadata band of a
 * band is named as the band followed by /meta.
 */
public abstract class AbstractMetadata implements MetadataCache {

    /**
     * @return the metadata band of the band; the band itself if it is a metadata band, or null
     *   if it has no band name.
     */
    public static BandId getMetadataBandId(BandId bandId) {
        // A null ID, or one without a band name, has no metadata band, so null comes back instead
        // of a NullPointerException from toString below.
        if (bandId == null || bandId.getBandName() == null) {
            return null;
        }
        // A band already marked as metadata is returned as the same object, not rebuilt, so no
        // second suffix is added.
        if (bandId.isMeta()) {
            return bandId;
        }
        // For a band named temp this builds temp followed by META_SUFFIX, under the same data
        // source; the given ID is not changed.
        return new BandId(bandId.getDataSource(), bandId.getBandName().toString() + BandId.META_SUFFIX);
    }

    /**
     * @return the data band that the metadata band describes, or null if the band is not a
     *   metadata band.
     */
    public static BandId getBandIdForMetadata(BandId metaBandId) {
        // Only IDs that report isMeta are converted; a data band, a null ID or a nameless one
        // gives null.
        if (metaBandId == null || metaBandId.getBandName() == null || !metaBandId.isMeta()) {
            return null;
        }
        // Removes as many trailing characters as META_SUFFIX has, relying on isMeta to mean the
        // name ends with it: temp plus the suffix becomes temp again.
        String name = metaBandId.getBandName().toString();
        return new BandId(metaBandId.getDataSource(),
            name.substring(0, name.length() - BandId.META_SUFFIX.length()));
    }

    /**
     * Called afresh by every method here, and whatever bundle it returns at that moment answers
     * the query. It must not return null, or each query fails with a NullPointerException.
     */
    public abstract MetaBundle getMetaBundle();

    public NmxRdfModelReadOnly getRdfModel() {
        // The bundle itself serves as the read-only model, so the caller holds the bundle that was
        // current at this call, and it does not follow a later swap.
        return getMetaBundle();
    }

    public MetaBundle getMetadataTriples(NmxField subject) {
        return getMetaBundle().getMetadata(subject);
    }

    // ------------------------------------------------------------------------------------------
    // Metadata
    // ------------------------------------------------------------------------------------------

    public NmxField getInstrumentForResource(NmxField resource) {
        // Like each query below, one call fetches the bundle once, so a caller making several
        // calls can get answers from different bundles if the subclass changes it between them.
        return getMetaBundle().getInstrumentForResource(resource);
    }

    public InstrumentId getInstrumentIdForResource(NmxField resource) {
        return getMetaBundle().getInstrumentIdForResource(resource);
    }

    public Set getChannels() {
        return getMetaBundle().getChannels();
    }

    public NmxField getChannelInGroup(NmxField group, int groupIndex, NmxField channelField, int channelIndex) {
        return getMetaBundle().getChannelInGroup(group, groupIndex, channelField, channelIndex);
    }

    /**
     * The two getChannelsInGroup forms differ in result type: with a channel predicate the bundle
     * returns a List, and without one a Set.
     */
    public List getChannelsInGroup(NmxField group, NmxField channelPred) {
        return getMetaBundle().getChannelsInGroup(group, channelPred);
    }

    public Set getChannelsInGroup(NmxField group) {
        return getMetaBundle().getChannelsInGroup(group);
    }

    public NmxField getChannel(NmxField group, int groupIndex, NmxField groupType, int channelIndex) {
        return getMetaBundle().getChannel(group, groupIndex, groupType, channelIndex);
    }

    public List getChannels(NmxField group, NmxField channelType) {
        return getMetaBundle().getChannels(group, channelType);
    }

    public NmxField getPayloadForChannel(NmxField channel) {
        return getMetaBundle().getPayloadForChannel(channel);
    }

    public NmxField getBandIdForChannel(NmxField channel) {
        return getMetaBundle().getBandIdForChannel(channel);
    }

    public NmxField getBandIdForChannelInGroup(NmxField channel) {
        return getMetaBundle().getBandIdForChannelInGroup(channel);
    }

    public String getLabelString(NmxField resource) {
        return getMetaBundle().getLabelString(resource);
    }

    public NmxField getLabelField(NmxField resource) {
        return getMetaBundle().getLabelField(resource);
    }

    public NmxField getSeverity(NmxField resource) {
        return getMetaBundle().getSeverity(resource);
    }

    public NmxField getUnits(NmxField channelUri) {
        return getMetaBundle().getUnits(channelUri);
    }

    public NmxNumber getMultiplier(NmxField channelUri) {
        return getMetaBundle().getMultiplier(channelUri);
    }

    public NmxNumber getOffset(NmxField channelUri) {
        return getMetaBundle().getOffset(channelUri);
    }

    public List getResources(NmxField resource, int resourceIndex, NmxField linkType, int linkIndex) {
        return getMetaBundle().getResources(resource, resourceIndex, linkType, linkIndex);
    }

    public NmxField getResource(NmxField resource, int resourceIndex, NmxField linkType, int linkIndex)
        throws MultipleValuesException {
        // MultipleValuesException from the bundle passes through unchanged. It is the only checked
        // exception declared here, by both getResource forms and by getObjectWithSubjectPredicate.
        return getMetaBundle().getResource(resource, resourceIndex, linkType, linkIndex);
    }

    public NmxField getResource(NmxField resourceId) throws MultipleValuesException {
        return getMetaBundle().getResource(resourceId);
    }

    public Set getResourcesOfType(NmxField resourceType, int index) {
        return getMetaBundle().getResourcesOfType(resourceType, index);
    }

    public NmxField getType(NmxField resource) {
        return getMetaBundle().getType(resource);
    }

    // ------------------------------------------------------------------------------------------
    // RdfModelReadOnly
    // ------------------------------------------------------------------------------------------

    public Iterator<Triple> iterator() {
        // Iterates the collection from getTriples instead of asking the bundle for an iterator, so
        // iteration sees the same triples that getTriples returns for that bundle.
        return getMetaBundle().getTriples().iterator();
    }

    /**
     * size, isEmpty and iterator each fetch the bundle separately, so checking isEmpty and then
     * iterating is only consistent while the subclass keeps the same bundle.
     */
    public int size() {
        return getMetaBundle().size();
    }

    public boolean isEmpty() {
        return getMetaBundle().isEmpty();
    }

    public Collection<Triple> getTriples() {
        // The bundle's collection is handed back as is; no copy is made here.
        return getMetaBundle().getTriples();
    }

    public Collection<NmxField> getSubjects() {
        return getMetaBundle().getSubjects();
    }

    public TriplesBundle getWithSubject(NmxField subject) {
        return getMetaBundle().getWithSubject(subject);
    }

    public TriplesBundle getWithPredicate(NmxField predicate) {
        return getMetaBundle().getWithPredicate(predicate);
    }

    public TriplesBundle getWithObject(NmxField object) {
        return getMetaBundle().getWithObject(object);
    }

    public TriplesBundle getWithSubjectPredicate(NmxField subject, NmxField predicate) {
        return getMetaBundle().getWithSubjectPredicate(subject, predicate);
    }

    public TriplesBundle getWithPredicateObject(NmxField predicate, NmxField object) {
        return getMetaBundle().getWithPredicateObject(predicate, object);
    }

    public TriplesBundle getWithSubjectPredicateObject(NmxField subject, NmxField predicate, NmxField object) {
        return getMetaBundle().getWithSubjectPredicateObject(subject, predicate, object);
    }

    public Collection<Triple> getCollectionWithPredicate(NmxField predicate) {
        return getMetaBundle().getCollectionWithPredicate(predicate);
    }

    public Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object) {
        return getMetaBundle().getCollectionWithPredicateObject(predicate, object);
    }

    public Collection<Triple> getCollectionWithObject(NmxField object) {
        return getMetaBundle().getCollectionWithObject(object);
    }

    public NmxField getObjectWithSubjectPredicate(NmxField subject, NmxField predicate)
        throws MultipleValuesException {
        return getMetaBundle().getObjectWithSubjectPredicate(subject, predicate);
    }

    public Collection<NmxField> getObjectsWithSubjectPredicate(NmxField subject, NmxField predicate) {
        return getMetaBundle().getObjectsWithSubjectPredicate(subject, predicate);
    }

    public Collection<NmxField> getSubjectsWithPredicateObject(NmxField predicate, NmxField object) {
        return getMetaBundle().getSubjectsWithPredicateObject(predicate, object);
    }

    /**
     * Unlike getObjectWithSubjectPredicate, this declares no MultipleValuesException, so what
     * happens with several objects is left to the bundle.
     */
    public NmxField getSingleObject(NmxField subject, NmxField predicate) {
        return getMetaBundle().getSingleObject(subject, predicate);
    }

    public NmxField getValue(NmxField resource) {
        return getMetaBundle().getValue(resource);
    }

    /**
     * Serialization is done entirely by the bundle with the given writer; its bytes come back
     * unchanged.
     */
    public byte[] write(RdfWriter writer) {
        return getMetaBundle().write(writer);
    }
}
