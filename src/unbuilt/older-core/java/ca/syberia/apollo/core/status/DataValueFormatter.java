/*
 * Turns numeric values tagged with a units field into display strings, and converts values between
 * units of the same kind. Both paths start with getUnitCategory, which maps a units token to one
 * of the UNIT_ category codes. formatNumber then dispatches to a per-category formatter, and
 * getValueInUnits calls a pair of helpers for that category. Each pair first normalises the value
 * to a base unit (microvolts, microamps, microwatts, nanoseconds, bytes, microdegrees, or
 * micrometres for lengths). It then either scales the value to a requested unit or picks the
 * largest display unit the magnitude reaches. Display labels come from LabelManager, and all
 * members are static, with no shared mutable state.
 */
package ca.syberia.apollo.core.status;

import ca.syberia.apollo.core.ui.DisplayFormatter;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapLocation;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

/**
 * Formats data based on units in the metadata
 * @see DataValueImpl for usage
 */
public class DataValueFormatter
{
	/**
	 * Passed as the last argument of every DisplayFormatter.format call in this class.
	 */
	public static final String NOT_AVAILABLE = "N/A";
	
	/**
	 * Binary multiples, so MB is 1,048,576 bytes and GB is 1,073,741,824 bytes; they are floats,
	 * so byte counts compared with or divided by them are handled in floating point.
	 */
	protected static final float KB  = 1024f;
	protected static final float MB  = 1024f * 1024f;
	protected static final float GB  = 1024f * 1024f * 1024f;

	/**
	 * Category codes returned by getUnitCategory and switched on by formatNumber and
	 * getValueInUnits; UNIT_UNKNOWN marks units that match no listed token.
	 */
	protected static final int UNIT_UNKNOWN = -1;
	protected static final int UNIT_VOLTAGE = 0;
	protected static final int UNIT_CURRENT = 1;
	protected static final int UNIT_STORAGE = 2;

	protected static final int UNIT_TIME = 3;
	protected static final int UNIT_LENGTH = 4;
	protected static final int UNIT_TEMPERATURE = 5;
	protected static final int UNIT_POWER = 6;
	protected static final int UNIT_ANGLE = 7;
	

	/**
	 * Formats a number for display according to the category of its units.
	 * Without units, the plain number is formatted.
	 */
	public static String formatNumber(NmxNumber number, NmxField units, int numDecimalPlaces)
	{
		// With no units there is nothing to scale or label, so the raw double is formatted with
		// the requested decimals.
		if (units == null)
		{
			return DisplayFormatter.format(number.doubleValue(), numDecimalPlaces, NOT_AVAILABLE);
		}

		switch (getUnitCategory(units))
		{
			case UNIT_VOLTAGE:
				return formatVoltage(number, units, numDecimalPlaces);

			case UNIT_CURRENT:
				return formatCurrent(number, units, numDecimalPlaces);

			case UNIT_STORAGE:
				return formatBytes(number, units, numDecimalPlaces);

			// Time is formatted from the whole-number part via longValue. If
			// DisplayFormatter.formatAsTime rejects the units, a warning is logged and "?" is
			// shown instead of the exception propagating to the caller.
			case UNIT_TIME:
				try
				{
					return DisplayFormatter.formatAsTime(number.longValue(), units);
				}
				catch (IncompatibleUnitsException iue)
				{
					Log.warning("SohData", 14, "Time invalid Units: " + units);
					return "?";
				}

			case UNIT_LENGTH:
				return formatLength(number, units, numDecimalPlaces);

			case UNIT_TEMPERATURE:
				return formatTemperature(number, units, numDecimalPlaces);

			case UNIT_POWER:
				return formatPower(number, units, numDecimalPlaces);

			case UNIT_ANGLE:
				return formatAngle(number, units, numDecimalPlaces);

			// UNIT_UNKNOWN lands here, so unrecognised units still produce a plain formatted
			// number, just without a unit label.
			default:
				return DisplayFormatter.format(number.doubleValue(), numDecimalPlaces, NOT_AVAILABLE);
		}
	}

