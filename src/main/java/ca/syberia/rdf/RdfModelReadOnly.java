package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * Read access to a set of RDF triples. The query methods that return a bundle give a new bundle
 * holding the matching triples; changes to it do not reach this model.
 */
public interface RdfModelReadOnly extends Iterable<Triple>
{
  /**
   * @return the number of triples held.
   */
  public int size();

  /**
   * @return true if no triples are held.
   */
  public boolean isEmpty();

  /**
   * @return a read-only view of the triples held.
   */
  public Collection<Triple> getTriples();

  /**
   * @return the distinct subjects of the triples held.
   */
  public Collection<NmxField> getSubjects();

  public TriplesBundle getWithSubject(NmxField subject);

  public TriplesBundle getWithPredicate(NmxField predicate);

  public TriplesBundle getWithObject(NmxField object);

  public TriplesBundle getWithSubjectPredicate(NmxField subject, NmxField predicate);

  public TriplesBundle getWithPredicateObject(NmxField predicate, NmxField object);

  public TriplesBundle getWithSubjectPredicateObject(NmxField subject, NmxField predicate, NmxField object);

  /**
   * @return the triples having the given predicate.
   */
  public Collection<Triple> getCollectionWithPredicate(NmxField predicate);

  /**
   * @return the triples having the given predicate and object.
   */
  public Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object);

  /**
   * @return the triples having the given object.
   */
  public Collection<Triple> getCollectionWithObject(NmxField object);

  /**
   * Gets the single object for a subject and predicate.
   * @return the object, or null if there is none
   * @throws MultipleValuesException if there is more than one object
   */
  public NmxField getObjectWithSubjectPredicate(NmxField subject, NmxField predicate)
    throws MultipleValuesException;

  /**
   * @return the objects for a subject and predicate, possibly none.
   */
  public Collection<NmxField> getObjectsWithSubjectPredicate(NmxField subject, NmxField predicate);

  /**
   * @return the subjects for a predicate and object, possibly none.
   */
  public Collection<NmxField> getSubjectsWithPredicateObject(NmxField predicate, NmxField object);

  /**
   * @return the single object for a subject and predicate, or null if there is none or several.
   */
  public NmxField getSingleObject(NmxField subject, NmxField predicate);

  /**
   * @return the rdf:value of the resource, or null if there is none or several.
   */
  public NmxField getValue(NmxField resource);

  /**
   * @return the rdf:type of the resource, or null if there is none or several.
   */
  public NmxField getType(NmxField resource);

  /**
   * Writes the triples in the format of the given writer.
   */
  public byte[] write(RdfWriter writer);
}
