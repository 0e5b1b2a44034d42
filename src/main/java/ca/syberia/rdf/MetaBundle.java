package ca.syberia.rdf;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.field.RdfSequenceToken;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
* Metadata is collection of triples that represent metadata
* retrieved from a Report file.(or received from Subscription)
* It provides the access to the triples.  ie.
*  metadata.getParts(...), metadata.getLabelString(...)
 */
public class MetaBundle extends HashTriplesBundle implements Metadata, NmxRdfModel {

	/**
	 * Indicates this bundle is the schema
	 */
	private final boolean m_schema;
	
	/**
	 * When set, every triple this bundle creates is a PrefixedTriple carrying this prefix.
	 */
	private NmxField m_prefix = null;
	
	/**
	 * Not a schema bundle, so lookups may fall back to the schema from SchemaFinder.
	 */
	public MetaBundle() {
		this(false);
	}

	/**
	 * Constructor for triples
	 * @param triples A set or List of triples.
	 */
	public MetaBundle(Collection triples) {
		super(triples);
		m_schema = false;
	}
	
	/**
	 * Constructor for empty bundle, with initial capacity
	 * @param initialCapacity The initial number of triples in list started with
	 */
	public MetaBundle(int initialCapacity) {
		super(initialCapacity);
		m_schema = false;
	}

	/**
	 * Contructor with existing TriplesBundle
	 * @param bundle The existing TriplesBundle
	 */
	public MetaBundle(TriplesBundle bundle) {
		this(bundle.getTriples());
	}
	
	/**
	 * Constructor for schema triples.
	 * @param isSchema true if this is a schema Metadata.  Used internally only.
	 */
	protected MetaBundle(boolean isSchema) {
		// A schema bundle answers only from its own triples. isSubClassOf, getLabelField and
		// getSingleObjectOrSchema never fall back to SchemaFinder for it.
		m_schema = isSchema;
	}
	
	public void setPrefix(NmxField prefix) {
		m_prefix = prefix;
	}
	
	protected NmxField getPrefix() {
	    return m_prefix;
	}
	
	/**
	 * Gets the Instrument resource for the input resource
	 * @param resource The resource which is contained in an Instrument.
	 * @return The instrument resource
	 */
	public NmxField getInstrumentForResource(NmxField resource) {
		
		// There are two runs through the parents(if any) to look for the
		// instrument. This is a little slower, but more certain.
		// If parent is an Instrument return it
		Collection parents = getParents(resource);
		// First pass looks at direct parents only, so the nearest instrument wins over one further
		// up. Parents without a type are skipped here but are still searched upward in the second
		// pass.
		Iterator it = parents.iterator();
		while (it.hasNext()) {
			NmxField parent = (NmxField) it.next();
			NmxField type = getType(parent);
			
			if (type == null) {
				Log.warning(this, 1, "Every part should have a type: " + parent);
				
				continue;
			}
			
			// Types that are subclasses of the instrument type count as instruments.
			if (type.equals(NmxSchema.TYPE_INSTRUMENT)
				|| isSubClassOf(type, NmxSchema.TYPE_INSTRUMENT)) {
				return parent;
			}
		}

		// if there no instrument in the parents
		// check the parents each parent for an
		// instrument.	
		Iterator it1 = parents.iterator();
		// Second pass searches each parent's ancestors in parent iteration order. The first
		// instrument found is returned.
		while (it1.hasNext()) {
		
			NmxField parent = (NmxField) it1.next();
			NmxField instrument = getInstrumentForResource(parent);
			if (instrument != null) {
				return instrument;
			}
		}

		// Null when no ancestor is an instrument, including for a resource with no parents.
		return null;
	}

	/**
	 * Finds the InstrumentId associated with resource.
	 *
	 * @param resource Model, Channel, ...
	 *
	 * @return The instrument id which can be used to identify the instrument within a timeseries
	 */
	public InstrumentId getInstrumentIdForResource(NmxField resource) {
		NmxField instrument = getInstrumentForResource(resource);
		NmxField id;
				
		try {
			id = getObjectWithSubjectPredicate(
				 instrument,
				 PredefinedTokens.NMX_TERMS_INSTRUMENT_ID);
		} catch (MultipleValuesException e) {

			// Ambiguous ids are logged and give null instead of an arbitrary pick.
			Log.error(this, 30, "Got multiple values of instrument id for instrument: "
					+ instrument, e);
			
			return null;
		}
		
		// The cast requires the id object to be stored as an InstrumentId.
		return (InstrumentId) id;
	}

	/**
	 * Get all the resources of the given type and index.
	 * @param type The type of resource
	 * @param index The index of the type which may be multiple.
	 * @return The resources found.  This may be a zero length set.
	 */
	public Set getResourcesOfType(NmxField type, int index) {
		// -1 means any index; resources without an index triple then match too.
		if (index == -1) {
			return getResourcesOfType(type);
		}
		
		// A resource must carry both the rdf:type and an index triple equal to NmxNumber(index).
		return new HashSet(
			getSubjectsWithPredicatesAndObjects(
				PredefinedTokens.RDF_TYPE,
				type,
				PredefinedTokens.NMX_TERMS_INDEX,
				new NmxNumber(index)));
	}

	/**
	 * Gets the rdf:type of the given resource.
	 * @param resource The resource whose type we wish to find out.
	 * @return Null if no type for this resource or a type
	 */
	public NmxField getType(NmxField resource) {
		return getSingleObject(resource, RdfSchema.RDF_TYPE);
	}

	/**
	 * Sets the rdf:type of the given resource.
	 * @param resource the resource
	 * @param type the type
	 * @return The old type, if any.
	 */
	public NmxField setType(NmxField resource, NmxField type) {
		NmxField oldType = getType(resource);
		// The type is stored as a non-literal and replaces any previous type.
		return setObject(resource, RdfSchema.RDF_TYPE, type, oldType, false);
	}
	
	/**
	 * Sets the type index of the given resource.
	 * @param resource the resource
	 * @param typeIndex The index
	 * @return The old type index, if any.
	 */
	public NmxField setTypeIndex(NmxField resource, int typeIndex) {
		// The index is stored as an NmxNumber and replaces any previous one.
		NmxNumber index = new NmxNumber(typeIndex);
		NmxField oldTypeIndex = getTypeIndex(resource);
		return setObject(resource, NmxSchema.TERMS_TYPEINDEX, index, oldTypeIndex, false);
	}
	

	/**
	 * Gets some value of the resource.
	 * @param resource The resource we need the value of.
	 * @return Null if no values for this resource or a value.
	 */
	public NmxField getValue(NmxField resource) {
		return getSingleObject(resource, RdfSchema.RDF_VALUE);
	}

	/**
	 * Sets the value of the resource, keeping the literal flag of any existing value.
	 * @param resource The resource we set the value of.
	 * @param value The new value.
	 * @return Null if no previous value for this resource or the old value.
	 */
	public NmxField setValue(NmxField resource, NmxField value) {
		// Reusing the stored literal flag makes the removal triple match the one that was added.
		// With no existing value, the new value is stored as a literal.
		Triple triple = getSingleTriple(resource, RdfSchema.RDF_VALUE);
		if (triple != null) {
		    NmxField oldValue = triple.getObjectField();
		    boolean isLiteral = triple.isLiteral();
		    return setObject(resource, RdfSchema.RDF_VALUE, value, oldValue, isLiteral);
		}
		return setObject(resource, RdfSchema.RDF_VALUE, value, null, true);
	}
	
	/**
	 * Sets some value of the resource.
	 * @param resource The resource we set the value of.
	 * @return Null if no previous value for this resource or the old value.
	 */
	public NmxField setValue(NmxField resource, NmxField value, boolean isLiteral) {
		NmxField oldValue = getValue(resource);
		return setObject(resource, RdfSchema.RDF_VALUE, value, oldValue, isLiteral);
	}
	
	
	/**
	 * Sets the object for a given resource on a given predicate.
	 * @param resource The resource to set the object on.
	 * @param predicate The predicate.
	 * @param newObject The object.
	 * @param oldObject The previous object.  If the new object differs from the old
	 * 		object then the old is removed and the new is added.
	 * @param isLiteral whether the newObject is a literal NmxField
	 * @return The old object, or null if there was none. This value can be returned to caller
	 * 		for determination of if it should be replaced.
	 */
	private NmxField setObject(NmxField resource, NmxField predicate, NmxField newObject, NmxField oldObject, boolean isLiteral) {
		// oldObject must be the object currently stored. If it equals newObject, nothing changes
		// and oldObject is still returned. Both the removed and the added triple are built with
		// the same isLiteral flag and the current prefix.
		if (oldObject != null  &&  !oldObject.equals(newObject)) {
			removeTriple(createTriple(resource, predicate, oldObject, isLiteral));
		}
		if (oldObject == null  ||  !oldObject.equals(newObject)) {
			addTriple(createTriple(resource, predicate, newObject, isLiteral));
		}
		
		return oldObject;
	}
	
	
	/**
	 * Gets the XSD maximum value of the resource.
	 * @param resource The resource we need the value for.
	 * @return null or should not be more than one Maximum value.
	 */
	public NmxField getMaximumValue(NmxField resource) {
		return getSingleObject(resource, RdfSchema.XSD_MAXIMUM);
	}