    /**
     * Convert a number in one Unit to another
     *
     * @param number value to convert
     * @param fromUnits the units of the fromValue
     * @param toUnits the units to convert to
     * @return double value of the newly converted value
     */
	public static double getValueInUnits(NmxNumber number, NmxField fromUnits, NmxField toUnits)
		throws IncompatibleUnitsException
	{
		// The value is read as a float, so every conversion below starts from single precision
		// even though a double is returned.
		float fromValue = number.floatValue();
		// A null source unit cannot be categorised, so it is rejected before the switch rather
		// than reaching the default case.
		if (fromUnits == null)
		{
			throw new IncompatibleUnitsException("Fromunits is null."
				+ "Could not convert to " + toUnits);
		}
		
		// Identical units short-circuit the lookup, which also lets identical units outside the
		// convertible categories, such as lengths or temperature, come back unchanged.
		if (fromUnits.equals(toUnits))
		{
			return fromValue;
		}

		// Each case converts to a base unit and then to toUnits; for example, 2.5 volts to
		// millivolts becomes 2,500,000 microvolts and then 2500. A cross-category request throws
		// from the second helper because toUnits matches none of its tokens.
		switch (getUnitCategory(fromUnits))
		{			
			case UNIT_VOLTAGE: 
			{
				double inMicrovolts = getMicrovolts(fromValue, fromUnits);
				return getVoltageInUnits(inMicrovolts, toUnits);
			}
			
			case UNIT_CURRENT:
			{
				double inMicroAmps = getMicroamps(fromValue, fromUnits);
				return getCurrentInUnits(inMicroAmps, toUnits);
			}
			
			case UNIT_POWER:
			{
				double inMicroWatts = getMicrowatts(fromValue, fromUnits);
				return getPowerInUnits(inMicroWatts, toUnits);
			}
			
			// The nanosecond amount is narrowed to float before scaling, to match the float
			// parameter of getTimeInUnits.
			case UNIT_TIME:
			{
				float inNanoSec = (float) getNanoseconds(fromValue, fromUnits);
				return getTimeInUnits(inNanoSec, toUnits);
			}
						
			// Storage uses binary multiples: 3 megabytes is 3 × 1024 × 1024 = 3,145,728 bytes,
			// which is 3072 kilobytes.
			case UNIT_STORAGE:
			{
				double inBytes = convertToBytes(fromValue, fromUnits);
				return getBytesToUnits(inBytes, toUnits);
			}

			case UNIT_ANGLE:
			{
				double inMicrodegrees = getMicroDegrees(fromValue, fromUnits);
				return getAngleInUnits(inMicrodegrees, toUnits);
			}
			
			// Length, temperature and unknown units reach here, so they convert only when both
			// units are equal.
			default:
			{
				throw new IncompatibleUnitsException(toUnits.toString());
			}
		}
	}

	/**
	 * Find which category of units the units belong to:
	 *    UNIT_VOLTAGE
	 *    UNIT_CURRENT
	 *    UNIT_STORAGE If this is a file size
	 *    UNIT_TIME
	 *    UNIT_LENGTH
	 *    UNIT_TEMPERATURE
	 *    UNIT_POWER
	 *    UNIT_ANGLE
	 *
	 * @return UNIT_UNKNOWN if cannot be determined
	 */
	protected static int getUnitCategory(NmxField units)
	{
		// The groups are tested in order against the predefined tokens, so units match the first
		// group that contains them; a field equal to no token yields UNIT_UNKNOWN.
		if (PredefinedTokens.NMX_UNIT_VOLTS.equals(units)
			|| PredefinedTokens.NMX_UNIT_MILLIVOLTS.equals(units))
		{
			return UNIT_VOLTAGE;
		}

		if (PredefinedTokens.NMX_UNIT_AMPS.equals(units)
			|| PredefinedTokens.NMX_UNIT_MILLIAMPS.equals(units))
		{
			return UNIT_CURRENT;
		}

		if (PredefinedTokens.NMX_UNIT_BYTES.equals(units)
			|| PredefinedTokens.NMX_UNIT_KILOBYTES.equals(units)
			|| PredefinedTokens.NMX_UNIT_MEGABYTES.equals(units)
			|| PredefinedTokens.NMX_UNIT_GIGABYTES.equals(units))
		{
			return UNIT_STORAGE;
		}

		if (PredefinedTokens.NMX_UNIT_SECONDS.equals(units)
			|| PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(units)
			|| PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(units)
			|| PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(units)
			|| PredefinedTokens.NMX_UNIT_MINUTES.equals(units)
			|| PredefinedTokens.NMX_UNIT_HOURS.equals(units)
			|| PredefinedTokens.NMX_UNIT_DAYS.equals(units))
		{
			return UNIT_TIME;
		}

		if (PredefinedTokens.NMX_UNIT_METERS.equals(units)
			|| PredefinedTokens.NMX_UNIT_MILLIMETERS.equals(units)
			|| PredefinedTokens.NMX_UNIT_KILOMETERS.equals(units))
		{
			return UNIT_LENGTH;
		}

		if (PredefinedTokens.NMX_UNIT_CELSIUS.equals(units))
		{
			return UNIT_TEMPERATURE;
		}

		if (PredefinedTokens.NMX_UNIT_WATTS.equals(units)
			|| PredefinedTokens.NMX_UNIT_MILLIWATTS.equals(units)
			|| PredefinedTokens.NMX_UNIT_MICROWATTS.equals(units))
		{
			return UNIT_POWER;
		}
		
		if (PredefinedTokens.NMX_UNIT_DEGREES.equals(units)
			|| PredefinedTokens.NMX_UNIT_MICRODEGREES.equals(units))
		{
			return UNIT_ANGLE;
		}

		return UNIT_UNKNOWN;
	}

