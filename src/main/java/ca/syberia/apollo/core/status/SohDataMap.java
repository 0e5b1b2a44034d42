package ca.syberia.apollo.core.status;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.MetadataCache;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A data structure to provide a convenient way to get a SOH value of an object of a particular 
 * type, such as a 2-tuple containing a time, a date or a latitude, a longitude, 
 * an altitude.
 */

public class SohDataMap extends SohData {
	
        
    /**
     * Constructor.
     * 
     * @param metaManager the metadata (schema and type info) for the subject and 
     *     the associated object
     * @param channel the channel name
     * @param payload the payload name
     * @param timeInMillis the time in millisecond when the channel is updated
     */
    public SohDataMap(MetadataCache metaManager, NmxField channel, NmxField payload, long timeInMillis) {
        
        // Gives lookups over the leaf parts of a compound channel: values by part token and part
        // tokens by type. Both maps are built lazily from the triples and metadata.
        super(metaManager, channel, payload, timeInMillis);
    }
    
    /**
     * Constructor.
     * 
     * @param metaManager the metadata (schema and type info) for the subject and 
     *     the associated object
     * @param channel the channel name
     */
    SohDataMap(MetadataCache metaManager, NmxField channel) {
        
        super(metaManager, channel);
    }
    
    /**
     * Constructor.
     * 
     * @param metaManager the metadata to use to build the map
     * @param channel the subject identifying the object whose data is contained
     *    in the given triples.
     * @param triples the triples corresponding to the given subject
     * @param timeInMillis the last update time
     * 
     */
    public SohDataMap(MetadataCache metaManager, NmxField channel, TriplesBundle triples, long timeInMillis) {
        
        super(metaManager, channel);
        setTriples(triples, timeInMillis);
    }
    
    /**
     * Constructor.  Set the last update time to the current time.
     * 
     * @param metaManager the metadata to use to build the map
     * @param channel the subject identifying the object whose data is contained
     *    in the given triples.
     * @param triples the triples corresponding to the given subject
     * 
     */
    public SohDataMap(MetadataCache metaManager, NmxField channel, TriplesBundle triples) {
        
        // The update time is taken at construction, not from the data.
        this(metaManager, channel, triples, System.currentTimeMillis());
    }
        
    /**
     * Get the value associated with the specified key.
     *
     * @param key the key to the path to the value
     *
     * @return the value associated with the specified key
     */
    public NmxField getValue(Object key) {
    	
        // Keys are leaf part tokens, so a compound token or an unknown key returns null.
        return (NmxField)getValueMap().get(key);
    }
    
    /**
     * Get the units of the part of the specified type.
     *
     * @param key the type of the part
     *
     * @return the units of the part
     */
    public NmxField getUnits(Object key) {
    	
    	// The type gives the part token, then the metadata gives that token's units.
    	NmxField x = (NmxField) getTypeMap().get(key);
    	return getMetadata().getUnits(x);
    }
    
    /**
     * Get the value of the part of the specified type.
     *
     * @param key the type of the part
     *
     * @return the value of the part of the specified type, or null if there is no such part
     */
    public NmxField getValueOfType(Object key) {
    	
    	NmxField x = (NmxField) getTypeMap().get(key);
    	// Works in two steps: the type picks the part token, and the token picks the value.
    	// Returns null if no part has that type or the part has no value.
    	return (x == null) ? null : getValue(x);
    
    }
    
    /**
     * Get the string representation of the value associated with the specified key.
     *
     * @param key the key to the path to the value
     *
     * @return the string representation of the value associated with the specified key
     */
    public String getValueAsString(Object key) {
    	
    	final Object value = getValue(key);
    	
    	// Missing values come back as "N/A". Callers such as GpsSatellite test for exactly this
    	// string.
    	if (value == null) {
    		return "N/A";
    	} else {
    		return value.toString();
    	}
    }

    /**
     * Set the data triple for the current map object
     * 
     * @param triples the data triples for this channel 
     * @param timeInMillis the last update time for this channel
     */
    public void setTriples(TriplesBundle triples, long timeInMillis) {
        super.setTriples(triples, timeInMillis);
        // Both maps must be dropped together, since they are filled in the same pass.
        m_valueMap = null;  // set it to null to reload the value the next time it is used
        m_typeMap = null; // set it to null to reload the type the next time it is used
    }
    
