/*
 * Formats doubles and nanosecond timestamps as strings, through one instance created when the
 * class loads and returned by getInstance. formatValue shortens Double's default text to a
 * character width by cutting fraction digits while keeping any exponent. formatValueForPrecision
 * rounds to a count of significant digits, moving to E notation for magnitudes that do not fit
 * plainly, and can strip padding zeros through removeTrailingZeroes. formatTimeForPrecision picks
 * an ISO 8601 formatter by the number of fractional-second digits.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.DateFormatterImpl;

import java.text.NumberFormat;
import java.util.Arrays;

/**
 * Provides methods to format numbers for displaying in the HTML tables.
 */
public class FieldFormatter
{
    private static final String EXPONENT_SEPARATOR = "E";
    private static final String ONE_DOT_ZERO       = "1.0";

    /**
     * Gets the shared instance of the class.
     */
    public static FieldFormatter getInstance()
    {
        return s_theInstance;
    }

    /**
     * Formats a given value as would be the default behaviour of the Double
     * object, unless it does not fit into the given size, in which case it
     * computes the best string that will fit (without the mantissa).
     */
    public String formatValue ( double d, int width)
    {
        String r = String.valueOf (d);

        // diff is how many characters must be removed. For example, 3.14159265 at width 5 has 10
        // characters, so diff is 5.
        int diff = r.length () - width;
        if (diff <= 0)
            return r;

        int idec = r.indexOf ('.');
        // Text with no decimal point, such as "Infinity" or "NaN", or a width of 0, is returned
        // unshortened.
        if (idec == -1 || width == 0)
            return r;
        int end = r.indexOf ('E');
        if (end == -1)
            end = r.length ();

        // charsToSpare counts the point plus the fraction digits before any exponent: 9 for
        // 3.14159265.
        int charsToSpare = end - idec;
        d = Double.valueOf (r.substring(0, end)).doubleValue ();

        // If removing diff characters still leaves at least one fraction digit, keep
        // charsToSpare-1-diff digits: 3 here, giving "3.142". For 1.234567E10 at width 6, one
        // digit is kept, giving "1.2E10". NumberFormat uses the default locale's decimal
        // separator.
        if (charsToSpare > diff + 1)
        {
            NumberFormat nf = NumberFormat.getInstance ();
            nf.setGroupingUsed (false);
            nf.setMaximumFractionDigits (charsToSpare - 1 - diff);
            nf.setMinimumFractionDigits (charsToSpare - 1 - diff);

            return nf.format (d) +
                   (end < r.length() ? r.substring (end, r.length ()) : "");
        }

        // Otherwise the mantissa is rounded to a whole number, and the result may still be wider
        // than the width.
        long rounded = Math.round (d);
        return String.valueOf (rounded) +
               (end < r.length() ? r.substring (end, r.length ()) : "");
    }

    public static final double LN_10 = Math.log (10.0);

    /**
     * Formats an amount of time, in nanoseconds, as an ISO 8601 date with
     * the given number of fractional second digits.
     *
     * @param       nanos 1/1,000,000,000s of second since 1970-01-01T00:00:00.000
     */
    public String formatTimeForPrecision (long nanos, int precision)
    {
        DateFormatter formatter;
        switch(precision)
        {
            case 0:
                formatter = DateFormats.getISO8601NoZone();
                break;
            case 3:
                formatter = DateFormats.getISO8601WithMillis();
                break;
            case 9:
                formatter = DateFormats.getISO8601WithNanos();
                break;
            // Other precisions add a point and that many 'S' pattern letters to the plain ISO 8601
            // pattern.
            default:
                char[] digits =new char[precision];
                Arrays.fill(digits, 'S');
                formatter =
                    DateFormatterImpl.get(
                        DateFormats.getISO8601NoZone().getPattern() + '.' +
                        new String(digits));
        }

        return formatter.formatNanos(nanos);
    }

    /**
     * Formats a given value to exactly the given number of significant
     * digits.
     */
    public String formatValueForPrecision (double value, int precision)
    {
        return formatValueForPrecision(value, precision, false);
    }

