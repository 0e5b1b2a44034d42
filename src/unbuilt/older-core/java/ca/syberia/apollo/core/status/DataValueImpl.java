package ca.syberia.apollo.core.status;

import ca.syberia.apollo.core.channeldata.ChannelInfo;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.MetadataCache;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.util.Iterator;

/**
 * An implementation of the {@link DataValue} interface.
 * This wraps a single triple with "rdf:value" as the predicate, and the
 * current channel as the subject. If the value is an {@link NmxNumber}, it can
 * be translated into other units.
 */
public class DataValueImpl extends SohData implements DataValue, ChannelInfo
{
	private NmxField m_value;
	private NmxField m_units;
	private NmxField m_label;
	private int m_numDecimalPlaces = 2;

	private MetaBundle m_metadataBundle;

	/**
	 * Constructor
	 * @param metaManager must not be null
	 * @param triples Initial triples, applied if not empty
	 * @param channel Channel identifier
	 * @param payload Payload identifier
	 */
	public DataValueImpl(MetadataCache metaManager,
		TriplesBundle triples,
		NmxField channel, NmxField payload, long updateTime)
	{
		super(metaManager, channel, payload, updateTime);
		// Null or empty triples are skipped and leave the value unresolved.
		if((triples != null) && (!triples.isEmpty()))
		{
			setTriples(triples, updateTime);
		}
	}

	/**
	 * Constructor
	 * @param metaManager must not be null
	 * @param channel Channel identifier
	 * @param payload Payload identifier
	 */
	public DataValueImpl(MetadataCache metaManager,
		NmxField channel, NmxField payload, long updateTime)
	{
		super(metaManager, channel, payload, updateTime);
	}

	/**
     * Constructor
     * @param metaManager must not be null
     * @param channel Channel identifier
     * @param payload Payload identifier
     */
    public DataValueImpl(
        MetadataCache metaManager,
        NmxField channel,
        NmxField payload)
    {
        super(metaManager, channel, payload);
    }

	/**
	 * Creates a value with a fixed value and units, without metadata
	 */
	protected DataValueImpl(NmxField value, NmxField units)
	{
		super(null, null, null);
		m_value = value;
		m_units = units;
	}

	public String getValueAsString()
	{
		return getValue().toString();
	}


	/**
	 * Gets the value for display formatted based on units, and type.
	 * A non-numeric value without units is looked up as a label.
	 *
	 * return a String for display
	 */
	public String getValueAsDisplayString()
	{
		NmxField units = getUnits();
		String valueString = getValueAsString();
		if(isNumber())
		{
			// Just return the basic value.
			return valueString;
		}
		else
		{
			if(units != null)
			{
				// No need to look for a label if Units are present
				return valueString;
			}
			else
			{
				// Try looking up a label. If we don't find one,
				// valueString is returned
				return LabelManager.instance().getHtmlLabel(getValue(), valueString);
			}
		}
	}

	/**
	 * The value is read once from the first rdf:value triple for this channel and then cached.
	 * Multiplier and offset are applied only on that first read, as raw × multiplier + offset. A
	 * missing multiplier counts as 1 and a missing offset as 0. For example, raw 10 with
	 * multiplier 0.5 and offset 2 gives 7.
	 */
	public synchronized NmxField getValue()
	{
		if (m_value == null)
		{
			if (getTriples() == null)
			{
				return new NmxString("");
			}
			TriplesBundle bundle = getTriples().getWithSubjectPredicate(
				getChannel(), PredefinedTokens.RDF_VALUE);
			Iterator iterator = bundle.iterator();

			if (iterator.hasNext())
			{
				m_value = ((Triple) iterator.next())
					.getObjectField();

                // If the object value is a number, apply the multiplier offsets
                if ( m_value instanceof NmxNumber )
                {
                    NmxNumber multiplier = getMetadata().getMultiplier(getChannel());
                    NmxNumber offset = getMetadata().getOffset(getChannel());

                    if ( multiplier != null || offset != null)
                    {
                        m_value = new NmxNumber(
                            ((NmxNumber)m_value).doubleValue() *
                            (multiplier == null ? 1 : multiplier.doubleValue())
                            +
                            (offset == null ? 0 : offset.doubleValue())
                        );
                    }
                }
			}
			else
			{
				// No value triple: an empty value is returned but not kept
				return new NmxString("");
			}
		}
		return m_value;
	}

	/**
	 * @param toUnits The Units to get the value in
	 * @return The value as a double
	 */
	public synchronized double getValueInUnits(NmxField toUnits)
		throws IncompatibleUnitsException
	{
		if (!(getValue() instanceof NmxNumber))
		{
			throw new IncompatibleUnitsException(
				"Non-numeric value. Could not convert to another unit");
		}

		return DataValueFormatter.getValueInUnits((NmxNumber) getValue(), getUnits(),
			toUnits);
	}
	
	/**
	 * Units are looked up once from metadata and kept. A null result is looked up again on each
	 * call.
	 */
	public NmxField getUnits()
	{
		if (m_units == null)
		{
			m_units = getMetadata().getUnits(getChannel());
		}

		return m_units;
	}
	
	public NmxField getLabel()
	{
		if (m_label == null)
		{
			m_label = getMetadata().getLabelField(getChannel());
		}

		return m_label;
	}

	/**
	 * Clearing the cached value makes the next getValue read and scale the new triples. Units and
	 * label stay cached, because they do not depend on the triples.
	 */
	public synchronized void setTriples(TriplesBundle triples, long timeInMillis)
	{
		super.setTriples(triples, timeInMillis);
		m_value = null;
	}


	public boolean isNumber()
	{
		return (getValue() instanceof NmxNumber);
	}

	/**
	 * Get the number of decimal places to include when
	 * formatting
	 * @return Decimal places
	 */
	public int getDecimalPlaces()
	{
		return this.m_numDecimalPlaces;
	}

	/**
	 * Set the number of decimal places to include when
	 * formatting
	 * @param num Decimal places to display
	 */
	public void setDecimalPlaces(int num)
	{
		this.m_numDecimalPlaces = num;
	}

	public NmxField getSeverity()
	{
		NmxField severity = this.getMetadata().getSeverity(this.getValue());

		return severity;
	}

	/**
	 * @return a group of metadata as used to create this DataValue
	 */
	public MetaBundle getMetadataForChannel()
	{
		if(m_metadataBundle == null)
		{
			if(super.getMetadata() != null)
			{
				m_metadataBundle = new MetaBundle();
				super.getMetadata().getMetaBundle().copyTree(this.getChannel(), m_metadataBundle);
			}
		}

		return m_metadataBundle;
	}

	/*
	* return only those triples which pertain to this channel data value instance
	*/
	public TriplesBundle getDataForChannel()
	{
		if(this.getTriples() != null)
		{
			return this.getTriples().getWithSubject(getChannel());
		}
		else
		{
			return null;
		}
	}

}
