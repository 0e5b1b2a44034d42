package ca.syberia.apollo.status;

import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;

/**
 * Converts float time values between the predefined time unit tokens. Every conversion passes
 * through nanoseconds.
 */
public class TimeScaler
{
    public static final long NS_PER_S = 1000000000L;
    public static final long NS_PER_MIN = 60000000000L;
    public static final long NS_PER_HOUR = 3600000000000L;
    /**
     * 86400 s per day * 10^9 ns per s = 8.64e13.
     */
    public static final long NS_PER_DAY = 86400000000000L;
    public static final long NS_PER_MS = 1000000L;
    public static final long NS_PER_US = 1000L;
    public static final long MS_PER_S = 1000L;

    /**
       Convers the passed in value from the specified units into the 
       requested units.

       @param value The value to be scaled
       @param fromUnits The units the value is currently in
       @param toUnits The units the value should be put into.

       @throw IncompatibleUnitsException If either unit is missing or
       the source units are not time units.
     */
    public static float scale(float value, Token fromUnits, Token toUnits)
        throws IncompatibleUnitsException
    {
        if ((fromUnits == null) || (toUnits == null))
            throw new IncompatibleUnitsException("Both 'from' and 'to' " +
                                                 "units are required.");

        // Same units need no conversion
        if (fromUnits.equals(toUnits))
        {
            return value;
        }

        if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(fromUnits))
        {
            return scaleNanoseconds(value, toUnits);
        }
        else if (PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(fromUnits))
        {
            // The long constant is promoted to float. Float keeps about 7 significant digits, so
            // large nanosecond counts are rounded. For example, one day is 8.64e13 ns.
            return scaleNanoseconds((value * NS_PER_US), toUnits);
        }
        else if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(fromUnits))
        {
            return scaleNanoseconds((value * NS_PER_MS), toUnits);
        }
        else if (PredefinedTokens.NMX_UNIT_SECONDS.equals(fromUnits))
        {
            return scaleNanoseconds((value * NS_PER_S), toUnits);
        }
        else if (PredefinedTokens.NMX_UNIT_MINUTES.equals(fromUnits))
        {
            return scaleNanoseconds((value * NS_PER_MIN), toUnits);
        }
        else if (PredefinedTokens.NMX_UNIT_HOURS.equals(fromUnits))
        {
            return scaleNanoseconds((value * NS_PER_HOUR), toUnits);
        }
        else if (PredefinedTokens.NMX_UNIT_DAYS.equals(fromUnits))
        {
            return scaleNanoseconds((value * NS_PER_DAY), toUnits);
        } 

        // Reached for any source unit that is not one of the seven time tokens.
        throw new IncompatibleUnitsException("Units not for Time: " + toUnits);
    }

    /**
       Converts a value in nanoseconds into the requested time units.
     */
    private static float scaleNanoseconds(float value, Token toUnits)
        throws IncompatibleUnitsException
    {
        if (PredefinedTokens.NMX_UNIT_NANOSECONDS.equals(toUnits))
        {
            return value;
        }
        else if (PredefinedTokens.NMX_UNIT_MICROSECONDS.equals(toUnits))
        {
            // For example, 1.5 s becomes 1.5e9 ns, then divided by 1e6 gives 1500 ms.
            return (value / NS_PER_US);
        }
        else if (PredefinedTokens.NMX_UNIT_MILLISECONDS.equals(toUnits))
        {
            return (value / NS_PER_MS);
        }
        else if (PredefinedTokens.NMX_UNIT_SECONDS.equals(toUnits))
        {
            return (value / NS_PER_S);
        }
        else if (PredefinedTokens.NMX_UNIT_MINUTES.equals(toUnits))
        {
            return (value / NS_PER_MIN);
        }
        else if (PredefinedTokens.NMX_UNIT_HOURS.equals(toUnits))
        {
            return (value / NS_PER_HOUR);
        }
        else if (PredefinedTokens.NMX_UNIT_DAYS.equals(toUnits))
        {
            return (value / NS_PER_DAY);
        }

        throw new IncompatibleUnitsException("Units not for Time: " + toUnits);
    }
        

}