	/**
	 * Gets the XSD minimum value of the resource.
	 * @param resource The resource we need the value.
	 * @return null or a minimum value(or should not be more than one minimum value).
	 */
	public NmxField getMinimumValue(NmxField resource) {
		return getSingleObject(resource, RdfSchema.XSD_MINIMUM);	
	}
	
	/**
	 * Queries the resources index value.
	 * Get the index that sets the resource in context.  ie. Q1, Q2 of a union
	 * 	or A,B,C,N Channels or band 1,2,..n; versions.
	 * @param resource The resource to query
	 * @return -1 there wasn't a type index Otherwise, the index for the type.
	 */
	public int getIndex(NmxField resource)
	{
		NmxField typeIndex = getTypeIndex(resource);
		// -1 stands for no type index, matching the "any index" convention of the other lookups.
		if (typeIndex == null) {
			return -1;
		}
		
		// The cast requires the type index to be stored as an NmxNumber.
		return ((NmxNumber)typeIndex).intValue();
		
	}
	
	/**
	 * Gets the type index.
	 * @param resource The resource we want the type index
	 * @return The type index or null if its not there
	 */
	public  NmxField getTypeIndex(NmxField resource)
	{
		NmxField index = getSingleObject(resource, NmxSchema.TERMS_TYPEINDEX);

		if (index == null) {
			return null;
		}
		
		return index;
	}


	/**
	 * Gets all of the resources of the given type. Any indexes are not considered, so if
	 * multiple types exist than the rest are returned.
	 *
	 * @param type The type of interest
	 *
	 * @return A Set of resources found of the given type.
	 */
	public Set getResourcesOfType(NmxField type) {

		TriplesBundle triples = getWithPredicateObject(RdfSchema.RDF_TYPE, type);
		// A set, so a subject typed by duplicate triples appears once.
		Set subjects = new HashSet(triples.size());
		Iterator it = triples.iterator();
		while (it.hasNext()) {
			Triple triple = (Triple)it.next();
			subjects.add(triple.getSubjectField());
		}
		
		return subjects;
	}
	
	
	/**
	 * Returns a subset of Metadata that is applicable to the given resource.
	 */
	public MetaBundle getMetadata(NmxField subject) {
		// The result holds the subject's own triples, its sequence's triples and the part
		// structure below it.
		MetaBundle result = new MetaBundle();
		TriplesBundle triples = getWithSubject(subject);
		result.addTriples(triples.getTriples());
		try {
			NmxField sequence = getSequence(subject);
			// Add the triples for the sequence if it exists
			// (ie. handle ordering of parts)
			if (sequence != null) {
				triples = getWithSubject(sequence);
				result.addTriples(triples.getTriples());
			}
			// The sequence triples must be copied before the parts are added. That way
			// result.addOrderedPart finds the existing sequence and treats already-present entries
			// as no-ops instead of creating a second sequence.
			addTriplesForParts(result, subject);

		} catch (SchemaException e) {
			// On a schema error, the triples gathered up to that point are still returned.
			Log.warning(this, 23, "Invalid Schema", e);		
		}

		return result;
	}
	
	
	/**
	 * Whether the resource is a group: ie.
	 * 	closed group		of any sort.
	 * @param resource The resource of interest
	 * @return True if the uri is a group of any sort
	 */
	public boolean isGroup(NmxField resource)
	{
		// check if  Group
		if (NmxSchema.TYPE_CLOSEDGROUP.equals(resource) ||
			isSubClassOf(resource, NmxSchema.TYPE_CLOSEDGROUP))
		{
			return true;
		}
		
		// Check if Type is a group
		NmxField type = getType(resource);
		if (type != null)
		{
			return isGroup(type);
		}
		
		return false;
	}
	

	/**
	 * Whether the resource is a closed group, or of a type that is one.
	 * @param resource The resource of interest
	 * @return True if the resource is a closed group
	 * @see #isGroup(NmxField)
	 */
	public boolean isClosedGroup(NmxField resource)
	{
		return isGroup(resource);
	}

	/**
	 * The resources whose type is a closed group; the group types themselves are left out.
	 * @return the closed groups, in the order of their subjects
	 */
	public synchronized Collection<NmxField> getClosedGroups()
	{
		Set<NmxField> groups = new LinkedHashSet<NmxField>();
		for (Iterator it = getSubjects().iterator(); it.hasNext();)
		{
			NmxField subject = (NmxField) it.next();
			NmxField type = getType(subject);
			if (type != null && isGroup(type))
			{
				groups.add(subject);
			}
		}
		return groups;
	}

	/**
	 * Whether the channel is marked as read on demand only, by an isOnDemand value of true.
	 * @param channel The channel of interest
	 * @return True if the channel is on demand
	 */
	public boolean isOnDemand(NmxField channel)
	{
		NmxField value = getSingleObject(channel, PredefinedTokens.NMX_TERMS_IS_ON_DEMAND);
		if (value == null)
		{
			return false;
		}
		if (value.isBoolean())
		{
			return ((NmxBoolean) value).booleanValue();
		}
		return Boolean.valueOf(value.getString().trim()).booleanValue();
	}
	

    /**
     * Returns whether a resource is of a given type.
     *
     * @param resourceUri  The resource of interest
     * @param type The type to check
     *
     * @return true if the resource is this type,otherwise false
     */
    public boolean isType(NmxField resourceUri, NmxField type) {
    
        NmxField resourceType = getType(resourceUri);
        // Exact match only; subclasses are not accepted (see isResourceSubClassOf).
        return resourceType != null  &&  type.equals(resourceType);
    }
    
	/**
	 * Tests if a resource is of a given type and index.
	 *
	 * @param resourceUri The resource of interest
	 * @param type The type to check
	 * @param typeIndex The index of the type of interest
	 *
	 * @return Whether the resource is of this type and index
	 */
	public boolean isType(NmxField resourceUri, NmxField type, int typeIndex) {
	    
	    if (isType(resourceUri, type)) {
	        // -1 accepts any index, including resources without one.
	        return typeIndex == -1
                || getIndex(resourceUri) == typeIndex;
	    }
	    
	    return false;
	}
	
	/**
	 * Sets the type that the given type is a sublcass of.
	 * @param type The type of interest
	 * @param parentType The type it is a subclass of.
	 */
	public void setSubClassOf(NmxField type, NmxField parentType) {
		addTriple(createTriple(type, RdfSchema.RDFS_SUBCLASSOF, parentType, false));
	}
	
    /**
     * Returns whether a type inherits from the parent type.
     *
     * @param type  The type to check
     * @param parentType The possible ancestor type
     *
     * @return true if the type inherits from the parent type, otherwise false
     */
	public boolean isSubClassOf(NmxField type, NmxField parentType) {
		Collection newTypes = getObjectsWithSubjectPredicate(type, RdfSchema.RDFS_SUBCLASSOF);
		
		// The schema is consulted only when this bundle has no subclass triples for the type. A
		// local, non-empty list is not merged with the schema's.
		if ( newTypes.isEmpty() && !isSchema()) {
			return SchemaFinder.get().isSubClassOf(type, parentType);
		}

		for (Iterator it = newTypes.iterator(); it.hasNext();) {
			NmxField newType = (NmxField) it.next();
			// Null entries are skipped. The recursion walks up the subclass chain, so indirect
			// ancestors also match.
			if ( newType != null &&  (parentType.equals(newType)  ||  isSubClassOf(newType, parentType)) ) {
				return true;
			}
		}

		return false;
	}
	
    /**
     * Returns whether a resource is of a given type or inherits from it.
     *
     * @param  resource The resource of interest
     * @param  type  The type to check
     *
     * @return true if the resource is this type or inherits from it,otherwise false
     */
    public boolean isResourceSubClassOf(NmxField resource, NmxField type)
    {
        NmxField resourceType = getType(resource);
      
        return resourceType != null
            && (resourceType.equals(type) || isSubClassOf(resourceType, type));
    }

