package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * ResourceOwnerLocal groups a logical grouping of ConfigResources,
 * exposing the grouping as a grouping as well as a collection of
 * individual resources.  It is intended to be common functionality
 * for all local (non-composite) resources.  All resources
 * belonging to owner belong to the same view composite.
 */
public abstract class ResourceOwnerLocal extends AbstractResourceOwner implements ResourceChangeObservable
{
	/**
	 * Insertion order is kept, so getResources() and every loop over it (propose, accept, commit,
	 * the RDF builders) visit resources in the order they were added. Adding an existing URI again
	 * replaces the resource but keeps its original position.
	 */
	private final LinkedHashMap m_resourceUritoResource = new LinkedHashMap();
	private final NmxField m_type;
	private final int m_typeIndex;

	private volatile ResourceInfo m_cachedRdf = null;
	/**
	 * Mirrors the keys of the map above but has no order. getResourceUris() returns this set
	 * directly.
	 */
	private final Collection m_resourceUris = new HashSet();

	/**
	 * The subclass calls setChanged() before each notify, so every resourceValueChanged reaches
	 * these observers.
	 */
	private final Observable m_allResourceObservable = new ResourceOwnerObservable();

	private NmxField m_viewCompositeUri;

	/**
	 * Constructor.
	 *
	 * @param uri - the URI of this resource.
	 * @param type - the resource type of this configuration.
	 * @param typeIndex - the resource's type index number (indicates where
	 * 	this resource's configuration appears within the overall configuration)
	 * @param label - the Label to be used to label this configuration.
	 */
	protected ResourceOwnerLocal(NmxField uri, NmxField type, int typeIndex, Label label)
	{
		this(MyInstrumentId.get(), uri, type, typeIndex, label);
	}

	/**
	 * Constructor.
	 *
	 * @param id the instrument id
	 * @param uri - the URI of this resource.
	 * @param type - the resource type of this configuration.
	 * @param typeIndex - the resource's type index number (indicates where
	 * 	this resource's configuration appears within the overall configuration)
	 * @param label - the Label to be used to label this configuration.
	 */
	protected ResourceOwnerLocal(InstrumentId id, NmxField uri, NmxField type, int typeIndex, Label label)
	{
		super(id, uri, label);
		m_type = type;
		m_typeIndex = typeIndex;
	}

	/**
     * Second-phase constructor; loads resources values from configuration file.
     *
     * @param hasView indicates whether this resource's uri also references the view
     * 		for the resource.
     */
	protected void init(boolean hasView)
	{
		// With hasView false the view URI is null, which addMyViewRdf treats as "no own view" and
		// falls back to the default parent view.
		init(hasView ? AbstractViewGuru.getViewUriForFullyQualified(getInstrumentId(), getUri()) : null);
	}
    /**
     * Second-phase constructor; loads resources values from configuration file.
     *
     * @param viewCompositeUri the URI of the composite used for orientation.  If null, this
     * 		owner is assumed NOT to be reflected to a particular viewflower view.
     */
    protected void init(NmxField viewCompositeUri)
    {
    	// The view URI is stored before loadResources runs. The work is split from the constructor
    	// because addResources is abstract and subclass fields are not yet set while the super
    	// constructor runs.
    	setViewUri(viewCompositeUri);
        loadResources();
    }

    protected void setViewUri(NmxField group)
    {
    	m_viewCompositeUri = group;
    }

    public NmxField getViewUri()
    {
    	return m_viewCompositeUri;
    }

    /**
     * Gets the ResourceInfo's resourcetype for representing this ResourceOwner.
     *
     * @return the ResourceInfo's resource type used to represent this group.
     */
    public NmxField getType()
    {
    	return m_type;
    }

	/**
	 * Retrieves this owner's index number.   The index number is the ordering of
	 * this resource relative to other resources in the saved configuration.
     *
     * @return the index number of this resource.
	 */
	public int getTypeIndex()
	{
		return m_typeIndex;
	}

