/*
 * Holds a set of triples and defines the query interface that the hashed and iterated bundles
 * implement, with load choosing between them by size. The triples live in a HashSet, so equal
 * triples are stored once. Every addition goes through addTriple or addTriples, which then call
 * the subclass reset to drop any cached data. The Object overloads convert their arguments with
 * toString and forward to the string queries. getMatchingSubjects joins two query results on
 * subject, and DoubleKey serves as the composite key for the pair indexes.
 */
package ca.syberia.rdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public abstract class TriplesBundle {

	/**
	 * Backing set read by subclass queries through iterator and getTriples.
	 */
	private Collection m_triples;
	
	public TriplesBundle() {
		m_triples = new HashSet();
	}
	
	public TriplesBundle( int initialCapacity ) {
		m_triples = new HashSet( initialCapacity );
	}
	
	public TriplesBundle( Collection triples ) {
		m_triples = new HashSet( triples );
	}
	
	public static TriplesBundle load( Collection triples ) {
		
		// At 100 or more triples the indexed bundle is used, below that the scanning one; 99
		// triples give an IteratedTriplesBundle, 100 a HashTriplesBundle.
		if( triples.size() >= 100 ) {
			return new HashTriplesBundle( triples );
		} else {
			return new IteratedTriplesBundle( triples );	
		}
	}
	
	/**
	 * Same threshold applied to an expected capacity; the bundle returned starts empty.
	 */
	public static TriplesBundle load( int size ) {
		
		if( size >= 100 ) {
			return new HashTriplesBundle( size );
		} else {
			return new IteratedTriplesBundle( size );	
		}
	}
	
	/**
	 * Called after each change to the triples so subclasses discard whatever they derived from
	 * them.
	 */
	protected abstract void reset();
	
	protected abstract Collection getSubjects();
	
	public abstract TriplesBundle getWithSubject( String subject );
	
	public abstract TriplesBundle getWithPredicate( String predicate );

	public abstract TriplesBundle getWithObject( String object );
	
	public abstract TriplesBundle getWithSubjectPredicate( String subject, String predicate );

	public abstract TriplesBundle getWithPredicateObject( String predicate, String object );

	public abstract TriplesBundle getWithSubjectPredicateObject( String subject, 
																 String predicate, 
															     String object );
	
	/**
	 * Read-only view, so callers cannot change the set without passing through addTriple and its
	 * reset.
	 */
	public Collection getTriples() {
		return Collections.unmodifiableCollection( m_triples );
	}
	
	public synchronized void addTriple( Triple triple ) {
		m_triples.add( triple );
		// Resetting after the add makes the next query see the new triple.
		reset();
	}
	
	public synchronized void addTriples( Collection triples ) {
		m_triples.addAll( triples );
		reset();
	}

	public TriplesBundle getWithSubject( Object subject ) {
		return getWithSubject( subject.toString() );
	}

	public TriplesBundle getWithPredicate( Object predicate ) {
		return getWithPredicate( predicate.toString() );
	}

	public TriplesBundle getWithObject( Object object ) {
		return getWithObject( object.toString() );
	}
	
	public TriplesBundle getWithSubjectPredicate( Object subject, Object predicate ) {
		return getWithSubjectPredicate( subject.toString(), predicate.toString() );
	}
	
	public TriplesBundle getWithPredicateObject( Object predicate, Object object ) {
		return getWithPredicateObject( predicate.toString(), object.toString() );
	}
	
	public TriplesBundle getWithSubjectPredicateObject( Object subject, 
														Object predicate, 
														Object object ) {
		return getWithSubjectPredicateObject( subject.toString(), predicate.toString(), 
											  object.toString() );
	}
	
	/**
	 * Finds subjects that have both predicate1 with object1 and predicate2 with object2 by running
	 * two pair queries and joining them on subject.
	 */
	public Collection getSubjectsWithPredicatesAndObjects( Object predicate1, Object object1, 
														   Object predicate2, Object object2 ) {
		
		TriplesBundle triples1 = getWithPredicateObject( predicate1, object1 );
		TriplesBundle triples2 = getWithPredicateObject( predicate2, object2 );
		
		return getMatchingSubjects( triples1, triples2 );
	}
	
	protected synchronized Collection getMatchingSubjects( TriplesBundle triples1, 
														   TriplesBundle triples2 ) {
		
		// no match is possible if either bundle is empty
		if( (triples1.size() < 1) || (triples2.size() < 1) )
			return new ArrayList( 0 );
		
		// With one triple on each side the two subjects are compared directly; Arrays.asList gives
		// a fixed-size list.
		if( (triples1.size() == 1) && (triples2.size() == 1) ) {
			Object subject1 = ((Triple)triples1.iterator().next()).getSubject();
			Object subject2 = ((Triple)triples2.iterator().next()).getSubject();
			if( subject1.equals( subject2 ))
				return Arrays.asList( subject1 );
			else
				return new ArrayList( 0 );
		}
		
		// group the triples by subject value
		HashMap triples1Map = new HashMap( triples1.size() );
		// Grouping the first result by subject lets each triple of the second result be checked
		// with one map lookup.
		Iterator it = triples1.iterator();
		while( it.hasNext() ) {
			Triple triple = (Triple)it.next();
			String subject = triple.getSubject();
			
			Collection triples = (Collection)triples1Map.get( subject );
			if( triples == null ) {
				triples = new ArrayList( 1 );
				triples1Map.put( subject, triples );
			}
			
			triples.add( triple );
		}
		
		// now look for matches on the second collection of triples
		Collection result = new ArrayList();
		
		// A subject is added once for each matching triple in the second bundle, so it can appear
		// more than once in the result.
		it = triples2.iterator();
		while( it.hasNext() ) {
			Triple triple = (Triple)it.next();
			String possibleSubject = triple.getSubject();
			Collection triples = (Collection)triples1Map.get( possibleSubject );
			if( triples != null ) result.add( possibleSubject );
		}
		
		return result;
	}
	
	public int size() {
		return m_triples.size();
	}
	
	public boolean isEmpty() {
		return m_triples.isEmpty();
	}
	
	public Iterator iterator() {
		return m_triples.iterator();
	}
	
	/**
	 * Equal when the sizes match and this set contains every triple of the other, which for sets
	 * means both hold the same triples.
	 */
	public boolean equals( Object obj ) {
		if( (obj != null) && (obj instanceof TriplesBundle) ) {
			TriplesBundle that = (TriplesBundle)obj;
			if( this.size() != that.size() )
				return false;
			else
				return (getTriples().containsAll( that.getTriples() ));
		}
		else return false;
	}
	
	/**
	 * Returns null when the key is absent, and the callers check for it.
	 */
	protected Collection get( Map map, Object key ) {
		return (Collection)map.get( key );
	}
	
	/**
	 * Composite key of two values compared pairwise in order, so (a, b) and (b, a) are different
	 * keys.
	 */
	class DoubleKey {
		
		private Object m_key1;
		private Object m_key2;
		private int m_hash = 0;
		
		DoubleKey( Object key1, Object key2 ) {
			m_key1 = key1;
			m_key2 = key2;
		}
		
		/**
		 * The hash is cached with 0 meaning not yet computed; key hashes 1 and 2 give 31*31*1 + 2
		 * = 963.
		 */
		public int hashCode() {
			if( m_hash == 0 ) {
				int h = 31 * m_key1.hashCode();
				m_hash = 31 * h + m_key2.hashCode();
			}
			
			return m_hash;
		}
		
		public boolean equals( Object o ) {
			DoubleKey that = (DoubleKey)o;
			return (m_key1.equals( that.m_key1 ) && m_key2.equals( that.m_key2 ));
		}
		
		/**
		 * Joins both keys with a single space.
		 */
		public String toString() {
			return new StringBuffer().append( m_key1.toString() ).append( " " ).
									  append( m_key2.toString() ).toString();	 
		}
	}
}