    /**
     * This adds the triples for the parts of the subject resource(to result).
     * @param result
     * @param subject
     * @throws SchemaException
     */
    private void addTriplesForParts(MetaBundle result, NmxField subject) throws SchemaException {
            // Depth first: a part's own sub-parts are linked before the part is linked to its
            // parent. Only the part structure is added to the result, not the parts' other
            // triples.
            List parts = getParts(subject);
            Iterator it = parts.iterator();
            while (it.hasNext()) {
                    NmxField part = (NmxField) it.next();
                    addTriplesForParts(result, part);
                    
                    int orderForPart = getOrderForPart(subject, part);
                    if (orderForPart < 0) {
                    	result.addPart(subject, part);
                    }
                    else {
                       	// This can throw SchemaException if the order is already held by a
                       	// different part in the result.
                       	result.addOrderedPart(subject, part, orderForPart);
                    }   
            }      
    }

	

	/**
	 * Returns the group the channel belongs to if a part of it.
	 * If it is part of multiple groups null is returned.
	 * Also if it is is part of no group the null is returned.
	 */
	public NmxField getGroupForChannel(NmxField channel) {
		
		// Looks through the resources returned by getParents(channel). The same group seen twice is
		// counted once; two different groups give null.
		NmxField result = null;
		Collection parts = getParents(channel);
		{
		
			Iterator it = parts.iterator();
			while (it.hasNext()) {
				NmxField parent = (NmxField) it.next();
				if (isGroup(parent)) {
					if (result == null) {	
						result = parent;
					}
					else if (!parent.equals(result)) {
						if (Log.isWarning()) {
							Log.warning(this, 6, "Multiple groups for Channel: " + channel.toString());
						}					
					
						return null;
					}
				}
			}
		}
		
		return result;
	}

	
	/**
	 * This gets the groups of the given group type and index, then
	 * from within these groups finds the channel of the given type and index.
	 * @param groupType The type of group
	 * @param groupIndex The index of the group - possibly unknown(negative).
	 * @param channelType The type of channel wanted within the group
	 * @param channelIndex The index of the channel wanted, possibly unknown.
	 * @return The channel found
	 */
	public NmxField getChannelInGroup(NmxField groupType, int groupIndex, NmxField channelType, int channelIndex ) {
		// Groups come from a HashSet, so when several groups hold a match, which channel is
		// returned is not defined.
		NmxField group = null;
	
		// Get the available Groups
		//
		Set groups = getResourcesOfType(groupType, groupIndex);
	
		//	For each group get its parts and find the channel
		// of the given type and index.
		//
		Iterator it = groups.iterator();
		while (it.hasNext()) {
			group = (NmxField) it.next();
			try {
				Collection triples = getParts(group);
				NmxField possibleToken = getChannelOfType(triples, channelType, channelIndex);
				if ( possibleToken == null) {
					continue;
				}
			
				return possibleToken;
			}
			catch (SchemaException e) {
				Log.warning(this, 22, "Invalid schema for " + group, e);
			}
		}
	
		return null;
	}
	
	/**
	 * This gets all of the channels of the given type within the given group(s). Note that if the group is a
	 * composite then both the composite and its group will be searched.
	 *
	 * @param groupType The type of group
	 * @param channelType The type of channel wanted within the group
	 *
	 * @return The list of channels of the type in the group.
	 */
	public List getChannelsInGroup(NmxField groupType, NmxField channelType) {
	
		// Get the available Groups
		//
		Set groups = getResourcesOfType(groupType, -1);
		// A list, so a channel held by several groups appears once per group.
		List result = new ArrayList(10);
	
		//	Get the channels of the given type within the group
		//
		Iterator it = groups.iterator();
		while (it.hasNext()) {
			NmxField group = (NmxField) it.next();
			try {
				Collection parts = getParts(group);
				result.addAll(getChannelsOfType(parts, channelType));		
			}
			catch (SchemaException e) {
				Log.warning(this, 23, "Invalid schema for " + group, e);
			}
		}
	
		return result;
	}


    /**
     * Returns the channels in a data packet file. This only reports the
     * top level channels. To get the subparts for each channel they must
     * be looked up using the other methods in this interface.
     *
     * @param payload The data packet resource
     *
     * @return The resources contain in the payload.
     */
    public List getChannelsInPayload(NmxField payload) {
		// One entry per payload triple, so a channel with several such triples appears more than
		// once.
		TriplesBundle triples = getTriplesBundleInPayload(payload);
		List result = new ArrayList(triples.size());
		for (Iterator it = triples.iterator(); it.hasNext();) {
			Triple t = (Triple) it.next();
			result.add(t.getSubjectField());
		}
    
		return result;
    }
    
    /**
     * Returns the available channels of the specified instrument which are in the
     * associated data packet file. This only reports the
     * top level channels. To get the subparts for each channel they must
     * be looked up using the other methods in this interface.
     *
     * @param payload 	The data packet resource
     * @param  instrumentId  	The Instrument Id to get the available channels for
     *
     * @return The resources of the instrument which are in the
     *          data packet file.
     */
    public List getChannelsInPayload(NmxField payload, InstrumentId instrumentId) {
		TriplesBundle triples = getTriplesBundleInPayload(payload);
		if (triples == null) {
			return null;
		}
		
		List result = new ArrayList(triples.size());
		
		for (Iterator it = triples.iterator(); it.hasNext();) {
			Triple t = (Triple) it.next();
			NmxField channel = t.getSubjectField();
			InstrumentId id = getInstrumentIdForResource(channel);
			if (EqualsHelper.equalsCheckingNull(id, instrumentId)) {
				result.add(t.getSubjectField());	
			}
		}
		
		return result;
    }
    
    
    /**
     * Gets the Triples bundle for the input Payload which is contained within(hasPart)
     * this metadata.
     * @param payload The payload/file
     * @return The TriplesBundled for the payload or null if the payload has not been
     * 		read into this bundle..
     */
    private TriplesBundle getTriplesBundleInPayload(NmxField payload) {
		TriplesBundle triples = getWithPredicateObject(
					PredefinedTokens.NMX_TERMS_PAYLOAD, payload);
		
		return triples;		
    }

	/**
	 * Get all of the channels of the given type within the given parts.
	 * Recursively searches through the parts of parts etc for the given type.
	 *
	 * @param subjects The parts into which the search will be made
	 * @param type the type of the channel wanted
	 *
	 * @return The channels
	 */	
	private List getChannelsOfType(Collection subjects, NmxField type) {
		List result = new  ArrayList();
		
		addChannelsOfType(result, subjects, type);
		
		return result;
	}

	
   /**
	* Gets all the channels of the given type within the given resource. Recursively searches through the
	* parts of parts etc for the given type. Not that it is valid to have multple channels of the same type,
	* as the instrument id indicates them being uniques.
	*
	* @param result The list to which the channels are accumulated
	* @param subjects The parts to be searched
	* @param type The type of the channel to search for
	*/	
	private void addChannelsOfType(Collection result, Collection subjects, NmxField type) {
		// Matching resources are still descended into, so nested parts of the same type are also
		// collected. A part reachable along two paths is added twice.
		for (Iterator it = subjects.iterator(); it.hasNext();) {
			NmxField subject = (NmxField) it.next();
		
			// Collect the resources of correct type
			//
			TriplesBundle typedTriples = getWithSubjectPredicateObject(subject, RdfSchema.RDF_TYPE, type);
			if (typedTriples != null  &&  typedTriples.size() > 0) {
							
				for (Iterator triples = typedTriples.iterator(); triples.hasNext();) {
					Triple t = (Triple) triples.next();
					result.add(t.getSubjectField());
				}
			}
		
			// Search any parts for the resource
			//
			try {
				Collection subParts = getParts(subject);
				addChannelsOfType(result, subParts, type);
			}
			catch (SchemaException e) {
				Log.warning(this, 24, "Invalid schema for " + subject, e);
			}			
		}
	}
	
