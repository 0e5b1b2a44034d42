package ca.syberia.apollo.status;

import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.MetaManager;
import ca.syberia.store.NPStore;
import ca.syberia.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Extends <code>SohData</code> wrapping a <code>TriplesBundle</code> with map-like structure to make 
 * looking up parts of the bundle easy. The <code>SohDataMap</code> will lookup the part by key (or type).
 * The <code>SohDataMap</code> resolves the groups and parts (dcterms hasPart) of the channel, 
 * recursing through nested parts, to extract specific chunks of SOH data.
 *
 */
public class SohDataMap extends SohData
{

    /** Create <code>SohDataMap</code> without triples. Use {@link #setTriples(TriplesBundle, long)} to 
     *  set the data later */
    SohDataMap(MetaManager metaManager, Object channel, Token payload, long updateTimeInMillis)
    {
        super(metaManager, channel, payload, updateTimeInMillis);
    }

    /** Create <code>SohDataMap</code> for a channel without triples or last update time */
    SohDataMap(MetaManager metaManager, Token channel)
    {
        super(metaManager, channel);
    }

    public SohDataMap(MetaManager metaManager, Object channel, TriplesBundle triples, long timeInMillis)
    {
        super(metaManager, channel);
        setTriples(triples, timeInMillis);
    }

    public SohDataMap(MetaManager metaManager, Object channel, TriplesBundle triples)
    {
        // The update time is the moment of construction.
        this(metaManager, channel, triples, System.currentTimeMillis());
    }
    
    SohDataMap(
        MetaManager metaData, 
        TriplesBundle triples, 
        Token channel, 
        Token payload, 
        long lastUpdateTime)
    {
        super(metaData);
        // With no triples, the instance keeps no channel, payload or triples, and its update time
        // stays Long.MIN_VALUE.
        if (triples == null || triples.isEmpty()) return;
        
        //
        // find group channel for specific channel - SOH uses groups, not channels, to join
        // the entries with metadata        
        
        TriplesBundle members = metaData.getMetadata().getWithSubjectPredicate(
            channel, PredefinedTokens.NMX_TERMS_HASGROUP);

        // Only a channel with exactly one group is adopted. Zero or several groups leave the
        // instance empty.
        if (members.size() == 1)
        {
            // The channel becomes the group name string rather than a Token, which is why the
            // channel is typed as Object.
            String groupName = ((NPTriple)members.iterator().next()).getObject();
            setChannel(groupName);
            setPayloadName(payload);
            setTriples(triples, lastUpdateTime);
        }
    }    
    
    /**
     * @param part is of type <code>Object</code> because it can be a <code>Token</code>
     * @return Value for part or <code>null</code>
     */
    public Object getValue(Object part)
    {
        return getValueMap().get(part);
    }
    
    public Object getValueOfType(Object type)
    {
        // The type map goes from type to part, so the value lookup takes two steps.
        Object part = getTypeMap().get(type);
        return part==null?null:getValue(part);
    }
    
    public String getValueAsString(Object key)
    {
        Object value = getValue(key);
        // Same text as NOT_AVAILABLE.
        return value==null ? "N/A" : value.toString();
    }
    
    /* 
     * @see ca.syberia.apollo.status.SohData#setTriples(ca.syberia.rdf.TriplesBundle, long)
     */
    protected void setTriples(TriplesBundle triples, long timeInMillis)
    {
        // The super call must come first so that a rebuild reads the new bundle. The maps are then
        // cleared so the next lookup rebuilds them.
        super.setTriples(triples, timeInMillis);
        
        //
        // set up for re-calculate of maps on first request
        
        m_valueMap = null;
        m_typeMap = null;
    }
    
    /**
     * Both maps are built together on the first request after construction or setTriples.
     */
    private Map getValueMap()
    {
        if (m_valueMap == null)
            initMaps();
        
        return m_valueMap;
    }
    
