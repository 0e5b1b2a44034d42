package ca.syberia.apollo.ui.util;

import ca.syberia.apollo.status.IncompatibleUnitsException;
import ca.syberia.apollo.status.SohDataValue;
import ca.syberia.apollo.status.TimeScaler;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.math.BigDecimal;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * A collection of static utility methods to prepare data for display.
 */
public class DisplayFormatter {

	public static final String NOT_AVAILABLE = "N/A";
	
	public static final String EMPTY  = "";
	public static final String SPACE  = " ";
	public static final String DECIMAL  = ".";
	public static final String EXPONENT = "E";
	public static final String MINUS = "-";
	public static final String ZERO = "0";
		
	private static final String ZERO_PADDING = "000000000000000000000000000000000000000000000000000000000000000000000";
	
	public static String format(SohDataValue value) {
		return format(value, NOT_AVAILABLE);
	}

	/** format
	 * Format an SOH value using the decimal places specified in the value.
	 * 
	 * @param value an SOH value
	 * @param defaultString a String to return if the value is null
	 * @return a String representation of the value
	 * 
	 * @see SohDataValue#getDecimalPlaces
	 */
	public static String format(SohDataValue value, String defaultString) {
		if(value == null) {
			return defaultString;
		}

		return format(value, value.getDecimalPlaces(), defaultString);
	}

	/** format
	 * Format an SOH value using the given number of decimal places.
	 * 
	 * @param value an SOH value
	 * @param decimalPlaces the number of decimal places
	 * @return a String representation of the value
	 */
	public static String format(SohDataValue value, int decimalPlaces)
	{
		return format(value, decimalPlaces, NOT_AVAILABLE);
	}
	
	/** format
	 * Format an SOH value using the given number of decimal places.
	 * 
	 * @param value an SOH value
	 * @param decimalPlaces the number of decimal places
	 * @param defaultString a String to return if the value is null
	 * @return a String representation of the value
	 * 
	 * @see #format(SohDataValue value, int decimalPlaces)
	 */
	public static String format(SohDataValue value, int decimalPlaces, String defaultString) {
		if(value == null) {
			return defaultString;
		}

		if (value.isNumber()) {
			// A numeric value is cast to Number; non-numeric values are shown with their own
			// display string.
			String formattedNumber = format(((Number)value.getValue()).doubleValue(), decimalPlaces, defaultString);
	
			return new StringBuffer().append(formattedNumber).
									   append(SPACE).
									   append(HtmlLabelManager.instance().getAbbreviationForToken(value.getUnits(), EMPTY)).
									   toString();
		} else {
			return value.getValueAsDisplayString();
		}
	}

	public static String format(SohDataValue value, Token units) {
		return format(value, units, NOT_AVAILABLE);
	}

	public static String format(SohDataValue value, Token units, String defaultString) {
		if(value == null) {
			return defaultString;
		}
		
		return format(value, units, value.getDecimalPlaces(), defaultString);
	}
	
	public static String format(SohDataValue value, Token units, int decimalPlaces) {
		return format(value, units, decimalPlaces, NOT_AVAILABLE);
	}
	
	public static String format(SohDataValue value, Token units, int decimalPlaces, String defaultString) {
		if(value == null) {
			return defaultString;
		}
		
		if (value.isNumber()) {
			try
			{
				String formattedNumber = format(value.getValueInUnits(units), decimalPlaces, defaultString);
		
				return new StringBuffer().append(formattedNumber).
										   append(SPACE).
										   append(HtmlLabelManager.instance().getAbbreviationForToken(units, EMPTY)).
										   toString();
			}
			catch(IncompatibleUnitsException iux)
			{
				Log.warning("DisplayFormatter", 11, new StringBuffer().append("Soh value with Units: ").append(value.getUnits()).append(" could not convert to units: ").append(units).toString());
				// "?" marks a unit that could not be converted, distinct from N/A, which marks a
				// null value.
				return "?";
			}
		} else {
			return value.getValueAsDisplayString();
		}
	}

