package ca.syberia.rdf;

import ca.syberia.field.NmxField;

/**
 * Triples that follow the NMX schema and can be changed.
 */
public interface NmxRdfModel extends NmxRdfModelReadOnly, RdfModel
{
  /**
   * Sets the rdf:type of the resource.
   * @return the previous type, or null if there was none
   */
  public NmxField setType(NmxField resource, NmxField type);

  /**
   * Sets the rdf:value of the resource, written as a literal or not.
   * @return the previous value, or null if there was none
   */
  public NmxField setValue(NmxField resource, NmxField value, boolean isLiteral);

  /**
   * Adds part to the parts of parent.
   */
  public void addPart(NmxField parent, NmxField part);

  /**
   * Adds part to the ordered parts of parent at the given order.
   * @throws SchemaException if another part already has that order
   */
  public void addOrderedPart(NmxField parent, NmxField part, int orderIndex) throws SchemaException;
}