    /**
	 * Add an observer to be notified when the specified resource
	 * is changed.  This observer is NOT notified if the records
	 * of the RDF receiver are modified.
	 *
	 * @param o the Observer to be notified.
	 * @param resourceUri the Uri of the resource that, if changed,
	 * 	causes the observer to be notified.
	 */
	public void addResourceObserver(Observer o, NmxField resourceUri)
	{
		try
		{
			// getResource returns null for a URI this owner does not hold. The resulting
			// NullPointerException is turned into IllegalArgumentException below. A resource that
			// is not an Observable throws ClassCastException instead, which is not caught.
			Observable observable = (Observable)getResource(resourceUri);
			observable.addObserver(o);
		}
		catch (NullPointerException e)
		{
			Log.error(this, 12, "Resource " + resourceUri + " is not owned by " + getUri(), e);
			throw new IllegalArgumentException("Resource " + resourceUri + " is not owned by " + getUri());
		}
	}

	/**
	 * Add an observer to be notified when ANY resource belonging to this Owner is changed.
	 * This gets notified if any resource notifies its observers.  This observer is NOT
	 * notified if the records of the RDF receiver are modified.
	 *
	 * @param o the Observer to be notified.
	 */
	public synchronized void addAllResourceObserver(Observer o)
	{
		m_allResourceObservable.addObserver(o);
	}

	/**
	 * Removes an Observer from those notified when ANY resource belonging to this Owner is changed.
	 */
	public synchronized void removeAllResourceObserver(Observer o)
	{
		m_allResourceObservable.deleteObserver(o);
	}

	/**
	 * Removes the specified observer from observing the specified resource.
	 *
	 * @param o the observer
	 * @param resourceUri the resourceUri
	 */
	public synchronized void removeResourceObserver(Observer o, NmxField resourceUri)
	{
		try
		{
			Observable observable = (Observable)getResource(resourceUri);
			observable.deleteObserver(o);
		}
		catch (NullPointerException e)
		{
			Log.error(this, 13, "Resource " + resourceUri + " is not owned by " + getUri(), e);
			throw new IllegalArgumentException("Resource " + resourceUri + " is not owned by " + getUri());
		}
	}

	/**
	 * Indicates to the ResourceOwner that the value of the
	 * specified resource has changed and that interested
	 * observers should be notified.  This causes the
	 * ResourceOwner to notify those Observables interested in the
	 * particular resource, as well as those Observables interested
	 * in ANY of the resources for this ResourceOwner.
	 *
	 * NOTE:  Observers are NOT notified of changes to the RDF records,
	 * such as the resource label, comment, etc.
	 *
	 * @param resourceUri - URI of the Resource whose VALUE has changed.
	 */
	protected void resourceValueChanged(NmxField resourceUri)
	{
		try
		{
			// The cache is dropped before anyone is notified, so an observer that reads getData()
			// sees the new value.
			dumpCache();
			Observable observable = (Observable)getResource(resourceUri);
			// The resource's own observers are notified first, then the owner-wide ones. Both
			// receive the resource URI as the argument.
			observable.notifyObservers(resourceUri);
			m_allResourceObservable.notifyObservers(resourceUri);
		}
		catch (NullPointerException e)
		{
			Log.error(this, 14, "Resource " + resourceUri + " is not owned by " + getUri(), e);
			throw new IllegalArgumentException("Resource " + resourceUri + " is not owned by " + getUri());
		}
	}

	/**
	 * Applies the ResourceValue associated with the specified resource
	 * if and only if the value is valid.
	 *
	 * NOTE:  Does not ask the owner's owner to verify the potential value.
	 *
	 * @param theResource the ConfigResource in question.
	 * @param theValue the potential value of the resource.
	 *
	 * @throws ValidationException if the new value is NOT acceptable.
	 */
	protected void applyResourceValueIfValid(ConfigResource theResource, NmxField theValue) throws ValidationException
	{
		// If the value is rejected this throws ValidationException, so no change notification is
		// sent.
		theResource.setValueIfValid(theValue);
		resourceValueChanged(theResource.getUri());
	}


