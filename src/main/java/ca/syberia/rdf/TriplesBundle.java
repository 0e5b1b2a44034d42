package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.RdfSchema;
import ca.syberia.util.Log;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Container for rdf triples.
 */
public abstract class TriplesBundle implements RdfModel {
	/**
	 * A shared bundle without triples, for callers that have nothing to return. It must not be
	 * added to.
	 */
	public static final TriplesBundle EMPTY_BUNDLE = new IteratedTriplesBundle(0);

	private Collection m_triples;
	

	/**
	 * Creates an empty bundle.
	 */
	public TriplesBundle() {
		setTriples(new LinkedHashSet());
	}
	
	/**
	 * Creates an empty bundle with the given initial capacity.
	 */
	public TriplesBundle(int initialCapacity) {
		setTriples(new LinkedHashSet(initialCapacity));
	}
	

	/**
	 * The bundle is loaded with the triples in the given collection.
	 */
	public TriplesBundle(Collection triples) {
		// The triples are copied into a new set, so later changes to the argument do not reach the
		// bundle, and duplicates are dropped.
		setTriples(new LinkedHashSet(triples));
	}

	
	/**
	 * Reads triples from a collection of triples.  Note that the bundle keeps a copy of these
	 * triples so changes to the passed in collection will not affect this one.
	 */
	public static TriplesBundle load(Collection triples) {
		// 100 or more triples give a HashTriplesBundle and 99 or fewer give an
		// IteratedTriplesBundle. The same threshold is used for the size-based load below.
		if (triples.size() >= 100)
			return new HashTriplesBundle(triples);
		else
			return new IteratedTriplesBundle(triples);
	}
	

	/**
	 * Create an bundle optimised for the expected size.
	 * Used when you expect to load triples in rather than copying in all at once.
	 */
	public static TriplesBundle load(int size) {
		if (size >= 100)
			return new HashTriplesBundle(size);
		else
			return new IteratedTriplesBundle(size);
	}


	/**
	 * Reads an rdf file
	 */
	public static TriplesBundle load(RdfReader rdfReader, byte[] rdf)
		throws IOException {

		return rdfReader.read(rdf);
	}


	/**
	 * Reads an rdf file
	 */
	public static TriplesBundle load(RdfReader rdfReader, InputStream rdf)
		throws IOException {

		return rdfReader.read(rdf);
	}
	

	/**
	 * Write using the format implemented by the passed in Rdf writer.
	 */
	public byte[] write(RdfWriter writer) {
		return writer.write(this);
	}
	
	
	/**
	 * Write using the format implemented by the passed in Rdf writer.
	 */
	public void writer(RdfWriter rdfWriter, DataOutput output) throws IOException {
		rdfWriter.write(this, output);
	}

	
	/**
	 * To be overridden.  Remove any internal state caused by triples that have been previously
	 * added in the current session.
	 */
	protected abstract void reset();

	
	/**
	 * To be overridden.  Update any internal state caused by adding a single triple.
	 */
	protected abstract void tripleAdded(Triple triple);

	
	/**
	 * To be overridden.  Update any internal state caused by removing a single triple.
	 */
	protected abstract void tripleRemoved(Triple triple);

	
	/**
	 * To be overridden.  Retrieve all the subjects in the bundle.
	 */
	public abstract Collection getSubjects();
	
	/**
	 * To be overridden.  Retrieve a subset of the bundle which matches the given criteria.
	 */
	public abstract TriplesBundle getWithSubject(NmxField subject);
	
	/**
	 * To be overridden.  Retrieve a subset of the bundle which matches the given criteria.
	 */
	public abstract TriplesBundle getWithPredicate(NmxField predicate);

	/**
	 * To be overridden.  Retrieve a subset of the bundle which matches the given criteria.
	 */
	public abstract TriplesBundle getWithObject(NmxField object);

