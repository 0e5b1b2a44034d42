/*
 * Builds one numbered entry from a Template by walking the template's parts. Parts that have parts
 * of their own become nested TemplatedEntry groups, the rest become ConfigResources, and both are
 * indexed by a key made of the type string and the type index. create() builds the structure and
 * may copy values from an existing owner, while recreate() also reads the entry's own values back
 * from RDF. setValues() follows the same part tree, sending leaf values to ConfigResources and
 * recursing into groups. For each part, a view placement from the template is remembered and
 * handed to the view guru when view RDF is written.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  An entry instantiated from a Template. All Template entries (instantiations)
 *  wrap a Template object
 */
public class TemplatedEntry extends ResourceOwnerLocal
{
	/**
	 * Leaf resources of this level only, keyed by getResourceKey().
	 */
	private final HashMap m_configResources = new HashMap();

	/**
	 * Nested groups of this level only, keyed the same way as the leaves.
	 */
	private final HashMap m_resourceGroups = new HashMap();

	//reference to the overall template
	private final Template m_template;

	// template entry number
    private final int m_number;

    /**
     * Maps each entry part's URI to the template's view placement for it, possibly null; created
     * when the first part is mapped.
     */
    private Map m_viewMappings;

	/**
	 * Unlike create(), this also reads the entry's values from the parts that rdf lists under the
	 * entry's own URI, once the structure exists.
	 */
	public static TemplatedEntry recreate(ResourceInfo rdf, int number, Label label, Template template,
			boolean hasView)
			throws ca.syberia.cfg.ValidationException
	{
		TemplatedEntry entry = new TemplatedEntry(number, label, template);
		entry.init(rdf, hasView, null);
		entry.setValues(rdf, entry.getUri());
		return entry;
	}

    /**
     * entryToCopy may be null; otherwise its values are copied after the parts exist.
     */
    public static TemplatedEntry create(ResourceInfo rdf, int number, Label label, Template template,
            boolean hasView, ResourceOwner entryToCopy)
    {
        TemplatedEntry entry = new TemplatedEntry(number, label, template);
        entry.init(rdf, hasView, entryToCopy);
        return entry;
    }

    /**
     * To prevent other instances from being created
     * @param label
     */
    private TemplatedEntry(int number, Label label, Template template)
    {
        // The URI comes from the template and the number alone, so two entries with the same
        // number get the same URI.
        super(template.getEntryUri(number), //complete urls with index
                template.getBaseType(),
                template.getBaseTypeIndex(), //instance with index and type
                label);
        m_template = template;
        m_number = number;
    }
	protected void init(ResourceInfo rdf, boolean hasView, ResourceOwner entryToCopy)
	{
		super.init( hasView);
		// Parts must exist before values are copied, because setValues() only fills resources
		// already in the two maps.
		addPartsToEntry(rdf);
        if (entryToCopy != null)
            setValues(entryToCopy);
	}

	public boolean isBasedOnTemplate()
	{
		return true;
	}

	public void initializeTemplate()
	{
		//hook to initialize the template for this entry
        ConfigServiceFinder.get().getRdf();
	}
    
	public int getNumber()
	{
		return m_number;
	}
    
    public NmxField getViewUri()
    {
        // Built from the instrument id and this entry's fully qualified URI, not from a stored
        // view.
        return AbstractViewGuru.getViewUriForFullyQualified(getInstrumentId(), getUri());
    }

	/*
	 * @see ca.syberia.cfg.ResourceOwnerLocal#addResources()
	 */
	protected void addResources()
	{
		//nothing to do
	}

	/*
	 * @see ca.syberia.cfg.ResourceOwnerLocal#setValue(ca.syberia.field.NmxField,
	 *      ca.syberia.field.NmxField, ca.syberia.field.NmxField)
	 */
	public void setValue(NmxField parentType, NmxField type, NmxField value) throws Exception
	{
        // This entry's RDF is written into a scratch ResourceInfo only to find the URI of the part
        // with parentType and type. If that URI names a ConfigResource, the value is applied;
        // otherwise the call goes to the group at the URI's index and repeats there.
        ResourceInfo rdf = new ResourceInfo();
        addRdf(rdf, null);
        NmxField uri = rdf.getResource(parentType, -1, type, -1);
        ConfigResource resource = (ConfigResource) getResource(uri);
        if (resource != null)
        {
            applyResourceValueIfValid(resource, value);
            return;
        }
        
		TemplatedEntry entry = getResourceGroup(parentType, rdf.getIndex(uri));
		entry.setValue(parentType, type, value);
	}
    
