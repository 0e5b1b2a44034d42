package ca.syberia.apollo.core.ui;

import ca.syberia.apollo.core.status.DataValue;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.apollo.core.status.TimeScaler;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.math.BigDecimal;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 *  DisplayFormatter contains static methods used to convert
 *  DataValues to the appropriate DisplayStrings.
 */

public class DisplayFormatter {

   /**
    * Returned by the overloads that take no default string when the DataValue is null.
    */
   public static final String NOT_AVAILABLE = "N/A";
   public static final String EMPTY = "";
   public static final String SPACE = " ";
   public static final String DECIMAL = ".";
   public static final String EXPONENT = "E";
   public static final String MINUS = "-";
   public static final String ZERO = "0";

   /**
    * Every padding in this class is a substring of this string, so a shift or precision that needs
    * more zeros than its length throws StringIndexOutOfBoundsException.
    */
   private static final String ZERO_PADDING = "000000000000000000000000000000000000000000000000000000000000000000000";

   /**
    * Formats the DataValue using a default decimal precision, and standard units.  If the DataValue is null,
    * "N/A" is returned.
    *
    * @param dataValue the value to convert into a readable String
    * @return the value as a String
    * @see #format(DataValue, String)
    * @see #format(DataValue, int)
    * @see #format(DataValue, int, String)
    * @see DataValue#getDecimalPlaces()
    */
   public static String format(DataValue dataValue) {
      return format(dataValue, NOT_AVAILABLE);
   }

   /**
    * Formats the DataValue using a default decimal precision, and standard units.  If the DataValue is null,
    * the specified default String is returned.
    *
    * @param dataValue the value to convert into a readable String
    * @param defaultString the String to use if the DataValue is null
    * @return the value as a String
    * @see #format(DataValue)
    * @see #format(DataValue, int)
    * @see #format(DataValue, int, String)
    * @see DataValue#getDecimalPlaces()
    */
   public static String format(DataValue dataValue, String defaultString) {
      if (dataValue == null)
         return defaultString;
      else
         return format(dataValue, dataValue.getDecimalPlaces(), defaultString);
   }

   /**
    * Formats the DataValue using the dataPrecision and standard units.  If the DataValue is null,
    * "N/A" is returned.
    *
    * @param dataValue the value to convert into a readable String
    * @param precision the precision to use in the conversion
    * @return the value as a String
    * @see #format(DataValue)
    * @see #format(DataValue, String)
    * @see #format(DataValue, int, String)
    * @see DataValue#getDecimalPlaces()
    */
   public static String format(DataValue dataValue, int precision) {
      return format(dataValue, precision, NOT_AVAILABLE);
   }

   /**
    * Formats the DataValue using the dataPrecision and standard units.  If the DataValue is null,
    * the specified default String is returned.
    *
    * @param dataValue the value to convert into a readable String
    * @param precision the precision to use in the conversion
    * @param defaultString the String to use if the DataValue is null
    * @return the value as a String
    * @see #format(DataValue)
    * @see #format(DataValue, String)
    * @see #format(DataValue, int)
    * @see DataValue#getDecimalPlaces()
    */
   public static String format(DataValue dataValue, int precision, String defaultString) {
      if (dataValue == null) {
         return defaultString;
      } else if (dataValue.isNumber()) {
         // The cast requires the value to be an NmxNumber whenever isNumber() is true. Any other
         // type throws ClassCastException.
         return format(((NmxNumber)dataValue.getValue()).doubleValue(), precision, defaultString)
                  + SPACE + LabelManager.instance().getHtmlLabel(dataValue.getUnits(), EMPTY);
      } else {
         return dataValue.getValueAsDisplayString();
      }
   }

   /**
    * Formats the DataValue using a default decimal precision, and the specified units.  If the DataValue is null,
    * "N/A" is returned.
    *
    * @param dataValue the value to convert into a readable String
    * @param displayUnits the desired units of the resulting String
    * @return the value as a String
    * @see #format(DataValue, Token, String)
    * @see #format(DataValue, Token, int)
    * @see #format(DataValue, Token, int, String)
    * @see DataValue#getDecimalPlaces()
    */
   public static String format(DataValue dataValue, Token displayUnits) {
      return format(dataValue, displayUnits, NOT_AVAILABLE);
   }

