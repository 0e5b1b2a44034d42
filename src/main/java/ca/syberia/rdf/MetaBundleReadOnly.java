/*
 * Answers every NmxRdfModelReadOnly query by forwarding it unchanged to one MetaBundle, which the
 * constructor builds from the given model's triples. That bundle is the only state, and every
 * method here is a single call on it with the same arguments. No method in this class adds,
 * removes or replaces triples; results and any exceptions, such as MultipleValuesException and
 * SchemaException, come straight from the bundle. Because this class is not itself a MetaBundle,
 * MetaBundleComparator's toMetaBundle does not unwrap it if handed one, and builds a fresh
 * MetaBundle from getTriples instead.
 */
package ca.syberia.rdf;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A read-only NMX view of a model: the NmxRdfModelReadOnly queries of MetaBundle over a copy of
 * the model's triples, taken when the view is made. The view cannot be changed through it.
 */
public class MetaBundleReadOnly implements NmxRdfModelReadOnly
{
  /**
   * Set once in the constructor and never reassigned, so every query below reads the same bundle
   * for the life of this object.
   */
  private final MetaBundle m_rdf;

  /**
   * @param triples the model to view; later changes to it do not show in the view
   */
  public MetaBundleReadOnly(RdfModelReadOnly triples)
  {
    // The model passed in is read once, through getTriples, and is not kept; all later answers
    // come from the bundle built from that collection.
    m_rdf = new MetaBundle(triples.getTriples());
  }

  /**
   * Iterates the bundle's own triple collection, so it visits the same triples that getTriples
   * returns and size counts.
   */
  public Iterator<Triple> iterator()
  {
    return m_rdf.getTriples().iterator();
  }

  public int size()
  {
    return m_rdf.size();
  }

  public boolean isEmpty()
  {
    return m_rdf.isEmpty();
  }

  public Collection<Triple> getTriples()
  {
    return m_rdf.getTriples();
  }

  public Collection<NmxField> getSubjects()
  {
    return m_rdf.getSubjects();
  }

  public TriplesBundle getWithSubject(NmxField subject)
  {
    return m_rdf.getWithSubject(subject);
  }

  public TriplesBundle getWithPredicate(NmxField predicate)
  {
    return m_rdf.getWithPredicate(predicate);
  }

  public TriplesBundle getWithObject(NmxField object)
  {
    return m_rdf.getWithObject(object);
  }

  public TriplesBundle getWithSubjectPredicate(NmxField subject, NmxField predicate)
  {
    return m_rdf.getWithSubjectPredicate(subject, predicate);
  }

  public TriplesBundle getWithPredicateObject(NmxField predicate, NmxField object)
  {
    return m_rdf.getWithPredicateObject(predicate, object);
  }

  public TriplesBundle getWithSubjectPredicateObject(NmxField subject, NmxField predicate, NmxField object)
  {
    return m_rdf.getWithSubjectPredicateObject(subject, predicate, object);
  }

  public Collection<Triple> getCollectionWithPredicate(NmxField predicate)
  {
    return m_rdf.getCollectionWithPredicate(predicate);
  }