    /** The map containing tokens and the corresponding values. */
    Map m_valueMap;
    
    /**
     * Get a map containing mapping between tokens and values.
     *
     * @return a map containing mapping between tokens and values
     */
    private Map getValueMap() {
        
        if (m_valueMap == null) {
            initMaps();
        }
        
        return m_valueMap;
    }
    
    /** The map containing types and the corresponding tokens. */
    Map m_typeMap;
    
    /**
     * Get a map containing mapping between types and tokens.
     *
     * @return a map containing mapping between types and tokens
     */
    private Map getTypeMap() {
        
        if (m_typeMap == null) {
            initMaps();
        }

        return m_typeMap;
    }
    
    /** 
     * Initialize the value map and type map
     */
    private void initMaps() {
        
        // Both maps are replaced before filling. If a SchemaException stops the pass they stay
        // empty, not null, and are not rebuilt until setTriples.
        m_valueMap = new HashMap();
        m_typeMap = new HashMap();
        
        TriplesBundle triples = (TriplesBundle) getTriples();
        
        try {

            // add mapping to type map for compoundToken types
        	Collection parts = getMetadata().getMetaBundle().getParts(getChannel());
            // The channel's parts are walked recursively, and only leaves get entries.
            addValueAndTypeMapping(triples, parts);
            
        } catch (SchemaException e) {
            Log.error(this, 5, "Could not initialize maps", e);
        }
    }
    
    /** 
     * Add value and type mapping for the given items
     * 
     * @param triples the triples collection
     * @param items the items to map
     */
    private void addValueAndTypeMapping(TriplesBundle triples, Collection items) {
        
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            NmxField x = (NmxField)it.next();
            addValueAndTypeMapping(triples, x);
        }
    }
    
    /** 
     * Add value and type mapping for the given token, or for its parts if it has any
     * 
     * @param triples the triples collection
     * @param token the token to map
     */
    private void addValueAndTypeMapping(TriplesBundle triples, NmxField token) {
        
        Collection items = null;
		try {
			// A token whose parts can't be read is logged and then treated as a leaf.
			items = getMetadata().getMetaBundle().getParts(token);
		} catch (SchemaException e) {
	    	Log.warning(this, 6, "Could not add value and type mappings for " + token, e);
		}    
        // Tokens with parts are expanded, so the recursion depth follows how deeply parts are
        // nested in the metadata.
        if (items != null && items.size() > 0) {
            addValueAndTypeMapping(triples, items);
        } else {
            addValueMapping(triples, token);
            addTypeMapping(token);
        }
    }
    
    /** 
     * Add value mapping for the given token
     * 
     * @param triples the triples collection
     * @param token the token in the collection
     */
    private void addValueMapping(TriplesBundle triples, NmxField token) {
        
        // Values come from the data triples. Exactly one rdf:value is required; zero or several
        // leave the token unmapped and are logged only at debug level.
        TriplesBundle result = triples.getWithSubjectPredicate(token, PredefinedTokens.RDF_VALUE);
        // for now we assume there is exactly one value for the token
        if (result.size() == 1) {
            Triple tripleObject = (Triple)result.iterator().next();
            m_valueMap.put(token, tripleObject.getObjectField());
        } else {
            Log.debug(this, 1, 
                        result.size() + " values found for " + token + 
                        " in channel " + getChannel());
        }
    }

    /** 
     * Add type mapping for the given token
     * 
     * @param token the token in the collection
     */
    private void addTypeMapping(NmxField token) {
        
        // Types come from the metadata, not the data. The map is keyed by type, so when two leaves
        // share a type the later one replaces the earlier. Zero or several types leave the token
        // out.
        TriplesBundle result = getMetadata().getMetaBundle().getWithSubjectPredicate(token, PredefinedTokens.RDF_TYPE);
        // for now we assume there is exactly one type for the token
        if (result.size() == 1) {
            Triple tripleObject = (Triple)result.iterator().next();
            m_typeMap.put(tripleObject.getObjectField(), token);
        } else {
            Log.warning(this, 1, 
                        "Multiple types found for " + token + 
                        " in channel " + getChannel());
        }
    }
}
