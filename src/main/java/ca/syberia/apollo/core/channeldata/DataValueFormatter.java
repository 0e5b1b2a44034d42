/*
 * Static helpers that format numbers with or without units, convert values between units and fetch
 * HTML labels for fields.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.rdf.schema.units.Units;
import ca.syberia.util.NumberFormatter;

/**
 * Generic in formatting and functionality for SOH and Data values
 * Can be used for both
 *
 */
public class DataValueFormatter
{
    private DataValueFormatter()
    {};
    
    /**
     * If an invalid number format is encountered
     */
    public static final String NOT_AVAILABLE = "N/A";
    
    /**
     * Wraps the raw long in an NmxNumber and formats it the same way, using the scale as the
     * number of decimal places.
     */
    public static String formatNumber( long rawNumber, NmxField units, int scale )
    {
        return formatNumber( NmxNumber.get( rawNumber ), units, scale );
    }

    /**
     * Without units the number is formatted plainly, with N/A as the fallback. With units,
     * Units.getBestUnitsString decides both the display units and the text.
     */
    public static String formatNumber( NmxNumber number, NmxField units, int decimalPlaces )
    {
        if ( units == null )
        {
            return NumberFormatter.format( number.doubleValue(), decimalPlaces, NOT_AVAILABLE );
        }
        
        return Units.getBestUnitsString( number, units, decimalPlaces );
    }

    public static double getValueInUnits( NmxNumber value, NmxField fromUnits, NmxField toUnits )
        throws IncompatibleUnitsException
    {
        return Units.convert( value, fromUnits, toUnits );
    }

    /**
     * A null field returns defaultValue without consulting the LabelManager.
     */
    public static String getLabel( NmxField value, String defaultValue )
    {
        if ( value == null )
        {
            return defaultValue;
        }
        return LabelManager.instance().getHtmlLabel( value, defaultValue );
    }
    
    /**
     * A null field returns the text null; otherwise the field's own string is the fallback label.
     */
    public static String getLabel( NmxField value )
    {
        if ( value == null )
        {
            return "null";
        }
        return LabelManager.instance().getHtmlLabel( value, value.getString() );
    }

}