	/**
	 * To be overridden.  Retrieve a subset of the bundle which matches the given criteria.
	 */
	public abstract TriplesBundle getWithSubjectPredicate(NmxField subject, NmxField predicate);

	/**
	 * To be overridden.  Retrieve a subset of the bundle which matches the given criteria.
	 */
	public abstract TriplesBundle getWithPredicateObject(NmxField predicate, NmxField object);

	/**
	 * To be overridden.  Retrieve a subset of the bundle which matches the given criteria.
	 */
	public abstract TriplesBundle getWithSubjectPredicateObject(NmxField subject, NmxField predicate, NmxField object);
	

	/**
	 * The Object forms take any key whose text names the field, such as a String or an older
	 * token: the key is loaded from its toString() the way a triple built from strings loads its
	 * fields. An NmxField key is used as it is.
	 */
	public TriplesBundle getWithSubject(Object subject) {
		return getWithSubject(toField(subject));
	}

	public TriplesBundle getWithPredicate(Object predicate) {
		return getWithPredicate(toField(predicate));
	}

	public TriplesBundle getWithObject(Object object) {
		return getWithObject(toField(object));
	}

	public TriplesBundle getWithSubjectPredicate(Object subject, Object predicate) {
		return getWithSubjectPredicate(toField(subject), toField(predicate));
	}

	public TriplesBundle getWithPredicateObject(Object predicate, Object object) {
		return getWithPredicateObject(toField(predicate), toField(object));
	}

	public TriplesBundle getWithSubjectPredicateObject(Object subject, Object predicate, Object object) {
		return getWithSubjectPredicateObject(toField(subject), toField(predicate), toField(object));
	}

	public Collection getSubjectsWithPredicatesAndObjects(
			 Object predicate1, Object object1, Object predicate2, Object object2) {
		return getSubjectsWithPredicatesAndObjects(toField(predicate1), toField(object1),
				toField(predicate2), toField(object2));
	}

	private static NmxField toField(Object key) {
		return (key instanceof NmxField) ? (NmxField) key : NmxFieldFactory.load(key.toString());
	}

	/**
	 * Return an unmodifiable view of the triples.
	 */
	public Collection getTriples() {
		// This is a live read-only view of the current collection, not a copy.
		return Collections.unmodifiableCollection(m_triples);
	}
	

	/**
	 * Add a single triple.
	 */
	public final synchronized void addTriple(Triple triple) {
		// tripleAdded runs only when the set accepts the triple, so adding a duplicate leaves
		// subclass state unchanged.
		if (m_triples.add(triple)) {
			tripleAdded(triple);
		}
	}
	

	/**
	 * Add a collection of triples.
	 */
	public final synchronized void addTriples(Collection triples) {
		for (Iterator i = triples.iterator(); i.hasNext(); ) {
			Triple nextTriple = (Triple) i.next();
			// addTriple is synchronized on the same bundle, so re-entering the lock here is
			// allowed, and each triple gets its own tripleAdded.
			addTriple(nextTriple);
		}
	}
	

	/**
	 * Add the triples of another model.
	 */
	public final synchronized void addTriples(RdfModelReadOnly triples) {
		addTriples(triples.getTriples());
	}
	

	/**
	 * Remove the triples in the given bundle from this bundle.
	 */
	public final synchronized boolean removeTriples(TriplesBundle triples) {
		boolean result = false;

		for (Iterator nextI = triples.iterator(); nextI.hasNext(); ) {
			Triple nextTriple = (Triple) nextI.next();
			// The |= keeps the loop going after the first hit, so every triple is tried. The
			// result is true if at least one was removed.
			result |= removeTriple(nextTriple);
		}

		return result;	
	}


	/**
	 * Remove the given triple
	 */
	public final synchronized boolean removeTriple(Triple triple) {

		// tripleRemoved runs only if the triple was present, and the result tells the caller
		// whether anything changed.
		if (m_triples.remove(triple)) {
			tripleRemoved(triple);
			return true;
		} else
			return false;
	}
	

