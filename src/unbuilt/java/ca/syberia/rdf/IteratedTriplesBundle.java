/*
 * Answers the same lookups as the hashed bundle by scanning every triple on each call and
 * comparing its fields with equals, with no index to build. Each query collects matches in a new
 * set and hands them to TriplesBundle.load, which picks the bundle type by the result's size. Only
 * the subject list is cached, and reset, called by the base class after additions, clears it.
 */
package ca.syberia.rdf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class IteratedTriplesBundle extends TriplesBundle {
	
	/**
	 * Cached subjects, one entry per triple, so a subject shared by three triples appears three
	 * times; null until first requested or after reset.
	 */
	Collection m_subjects;
	
	public IteratedTriplesBundle() {
		
	}
	
	public IteratedTriplesBundle( int initialCapacity ) {
		super( initialCapacity );
	}
	
	public IteratedTriplesBundle( Collection triples ) {
		super( triples );
	}
	
	protected synchronized void reset() {
		m_subjects = null;
	}
	
	protected synchronized Collection getSubjects() {
		if( m_subjects == null ) {
			m_subjects = new ArrayList( size() );
			Iterator it = iterator();
			while( it.hasNext() ) {
				m_subjects.add( ((Triple)it.next()).getSubject() );
			}
		}
		return m_subjects;
	}
	
	/**
	 * Cost grows with the bundle size, since every triple is compared; load picks this class for
	 * results under 100 triples.
	 */
	public synchronized TriplesBundle getWithSubject( String subject ) {
		
		HashSet result = new HashSet();	
		
		Iterator it = iterator();
		while( it.hasNext() ) {	
			Triple triple = (Triple)it.next();
			if( triple.getSubject().equals( subject ) ) result.add( triple );
		}
		
		return TriplesBundle.load( result );
	}

	public synchronized TriplesBundle getWithPredicate( String predicate ) {
		
		HashSet result = new HashSet();	
		
		Iterator it = iterator();
		while( it.hasNext() ) {	
			Triple triple = (Triple)it.next();
			if( triple.getPredicate().equals( predicate ) ) result.add( triple );
		}
		
		return TriplesBundle.load( result );
	}
	
	public synchronized TriplesBundle getWithObject( String object ) {
		
		HashSet result = new HashSet();	
		
		Iterator it = iterator();
		while( it.hasNext() ) {	
			Triple triple = (Triple)it.next();
			if( triple.getObject().equals( object ) ) result.add( triple );
		}
		
		return TriplesBundle.load( result );
	}
	
	public synchronized TriplesBundle getWithSubjectPredicate( String subject, String predicate ) {
		
		HashSet result = new HashSet();	
		
		Iterator it = iterator();
		while( it.hasNext() ) {	
			Triple triple = (Triple)it.next();
			if( triple.getSubject().equals( subject ) 
			 && triple.getPredicate().equals( predicate ) ) 
				result.add( triple );
		}
		
		return TriplesBundle.load( result );
	}
	
	public synchronized TriplesBundle getWithPredicateObject( String predicate, String object ) {
		
		HashSet result = new HashSet();	
		
		Iterator it = iterator();
		while( it.hasNext() ) {	
			Triple triple = (Triple)it.next();
			if( triple.getPredicate().equals( predicate )
			 && triple.getObject().equals( object ) ) 
				result.add( triple );
		}
		
		return TriplesBundle.load( result );
	}
	
	/**
	 * Triple equality includes the literal flag, so a literal and a non-literal triple with the
	 * same three strings both sit in the backing set and can both match here.
	 */
	public synchronized TriplesBundle getWithSubjectPredicateObject( String subject, 
																	 String predicate, 
																	 String object ) {
		HashSet result = new HashSet();	
		
		Iterator it = iterator();
		while( it.hasNext() ) {	
			Triple triple = (Triple)it.next();
			if( triple.getSubject().equals( subject )
			 && triple.getPredicate().equals( predicate )
			 && triple.getObject().equals( object ) )
			
			result.add( triple );
		}
		
		return TriplesBundle.load( result );
	}
	
}