   /**
	* Gets the first resource of the given type from within the given parts.
	* Recursively searches through the
	* parts of parts etc for the given type. Not that it is valid to have multple channels of the same type,
	* as the instrument id indicates them being uniques.
	*
	* @param resources The parts into which the search will be made
	* @param type the type of the channel wanted
	* @param index The index of the channel wanted
	*
	* @return The channel
	*/	
	private NmxField getChannelOfType(Collection resources, NmxField type, int index) {
	
		for (Iterator it = resources.iterator(); it.hasNext();) {
			NmxField resource = (NmxField) it.next();
			
			// A resource with a different index is not taken, but its parts are still searched.
			boolean indexMatches = index == -1  ||  getIndex(resource) == index;
		
			// Collect the resources of correct type
			//
			TriplesBundle typedTriples = getWithSubjectPredicateObject(resource, RdfSchema.RDF_TYPE, type);
			if (indexMatches  &&  typedTriples != null  &&  typedTriples.size() > 0) {
		
				// Several type triples for one resource only log a warning; the first one is
				// returned.
				if (Log.isWarning()
					&&  typedTriples.size() > 1) {
			
					Log.warning(this, 3, "Multiple subjects found for type " + type);
				}
			
				return ((Triple) typedTriples.iterator().next()).getSubjectField();
			}
		
			// Search any parts for the resource
			//
			try {
				Collection subParts = getParts(resource);
				NmxField token = getChannelOfType(subParts, type, index);
				if ( token == null) {
					// If nothing is found below this resource, the search moves on to the next
					// sibling; a schema error likewise moves on after logging.
					continue;
				}
			
				return token;
			
			}
			catch (SchemaException e) {
				Log.warning(this, 25, "Invalid schema for " + resource, e);
			}
		}
	
		return null;
	}
	
	   /**
	 * Finds resources (channel or group) of the given type and index within
	 * the parent resources of given type and index.
	 *
	 * @param parentType Types of resources to be searched
	 * @param parentIndex Index of the parentType
	 * @param type Type of resource to the channel should have
	 * @param index Index of type must be
	 *
	 * @return The matching resources found.
	 */
	public List getResources(NmxField parentType, int parentIndex, NmxField type, int index) {
	
		// Get the parts of all parents of type and index
		//	
		List parentSubjects = getPartsOfParentType(parentType, parentIndex);
		
		// Get all resources of Type and Index
		//
		HashSet subjects = new HashSet(getResourcesOfType(type, index));
		
		// Only keep those which are part of a parent
		//
		List result = new ArrayList();
		// Results follow the order of the parents' parts, and a part held by several parents
		// appears once per parent.
		Iterator it = parentSubjects.iterator();
		
		while (it.hasNext()) {
			Object subject = it.next();
			if (subjects.contains(subject)) {
				result.add(subject);
			}
		}
		
		return result;
	}

	
	/**
	 * Finds Resource of the given type and index within the parents of the 
	 * type and index given.
	 * @see getResources
	 * @return null if no resource found.
	 * @throws MultipleValuesException if multiple resources are found.
	 */
	public NmxField getResource(NmxField parentType, int parentIndex, NmxField type, int index) throws MultipleValuesException {

		List resources = getResources(parentType, parentIndex, type, index);
		
		if (resources == null  ||  resources.size() < 1) {
			return null;
		}
		
		if (resources.size() > 1) {
			// The ":index" suffix is added only for non-negative indexes.
			throw new MultipleValuesException("Multiple resource of type " + type 
					+ (index > -1  ?  (":" + index) : "") + 
					" with parent of type " + parentType
					+ (parentIndex > -1  ?  (":" + parentIndex) : ""));
		}
		
		return (NmxField) resources.get(0);
	}
	
	
	/**
	 * Finds a single Resource of the  type.
	 * @return null if no view, or Resource found.
	 * @throws MultipleValuesException
	 */
	public NmxField getResource(NmxField type) throws MultipleValuesException {

		// Throws MultipleValuesException when more than one resource has the type.
		return getSubject(RdfSchema.RDF_TYPE, type);    
	}
	
	
	/** 
	 * Returns the owner of a resource. Only interested in the association at the moment not which
	 * type of resource they are.
	 *
	 * @param resource The resource in question
	 *
	 * @return The owner of the resource.
	 */
	public NmxField getOwnerOfResource(NmxField resource) throws MultipleValuesException {

		// Only dc:hasPart triples are considered. A part held only through a sequence order entry
		// has no such triple, so null is returned for it.
		TriplesBundle ownerTriples = getParentTriples(resource);
		
		if (ownerTriples.size() > 1) {
			throw new MultipleValuesException();
		}
		if (ownerTriples.size() == 1) {
			return ((Triple)(ownerTriples.iterator().next())).getSubjectField();
		}
		return null;
	}

	/**
	 * Returns all the parts of the resources of the given type and index.
	 * @param type The type
	 * @param index The index of the type
	 * @return The parts of resources of this type. If none an empty list is returned.
	 */
	private List getPartsOfParentType(NmxField type, int index) {
		Set typeSubjects = getResourcesOfType(type, index);
		
		if (typeSubjects == null  ||  typeSubjects.size() == 0) {
		   return new ArrayList(0);
		}
		
		List result = new ArrayList();
		Iterator it = typeSubjects.iterator();
		while (it.hasNext()) {
		   NmxField possibleSubject = (NmxField) it.next();
			TriplesBundle hasPartTriples = getWithSubjectPredicate(possibleSubject, NmxSchema.DC_HASPART);
			if (hasPartTriples == null  ||  hasPartTriples.size() == 0) {
				continue;
			}
			
			Iterator triples =  hasPartTriples.iterator();
			while (triples.hasNext()) {
			   Triple triple = (Triple) triples.next();
			   result.add(triple.getObjectField());
			}
		}
		
		return result;
	}
   	
    /**
     * Returns the payload for the given resource.
     *
     * @param channel Model, Channel, etc
     *
     * @return The payload uri for the resource
     */
    public NmxField getPayloadForChannel(NmxField channel) {
    
		TriplesBundle triples = getWithSubjectPredicate(channel, PredefinedTokens.NMX_TERMS_PAYLOAD);
		NmxField result = null;
		// Exactly one payload triple is used directly. With none or several, the payload is
		// inherited from the first parent that yields one.
		if (triples.size() == 1) {
			Triple triple = (Triple) triples.iterator().next();
			result = triple.getObjectField();
		}
		else {
			triples = getParentTriples(channel);
			for (Iterator it = triples.iterator(); it.hasNext() && result == null;) {
				Triple triple = (Triple) it.next();
				result = getPayloadForChannel(triple.getSubjectField());
			}
		}	
		
		return result;
    }
    
    
    
    /**
	 * Returns the band id for a resource. This is found at the top level, as channels belong to
	 * bands and additional ands can be added easily.
	 *
	 * @param channel The channel for the band is returned
	 *
	 * @return the ID of the band
	 */
	public NmxField getBandIdForChannel(NmxField channel) {
		return getBandIdForChannel(channel, true);
	}
	
	
	/**
	 * Get the band id for channel. This is found at the top
	 * level, as channels belong to bands and additional bands
	 * may be added easily. This checks if the input channel has.band and returns it.
	 * @param channel The channel
	 * @param checkGroup If true then if the channel is a part
	 * 		of a group then it checks that the group has a band(but only the first level)
	 * 		This nastinness is for PD files where the channels of a group may have no band
	 * 		but the group has it.
	 * @return the ID of the band or null
	 */
	private NmxField getBandIdForChannel(NmxField channel, boolean checkGroup) {

			TriplesBundle triples = getWithSubjectPredicate(channel, PredefinedTokens.NMX_TERMS_BAND);
			NmxField bandId = null;
			// Exactly one band triple is used directly. Otherwise the group's band is tried first,
			// then the parents' bands, with checkGroup passed on unchanged.
			if (triples.size() == 1) {
				Triple triple = (Triple) triples.iterator().next();
				bandId = triple.getObjectField();		
			}
			else {
				if (checkGroup) {
					bandId = getBandIdForChannelInGroup(channel);
				}

				if (bandId == null) {

					triples = getParentTriples(channel);
					for (Iterator it = triples.iterator(); it.hasNext() && bandId == null;) {
						Triple triple = (Triple) it.next();
						bandId = getBandIdForChannel(triple.getSubjectField(), checkGroup);
					}
				}
			}

			return bandId;
	}

	

	/**
	 * Gets the parents triples.. ie the triples which contain the resource as their
	 * object and have predicate dc:hasPart.
	 * @param resource The resource which will be in the object() of Triple
	 * @return The TriplesBundle which contains the parent() triples.
	 */
	public TriplesBundle getParentTriples(NmxField resource) {
		return getWithPredicateObject(NmxSchema.DC_HASPART, resource);
	}
	