	/** formatAsTime
	 * Format an SOH value, assumed to be a time, as a calendar time.  The actual time unit is determined
	 * by the units of the value.
	 * 
	 * @param value the value to be formatted
	 * @return a formatted time
	 */
	public static String formatAsTime(SohDataValue value) {
		if(value == null) {
			return NOT_AVAILABLE;
		}

		if (value.isNumber()) {
			try
			{
				return formatAsTime(((Number)value.getValue()).longValue(), value.getUnits());
			}
			catch(IncompatibleUnitsException iux)
			{
				Log.warning("DisplayFormatter", 14, new StringBuffer().append("Time invalid Units: ").append(value.getUnits()).toString());			
				return "?";
			}
		} else {
			return value.getValueAsDisplayString();
		}
	}

	/** formatAsTime
	 * Format a long as an ISO8601 calendar time.  The actual time unit is determined
	 * by the units passed as a parameter.
	 * 
	 * @param time time to format
	 * @param units a unit token
	 * 
	 * @return a formatted time
	 */
	public static String formatAsTime(long time, Token units) throws IncompatibleUnitsException {
		if(PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(units)) {
			// Integer division truncates nanoseconds to whole milliseconds. Seconds are multiplied
			// with a long so large times do not overflow int.
			return DateFormats.getISO8601NoZone().format(time / 1000000);
		} else if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(units)) {
			return DateFormats.getISO8601NoZone().format(time);
		} else if (PredefinedTokens.NMX_UNIT_SECONDS.equals(units)) {
			return DateFormats.getISO8601NoZone().format(time * 1000L);
		}
		
