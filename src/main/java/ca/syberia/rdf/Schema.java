package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * The RDF schema of the application: labels of resources and the class hierarchy of types.
 */
public interface Schema
{
  /**
   * Gets the label of a resource as text.
   * @param resource the resource to look up
   * @return the label, or null if the schema has none
   */
  public String getLabel(NmxField resource);

  /**
   * Gets the label of a resource as a field.
   * @param resource the resource to look up
   * @return the label field, or null if the schema has none
   */
  public NmxField getLabelField(NmxField resource);

  /**
   * Whether type is parentType's subclass, directly or through other types.
   */
  public boolean isSubClassOf(NmxField type, NmxField parentType);

  /**
   * Gets every subclass of type, directly or through other types.
   * @param type the type to look up
   * @return the subclasses, not including type itself
   */
  public Collection<NmxField> getSubClassesOf(NmxField type);

  /**
   * Gets the triples of the schema.
   */
  public MetaBundle getRdf();
}