	/**
	 * Gets the parents of the input resource.
	 * Direct dc:hasPart parents are returned. If the resource is contained in an
	 * RDF sequence, the parents of that sequence are returned instead.
	 * @param resource The resource whose parents we want.
	 * @return The parents found(empty if none).
	 */
	public Collection getParents(NmxField resource) {
		// Only dc:hasPart subjects count as direct parents. When the resource is held in an
		// rdf:Seq, the sequence's own parents are returned in its place. Triples with other
		// predicates are ignored, and a parent reached twice appears twice.
		Collection result = new ArrayList();
	
		Iterator it = getWithObject(resource).iterator();
		while (it.hasNext()) {
			Triple triple = (Triple) it.next();
			if (triple.getPredicateField().equals(NmxSchema.DC_HASPART)) {  		
				result.add(triple.getSubjectField());
			}
			else if (isType(triple.getSubjectField(), RdfSchema.RDF_SEQUENCE)) {
				result.addAll(getParents(triple.getSubjectField()));
			}
		}
		
		return result;
	}
	
	
	/**
	 * Gets the single parent of the resource.
	 * @see getParents(NmxField)
	 * @param resource The resource whose parent we want.
	 * @return The parent, or null if the resource has none or several different ones.
	 */
	public NmxField getParent(NmxField resource) {
		NmxField result = null;
		Iterator it = getParents(resource).iterator();
		while (it.hasNext()) {
			NmxField parent = (NmxField) it.next();
			if (result == null) {
				result = parent;
			}
			else if (!result.equals(parent)) {
				return null;
			}
		}
		return result;
	}
	
	
	/**
	 * Finds parent of the given type and index and returns it.
	 * @see getParents(NmxField)
	 * @param part The part whose parent we want.
	 * @param parentType The type of parent we want.
	 * @param parentTypeIndex The index of the parent
	 * @return The parent found.
	 * @throws MultipleValuesException if we search and find multiple parents.
	 */
	public NmxField getParentOfType(NmxField part, NmxField parentType, int parentTypeIndex) throws MultipleValuesException {
		NmxField result = null;
		
		// Only direct dc:hasPart parents are tried first. The same parent found twice is accepted;
		// two different matching parents throw.
		Iterator it = getWithPredicateObject(NmxSchema.DC_HASPART, part).iterator();
		while (it.hasNext()) {
			NmxField possibleParent =
				((Triple) it.next()).getSubjectField();
			
			if (isType(possibleParent, parentType, parentTypeIndex)) {
				if (result == null) {
					result = possibleParent;
				}
				else if (!result.equals(possibleParent)) {
					throw new MultipleValuesException("Multiple parents of " + part + " have type "
						 + parentType + ":" + parentTypeIndex);
				}
			}
		}
		
		if (result == null) {
			// The sequence fallback runs only when no direct parent matched.
			result = getParentOfTypeForOrderedPart(part, parentType, parentTypeIndex);
		}

		return result;
	}


	/**
	 * This gets the parent of the sub-sequence. This method is required as a
	 * sequence may itself be contained with another object. The cost only
	 * occurs in the instance of an ordered Part.
	 */
	private NmxField getParentOfTypeForOrderedPart(NmxField part, NmxField parentType, int parentTypeIndex) throws MultipleValuesException {

		Iterator it = getWithObject(part).iterator();
		while (it.hasNext()) {
			Triple triple = (Triple) it.next();
			// The first sequence holding the part as an order entry is used, and any other
			// sequences are ignored. Recursing with the sequence as the part finds the sequence's
			// own dc:hasPart parent.
			if (isType(triple.getSubjectField(), RdfSchema.RDF_SEQUENCE)
				&& triple.getPredicateField() instanceof RdfSequenceToken)
			{
				return getParentOfType(triple.getSubjectField(), parentType, parentTypeIndex);
			}
		}
	
		return null;
	}
	
	
	/**
	 * Returns the band id for a resource. This is found at the top level, as channels belong to
	 * bands and additional ands can be added easily. This checks if the group
	 * of the channel is associated with a band and then returns that.
	 *
	 * @param channel The channel for the band is returned
	 *
	 * @return the ID of the band
	 */
	public NmxField getBandIdForChannelInGroup(NmxField channel)
	{
		NmxField group = getGroupForChannel(channel);
		if (group == null) {
			return null;
		}
		
		// Passing false keeps the group's own lookup from asking for the group's group again.
		// Otherwise getBandIdForChannel and getBandIdForChannelInGroup would call each other on
		// the same group.
		return getBandIdForChannel(group, false);
	}	

	
	/**
	 *	Gets the label for input subject.
	 */
	public String getLabelString(NmxField subject) {
		
		NmxField labelField = getLabelField(subject);
		if (labelField == null) {
			return null;
		}
				
		return labelField.getString();
	}

	
	/**
	 * Gets the label field for input subject.
	 * This first checks if the input has a label associated with it, then it
	 * checks to see if the label is dynamic by checking the
	 * labelReference field.
	 * @param subject The subject
	 * @return The label
	 * @see Schema
	 */
	public NmxField getLabelField(NmxField subject) {
		// Order of lookup: the resource's own rdfs:label, then the value behind its label
		// reference, then the schema's label unless this is the schema.
		NmxField labelField = getSingleObject(subject, RdfSchema.RDF_LABEL);

		if (labelField != null) {
			return labelField;
		}

		labelField = getLabelFieldByReference(subject);
		if (labelField != null) {
			return labelField;
		}
	
		// Use Schema for label  
		if ( !isSchema()) {
			Schema schema = SchemaFinder.get();
			if (schema != null) {
				return schema.getRdf().getLabelField( subject );
			}
		}

		return null;	
	}
	
	
	/**
	 * Gets some dynamic label.  This gets and follows the label reference asscociated
	 * with the input, and then returns the value associated with this field.
	 * @see getLabelReferenceField 
	 * @param subject
	 * @return
	 */
	private NmxField	getLabelFieldByReference(NmxField subject) {
		NmxField labelField = getLabelReferenceField(subject);
		if (labelField == null) {
			return null;
		}
		
		// Get the token which this field references
	    //
		NmxField value = getValue(labelField);
		if (value != null) {
			return  value;    		
		}
		
		return null;
	}
	

	/**
	 * Gets the reference field for the label of the subject
	 *
	 * @param subject The subject
	 * @return The reference field, or null
	 */
	protected  NmxField	getLabelReferenceField(NmxField subject) {
	    // The reference may come from the schema when this bundle has none.
	    return getSingleObjectOrSchema(subject, NmxSchema.TERMS_LABEL_REFERENCE);
	}

	/**
	 * Gets the label of the subject. A label reference, here or in the schema, takes precedence
	 * over a plain label.
	 * @param subject The subject
	 * @return The label, or null if the subject has none
	 */
	public Label getLabel(NmxField subject) {
		NmxField labelReference = getLabelReferenceField(subject);
		if (labelReference != null) {
			return new Label(labelReference, true);
		}
		NmxField labelField = getLabelField(subject);
		if (labelField == null) {
			return null;
		}
		return new Label(labelField, false);
	}

	/**
	 * Sets the rdfs:label associated with the given resource.
	 * @see Schema
	 * @param resource
	 * @param label
	 * @return The old label or null
	 */
	public NmxField setLabel(NmxField resource, NmxField label) {
		return setLabel(resource, label, false);
	}
	
	/**
	 * Sets the label associated with the given resource.
	 * If the label is a reference it is set on the label reference
	 * predicate, otherwise it is set as a literal rdfs:label.
	 * @see Schema
	 * @param resource
	 * @param label
	 * @param isReference
	 * @return The old label on the matching predicate, or null.
	 */	
	public NmxField setLabel(NmxField resource, NmxField label, boolean isReference) {
		if (isReference) {
		    // A reference is stored as a non-literal under the label reference predicate, and a
		    // plain label as a literal rdfs:label. Only the matching predicate is replaced, and
		    // getLabelField prefers rdfs:label when both exist.
		    return setLabel(resource, label, NmxSchema.TERMS_LABEL_REFERENCE, false);    
		}
		
	    return setLabel(resource, label, RdfSchema.RDF_LABEL, true);        
	}
	
	/**
	 * Sets the rdfs:label associated with the given resource from a String.
	 * @param resource The resource
	 * @param label The label text
	 * @return The old label or null
	 */
	public NmxField setLabel(NmxField resource, String label) {
		return setLabel(resource, NmxFieldFactory.load(label));
	}

	/**
	 * Sets a label associated with the given resource. 
	 * @param resource The resource 
	 * @param label The label to be set
	 * @param labelPredicate The predicate of the label
	 * @return The old Label or null
	 */
	private NmxField setLabel(NmxField resource, NmxField label, NmxField labelPredicate, boolean isLiteral) {
	    NmxField oldLabel = getSingleObject(resource, labelPredicate);
	    return setObject(resource, labelPredicate, label, oldLabel, isLiteral);	    
	}
	
