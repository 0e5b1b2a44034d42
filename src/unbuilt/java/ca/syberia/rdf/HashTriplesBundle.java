/*
 * Answers triple lookups by subject, predicate, object and their pairs through five hash indexes
 * built lazily from the bundle's triples. Each query first calls buildMaps, which fills all five
 * maps in one pass, but only while they are null. Adding triples in the base class calls reset,
 * which nulls the maps so the next query rebuilds them. Matches are copied into a fresh set and
 * wrapped by TriplesBundle.load, so callers get a new bundle rather than the index lists
 * themselves.
 */
package ca.syberia.rdf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class HashTriplesBundle extends TriplesBundle {

	/**
	 * Maps a subject string to the list of triples with that subject; it stays null until the
	 * first query after construction or reset, and the other four maps share that life cycle.
	 */
	private HashMap m_subjectMap;
	private HashMap m_predicateMap;
	private HashMap m_objectMap;
	/**
	 * Keyed by a DoubleKey of subject then predicate; the predicate-object map uses predicate then
	 * object, so key order must match the lookups below.
	 */
	private HashMap m_subjectPredicateMap;
	private HashMap m_predicateObjectMap;
	
	public HashTriplesBundle() {
		
	}
	
	public HashTriplesBundle( int initialCapacity ) {
		super( initialCapacity );
	}
	
	public HashTriplesBundle( Collection triples ) {
		super( triples );
	} 
	
	public synchronized TriplesBundle getWithSubject( String subject ) {
		
		buildMaps();

		HashSet result = new HashSet();
		Collection triples = get( m_subjectMap, subject );
		// A key missing from the index gives null, which yields an empty bundle rather than an
		// error.
		if( triples != null ) result.addAll( triples );
		
		return TriplesBundle.load( result );
	}
	
	public synchronized TriplesBundle getWithPredicate( String predicate ) {
		
		buildMaps();

		HashSet result = new HashSet();
		Collection triples = get( m_predicateMap, predicate );
		if( triples != null ) result.addAll( triples );
		
		return TriplesBundle.load( result );
	}

	public synchronized TriplesBundle getWithObject( String object ) {
		
		buildMaps();

		HashSet result = new HashSet();
		Collection triples = get( m_objectMap, object );
		if( triples != null ) result.addAll( triples );
		
		return TriplesBundle.load( result );
	}
	
	public synchronized TriplesBundle getWithSubjectPredicate( String subject, String predicate ) {
		buildMaps();
		
		HashSet result = new HashSet();
		
		Collection triples = get( m_subjectPredicateMap, new DoubleKey( subject, predicate ));
		if( triples != null ) result.addAll( triples );
		
		return TriplesBundle.load( result );
	}

	public synchronized TriplesBundle getWithPredicateObject( String predicate, String object ) {
		buildMaps();
		
		HashSet result = new HashSet();
		
		Collection triples = get( m_predicateObjectMap, new DoubleKey( predicate, object ));
		if( triples != null ) result.addAll( triples );
		
		return TriplesBundle.load( result );
	}

	public synchronized TriplesBundle getWithSubjectPredicateObject( String subject, 
																	 String predicate, 
																     String object ) {
		buildMaps();
		
		// Narrows the candidates through the predicate-object index, then keeps those whose
		// subject matches; with no candidates it returns an empty bundle at once.
		TriplesBundle po = getWithPredicateObject( predicate, object );
		if( po.size() == 0 ) return TriplesBundle.load( 0 );
		
		TriplesBundle result = TriplesBundle.load( po.size() );
		
		Iterator it = po.iterator();
		while( it.hasNext() ) {
			Triple triple = (Triple)it.next();
			if( subject.equals( triple.getSubject())) {
				result.addTriple( triple );
			}
		}
		
		return result;
	}
		
	
	protected synchronized Collection getSubjects() {
		buildMaps();
		// Each subject appears once here because the map holds one entry per distinct subject
		// string.
		return m_subjectMap.keySet();	
	}

	private void buildMaps() {
		if( m_subjectMap == null ) {
			
			initMaps();
			
			Iterator it = iterator();
			while( it.hasNext() ) {
				Triple triple = (Triple)it.next();
				updateMappedList( m_subjectMap, triple.getSubject().toString(), triple );
				updateMappedList( m_predicateMap, triple.getPredicate().toString(), triple );
				updateMappedList( m_objectMap, triple.getObject().toString(), triple );
				
				updateMappedList( m_subjectPredicateMap, 
								  new DoubleKey( triple.getSubject().toString(), 
								  				 triple.getPredicate().toString() ), triple );
				
				updateMappedList( m_predicateObjectMap, 
								  new DoubleKey( triple.getPredicate().toString(),
								  				 triple.getObject().toString() ), triple );
			}
		}
	}
	
	private void initMaps() {
		// Sizes each map to the triple count plus one, so 250 triples give a capacity of 251.
		int size = ( getTriples() == null ) ? 1 : size() + 1;
		m_subjectMap = new HashMap( size );
		m_predicateMap = new HashMap( size );
		m_objectMap = new HashMap( size );
		m_subjectPredicateMap = new HashMap( size );
		m_predicateObjectMap = new HashMap( size );
	}
	
	protected synchronized void reset() {
		m_subjectMap = null;
		m_predicateMap = null;
		m_objectMap = null;
		m_subjectPredicateMap = null;
		m_predicateObjectMap = null;
	}
	
	/**
	 * Appends the triple to the list stored under key, creating the list on first use, so a key
	 * shared by three triples maps to a three-element list.
	 */
	private void updateMappedList( Map map, Object key, Triple triple ) {
		
		Collection list = (Collection)map.get( key );
		if( list == null ) {
			list = new ArrayList();
			map.put( key, list );
		}
		list.add( triple );
	}
}