	/**
	 * Remove all triples belonging to the common subject.
	 */
	public final synchronized void removeSubject(NmxField resourceSubject) {

		Iterator triplesI = m_triples.iterator();

		while (triplesI.hasNext()) {
			Triple nextTriple = (Triple) triplesI.next();
			if (nextTriple.getSubjectField().equals(resourceSubject)) {
				// Removal goes through the iterator so the set can be changed while it is being
				// walked.
				triplesI.remove();
				// reset runs once for each removed triple, not once per call, and tripleRemoved is
				// never called here.
				reset();
			}
		}
	}


	/**
	 * Are there any triples with this subject.
	 */
	protected final synchronized boolean containsSubject(NmxField subject) {

		Iterator triplesI = m_triples.iterator();

		while (triplesI.hasNext()) {
			Triple nextTriple = (Triple) triplesI.next();
			if (nextTriple.getSubjectField().equals(subject)) {
				return true;
			}
		}
		
		return false;
	}


	/**
	 * Update and replace an existing triple.
	 * The subject and predicate should exist in the bundle to be updated.
	 * Any previous value is replaced.
	 */
	public synchronized boolean updateTriple(Triple newTriple) {
		if (newTriple == null)
			return false;
			
		boolean isChanged = false;
		NmxField subject = newTriple.getSubjectField();
		NmxField predicate = newTriple.getPredicateField();
		Iterator i = m_triples.iterator();
		Collection newTriples = new LinkedHashSet(size());
		
		while (i.hasNext()) {
			Triple nextTriple = (Triple) i.next();
			
			// Every triple with this subject and predicate is replaced by newTriple. Since the new
			// collection is a set, two old matches collapse into one copy of newTriple, placed
			// where the first match was.
			if (nextTriple.getSubjectField().equals(subject)
			 && nextTriple.getPredicateField().equals(predicate)) {
				newTriples.add(newTriple);
				isChanged = true;
			} else {
				newTriples.add(nextTriple);
			}
		}
		
		if (isChanged) {
			// The collection is swapped rather than edited in place, so a view taken earlier from
			// getTriples keeps showing the old triples.
			m_triples = newTriples;
			// reset is called instead of tripleRemoved and tripleAdded, because several triples
			// may have been merged into one.
			reset();
		}

		return isChanged;
	}
	

	/**
	 * Create a new bundle holding a copy of the triples in this bundle.
	 */
	public TriplesBundle copy() {
		// The triples are snapshotted into a list first. The copy's type depends on the current
		// size, so it can differ from this bundle's type.
		return load(new ArrayList(getTriples()));
	}
	

	/**
	 * Common method for finding all the subjects for a given compound key.
	 */
	public Collection getSubjectsWithPredicatesAndObjects(
			 NmxField predicate1, NmxField object1, 
			 NmxField predicate2, NmxField object2) {

		TriplesBundle triples1 = getWithPredicateObject(predicate1, object1);
		TriplesBundle triples2 = getWithPredicateObject(predicate2, object2);
		
		return getMatchingSubjects(triples1, triples2);
	}
	

	/**
	 * Get the subjects whose text starts with the given filter.
	 */
	public Collection getSubjects(String filter) {
			 
		ArrayList answer = new ArrayList();
		String filterWithBracket = filter;
		
		for (Iterator i = getSubjects().iterator(); i.hasNext(); ) {
			Object nextSubject = i.next();
			
			// Subjects are matched by the prefix of their toString text, not by field equality.
			if (nextSubject.toString().startsWith(filterWithBracket))
				answer.add(nextSubject);
		}
		
		return answer;
	}
			

