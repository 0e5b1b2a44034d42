package ca.syberia.apollo.status;

import ca.syberia.apollo.ui.util.HtmlLabelManager;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.MetaManager;
import ca.syberia.util.Log;

import java.util.Iterator;

/**
   Represents a piece of soh data stored as an RDF value.
 */
public class SohDataValue extends SohData {

    /**
     * Holds the value after multiplier and offset are applied. Null means it is not yet computed,
     * and setTriples resets it to null so the next getValue rereads it.
     */
    private Object m_value;
    /**
     * Units, label, multiplier and offset are read from metadata once and then kept. setTriples
     * does not clear them. A null field is looked up again on every call.
     */
    private Token  m_units;
    
    private Object m_label;
    private Double  m_multiplier;
    private Double  m_offset;

    /**
     * Used by format() and format(String) when no decimal count is given.
     */
    private int    m_numDecimalPlaces = 2;

    /**
       Creates a new instance of SohData using information from the metadata
       manager.

       @param mgr Manager metadata will be retrieved using
       @param channel The channel of the data
       @param payload The payload of the data

       @throws IllegalArgumentException If no metadata can be found for
       channel and payload.
     */
    public SohDataValue(MetaManager mgr, Token channel, Token payload)
    {
	super(mgr, channel,payload);
    }
    
    /**
       Creates a new instance of SohData using information from the metadata
       manager.

       @param mgr Manager metadata will be retrieved using
       @param channel The channel of the data
       @param payload The payload of the data

       @param time The java time (millis beats since 1970) of the ssoh

       @throws IllegalArgumentException If no metadata can be found for
       channel and payload.
     */
    public SohDataValue(MetaManager mgr, Token channel, Token payload, 
			long time)
    {
	super(mgr, channel,payload,time);
    }

  /**
       Creates a new instance of SohData using information from the metadata
       manager.  The triples are initially set.

       @param mgr Manager metadata will be retrieved using
       @param channel The channel of the data
       @param payload The payload of the data
       @param time The java time (millis beats since 1970) of the ssoh

       @param triples The initial set of data triples

       @throws IllegalArgumentException If no metadata can be found for
       channel and payload.
     */
   public SohDataValue(MetaManager mgr, TriplesBundle triples,
			Token channel, Token payload, 
			long time)
    {
	super(mgr, channel,payload,time);

	// Only a non-null, non-empty bundle is applied. Otherwise no triples are set here.
	if ((triples != null) && (!triples.isEmpty()))
	    setTriples(triples, time);
    }

    /**
       Returns a formatted ssoh value using default formating based on the 
       type of the value, default units and a fixed number of decimal places.

       @param decimalPlaces The number of decimal places to be displayed
       @param na What to return if the value is not currently set

       @return The formatted value or na (not available)
     */
    public String format(int decimalPlaces, String na)
    {
        String value = format(decimalPlaces);
        // na replaces a null result, or any result while no value triple has been read. Otherwise
        // the "N/A" that format(int) returns on failure passes through as is.
        if ((value == null) || (m_value == null))
            return na;

        return value;
    }

    /**
       Returns format(getDecimalPlaces(), na)

       @see format(int decimalPlaces, String na)
     */
    public String format(String na)
    {
        return format(getDecimalPlaces(), na);
    }

    /**
       Returns format(getDecimalPlaces())

       @see format(int decimalPlaces)
     */
    public String format()
    {
        return format(getDecimalPlaces());
    }

    /**
       Returns a formatted ssoh value using default formating based on the 
       type of the value, default units and a fixed number of decimal places.

       @param decimalPlaces The number of decimal places to be displayed

       @return The formatted value or null if it is not available
     */
    public String format(int decimalPlaces)
    {
        try
        {
            Token units = getUnits();
            // Only numbers use decimalPlaces. Other values are formatted as plain strings.
            if (isNumber())
                return formatNumber((Number)getValue(), units, 
                                    decimalPlaces);
            
            String value = getValueAsString();
            // A value with units is shown as is. Only unitless non-numbers go through the label
            // lookup.
            if (units != null)
                return value;

            return HtmlLabelManager.instance().getLabelForUri(value,value);

        }
        //If any !=null checks fail.
        catch (NullPointerException ex)
        {
	        // Any NullPointerException on this path gives "N/A" rather than null.
	        Log.warning(this,2,"Could not format",ex);
	        return "N/A";
        }
    }
    
    /**
       Sets the triples

       @param triples The set of triples to be added to the current set
       @param time The time the metadata was received (could also be a 
       timeout time)
     */
    protected synchronized void setTriples(TriplesBundle triples, long time)
    {
	super.setTriples(triples, time);
	// Clear the cached value so it is recomputed from the updated triples.
	m_value = null;
    }


    /**
       Returns the value of the data or an empty string if the value is
       not known

       @return the string representation of the value
     */
    public String getValueAsString()
    {
        // Returns "" when no value triple exists, because getValue returns "" in that case.
        return getValue().toString();
    }

    /**
       Returns a string representation of teh data value suitable for display.
       Usually, this is just the value itself.  However, if the data type is
       a URI (resources) then a string label for the value is looked up.

       @return a string representation of the data
     */
    public String getValueAsDisplayString()
    {
        Object units = getUnits();
        String value = getValueAsString();
        // Same rule as format(int): only unitless non-numbers are looked up as labels.
        if ((!isNumber()) && (units == null))
            return HtmlLabelManager.instance().getLabelForUri(value,value);

        return value;
    }