	/**
	 * Multiplies by KB once per step above bytes, so a value of 2 kilobytes becomes 2048 bytes.
	 */
	private static double convertToBytes(double value, NmxField fromUnits)
		throws IncompatibleUnitsException
	{
		if (PredefinedTokens.NMX_UNIT_BYTES.equals(fromUnits))
		{
			return value;
		}
		else if (PredefinedTokens.NMX_UNIT_KILOBYTES.equals(fromUnits))
		{
			return value * KB;
		}
		else if (PredefinedTokens.NMX_UNIT_MEGABYTES.equals(fromUnits))
		{
			return value * KB * KB;
		}
		else if (PredefinedTokens.NMX_UNIT_GIGABYTES.equals(fromUnits))
		{
			return value * KB * KB * KB;
		}
		else
		{
			throw new IncompatibleUnitsException(fromUnits.toString());
		}
	}

	/**
	 * Inverse of convertToBytes, dividing by the matching multiple; 5,242,880 bytes requested in
	 * megabytes gives 5.
	 */
	private static double getBytesToUnits(double valueInBytes, NmxField toUnits)
		throws IncompatibleUnitsException
	{
		if (PredefinedTokens.NMX_UNIT_BYTES.equals(toUnits))
		{
			return valueInBytes;
		}
		else if (PredefinedTokens.NMX_UNIT_KILOBYTES.equals(toUnits))
		{
			return valueInBytes / KB;
		}
		else if (PredefinedTokens.NMX_UNIT_MEGABYTES.equals(toUnits))
		{
			return valueInBytes / MB;
		}
		else if (PredefinedTokens.NMX_UNIT_GIGABYTES.equals(toUnits))
		{
			return valueInBytes / GB;
		}

		else
		{
			throw new IncompatibleUnitsException(toUnits.toString());
		}
	}

	/**
	 * Units other than Celsius are shown as the number's own text with no label. The 0 passed to
	 * DisplayFormatter.format is the same argument formatLength sets to -3 or -6, so the
	 * temperature is not shifted.
	 */
	public static String formatTemperature(NmxNumber number, NmxField units, int numDecimalPlaces)
	{
		// Only Celsius is labelled. If no label is defined for degrees, the HTML default "&deg;C"
		// is used.
		if (PredefinedTokens.NMX_UNIT_CELSIUS.equals(units))
		{
			return DisplayFormatter.format(number.floatValue(), 0, numDecimalPlaces, NOT_AVAILABLE)
				+ " "
				+ LabelManager.instance().getHtmlLabel(NmxSchema.UNIT_DEGREES, "&deg;C");
		}
		else
		{
			return number.toString();
		}
	}