  public Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object)
  {
    return m_rdf.getCollectionWithPredicateObject(predicate, object);
  }

  public Collection<Triple> getCollectionWithObject(NmxField object)
  {
    return m_rdf.getCollectionWithObject(object);
  }

  /**
   * Unlike getSingleObject below, this declares MultipleValuesException; whatever the bundle
   * throws here reaches the caller unchanged.
   */
  public NmxField getObjectWithSubjectPredicate(NmxField subject, NmxField predicate) throws MultipleValuesException
  {
    return m_rdf.getObjectWithSubjectPredicate(subject, predicate);
  }

  /**
   * Returns every matching object as a collection; MetaBundleComparator compares rdf:value results
   * from this same method after copying them into HashSets, so order and duplicates do not matter
   * there.
   */
  public Collection<NmxField> getObjectsWithSubjectPredicate(NmxField subject, NmxField predicate)
  {
    return m_rdf.getObjectsWithSubjectPredicate(subject, predicate);
  }

  public Collection<NmxField> getSubjectsWithPredicateObject(NmxField predicate, NmxField object)
  {
    return m_rdf.getSubjectsWithPredicateObject(predicate, object);
  }

  public NmxField getSingleObject(NmxField subject, NmxField predicate)
  {
    return m_rdf.getSingleObject(subject, predicate);
  }

  public NmxField getValue(NmxField resource)
  {
    return m_rdf.getValue(resource);
  }

  public NmxField getType(NmxField resource)
  {
    return m_rdf.getType(resource);
  }

  public byte[] write(RdfWriter writer)
  {
    return m_rdf.write(writer);
  }

  public NmxField getInstrumentForResource(NmxField resource)
  {
    return m_rdf.getInstrumentForResource(resource);
  }

  public InstrumentId getInstrumentIdForResource(NmxField resource)
  {
    return m_rdf.getInstrumentIdForResource(resource);
  }

  /**
   * Raw Set taken straight from the bundle; this signature states no element type, so callers cast
   * each element themselves.
   */
  public Set getChannels()
  {
    return m_rdf.getChannels();
  }

  public NmxField getChannelInGroup(NmxField group, int groupIndex, NmxField channelField, int channelIndex)
  {
    return m_rdf.getChannelInGroup(group, groupIndex, channelField, channelIndex);
  }

  /**
   * Overloaded with the next method: passing a channel predicate returns a List, while passing
   * only the group returns a Set, each from the bundle's matching method.
   */
  public List getChannelsInGroup(NmxField group, NmxField channelPred)
  {
    return m_rdf.getChannelsInGroup(group, channelPred);
  }

  public Set getChannelsInGroup(NmxField group)
  {
    return m_rdf.getChannelsInGroup(group);
  }

  public NmxField getChannel(NmxField group, int groupIndex, NmxField groupType, int channelIndex)
  {
    return m_rdf.getChannel(group, groupIndex, groupType, channelIndex);
  }

  public List getChannels(NmxField group, NmxField channelType)
  {
    return m_rdf.getChannels(group, channelType);
  }

  public NmxField getPayloadForChannel(NmxField channel)
  {
    return m_rdf.getPayloadForChannel(channel);
  }

  public NmxField getBandIdForChannel(NmxField channel)
  {
    return m_rdf.getBandIdForChannel(channel);
  }

  public NmxField getBandIdForChannelInGroup(NmxField channel)
  {
    return m_rdf.getBandIdForChannelInGroup(channel);
  }

  public String getLabelString(NmxField resource)
  {
    return m_rdf.getLabelString(resource);
  }

  public NmxField getLabelField(NmxField resource)
  {
    return m_rdf.getLabelField(resource);
  }

  public NmxField getSeverity(NmxField resource)
  {
    return m_rdf.getSeverity(resource);
  }

  public NmxField getUnits(NmxField channelUri)
  {
    return m_rdf.getUnits(channelUri);
  }

  public NmxNumber getMultiplier(NmxField channelUri)
  {
    return m_rdf.getMultiplier(channelUri);
  }

  public NmxNumber getOffset(NmxField channelUri)
  {
    return m_rdf.getOffset(channelUri);
  }

  /**
   * Returns every match as a List, while the getResource overload below, with the same four
   * arguments, declares MultipleValuesException for the single-result form.
   */
  public List getResources(NmxField resource, int resourceIndex, NmxField linkType, int linkIndex)
  {
    return m_rdf.getResources(resource, resourceIndex, linkType, linkIndex);
  }

  public NmxField getResource(NmxField resource, int resourceIndex, NmxField linkType, int linkIndex) throws MultipleValuesException
  {
    return m_rdf.getResource(resource, resourceIndex, linkType, linkIndex);
  }

  /**
   * Looks up by identifier alone and, like the four-argument form, passes on the bundle's
   * MultipleValuesException.
   */
  public NmxField getResource(NmxField resourceId) throws MultipleValuesException
  {
    return m_rdf.getResource(resourceId);
  }

  /**
   * Overloaded with the index-free form below: this one returns a raw Set, the other a Set of
   * NmxField.
   */
  public Set getResourcesOfType(NmxField resourceType, int index)
  {
    return m_rdf.getResourcesOfType(resourceType, index);
  }

  public int getIndex(NmxField resource)
  {
    return m_rdf.getIndex(resource);
  }

  public Set<NmxField> getResourcesOfType(NmxField type)
  {
    return m_rdf.getResourcesOfType(type);
  }

  public boolean isType(NmxField resource, NmxField type)
  {
    return m_rdf.isType(resource, type);
  }

  public boolean isSubClassOf(NmxField type, NmxField parentType)
  {
    return m_rdf.isSubClassOf(type, parentType);
  }

  public boolean isClosedGroup(NmxField resource)
  {
    return m_rdf.isClosedGroup(resource);
  }

  public Collection<NmxField> getClosedGroups()
  {
    return m_rdf.getClosedGroups();
  }

  public boolean isOnDemand(NmxField channel)
  {
    return m_rdf.isOnDemand(channel);
  }

  /**
   * The one call here that hands the bundle a model it may write into: the caller's result, which
   * this class does not keep.
   */
  public void copyTree(NmxField baseResource, NmxRdfModel result)
  {
    m_rdf.copyTree(baseResource, result);
  }

  public String getUnitLabel(NmxField resource)
  {
    return m_rdf.getUnitLabel(resource);
  }

  /**
   * Declares SchemaException from the bundle's getParts; MetaBundleComparator's tree walks call
   * MetaBundle.getParts directly and let the same exception propagate.
   */
  public List<NmxField> getParts(NmxField resource) throws SchemaException
  {
    return m_rdf.getParts(resource);
  }

  /**
   * Unlike getParts above, this and getPartOfType declare no SchemaException, and only
   * getPartOfType declares MultipleValuesException.
   */
  public List<NmxField> getPartsOfType(NmxField resource, NmxField type)
  {
    return m_rdf.getPartsOfType(resource, type);
  }

  public NmxField getPartOfType(NmxField resource, NmxField type) throws MultipleValuesException
  {
    return m_rdf.getPartOfType(resource, type);
  }

  public Collection<NmxField> getParents(NmxField resource)
  {
    return m_rdf.getParents(resource);
  }

  public NmxField getParent(NmxField resource)
  {
    return m_rdf.getParent(resource);
  }

  /**
   * parentTypeIndex is passed through untouched; its meaning is set by the bundle, not checked
   * here.
   */
  public NmxField getParentOfType(NmxField part, NmxField parentType, int parentTypeIndex) throws MultipleValuesException
  {
    return m_rdf.getParentOfType(part, parentType, parentTypeIndex);
  }

  public NmxField getValueOfPartOfType(NmxField resource, NmxField type)
  {
    return m_rdf.getValueOfPartOfType(resource, type);
  }

  public List<NmxField> getChannelsInPayload(NmxField payload)
  {
    return m_rdf.getChannelsInPayload(payload);
  }
}
