/*
 * Holds one channel's measured value on top of SohData. getValue takes the value from the current
 * triples, falls back to the metadata value, and scales numeric values by the channel's metadata
 * multiplier and offset. The resolved value stays cached in m_value until setTriples clears it or
 * setValue replaces it. Units, label, multiplier, offset and severity are each looked up through a
 * SimpleMetadataResultCache built on first use over the same metadata. Display text, unit
 * conversion and severity are all derived from getValue, which returns the blank token when
 * nothing can be resolved.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.apollo.core.status.SohData;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.meta.MetadataCache;
import ca.syberia.meta.SimpleMetadataQuery;
import ca.syberia.meta.SimpleMetadataResultCache;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Metadata;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.util.Log;

/**
 * Primary interface for accessing data about a measured value
 * Includes value, units, labels, etc.
 *
 */
public class DataValueImpl extends SohData implements DataValue
{
	/**
	 * Resolved and scaled value; null means it has not been resolved yet or has been cleared.
	 */
	private NmxField m_value;
	/**
	 * Each of these caches is created on first use with the metadata present at that moment and is
	 * not rebuilt afterwards.
	 */
	private SimpleMetadataResultCache m_units;
	private SimpleMetadataResultCache m_multiplier, m_offset;
	private SimpleMetadataResultCache m_label;
	private SimpleMetadataResultCache m_severity;
	/**
	 * Decimal places reported by getDecimalPlaces; two until setDecimalPlaces changes it.
	 */
	private int m_numDecimalPlaces = 2;
	/**
	 * Copy of the channel's metadata tree, built once by getMetadataForChannel.
	 */
	private NmxRdfModel m_metadataModel;
	
    public DataValueImpl( MetadataCache metadata, RdfModel triples, NmxField channel, NmxField payload,
            long timeInMillis )
    {
        super( metadata, channel, payload, timeInMillis );
        // A null or empty model is not passed to setTriples, which leaves the triples as SohData's
        // constructor set them.
        if ( triples != null && !triples.isEmpty() )
        {
            setTriples( triples, timeInMillis );
        }
    }

    public DataValueImpl( MetadataCache metadata, NmxField channel, NmxField payload,
            long timeInMillis )
    {
        super( metadata, channel, payload, timeInMillis );
    }

    public DataValueImpl( MetadataCache metadata, NmxField channel, NmxField payload )
    {
        super( metadata, channel, payload );
    }

    @Override
    public String getValueAsString()
    {
		return getValue().toString();
    }

    /**
     * Numbers and values that have units are returned as their raw string. A boolean shows the
     * channel's label field (such as ON/OFF). Any other value shows its HTML label, with the raw
     * string as the fallback.
     */
    @Override
    public String getValueAsDisplayString()
    {
		Object units = getUnits();
		String valueString = getValueAsString();

		if ( !(isNumber() || units != null) )
		{
			if ( isBoolean() )				// boolean used by getLabel for ON/OFF, OK/ERROR, etc
			{
				return getLabel().toString();
			}
			
			return LabelManager.instance().getHtmlLabel( getValue(), valueString );
		}
		
		return valueString;
    }

    /**
     * Tries the triples' value for the channel first, then the metadata value. When neither
     * exists, the blank token is returned but not cached, so the next call tries again. A missing
     * multiplier counts as 1 and a missing offset as 0, so a raw 250 with multiplier 0.1 and
     * offset -5 becomes 250 × 0.1 − 5 = 20.0. It is synchronized with setTriples and setValue,
     * which reset or replace m_value.
     */
    @Override
    public synchronized NmxField getValue() 
    {
	    if ( m_value == null )
	    {
	        try {
	            NmxField value = null;
	            RdfModel triples = getTriples();
	            if ( triples != null )
	            {
	                value = triples.getValue( getChannel() );
	            }
	            
	            // fall back to the metadata value
	            if (value == null ) {
	                MetadataCache metadata = getMetadata();
	                if ( metadata != null )
	                {
	                    value = metadata.getValue( getChannel() );
	                }
	                // The warning names the first source that is missing; only when both sources
	                // exist is the miss logged at verbose level.
	                if (value == null) {
	                    if ( triples == null )
	                    {
	                        Log.warning( this, 122, "Null RDF model when trying to get value for " + getChannel() );
	                    }
	                    else if ( metadata == null )
	                    {
	                        Log.warning( this, 123, "Null metadata when trying to get value for " + getChannel() );
	                    }
	                    else
	                    {
	                        Log.verbose( this, 124, "Using blank token - value not found for " + getChannel() );
	                    }
	    
	                    return TokenConstants.BLANK_TOKEN;
	                }
	            }
	
	            m_value = value;
	            
	            // Scaling applies only to numbers, and only when a multiplier or offset exists;
	            // any other value is cached as found.
	            if(m_value.isNumber()) {
	                NmxNumber multiplier = getMultiplier();
	                NmxNumber offsetField = getOffset();

	                if(multiplier != null || offsetField != null)
	                {
	                    m_value = NmxNumber.get(
	                            ((NmxNumber)m_value).doubleValue() *
	                            (multiplier == null ? 1 : multiplier.doubleValue()) +
	                            (offsetField == null ? 0 : offsetField.doubleValue()));
	                }
	            }
	        } catch ( Exception e ) {
	            // Any exception during lookup or scaling leaves m_value null and returns the blank
	            // token, so the next call retries.
	            m_value = null;
	            Log.warning( this, 121, "Could not get value for " + getChannel(), e );
	            return TokenConstants.BLANK_TOKEN;
	        }
	    }
		return m_value;
    }

