/*
 * Converts a time quantity between nanosecond, microsecond, millisecond, second, minute, hour and
 * day units by first turning the value into nanoseconds with Time helpers and then turning
 * nanoseconds into the target unit. scale does the inbound step and hands off to scaleNanoseconds,
 * and neither keeps any state. An unrecognized unit on either side raises
 * IncompatibleUnitsException.
 */
package ca.syberia.apollo.core.status;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.util.Time;

public class TimeScaler {

    public static double  scale(double value, NmxField fromUnits, NmxField toUnits) throws IncompatibleUnitsException    {

        // Null units are rejected before any equals call, so neither argument can cause a
        // NullPointerException further down.
        if(fromUnits == null || toUnits == null) {
            throw new IncompatibleUnitsException("Both 'from' and 'to' units are required.");
        } 
        
        // Check if no scaling is necessary
        if(fromUnits.equals(toUnits)) {
            return value;
        } 

        // Convert the "from" value to nanoseconds
        if(PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(fromUnits)) {
            return scaleNanoseconds(value, toUnits);
            
        } else if(PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(fromUnits)) {
            return scaleNanoseconds(Time.microsToNanos(value), toUnits);
            
        } else if(PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(fromUnits)) {
            return scaleNanoseconds(Time.millisToNanos(value), toUnits);
            
        } else if(PredefinedTokens.NMX_UNIT_SECONDS.equals(fromUnits)) {
            
            return scaleNanoseconds(Time.secondsToNanos(value), toUnits);
            
        } else if(PredefinedTokens.NMX_UNIT_MINUTES.equals(fromUnits)) {
            return scaleNanoseconds(Time.minutesToNanos(value), toUnits);
            
        } else if(PredefinedTokens.NMX_UNIT_HOURS.equals(fromUnits)) {
            return scaleNanoseconds(Time.hoursToNanos(value), toUnits);
            
        } else if(PredefinedTokens.NMX_UNIT_DAYS.equals(fromUnits)) {
            return scaleNanoseconds(Time.daysToNanos(value), toUnits);
            
        } 
        
        // Reached only when fromUnits matches none of the seven time units.
        throw new IncompatibleUnitsException("Units not for Time: " + toUnits);
    }
    
    
    /**
     * Second half of the two-step conversion; the value passed in must already be in nanoseconds.
     */
    private static double scaleNanoseconds(double nanoseconds, NmxField toUnits) throws IncompatibleUnitsException {
        if(PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(toUnits)) {
            return nanoseconds;
        }

        if(PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(toUnits)) {
            return Time.nanosToMicros(nanoseconds);
            
        } else if(PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(toUnits)) {
            return Time.nanosToMillis(nanoseconds);
            
        } else if(PredefinedTokens.NMX_UNIT_SECONDS.equals(toUnits)) {
            return Time.nanosToSeconds(nanoseconds);
            
        } else if(PredefinedTokens.NMX_UNIT_MINUTES.equals(toUnits)) {
            return Time.nanosToMinutes(nanoseconds);
            
        } else if(PredefinedTokens.NMX_UNIT_HOURS.equals(toUnits)) {
            return Time.nanosToHours(nanoseconds);
            
        } else if(PredefinedTokens.NMX_UNIT_DAYS.equals(toUnits)) {
            return Time.nanosToDays(nanoseconds);
            
        }
        
        // Reached when toUnits is not a time unit, after the inbound conversion has already run.
        throw new IncompatibleUnitsException("Units not for Time: " + toUnits);
    }
    
}