	/**
	 * Gets the comment associated with the given resource.
	 * @param subject The resource
	 * @return The comment as a String
	 * @see getCommentField
	 */
	public String getComment(NmxField subject) {

		NmxField commentField = getCommentField(subject);
		if (commentField == null) {
			return null;
		}
		
		return commentField.getString();
	}

	
	/**
	 * Gets the comment field associated with the given resource.
	 *
	 * @param subject The resource fro which the comment will be searched for
	 *
	 * @return The comment field
	 */
	public NmxField getCommentField(NmxField subject) {

		return getSingleObject(subject, RdfSchema.RDF_COMMENT);
	}
	
	
	/**
	 * Gets the Data Type for the input resource.
	 * @param subject The resource .
	 * @return The Data Type for the resource.
	 */
	public NmxField getDataType(NmxField subject) {
		return getSingleObject(subject, NmxSchema.TERMS_DATATYPE);
	}
		    
	/**
	 * Gets the units associated with the channel.
	 * @param subject The subject we wish to find the units for
	 * @return The units associated with the subject. This may return null in a few
	 * 		cases.
	 */
	public NmxField getUnits(NmxField subject) {
		return getSingleObject(subject, NmxSchema.TERMS_UNITS);	
	}
	
	/**
	 * Gets the label associated with the unit value.
	 */
	public String getUnitLabel(NmxField subject) {
		return SchemaFinder.get().getLabel(subject);
	}
	
	/**
	 * This searches for the resource of the given type and index.
	 * The search is done downward,from the supplied parents.
	 * @param type the type of the resource that we are searching for.
	 * @param index the index of the channel if a union(-1 if not)
	 * @param parentType The type of the parent resource
	 * @param parentIndex The index of the parent if a union(-1 if not)
	 * @return The resource, or null unless exactly one is found.
	 */
	public NmxField getChannel(NmxField type, int index, NmxField parentType, int parentIndex) {

		List subjectsOfType = getResources(parentType, parentIndex, type, index);
		NmxField channel;
		// Zero or several matches both give null.
		if (subjectsOfType.size() != 1) {
			channel = null;
		} 
		else {
			channel = (NmxField) subjectsOfType.iterator().next();
		}
		
		return channel;
	}
	
	/** 
	 * Note that this will not and should not search parents.
	 * It only looks for channels which contained as a part for models
	 * and parts(of parts) of models.
	 * @param type The type of channel expected
	 * @param parentType The type of the parent
	 * @return The list of channels of this type within the parrent model/part
	 */
	public List getChannels(NmxField type, NmxField parentType) {
		
		return getResources(parentType, -1, type, -1);
	}


    /**
     * Returns all channels found below the Taurus resources.
     * @return The channels found
     */
    public Set getChannels() {
        // Channels are the leaves found below every Taurus resource, gathered without duplicates.
        Set result = new HashSet();
        
        // Start with the taurus type
        Set taurii = getResourcesOfType(PredefinedTokens.NMX_TYPE_TAURUS, -1);
        
        // For the taurus get the channels from below
        Iterator it = taurii.iterator();
        while (it.hasNext()) {
            NmxField subject = (NmxField) it.next();
            addChannels(result, subject);           
        }
        
        return result;
    }
    
    /**
	 * Gets the channels found below the given root resource.
	 * @param root The resource to be searched
	 * @return The channels found
	 */
    public Set getChannels(NmxField root) {
        
        Set result = new HashSet();
        
        addChannels(result, root);
              
        return result;
    }
    
    
    public Set getChannelsInGroup(NmxField groupSubject) 
    {
        Set result = new HashSet();
        
        addChannelsInGroup(result, groupSubject);
              
        return result;
 
    }

    
	/**
	 * Gets the parts of the input, and if it has none and no value then
	 * it is added to result.
	 * @param result The channels found are added to this collection
	 * @param subject The resource to be searched
	 */
    private void addChannels(Collection result, NmxField subject)
    {
        try {
            Collection parts = getParts(subject);
            // A leaf with neither parts nor an rdf:value counts as a channel. A leaf holding a
            // value is excluded, and a resource with parts is never added itself, only its
            // descendants.
            if (parts.size() < 1) {
	            // Check to see if subject is a resource
	            //
                TriplesBundle values = getWithSubjectPredicate(subject, RdfSchema.RDF_VALUE);
                if (values.size() < 1) {
                    result.add(subject);
                }
                return;
            }
            addChannelsForResources(result, parts);
        }
        catch (SchemaException e) {
            Log.warning(this, 26, "Invalid schema for " + subject, e);
        }	
    }

	/**
	 * Adds the subject as a part of parent.
	 * @param parent The parent into which parts will be added as parts
	 * @param part The part
	 */
	public void addPart(NmxField parent, NmxField part) {
		 // Added as a plain, unordered, non-literal part.
		 addTriple(createTriple(parent, NmxSchema.DC_HASPART, part, false));
	}
	
    public void addPart(NmxField parent, NmxField part, byte objectType) {
        addTriple(createTriple(parent, NmxSchema.DC_HASPART, part, objectType));
    }
	
	
	/**
	 * Removes the part from parent if its there.
	 * @throws SchemaException 
	 * @return True if removed ok.
	 */
	public boolean removePart(NmxField resource, NmxField part) throws SchemaException {
		// The plain dc:hasPart link is tried first, and the sequence only if that removal fails.
		// Removing an ordered entry leaves a gap, which getNextAvailableOrder will hand out again.
		if ( !removeTriple(createTriple(resource, NmxSchema.DC_HASPART, part, false)) ) {
			return removeOrderedPart(resource, part);
		}
		return true;
	}

	/**
	 * Removes the ordered part from the resource.
	 */
	private boolean removeOrderedPart(NmxField resource, NmxField part) throws SchemaException {
		TriplesBundle triples = getWithSubject(getSequence(resource));
		Triple triple = null;
		
		// Only the first order entry holding the part is removed.
		for (Iterator it = triples.iterator();it.hasNext();) {  
		    Triple candidate = (Triple)it.next();	    
			if (candidate.getObjectField().equals(part)) {
				triple = candidate;
				break;
			}			
		}
		if (triple == null) {
			return false;
		}
		return removeTriple(triple);
	}

	/**
	 * Adds the part to the parent in the given order as an sequence(ordered part).
	 * This will add any sequence container that needs to be added.
	 * @param parent Parent
	 * @param part Part to be added
	 * @param orderIndex The order if the part.
	 * @throws SchemaException 
	 */
	public void addOrderedPart(NmxField parent, NmxField part, int orderIndex) throws SchemaException {
		// The sequence is created on first use: its URI is the parent's URI with the sequence
		// suffix, it is typed rdf:Seq, and it is linked as a dc:hasPart of the parent. If the
		// parent already has plain parts, getParts on it will then throw.
		NmxField seq = getSequence(parent);
		if (seq == null) {
			seq = NmxFieldFactory.addSuffixToUri(parent, PredefinedTokens.SUFFIX_SEQUENCE);
			setType(seq, RdfSchema.RDF_SEQUENCE);
			addPart(parent, seq);
		}
	   else {
			// Check it if it already exists and then
			// return.
			List sequenceOrderTriples = getSequenceOrderTriples(seq, null, orderIndex);
			// Adding the same part at the same order again is a no-op. A different part at an
			// order already taken throws, so existing order entries are never overwritten.
			if (sequenceOrderTriples.size() > 0) {
				NmxField object = ((Triple)sequenceOrderTriples.get(0)).getObjectField();
				if (object.equals(part)) {
					return;
				}
				else {
					throw new SchemaException("Order " + orderIndex + " already exists for " + parent
							+ " (" + object + ")");
				}
			}
	   }
	   
		// Order entries use an RdfSequenceToken predicate holding the index. Whether the same part
		// already sits at another order is not checked here.
		addTriple(createTriple(seq, new RdfSequenceToken(orderIndex), part, false));
	}

	/**
	 * Gets the sequence for the resource.
	 * This is used for adding ordered parts and for retrieving ordered parts.
	 */
	private NmxField getSequence(NmxField resource) throws SchemaException {
		List parts = (List) getObjectsWithSubjectPredicate(resource, NmxSchema.DC_HASPART);
		NmxField seq = null;
		for (Iterator it = parts.iterator(); it.hasNext();) {
			NmxField possible = (NmxField) it.next();
			if (isType(possible, RdfSchema.RDF_SEQUENCE)) {
				if (seq == null) {
					seq = possible;
				}
				else {
					// A resource may own at most one sequence. A second one throws
					// SchemaException.
					throw new SchemaException("Resource: " + resource + " has multiple contained sequences");
				}
			}	
		}
		return seq;
	}
	