    /**
     * Units come from the channel's metadata, through a cache created on the first call.
     */
    @Override
    public NmxField getUnits()
    {
        if ( m_units == null )
        {
            m_units = new SimpleMetadataResultCache( getMetadata(), new SimpleMetadataQuery()
            {
                public NmxField get( Metadata meta, NmxField resource )
                {
                    return meta.getUnits( resource );
                }
            } );
        }
        return m_units.get( getChannel() );
    }

    @Override
    public NmxField getLabel()
    {
    	if ( m_label == null )
    	{
    		m_label = new SimpleMetadataResultCache( getMetadata(), new SimpleMetadataQuery()
    		{
              public NmxField get( Metadata meta, NmxField resource )
              {
                return meta.getLabelField( resource );
              }
	        } );
    	}   	
    	return m_label.get( getChannel() );
    }

    /**
     * The metadata offset is cast to NmxNumber; getValue adds it after applying the multiplier.
     */
    private NmxNumber getOffset()
    {
        if ( m_offset == null )
        {
            m_offset = new SimpleMetadataResultCache( getMetadata(), new SimpleMetadataQuery()
            {
                public NmxField get( Metadata meta, NmxField resource )
                {
                    return meta.getOffset( resource );
                }
            } );
        }
        return (NmxNumber) m_offset.get( getChannel() );
    }

    private NmxNumber getMultiplier()
    {
        if ( m_multiplier == null )
        {
            m_multiplier = new SimpleMetadataResultCache( getMetadata(), new SimpleMetadataQuery()
            {
                public NmxField get( Metadata meta, NmxField resource )
                {
                    return meta.getMultiplier( resource );
                }
            } );
        }
        return (NmxNumber) m_multiplier.get( getChannel() );
    }

    /**
     * Rejects a null or blank value before converting. The value must be an NmxNumber for the
     * cast, and its source units are those from the channel metadata.
     */
    @Override
    public synchronized double getValueInUnits( NmxField toUnits ) 
            throws IncompatibleUnitsException
	{
		if ( getValue() == null || getValue().equals( TokenConstants.BLANK_TOKEN ) )
		{
			throw new IncompatibleUnitsException( "Null value. Could not convert to another unit: " + getLabel() );
		}
		
		return DataValueFormatter.getValueInUnits( (NmxNumber) getValue(), getUnits(), toUnits );
	}

	/**
	 * This overrides a value produced as SOH
	 * It is used to set a predefined value to be used instead
	 */
    public synchronized void setValue( NmxField value, long timeInMillis )
	{
		// Triples are cleared first, so the given value is the only source until setTriples is
		// called again. Passing null makes getValue fall back to the metadata value.
		super.setTriples( null, timeInMillis );
		m_value = value;
	}
    
    /**
     * New triples clear the cached value, so the next getValue resolves and scales again.
     */
    @Override
    public synchronized void setTriples( RdfModel triples, long timeInMillis )
    {
        super.setTriples( triples, timeInMillis );
        m_value = null;
    }

    @Override
    public boolean isNumber()
    {
        return getValue().isNumber();
    }

    @Override
    public boolean isBoolean()
    {
        return getValue().isBoolean();
    }

    @Override
    public int getDecimalPlaces() {
        return m_numDecimalPlaces;
    }

    @Override
    public void setDecimalPlaces( int num ) {
        m_numDecimalPlaces = num;
    }

    /**
     * Unlike the other caches, this one is keyed by the value rather than the channel, so each
     * value maps to its own severity. A literal value has no severity and returns null. When
     * metadata gives no severity and the value is boolean, true maps to the OK severity and false
     * to ERROR.
     */
    @Override
    public NmxField getSeverity()
    {
        if ( m_severity == null )
        {
            m_severity = new SimpleMetadataResultCache( getMetadata(), new SimpleMetadataQuery()
            {
                public NmxField get( Metadata meta, NmxField value )
                {
                    NmxField severity = meta.getSeverity( value );
                    if ( severity == null && value != null && DataValueImpl.this.isBoolean() )
                    {
                        if ( ((NmxBoolean) value).booleanValue() )
                        {
                            severity = PredefinedTokens.NMX_TERMS_SEVERITY_OK;
                        }
                        else
                        {
                            severity = PredefinedTokens.NMX_TERMS_SEVERITY_ERROR;
                        }
                    }
                    return severity;
                }
            } );
        }
        
        // severity is based on value
        NmxField value = getValue();
        if ( value.isLiteral() )
        {
            return null;
        }
        else
        {
            return m_severity.get( value );
        }
    }
    
    /**
     * For display of the underlying metadata only
     */
    @Override
    public NmxRdfModelReadOnly getMetadataForChannel()
    {
        // Copies the tree under the channel into a MetaBundle once and returns that copy on later
        // calls, even after new triples arrive; returns null when there is no metadata.
        if ( m_metadataModel == null && super.getMetadata() != null )
        {
            m_metadataModel = new MetaBundle();
            super.getMetadata().getRdfModel().copyTree( getChannel(), m_metadataModel );
        }
        
        return m_metadataModel;
    }

    /**
     * For display of the underlying data only
     */
    @Override
    public RdfModelReadOnly getDataForChannel()
    {
        // Returns only the triples whose subject is the channel, or null when no triples are held.
        if ( getTriples() != null )
        {
            return getTriples().getWithSubject( getChannel() );
        }
        
        return null;
    }

    /**
     * Joins the channel and value with a colon, which resolves the value first if needed.
     */
    @Override
    public String toString()
    {
        return getChannel() + ":" + getValueAsString();
    }
}
