package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Abstract class provides functionality for RDF and
 *  notification handling
 */
public abstract class AbstractResourceHelper implements Observer
{
	private final TemplatedEntry m_entry;
	// only a single streaming observer is kept
	private Observer m_observer;
	private ResourceInfo m_rdf;
	
	/**
	 * Builds the RDF before registering as an observer. A failure to build it is only logged, so
	 * the helper is still constructed and registered, and getResourceInfo may not reflect a
	 * complete RDF until the next update.
	 */
	public AbstractResourceHelper(TemplatedEntry entry)
	{
		super();
		if( entry == null ){
			throw new IllegalArgumentException("Invalid TemplatedEntry: NULL");
		}

		m_entry = entry;
		try
		{
			// Called from the constructor, so a subclass override runs before the subclass's own
			// field initialisers have run.
			initializeRDFAndUpdateValues();
		}
		catch( Exception e ){
			Log.error(this, 1, "Problem of creating RDF", e);
		}
		registerObserver();
	}
	
	/**
	 * Every element must be a TemplatedEntry; any other type throws ClassCastException.
	 */
	protected void addAllResourceGroup(Collection resourceGroup) {
		Iterator it = resourceGroup.iterator();
		while (it.hasNext()) {
			TemplatedEntry te = (TemplatedEntry)it.next();
			te.addAllResourceObserver(this);
		}
	}

	
	/**
	 * Initializes the resource description file.
	 */
	protected void initializeRDF()
	throws Exception
	{	
		m_rdf = null;
		m_rdf = new ResourceInfo();
			
		getTemplatedEntry().addRdf(m_rdf, null);
	}
	
	/**
	 * 
	 * @return the RDF which resulted from the last RDF initialization
	 */
	protected ResourceInfo getResourceInfo()
	{
		return m_rdf;
	}
	
	/**
	 * 
	 * @param parentType
	 * @param type
	 * @return the value resource of the given parent and type, searching
	 * 			all resources in the RDF
	 */
	protected NmxField getResourceValue(final NmxField parentType, final NmxField type)
	{
		// Throws NullPointerException if no RDF has been built yet.
		final ResourceInfo rdf=getResourceInfo();
		final NmxField resourceUri = rdf.getResource(parentType,-1, type,-1);

		return rdf.getValue(resourceUri);
	}

	/**
	 * 
	 * @return the templated entry this helper was created for
	 */
	protected TemplatedEntry getTemplatedEntry(){
		return m_entry;
	}
	
	protected NmxField getTableEntryType()
	{
		return getTemplatedEntry().getType();
	}

	/**
	 * Null in gives null out. Non-boolean fields are parsed from their string, so any text other
	 * than "true" (ignoring case) becomes false.
	 */
	protected static NmxBoolean getBoolean(final NmxField field){
		if( field==null ){
			return null;
		}
		else if( field.isBoolean() ){
			return (NmxBoolean) field; 
		}
		else {
			return new NmxBoolean(Boolean.valueOf(field.getString()));
		}
	}
	
	/**
	 * Null in gives null out. Non-numeric fields are parsed after trimming, so " 42 " gives 42 and
	 * non-integer text throws NumberFormatException.
	 */
	protected static NmxNumber getInteger(final NmxField field){
		if( field==null ){
			return null;
		}
		else if( field.isNumber() ){
			return (NmxNumber) field; 
		}
		else {
			return NmxNumber.get(Integer.parseInt(field.getString().trim()));
		}
	}
	
	/**
	 * Register with Resource Observer and then the resourceList, so a change
	 * to any resource will be observed. 
	 */
	public void registerObserver()
	{
		m_entry.addAllResourceObserver(this);
		this.addAllResourceGroup(m_entry.getResourceGroups());
	}
	
	/**
		Update is implemented to initialize the RDF and notify changes
	*/
	public void update(final Observable observable, final Object arg)
	{
		// Exceptions from rebuilding or notifying are logged; the streaming observer is not told
		// when a rebuild fails.
		try{
			initializeRDFAndUpdateValues();
			notifyObserver();
		}catch(Exception e){
			Log.error(this, 1, "Problem of updating RDF", e);
		}
	}
	
	/**
	 * Notify the observer that the object being observed changed
	 */
	protected void notifyObserver()
	{
		// The observer is called with null for both arguments and must not rely on them.
		if (m_observer != null)
			m_observer.update(null, null);
	}
	
	/**
	 * Initialize the RDF, and update any values required in the implementation
	 */
	protected abstract void initializeRDFAndUpdateValues()
	throws Exception;
	
	
	/**
	 * Register with an observer
	 */
	public void registerStreamingObserver( final Observer observer)
	{
		// Replaces any earlier observer, since only one is kept; passing null stops notifications.
		m_observer = observer;
	}
	
	/**
	 * 
	 * @return the type of the templated entry
	 */
	public NmxField getType(){
		return m_entry.getType();
	}
}