    /**
     * Formats a given value to no more than the given number of significant
     * digits.
     */
    public String formatValueForPrecision (double value, int precision, boolean dropTrailingZeroes)
    {
        if (value == 0.0)
            return dropTrailingZeroes ? "0" : "0.0";

        if (Double.isInfinite (value))
            return String.valueOf (value);

        double mag = Math.abs (value);
        double coeff = mag;
        int exp = 0;
        // Normalizes the coefficient into [1, 10) and counts the power of ten, so 12345 becomes
        // 1.2345 with exp 4.
        while (coeff >= 10.0)
        {
            ++exp;
            coeff /= 10.0;
        }
        while (coeff < 1.0)
        {
            --exp;
            coeff *= 10.0;
        }

        String sign = (value > 0.0 ? "" : "-");

        NumberFormat nf = NumberFormat.getInstance ();
        nf.setGroupingUsed (false);

        // Precision -1 keeps no fraction digits at or above 1, and at most -exp fraction digits
        // below 1, for example two for 0.0372 (exp -2).
        if (precision == -1)
        {
            // Report all available digits
            if (mag >= 1.0)
                nf.setMaximumFractionDigits (0);
            else
                nf.setMaximumFractionDigits (-exp);
            return removeTrailingZeroes(dropTrailingZeroes, sign + nf.format(mag));
        }

        // Values of 10 or more with more integer digits than precision use E notation: 12345 at
        // precision 3 gives "1.23E4".
        if (mag >= 10.0 && exp + 1 > precision)
        {
            nf.setMaximumFractionDigits (precision - 1);
            nf.setMinimumFractionDigits (precision - 1);
            String cfs = nf.format (coeff);
            // Rounding can carry the coefficient to 10, for example 99999 at precision 2 formats
            // 9.9999 as "10.0", so the exponent rises to 5 and "1.0E5" is returned.
            if (cfs.startsWith ("10"))
            {
                exp += 1;
                return removeTrailingZeroes(dropTrailingZeroes,
                       sign + ONE_DOT_ZERO +
                       (exp == 0 ? "" : EXPONENT_SEPARATOR + exp));
            }

            return removeTrailingZeroes(dropTrailingZeroes,
                   sign + cfs + EXPONENT_SEPARATOR + String.valueOf (exp));
        }

        if (mag >= 1.0)
        {
            // The fraction digits fill the rest of the precision after the exp+1 integer digits,
            // so 12.3 at precision 4 gives "12.30".
            nf.setMaximumFractionDigits (precision - (exp + 1));
            nf.setMinimumFractionDigits (precision - (exp + 1));
            return removeTrailingZeroes(dropTrailingZeroes, sign + nf.format (mag));
        }

        if (mag >= 0.001)
        {
            String result = String.valueOf (mag);

            // Double's own text is kept if it has no more than precision characters besides one:
            // "0.25" passes at precision 3. Otherwise the code falls through to E notation, so
            // 0.0001234 at precision 3 gives "1.23E-4".
            if (result.length() - 1 <= precision)
            return removeTrailingZeroes(dropTrailingZeroes, sign + result);
        }

        nf.setMaximumFractionDigits (precision - 1);
        nf.setMinimumFractionDigits (precision - 1);
        String cfs = nf.format (coeff);
        if (cfs.startsWith ("10"))
        {
            exp += 1;
            return removeTrailingZeroes(dropTrailingZeroes,
                   sign + ONE_DOT_ZERO +
                   (exp == 0 ? "" : EXPONENT_SEPARATOR + exp));
        }

        return removeTrailingZeroes(dropTrailingZeroes,
               sign + cfs + EXPONENT_SEPARATOR + String.valueOf (exp));
    }

    private String removeTrailingZeroes(boolean dropTrailingZeroes, String result)
    {
        // Only acts when asked to and the text has a '.'. The exponent is split off, zeros and
        // then a dangling point are removed, and the exponent is put back: "1.20E4" becomes
        // "1.2E4" and "2.000" becomes "2".
        if (dropTrailingZeroes && result.indexOf('.') > -1)
        {
            StringBuilder buffer = new StringBuilder(result);

            int expIndex = buffer.indexOf(EXPONENT_SEPARATOR);
            String exp = "";
            if (expIndex > -1)
            {
                exp = buffer.substring(expIndex);
                buffer.delete(expIndex, buffer.length());
            }
            while (buffer.charAt(buffer.length() - 1) == '0')
            {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            if (buffer.charAt(buffer.length() - 1) == '.')
            {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            buffer.append(exp);
            result = buffer.toString();
        }
        return result;
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static FieldFormatter s_theInstance = new FieldFormatter();
}
