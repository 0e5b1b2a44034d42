/*
 * Parses the string parameters of a resource-type query into an instrument id, parent type, parent
 * index, type and index, all fixed at construction.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;

/**
 * Handles the mapping for a specific resource type for a specified instrument (defaults to same instrument if not given)
 *
 */
public class ResourceTypeDescription
{
    private final InstrumentId m_instrumentId;
    private final NmxField m_parentType;
    private final int m_parentIndex;
    private final NmxField m_type;
    private final int m_index;

    public ResourceTypeDescription( String instrumentIdString, String parentTypeString,
            String parentIndexString, String typeString, String indexString )
    {
        // A missing instrument id means the local instrument from MyInstrumentId.
        m_instrumentId = instrumentIdString == null ? MyInstrumentId.get() :  InstrumentIdFactory.load( instrumentIdString );
        m_parentType = NmxFieldFactory.loadResource( parentTypeString, true );
        // An absent index becomes -1. A non-numeric one, such as parentIndex=x, makes
        // Integer.parseInt throw NumberFormatException out of the constructor.
        m_parentIndex = parentIndexString == null? -1 : Integer.parseInt( parentIndexString );
        m_type = NmxFieldFactory.loadResource( typeString, true );
        m_index = indexString == null? -1 : Integer.parseInt( indexString );
    }
    
    public InstrumentId getInstrumentId()
    {
        return m_instrumentId;
    }
    
    public NmxField getParentType()
    {
        return m_parentType;
    }
    
    public int getParentIndex()
    {
        return m_parentIndex;
    }

    public NmxField getType()
    {
        return m_type;
    }
    
    public int getIndex()
    {
        return m_index;
    }

}