   /**
    * Formats the DataValue using a default decimal precision, and the specified units.  If the DataValue is null,
    * the specified default String is returned.
    *
    * @param dataValue the value to convert into a readable String
    * @param displayUnits the desired units of the resulting String
    * @param defaultString the String to use if the DataValue is null
    * @return the value as a String
    * @see #format(DataValue, Token)
    * @see #format(DataValue, Token, int)
    * @see #format(DataValue, Token, int, String)
    * @see DataValue#getDecimalPlaces()
    */
   public static String format(DataValue dataValue, Token displayUnits, String defaultString) {
      if (dataValue == null) {
         return defaultString;
      } else {
         return format(dataValue, displayUnits, dataValue.getDecimalPlaces(), defaultString);
      }
   }

   /**
    * Formats the DataValue using the specified decimal precision and the specified units.  If the DataValue is null,
    * "N/A" is returned.
    *
    * @param dataValue the value to convert into a readable String
    * @param displayUnits the desired units of the resulting String
    * @param precision the precision to use in the conversion
    * @return the value as a String
    * @see #format(DataValue, Token)
    * @see #format(DataValue, Token, String)
    * @see #format(DataValue, Token, int, String)
    */
   public static String format(DataValue dataValue, Token displayUnits, int precision) {
      return format(dataValue, displayUnits, precision, NOT_AVAILABLE);
   }

   /**
    * Formats the DataValue using the specified decimal precision and the specified units.  If the DataValue is null,
    * the specified default String is returned.
    *
    * @param dataValue the value to convert into a readable String
    * @param displayUnits the desired units of the resulting String
    * @param precision the precision to use in the conversion
    * @param defaultString the String to use if the DataValue is null
    * @return the value as a String
    * @see #format(DataValue, Token)
    * @see #format(DataValue, Token, String)
    * @see #format(DataValue, Token, int)
    */
   public static String format(DataValue dataValue, Token displayUnits, int precision, String defaultString) {
      if (dataValue == null) {
         return defaultString;
      } else if (dataValue.isNumber()) {
         try {
            // On a conversion failure, "?" is returned rather than defaultString, which covers
            // only a null DataValue. A converted value equal to Double.MIN_VALUE becomes
            // defaultString, and the unit label is still appended.
            return format(dataValue.getValueInUnits(displayUnits), precision, defaultString)
                    + SPACE + LabelManager.instance().getHtmlLabel(displayUnits, EMPTY);
         } catch (IncompatibleUnitsException e) {
            Log.warning("DisplayFormatter", 11,
                        "Soh value with Units: " + dataValue.getUnits() + " could not convert to units: " + displayUnits);
            return "?";
         }
      } else {
         return dataValue.getValueAsDisplayString();
      }
   }

   /**
    * Formats the DataValue as a time.  The value must have units of nanoseconds,
    * milliseconds or seconds.
    * If the DataValue is null, "N/A" is returned.
    *
    * @param dataValue the DataValue containing the time value
    * @return the DataValue as a String containing a timestamp in ISO 8601 format without zone
    */
   public static String formatAsTime(DataValue dataValue) {
      if (dataValue == null) {
         return NOT_AVAILABLE;
      } else {
         if (dataValue.isNumber()) {
            try {
               // Only nanoseconds, milliseconds and seconds are accepted. Other units log a
               // warning and return "?".
               return formatAsTime(((NmxNumber)dataValue.getValue()).longValue(), dataValue.getUnits());
            } catch (IncompatibleUnitsException e) {
               Log.warning("DisplayFormatter", 14,
                           "Time invalid Units: " + dataValue.getUnits());
               return "?";
            }
         } else {
            return dataValue.getValueAsDisplayString();
         }
      }
   }


