/*
 * Answers queries over several keyed models as if they were one. addModel stores each model in an
 * insertion-ordered map, then copies the triples of every stored model into a new
 * HashTriplesBundle and swaps it in. Each query method takes the current bundle through getBundle
 * and passes the call to it.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A read-only model made of several models, each added under a key. It answers queries over the
 * triples of all its models together. A model added under a key already in use replaces the
 * earlier one.
 *
 * @param <T> the type of the keys
 */
public class RdfModelReadOnlyComposite<T> implements RdfModelReadOnly
{
  /**
   * Putting a model under a key already present replaces the value but keeps the key's first
   * position, so later rebuilds keep the same model order.
   */
  private final Map<T, RdfModelReadOnly> m_models = new LinkedHashMap<T, RdfModelReadOnly>();

  /**
   * The triples of all the models.
   */
  private TriplesBundle m_triples = new HashTriplesBundle();

  /**
   * Every call re-adds the triples of all stored models, not only the new one: adding a third
   * model of 100 triples when two of 100 are held adds up to 300 triples to the new bundle, fewer
   * where models share triples.
   */
  public synchronized void addModel(T key, RdfModelReadOnly model)
  {
    m_models.put(key, model);
    // A new bundle is built and then swapped in, so readers never see one being filled.
    TriplesBundle triples = new HashTriplesBundle();
    for (Iterator<RdfModelReadOnly> it = m_models.values().iterator(); it.hasNext();)
    {
      triples.addTriples(it.next());
    }
    m_triples = triples;
  }

  /**
   * Shares the lock with addModel, so a reader gets either the whole old bundle or the whole new
   * one; the query itself then runs outside the lock.
   */
  private synchronized TriplesBundle getBundle()
  {
    return m_triples;
  }

  public int size()
  {
    return getBundle().size();
  }

  public boolean isEmpty()
  {
    return getBundle().isEmpty();
  }

  /**
   * The iterator walks the bundle current at this call; an addModel during iteration swaps in a
   * different bundle and leaves this one unchanged.
   */
  public Iterator<Triple> iterator()
  {
    return getBundle().getTriples().iterator();
  }

  public Collection<Triple> getTriples()
  {
    return getBundle().getTriples();
  }

  public Collection<NmxField> getSubjects()
  {
    return getBundle().getSubjects();
  }

  public TriplesBundle getWithSubject(NmxField subject)
  {
    return getBundle().getWithSubject(subject);
  }

  public TriplesBundle getWithPredicate(NmxField predicate)
  {
    return getBundle().getWithPredicate(predicate);
  }

  public TriplesBundle getWithObject(NmxField object)
  {
    return getBundle().getWithObject(object);
  }

  public TriplesBundle getWithSubjectPredicate(NmxField subject, NmxField predicate)
  {
    return getBundle().getWithSubjectPredicate(subject, predicate);
  }

  public TriplesBundle getWithPredicateObject(NmxField predicate, NmxField object)
  {
    return getBundle().getWithPredicateObject(predicate, object);
  }

  public TriplesBundle getWithSubjectPredicateObject(NmxField subject, NmxField predicate, NmxField object)
  {
    return getBundle().getWithSubjectPredicateObject(subject, predicate, object);
  }

  public Collection<Triple> getCollectionWithPredicate(NmxField predicate)
  {
    return getBundle().getCollectionWithPredicate(predicate);
  }

  public Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object)
  {
    return getBundle().getCollectionWithPredicateObject(predicate, object);
  }

  public Collection<Triple> getCollectionWithObject(NmxField object)
  {
    return getBundle().getCollectionWithObject(object);
  }

  /**
   * Queries see the merged triples, so if two models each give a different object here, the merged
   * bundle holds both and this throws even though neither model alone would.
   */
  public NmxField getObjectWithSubjectPredicate(NmxField subject, NmxField predicate)
    throws MultipleValuesException
  {
    return getBundle().getObjectWithSubjectPredicate(subject, predicate);
  }

  public Collection<NmxField> getObjectsWithSubjectPredicate(NmxField subject, NmxField predicate)
  {
    return getBundle().getObjectsWithSubjectPredicate(subject, predicate);
  }

  public Collection<NmxField> getSubjectsWithPredicateObject(NmxField predicate, NmxField object)
  {
    return getBundle().getSubjectsWithPredicateObject(predicate, object);
  }

  /**
   * In that same two-model case this returns null instead of throwing.
   */
  public NmxField getSingleObject(NmxField subject, NmxField predicate)
  {
    return getBundle().getSingleObject(subject, predicate);
  }

  public NmxField getValue(NmxField resource)
  {
    return getBundle().getValue(resource);
  }

  public NmxField getType(NmxField resource)
  {
    return getBundle().getType(resource);
  }

  public byte[] write(RdfWriter writer)
  {
    return getBundle().write(writer);
  }
}
