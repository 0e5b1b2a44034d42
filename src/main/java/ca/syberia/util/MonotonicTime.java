package ca.syberia.util;

/**
 * Measures elapsed time with a clock that never jumps, unlike the time of
 * day, which moves when the system clock is set.  A mark is a reading of
 * that clock in milliseconds; it has no meaning as a date and is only
 * compared with other marks.
 */
public class MonotonicTime
{
    private static final long NS_PER_MS = 1000000L;

    private MonotonicTime()
    {
    }

    /**
     * Reads the clock.
     */
    public static long mark()
    {
        return System.nanoTime() / NS_PER_MS;
    }

    /**
     * The mark the clock will read the given number of milliseconds from now.
     */
    public static long addMillis(long millis)
    {
        return mark() + millis;
    }

    /**
     * Milliseconds since the mark was taken.
     */
    public static long elapsedMillis(long mark)
    {
        return mark() - mark;
    }

    /**
     * Milliseconds from the first mark to the second.
     */
    public static long elapsedMillis(long startMark, long endMark)
    {
        return endMark - startMark;
    }
}