   public static String formatAsTime(long time, NmxField units) throws IncompatibleUnitsException {
      if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(units)) {
         // Integer division truncates toward zero, so nanoseconds below one millisecond are
         // dropped.
         return DateFormats.getISO8601NoZone().format(time / 1000000);
      } else if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(units)) {
         return DateFormats.getISO8601NoZone().format(time);
      } else if (PredefinedTokens.NMX_UNIT_SECONDS.equals(units)) {
         return DateFormats.getISO8601NoZone().format(time * 1000);
      } else {
         throw new IncompatibleUnitsException("Cannot convert from units: " + units);
      }
   }

   /**
    * Formats the DataValue containing a time value as a duration, expressed in the largest
    * time unit (up to days) that the duration reaches, or in the minimum unit if that is given.
    * If the DataValue is null, "N/A" is returned.
    *
    * @param dataValue the DataValue containing the time value
    * @param minUnits the minimum unit of time to return
    * @return the value and appropriate units as a String
    */
   public static String formatAsTimeDuration(DataValue dataValue, NmxField minUnits) {

      if (dataValue == null) {
         return NOT_AVAILABLE;
      } else {
         if (dataValue.isNumber()) {
            long value = ((NmxNumber)dataValue.getValue()).longValue();
            try {
               return formatAsTimeDuration(value, dataValue.getUnits(), dataValue.getDecimalPlaces(), minUnits, NOT_AVAILABLE);
            } catch (IncompatibleUnitsException e) {
               Log.warning("DisplayFormatter", 12,
                           "Problem formatting time duration: " + e);
               return "?";
            }
         } else {
            return dataValue.getValueAsDisplayString();
         }
      }
   }

   /**
    * Formats a duration given in nanoseconds.
    * @param nanoseconds the duration in nanoseconds
    * @param precision the number of decimal places to use in the formating
    * @return a description of the specified duration
    * @see #formatAsTimeDuration(DataValue, NmxField)
    */
   public static String formatAsTimeDuration(long nanoseconds, int precision){
      try {
         // With a null minUnits, the unit is chosen from the magnitude alone.
         return formatAsTimeDuration(nanoseconds, PredefinedTokens.NMX_UNIT_NANOSECONDS, precision, null, NOT_AVAILABLE);
      } catch (IncompatibleUnitsException e) {
         Log.warning("DisplayFormatter", 12,
                     "Problem formatting time duration: " + e);
         return "?";
      }
   }

    private static String formatAsTimeDuration(long value, NmxField units, int precision, NmxField minUnits, String defaultString)
         throws IncompatibleUnitsException {

      Token displayUnits = PredefinedTokens.NMX_UNIT_NANOSECONDS;
      double nSValue = TimeScaler.scale(Math.abs(value), units, PredefinedTokens.NMX_UNIT_NANOSECONDS);

      // thresholds are in nanoseconds
      if (nSValue >= 8.64E13 || PredefinedTokens.NMX_UNIT_DAYS.equals(minUnits))
         displayUnits = PredefinedTokens.NMX_UNIT_DAYS;
      else if (nSValue >= 3.6E12 || PredefinedTokens.NMX_UNIT_HOURS.equals(minUnits))
         displayUnits = PredefinedTokens.NMX_UNIT_HOURS;
      else if (nSValue >= 6E10 || PredefinedTokens.NMX_UNIT_MINUTES.equals(minUnits))
         displayUnits = PredefinedTokens.NMX_UNIT_MINUTES;
      else if (nSValue >= 1E09 || PredefinedTokens.NMX_UNIT_SECONDS.equals(minUnits))
         displayUnits = PredefinedTokens.NMX_UNIT_SECONDS;
      else if (nSValue >= 1E06 || PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(minUnits))
         displayUnits = PredefinedTokens.NMX_UNIT_MILLISECONDS;
      else if (nSValue >= 1000.0 || PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(minUnits))
         displayUnits = PredefinedTokens.NMX_UNIT_MICROSECONDS;

      nSValue = TimeScaler.scale(value, units, displayUnits);

      // Nanoseconds are the smallest unit, so they are shown as whole numbers whatever precision
      // was asked.
      if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(displayUnits)) {
         precision = 0;
      }

      return format(nSValue, precision, defaultString)
             + SPACE + LabelManager.instance().getHtmlLabel(displayUnits, EMPTY);
   }

   /**
    * Formats a double as a String, using the specified String if the double is Double.MIN_VALUE.
    *
    * @param value the value to be converted to a String
    * @param naString the String to use if the value is Double.MIN_VALUE
    * @return the value as a String, or the specified String if it is Double.MIN_VALUE
    * @see #format(double, int, String)
    */
   public static String format(double value, String naString) {
      if (value == Double.MIN_VALUE) {
         return naString;
      } else {
         return String.valueOf(value);
      }
   }

   /**
    * Formats a double as a String to the specified precision, using the specified String if the double is Double.MIN_VALUE.
    *
    * @param value the value to be converted to a String
    * @param precision the desired precision of the conversion
    * @param naString the String to use if the value is Double.MIN_VALUE
    * @return the value as a String with the specified precision, or the specified String if it is Double.MIN_VALUE
    * @see #format(double, String)
    * @see #round(double, int)
    */
   public static String format(double value, int precision, String naString) {
      // Double.MIN_VALUE is the smallest positive double, not the most negative one. It serves
      // here only as the not-available marker.
      if (value == Double.MIN_VALUE) {
         return naString;
      } else {
         // Rounding happens first. truncToPrecision then only trims or pads the rounded text to
         // exactly precision decimals.
         String result =  String.valueOf(round(value, precision));
         // Exponent forms such as "1.0E10" are left whole, because truncating at the point would
         // cut off the exponent.
         if (result != null && result.length() > 0 && result.indexOf(EXPONENT) == -1) {
            result = truncToPrecision(result, precision);
         }
         return result;
      }
   }

   public static String format(double value, int iPower, int precision, String naString) {
      if (value == Float.MIN_VALUE || value == Double.MIN_VALUE) {
         return naString;
      } else {
         double dSIVal = value;
         String display = String.valueOf(dSIVal);
         int exponentPos = display.indexOf(EXPONENT);
         if (exponentPos != -1) {
            iPower += Integer.parseInt(display.substring(exponentPos + 1));
            display = display.substring(0, exponentPos);
         }
         // Digits past precision are truncated without rounding.
         display = moveDecimal(display, iPower);
         return truncToPrecision(display, precision);
      }
   }

   public static String format(float f, String naString) {
      if (f == Float.MIN_VALUE) {
         return naString;
      } else {
         return String.valueOf(f);
      }
   }

   public static String format(float f, int precision, String naString) {
      // This check comes before widening because the widened float never equals Double.MIN_VALUE,
      // so the double overload would not catch it.
      if (f == Float.MIN_VALUE) return naString;

      return format((double)f, precision, naString);
   }

   public static String format(BigDecimal f,  String naString) {
      if (f == null) {
         return naString;
      } else {
         return String.valueOf(f.doubleValue());
      }
   }

   public static String format(BigDecimal f, int precision, String naString) {
      if (f == null) {
         return naString;
      } else {
         // Unlike the double overload, the result is not padded. 2.5 with precision 2 prints as
         // "2.5", since the double keeps no trailing zeros.
         double roundedValue = round(f, precision).doubleValue();
         return String.valueOf(roundedValue);
      }
   }

   public static String format(BigDecimal f, int iPower, int precision, String naString) {
      // f must not be null here, because it is dereferenced before the called overload checks for
      // null.
      if (iPower < 0)
         return format(f.movePointLeft(Math.abs(iPower)), precision, naString);
      else
         return format(f.movePointRight(iPower), precision, naString);
   }

   /**
    * Formats an integer as a String with commas.  If the value is Integer.MIN_VALUE, the specified String
    * is returned.
    *
    * @param value the value to be converted to a String
    * @param naString the String to use if the value is Integer.MIN_VALUE
    * @return the value as a String, or the specified String if it is Integer.MIN_VALUE
    * @see #formatWithCommas(long)
    */
   public static String format(int value, String naString) {
      if (value == Integer.MIN_VALUE) {
         return naString;
      } else {
         return  formatWithCommas(value);
      }
   }

   /**
    * Formats an integer as a String re-scaled by the specified power.  If the value is
    * Integer.MIN_VALUE, the specified String is returned.  The re-scaling is accomplished primarily
    * by moving the position of the decimal place left or right by the number of places specified
    * by the power parameter.  A minus value will shift the decimal left, while a plus value will
    * shift the decimal right.  Once this has been accomplished the number is formatted to have the
    * number of digits after the decimal point specified by the precision parameter.
    * For example, format(27431, -3, 2, "N/A") will return 27.43.
    *
    * @param value the value to be converted to a String
    * @param iPower rule for re-scaling the value
    * @param precision the desired precision of the result
    * @param naString the String to use if the value is Integer.MIN_VALUE
    * @return the value as a String, or the specified String if it is Integer.MIN_VALUE
    * @see #format(BigDecimal, int, int, String)
    * @see #format(double, int, int, String)
    */
   public static String format(int value, int iPower, int precision, String naString) {
      if (value == Integer.MIN_VALUE) {
         return naString;
      } else {
         String display = String.valueOf(value);
         display = moveDecimal(display, iPower);
         // Extra digits are truncated, not rounded, so 27439 with -3 and 2 gives "27.43".
         return truncToPrecision(display, precision);
      }
   }


   /**
    * Formats an long as a String with commas.  If the value is Long.MIN_VALUE, the specified String
    * is returned.
    *
    * @param value the value to be converted to a String
    * @param naString the String to use if the value is Long.MIN_VALUE
    * @return the value as a String, or the specified String if it is Long.MIN_VALUE
    * @see #formatWithCommas(long)
    */
   public static String format(long value, String naString) {
      if (value == Long.MIN_VALUE) {
         return naString;
      } else {
         return formatWithCommas(value);
      }
   }

   /**
    * Formats an long as a String re-scaled by the specified power.  If the value is
    * Long.MIN_VALUE, the specified String is returned.  The re-scaling is accomplished primarily
    * by moving the position of the decimal place left or right by the number of places specified
    * by the power parameter.  A minus value will shift the decimal left, while a plus value will
    * shift the decimal right.  Once this has been accomplished the number is formatted to have the
    * number of digits after the decimal point specified by the precision parameter.
    * For example, format(27431, -3, 2, "N/A") will return 27.43.
    *
    * @param value the value to be converted to a String
    * @param iPower rule for re-scaling the value
    * @param precision the desired precision of the result
    * @param naString the String to use if the value is Long.MIN_VALUE
    * @return the value as a String, or the specified String if it is Long.MIN_VALUE
    * @see #format(BigDecimal, int, int, String)
    * @see #format(double, int, int, String)
    */
   public static String format(long value, int iPower, int precision, String naString) {
      if (value == Long.MIN_VALUE) {
         return naString;
      } else {
         String display = String.valueOf(value);
         display = moveDecimal(display, iPower);
         return truncToPrecision(display, precision);
      }
   }

   /**
    * Formats a Description (Token) into a more human-readable Java String.
    * If no mapping exists, the last path segment of the Token's String is returned.
    *
    * @param description the Token to display
    * @param descriptionMap a Map containing a mapping of Tokens to Strings
    * @param nullString the String to use if the Token is null
    * @return the corresponding String mapped for this token
    */
   public static String format(Token description, Map descriptionMap, String nullString) {

      if (description != null) {
         if (descriptionMap != null  && descriptionMap.containsKey(description)) {
            // Map values must be Strings, since any other type throws ClassCastException.
            return (String)descriptionMap.get(description);
         } else {
           // This is logged on every miss, including when the map is null.
           Log.warning("DisplayFormatter", 1,
                        "Didn't find a display String for: " + description);
            String result = description.getString();
            int index = result.lastIndexOf("/");
            if (index != -1) {
               // Trailing slashes are stripped before the last segment is taken, so "a/b/c/" gives
               // "c". If stripping leaves no slash, the rest is returned as is, so "abc//" gives
               // "abc".
               while (index == result.length()-1) {
                  result = result.substring(0, result.length()-1);
                  index = result.lastIndexOf("/");
                  if (index == -1) {
                     return result;
                  }
               }
               result = result.substring(index + 1);
            }
            return result;
         }
      } else {
         return nullString;
      }
   }


   /**
    * Converts the microdegrees that have been packed into an int and formats them in
    * html as a string in the form of <b>(N|S|E|W)</b> DD&deg; MM.MMM',
    * where N, S, E, &amp; W represent directions, DD is degrees, and MM.MMM is minutes;
    * e.g: <b>N</b> 14&deg; 22.556'.
    * @param microdegrees the value as stored by Apollo
    * @param northOrEast the direction label used for non-negative values
    * @param southOrWest the direction label used for negative values
    * @param notAvailableString the String to use if the value is Integer.MIN_VALUE
    * @return the value as a degree string
    */
   public static String formatAsDegreesMinutesForHtml(int microdegrees, String northOrEast, String southOrWest,
                                         String notAvailableString) {
      // Besides marking a value as not available, excluding Integer.MIN_VALUE keeps the negation
      // below from overflowing, since its positive counterpart is not an int.
      if (microdegrees == Integer.MIN_VALUE) {
         return notAvailableString;
      } else {
         StringBuffer newValue = new StringBuffer();
         int micro = microdegrees;
         newValue.append("<b>");
         if (microdegrees < 0) {
            micro = micro * -1;
            newValue.append(southOrWest);
         } else {
            newValue.append(northOrEast);
         }
         newValue.append("</b> ");
         // For 14375933, degrees is 14 and the remainder is 375933. Times 60 that is 22555980, so
         // minutes is 22 and the remainder is 555980. round(555.98) gives 556 milli-minutes, for
         // "N 14&deg; 22.556'".
         int degrees = micro / 1000000;
         micro -= degrees * 1000000;
         // The remainder is below 1,000,000, so multiplying by 60 stays below 60,000,000 and
         // cannot overflow an int.
         micro = micro * 60;
         micro = (micro + 500) / 1000 * 1000;
         if (micro >= 60000000) {
            micro -= 60000000;
            degrees++;
         }
         newValue.append(degrees);
         newValue.append("&deg; ");
         int minutes = micro/1000000;
         newValue.append(minutes);
         micro -= minutes * 1000000;
         newValue.append(".");
         int milliMinutes = Math.round(((float) micro) / 1000);
         StringBuffer milliMinutesString = new StringBuffer(Integer.toString(milliMinutes));
         // pad to three milli-minute digits
         int numLeadingZeros = 3 - milliMinutesString.length();
         for (int i = 0; i < numLeadingZeros; i++) {
            milliMinutesString.insert(0, '0');
         }
         newValue.append(milliMinutesString);
         newValue.append("'");

         return newValue.toString();
      }
   }

   //
   // This is the function most commonly used by static formatting methods to move the
   // decimal position left or right by the specifed number of places.  This is supported
   // by other formatting, but those methods must first obtain the String representation.
   //

   public static String moveDecimal(String display, int iPower) {
      if (display == null || display.length() == 0 || iPower == 0)
         return display;

      if (display.startsWith(MINUS))
         return MINUS + moveDecimal(display.substring(1), iPower);

      // A missing point is treated as one after the last digit, so integers shift as if written
      // "27431.".
      int currDecimalPos = display.indexOf(DECIMAL);
      if (currDecimalPos == -1) {
         currDecimalPos = display.length();
      } else if (currDecimalPos == 0) {
         // if decimal appears at start, strip it
         display = display.substring(1);
      } else if (currDecimalPos == display.length() -1) {
         // if decimal appears at end, strip it
         display = display.substring(0, currDecimalPos);
      } else {
         display = display.substring(0, currDecimalPos) + display.substring(currDecimalPos + 1);
      }
      // Position of the point after the shift, counted in digits from the left. For "27431" with
      // iPower -3 it is 5 - 3 = 2, giving "27.431".
      int newDecimalPos = currDecimalPos + iPower;

      // When the point lands at or past the end, zeros are appended and no point is written, so
      // "12" with iPower 2 gives "1200". Leading zeros are then stripped, as in the other branches.
      if (newDecimalPos >= display.length()) {
         display += ZERO_PADDING.substring(0, newDecimalPos - display.length());
      } else if (newDecimalPos <= 0) {
         // When the point lands at or before the first digit, zeros fill the gap. "5" with iPower
         // -3 gives ".005", which truncToPrecision later prefixes with "0".
         display = "." + ZERO_PADDING.substring(0, Math.abs(newDecimalPos)) + display;
         return stripLeadingZeros(display);
      } else {
         display = display.substring(0,newDecimalPos) + "." + display.substring(newDecimalPos);
         return stripLeadingZeros(display);
      }
      return stripLeadingZeros(display);
   }

   public static double round(double value, int precision) {
      // new BigDecimal(double) keeps the exact binary value, so 2.675 (stored slightly below)
      // rounds to 2.67 at two places. NaN or an infinite value makes the constructor throw
      // NumberFormatException.
      return round(new BigDecimal(value), precision).doubleValue();
   }

   public static BigDecimal round(BigDecimal value, int places) {
      // HALF_UP rounds ties away from zero, so at scale 0, 2.5 becomes 3 and -2.5 becomes -3. A
      // negative places value rounds to the left of the point.
      return value.setScale(places, BigDecimal.ROUND_HALF_UP);
   }

   public static String truncToPrecision(String display, int precision) {
      return truncToPrecision(display, precision, true);
   }

   public static String truncToPrecision(String display, int precision, boolean padValues) {
      if (display == null || display.length() == 0) {
         // Null or empty input still yields a number. The result is "0" or, with padding and
         // precision 2, "0.00".
         return ((padValues && precision > 0) ?
                 ZERO + DECIMAL + ZERO_PADDING.substring(0, precision) : ZERO);
      } else {
         int decimalPos = display.indexOf(DECIMAL);

      if (decimalPos == -1) {

         if (padValues && precision > 0) {
            return display + DECIMAL + ZERO_PADDING.substring(0, precision);
         }
         else {
            return display;
         }

      } else {
             // && binds tighter than ||, so this reads decimalPos == 0 || (decimalPos == 1 &&
             // display starts with "-"). A bare leading point such as ".5" or "-.5" gets a "0" in
             // front of it.
             if (padValues && (decimalPos == 0 || decimalPos == 1 && display.startsWith("-"))) {
             if (display.startsWith("-")) {
               display = "-0" + display.substring(decimalPos);
            } else {
               display = ZERO + display.substring(decimalPos);
            }
            // The inserted "0" moves the point one place right, and decimalPos must follow it
            // before truncPos is computed.
            decimalPos++;
         }

         int truncPos;
         // With no decimal places the cut falls on the point itself, so "3.7" becomes "3". Digits
         // are dropped, never rounded.
         if (precision < 1) {
            truncPos = decimalPos;
         } else {
            // Keeps the point plus precision digits. "3.14159" with precision 2 cuts at 1 + 2 + 1
            // = 4, giving "3.14". A shorter "3.1" is padded to "3.10" only when padValues is set.
            truncPos = decimalPos + precision + 1;
         }

         if (truncPos <= display.length()) {
            display = display.substring(0, truncPos);
            return display;
         } else {
            if (padValues)
               display += ZERO_PADDING.substring(0, truncPos - display.length());
            return display;
         }
      }
      }
   }

   /**
    * Formats the number using a special base 10 engineering notation.
    * The notation divides by powers of 1000 and displays the resulting "whole" and "fraction"
    * combination as follows:
    *  whole.fraction(e3|e6|e9)
    * This is how Apollo can store very large values (over 2.1 billion) as an integer.
    *
    * @param value the value as it is stored in Apollo
    * @param multiplier value suitable for formating; e.g. a value containing 3 decimal places would
    * use 1000.
    * @return the value formatted in base 10 engineering notation, using a suffix of e3, e6 or e9
    * when appropriate
    */
    public static String formatAsEngineeringNotation(int value, int multiplier) {

      String result;
      int whole;
      int fraction;
      String multSuffix = EMPTY;
      String padding = EMPTY;
      // multiplier must be non-zero, since zero throws ArithmeticException. Take value 27431000
      // with multiplier 1000: whole is 27431, which scales to 27 with fraction 431 / 100 = 4,
      // giving "27.4e3".
      whole = value / multiplier;
      fraction = Math.abs(whole);
      // The comparisons are strict, so a whole part of exactly 1000 stays unscaled. The fraction
      // is taken from the absolute value, so the sign comes from whole, or is written before a zero
      // whole. Scaled branches keep a single truncated fraction digit.
      if (fraction > 1000000000) {
         // significant digits are in the billions
         // so display digits to the right of the billions
         // position
         whole /= 1000000000;
         fraction %= 1000000000;
         fraction /= 100000000;
         multSuffix = "e9";
      } else if (fraction > 1000000) {
         // significant digits are in the millions
         // so display digits to the right of the millions
         // position
         whole /= 1000000;
         fraction %= 1000000;
         fraction /= 100000;
         multSuffix = "e6";
      } else if (fraction > 1000) {
         // significant digits are in the thousands
         // so display digits to the right of the thousands
         // position
         whole /= 1000;
         fraction %= 1000;
         fraction /= 100;
         multSuffix = "e3";
      } else {
         fraction = Math.abs(value) % multiplier;
         padding = ZERO_PADDING.substring(0, String.valueOf(Math.abs(multiplier) - 1).length() - String.valueOf(fraction).length());
      }
      result = (value < 0 && whole == 0 ? MINUS : EMPTY) + whole + DECIMAL + padding + fraction +
               multSuffix;

      return result;
    }

   /**
    * Formats a long to insert a comma every three digits, counted from the right.
    * For example, formatWithCommas(1234567890) would return "1,234,567,890".
    *
    * @param value the value to format
    * @return the value as a string grouping the long integer digits into groups of three separated by commas
    */
   public static String formatWithCommas(long value) {
      if (value < 0 && value != Long.MIN_VALUE) { return MINUS + formatWithCommas(-value); }
      if (value < 1000) { return String.valueOf(value); }

      StringBuffer buffer = new StringBuffer(String.valueOf(value));

      // Each group of three digits plus its comma adds four characters, which is why the offsets
      // from the end step through 3, 7, 11 and onward. For 1234567890, commas are inserted at 7, 4
      // and 1, giving "1,234,567,890".
      buffer.insert(buffer.length() - 3, ',');

      // Before each further comma, the length test asks whether more than three digits remain
      // ahead of the last comma. Six commas cover the 19 digits of Long.MAX_VALUE.
      if (buffer.length() < 8) { return buffer.toString(); }
      buffer.insert(buffer.length() - 7, ',');

      if (buffer.length() < 12){ return buffer.toString(); }
      buffer.insert(buffer.length() - 11, ',');

        if (buffer.length() < 16){ return buffer.toString(); }
      buffer.insert(buffer.length() - 15, ',');

        if (buffer.length() < 20){ return buffer.toString(); }
      buffer.insert(buffer.length() - 19, ',');

        if (buffer.length() < 24){ return buffer.toString(); }
      buffer.insert(buffer.length() - 23, ',');

      return buffer.toString();
   }

   /**
    * Returns the supplied value without leading zeros.
    *
    * @param value a String with leading zeros
    * @return value without leading zeros
    */
   private static String stripLeadingZeros(String value) {
      if (value == null || value.length() <= 0) {
         return value;

      } else {
         int nonZeroIndex = 0;
         int lastIndex = value.length() - 1;

         // The loop stops before the last character, so an all-zero string keeps one zero: "000"
         // becomes "0". "00.5" becomes ".5".
         while (value.startsWith("0", nonZeroIndex) && nonZeroIndex < lastIndex)
            nonZeroIndex++;

         if (nonZeroIndex > 0) {
            // Zeros followed only by a point, such as "00.", collapse to "0".
            if (nonZeroIndex == lastIndex && value.endsWith(DECIMAL))
               value = "0";
            else
            value = value.substring(nonZeroIndex);
         }
      }

      return value;
   }

   /**
    * encodeURL may add the session ID to the link when the client does not use cookies.
    */
   public static String makeBlackHyperlink(HttpServletResponse response, String link, String text) {
      return "<A href='" + response.encodeURL(link) +
             "' onClick='return stopRefresh();'><FONT color='black'>" + text + "</FONT></A>";
   }

}
