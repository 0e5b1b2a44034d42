package ca.syberia.apollo.core.status;

import ca.syberia.apollo.core.ui.DisplayFormatter;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.rdf.schema.units.Units;
import ca.syberia.util.Log;

/**
 * Contains static methods for display formatting information.
 *
 */
public class DataValueFormatter  {
    /** The message to display for no data */
    public static final String NOT_AVAILABLE = "N/A";
    
    /**
     * Format the given number and given units for display,
     * in the best units.
     * @param number the number to format
     * @param units the units of the number or <CODE>null</CODE> if the data is unit-less.
     * @param decimalPlaces the number of decimal places to use for display.
     */
    public static String formatNumber(long number, NmxField units, int decimalPlaces) {
        return formatNumber(NmxNumber.get(number), units, decimalPlaces);
    }

    /**
     * Format the given number and given units for display,
     * in the best units.
     * @param number the number to format
     * @param units the units of the number or <CODE>null</CODE> if the data is unit-less.
     * @param decimalPlaces the number of decimal places to use for display.
     */
    public static String formatNumber(NmxNumber number, NmxField units, int decimalPlaces) {
        if (units == null) {
            // Without units the value is shown plainly with the requested decimals, and
            // DisplayFormatter gets "N/A" as its fallback text.
            return DisplayFormatter.format(number.doubleValue(), decimalPlaces, NOT_AVAILABLE);
        } else {
            try {
                // With units the display may switch to more readable units, as the docs above
                // describe.
                return Units.getBestUnitsString(number, units, decimalPlaces);
            } catch (RuntimeException e) {
                 // Unit errors are logged and shown as "?" instead of being thrown to the caller.
                 Log.warning("DisplayFormatter" , 14  ,"Invalid Units: " + units);
                 return "?";
            }
        }
    }

    /**
     * Converts a number and units to a double value in desired units.
     * @param number the number to convert
     * @param fromUnits the units of the given number
     * @param toUnits the units to convert to.
     * @return the converted value.
     * @throws IncompatibleUnitsException if the units can not be converted to each other.
     */
    public static double getValueInUnits(NmxNumber number, NmxField fromUnits, NmxField toUnits) throws IncompatibleUnitsException {
        return Units.convert(number, fromUnits, toUnits);
    }

    /**
     * Returns an HTML label for the value.
     * @param value the value to get the label for or <CODE>null</CODE> to be be unknown.
     * @param defaultValue the default label, to be used if there is no label for the value.
     * @return the label
     */
    public static String getLabel(NmxField value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return LabelManager.instance().getHtmlLabel(value, defaultValue);
    }

    /**
     * Returns an HTML label for the value.
     *
     * @param value the value to get the label for or <CODE>null</CODE> to be be unknown.
     * @return the label, never <CODE>null</CODE>
     */
    public static String getLabel(final NmxField value) {
        if (value == null) {
            // Returns the literal text "null" so callers always get a string. A non-null value
            // with no label falls back to its own string.
            return "null";
        }
        return LabelManager.instance().getHtmlLabel(value, value.getString());
    }
    
}