	/**
	 * Get the predicates assigned to the specified subject.
	 */
	public Collection getPredicatesWithSubject(NmxField subject) {
				
		List answer = new ArrayList();

		for (Iterator i = getWithSubject(subject).iterator(); i.hasNext(); ) {
			Triple nextTriple = (Triple) i.next();
			
			// Triples returned by getWithSubject are checked again against the subject before
			// their predicate is kept.
			if (nextTriple.getSubjectField().equals(subject))
				answer.add(nextTriple.getPredicateField());
		}

		return answer;
	}


	/**
	 * Return all the triples associated with the given subject.
	 * This includes the subjects of all objects in this bundle, and thus is a recursive operation.
	 */
	public TriplesBundle getDocument(NmxField subject) {
		// Triples which have this subject
		TriplesBundle result = TriplesBundle.load(20);

		addToDocument(result, subject);
		
		return result;
	}
	

	private void addToDocument(TriplesBundle result, NmxField subject) {
		for (Iterator i = getWithSubject(subject).iterator(); i.hasNext(); ) {
			Triple nextTriple = (Triple) i.next();
			
			if (result.getTriples().contains(nextTriple))
				continue;
			result.addTriple(nextTriple);
			// Each object is followed as a subject in turn, so triples reachable through objects
			// are gathered depth-first into result.
			addToDocument(result, nextTriple.getObjectField());
		}
	}
			
	/**
	 * Get the rdf:value of the resource, or null if it has none or several.
	 */
	public NmxField getValue(NmxField resource) {
		return getSingleObject(resource, RdfSchema.RDF_VALUE);
	}


	/**
	 * Get the rdf:type of the resource, or null if it has none or several.
	 */
	public NmxField getType(NmxField resource) {
		return getSingleObject(resource, RdfSchema.RDF_TYPE);
	}


	/**
	 * Set the rdf:value of the resource. Every previous value is removed and the new value is
	 * added as a literal.
	 * @return the previous value, or null if there was none or several.
	 */
	public synchronized NmxField setValue(NmxField resource, NmxField value) {
		NmxField oldValue = getValue(resource);
		removeTriples(getWithSubjectPredicate(resource, RdfSchema.RDF_VALUE));
		addTriple(new Triple(resource, RdfSchema.RDF_VALUE, value, true));
		return oldValue;
	}


	/**
	 * Get the triples with the given predicate.
	 */
	public Collection getCollectionWithPredicate(NmxField predicate) {
		return getWithPredicate(predicate).getTriples();
	}


	/**
	 * Get the triples with the given predicate and object.
	 */
	public Collection getCollectionWithPredicateObject(NmxField predicate, NmxField object) {
		return getWithPredicateObject(predicate, object).getTriples();
	}


	/**
	 * Get the triples with the given object.
	 */
	public Collection getCollectionWithObject(NmxField object) {
		return getWithObject(object).getTriples();
	}

			
	///////////////// Lower level methods  //////////////////////


	/**
	 * Return the single triple that matches the subject and predicate.
	 */
	public Triple getSingleTriple(NmxField subject, NmxField predicate) {
		// Cant use this if the subject or predicate is null
		if (subject == null || predicate == null)
			return null;
			
		TriplesBundle triples = getWithSubjectPredicate(subject, predicate);
		
		// A null or empty match gives null, the same as a null subject or predicate.
		if (triples == null
		 || triples.size() <= 0)
			return null;
		else if (triples.size() == 1)
			// Quick check for one result so we dont need to create an iterator
			return (Triple) triples.iterator().next();
			
		Triple result = null;

		for (Iterator i = triples.iterator(); i.hasNext(); ) {
			Triple next = (Triple) i.next();

			// The first triple is kept. A later one that is not equal to it means the value is
			// ambiguous, so a warning is logged and null is returned.
			if (result == null) {
				result = next;
			} else if (! result.equals(next)) {
				Log.warning(this, 5, "Multiple <" + predicate + "> for <" + subject + ">: <"
						 + result.getObjectField() + "> and <" + next.getObjectField() + ">");
				return null;
			}
		}

		return result;
	}
	