    /**
       Returns the value of the data.  The scaling and offset specified by
       the metadata are included in the value.

       @return the current value of the channel and payload
     */
    public synchronized Object getValue()
    {
    	// Compute once and cache. The method is synchronized so concurrent callers see a single
    	// computed value.
    	if (m_value == null)
    	{
    	    // Get the value
    	    TriplesBundle pairs = getTriples().getWithSubjectPredicate
    		(getChannel(), PredefinedTokens.RDF_VALUE);
    	    Iterator iter = pairs.iterator();

    	    if (iter.hasNext() == false)
    	    {
    		// The "" is not cached, so the lookup repeats on each call until a value triple
    		// exists.
    		return "";
    	    }
    	    
    	    // If several value triples match, only the first from the iterator is used.
    	    NPTriple triple = (NPTriple)iter.next();
    	    Object value = triple.getRdfObject();

    	    // Apply the scaling and offset if it's a number
    	    if (value instanceof Number)
    	    {
    		// Multiply first, then add the offset. For example, raw 512 with multiplier 0.01 and
    		// offset -2 gives 512 * 0.01 - 2 = 3.12. Every Number, integers included, comes back
    		// as a Double.
    		double xformedValue = ((Number)value).doubleValue();
    		xformedValue *= getMultiplier();
    		xformedValue += getOffset();
    		value = new Double(xformedValue);
    	    }
    	    m_value = value;
    	}

        return m_value;
    }

    /**
       Returns the value of the data in the specified units.

       @param newUnits The units to make the value in
    */
    public  synchronized double getValueInUnits(Token newUnits) 
	throws IncompatibleUnitsException
    {
	// The value must be numeric. A non-number, including the "" for a missing value, makes the
	// cast throw ClassCastException.
	return getValueInUnits((Number) getValue(), getUnits(), newUnits);
    }

    /**
       Returns the units of the data.

       @return the units of the value or null if there are no units
     */
    public Token getUnits()
    {
    	// Get the units
    	if (m_units == null)
    	{
    	    // Units are taken only when exactly one units triple exists. With none or several,
    	    // null is returned.
    	    TriplesBundle pairs = getMetadata().getWithSubjectPredicate
    		(getChannel(), PredefinedTokens.NMX_TERMS_UNITS);

    	    //TODO: What if them != 1??
    	    if (pairs.size() == 1)
    	    {
    		Iterator iter = pairs.iterator();
    		NPTriple triple = (NPTriple)iter.next();
    		Object result = triple.getRdfObject();
    		if (result != null)
    		{
    		    if (result instanceof Token)
    		    {
    			m_units = (Token)result;
    		    }
    		    else
    		    {
    			// A non-Token object leaves m_units null, so this warning repeats on each call.
    			Log.warning(this, 22,
    				    "Units for " + getValueAsString() + 
    				    " not a Token: " + 
    				    result.getClass().getName());
    		    }
    		}
    	    }
    	}
        
        return m_units;
    }

    /**
       Returns the multiplier of the data.

       @return the multiplier or 1 if there is none
    */
    public double getMultiplier()
    {
    	// Get the multiplier
    	if (m_multiplier == null)
    	{
    	    TriplesBundle pairs = getMetadata().getWithSubjectPredicate
    		(getChannel(), PredefinedTokens.NMX_TERMS_MULTIPLIER);

    	    // Exactly one triple supplies the multiplier. Its object must be a Number or the cast
    	    // throws. Zero or several triples cache 1.0.
    	    if (pairs.size() == 1)
    	    {
    		Iterator iter = pairs.iterator();
    		NPTriple triple = (NPTriple)iter.next();
    		Number result = (Number) triple.getRdfObject();

		m_multiplier = new Double(result.doubleValue());
    	    }
    	    else
    		m_multiplier = new Double(1.0);
    	}
        
        return m_multiplier.doubleValue();
    }

    /**
       Returns the offset of the data.

       @return the offset data or 0 if there is none
     */
    public double getOffset()
    {
    	// Get the offset
    	if (m_offset == null)
    	{
    	    TriplesBundle pairs = getMetadata().getWithSubjectPredicate
    		(getChannel(), PredefinedTokens.NMX_TERMS_OFFSET);

    	    // Exactly one triple supplies the offset. Its object must be a Number. Zero or several
    	    // triples cache 0.0.
    	    if (pairs.size() == 1)
    	    {
    		Iterator iter = pairs.iterator();
    		NPTriple triple = (NPTriple)iter.next();
    		Number result = (Number) triple.getRdfObject();

		m_offset = new Double(result.doubleValue());
    	    }
    	    else
    		m_offset = new Double(0.0);
    	}
        
        return m_offset.doubleValue();
    }

    /**
       Returns the label (a user friendly name) for the datasource.
       If there isn't one, this returns null.

       @return the label of the value or null.
    */
    public Object getLabel()
    {
    	// Get the label
    	if (m_label == null)
    	{
    	    TriplesBundle pairs = getMetadata().getWithSubjectPredicate
    		(getChannel(), PredefinedTokens.RDF_LABEL);

    	    //TODO: What if them != 1??
    	    if (pairs.size() == 1)
    	    {
    		Iterator iter = pairs.iterator();
    		NPTriple triple = (NPTriple)iter.next();
    		m_label = triple.getRdfObject();
    	    }
    	}
        
        return m_label;
    }

  
    /**
       Returns true if the data value is a number.

       @return true if the value is a number
     */
    public boolean isNumber()
    {
        // Calls getValue, so the value is computed and cached as a side effect.
        return (getValue() instanceof Number);
    }

    /**
       Returns the number of decimal places to which the values should be 
       formatted.
       
       @return the number of decimal places
     */
    public int getDecimalPlaces()
    {
	return m_numDecimalPlaces;
    }

    /**
       Sets the number of decimal places to display when formating numbers.
       
       @param numDecimalPlaces The number of decimal places
    */
    public void setDecimalPlaces(int numDecimalPlaces)
    {
	m_numDecimalPlaces = numDecimalPlaces;
    }

}
