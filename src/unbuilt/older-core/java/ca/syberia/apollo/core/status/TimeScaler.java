package ca.syberia.apollo.core.status;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.Time;

/**
 * Class used to convert between time units.
 */
public class TimeScaler {
	
	/**
	 * Scales a given value from one unit to another.
	 * @param value the value to scale
	 * @param fromUnits the unit the to be scaled from
	 * @param toUnits the units to be scaled to
	 * @return the value in the new units
	 * @throws IncompatibleUnitsException if either unit is missing or either the fromUnits or the toUnits are not time units
	 */
	public static double scale(double value, NmxField fromUnits, NmxField toUnits)
		throws IncompatibleUnitsException {
		
		// both units are required
		if (fromUnits == null || toUnits == null) {
			throw new IncompatibleUnitsException("Both 'from' and 'to' units are required.");
		}
		// Equal units return the value unchanged before any time check, so two identical non-time
		// units pass without an exception.
		if (fromUnits.equals(toUnits)) {
			return value;
		}
		
		// Every source unit is first converted to nanoseconds, then to the target. For example, 2
		// minutes to seconds gives 1.2e11 ns, then 120. A new unit needs a branch here and in
		// scaleNanoseconds.
		if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(fromUnits)) {
			return scaleNanoseconds(value, toUnits);
		}
		if (PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(fromUnits)) {
			return scaleNanoseconds(Time.microsToNanos(value), toUnits);
		}
		if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(fromUnits)) {
			return scaleNanoseconds(Time.millisToNanos(value), toUnits);
		}
		if (PredefinedTokens.NMX_UNIT_SECONDS.equals(fromUnits)) {
			return scaleNanoseconds(Time.secondsToNanos(value), toUnits);
		}
		if (PredefinedTokens.NMX_UNIT_MINUTES.equals(fromUnits)) {
			return scaleNanoseconds(Time.minutesToNanos(value), toUnits);
		}
		if (PredefinedTokens.NMX_UNIT_HOURS.equals(fromUnits)) {
			return scaleNanoseconds(Time.hoursToNanos(value), toUnits);
		}
		if (PredefinedTokens.NMX_UNIT_DAYS.equals(fromUnits)) {
			return scaleNanoseconds(Time.daysToNanos(value), toUnits);
		}
		
		// Reached for any source unit other than nanoseconds through days.
		throw new IncompatibleUnitsException("Units not for Time: " + fromUnits);
	}
	
	/**
	 * Scales the given nanoseconds to the specified toUnits.
	 * @param nanoseconds
	 * @param toUnits
	 * @return
	 * @throws IncompatibleUnitsException
	 */
	private static double scaleNanoseconds(double nanoseconds, NmxField toUnits) throws IncompatibleUnitsException {
		if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(toUnits)) {
			return nanoseconds;
		}
		if (PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(toUnits)) {
			return Time.nanosToMicros(nanoseconds);
		}
		if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(toUnits)) {
			return Time.nanosToMillis(nanoseconds);
		}
		if (PredefinedTokens.NMX_UNIT_SECONDS.equals(toUnits)) {
			return Time.nanosToSeconds(nanoseconds);
		}
		if (PredefinedTokens.NMX_UNIT_MINUTES.equals(toUnits)) {
			return Time.nanosToMinutes(nanoseconds);
		}
		if (PredefinedTokens.NMX_UNIT_HOURS.equals(toUnits)) {
			return Time.nanosToHours(nanoseconds);
		}
		if (PredefinedTokens.NMX_UNIT_DAYS.equals(toUnits)) {
			return Time.nanosToDays(nanoseconds);
		}
	
		// The source unit was a time unit but the target is not.
		throw new IncompatibleUnitsException("Units not for Time: " + toUnits);
	}
}