	/**
	 * Return the single object that matches the subject and predicate.
	 */
	public NmxField getSingleObject(NmxField subject, NmxField predicate) {
		Triple triple = getSingleTriple(subject, predicate);
		
		if (triple == null)
			return null;
		else
			return triple.getObjectField();
	}
	

	/**
	 * Get the single object that matches the given subject and predicate.
	 * Return the default value if one isn't found.
	 */
	public NmxField getObjectWithSubjectPredicate(NmxField subject, NmxField predicate, String defaultValue) {
		try {
			NmxField answer = getObjectWithSubjectPredicate(subject, predicate);
			
			// A missing value and an ambiguous value both fall back to defaultValue wrapped in an
			// NmxString. The ambiguous case is also logged.
			if (answer == null)
				return new NmxString(defaultValue);
			else
				return answer;
		} catch (MultipleValuesException e) {
			Log.warning(this, 0, e.toString(), e);
			return new NmxString(defaultValue);
		}
	}
	

	/**
	 * Gets the field associated with the one domain and one property.
	 * Returns null if there were no values found.
	 * Throws a MultipleValuesException if there were more than one property found.
	 */
	public NmxField getObjectWithSubjectPredicate(NmxField subject, NmxField predicate)
			 throws MultipleValuesException {

		TriplesBundle objects = getWithSubjectPredicate(subject, predicate);
		
		// A null bundle and an empty bundle both give null. Only a size above one throws.
		if (objects == null)
			return null;
		else if (objects.size() == 1)
			return ((Triple) objects.iterator().next()).getObjectField();
		else if (objects.size() > 1) {
			String msg = objects.size() + " objects found for subject '"
					+ subject + "', predicate '" + predicate + "'";
			throw new MultipleValuesException(msg);
		} else 
			return null;
	}
	

	/**
	 * Get the objects for a subject and predicate.
	 */
	public Collection getObjectsWithSubjectPredicate(NmxField subject, NmxField predicate) {
		List answer = new ArrayList();
		TriplesBundle theTriples = getWithSubjectPredicate(subject, predicate);

		for (Iterator i = theTriples.iterator(); i.hasNext(); ) {	
			Triple nextTriple = (Triple) i.next();
			
			answer.add(nextTriple.getObjectField());
		}

		return answer;
	}
	

	/**
	 * Get a all the subjects for the given predicate and object.
	 */
	public Collection getSubjectsWithPredicateObject(NmxField predicate, NmxField object) {
		List answer = new ArrayList();
		TriplesBundle theTriples = getWithPredicateObject(predicate, object);

		for (Iterator i = theTriples.iterator(); i.hasNext(); ) {	
			Triple nextTriple = (Triple) i.next();
			
			answer.add(nextTriple.getSubjectField());
		}

		return answer;
	}


	/**
	 * Find the property associated with 'otherPredicate' for the subject which matches
	 * the given predicate and object.
	 * Throws RdfException if the subject cant be found for the predicate and object.
	 */
	public NmxField getOtherObjectWithPredicateObject(
			 NmxField predicate1, NmxField object1, NmxField predicate2)
			 throws RdfException, MultipleValuesException {
		NmxField subject = getSubject(predicate1, object1);

		// A MultipleValuesException from getSubject propagates. Only the no-subject case becomes
		// an RdfException.
		if (subject == null)
			throw new RdfException("No subject found for " + predicate1 + " " + object1);

		return getObjectWithSubjectPredicate(subject, predicate2);
	}
	

	/**
	 * Find the single subject which matches the given predicate and object.
	 * Return null if no subject is found for the predicate and object.
	 * Throws a MultipleValuesException if more than one is found.
	 */
	public NmxField getSubject(NmxField predicate, NmxField object) throws MultipleValuesException {					
		TriplesBundle triples = getWithPredicateObject(predicate, object);
		
		// More than one match throws, no match gives null, and exactly one gives its subject.
		if (triples.size() > 1) {
			throw new MultipleValuesException();
		} else if (triples.size() < 1) {
			return null;
		} else {
			return ((Triple) triples.iterator().next()).getSubjectField();
		}
	}
	

