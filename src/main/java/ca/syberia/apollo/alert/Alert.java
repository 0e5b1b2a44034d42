package ca.syberia.apollo.alert;

import ca.syberia.apollo.ui.util.LabelManager;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.MetaManager;
import ca.syberia.store.NPStore;

import java.util.Collection;

//
// abstract interface required by all alert types
//
public abstract class Alert
{
	
	/**
	 * Long.MIN_VALUE marks a time that has not been set.
	 */
	long m_timeInMillis = Long.MIN_VALUE;
	/**
	 * Set by AlertCollectionHandler when it collapses a run of similar alerts.
	 */
	int m_numDuplicates = 0;		// # of similar alerts
	
	
	public Alert() { }
	
	/**
	 * setTriples is abstract and runs here before any subclass field initializers, so an override
	 * must not rely on its own initialized fields.
	 */
	public Alert( long timeInMillis, Collection triples )
	{
		setTimeInMillis( timeInMillis );
		setTriples( triples );
	}
	
	public abstract Token getType();
	public abstract Collection getTriples();
	public abstract void setTriples( Collection triples );
	public abstract String getUserString();
	
	// return true if the two alerts are in some sense similar
	// E.g., as if you would want to combine their display into
	// a single line in the list
	public abstract boolean isDuplicate( Alert lastAlert );
	
	
	public long getTimeInMillis() { return m_timeInMillis; }
	public void setTimeInMillis( long t ) { m_timeInMillis = t; }
	
	public void setNumDuplicates( int numDuplicates )
		{ m_numDuplicates = numDuplicates; }
	public int getNumDuplicates() { return m_numDuplicates; }
	
	
	// utility functions for subclasses
	
	// gets the first resource of the given type
	protected Token getResource( Token type )
	{
		MetaManager mgr = NPStore.instance().getMetaManager();
		Collection c = mgr.getSubjectsOfType( type, -1 );
		// Returns null when no subject of that type exists; otherwise the first in the
		// collection's iteration order.
		if ( c.size() > 0 )
		{
			return (Token) c.iterator().next();
		}
		
		return null;
	}
	
	
	// gets the rdf:value of the given resource ("pred") from the first
	// matching triple
	protected Object getValue( Collection coll, Token pred )
	{
		// Returns null for a null predicate or a null or empty collection.
		if ( pred == null || coll == null 
			|| coll.size() < 1 )
		{
			return null;
		}
		
		TriplesBundle triplesHash = TriplesBundle.load( coll );
		
		// pred is matched as the triple subject, with rdf:value as the predicate.
		TriplesBundle relevant = triplesHash.getWithSubjectPredicate( 
			pred, PredefinedTokens.RDF_VALUE );
		
		if ( relevant.size() > 0 )
		{
			NPTriple ntr = (NPTriple) relevant.iterator().next();
			return ntr.getRdfObject();
		}
		
		return null;
	}
	
	
	// these two functions lookup labels in the label ontology.
	// Return the passed-in token's string, if no label available
	protected String getLabel( Token token )
	{
		// token must be non-null; its own string is the fallback label.
		return 	LabelManager.instance().getLabelForToken( 
			token, token.getString() );
	}
	
	
	// same as above, but for string instead of token
	protected String getLabel( String uriString )
	{
		return LabelManager.instance().getLabelForUri( 
			uriString, uriString );
	}
}