	/**
	 * Gets the orders of the parts contained within the parent Subject.
	 */
	public Set getOrdersForParts(NmxField parentView, List partsInParentView) throws SchemaException {
		Set ordersForParts = new HashSet(partsInParentView.size());
		for (Iterator it = partsInParentView.iterator(); it.hasNext(); ) {
			NmxField part = (NmxField) it.next();
			// Unordered parts contribute -1, and equal orders collapse into one entry.
			ordersForParts.add(new Integer(getOrderForPart(parentView, part)));
		}
		
		return ordersForParts;
	}
	
	
	/**
	 * Gets the next available order for a new part with the resource.
	 * Note that if an existing order is empty eg. 1, 3.  then the 2 will be returned.
	 * @param resource The resource whose sequence is searched
	 * @return The next available order index 
	 * @throws SchemaException 
	 */
	public int getNextAvailableOrder(NmxField resource) throws SchemaException {
		// Returns the first gap in the sorted orders, counting from 1. For example, orders 1, 2, 4
		// give 3; orders 1, 2, 3 give 4; orders starting at 2 give 1; no sequence gives 1.
		NmxField seq = getSequence(resource);
		if (seq == null) {
			return 1;
		}
		
		List sequenceOrderTriples = getSequenceOrderTriples(seq);
		int prevOrder = 0;
		for (Iterator it = sequenceOrderTriples.iterator(); it.hasNext();) {
				Triple orderedRelation = (Triple) it.next();
				RdfSequenceToken predicate = (RdfSequenceToken)orderedRelation.getPredicateField();
			if (predicate.getIndex() != prevOrder + 1) {
				// The order is not contiguous we are missing one,
				// so return the next available order
				return (prevOrder + 1);
			}
			prevOrder++;
		}
		return prevOrder + 1;
	}
	
	/**
	 * Gets the ordering of a part for a resource. If there is no order -1 is returned
	 * indication that part is not ordered.
	 * @param parent The resource
	 * @param part The sub part of resource. If there is an order, the part will be contained
	 * 		in the sequence resource of parent.
	 */
	public int getOrderForPart(NmxField parent, NmxField part) throws SchemaException {
		NmxField seq = getSequence(parent);
		if (seq == null) {
			return -1;
		}
		// If the part appears under several orders, the lowest one is returned after sorting.
		List sequenceOrderTriples = getSequenceOrderTriples(seq, part, -1);
		if (sequenceOrderTriples == null  || sequenceOrderTriples.size() < 1) {
			return -1;
		}
		Triple triple = (Triple) sequenceOrderTriples.get(0);
		return ((RdfSequenceToken)triple.getPredicateField()).getIndex();
	}
	
	public boolean hasParts(NmxField resource) {
		Collection parts = getObjectsWithSubjectPredicate(resource, NmxSchema.DC_HASPART);
		return parts != null &&  parts.size() > 0;
	}



	/**
	 * Gets the assigned parts (dc-hasPart) of the input resource.  When the
	 * resource is, or has as its single part, an RDF sequence the ordered parts are returned.
	 * 
	 * @param resource The resource to get the parts of
	 * @return May be empty if there are none.
	 * @throws SchemaException if resource has multiple parts of which one is an RDF sequence.
	 */
	public List getParts(NmxField resource) throws SchemaException {

		// Get the parts of the sequence if this is a sequence
		if (isType(resource, RdfSchema.RDF_SEQUENCE)) {
			return getOrderedParts(resource);
		}

		List parts = (List) getObjectsWithSubjectPredicate(resource, NmxSchema.DC_HASPART);		
		if (parts.size() == 1) {
			NmxField part = (NmxField) parts.get(0);

			// Get the ordered parts if the child resource of sequence
			if (isType(part, RdfSchema.RDF_SEQUENCE)) {
				return getOrderedParts(part);
			}
		}
		else {
			//check that there is only one sequence if the resource contains
			//more than one part
			assertNoMultipleSequences(resource, parts);
		}
		return parts;
	}

	
	/**
	 * Returns the RDFSequence parts.
	 */
	private List getOrderedParts(NmxField resource) {
		List triples = getSequenceOrderTriples(resource);
		List result = new ArrayList(triples.size());
		for (Iterator it = triples.iterator(); it.hasNext(); ) {
			Triple triple = (Triple) it.next();
			result.add(triple.getObjectField());
		}
		
		return result;
	}
	
	/**
	 * Gets all sequence order triples for the input sequence.
	 */
	private List getSequenceOrderTriples(NmxField seq) {
		return getSequenceOrderTriples(seq, null, -1);
	}
	
	/**
	 * Gets the sequence order triples which contain the input parts, sorted by order.
	 */
	private List getSequenceOrderTriples(NmxField seq, NmxField part, int order) {
		TriplesBundle triples = getWithSubject(seq);
		
		// Keeps only order entries: an RdfSequenceToken predicate, the given part when part is
		// non-null, and the given index unless order is -1.
		for (Iterator it = triples.iterator(); it.hasNext(); ) {
			Triple triple = (Triple) it.next();
			if (triple.getPredicateField() instanceof RdfSequenceToken
					&&
					(part == null  ||  triple.getObjectField().equals(part))
					&& 
					  (order == -1  ||  ((RdfSequenceToken)triple.getPredicateField()).getIndex() == order)
			) {
				continue;
			}
			
			it.remove();			
		}
		
		// The entries are copied into an ArrayList when they are not already a List, so they can
		// be sorted.
		Collection list = triples.getTriples();
		if (!(list instanceof List)) {
			list = new ArrayList(list);
		}
		// Sorts in ascending order index. Collections.sort is stable, so entries with equal
		// indexes keep their order. The comparator compares instead of subtracting, so extreme
		// index values cannot overflow.
		Collections.sort((List) list, new Comparator() {
				public int compare(Object o1, Object o2) {
					int index1 = ((RdfSequenceToken)((Triple) o1).getPredicateField()).getIndex();
					int index2 = ((RdfSequenceToken)((Triple) o2).getPredicateField()).getIndex();
					
					if (index1 < index2) {
						return -1;
					}
					if (index2 < index1) {
						return 1;
					}
					return 0;
				}
			});
		
		return (List) list;
	}

	/**
	 * Checks that the parts don't contain any sequence, since an RDF sequence
	 * must be the single part of a resource.
	 */
	private void assertNoMultipleSequences(NmxField resource, List parts) throws SchemaException {
		for (Iterator it = parts.iterator(); it.hasNext();) {
			NmxField part = (NmxField) it.next();
			NmxField type = getType(part);
			if (type != null &&  RdfSchema.RDF_SEQUENCE.equals(type)) {
				throw new SchemaException("Resource: " + resource +
				" has multiple parts of which one is an RDF Sequence."
				+ "  RDF Sequence must be a singular part.");
			}
		}	
	}

	/**
	 * Checks the type of the subject
	 * @param subject The subject
	 * @param type The type to check
	 */
	public void checkType(NmxField subject, NmxField type) throws RdfException {
		if (getType(subject) == null  ||  !getType(subject).equals(type)) {
			StringBuffer msg = new StringBuffer();
			msg.append("Type of [");
			msg.append(subject.toString());
			msg.append("] is not: ");
			msg.append(type);
			throw new RdfException(msg.toString());
		}

	}
	
	/**
	 * Given a parent(model) this gets the value of the single sub-part with resource type.
	 * @param parentResource The parent resource
	 * @param resourceType The resource type required
	 * @return null unless exactly one part of the type is found.
	 */
	public NmxField getValueOfPartOfType(NmxField parentResource, NmxField resourceType) {

		List parts = getPartsOfType(parentResource, resourceType);
		if (parts.size() !=  1) {
			return null;
		}

		return getValue((NmxField) parts.get(0));
	}
	
	
	/**
	 * Gets the single part of the resource of the given type.
	 * @param resource
	 * @param type
	 * @return
	 * @throws MultipleValuesException if there is not exactly one such part
	 */
	public NmxField getSinglePartOfType(NmxField resource, NmxField type)
	throws MultipleValuesException {
		List parts = getPartsOfType(resource, type);
		// MultipleValuesException is thrown for zero parts as well as for several.
		if (parts.size() > 1) {
			throw new MultipleValuesException("Got " + parts.size() + " parts instead of one.");
		}
		else if (parts.size() == 0) {
			throw new MultipleValuesException("No part of type: " + type + " for: " + resource);
		}
		
		return (NmxField) parts.get(0);
	}

	
	/**
	 * Returns the list of parts of type or subtype under the current resource, 
	 * @see getPartsOfType
	 * @param resource The resource
	 * @param type The type to search for.
	 * @return The parts found which match the type. 
	 */
	public List getPartsOfTypeOrSubclass(NmxField resource, NmxField type) {
		return getPartsOfType(resource, type, -1, true);
	}

	
	/**
	 * Gets the part of the resource(View) of the given type.
	 * @param resource the resource
	 * @param type The type of interest.
	 * @return null if none or the part found.
	 * @throws MultipleValuesException if the resource has multiple parts of the type.
	 */
	public NmxField getPartOfType(NmxField resource, NmxField type)
	throws MultipleValuesException {
		List partsOfType = getPartsOfType(resource, type);
		if (partsOfType.size() == 1)
			return (NmxField) partsOfType.get(0);
		else if (partsOfType.size() > 1)
			throw new MultipleValuesException("Resource: " + resource + " has multiple parts of type: " + type);
		else
			return null;
	}
	