	/**
	 * Return the subjects of the triples in the second bundle which are also
	 * subjects of triples in the first bundle.
	 */
	protected synchronized Collection getMatchingSubjects(
			 TriplesBundle triples1, TriplesBundle triples2) {
		
			
		// Either bundle being empty means no subject can be shared, so an empty list is returned.
		if (triples1.size() < 1 || triples2.size() < 1)
			return new ArrayList(0);
		else if (triples1.size() == 1 && triples2.size() == 1) {
			// Quick test for most common scenario
			NmxField subject1 = ((Triple) triples1.iterator().next()).getSubjectField();
			NmxField subject2 = ((Triple) triples2.iterator().next()).getSubjectField();
			
			if (subject1.equals(subject2))
				return Arrays.asList(new NmxField[]{subject1});
			else
				return new ArrayList(0);
		} else {
		
			// Triples from the first bundle are grouped by subject. Only whether a subject is
			// present is used below.
			HashMap triples1Map = new HashMap(triples1.size());
			for (Iterator i = triples1.iterator(); i.hasNext(); ) {
				Triple triple= (Triple) i.next();
				NmxField subject = triple.getSubjectField();
				Collection triples = (Collection) triples1Map.get(subject);
				
				if (triples == null) {
					triples = new ArrayList(1);
					triples1Map.put(subject, triples);
				}
				
				triples.add(triple);
			}
	
			Collection result = new ArrayList();
			for (Iterator i = triples2.iterator(); i.hasNext(); ) {
				Triple triple= (Triple) i.next();
				NmxField possibleSubject = triple.getSubjectField();
				Collection triples = (Collection) triples1Map.get(possibleSubject);
				
				if (triples != null) {
					// A subject is added once for each matching triple in the second bundle. If it
					// has two triples there, it appears twice in the result.
					result.add(possibleSubject);
				}
			}
	
			return result;
		}
	}


	///////////////////////// Collection methods ////

	public int size() {
		return m_triples.size();
	}


	public boolean isEmpty() {
		return m_triples.isEmpty();
	}


	public Iterator iterator() {
		return m_triples.iterator();
	}
	

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof TriplesBundle))
			return false;
		
		TriplesBundle that = (TriplesBundle) obj;
		
		// The triples are kept in sets, so equal sizes plus containsAll means both bundles hold
		// the same triples.
		if (this.size() != that.size())
			return false;
		
		return getTriples().containsAll(that.getTriples());
	}

	
	protected Collection get(Map map, Object key) {
		return (Collection) map.get(key);
	}
	

	private void setTriples(Collection triples) {
		m_triples = triples;
	}

	
	///////////////////////// MEMBER TYPE ///////////
	
	
	public class DoubleKey {
		private Object m_key1;
		private Object m_key2;
		private int m_hash = 0;
		
		DoubleKey(Object key1, Object key2) {
			m_key1 = key1;
			m_key2 = key2;
		}
		
		public int hashCode() {
			// The hash is cached after the first call. A key whose computed hash is 0 is
			// recomputed on every call.
			if (m_hash == 0) {
				// A null key counts as 0. For example, key hashes 2 and 3 give 31*2 = 62, then
				// 31*62 + 3 = 1925.
				int h = 31 * (m_key1 == null ? 0 : m_key1.hashCode());
				h = 31 * h + (m_key2 == null ? 0 : m_key2.hashCode());
				m_hash = h;
			}
				
			return m_hash;
		}
		
		public boolean equals(Object o) {
			DoubleKey that = (DoubleKey) o;
			
			return this.m_key1.equals(that.m_key1) 
					&& this.m_key2.equals(that.m_key2);
		}
	
		public String toString() {
			return m_key1.toString() + " " + m_key2.toString();
		}
	}
}