    private Map getTypeMap()
    {
        if (m_typeMap == null)
            initMaps();
        
        return m_typeMap;
    }
    
    /**
     * Group entries are added before channel parts. A key present in both keeps the later mapping,
     * because HashMap.put replaces it.
     */
    private void initMaps()
    {
        // Both maps are created before the recursive helpers run, since they write into these
        // fields.
        m_valueMap = new HashMap();
        m_typeMap = new HashMap();
        
        TriplesBundle triples = getTriples();
        
        //
        // deal with content in Group resource, e.g. diskUpdate group
        
        TriplesBundle group = getMetadata().getWithSubjectPredicate(
            getChannel(), 
            PredefinedTokens.NMX_TERMS_HASGROUP);
        
        addValueAndTypeMapping(triples, group);
            
        //
        // deal with parts of the requested channel
        
        TriplesBundle channelParts = getMetadata().getWithSubjectPredicate(
            getChannel(), 
            PredefinedTokens.DC_HAS_PART);
        
        addValueAndTypeMapping(triples, channelParts);
    }
    
    //
    // gets value and type mappings for set of triples that are group resources, 
    // i.e. dcterms.hasPart group data gets added to maps.
    
    private void addValueAndTypeMapping(TriplesBundle triples, TriplesBundle group)
    {
        Iterator iterator = group.iterator();
        
        while(iterator.hasNext())
        {
            NPTriple entryTriple = (NPTriple)iterator.next();
            addValueAndTypeMapping(triples, entryTriple);
        }
    }
    
    //
    // adds both value and type mappings if found AND is not a Group resource.
    // 
    
    private void addValueAndTypeMapping(TriplesBundle triples, NPTriple entryTriple)
    {
        // hasPart links are followed to any depth, and only leaf entries are mapped. The hasPart
        // links in the metadata must not form a cycle, or this recursion never ends.
        Object entry = entryTriple.getRdfObject();
        
        //
        // recurse if this entry is a group (or group of groups e.g. Instruments)
        
        TriplesBundle parts = getMetadata().getWithSubjectPredicate(entry, PredefinedTokens.DC_HAS_PART);
        if (parts != null && parts.size() > 0)
        {
            addValueAndTypeMapping(triples, parts);
        }
        else
        {   
            
            addValueMapping(triples, entry);
            addTypeMapping(entry);            
        }
    }
    
    private void addValueMapping(TriplesBundle triples, Object part)
    {
        TriplesBundle valueTriples = triples.getWithSubjectPredicate(part, PredefinedTokens.RDF_VALUE);
        // Only a part with exactly one rdf:value is stored. For other parts, getValue returns
        // null.
        if (valueTriples.size() == 1)
        {
            NPTriple valueTriple = (NPTriple)valueTriples.iterator().next();
            m_valueMap.put(part, valueTriple.getRdfObject());
        }
        else
        {
            //
            // found multiple values or none for this part
            
            Log.debug(this, 1, 
                valueTriples.size() 
                + " values found for " 
                +  part 
                + " in channel " 
                + this.getChannel());
        }        
    }
    
    private void addTypeMapping(Object part)
    {
        TriplesBundle typeTriples = getMetadata().getWithSubjectPredicate(part, PredefinedTokens.RDF_TYPE);
        if (typeTriples.size() == 1)
        {
            NPTriple typeTriple = (NPTriple)typeTriples.iterator().next();
            // Keyed by type. A later part of the same type replaces the earlier one.
            m_typeMap.put(typeTriple.getRdfObject(), part);
        }

        //
        // did not find type or more than one
        
        else
        {
            // Reached for zero types as well as several. The part gets no type entry.
            Log.warning(this, 1, 
                "Multiple types found for " 
                +  part 
                + " in channel " 
                + this.getChannel());
        }
    }
    
    /**
     * A null map means it is stale or not yet built, and it is rebuilt on demand.
     */
    Map m_valueMap, m_typeMap;
}