   /**
	* Gets all parts of the given type within the given resource. This only checks
	* the direct parts and not sub parts.
	* @param resource The resource to be searched. Cannot be null
	* @return The list of parts. If none the list is empty
	*/
	public List getPartsOfType(NmxField resource, NmxField type) {
		return getPartsOfType(resource, type, -1, false);
	}

	/**
	 * Gets all parts of the given type and index within the given resource. This only checks
	 * the direct parts and not sub parts.
	 * @param resource The resource to be searched. Cannot be null
	 * @return The list of parts. If none the list is empty
	 */
	public List getPartsOfType(NmxField resource, NmxField type, int typeIndex) {
		return getPartsOfType(resource, type, typeIndex, false);
	}

	/**
	* Gets the parts of a given type of the input resource.  This only
	* checks the direct parts and not sub parts.
	*
	* @param resource The resource to be searched. Cannot be null
	* @param type The type of resource to search for
	* @param typeIndex The following index of the type. -1 indicates
	*           that index of any type is considered.
	* @param checkSubclass check if the part's type is a subclass of the
	*          given type.
	*
	* @return The list of resources found. If none the list is empty
	*/
	private List getPartsOfType(NmxField resource, NmxField type, int typeIndex, boolean checkSubclass) {

		try {
		
			Collection parts = getParts(resource);
			List result = new ArrayList();
			// Only direct parts are tested; ordered parts count as direct parts.
			addResourcesOfType(parts, type, typeIndex, result, checkSubclass);
			return result;		

		}
		catch (SchemaException e) {
			Log.warning(this, 28, "Invalid schema for " + resource, e);
		}
		// A schema error gives an empty list, the same as no match.
		return new ArrayList(0);
	}

	
	/**
	* Adds channels which are contained in the subject
	* @param result The list to which the channels will be added
	* @param subject The subject
	*/
	private void addChannelsInGroup(Collection result, NmxField subject)
	{
		try {
			Collection groups = getParts(subject);
		
			addChannelsForResources(result, groups);
			
		} catch (SchemaException e) {
			Log.warning(this, 29, "Invalid schema for " + subject, e);
		}
	}
	
	/**
	 * Adds the channels found below each of the resources.
	 * @param result The collection to which the channels are added
	 * @param resources The resources to be searched
	 */
	private void addChannelsForResources(Collection result, Collection resources)
	{
		Iterator it = resources.iterator();
		while (it.hasNext() )
		{
			NmxField part = (NmxField) it.next();
			addChannels(result, part);
		}
	}


	/**
	* Adds the resources from the input collection which are of the given type and
	* pass the index of -1 or the given index.
	* @param resources The parts to be searched
	* @param type The type of the resource to be searched for
	* @param typeIndex If different to -1 then the index of the type must be this value to
	*		be accepted
	* @param result The current set of results
	* @param checkSubClass true then also accept resources whose type is a subclass of the type
	*/
	private void addResourcesOfType(Collection resources, NmxField type, int typeIndex, Collection result, boolean checkSubClass)
	{
	   for (Iterator it = resources.iterator(); it.hasNext();) {
		   NmxField part = (NmxField) it.next();
		
		   // With checkSubClass, a part whose type inherits from the type is also accepted.
		   if (isType(part, type, typeIndex) ||
		      (checkSubClass && isSubClassOf(getType(part), type)))
		   {
			  result.add(part);
		   }
	   }
	}
	
	public NmxField getModel(NmxField view) {
		return getSingleObject(view,  NmxSchema.TERMS_MODEL);
	}
	
   /**
	* Copies from the root.
	* @param baseResource The resource which is copied and all of the triples
	* 	recursively under it.
	* @param result The collection into which the triples are copied
	*/
	public void copyTree(NmxField baseResource, NmxRdfModel result) {
			// Only dc:hasPart links are followed. Entries reached through a sequence's order
			// predicates are linked, but their own triples are not copied.
			TriplesBundle triples = getWithSubject(baseResource);
			for (Iterator it = triples.iterator(); it.hasNext();) {
				Triple triple = (Triple) it.next();
				result.addTriple(triple);
				if (NmxSchema.DC_HASPART.equals(triple.getPredicateField())) {
					copyTree(triple.getObjectField(), result);
				}
			}
	}
	
	
	/**
	 * Gets the object of the predicate related with the subject
	 * If not found then the schema is checked.
	 * @see getSingleObject
	 * @param subject
	 * @param predicate
	 * @return  May return null if there was no object for predicate for subject resource.
	 */
	public NmxField getSingleObjectOrSchema(NmxField subject, NmxField predicate) {
		
	    NmxField result = getSingleObject(subject, predicate);
	    
		// Use Schema if nothing found
		if (result == null  &&  !isSchema()) {
			Schema schema = SchemaFinder.get();  
			if (schema != null) {
			    result = schema.getRdf().getSingleObject(subject, predicate);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Whether this Meta is actually Schema
	 * @return
	 */
	private boolean isSchema() {
		return m_schema;
	}
	
	/** 
	 * Gets the severity of the subject
	 */
	public NmxField getSeverity(NmxField resource) {
		return getSingleObjectOrSchema(resource, NmxSchema.TERMS_SEVERITY);
	}

	/**
	 * Gets the offset value of the resource if there is one.
	 * @param resource The resource of interest.
	 * @return The offset or null
	 */
	public NmxNumber getOffset(NmxField resource) {
		// The cast requires any stored offset to be an NmxNumber.
		return (NmxNumber) getSingleObject(resource, NmxSchema.TERMS_OFFSET);		
	}
	
	/**
	 * Gets the multiplier if there is one.
	 */
	public NmxNumber getMultiplier(NmxField resource) {
		// The cast requires any stored multiplier to be an NmxNumber.
		return (NmxNumber) getSingleObject(resource, NmxSchema.TERMS_MULTIPLIER);	
	}
	
	/**
	 * Creates triples specific to this MetaBundle type.
	 * If a prefix is set a prefixed triple is created.
	 * Just use the create option to safely remove/query Triple.
	 * @param subject
	 * @param predicate
	 * @param object
	 * @param isLiteral
	 * @return
	 */
	protected Triple createTriple(NmxField subject, NmxField predicate, NmxField object, boolean isLiteral) {
	    // Triples built for removal and queries also pass through here. They only take the same
	    // form as the added ones while the prefix stays unchanged between add and remove.
	    if (m_prefix == null) {
	        return new Triple(subject, predicate, object, isLiteral);	        
	    }
	    return new PrefixedTriple(m_prefix, subject, predicate, object, isLiteral);	    
	}
	
	
	/**
	 * Creates triples specific to this MetaBundle type.
	 * If a prefix is set a prefixed triple is created.
	 * Just use the create option to safely remove/query Triple.
	 * @param subject
	 * @param predicate
	 * @param object
	 * @param objectType
	 * @return
	 */
	protected Triple createTriple(NmxField subject, NmxField predicate, NmxField object, byte objectType) {
        if (m_prefix == null) {
            return new Triple(subject, predicate, object, objectType);           
        }
        return new PrefixedTriple(m_prefix, subject, predicate, object, objectType);       
    }
	
	
    /**
     * Creates a new Triple from the components and adds it to this bundle.
     *
     * @param subject   The subject URI.
     * @param predicate The predicate URI.
     * @param object    The object URI, or literal string.
     *
     * @return Triple The Triple created
     */
    public Triple addTriple(NmxField subject, NmxField predicate, NmxField object, boolean isLiteral)
    {
        Triple triple; 	
	    triple = createTriple(subject, predicate, object, isLiteral);
        addTriple(triple);

        return triple;
    }
    
    public Triple addTriple(NmxField subject, NmxField predicate, NmxField object, byte objectType)
    {
        Triple triple = createTriple(subject, predicate, object, objectType);
        addTriple(triple);

        return triple;
    }
    
}
