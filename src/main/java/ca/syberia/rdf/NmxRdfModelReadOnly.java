package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Read access to triples that follow the NMX schema: resources with types, indexes, labels and
 * parts.
 */
public interface NmxRdfModelReadOnly extends Metadata
{
  /**
   * @return the type index of the resource, or -1 if it has none.
   */
  public int getIndex(NmxField resource);

  /**
   * @return the resources having the given type, whatever their index.
   */
  public Set<NmxField> getResourcesOfType(NmxField type);

  /**
   * @return true if the resource is of the given type.
   */
  public boolean isType(NmxField resource, NmxField type);

  /**
   * @return true if the type is a subclass of parentType, directly or through other types.
   */
  public boolean isSubClassOf(NmxField type, NmxField parentType);

  /**
   * @return true if the resource is a closed group or of a type that is one.
   */
  public boolean isClosedGroup(NmxField resource);

  /**
   * @return the resources whose type is a closed group.
   */
  public Collection<NmxField> getClosedGroups();

  /**
   * @return true if the channel is marked as read on demand only.
   */
  public boolean isOnDemand(NmxField channel);

  /**
   * Copies the triples of the resource, and recursively those of its parts, into result.
   */
  public void copyTree(NmxField baseResource, NmxRdfModel result);

  /**
   * @return the label of the units of the resource.
   */
  public String getUnitLabel(NmxField resource);

  /**
   * @return the parts of the resource, in order if they are ordered.
   * @throws SchemaException if the resource holds several sequences of parts
   */
  public List<NmxField> getParts(NmxField resource) throws SchemaException;

  /**
   * @return the parts of the resource having the given type.
   */
  public List<NmxField> getPartsOfType(NmxField resource, NmxField type);

  /**
   * @return the single part of the resource having the given type, or null if there is none.
   * @throws MultipleValuesException if several parts have the type
   */
  public NmxField getPartOfType(NmxField resource, NmxField type) throws MultipleValuesException;

  /**
   * @return the resources that hold the given one as a part.
   */
  public Collection<NmxField> getParents(NmxField resource);

  /**
   * @return the single resource that holds the given one as a part, or null if there is none
   *   or several.
   */
  public NmxField getParent(NmxField resource);

  /**
   * @return the parent of the part having the given type and index, or null if none has.
   * @throws MultipleValuesException if several parents have the type and index
   */
  public NmxField getParentOfType(NmxField part, NmxField parentType, int parentTypeIndex)
    throws MultipleValuesException;

  /**
   * @return the rdf:value of the part of the resource having the given type, or null if there is
   *   no single such part.
   */
  public NmxField getValueOfPartOfType(NmxField resource, NmxField type);

  /**
   * @return the channels that the payload carries.
   */
  public List<NmxField> getChannelsInPayload(NmxField payload);
}