	public void setValues(ResourceInfo values, NmxField uri) throws ValidationException
	{
		// A part with a value goes to the ConfigResource found by its type and index; a part
		// without one is treated as a group and filled recursively. Parts with no matching
		// resource are skipped without error.
		Collection parts = values.getPartsForResource(uri);
		if (parts != null && parts.size() > 0)
		{
			Iterator it = parts.iterator();
			while (it.hasNext())
			{
				NmxField part = (NmxField) it.next();
				NmxField value = values.getValue(part);
				if (value != null)
				{
					ConfigResource configResource = getConfigResource(values.getType(part),
							values.getIndex(part));
					if (configResource != null)
					{
						configResource.setValueIfValid(value);
						// dumpCache() runs after each value that is set, not once per call.
						dumpCache();
					}
				}
				else
				{
					Resource resource = getResourceGroup(values.getType(part), values
							.getIndex(part));
					if (resource != null)
					{
						((TemplatedEntry) resource).setValues(values, part);
					}
				}

			}
		}

	}

	protected void addPartsToEntry(ResourceInfo rdf)
	{
		// A template with no parts for its base leaves the entry empty.
		Collection templateParts = getTemplate().getPartsOfBase(rdf);
		if (templateParts == null)
			return;
	
		addPartsToEntry(rdf, this, templateParts);
	}

	private void addPartsToEntry(ResourceInfo rdf, TemplatedEntry parent, Collection templateParts)
	{
		Iterator it = templateParts.iterator();
		while (it.hasNext())
		{
			NmxField templatePart = (NmxField) it.next();
			Collection partsOfTemplatePart = getTemplate().getPartsOfResource(rdf, templatePart);
			Resource entryPart;
			// A part becomes a group when the template lists sub-parts for it, otherwise a config
			// resource. Looking up by type and index first lets repeated calls, such as the one
			// from addViewRdf(), reuse the existing resources instead of adding copies.
			if (partsOfTemplatePart != null && partsOfTemplatePart.size() >= 1)
			{
				entryPart = getOrAddResourceGroup(rdf, parent, templatePart);
			}
			else
			{
				entryPart = getOrAddConfigResource(rdf, parent, templatePart);
			}
            // Each call records the placement again under the entry part's URI and replaces any
            // earlier one.
            addViewMappingForPart(rdf, templatePart, entryPart.getUri());
		}
    }

