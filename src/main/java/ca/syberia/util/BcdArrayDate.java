package ca.syberia.util;

import java.util.Calendar;
import java.util.SimpleTimeZone;

/**
 * Dates as six binary coded decimal bytes: year (two digits), month, day,
 * hour, minute and second, e.g. 2011-03-04 12:34:56 gives
 * 0x11 0x03 0x04 0x12 0x34 0x56.
 */
public class BcdArrayDate
{
    private static final int LENGTH = 6;

    private BcdArrayDate()
    {
    }

    /**
     * The BCD date of a time in milliseconds since 1970, read in UTC.
     */
    public static byte[] toBcdArrayDate(long millis)
    {
        Calendar calendar = Calendar.getInstance(new SimpleTimeZone(0, "UTC"));
        calendar.setTimeInMillis(millis);
        byte[] bcd = new byte[LENGTH];
        bcd[0] = toBcd(calendar.get(Calendar.YEAR) % 100);
        bcd[1] = toBcd(calendar.get(Calendar.MONTH) + 1);
        bcd[2] = toBcd(calendar.get(Calendar.DAY_OF_MONTH));
        bcd[3] = toBcd(calendar.get(Calendar.HOUR_OF_DAY));
        bcd[4] = toBcd(calendar.get(Calendar.MINUTE));
        bcd[5] = toBcd(calendar.get(Calendar.SECOND));
        return bcd;
    }

    /**
     * Two decimal digits, 0 to 99, one per half byte: 34 gives 0x34.
     */
    private static byte toBcd(int value)
    {
        return (byte)(((value / 10) << 4) | (value % 10));
    }
}