	public static String formatLength(NmxNumber number, NmxField units, int numDecimalPlaces)
	{
		// Lengths are normalised to micrometres from their whole-number part: 3 millimetres
		// becomes 3000 and 2 metres becomes 2,000,000. Kilometres and any other units fall back to
		// number.toString.
		if (PredefinedTokens.NMX_UNIT_MILLIMETERS.equals(units))
		{
			return formatLength(number.longValue() * 1000, numDecimalPlaces);
		}
		else if (PredefinedTokens.NMX_UNIT_METERS.equals(units))
		{
			return formatLength(number.longValue() * 1000000, numDecimalPlaces);
		}
		else
		{
			return number.toString();
		}
	}

	/**
	 * The value stays in micrometres, and the second argument to DisplayFormatter.format shifts it
	 * by six or three places to match the chosen label. For example, 2,500,000 is labelled in
	 * metres with -6, and 1500 is labelled in millimetres with -3. There is no Math.abs here, so a
	 * negative length always keeps the micrometre label.
	 */
	private static String formatLength(long valueInMicroMeters, int numDecimals)
	{
		int decimals = 0;
		NmxField units = NmxSchema.UNIT_MICROMETERS;
		if (valueInMicroMeters >= 1000000)
		{
			decimals = -6;
			units = NmxSchema.UNIT_METERS;
		}			
		else if (valueInMicroMeters >= 1000)
		{
			decimals = -3;
			units = NmxSchema.UNIT_MILLIMETERS;
		}			

		return DisplayFormatter.format(valueInMicroMeters, decimals, numDecimals, NOT_AVAILABLE)
			+ " "
            + LabelManager.instance().getHtmlLabel(units, null);		
	}

	private static double getMicroamps(double value, NmxField units)
		throws IncompatibleUnitsException
	{
		// Only milliamps and amps are accepted; any other unit throws, and formatCurrent then
		// shows the raw number text.
		if (PredefinedTokens.NMX_UNIT_MILLIAMPS.equals(units))
		{
			return value * 1000;
		}
		else if (PredefinedTokens.NMX_UNIT_AMPS.equals(units))
		{
			return value * 1000000;
		}
		else
		{
			throw new IncompatibleUnitsException(units.toString());
		}
	}
	
	/**
	 * Normalises to microamps and lets the private overload choose the display unit; units the
	 * conversion rejects are shown as the number's own text without a label.
	 */
	public static String formatCurrent(NmxNumber number, NmxField units, int numDecimals)
	{
		try
		{
			return formatCurrent(getMicroamps(number.doubleValue(), units), numDecimals);	
		}
		catch (IncompatibleUnitsException iue)
		{
			return number.toString();
		}
	}

	/**
	 * Creates a string in following format:
	 * \<currentInUnits\> \<units\> 
	 */
	private static String formatCurrent(double valueInMicroamps, int numDecimalPlaces)
	{
		int multiplier = 1;
		NmxField units = NmxSchema.UNIT_MICROAMPS;

		// Math.abs lets negative currents scale like positive ones, so -2500 microamps is shown as
		// -2.5 in milliamps. The label default here is an empty string, unlike the null default
		// the other formatters pass.
		if (Math.abs(valueInMicroamps) >= 1000000)
		{
			multiplier = 1000000;
			units = NmxSchema.UNIT_AMPS;
		}			
		else if (Math.abs(valueInMicroamps) >= 1000)
		{
			multiplier = 1000;
			units = NmxSchema.UNIT_MILLIAMPS;
		}			

		return DisplayFormatter.format(valueInMicroamps / multiplier, numDecimalPlaces, NOT_AVAILABLE)
			+ " "
            + LabelManager.instance().getHtmlLabel(units, "");
	}

	/**
	 * Inverse of getMicroamps for conversions; a microamp target is not accepted and throws.
	 */
	private static double getCurrentInUnits(double valueInMicroamps, NmxField toUnits)
		throws IncompatibleUnitsException
	{
		if (PredefinedTokens.NMX_UNIT_MILLIAMPS.equals(toUnits))
		{
			return valueInMicroamps / 1000;
		}
		else if (PredefinedTokens.NMX_UNIT_AMPS.equals(toUnits))
		{
			return valueInMicroamps / 1000000;
		}
		else
		{
			throw new IncompatibleUnitsException(toUnits.toString());
		}
	}

