package ca.syberia.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers for display: a fixed number of decimal places (rounded
 * half up), thousands separators, and cutting decimals off number texts.
 */
public class NumberFormatter
{
    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ROOT);

    private NumberFormatter()
    {
    }

    /**
     * The value with exactly decimalPlaces decimals (none if negative):
     * (3.14159, 2) gives "3.14".  NaN and infinite values give defaultString.
     */
    public static String format(double value, int decimalPlaces, String defaultString)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return defaultString;
        return round(BigDecimal.valueOf(value), Math.max(0, decimalPlaces)).toPlainString();
    }

    /**
     * The value with its decimal point moved decimalMovement places (left
     * when negative) and exactly decimalPlaces decimals: (1500, -3, 1) gives
     * "1.5".  Long.MIN_VALUE, the mark of an unset value, gives defaultString.
     */
    public static String format(long value, int decimalMovement, int decimalPlaces, String defaultString)
    {
        if (value == Long.MIN_VALUE)
            return defaultString;
        BigDecimal moved = new BigDecimal(value).movePointRight(decimalMovement);
        return round(moved, Math.max(0, decimalPlaces)).toPlainString();
    }

    /**
     * The value rounded half up to the given number of decimals.
     */
    public static BigDecimal round(BigDecimal value, int decimalPlaces)
    {
        return value.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * The value rounded half up to the given number of decimals: (2.345, 2) gives 2.35.
     */
    public static double round(double value, int decimalPlaces)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return round(BigDecimal.valueOf(value), decimalPlaces).doubleValue();
    }

    /**
     * Cuts a number text to at most decimalPlaces decimals, without
     * rounding: ("12.3456", 1) gives "12.3", ("12.3456", 0) gives "12".
     * Text without a decimal point is returned as it is.
     */
    public static String truncToPrecision(String value, int decimalPlaces)
    {
        int point = value.indexOf('.');
        if (point < 0)
            return value;
        int end = (decimalPlaces <= 0) ? point : Math.min(value.length(), point + 1 + decimalPlaces);
        return value.substring(0, end);
    }

    /**
     * The value with thousands separators: 1234567 gives "1,234,567".
     */
    public static String formatWithCommas(long value)
    {
        return new DecimalFormat("#,##0", SYMBOLS).format(value);
    }
}
