package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * A set of RDF triples that can be changed.
 */
public interface RdfModel extends RdfModelReadOnly
{
  /**
   * Adds a triple; a triple already held is not added twice.
   */
  public void addTriple(Triple triple);

  /**
   * Adds every triple of the collection.
   */
  public void addTriples(Collection<Triple> triples);

  /**
   * Adds every triple of the model.
   */
  public void addTriples(RdfModelReadOnly triples);

  /**
   * @return true if the triple was held and has been removed.
   */
  public boolean removeTriple(Triple triple);

  /**
   * Sets the rdf:value of a resource, replacing any previous value.
   * @return the previous value, or null if there was none
   */
  public NmxField setValue(NmxField resource, NmxField value);
}
