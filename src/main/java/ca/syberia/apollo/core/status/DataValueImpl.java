package ca.syberia.apollo.core.status;

import ca.syberia.apollo.core.channeldata.ChannelInfo;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.MetadataCache;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;

import java.util.Iterator;

/**
 * A single SOH data value of a channel.
 */
public class DataValueImpl extends SohData implements DataValue, ChannelInfo {
    
    /** The token representing the value in the data triples */
    private NmxField m_value;
    
    /** The units token for the value */
    private NmxField m_units;
    
    /** The label for the channel name */
    private NmxField m_label;
    
    /** The number of decimal places */
    private int m_numDecimalPlaces = 2;
    
    /** Metadata relative to just the channel (eliminating the nodes in the metadata) */
    private MetaBundle m_metadataBundle;
    
    /**
     * Constructor.
     * 
     * @param metaManager the metadata (schema and type info) for the subject and 
     *     the associated object
     * @param triples the data for the channel
     * @param channel the channel name
     * @param payloadName the payload name
     * @param timeInMillis the time in millisecond when the channel is updated
     */
    public DataValueImpl(MetadataCache metaManager, 
                TriplesBundle triples, NmxField channel, NmxField payloadName, long timeInMillis) {
        
        // Null or empty triples are not stored, so no triples are set and getDataForChannel
        // returns null. The update time is still recorded by the superclass.
        super(metaManager, channel, payloadName, timeInMillis);
        
        if ((triples != null) && !triples.isEmpty()) {
            setTriples(triples, timeInMillis);
        }
    }
    
    /**
     * Constructor.
     * 
     * @param metaManager the metadata (schema and type info) for the subject and 
     *     the associated object
     * @param channelName the channel name
     * @param payloadName the payload name
     * @param timeInMillis the time in millisecond when the channel is updated
     */
    public DataValueImpl(MetadataCache metaManager, 
                         NmxField channelName, NmxField payloadName, long timeInMillis) {
        
        super (metaManager, channelName, payloadName, timeInMillis);
    }
    
    /**
     * Constructor.
     * 
     * @param metaManager the metadata (schema and type info) for the subject and 
     *     the associated object
     * @param channelName the channel name
     * @param payloadName the payload name
     */
    public DataValueImpl(MetadataCache metaManager, NmxField channelName, NmxField payloadName) {
        
        super(metaManager, channelName, payloadName);
    }
    
    /**
     * Constructor.
     * 
     * @param value the value token
     * @param unit the unit token
     */
    protected DataValueImpl(NmxField value, NmxField unit) {
        
        // No metadata, channel or payload is set here, so the value and unit passed in are the
        // only data. getUnits falls back to the metadata when the unit is null, so a non-null unit
        // is needed.
        super(null, null, null);
        m_value = value;
        m_units = unit;
    }

    /**
     * @return the string representation of the value without any decoration,
     *     such as units or HTML tags
     */
    public String getValueAsString() {
        
        // The value is already scaled by any multiplier and offset, as described in getValue.
        return getValue().toString();
    }
    
    /**
     * @return the string representation of the value with any post-processing, 
     *     such as adding units or HTML tags
     */
    public String getValueAsDisplayString() {
        
        // Numbers and values with units are shown as plain text. Only unitless non-numeric values
        // go through the HTML label lookup, which is also given the plain string.
        Object units = getUnits();
        String value = getValueAsString();
        
        String valueField;
        if (isNumber() || units != null) {
            valueField = value;
        } else {
            valueField = LabelManager.instance().getHtmlLabel(getValue(), value);
        }
        
        return valueField;
    }
    
    /**
     * Get the actual value
     * 
     * @return the actual value
     */
    public synchronized NmxField getValue() {
        
        // The value is derived lazily from the first rdf:value triple of the channel and cached
        // until setTriples clears it. The method is synchronized so the check and the cache write
        // happen together.
        if (m_value == null) {
            if (getTriples() == null) {
                return NmxFieldFactory.load("");
            }
            TriplesBundle triples = 
                        getTriples().getWithSubjectPredicate(getChannel(), PredefinedTokens.RDF_VALUE);
            Iterator iterator = triples.iterator();
            if (iterator.hasNext()) {
                Triple tripleObject = (Triple) iterator.next();
                
                m_value = tripleObject.getObjectField();
                if (m_value.isNumber()) {
                    NmxNumber multiplier = getMetadata().getMultiplier(getChannel());
                    NmxNumber offset = getMetadata().getOffset(getChannel());
                    if (multiplier != null || offset != null) {
                        // A raw number becomes raw * multiplier + offset, where a missing
                        // multiplier counts as 1 and a missing offset as 0. For example, raw 12
                        // with multiplier 0.5 and offset 3 gives 9. The result is cached, so
                        // scaling is applied once per set of triples.
                        m_value = NmxNumber.get(((NmxNumber)m_value).doubleValue() *
                                (multiplier == null ? 1 : multiplier.doubleValue()) +
                                (offset == null ? 0 : offset.doubleValue()));
                    }
                }
            } else {
                // With no value triple, an empty field is returned but not cached. The lookup is
                // repeated on each call until data arrives.
                return NmxFieldFactory.load("");
            }
        }
        
        return m_value;
    }
    