	/**
	 * Accepts millivolts and volts only; for example, 1.2 volts becomes 1,200,000 microvolts.
	 */
	private static double getMicrovolts(double value, NmxField units)
		throws IncompatibleUnitsException
	{
		if (PredefinedTokens.NMX_UNIT_MILLIVOLTS.equals(units))
		{
			return value * 1000;
		}
		else if (PredefinedTokens.NMX_UNIT_VOLTS.equals(units))
		{
			return value * 1000000;
		}
		else
		{
			throw new IncompatibleUnitsException(units.toString());
		}
	}

	private static double getMicrowatts(double value, NmxField units)
		throws IncompatibleUnitsException
	{
		if (PredefinedTokens.NMX_UNIT_MILLIWATTS.equals(units))
		{
			return value * 1000;
		}
		else if (PredefinedTokens.NMX_UNIT_WATTS.equals(units))
		{
			return value * 1000000;
		}
		else
		{
			throw new IncompatibleUnitsException(units.toString());
		}
	}
	
	/**
	 * Unlike formatCurrent, rejected units fall back to a formatted plain number with the
	 * requested decimals rather than the raw text.
	 */
	public static String formatVoltage(NmxNumber number, NmxField units, int numDecimals)
	{
		try
		{
			return formatVoltage(getMicrovolts(number.doubleValue(), units), numDecimals);
		}
		catch (IncompatibleUnitsException iue)
		{
			return DisplayFormatter.format(number.doubleValue(), numDecimals, NOT_AVAILABLE);
		}
	}
	
	public static String formatPower(NmxNumber number, NmxField units, int numDecimals)
	{
		try
		{
			return formatPower(getMicrowatts(number.doubleValue(), units), numDecimals);
		}
		catch (IncompatibleUnitsException iue)
		{
			return DisplayFormatter.format(number.doubleValue(), numDecimals, NOT_AVAILABLE);
		}
	}
	
	/**
	 * Uses the same three-tier scaling as formatVoltage: 4200 microwatts is shown as 4.2 in
	 * milliwatts, 3,000,000 as 3 in watts, and any magnitude under 1000 stays in microwatts.
	 */
	private static String formatPower(double valueInMicrowatts, int numDecimalPlaces)
	{
		int multiplier = 1;
		NmxField units = NmxSchema.UNIT_MICROWATTS;

		if (Math.abs(valueInMicrowatts) >= 1000000)
		{
			multiplier = 1000000;
			units = NmxSchema.UNIT_WATTS;
		}			
		else if(Math.abs(valueInMicrowatts) >= 1000)
		{
			multiplier = 1000;
			units = NmxSchema.UNIT_MILLIWATTS;
		}
			

		return DisplayFormatter.format(valueInMicrowatts / multiplier, numDecimalPlaces, NOT_AVAILABLE)
			+ " "
            + LabelManager.instance().getHtmlLabel(units, null);
	}
	
	public static String formatAngle(NmxNumber number, NmxField units, int numDecimals)
	{
		try
		{
			return formatAngle(getMicroDegrees(number.doubleValue(), units), numDecimals);
		}
		catch (IncompatibleUnitsException iue)
		{
			return DisplayFormatter.format(number.doubleValue(), numDecimals, NOT_AVAILABLE);
		}
	}
	
	/**
	 * Only two tiers exist: magnitudes of 1,000,000 microdegrees or more are shown in degrees, and
	 * smaller ones in microdegrees, with no millidegree step.
	 */
	private static String formatAngle(double valueInMicrodegrees, int numDecimalPlaces)
	{
		int multiplier = 1;
		NmxField units = NmxSchema.UNIT_MICRODEGREES;

		if (Math.abs(valueInMicrodegrees) >= 1000000)
		{
			multiplier = 1000000;
			units = NmxSchema.UNIT_DEGREES;
		}			
		

		return DisplayFormatter.format(valueInMicrodegrees / multiplier, numDecimalPlaces, NOT_AVAILABLE)
			+ " "
            + LabelManager.instance().getHtmlLabel(units, null);
	}

