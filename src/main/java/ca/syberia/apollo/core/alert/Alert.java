package ca.syberia.apollo.core.alert;

import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.Triple;

import java.util.Collection;

/** Represents an alert message.
 */
public abstract class Alert {
	/**
	 * Long.MIN_VALUE marks a time that has not been set yet.
	 */
	private long m_timeInMillis = Long.MIN_VALUE;
	/**
	 * Zero until a collector collapses a run of repeated alerts into this one.
	 */
	private int m_numDuplicates = 0;
	
	/** Default constructor provided. */
	public Alert() { }

	/**
	 * Subclass setTriples runs from this constructor, before the subclass's own field initialisers
	 * have run.
	 */
	public Alert(long timeInMillis, Collection<Triple> triples) { 
		setTimeInMillis(timeInMillis);
		setTriples(triples);
	}
	
	/** Return registered alert type (Used to instantiate an empty alert via its factory).
	 *
	 * @return alert type token.
	 */
	public abstract NmxField getType();
	
	/** Returns alert packet's payload.
	 *
	 * @return payload
	 */
	public abstract Collection<Triple> getTriples();
	
	/** Sets alert packet's payload.
	 *
	 * @param triples alert packet payload
	 */
	public abstract void setTriples(Collection<Triple> triples);
	
	/** Returns string displayed to WEBGUI.
	 * 
	 * @return string representation of payload.
	 */
	public abstract String getUserString();

	/** Returns true if passed in alert is equivalent to this.
	 *
	 * @param other alert to be compared
	 * @return true if equivalent
	 */
	public abstract boolean isDuplicate(Alert other);

    /**
     * @return digitizer time in milli-seconds.
     */
    public long getTimeInMillis() { return m_timeInMillis; }
    
    /** Sets digitizer time in milli-seconds based packet time.
     *
     * @param time milli-seconds
     */
    public void setTimeInMillis(long time) { m_timeInMillis = time; }
    
    /** Sets number of duplicate alerts represented by this alert.
     * 
     * @param numDuplicates the duplicate count
     */
    public void setNumDuplicates(int numDuplicates) { m_numDuplicates = numDuplicates; }
    
    /** Returns number of duplicate alerts represented by this alert.
     *
     * @return duplicate count
     */
    public int getNumDuplicates() { return m_numDuplicates; }
    
	/** Returns first resource of specified type.
	 * 
	 * <br><em>Mainly for use in subclasses.</em>
	 *
	 * @param type type of resource wanted
	 * @return resource of specified type
	 */
	@SuppressWarnings("unchecked")
	protected NmxField getResource(NmxField type) {
		// Looks the resource up in the global metadata model, not in this alert's own triples.
		NmxRdfModelReadOnly metaManager = MetadataFinder.getGlobal().getRdfModel();
		Collection<NmxField> resources = metaManager.getResourcesOfType(type, -1);
		// Returns the first resource the collection's iterator yields, or null when no resource of
		// that type exists.
		if (resources.size() > 0) {
			return resources.iterator().next();
		}
		return null;
	}

	/** Returns rdf value from first matching resource found in collection of triples.
	 *
	 * @param triples metadata triples
	 * @param resource matching resource
	 * @return first field in 'value' element of resource
	 */
	@SuppressWarnings("unchecked")
	protected NmxField getValue(Collection<Triple> triples, NmxField resource) {
		// A null resource, null triples or an empty collection all give null without building a
		// model.
		if (resource == null || triples == null || triples.size() < 1)
			return null;

		RdfModel bundle = RdfModelFactory.load(triples);
		RdfModel values = bundle.getWithSubjectPredicate(resource,
				PredefinedTokens.RDF_VALUE);
		// The first matching triple wins when the resource has several values.
		if (values.size() > 0)
			return values.iterator().next().getObjectField();
		return null;
	}

	/** Returns html label for metadata object.
	 *
	 * @param value metadata token (urn, type, object etc.)
	 * @return web ready html labels for metadata token
	 */
	protected String getLabel(NmxField value) {
		 // The token's own string is passed as the fallback label.
		 return LabelManager.instance().getHtmlLabel(value, value.getString());
	}
}