    /**
     * Get the actual value after converting into a specific unit
     * 
     * @param unit the unit to be converted to
     * 
     * @return the actual value in the specific unit
     * 
     * @throws IncompatibleUnitsException if the value cannot be converted to the given unit
     */
    public synchronized double getValueInUnits(NmxField unit) throws IncompatibleUnitsException {
        
        if (getValue() == null) {
            throw new IncompatibleUnitsException("Null value. Could not convert to another unit");
        }
        if (!getValue().isNumber()) {
            throw new IncompatibleUnitsException("Non-numeric value. Could not convert to another unit");
        }
        
        // The conversion starts from the scaled value and the channel's units.
        return DataValueFormatter.getValueInUnits((NmxNumber)getValue(), getUnits(), unit);
    }
    
    /**
     * Get the token for the unit of this value
     * 
     * @return the token for the unit of this value
     */
    public NmxField getUnits() {
        
        // Units come from the metadata for the channel, not from the triples, so setTriples leaves
        // them cached. A null result is not cached and is looked up again on the next call.
        if (m_units == null) {
            m_units = getMetadata().getUnits(getChannel());
        }
        return m_units;
    }
    
    /**
     * Get the label for the channal
     * 
     * @return the label for the channal
     */
    public NmxField getLabel() {
        
        // The label follows the same rule as the units: it is taken from metadata, kept across
        // setTriples, and looked up again while null.
        if (m_label == null) {
            m_label = getMetadata().getLabelField(getChannel());
        }
        return m_label;
    }
    
    /**
     * Set the triples for this data object. 
     * Also reset the value field (m_value) to null so it will be fetched 
     * from the triples when used the next time. 
     * 
     * @param triples a collection of data triples for the channel
     * @param timeInMillis the time in millisecond when the channel is updated
     */
    public synchronized void setTriples(TriplesBundle triples, long timeInMillis) {
        
        super.setTriples(triples, timeInMillis);
        // Only the value cache is cleared. It must be cleared, or getValue would keep returning
        // the value derived from the previous triples.
        m_value = null;
    }
    
    /**
     * Determine if the value is a number.
     *
     * @return true if the value is a number; false otherwise
     */
    public boolean isNumber() 
    {
        return getValue().isNumber();
    }

    /**
     * @return true if the value is a boolean; false otherwise
     */
    public boolean isBoolean() 
    {
        return getValue().isBoolean();
    }
    
    /**
     * get the decimal places for displaying the value
     * 
     * @return the decimal places for displaying the value
     */
    public int getDecimalPlaces() {
        // Defaults to 2 and is only stored here.
        return m_numDecimalPlaces;
    }
    
    /**
     * Set the decimal places for displaying the value
     * 
     * @param num the decimal places
     */
    public void setDecimalPlaces(int num) {
        m_numDecimalPlaces = num;
    }

    /**
     * Get health severity of the data value
     * 
     * @return health severity of the data value
     */
    public NmxField getSeverity() {
        // Severity is judged from the scaled value, not the raw one.
        return getMetadata().getSeverity(getValue());
    }
    
    /**
     * Get the metadata for just the channel excluding any data
     * 
     * @return the metadata for just the channel excluding data
     */
    public MetaBundle getMetadataForChannel() {
        
        if (m_metadataBundle == null && super.getMetadata() != null) {
            m_metadataBundle = new MetaBundle();
            super.getMetadata().getMetaBundle().copyTree(getChannel(), m_metadataBundle);
        }
        
        return m_metadataBundle;
    }
    
    /**
     * Get the subset data for just the channel excluding any metadata
     * 
     * @return the subset of data for just the channel excluding metadata
     */
    public TriplesBundle getDataForChannel() {
        
        // Returns null when no triples were ever set, for example after construction with null or
        // empty triples.
        if (getTriples() != null) {
            return getTriples().getWithSubject(getChannel());
        }
        
        return null;
    }
}