		// Only nanoseconds, milliseconds and seconds are accepted; any other unit makes callers
		// return "?".
		throw new IncompatibleUnitsException("Cannot convert from units: " + units);
	}
	
	/** formatAsTimeDuration
	 * Format an soh value as a time duration.  The units in <i>value</i> determine the time unit 
	 * to use in creating the duration.
	 * 
	 * @param value an SOH value
	 * @param minimumUnits a unit token such as PredefinedToken.NMX_UNIT_<i>X</i> - if null, the
	 *                     display units are chosen from the size of the duration
	 * @return the formatted time duration
	 * @see PredefinedTokens
	 */
	public static String formatAsTimeDuration(SohDataValue value, Token minimumUnits) {
		if(value == null) {
			return NOT_AVAILABLE;
		}
		
		if (value.isNumber()) {

			long duration = ((Number)value.getValue()).longValue();

			try
			{
				return formatAsTimeDuration(duration, value.getUnits(), value.getDecimalPlaces(), minimumUnits, NOT_AVAILABLE);
			}
			catch(IncompatibleUnitsException iux)
			{
				Log.warning("DisplayFormatter", 12, "Problem formatting time duration: " + iux);
				return "?";
			}
		} else {
			return value.getValueAsDisplayString();
		}
	}

	/** formatAsTimeDuration
	 * Format an nanoseconds as a time duration.  The time duration may be in units other
	 * than nanoseconds for ease of display.
	 * 
	 * @param nanoseconds the duration in nanoseconds
	 * @param decimalPlaces the number of decimal places
	 * @return the formatted time duration value
	 * @see PredefinedTokens
	 */
	public static String formatAsTimeDuration(long nanoseconds, int decimalPlaces) {
		
		try
		{
			return formatAsTimeDuration(nanoseconds, PredefinedTokens.NMX_UNIT_NANOSECONDS, decimalPlaces, null, NOT_AVAILABLE);
		}
		catch(IncompatibleUnitsException iux)
		{
			Log.warning("DisplayFormatter", 12, "Problem formatting time duration: " + iux);
			return "?";
		}
	}

	/** formatAsTimeDuration
	 * Format a time duration.
	 * 
	 * @param value the duration value
	 * @param units the units used for the duration
	 * @param minimumUnits the minimum time unit to use for formatting the value
	 * @param defaultString the default string to be used to represent the duration if the number can not be converted
	 */
	private static String formatAsTimeDuration(long value, Token units, int decimalPlaces, Token minimumUnits, String defaultString) throws IncompatibleUnitsException {
		
		Token displayUnits = PredefinedTokens.NMX_UNIT_NANOSECONDS;
		
		// The unit is picked from the magnitude, so a negative duration gets the same unit as its
		// positive value. The scaled value below keeps the sign. The duration is held as a float,
		// so only about 7 significant digits survive.
		float duration = TimeScaler.scale(Math.abs(value), units, PredefinedTokens.NMX_UNIT_NANOSECONDS);
		
		// thresholds are in nanoseconds
		if(duration >= 8.64E13F || PredefinedTokens.NMX_UNIT_DAYS.equals(minimumUnits)) {
			displayUnits = PredefinedTokens.NMX_UNIT_DAYS;
		} else if (duration >= 3.6E12F || PredefinedTokens.NMX_UNIT_HOURS.equals(minimumUnits)) {
			displayUnits = PredefinedTokens.NMX_UNIT_HOURS;
		} else if (duration >= 6E10F || PredefinedTokens.NMX_UNIT_MINUTES.equals(minimumUnits)) {
			displayUnits = PredefinedTokens.NMX_UNIT_MINUTES;
		} else if (duration >= 1E09F || PredefinedTokens.NMX_UNIT_SECONDS.equals(minimumUnits)) {
			displayUnits = PredefinedTokens.NMX_UNIT_SECONDS;
		} else if (duration >= 1E06F || PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(minimumUnits)) {
			displayUnits = PredefinedTokens.NMX_UNIT_MILLISECONDS;
		} else if (duration >= 1000.0F || PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(minimumUnits)) {
			displayUnits = PredefinedTokens.NMX_UNIT_MICROSECONDS;
		}
			
		float adjustedDuration = TimeScaler.scale(value, units, displayUnits);
		
		// if the display units are nanoseconds, don't use decimals
		if(PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(displayUnits)) {
			// Nanoseconds are the smallest unit, so fractions of them are never shown.
			decimalPlaces = 0;
		}
		
		String formattedNumber = format(adjustedDuration, decimalPlaces, defaultString);
		
		return new StringBuffer().append(formattedNumber).
								   append(SPACE).
								   append(HtmlLabelManager.instance().getAbbreviationForToken(displayUnits, EMPTY)).
								   toString();
	}
	
	public static String format(double value, String uninitializedValue) {
		// Double.MIN_VALUE is the smallest positive double, not the most negative. Here it serves
		// as the marker for an uninitialised value.
		if(value == Double.MIN_VALUE) {
			return uninitializedValue;
		}
		
		// toString will use scientific notation for values
		// less than or equal to a certain amount (for double values, 1.0E-3) or
		// greater than or equal to a certain amount (for double values, 1.0E7)
		return String.valueOf(value);
	}

	public static String format(double value, int decimalPlaces, String uninitializedValue) {
		if(value == Double.MIN_VALUE) {
			return uninitializedValue;
		}
		
		// Convert the value to a BigDecimal, because BigDecimal provides
		// a round method
		String roundedValue = String.valueOf(round(value, decimalPlaces));
		
		// Doubles from 1.0E7 upward or below 1.0E-3 print in exponent form. Truncating that text
		// would cut the exponent, so it is returned as is.
		if(roundedValue != null && roundedValue.length() > 0 && roundedValue.indexOf(EXPONENT) == -1) {
			
			return truncToPrecision(roundedValue, decimalPlaces);
		}
				
		return roundedValue;
	}
	
	public static String format(double value, int decimalMovement, int decimalPlaces, String uninitializedValue) {
		if(value == Float.MIN_VALUE || value == Double.MIN_VALUE) {
			return uninitializedValue;
		}
		
		String text = String.valueOf(value);
		int exponentPos = text.indexOf(EXPONENT);
		if(exponentPos != -1) {
			decimalMovement += Integer.parseInt(text.substring(exponentPos + 1));
			text = text.substring(0, exponentPos);
		}
		
		return truncToPrecision(moveDecimal(text, decimalMovement), decimalPlaces);		
	}
	
	public static String format(float value, String uninitializedValue) {
		if(value == Float.MIN_VALUE) {
			return uninitializedValue;
		}

		// toString will use scientific notation for values
		// less than or equal to a certain amount (for float values, 1.0E-3) or
		// greater than or equal to a certain amount (for float values, 1.0E7)
		return String.valueOf(value);
	}
	
	public static String format(float value, int decimalPlaces, String uninitializedValue) {
		if(value == Float.MIN_VALUE) {
			return uninitializedValue;
		}

		// Widening to double is exact, so 0.1f arrives as 0.10000000149011612 and the rounding
		// step hides the extra digits.
		return format((double)value, decimalPlaces, uninitializedValue);
	}
	
	public static String format(BigDecimal value, String uninitializedValue) {
		if(value == null) {
			return uninitializedValue;
		}
		
		return String.valueOf(value.doubleValue());
	}

	public static String format(BigDecimal value, int decimalPlaces, String uninitializedValue) {
		if(value == null) {
			return uninitializedValue;
		}
		
		// The result passes through doubleValue, so trailing zeros from the scale are lost: 1.50
		// prints as "1.5".
		return String.valueOf(round(value, decimalPlaces).doubleValue());
	}
	
	public static String format(BigDecimal value, int decimalMovement, int decimalPlaces, String uninitializedValue) {
		if(decimalMovement < 0) {
			// Negative movement shifts left: 1234 with -2 becomes 12.34 before rounding.
			return format(value.movePointLeft(Math.abs(decimalMovement)), decimalPlaces, uninitializedValue);
		} else {
			return format(value.movePointRight(decimalMovement), decimalPlaces, uninitializedValue);
		}
	}
	
	public static String format(int value, String uninitializedValue) {
		if(value == Integer.MIN_VALUE) {
			return uninitializedValue;
		}
		
		return formatWithCommas(value);
	}
	
	public static String format(int value, int decimalMovement, int decimalPlaces, String uninitializedValue) {
		if(value == Integer.MIN_VALUE) {
			return uninitializedValue;
		}
		
		return truncToPrecision(moveDecimal(String.valueOf(value), decimalMovement), decimalPlaces);
	}
	
	public static String format(long value, String uninitializedValue) {
		if(value == Long.MIN_VALUE) {
			return uninitializedValue;
		}
		
		return formatWithCommas(value);
	}

	public static String format(long value, int decimalMovement, int decimalPlaces, String uninitializedValue) {
		if(value == Long.MIN_VALUE) {
			return uninitializedValue;
		}

		return truncToPrecision(moveDecimal(String.valueOf(value), decimalMovement), decimalPlaces);
	}
	
	
	public static String format(Token value, Map displayStringMap, String uninitializedValue) {
		if(value != null) {

			// just return the value if there is no display string or no 
			// display string map
			if(displayStringMap == null || displayStringMap.containsKey(value) == false) {
				
				Log.warning("DisplayFormatter", 1, "Didn't find a display String for: " + value);

				// use content as a string stored in the token - remove
				// leading part up to '/', if any
				String valueAsString = value.getString();
				// With no display string, the token text after its last '/' is shown. Trailing
				// slashes are stripped first: "a/b/" gives "b", and "abc/" gives "abc". A warning
				// is logged on every miss.
				int index = valueAsString.lastIndexOf("/");
				
				if(index == -1) {
					return valueAsString;
				} else {
					
					while(index == (valueAsString.length() - 1)) {
					
						valueAsString = valueAsString.substring(0, valueAsString.length() - 1);
						index = valueAsString.lastIndexOf("/");
						
						if(index == -1) {
							return valueAsString;
						}
						
					}
					
					return valueAsString.substring(index + 1);
				}
			}
				
			return (String)displayStringMap.get(value);
		} else {
			return uninitializedValue;
		}
	}

	public static String formatAsDegreesMinutesForHtml(int microdegrees, String positive, String negative,
			String uninitializedValue) {
		
		// The sentinel check must stay before the sign flip, because negating Integer.MIN_VALUE
		// overflows back to itself.
		if(microdegrees == Integer.MIN_VALUE) {
			return uninitializedValue;
		}
		
		StringBuffer newValue = new StringBuffer();
		newValue.append("<b>");
		
		int micro = microdegrees;
		
		// Only the label shows the sign; the digits are built from the magnitude.
		if(microdegrees < 0) {
			micro *= -1;
			newValue.append(negative);
		} else {
			newValue.append(positive);
		}
		
		newValue.append("</b> ");
		
		int degrees = micro / 1000000;
		
		// Worked example: 45,512,345 microdegrees with "N"/"S" gives "<b>N</b> 45&deg; 30.741'".
		// The remainder 512,345 times 60 is 30.7407 minutes, and the fraction is rounded to three
		// digits.
		micro = micro - degrees * 1000000;
		micro *= 60;
		micro = (micro + 500) / 1000 * 1000;
		if(micro >= 60000000) {
			micro -= 60000000;
			degrees++;
		}
		newValue.append(degrees);
		newValue.append("&deg; ");
		
		int minutes = micro / 1000000;
		newValue.append(minutes);
		micro -= (minutes * 1000000);
		
		newValue.append(".");
		
		StringBuffer milliMinutesString = new StringBuffer(Integer.toString(micro / 1000));
		
		// use 3 for total possible number of digits.
		int numLeadingZeros = 3 - milliMinutesString.length();
		
		// insert leading zeros
		for(int i = 0; i < numLeadingZeros; i++) {
			milliMinutesString.insert(0, '0');
		}
		
		newValue.append(milliMinutesString);
		newValue.append("'");
		
		return newValue.toString();
	}
	
	
	// move decimal place for a String
	public static String moveDecimal(String number, int decimalPlaces) {
		
		if(number == null || number.length() == 0 || decimalPlaces == 0) {
			return number;
		}
		
		if(number.startsWith(MINUS)) {
			return MINUS + moveDecimal(number.substring(1), decimalPlaces);
		}
		
		// Strategy: drop the point, then reinsert it decimalPlaces further right (positive) or
		// left (negative). Examples: ("1234", -2) gives "12.34"; ("123.4", 2) gives "12340" with
		// no point; ("12", -3) gives ".012".
		int currDecimalPos = number.indexOf(DECIMAL);

		// cases: "1234", "123.4", "1234." and ".1234":
		// remove the "." if needed.  The new location
		// for the decimal based on the current string.
		// Add a zero if needed to account for the movement.
		
		if(currDecimalPos == -1) {
			currDecimalPos = number.length();
		} else if(currDecimalPos == 0) {
			// remove the decimal for situations like ".1234"
			number = number.substring(1);
		} else if(currDecimalPos == number.length() - 1) {
			// remove the decimal for situations like "1234."
			number = number.substring(0, currDecimalPos);
		} else {
			// remove the decimal for situations like "123.4"
			number = new StringBuffer().append(number.substring(0, currDecimalPos)).
										append(number.substring(currDecimalPos + 1)).
										toString();
		}

		int newDecimalPos = currDecimalPos + decimalPlaces;

		// Zeros are taken from ZERO_PADDING. A shift past its length throws
		// StringIndexOutOfBoundsException.
		if(newDecimalPos >= number.length()) {

			// add enough zeroes to account for the change in position
			return stripLeadingZeros(new StringBuffer().append(number).
									   append(ZERO_PADDING.substring(0, newDecimalPos - number.length())).
									   toString());

		} else if(newDecimalPos <= 0) {

			// add enough zeros to account for the change in position
			return stripLeadingZeros(new StringBuffer().append(DECIMAL).
										 append(ZERO_PADDING.substring(0, Math.abs(newDecimalPos))).
 										 append(number).
 										 toString());
		}

		// return with a decimal point inserted
		return stripLeadingZeros(new StringBuffer().append(number.substring(0, newDecimalPos)).
													append(DECIMAL).
													append(number.substring(newDecimalPos)).
													toString());
	}

	/** round
	 * Round a double value to <i>decimalPlaces</i> number of places after the decimal point.
	 * @param value a value to round
	 * @param decimalPlaces the number of places to round the value
	 * @return the rounded value
	 */
	public static double round(double value, int decimalPlaces) {
		return round(new BigDecimal(value), decimalPlaces).doubleValue();
	}
	
	/** round
	 * Round a BigDecimal value to <i>decimalPlaces</i> number of places after the decimal point.
	 * @param value a value to round
	 * @param decimalPlaces the number of places to round the value
	 * @return the rounded value
	 */
	public static BigDecimal round(BigDecimal value, int decimalPlaces) {
		// HALF_UP rounds ties away from zero. A negative decimalPlaces rounds left of the point:
		// 1234 with -2 gives 1200.
		return value.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
	}

	
	
	// truncate a String containing a number to decimalPlaces, padding with zeros
	public static String truncToPrecision(String number, int decimalPlaces) {
		return truncToPrecision(number, decimalPlaces, true);
	}
	
	public static String truncToPrecision(String number, int decimalPlaces, boolean pad) {

		// Empty or null input is treated as zero: with padding and 2 places the result is "0.00".
		if(number == null || number.length() == 0) {
			
			if(pad && decimalPlaces > 0) {
				return new StringBuffer().append(ZERO).
										   append(DECIMAL).
										   append(ZERO_PADDING.substring(0, decimalPlaces)).
										   toString();
			} else {
				return ZERO;
			}
		}

		int decimalPos = number.indexOf(DECIMAL);

		if(decimalPos == -1) {
			if(pad && decimalPlaces > 0) {
				return new StringBuffer().append(number).append(DECIMAL).append(ZERO_PADDING.substring(0, decimalPlaces)).toString();
			} else {
				return number;
			}
		}

		// change leading . to 0. for situations like .1234
		if(pad && (decimalPos == 0 || (decimalPos == 1 && number.startsWith(MINUS)))) {

			if(number.startsWith(MINUS)) {
				number = new StringBuffer().append("-0").append(number.substring(decimalPos)).toString();
			} else {
				number = new StringBuffer().append("0").append(number.substring(decimalPos)).toString();
			}

			decimalPos += 1;
		}

		int truncPos = 0;

		// This truncates and never rounds: ("3.14159", 2) gives "3.14". With 0 places the point is
		// dropped: ("3.9", 0) gives "3".
		if(decimalPlaces < 1) {
			truncPos = decimalPos;
		} else {
			truncPos = decimalPos + decimalPlaces + 1;
		}

		if(truncPos <= number.length()) {
			
			return number.substring(0, truncPos);

		} else if(pad) {
			
			return new StringBuffer().append(number).append(ZERO_PADDING.substring(0, truncPos - number.length())).toString();

		} else {
			return number;
		}
	}

	
	/** formatAsEngineeringNotation
	 * Format an integer in engineering notation. 
	 */
	public static String formatAsEngineeringNotation(int value, int multiplier)
	{
		String tag = "";
		String padding = "";
		// Above 1000 only one fraction digit is kept, and it is truncated: 2,500,000 with
		// multiplier 1 gives "2.5e6". The limits are strict, so exactly 1000 falls through and
		// gives "1000.0". A multiplier of 0 throws ArithmeticException.
		int displayValue = value / multiplier;
		int fraction = Math.abs(displayValue);
		
		if (fraction > 1000000000)
		{
			displayValue = displayValue / 1000000000;
			fraction = ((fraction % 1000000000) / 100000000);
			tag = "e9";
		}
		else if (fraction > 1000000)
		{
			displayValue = displayValue / 1000000;
			fraction = ((fraction % 1000000) / 100000);
			tag = "e6";
		}
		else if (fraction > 1000)
		{
			displayValue = displayValue / 1000;
			fraction = ((fraction % 1000) / 100);
			tag = "e3";
		}
		else
		{
			// Now use the fraction to store the remainder...
			fraction = Math.abs(value) % multiplier;
			padding = ZERO_PADDING.substring(0, String.valueOf(Math.abs(multiplier) - 1).length() - String.valueOf(fraction).length());
		}
		
		StringBuffer	rval = new StringBuffer();
		
		rval.append(value < 0 && displayValue == 0 ? MINUS : "").append(displayValue);
		
		rval.append(".").append(padding).append(fraction);
			
		rval.append(tag);	
			
		return(rval.toString());	
	}

	public static String formatWithCommas(long value) {
		
		if(value < 0 && value != Long.MIN_VALUE) {
			return MINUS + formatWithCommas(-value);
		}
		
		if(value < 1000) {
			return String.valueOf(value);
		}
		
		StringBuffer buffer = new StringBuffer(String.valueOf(value));
		
		// Each insert lengthens the buffer, so every later offset grows by 4: 3 digits plus the
		// comma already placed. Example: 1234567 gives "1,234,567".
		buffer.insert(buffer.length() - 3, ',');
		
		if(buffer.length() < 8) { 
			return buffer.toString();
		}
		
		buffer.insert(buffer.length() - 7, ',');
		
		if(buffer.length() < 12) {
			return buffer.toString();
		}

		buffer.insert(buffer.length() - 11, ',');
		
		if(buffer.length() < 16) {
			return buffer.toString();
		}

		buffer.insert(buffer.length() - 15, ',');

		if(buffer.length() < 20) {
			return buffer.toString();
		}

		buffer.insert(buffer.length() - 19, ',');

		if(buffer.length() < 24) {
			return buffer.toString();
		}

		buffer.insert(buffer.length() - 23, ',');
		
		return buffer.toString();
	}
	
	private static String stripLeadingZeros(String number) {
		
		if(number == null || number.length() <= 0) {
			return number;
		}
		
		int nonZeroIndex = 0;
		final int lastIndex = number.length() - 1;
		
		// Stops one short of the end, so at least one character is kept. "00." becomes "0", and
		// "0.5" becomes ".5". truncToPrecision with padding restores the leading "0".
		while(number.startsWith(ZERO, nonZeroIndex) && nonZeroIndex < lastIndex) {
			nonZeroIndex++;
		}
		
		if(nonZeroIndex > 0) {
			if(nonZeroIndex == lastIndex && number.endsWith(DECIMAL)) {
				// all zeros before the decimal
				return ZERO;
			} else {
				return number.substring(nonZeroIndex);
			}
		} else {
			return number;
		}
	}

	/** makeBlackHyperlink
	 * 
	 * @param response
	 * @param link
	 * @param text
	 * @return HTML code for a hyperlink using <i>text</i> for the link text
	 */
	public static String makeBlackHyperlink(HttpServletResponse response, String link, String text) {
		
		// encodeURL can add the session id to the link when cookies are not in use. The link is
		// followed only if stopRefresh() returns true.
		return new StringBuffer().append("<A href='").
								   append(response.encodeURL(link)).
								   append("' onClick='return stopRefresh();'><FONT color='black'>").  // use black instead of blue text for hyperlinks
								   append(text).
								   append("</FONT></A>").
								   toString();
								   
	}
	
}
