package ca.syberia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateFormatterTest
{
    /**
     * Times with nanoseconds (as NmxTime writes them into Turtle) read back to the same
     * nanosecond; a time without a fraction (as in file names) is whole milliseconds.
     */
    @Test
    public void nanosecondTimesReadBackAsWritten() throws Exception
    {
        DateFormatter formatter = DateFormats.getISO8601WithMillis();
        long time = 1300000000123456789L;
        assertEquals(time, formatter.parseToNanos(formatter.formatNanos(time)));
        assertEquals(1300000000000000000L, DateFormats.getISO8601NoZone().parseToNanos("2011-03-13 07:06:40"));
    }

    /**
     * A time with three fraction digits or fewer is read to the millisecond.
     */
    @Test
    public void shortFractionsReadAsMilliseconds() throws Exception
    {
        DateFormatter formatter = DateFormats.getISO8601WithMillis();
        assertEquals(1300000000123000000L, formatter.parseToNanos("2011-03-13 07:06:40.123"));
        assertEquals(1300000000500000000L, formatter.parseToNanos("2011-03-13 07:06:40.5"));
    }
}