	public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru, NmxField defaultParentView)
	{
		// Parts are refreshed first, so parts new to the template get resources and view mappings
		// before the mappings go to the guru.
		addPartsToEntry(rdf);
		if (m_viewMappings != null)
		{
			for (Iterator it = m_viewMappings.keySet().iterator(); it.hasNext();)
            {
                NmxField entryResource = (NmxField) it.next();
                AbstractTemplate.ViewMapping viewMapping = (AbstractTemplate.ViewMapping) m_viewMappings.get(entryResource);
                addViewMappingToGuru(entryResource, viewMapping);
            }
		}
		super.addViewRdf(rdf, viewGuru, defaultParentView);
	}


    /**
     * Adds the Resource mapping to this objects viewMapping object.
     * @param templateResource  The original uri from the templated
     * @param entryResource
     */
    private AbstractTemplate.ViewMapping addViewMappingForPart(ResourceInfo rdf, NmxField templateResource, NmxField entryResource)
    {
        if (m_viewMappings == null)
            m_viewMappings = new HashMap();
        AbstractTemplate.ViewMapping  viewMapping = getTemplate().getEntryViewForResource(rdf, templateResource, getNumber());
        m_viewMappings.put(entryResource, viewMapping);
        return viewMapping;
    }

    private void addViewMappingToGuru(NmxField part, AbstractTemplate.ViewMapping viewMapping)
    {
        // A part with no template placement is still registered with the guru, with a null parent.
        if (viewMapping != null)
            getViewGuru().addUriMapping(part,
                                        viewMapping.parent,
                                        viewMapping.order);
        else
            getViewGuru().addUriMapping(part, null);
    }

    private ViewGuru getViewGuru()
	{
		return getConfigService().getViewGuru();
	}


	private Resource getOrAddConfigResource(ResourceInfo rdf, TemplatedEntry parent,
			NmxField templatePart)
	{
		ConfigResource resource = getConfigResource(rdf.getType(templatePart), rdf
				.getIndex(templatePart));
		// A new resource is made by the template for this entry's number, recorded in this entry's
		// map and added to parent.
		if (resource == null)
		{
			resource = getTemplate().createConfigResource(rdf, templatePart, getNumber());
			m_configResources.put(getResourceKey(resource), resource);
			parent.addConfigurableResource(resource);
		}
		return resource;
	}

	private TemplatedEntry getOrAddResourceGroup(ResourceInfo rdf, TemplatedEntry parent,
			NmxField templatePart)
	{
		TemplatedEntry resource = getResourceGroup(rdf.getType(templatePart), rdf
				.getIndex(templatePart));
		// Same lookup as for leaves; a new group is added to parent and then recorded in
		// m_resourceGroups.
		if (resource == null)
		{
			resource = getTemplate().createResourceGroup(rdf, templatePart, getNumber());
			parent.addResourceGroup(resource);
			m_resourceGroups.put(getResourceKey(resource), resource);
		}
		return resource;
	}


	String getResourceKey(Resource resource)
	{
		NmxField type = resource.getType();
		int typeIndex = resource.getTypeIndex();
		return getResourceKey(type, typeIndex);
	}

	String getResourceKey(NmxField type, int typeIndex)
	{
		// The type string is followed directly by the index: a type whose string is T with index 3
		// gives T3, and index -1 gives T-1.
		return new StringBuffer().append(type.getString()).append(typeIndex).toString();
	}

	private Template getTemplate()
	{
		return m_template;
	}

	public Collection getConfigResources()
	{
		// This level only, returned as the map's values view; getAllConfigResources() also covers
		// nested groups.
		return m_configResources.values();
	}

    public Collection getAllConfigResources()
    {
        Collection result = new ArrayList();
        // Flattens the tree: each resource that reports being an owner is cast to TemplatedEntry
        // and expanded recursively, and every other resource is added as it is.
        Iterator it = getResources().iterator();
        while (it.hasNext())
        {
            Resource resource = (Resource) it.next();
            if (resource.isOwner())
                result.addAll(((TemplatedEntry)resource).getAllConfigResources());
            else
                result.add(resource);
        }
        return result;
    }

	public ConfigResource getConfigResource(NmxField type, int typeIndex)
	{
		return (ConfigResource) m_configResources.get(getResourceKey(type, typeIndex));
	}

	public Collection getResourceGroups()
	{
		return m_resourceGroups.values();
	}

	public TemplatedEntry getResourceGroup(NmxField type, int typeIndex)
	{
		return (TemplatedEntry) m_resourceGroups.get(getResourceKey(type, typeIndex));
	}

	public String toString()
	{
		return getUri().getString();
	}

	class TypeHiearchyKey
	{
		private final NmxField m_type;

		private final int m_index;

		private final NmxField m_parentType;

		private final int m_parentIndex;

		private int m_hash = 0;

		TypeHiearchyKey(NmxField parentType, int parentIndex, NmxField type, int typeIndex)
		{
			m_type = type;
			m_index = typeIndex;
			m_parentType = parentType;
			m_parentIndex = parentIndex;
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj)
		{
			if (obj == null || !(obj instanceof TypeHiearchyKey))
				return false;
			TypeHiearchyKey that = (TypeHiearchyKey) obj;
			// Compares both indexes and both types; the two types must not be null.
			return that.m_index == m_index && that.m_parentIndex == m_parentIndex
					&& that.m_type.equals(m_type) && that.m_parentType.equals(m_parentType);
		}

		/*
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode()
		{
			//cache the value since you cannot enforce an immutable object
			int h = m_hash;
			// 0 stands for a hash that is not yet computed, so a key whose real hash is 0 computes
			// it again on every call.
			if (h == 0)
			{
				h = m_type.hashCode();

				// Negative indexes are left out of the hash, while equals() still compares them,
				// so equal keys still hash alike.
				if (m_index > -1)
					h = 31 * h + m_index;

				h = 31 * h + m_parentType.hashCode();

				if (m_parentIndex > -1)
					h = 31 * h + m_parentIndex;

				m_hash = h;
			}
			return h;
		}
	}

	private void setValues(ResourceOwner entryToCopy)
	{
		try
		{
			ResourceInfo rdf = new ResourceInfo();
			// The source owner writes its RDF into a scratch ResourceInfo, with this entry's URI
			// passed to addRdf(), and its parts are then read back under the source's URI. Any
			// failure is logged as a warning, so creation still finishes with the values the
			// template gave.
			entryToCopy.addRdf(rdf, getUri());
			setValues(rdf, entryToCopy.getUri());
		}
		catch (ValidationException e)
		{
			Log.warning(this, 101, "Could not set initial values!", e);
		}
		catch (Exception e)
		{
            Log.warning(this, 101, "Could not set initial values!", e);
		}

	}
}
