/*
 * Unit constants and static conversions between nanoseconds, microseconds, milliseconds, seconds,
 * minutes, hours and days, plus clock readings. Several conversions come in a long form, where
 * division truncates and large products can overflow, and a double form that keeps fractions.
 * Where a name has both forms, an int argument picks the long one.
 */
package ca.syberia.util;

public class Time {

    public static final long DAYS_PER_WEEK = 7L;
    public static final long HOUR_PER_DAY = 24L;
    public static final long MINUTES_PER_HOUR = 60L;
    public static final long SEC_PER_MINUTE = 60L;

    /**
     * 60 * 60 = 3600 seconds per hour, and 3600 * 24 = 86,400 seconds per day.
     */
    public static final long SEC_PER_HOUR = SEC_PER_MINUTE * MINUTES_PER_HOUR;
    public static final long SEC_PER_DAY = SEC_PER_HOUR * HOUR_PER_DAY;

    public static final long NS_PER_MICRO = 1000;
    public static final long NS_PER_MS = 1000000;
    public static final long NS_PER_SEC = 1000000000;
    public static final long NS_PER_MINUTE = 60000000000L;
    public static final long NS_PER_HOUR = 3600000000000L;
    public static final long NS_PER_DAY = 86400000000000L;

    public static final long MS_PER_SEC = 1000L;

    public static long nowMillis(){
        return System.currentTimeMillis();
    }

    public static long nowNanos(){
        // The clock reads in milliseconds, so the result is always a multiple of 1,000,000.
        return System.currentTimeMillis() * NS_PER_MS;
    }

    /**
     * Overflows long above about 9.2e12 ms, roughly 292 years.
     */
    public static long millisToNanos(long millis){
        return millis * NS_PER_MS;
    }

    /**
     * Integer division truncates toward zero: 1,999,999 ns gives 1 ms, and -1,999,999 gives -1.
     */
    public static long nanosToMillis(long nanos){
        return nanos / NS_PER_MS;
    }

    public static long nanosToSeconds(long nanos){
        return nanos / NS_PER_SEC;
    }

    public static long secondsToNanos(long seconds){
        return seconds * NS_PER_SEC;
    }

    public static long minutesToNanos(long minutes){
        return minutes * NS_PER_MINUTE;
    }

    public static long minutesToMillis(long minutes){
        // 2 minutes becomes 2 * 60 * 1000 = 120,000 ms.
        return minutes * SEC_PER_MINUTE * MS_PER_SEC;
    }

    public static long millisToSeconds(long millis){
        return millis / MS_PER_SEC;
    }
    public static long secondsToMillis(long seconds){
        return seconds * MS_PER_SEC;
    }

    /**
     * This overload keeps fractions: 1.5e9 ns gives 1.5 s, where the long form gives 1.
     */
    public static double nanosToSeconds(double nanos){
        return nanos / (double)NS_PER_SEC;
    }

    public static double secondsToNanos(double seconds){
        return seconds * (double)NS_PER_SEC;
    }

    public static double nanosToMinutes(double nanos){
        return nanos / (double)NS_PER_MINUTE;
    }

    public static double microsToNanos(double value){
        return value * (double)NS_PER_MICRO;
    }

    public static double millisToSeconds(double millis){
        // MS_PER_SEC is widened to double, so the division keeps fractions: 1500.0 ms gives 1.5 s.
        return millis / MS_PER_SEC;
    }

    public static double secondsToMillis(double seconds){
        return seconds * MS_PER_SEC;
    }

    public static double millisToNanos(double value){
        return value * (double)NS_PER_MS;
    }

    public static double minutesToNanos(double value){
        return value * (double)NS_PER_MINUTE;
    }

    public static double hoursToNanos(double value){
        return value * (double)NS_PER_HOUR;
    }

    public static double daysToNanos(double value){
        return value * (double)NS_PER_DAY;
    }


    public static double nanosToMicros(double nanoseconds){
        return nanoseconds / 1000.0;
    }

    public static double nanosToMillis(double nanoseconds){
        return nanoseconds / 1000000.0;
    }

    public static double nanosToHours(double nanoseconds){
        return nanoseconds / (double)Time.NS_PER_HOUR;
    }


    public static double nanosToDays(double nanoseconds){
        return nanoseconds / (double)Time.NS_PER_DAY;
    }




}
