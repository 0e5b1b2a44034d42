/*
 * Keeps a numbered list of templated entries built from one lazily created Template, and moves
 * them through the propose, accept and commit steps inherited from ResourceOwnerLocal. propose()
 * stages new entries numbered from 1, one for each proposed resource of the template's base type.
 * accept() then deletes every current entry and installs the staged ones. addTemplatedEntry() and
 * deleteTemplatedEntry() change the live list one entry at a time and tell registered observers.
 * m_nextIndex holds the number for the next added entry; initialize() and accept() reset it, and
 * commit() drops saved base-type resources that no longer match a live entry.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.rdf.MetaBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class TemplateOwner extends ResourceOwnerLocal
{
	/**
	 * Set of every resource type found in a sample entry, filled once by getEntryPartTypes() and
	 * only read after that.
	 */
	private HashSet m_types;

	/**
	 * Live entries, created on demand by getEntries(); accept() sets it to null so that the
	 * getEntries() call inside addEntry() starts a new list.
	 */
	private Collection m_entries;

	/**
	 * Number for the next entry from addTemplatedEntry(); initialize() and accept() set it to one
	 * above the highest number in use.
	 */
	private int m_nextIndex = 1;

	/**
	 * Entries staged by propose(); null means nothing is staged, and accept() then keeps the
	 * current entries.
	 */
	private Collection m_proposedEntries;

	private Template m_template;
	
	/**
	 * Registered observers; the list is created by the first addObserver() call, so null means
	 * nobody listens.
	 */
	private Collection m_observers;

	protected TemplateOwner(NmxField uri, Label label)
	{
		super(uri, PredefinedTokens.NMX_TYPE_TEMPLATEOWNER, -1, label);
	}

	/**
	 * Left empty because the children of this owner are its entries, which are added through
	 * addEntry().
	 */
	protected void addResources()
	{

	}

	public boolean hasTemplate()
	{
		return true;
	}

	/**
	 * createEntry() calls this for every entry, and getEntryPartTypes() also calls it with 0 for
	 * its sample entry.
	 */
	protected abstract Label getEntryLabel(int number);

	/**
	 * Built on the first call only, so the base type and base type index always come from the same
	 * template.
	 */
	public final Template getTemplate()
	{
		if (m_template == null)
		{
			m_template = createTemplate();
		}
		return m_template;
	}

	protected abstract Template createTemplate();


	/*
	 * @see ca.syberia.cfg.Resource#setViewComposite(ca.syberia.cfg.ResourceInfo,
	 *      ca.syberia.field.NmxField)
	 */
	protected void setViewComposite(ResourceInfo rdf, NmxField myViewUri)
	{
		rdf.setViewCompositeTemplateOwner(myViewUri);
	}

	/*
	 * @see ca.syberia.cfg.ResourceOwner#internalize(ca.syberia.rdf.MetaBundle,
	 *      ca.syberia.rdf.MetaBundle, ca.syberia.field.NmxField, int)
	 */
	public void internalize(MetaBundle external, MetaBundle internal,
			NmxField ownerType, int ownerTypeIndex)
	{
		// Each base-type resource is tagged with the base type, and with the type index when that
		// index is not negative, before its whole tree is copied into internal.
		Collection baseResources = external.getResourcesOfType(getBaseType(),
				getBaseTypeIndex());
		Iterator it = baseResources.iterator();
		while (it.hasNext())
		{
			NmxField baseResource = (NmxField) it.next();
			//need to set type on the RDF.. where does this belong?
			internal.setType(baseResource, getBaseType());
			if (getBaseTypeIndex() > -1)
				internal.setTypeIndex(baseResource, getBaseTypeIndex());
			external.copyTree(baseResource, internal);
		}
	}

	/**
	 * Base type index of the template.
	 */
	private int getBaseTypeIndex()
	{
		return getTemplate().getBaseTypeIndex();
	}

	/**
	 * Base type of the template.
	 */
	private NmxField getBaseType()
	{
		return getTemplate().getBaseType();
	}


	/*
	 * @see ca.syberia.cfg.ResourceOwnerLocal#propose(ca.syberia.cfg.ResourceInfo,
	 *      java.util.List)
	 */
	public boolean propose(ResourceInfo proposal, List messages)
			throws ValidationException
	{
		// super.propose() still runs for its own checks and messages, but its result is returned
		// only when the proposal holds no base-type resources.
		boolean result = super.propose(proposal, messages);

		Collection entryResources = proposal.getResources(getBaseType(),
				getBaseTypeIndex());

		//propose new ones
		if (entryResources != null && entryResources.size() >= 1)
		{
			// Staged entries are numbered in the order the proposal yields them, whatever numbers
			// they had before: three proposed resources become entries 1, 2 and 3.
			int index = 1;
			m_proposedEntries = new ArrayList(entryResources.size());
			Iterator it = entryResources.iterator();
			while (it.hasNext())
			{
				NmxField uri = (NmxField) it.next();
				// No entry is copied here; setValues() fills the new entry from the proposal's
				// resource instead.
				TemplatedEntry entry = createEntry(index, null);
				entry.setValues(proposal, uri);
				m_proposedEntries.add(entry);
				index++;
			}
			return true;
		}
		return result;
	}


	/*
	 * @see ca.syberia.cfg.Resource#accept(java.util.List)
	 */
	public boolean accept(List messages) throws ValidationException
	{
		boolean result = super.accept(messages);
		if (m_proposedEntries == null)
			return result;

		// The whole list is replaced, so each current entry's resource group is deleted, even when
		// the proposal holds the same entry again.
		if (m_entries != null && m_entries.size() > 0)
		{
			messages.add("All current Library entries are being deleted");
			Iterator old = m_entries.iterator();
			while (old.hasNext())
				deleteResourceGroup((TemplatedEntry) old.next());
		}
		m_entries = null; //clean for gc
		Iterator it = m_proposedEntries.iterator();
		while (it.hasNext())
		{
			TemplatedEntry next = (TemplatedEntry) it.next();
			// These entries reach observers only through the list; addTemplatedEntry() is the only
			// shown path that calls notifyEntryAdded().
			addEntry(next);
		}
		// Staged entries are numbered 1 to n, so the next added entry gets n + 1; after accepting
		// 3 entries it gets 4.
		m_nextIndex = m_proposedEntries.size() + 1;
		// Clearing the stage makes a later accept() with no new propose() keep the list.
		m_proposedEntries = null;
		return true;
	}

	public ConfigResponse deleteTemplatedEntry(NmxField entryToDelete)
	{
		if (entryToDelete == null)
			return new ConfigResponse(ConfigResponse.ERROR,
					ConfigResponse.DELETE, getLabel().get().getString(),
					"No entry specified");


		//Find Resource with entryUri
		TemplatedEntry entry = null;
		// Linear search by URI equality; the first match is taken.
		Iterator it = getEntries().iterator();
		while (it.hasNext())
		{
			TemplatedEntry aEntry = (TemplatedEntry) it.next();
			if (aEntry.getUri().equals(entryToDelete))
			{
				entry = aEntry;
				break;
			}
		}

		if (entry != null)
		{
			// The entry leaves the list and loses its resource group before observers are called,
			// so they already see the list without it.
			getEntries().remove(entry);
			deleteResourceGroup(entry);
			notifyEntryDeleted(entry);
		}
		
		if (entry == null)
			return new ConfigResponse(ConfigResponse.ERROR,
					ConfigResponse.DELETE, getLabel().get().getString(),
					"Could not find resource to delete.");

		//let the client know it passed
		return new ConfigResponse(ConfigResponse.INFO, ConfigResponse.DELETE,
				getLabel().get().getString(), "Deleted");
	}


	/**
	 * copy setup of entryToCopy
	 * 
	 * @param entryToCopy
	 */
	public TemplatedEntry addTemplatedEntry(NmxField entryToCopy)
	{
		// The number is taken before the entry exists; accept() restarts it after the accepted entries.
		int index = getNextEntryIndex();
		// A non-null entryToCopy makes the new entry start with that resource's values.
		TemplatedEntry entry = createEntry(index, entryToCopy);
		addEntry(entry);
		notifyEntryAdded(entry);
		return entry;
	}

	/**
	 * Shared by accept(), addTemplatedEntry() and initialize(), so the entry list and the child
	 * resource groups change together.
	 */
	private void addEntry(TemplatedEntry entry)
	{
		getEntries().add(entry);
		addResourceGroup(entry);
		dumpCache(); //set dirty
	}



	private TemplatedEntry createEntry(int number, NmxField entryUriToCopy)
	{
		ResourceOwner entryToCopy = null;
		// The URI is resolved among this owner's resources, and the cast needs it to name a
		// ResourceOwner.
		if (entryUriToCopy != null)
			entryToCopy = (ResourceOwner) getResource(entryUriToCopy);

		TemplatedEntry entry = TemplatedEntry.create(getRdf(), number,
				getEntryLabel(number), getTemplate(), true, entryToCopy);
		return entry;
	}

	private ResourceInfo getRdf()
	{
		return getConfigService().getRdf();
	}

	public Collection getEntryPartTypes()
	{
		if (m_types == null)
		{
			m_types = new HashSet(getEntries().size());
			// A throwaway entry numbered 0 is built only to read its resource tree; it is never
			// passed to addEntry().
			TemplatedEntry entry = createEntry(0, null);
			Collection resources = entry.getResources();
			addTypes(m_types, resources);
		}
		return m_types;
	}

	/**
	 * Walks the tree depth first, casting each resource that reports children to
	 * ResourceOwnerLocal to reach them; repeated types collapse because the caller passes a
	 * HashSet.
	 */
	private void addTypes(Collection types, Collection resources)
	{
		Iterator it = resources.iterator();
		while (it.hasNext())
		{
			Resource resource = (Resource) it.next();
			types.add(resource.getType());
			if (resource.hasChildren())
				addTypes(types,
						((ResourceOwnerLocal) resource).getResources());
		}
	}

	private int getNextEntryIndex()
	{
		// Post-increment: the current number is returned and the next one stored, so if 4 is
		// returned, 5 is stored.
		return m_nextIndex++;
	}

	protected void initialize(ResourceInfo rdf) throws ValidationException
	{
		int highestNumber = 0;
		// Entries are rebuilt from this owner's parts of the base type, and each entry's number is
		// the index inside its URI.
		Collection entryResources = rdf.getPartsOfType(getUri(),
				getBaseType());

		Iterator it = entryResources.iterator();
		while (it.hasNext())
		{
			NmxField resource = (NmxField) it.next();
			int number = NmxFieldFactory.getIndex(resource);
			// The highest number is tracked so that new entries never reuse one: parts numbered 1,
			// 2 and 5 set m_nextIndex to 6.
			if (number > highestNumber)
				highestNumber = number;

			TemplatedEntry newEntry = TemplatedEntry.recreate(rdf,
					number, getEntryLabel(number), getTemplate(), false);

			// Each recreated entry internalizes this owner's metadata into a fresh bundle, then
			// initializes from the cached RDF before it is added.
			MetaBundle internal = new MetaBundle(rdf.size());
			//make it readable
			newEntry.internalize(getMetadata(), internal, null, -1);
			newEntry.initialize(getCachedRdf());
			addEntry(newEntry);
		}
		m_nextIndex = highestNumber + 1;
	}

	public void clearProposed()
	{
		// Forwards to each live entry only; m_proposedEntries is left unchanged.
		Iterator it = getEntries().iterator();
		while (it.hasNext())
		{
			((TemplatedEntry) it.next()).clearProposed();
		}
	}

	public Collection getEntries()
	{
		// Never returns null, and it returns the field itself, so callers such as
		// deleteTemplatedEntry() change the live list directly.
		if (m_entries == null)
			m_entries = new ArrayList();
		return m_entries;
	}

	protected TemplatedEntry getEntry(NmxField uri)
	{
		return (TemplatedEntry) getResource(uri);
	}

	public void addObserver(TemplateOwnerObserver observer)
	{
		// Observers are called in the order they registered; registering the same observer twice
		// makes it be called twice.
		if (m_observers == null)
			m_observers = new ArrayList();
		m_observers.add(observer);
	}

	private void notifyEntryAdded(TemplatedEntry entry)
	{
		if (m_observers != null)
		{
			Iterator it = m_observers.iterator();
			while (it.hasNext())
			{
				TemplateOwnerObserver observer = (TemplateOwnerObserver) it.next();
				observer.entryAdded(entry);
			}
		}
	}

	private void notifyEntryDeleted(TemplatedEntry entryToDelete)
	{
		if (m_observers != null)
		{
			Iterator it = m_observers.iterator();
			while (it.hasNext())
			{
				TemplateOwnerObserver observer = (TemplateOwnerObserver) it.next();
				observer.entryDeleted(entryToDelete);
			}
		}
	}


	public void commit(List messages) throws CommitException
	{
		ConfigSaver saver = ConfigServiceFinder.get().getSaver(getInstrumentId());
		//find deleted template resources
		Set myTemplatedEntryUris = new HashSet();
		for (Iterator i = getEntries().iterator(); i.hasNext(); )
            myTemplatedEntryUris.add(((TemplatedEntry) i.next()).getUri().getString());
        ResourceInfo configSaverConfig = new ResourceInfo(saver.getConfig());
        for (Iterator i = configSaverConfig.getResourcesOfType(getBaseType()).iterator();
                i.hasNext(); )
        {
            NmxField configSaverTemplateResourceUri = (NmxField) i.next();
            if (!myTemplatedEntryUris.contains(configSaverTemplateResourceUri.getString()))
                saver.removeConfig(configSaverTemplateResourceUri);
        }
        // The pruning must come before this owner is added and each child resource commits with
        // the same message list.
        saver.addConfig(this);
        for (Iterator it = getResources().iterator(); it.hasNext(); )
        {
            Resource resource = (Resource) it.next();
            resource.commit(messages);
        }

	}
}
