/*
 * Converts a time value between units from nanoseconds to days, using nanoseconds as a common
 * pivot. scale turns the source value into nanoseconds, and scaleNanoseconds turns nanoseconds
 * into the target unit. A null unit throws IncompatibleUnitsException, and so does a non-time unit
 * on either side. The exception is equal units, which return early. The class has only static
 * methods, and its private constructor blocks instantiation.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.util.Time;

public class TimeScaler
{

	private TimeScaler()
	{
	//not instantiable...
	}

	public static double scale(double value, NmxField fromUnits, NmxField toUnits) throws IncompatibleUnitsException
	{
		if (fromUnits == null || toUnits == null)
			throw new IncompatibleUnitsException("Both 'from' and 'to' units are required.");
		
		// Equal units return the value unchanged, even when neither is a time unit, and they skip
		// the round trip through nanoseconds.
		if (fromUnits.equals(toUnits))
			return value;
		
		if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(fromUnits))
			return scaleNanoseconds(value, toUnits);
		
		if (PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(fromUnits))
			return scaleNanoseconds(Time.microsToNanos(value), toUnits);
		
		if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(fromUnits))
			return scaleNanoseconds(Time.millisToNanos(value), toUnits);
		
		// Example: scale(90, seconds, minutes) takes this branch and passes
		// Time.secondsToNanos(90) to scaleNanoseconds, which then takes the minutes branch.
		if (PredefinedTokens.NMX_UNIT_SECONDS.equals(fromUnits))
			return scaleNanoseconds(Time.secondsToNanos(value), toUnits);
		
		if (PredefinedTokens.NMX_UNIT_MINUTES.equals(fromUnits))
			return scaleNanoseconds(Time.minutesToNanos(value), toUnits);
		
		if (PredefinedTokens.NMX_UNIT_HOURS.equals(fromUnits))
			return scaleNanoseconds(Time.hoursToNanos(value), toUnits);
		
		if (PredefinedTokens.NMX_UNIT_DAYS.equals(fromUnits))
			return scaleNanoseconds(Time.daysToNanos(value), toUnits);

		// This is reached only when fromUnits is not a time unit; toUnits is not checked in that
		// case.
		throw new IncompatibleUnitsException("Units not for Time: " + fromUnits);
	}
	
	/**
	 * Every time-unit branch of scale ends here. If toUnits is not a time unit, the exception is
	 * thrown after the source conversion has already run.
	 */
	private static double scaleNanoseconds(double nanoseconds, NmxField toUnits) throws IncompatibleUnitsException
	{
		if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(toUnits))
			return nanoseconds;
		
		if (PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(toUnits))
			return Time.nanosToMicros(nanoseconds);
		
		if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(toUnits))
			return Time.nanosToMillis(nanoseconds);
		
		if (PredefinedTokens.NMX_UNIT_SECONDS.equals(toUnits))
			return Time.nanosToSeconds(nanoseconds);
		
		if (PredefinedTokens.NMX_UNIT_MINUTES.equals(toUnits))
			return Time.nanosToMinutes(nanoseconds);
		
		if (PredefinedTokens.NMX_UNIT_HOURS.equals(toUnits))
			return Time.nanosToHours(nanoseconds);
		
		if (PredefinedTokens.NMX_UNIT_DAYS.equals(toUnits))
			return Time.nanosToDays(nanoseconds);

		throw new IncompatibleUnitsException("Units not for Time: " + toUnits);
	}

}