	/**
	 * Adds the configuration data for the receiver to the specified
	 * RDFStream object.
	 *
	 * @param rdf a RDFStream to receive the data.
	 * @param parentResourceUri a URI representing the parent resource that owns this
	 * 	resource.
	 */
	public synchronized void addRdf(ResourceInfo rdf, NmxField parentResourceUri) throws Exception
	{
		// A null parent adds only this owner's triples, with no part link above it.
		if (parentResourceUri != null)
			rdf.addPart(parentResourceUri, getUri());

		// If the configuration information of all of specified resources is retrieved from a cache,
		// but this cache is out of date, then the dumpCache() method should be
		// overridden. Likewise, if the configuration information of at least one
		// of this ResourceOwners fields is manually changed, then the dumpCache()
		// method should be called by the class responsible for the change.
		ResourceInfo cachedData = getCachedRdf();
		// The cache already holds the triples of the plain resources and the part links to every
		// child. Child owners are not in it, so they add their own RDF in the loop below.
		rdf.addTriples(cachedData);

		Iterator i = getResources().iterator();
		while (i.hasNext())
		{
			Resource resource = (Resource)i.next();
			if (resource.isOwner())
				resource.addRdf(rdf, getUri());
		}
	}

	public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru, NmxField defaultParentView)
	{
		NmxField myViewUri = addMyViewRdf(rdf, viewGuru, defaultParentView);

		// Null only when this owner has no view URI and the default parent view is also null. In
		// that case no child view RDF is added.
		if (myViewUri != null)
		{
			Collection resources = getResources();
			addResourcesViewRdf(rdf, viewGuru, myViewUri, resources);
		}
	}

	/**
	 * Override to specify a particular set of resources to appear under the given parent view.
	 * Invoked from addMyViewRdf(), and only if that method did not return null.
	 *
	 * @param rdf
	 * @param viewGuru
	 * @param myViewUri - passed from addMyViewRdf()
	 * @param resources
	 */
	protected void addResourcesViewRdf(ResourceInfo rdf, ViewGuru viewGuru, NmxField myViewUri, Collection resources)
	{
		Iterator it = resources.iterator();
		while (it.hasNext())
		{
			Resource resource = (Resource)it.next();
			resource.addViewRdf(rdf, viewGuru, myViewUri);
		}
	}

	/**
	 * Adds the view rdf entries for my owner's view,
	 * but does not issue view rdf calls to the owner's resources, allowing
	 * subsets or different orderings of the resources to be issued.
	 *
	 * @param viewRdf
	 * @param viewGuru
	 * @param defaultParentView
	 * @return the view of this owner.
	 */
	protected NmxField addMyViewRdf(ResourceInfo viewRdf, ViewGuru viewGuru, NmxField defaultParentView)
	{
		NmxField parentView = viewGuru.determineParentView(getType(), getTypeIndex(), getUri(), getViewUri(), defaultParentView);
		NmxField myViewUri = getViewUri();

		if ( myViewUri != null )
		{
			setViewComposite(viewRdf, myViewUri);

			// With a parent view, this view is placed in that composite at the computed order.
			// Without one, the view is bound directly to this owner's model.
			if (parentView != null)
			{
				int order = determineOrder(viewRdf, viewGuru, parentView, myViewUri, getType());

	 			viewRdf.addViewToComposite(parentView, myViewUri, getUri(), order);
			}
			else
				viewRdf.setModelForView(myViewUri, getUri());
			// The label is applied to the view only when this owner has its own view.
			Label label = getLabel();
			if (label != null)
				viewRdf.setLabel(myViewUri, label);
		}
		else
			myViewUri = defaultParentView;
		return myViewUri;
	}

	protected int determineOrder(ResourceInfo rdf, ViewGuru viewGuru, NmxField parentView, NmxField myViewUri, NmxField type)
	{
		return viewGuru.determineOrder(rdf, parentView, getUri(), type, myViewUri, 0);
	}

	protected void setViewComposite(ResourceInfo rdf, NmxField myViewUri)
	{
		rdf.setViewComposite(myViewUri);
	}

	/**
	 * Retrieves the RDF bundle associated with this resource, NOT
	 * including any parts.
	 *
	 * @return the RDF associated with this resource.
	 */
	public MetaBundle getData()
	{
		// Contains only this owner's data triples. getDataForAll below also gathers, recursively,
		// the data of every child owner.
		return new MetaBundle(getCachedRdf().getDataTriples());
	}

	public MetaBundle getDataForAll()
	{
		MetaBundle result = new MetaBundle(getCachedRdf().getDataTriples().getTriples());
		Iterator it = getResources().iterator();
		while (it.hasNext())
		{
			Resource resource = (Resource)it.next();
			if (resource.isOwner())
				result.addTriples(((ResourceOwner)resource).getDataForAll().getTriples());
		}
		return result;
	}

	public MetaBundle getMetadata()
	{
		return new MetaBundle(getCachedRdf().getMetadataTriples());
	}

	protected ResourceInfo getCachedRdf()
	{
		// The first check skips locking once the cache is built. The second check, made under the
		// lock, stops two racing threads from both building it.
		ResourceInfo cached = m_cachedRdf;
		if (cached == null)
		{
			synchronized (this)
			{
				cached = m_cachedRdf;
				if (cached == null)
				{
					cached = getFreshRdf();
					m_cachedRdf = cached;
				}
			}
		}
		return cached;
	}

	/**
	 * dummy way to dump rdf cache when input changes
	 */
	protected synchronized void dumpCache()
	{
		// The next getCachedRdf() call rebuilds the cache from the current resource values.
		m_cachedRdf = null;
	}


	private ResourceInfo getFreshRdf()
	{
		ResourceInfo result = new ResourceInfo();
		// The owner's own triples go in first, then those of its resources.
		addMyFreshRdf(result);
		addResourcesFreshRdf(result, getResources());
		return result;
	}

	protected void addResourcesFreshRdf(ResourceInfo result, Collection resources)
	{
		Iterator i = resources.iterator();
		while (i.hasNext())
		{
			Resource resource = (Resource)i.next();
			// Child owners add no triples here, but every child, owner or not, gets a part link
			// from this owner.
			if (!resource.isOwner())
				addConfigResourceRdf(result, resource);
			result.addPart(getUri(), resource.getUri());
		}
	}

	/**
	 * Override for additional operations.
	 *
	 * @param rdf the rdf for this MetaGroup
	 */
	protected void addMyFreshRdf(ResourceInfo rdf)
	{
		rdf.setType(getUri(), getType());

		if (getLabel() != null)
			rdf.setLabel(getUri(), getLabel());
	}

	private void addConfigResourceRdf(ResourceInfo rdf, Resource resource)
	{
		try
		{
			resource.addRdf(rdf, getUri());
		}
		catch (Exception e)
		{
			// A failure for one resource is logged and skipped, so the rest of the cache is still
			// built.
			Log.error(this, 92, "Could not get RDF for " + resource.getUri(), e);
		}
	}


	/**
	 * Loads the resources allocates to this ResourceOwner.  The information is initialized with
	 * data from the global ConfigService.
	 */
	protected void loadResources()
	{
		// Resources are created and registered before any saved values are applied. Registration
		// happens even when there is no configuration or it fails to parse.
		addResources();
		registerAllResources();
		try
		{
			TriplesBundle config = getConfigService().getSaver().getConfig();
			if ( config != null )
			{
				final ResourceInfo data = new ResourceInfo(config);
				// Only resources named in the saved configuration change. If one fails, the values
				// already applied stay, the cache is not dropped, and the error is logged below.
				initialize(data);
				// initialize changed resource values, so the cached RDF is stale.
				dumpCache();
			}
			else
			{
				Log.warning(this, 11, "No configuration file.  Using default values.");
			}
		}
		catch (Exception e)
		{
			// The parse failure is logged only when error logging is enabled. Either way the
			// defaults are kept.
			if (Log.isError())
				Log.error(this, 10, "Error parsing configuration file.  Using default values: ", e);
		}
	}


	/**
	 * Registers all of the resources with the global ConfigService.  Invoked before
	 * initializing the resources with data retrieved from an existing configuration file.
	 */
	protected void registerAllResources()
	{
		Iterator it = getResources().iterator();
		while (it.hasNext())
		{
			Resource resource = (Resource)it.next();
			getResourceRegistry().registerResource(resource);
		}
	}

	/**
	 * Adds the ConfigResources, ResourceCheckers, and GroupUriMap relevant to this ResourceOwner.
	 */
	protected abstract void addResources();


	/**
	 * Adds the specified resource to this owner.
	 *
	 * @param theResource the ConfigResource
	 */
	protected void addResource(ConfigResource theResource)
	{
		// A resource with the same URI replaces the earlier one. The URI set is unchanged, because
		// it is a set.
		m_resourceUritoResource.put(theResource.getUri(), theResource);
		m_resourceUris.add(theResource.getUri());
	}

	/**
	 * Adds the specified resource group to this owner.
	 *
	 * @param resourceGroup the ResourceOwner representing the resource group.
	 */
	protected void addResourceGroup(ResourceOwner resourceGroup)
	{
		m_resourceUritoResource.put(resourceGroup.getUri(), resourceGroup);
		m_resourceUris.add(resourceGroup.getUri());
	}

	/**
	 * Deletes the specified resource group to this owner.
	 *
	 * @param resourceGroup the ResourceOwner representing the resource group.
	 */
	protected void deleteResourceGroup(ResourceOwner resourceGroup)
	{
		NmxField uri = resourceGroup.getUri();
		m_resourceUritoResource.remove(uri);
		m_resourceUris.remove(uri);
		// The cached RDF holds a part link to the removed group, so it must be rebuilt.
		dumpCache();
	}


	/**
	 * Adds the specified ConfigResource to this System.
	 *
	 * @param theResource a means of adding extensibility to this API.
	 */
	protected void addConfigurableResource(ConfigResource theResource)
	{
		addResource(theResource);
	}

    public void initApplyTransaction()
    {
        Iterator it = getResources().iterator();
        while (it.hasNext())
        {
            Resource resource = (Resource)it.next();
            // Only resources with children are recursed into. Leaf resources are left untouched.
            if (resource.hasChildren())
            {
                ((ResourceOwner)resource).initApplyTransaction();
            }
        }
	}


	/**
	 * Uses the specified ResourceInfo to test whether the
	 * resources supported by this owner are valid values for
	 * the resource.<br>
	 * Initialize the ResourceOwner using initialize ().
	 *
	 * NOTE: most implementations should be synchronized to ensure
	 * thread safety.	One potential race condition is:
	 * calling propose() with bad values while using dynamic
	 * valid values.  The validator may return true, but
	 * during commit() the dynamic valid values change
	 * invalidating the value set.
	 *
	 * @param proposal the RDF currently being applied
	 * @param messages a List to use to collect messages during
	 * 	the proposal.
	 * @return true if the proposal caused a valid candidate.
	 * @throws ValidationException if the prospective value
	 * is NOT acceptable.
	 */
	public boolean propose(ResourceInfo proposal, List messages) throws ValidationException
	{
		boolean result = false;
		Iterator it = getResources().iterator();
		while (it.hasNext())
		{
			Resource resource = (Resource)it.next();
			// The loop does not stop at the first match. Each resource whose proposal applied is
			// verified, and the result is true if any applied.
			if (resource.propose(proposal, messages))
			{
				result = true;
				resource.verify (messages);
			}
		}
		return result;
	}
	public void internalize(MetaBundle external, MetaBundle internal, NmxField ownerType, int ownerTypeIndex)
	{
		Iterator resources = getResources().iterator();
		while (resources.hasNext())
		{
			Resource resource = (Resource)resources.next();
			// Children receive this owner's type and index, not the values passed in.
			resource.internalize(external, internal, getType(), getTypeIndex());
		}
	}


	/**
	 * Initializes a portion of the configuration.  Resources whose values
	 * are not referenced from the RDF remain unchanged.
	 *
	 * @param rdf the configuration information used to initialize.
	 * @throws ValidationException if one of the resources is cannot be initialized.
	 */
	protected void initialize (final ResourceInfo rdf) throws ValidationException
	{
		Iterator i = getResources().iterator();
		while (i.hasNext())
		{
			Resource resource = (Resource)i.next();
			// Child owners are skipped. Resources with no value in the RDF keep their current
			// value.
			if (!resource.isOwner())
			{
				NmxField nextValue = rdf.getValue(resource.getUri());
				if (nextValue != null)
				{
					((ConfigResource)resource).setProposed(nextValue);
					try
					{
						((ConfigResource)resource).initialize();
					}
					catch (ValidationException e)
					{
						// The owner label is prefixed to the resource label, e.g. owner "GPS" and
						// resource "Mode" give "GPS:Mode".
						e.setResourceLabel(getLabelString() + ':' + e.getResourceLabel());
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Clears the proposed flag of the particular ConfigResources, if any, belonging to this ResourceOwner.
	 * In particular, only the ConfigResources' proposals, not the proposals of the ResourceOwners, are so cleared.
	 */
	public void clearProposed()
	{
		Iterator it = getResources().iterator();
		while (it.hasNext())
		{
			((Resource)it.next()).clearProposed();
		}
	}

	/**
	 * Make this configuration part of the running system's
	 * configuration.
	 *
	 * @param messages a List to receive message about the
	 * 	acceptance process.  The client should initialize
	 * 	this value to an empty List.
	 * @return true if any of this receiver's resources were
	 * 	accepted successfully.
	 */
	public boolean accept(List messages) throws ValidationException
	{
		boolean result = false;
		Iterator it = getResources().iterator();
		while (it.hasNext())
		{
			Resource resource = (Resource)it.next();
			boolean changeAccepted = resource.accept(messages);
			// Accepted child owners neither set the result nor trigger a notification here. Only
			// accepted plain resources do.
			if (changeAccepted && !resource.isOwner())
			{
				resourceValueChanged(resource.getUri());
				result = true;
			}
		}
		return result;
	}

	/**
	 * Commit this configuration as the saved configuration.
	 *
	 * @param messages a List to receive message about the
	 * 	commitment process.  The client should initialize
	 * 	this value to an empty List.
	 */
	public void commit(List messages) throws CommitException
	{
        ConfigSaver saver = ConfigServiceFinder.get().getSaver(getInstrumentId());
		// This owner is added to the saver before its children commit.
		saver.addConfig(this);

		Iterator it = getResources().iterator();
		while (it.hasNext())
		{
			Resource resource = (Resource)it.next();
			resource.commit(messages);
		}
	}

	public Collection getResourceUris()
	{
		// The live set is returned, so changes made through it alter this owner's set.
		return m_resourceUris;
	}

	protected ResourceOwnerFactory getResourceOwnerFactory()
	{
		return ((GlobalConfigServiceImpl)(ConfigServiceFinder.get())).getConfigService(getInstrumentId()).getResourceOwnerFactory();
	}


	public Resource getResource(NmxField uri)
	{
		return (Resource)m_resourceUritoResource.get(uri);
	}

	public Collection getResources()
	{
		// A live view of the map in insertion order; later adds and deletes show through.
		return m_resourceUritoResource.values();
	}

	static class ResourceOwnerObservable extends Observable
	{
		public void notifyObservers()
		{
			// Observable.notifyObservers does nothing unless the changed flag is set, so it is set
			// on every call.
			setChanged();
			super.notifyObservers();
		}

		public void notifyObservers(Object arg)
		{
			setChanged();
			super.notifyObservers(arg);
		}
	}

}