	/**
	 * Creates a string in following format:
	 * \<VoltageInUnits\> \<units\> 
	 */
	private static String formatVoltage(double valueInMicrovolts, int numDecimalPlaces)
	{
		int multiplier = 1;
		NmxField units = NmxSchema.UNIT_MICROVOLTS;

		if (Math.abs(valueInMicrovolts) >= 1000000)
		{
			multiplier = 1000000;
			units = NmxSchema.UNIT_VOLTS;
		}			
		else if (Math.abs(valueInMicrovolts) >= 1000)
		{
			multiplier = 1000;
			units = NmxSchema.UNIT_MILLIVOLTS;
		}			

		return DisplayFormatter.format(valueInMicrovolts / multiplier, numDecimalPlaces, NOT_AVAILABLE)
			+ " "
            + LabelManager.instance().getHtmlLabel(units, null);
	}
	
	
	/**
	 * Divides the normalised microvolts back down, so 2,500,000 microvolts in volts is 2.5. A
	 * microvolt target throws.
	 */
	private static double getVoltageInUnits(double valueInMicrovolts, NmxField toUnits)
		throws IncompatibleUnitsException
	{
		if (PredefinedTokens.NMX_UNIT_MILLIVOLTS.equals(toUnits))
		{
			return valueInMicrovolts / 1000;
		}
		else if (PredefinedTokens.NMX_UNIT_VOLTS.equals(toUnits))
		{
			return valueInMicrovolts / 1000000;
		}
		else
		{
			throw new IncompatibleUnitsException(toUnits.toString());
		}
	}
	
	private static double getPowerInUnits(double valueInMicrowatts, NmxField toUnits)
		throws IncompatibleUnitsException
	{
		if (PredefinedTokens.NMX_UNIT_MILLIWATTS.equals(toUnits))
		{
			return valueInMicrowatts / 1000;
		}
		else if (PredefinedTokens.NMX_UNIT_WATTS.equals(toUnits))
		{
			return valueInMicrowatts / 1000000;
		}
		else
		{
			throw new IncompatibleUnitsException(toUnits.toString());
		}
	}


