/*
 * Static helpers that turn channel values, raw numbers, tokens, angles and links into display
 * strings for HTML pages. Each DataValue overload returns a default string for null, formats
 * numbers through NumberFormatter followed by a space and the HTML unit label from LabelManager,
 * and hands non-numeric values to getValueAsDisplayString. Timestamp and duration overloads
 * convert units first and return "?" after logging when the units cannot be converted. The
 * primitive overloads treat the type's MIN_VALUE constant as "not set" and return the caller's
 * placeholder instead.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.apollo.core.channeldata.DataValue;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.NumberFormatter;

import java.math.BigDecimal;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public class DisplayFormatter
{
    /**
     * Shared log text for the three duration catch blocks, all logged under code 12.
     */
    private static final String PROBLEM_FORMATTING_TIME_DURATION = "Problem formatting time duration";

    /**
     * Separator used by the Token overload to find a token's last path segment.
     */
    private static final char    SLASH_CHAR        = "/".charAt(0);
    /**
     * Returned when unit conversion fails, so the caller can tell a failed conversion apart from a
     * null value, which gets the default string.
     */
    private static final String  QUESTION_MARK     = "?";

    public static final String NOT_AVAILABLE = "N/A";
    public static final String SPACE = " ";

    private DisplayFormatter()
    {
        // Prevent instantiation
    }

    //-------------------------------------------------------------------------
    // DataValue Formatting and Conversion
    //
    public static String format(DataValue value)
    {
        return format(value, NOT_AVAILABLE);
    }

    public static String format(DataValue value, String defaultString)
    {
        // The null check has to come first because the next line reads the value's own decimal
        // places.
        if (value == null)
        {
            return defaultString;
        }

        return format(value, value.getDecimalPlaces(), defaultString);
    }

    public static String format(DataValue value, int decimalPlaces)
    {
        return format(value, decimalPlaces, NOT_AVAILABLE);
    }

    public static String format(DataValue value, int decimalPlaces, String defaultString)
    {
        if (value == null)
        {
            return defaultString;
        }

        // A value reporting isNumber is assumed to hold an NmxNumber; the cast below relies on it.
        if (value.isNumber())
        {
            // The number stays in the value's stored units with no conversion, and the label is
            // for those same units, with an empty fallback label.
            return NumberFormatter.format(((NmxNumber) value.getValue()).doubleValue(), decimalPlaces, defaultString) +
                    SPACE + LabelManager.instance().getHtmlLabel(value.getUnits(), "");
        }

        //---- This is a string value
        return value.getValueAsDisplayString();
    }

    public static String format(DataValue value, Token units)
    {
        return format(value, units, NOT_AVAILABLE);
    }

    public static String format(DataValue value, Token units, String defaultString)
    {
        if (value == null)
        {
            return defaultString;
        }

        return format(value, units, value.getDecimalPlaces(), defaultString);
    }

    public static String format(DataValue value, Token units, int decimalPlaces)
    {
        return format(value, units, decimalPlaces, NOT_AVAILABLE);
    }

    public static String format(DataValue value, Token units, int decimalPlaces, String defaultString)
    {
        if (value == null)
        {
            return defaultString;
        }

        if (value.isNumber())
        {
            try
            {
                // Unlike the unit-less overloads, this one converts to the requested units and
                // labels the result with those target units rather than the value's stored units.
                return NumberFormatter.format(value.getValueInUnits(units), decimalPlaces, defaultString) +
                SPACE + LabelManager.instance().getHtmlLabel(units, "");
            }
            catch (IncompatibleUnitsException ice)
            {
                // The failure is logged and "?" is returned rather than defaultString.
                Log.warning(DisplayFormatter.class, 11,
                        "Soh value with Units: " + value.getUnits() + " could not convert to units: " + units);
                return QUESTION_MARK;
            }
        }

        //---- This is a string value
        return value.getValueAsDisplayString();
    }

    public static String formatAsTime(DataValue value)
    {
        if (value == null)
        {
            return NOT_AVAILABLE;
        }

        if (value.isNumber())
        {
            try
            {
                // longValue drops any fractional part of the stored time before the unit check.
                return formatAsTime(((NmxNumber) value.getValue()).longValue(), value.getUnits());
            }
            catch (IncompatibleUnitsException iue)
            {
                Log.warning(DisplayFormatter.class, 14, "Time invalid Units: " + value.getUnits());
                return QUESTION_MARK;
            }
        }

        //---- This is a string value
        return value.getValueAsDisplayString();
    }

    /**
     * Only nanoseconds, milliseconds and seconds are accepted, and each is brought to milliseconds
     * before formatting as ISO 8601 without a zone: for example 1,500,000,000 ns becomes 1500 ms,
     * with integer division discarding sub-millisecond digits. Any other units, null included,
     * throw IncompatibleUnitsException.
     */
    public static String formatAsTime(long time, NmxField units) throws IncompatibleUnitsException
    {

        if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(units))
        {
            return DateFormats.getISO8601NoZone().format(time/1000000);
        }

        if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(units))
        {
            return DateFormats.getISO8601NoZone().format(time);
        }

        if (PredefinedTokens.NMX_UNIT_SECONDS.equals(units))
        {
            return DateFormats.getISO8601NoZone().format(time * 1000);
        }

        throw new IncompatibleUnitsException("Cannot convert from units: " + units);
    }

    public static String formatAsTimeDuration(DataValue value, NmxField minimumUnits)
    {
        if (value == null)
        {
            return NOT_AVAILABLE;
        }

        if (value.isNumber())
        {
            // The value is truncated to a long before scaling, so fractional amounts in the stored
            // units are lost.
            long duration = ((NmxNumber) value.getValue()).longValue();

            try
            {
                return formatAsTimeDuration(duration, value.getUnits(), value.getDecimalPlaces(), minimumUnits, NOT_AVAILABLE);
            }
            catch (IncompatibleUnitsException iue)
            {
                Log.warning(DisplayFormatter.class, 12, PROBLEM_FORMATTING_TIME_DURATION, iue);
                return QUESTION_MARK;
            }
        }

        //---- This is a string value
        return value.getValueAsDisplayString();
    }

    /**
     * Same logic as the overload above, but for the DataValue type from the status package.
     */
    public static String formatAsTimeDuration(ca.syberia.apollo.core.status.DataValue value, NmxField minimumUnits)
    {
        if (value == null)
        {
            return NOT_AVAILABLE;
        }

        if (value.isNumber())
        {
            long duration = ((NmxNumber) value.getValue()).longValue();

            try
            {
                return formatAsTimeDuration(duration, value.getUnits(), value.getDecimalPlaces(), minimumUnits, NOT_AVAILABLE);
            }
            catch (IncompatibleUnitsException iue)
            {
                Log.warning(DisplayFormatter.class, 12, PROBLEM_FORMATTING_TIME_DURATION, iue);
                return QUESTION_MARK;
            }
        }

        //---- This is a string value
        return value.getValueAsDisplayString();
    }

    public static String formatAsTimeDuration(long nanoseconds, int decimalPlaces)
    {
        try
        {
            // No minimum units are passed, so the display unit is picked by magnitude alone.
            return formatAsTimeDuration(nanoseconds, PredefinedTokens.NMX_UNIT_NANOSECONDS, decimalPlaces, null, NOT_AVAILABLE);
        }
        catch (IncompatibleUnitsException iue)
        {
            Log.warning(DisplayFormatter.class, 12, PROBLEM_FORMATTING_TIME_DURATION, iue);
            return QUESTION_MARK;
        }
    }

    /**
     * Picks the largest time unit the duration reaches, or the minimum unit if that is larger,
     * then formats in that unit. The value is scaled twice: once to nanoseconds only to compare
     * magnitudes, and once straight from its own units to the chosen units.
     */
    private static String formatAsTimeDuration(
        long value, NmxField units, int decimalPlaces, NmxField minimumUnits, String defaultString)
        throws IncompatibleUnitsException
    {
        //---- First up scale from the given scale up to nanoseconds
        //---- The reason is that we want to look at the duration and work out the greatest appropriate units
        //---- for displaying it
        Token displayUnits = PredefinedTokens.NMX_UNIT_NANOSECONDS;

        // Math.abs makes a negative duration choose its unit by magnitude; the second scaling uses
        // the signed value, so the sign is kept in the output.
        double duration =
            TimeScaler.scale(
                Math.abs(value), units,
                PredefinedTokens.NMX_UNIT_NANOSECONDS);

        //---- Work out the greatest supported units that are >= minimum units
        if (duration >= 86400e9 || PredefinedTokens.NMX_UNIT_DAYS.equals(minimumUnits))
        {
            // The thresholds are one day, hour, minute, second, millisecond and microsecond in
            // nanoseconds, and the first branch that either reaches its threshold or names
            // minimumUnits wins. For example, 90 s is 90e9 ns, which passes the minute test and
            // shows as 1.5 minutes. With HOURS as the minimum, the hours branch is chosen and the
            // same value shows as 0.025 hours. With null or nanoseconds as the minimum, anything
            // under 1e3 ns stays in nanoseconds.
            displayUnits = PredefinedTokens.NMX_UNIT_DAYS;
        }
        else if (duration >= 3600e9 || PredefinedTokens.NMX_UNIT_HOURS.equals(minimumUnits))
        {
            displayUnits = PredefinedTokens.NMX_UNIT_HOURS;
        }
        else if (duration >= 60e9 || PredefinedTokens.NMX_UNIT_MINUTES.equals(minimumUnits))
        {
            displayUnits = PredefinedTokens.NMX_UNIT_MINUTES;
        }
        else if (duration >= 1e9 || PredefinedTokens.NMX_UNIT_SECONDS.equals(minimumUnits))
        {
            displayUnits = PredefinedTokens.NMX_UNIT_SECONDS;
        }
        else if (duration >= 1e6 || PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(minimumUnits))
        {
            displayUnits = PredefinedTokens.NMX_UNIT_MILLISECONDS;
        }
        else if (duration >= 1e3 || PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(minimumUnits))
        {
            displayUnits = PredefinedTokens.NMX_UNIT_MICROSECONDS;
        }

        //---- Now we can scale from the given units to the calculated units.
        //---- At least this way the original value is only scaled once.
        //---- If we used scale(double, units, units) each time the duration
        //---- has to be changed it would lose accuracy.
        double adjustedDuration = TimeScaler.scale(
            value,
            units,
            displayUnits);

        //---- Nanoseconds are always whole integers
        if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(displayUnits))
        {
            // Overrides the caller's decimalPlaces so nanoseconds never show a fraction.
            decimalPlaces = 0;
        }

        return NumberFormatter.format(adjustedDuration, decimalPlaces, defaultString) +
        SPACE + LabelManager.instance().getHtmlLabel(displayUnits, "");
    }
    //---- End DataValue Formatting and Conversion

    public static String format(float value, String uninitializedValue)
    {
        // Float.MIN_VALUE is the smallest positive float, so only that exact value maps to the
        // placeholder; zero and negative values are formatted.
        if (value == Float.MIN_VALUE)
        {
            return uninitializedValue;
        }

        // String.valueOf gives Java's default float text, with no rounding to a number of places.
        return String.valueOf(value);
    }

    public static String format(float value, int decimalPlaces, String uninitializedValue)
    {
        if (value == Float.MIN_VALUE)
        {
            return uninitializedValue;
        }

        return NumberFormatter.format(value, decimalPlaces, uninitializedValue);
    }

    public static String format(double value, int decimalPlaces, String uninitializedValue)
    {
        if (value == Double.MIN_VALUE)
        {
            return uninitializedValue;
        }

        return NumberFormatter.format(value, decimalPlaces, uninitializedValue);
    }

    public static String format(double value, int decimalMovement, int decimalPlaces, String uninitializedValue)
    {
        if (value == Double.MIN_VALUE)
        {
            return uninitializedValue;
        }

        // new BigDecimal(double) takes the exact binary value of the double; the BigDecimal
        // overload then shifts the decimal point and rounds.
        return format(new BigDecimal(value), decimalMovement, decimalPlaces, uninitializedValue);
    }

    public static double round(double value, int decimalPlaces)
    {
        return NumberFormatter.round(new BigDecimal(value), decimalPlaces).doubleValue();
    }

    public static String truncToPrecision(String value, int decimalPlaces)
    {
        return NumberFormatter.truncToPrecision(value, decimalPlaces);
    }

    public static String format(BigDecimal value, String uninitializedValue)
    {
        if (value == null)
        {
            return uninitializedValue;
        }

        // Converting through doubleValue limits the output to double precision.
        return String.valueOf(value.doubleValue());
    }

    public static String format(BigDecimal value, int decimalPlaces, String uninitializedValue)
    {
        if (value == null)
        {
            return uninitializedValue;
        }

        // String.valueOf of the rounded double drops padding zeros, so a rounded 2.50 prints as
        // 2.5.
        return String.valueOf(NumberFormatter.round(value, decimalPlaces).doubleValue());
    }

    public static String format(BigDecimal value, int decimalMovement, int decimalPlaces, String uninitializedValue)
    {
        // A negative movement shifts the point left, for example -3 turns 12345 into 12.345 before
        // rounding. Value must be non-null, because it is dereferenced before the called
        // overload's null check.
        if (decimalMovement < 0)
        {
            return format(
                value.movePointLeft(Math.abs(decimalMovement)),
                decimalPlaces,
                uninitializedValue);
        }
        else
        {
            return format(
                value.movePointRight(decimalMovement),
                decimalPlaces,
                uninitializedValue);
        }
    }

    public static String format(int value, String uninitializedValue)
    {
        if (value == Integer.MIN_VALUE)
        {
            return uninitializedValue;
        }

        // Integer.MIN_VALUE marks "not set"; every other int is formatted with comma grouping.
        return NumberFormatter.formatWithCommas(value);
    }


    public static String format(long value, String uninitializedValue)
    {
        if (value == Long.MIN_VALUE)
        {
            return uninitializedValue;
        }

        return NumberFormatter.formatWithCommas(value);
    }

    public static String format(Token value, Map<NmxField, String> displayStringMap, String uninitializedValue)
    {
        if (value != null)
        {
            // When the map is null or has no entry, a warning is logged and the token's own text
            // is used instead.
            if (displayStringMap != null && displayStringMap.containsKey(value))
            {
                return displayStringMap.get(value);
            }
            else
            {
                Log.warning(DisplayFormatter.class, 1, "Didn't find a display String for: " + value);
            }

            String valueAsString = value.getString();

            // The fallback keeps only the text after the last slash.
            int index = valueAsString.lastIndexOf(SLASH_CHAR);
            if (index != -1)
            {
                // Trailing slashes are stripped one at a time until the last slash is no longer
                // the final character. For example "x/y//" becomes "x/y/", then "x/y", and the
                // result is "y". "abc/" loses its only slash and is returned as "abc".
                while (index == valueAsString.length() - 1)
                {
                    valueAsString = valueAsString.substring(0, valueAsString.length() - 1);
                    index = valueAsString.lastIndexOf(SLASH_CHAR);
                    if (index == -1)
                    {
                        return valueAsString;
                    }
                }
                return valueAsString.substring(index + 1);
            }
            else
            {
                return valueAsString;
            }
        }
        else
        {
            return uninitializedValue;
        }
    }

    public static String formatAsDegreesMinutesForHtml(
        int microdegrees,
        String positive,
        String negative,
        String uninitializedValue)
    {
        // Excluding Integer.MIN_VALUE also keeps the negation below from overflowing, because that
        // int has no positive counterpart.
        if (microdegrees == Integer.MIN_VALUE)
        {
            return uninitializedValue;
        }

        StringBuilder newValue = new StringBuilder();
        newValue.append("<b>");
        int micro = microdegrees;
        if (microdegrees < 0)
        {
            micro *= -1;
            newValue.append(negative);
        }
        else
        {
            newValue.append(positive);
        }
        newValue.append("</b> ");
        // Round down to whole degrees
        int degrees = micro/1000000;

        // Get remaining microdegrees
        micro = micro - degrees*1000000;

        // Convert to microminutes of arc
        micro *= 60;
        // Rounds microminutes to the nearest thousand, which is milliminutes. Example: -45,508,333
        // microdegrees gives 45 degrees, remainder 508,333, which times 60 is 30,499,980 and
        // rounds to 30,500,000. The output is the negative label in bold, then 45&deg; 30.500'.
        micro = (micro + 500) / 1000 * 1000;
        // Rounding can reach a full 60 minutes; for example a remainder of 999,999 microdegrees
        // gives 59,999,940, which rounds to 60,000,000, so minutes wrap to 0 and the degree count
        // goes up by one.
        if (micro >= 60000000)
        {
            micro -= 60000000;
            degrees++;
        }

        newValue.append(degrees);
        newValue.append("&deg; ");

        // Round down to whole minutes
        int minutes = micro/1000000;

        newValue.append(minutes);

        micro -= minutes*1000000;

        newValue.append(".");

        StringBuilder milliMinutesString = new StringBuilder(Integer.toString(micro / 1000));
        // Left-pads the milliminutes to three digits, so 5 is shown as "005".
        int numLeadingZeros = 3 - milliMinutesString.length();

        for (int i = 0; i < numLeadingZeros; ++i)
        {
            milliMinutesString.insert(0, '0');
        }
        newValue.append(milliMinutesString);
        newValue.append("'");

        return newValue.toString();
    }

    public static String makeBlackHyperlink(HttpServletResponse response, String link, String text)
    {
        // The link goes through response.encodeURL, which the Servlet API lets append a session
        // ID; the text is inserted as given, so callers pass HTML-ready text.
        return "<A href='" + response.encodeURL(link) + "' onClick='return stopRefresh();'><FONT color='black'>" + text + "</FONT></A>";
    }
}