	/**
	 * Sub-second units are scaled here by powers of a thousand, while seconds and larger units are
	 * delegated to the Time helpers. Every time token that getUnitCategory recognises therefore
	 * has a nanosecond form.
	 */
	private static double getNanoseconds(float value, NmxField units)
		throws IncompatibleUnitsException
	{
		if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(units))
		{
			return value;
		}
		else if (PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(units))
		{
			return value * 1000;
		}
		else if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(units))
		{
			return value * 1000000;
		}
		else if (PredefinedTokens.NMX_UNIT_SECONDS.equals(units))
		{
			return Time.secondsToNanos(value);
		}
		else if (PredefinedTokens.NMX_UNIT_MINUTES.equals(units))
		{
			return Time.minutesToNanos(value);
		}
		else if (PredefinedTokens.NMX_UNIT_HOURS.equals(units))
		{
			return Time.hoursToNanos(value);
		}
		else if (PredefinedTokens.NMX_UNIT_DAYS.equals(units))
		{
			return Time.daysToNanos(value);
		}
		

		else
		{
			throw new IncompatibleUnitsException(units.toString());
		}
	}

	/**
	 * Conversion out of nanoseconds is left entirely to TimeScaler.scale, which decides which
	 * target units it accepts.
	 */
	private static double getTimeInUnits(float valueInNanos, NmxField toUnits)
		throws IncompatibleUnitsException
	{
		return TimeScaler.scale(valueInNanos, PredefinedTokens.NMX_UNIT_NANOSECONDS,
			toUnits);
	}


	
	/**
	 * Creates a string in following format:
	 * \<fileSizeInUnits\> \<units\> 
	 */
	public static String formatBytes(NmxNumber number, NmxField units,
		int numDecimalPlaces)
	{
		// Converts the whole-number part to bytes with long arithmetic before a display unit is
		// chosen, so 2 megabytes becomes 2,097,152 bytes. Unrecognised units return the raw number
		// text.
		if (PredefinedTokens.NMX_UNIT_BYTES.equals(units))
		{
			return formatBytes(number.longValue(), numDecimalPlaces);
		}
		else if (PredefinedTokens.NMX_UNIT_KILOBYTES.equals(units))
		{
			return formatBytes(number.longValue() * (long) KB, numDecimalPlaces);
		}
		else if (PredefinedTokens.NMX_UNIT_MEGABYTES.equals(units))
		{

			return formatBytes(number.longValue() * (long) MB, numDecimalPlaces);
		}
		else if (PredefinedTokens.NMX_UNIT_GIGABYTES.equals(units))
		{

			return formatBytes(number.longValue() * (long) GB, numDecimalPlaces);
		}

		else
		{
			return number.toString();
		}
	}

	/**
	 * Creates a string in following format:
	 * \<fileSizeInUnits\> \<units\> 
	 * Plain bytes are shown without decimals.
	 */
	public static String formatBytes(long valueInBytes, int numDecimalPlaces)
	{
		float multiplier = 1;
		NmxField units = NmxSchema.UNIT_BYTES;
		int decimals = 0;

		// Picks the largest binary unit the size reaches. Only those tiers use numDecimalPlaces,
		// so plain bytes always print with zero decimals. For example, 1536 bytes with two decimal
		// places is 1536 / 1024 = 1.5 in kilobytes. Sizes under 1024, including negatives, stay in
		// bytes.
		if (valueInBytes >= GB)
		{
			multiplier = GB;
			decimals = numDecimalPlaces;
			units = NmxSchema.UNIT_GIGABYTES;
		}			
		else if (valueInBytes >= MB)
		{
			multiplier = MB;
			decimals = numDecimalPlaces;
			units = NmxSchema.UNIT_MEGABYTES;
		}			
		else if (valueInBytes >= KB)
		{
			multiplier = KB;
			decimals = numDecimalPlaces;
			units = NmxSchema.UNIT_KILOBYTES;
		}			

		// Dividing the long by the float multiplier yields a float, so the size is formatted from
		// single precision.
		return DisplayFormatter.format(valueInBytes / multiplier, 0, decimals,
			NOT_AVAILABLE)
			+ " "
            + LabelManager.instance().getHtmlLabel(units, null);
	}
	
	/**
	 * Get the label represented by the LabelField passed in
	 */
	public static String getLabel(NmxField value, String defaultValue)
	{
	    // A null field has no label to look up, so the caller's default is returned directly.
	    if (value == null)
		{
			return defaultValue;
		}
	    return LabelManager.instance().getHtmlLabel(value, defaultValue);
	}
	
	/**
	 * Like getLabel(NmxField, String), but the default value is the string
	 * representation of the field itself
	 */
	public static String getLabel(NmxField value)
	{
	    // A null field yields the literal text "null"; otherwise the field's own string is the
	    // fallback when no label is defined.
	    if (value == null)
		{
			return "null";
		}
	    return LabelManager.instance().getHtmlLabel(value, value.getString());
	}
	
	/**
	 * Microdegrees pass through unchanged, and degrees are converted by MapLocation, so the scale
	 * factor is kept there rather than in this class.
	 */
	private static double getMicroDegrees(double angle, NmxField units)
		throws IncompatibleUnitsException
	{
		if (PredefinedTokens.NMX_UNIT_MICRODEGREES.equals(units))
		{
			return angle;
		}
		else if (PredefinedTokens.NMX_UNIT_DEGREES.equals(units))
		{
			return MapLocation.degreesToMicrodegrees(angle);
		}
		else
		{
			throw new IncompatibleUnitsException(units.toString());
		}
	}

	/**
	 * Inverse of getMicroDegrees, again leaving the degree conversion to MapLocation.
	 */
	private static double getAngleInUnits(double valueInMicrodegrees, NmxField toUnits)
		throws IncompatibleUnitsException
	{
		if (PredefinedTokens.NMX_UNIT_MICRODEGREES.equals(toUnits))
		{
			return valueInMicrodegrees;
		}
		else if (PredefinedTokens.NMX_UNIT_DEGREES.equals(toUnits))
		{
			return MapLocation.microdegreesToDegrees(valueInMicrodegrees);
		}
		else
		{
			throw new IncompatibleUnitsException(toUnits.toString());
		}
	}
	
	
}
