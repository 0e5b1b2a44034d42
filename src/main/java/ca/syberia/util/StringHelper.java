/*
 * Static text helpers for column-style output: padding or truncating to a width, repeating
 * characters, measuring lengths, splitting, and turning doubles into decimal, exponential or
 * significant-figure text through DecimalFormat patterns. The fixed-width formatters wrap the
 * plain ones, and the plain formatters build their patterns with padToFixedLength. The padding
 * helpers return text already at or over the width unchanged.
 */
package ca.syberia.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringHelper {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private StringHelper(){}

    /**
     * Pads on the right, so ("ab", 5, '.') gives "ab..."; text already lengthToPadTo long or
     * longer comes back as is.
     */
    public static String padToFixedLength(String string, int lengthToPadTo, char charToPadWith){

        StringBuffer stringIn = new StringBuffer(string);
        if (stringIn.length() < lengthToPadTo){
            for (int i = stringIn.length(); i < lengthToPadTo; i++){
                stringIn = stringIn.append(charToPadWith);
            }
        }

        return stringIn.toString();
    }

    /**
     * Pads on the left by inserting at index 0 once per missing character, so ("7", 3, '0') gives
     * "007".
     */
    public static String padStartToLength(String string, int lengthToPadTo, char charToPadWith){

        StringBuffer stringIn = new StringBuffer(string);
        if (stringIn.length() < lengthToPadTo){
            for (int i = stringIn.length(); i < lengthToPadTo; i++){
                stringIn.insert(0, charToPadWith);
            }
        }

        return stringIn.toString();
    }



    /**
     * For a non-negative length the result always has exactly that many characters: ("abcdef", 4)
     * gives "abcd", and ("ab", 4) gives "  ab", right-aligned.
     */
    public static String toFixedLength(String s, int length) {
        String fixed = new String(s);
        if (fixed.length() > length) {
            fixed = s.substring(0, length);
        } else {
            fixed = padStartToLength(fixed, length, ' ');
        }
        return fixed;
    }

    /**
     * A thread name made of a prefix and a name: ("NpReTxNormal", "udp1") gives "NpReTxNormal-udp1".
     */
    public static String getThreadName(String prefix, String name){
        return prefix + "-" + name;
    }

    /**
     * True for null, "" and text of only whitespace.
     */
    public static boolean isBlank(String string){
        return string == null || string.trim().length() == 0;
    }

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String string){
        return string == null || string.length() == 0;
    }

    /**
     * Splits at every separator, keeping empty parts: ("a::b", ':') gives
     * "a", "" and "b"; text without the separator gives itself.
     */
    public static String[] split(String string, char separator){
        List parts = new ArrayList();
        int start = 0;
        int end;
        while ((end = string.indexOf(separator, start)) >= 0){
            parts.add(string.substring(start, end));
            start = end + 1;
        }
        parts.add(string.substring(start));
        return (String[])parts.toArray(new String[parts.size()]);
    }

    /**
     * Returns the larger length, not the string itself.
     */
    public static int getLonger(String string1, String string2){
        return Math.max(string1.length(), string2.length());
    }

    /**
     * Every element must be a String; an empty list gives 0.
     */
    public static int getLongest(List strings){

        Iterator iter = strings.iterator();
        int maxSize = 0;
        while (iter.hasNext()){
            String string = (String)iter.next();
            if (string.length() > maxSize){
                maxSize = string.length();
            }
        }
        return maxSize;
    }

    /**
     * A num of zero or less gives "".
     */
    public static String stringRepeatingChar(char charIn, int num){
        StringBuffer repeatingString = new StringBuffer();
        for (int i = 0; i < num; i++){
            repeatingString.append(charIn);
        }
        return repeatingString.toString();
    }

    public static String expFormat(double d, int decimals){
        // Gives decimals digits after the point and an exponent of at least two digits: decimals 2
        // makes "0.00E00", so 0.00123 prints as "1.23E-03".
        String pattern = new StringBuffer().append(padToFixedLength("0.",decimals+2,'0')).append("E00").toString();
        NumberFormat nf = NumberFormat.getInstance();
        // The pattern is applied only when the default-locale formatter is a DecimalFormat;
        // otherwise that formatter's own default format is used. The locale also decides the
        // decimal separator.
        if (nf instanceof DecimalFormat){
            ((DecimalFormat)nf).applyPattern(pattern);
        }
        String s = nf.format(d);
        if (Math.abs(d) >= 1){
            s = new StringBuffer().append(s).append(" ").toString();
        }
        return nf.format(d);
    }

    public static String expFixedFormat(double d, int numChars, int decimals){

        String s = expFormat(d, decimals);
        s = padStartToLength(s, numChars, ' ');

        return s;

    }

    public static String floatFormat(double d, int decimals){

        String pattern = padToFixedLength("0.",decimals+2,'0');
        // Starting the positive subpattern with a space makes positives line up with negatives:
        // decimals 2 gives " 0.00;-0.00", so 3.14159 prints " 3.14" and -3.14159 prints "-3.14".
        pattern = new StringBuffer().append(" ").append(pattern).append(";-").append(pattern).toString();
        NumberFormat nf = NumberFormat.getInstance();
        if (nf instanceof DecimalFormat){
            ((DecimalFormat)nf).applyPattern(pattern);
        }
        String s = nf.format(d);
        if (d < 1){
            s = new StringBuffer().append(s).append(" ").toString();
        }
        return nf.format(d);
    }

    /**
     * Left-pads with spaces to numChars; longer text is kept whole.
     */
    public static String floatFixedFormat(double d, int numChars, int decimals){

        String s = floatFormat(d, decimals);
        s = padStartToLength(s, numChars, ' ');

        return s;

    }

    public static String sigFigsFormat(double d, int numSigFigs){
        return sigFigsFormat(d, numSigFigs, 10.0);
    }

    /**
     * Picks a form by magnitude. Values in [1, sizeForExponential) get numSigFigs-1 decimals plus
     * five spaces, values in [0.1, 1) and zero get numSigFigs decimals plus four spaces, and all
     * others, NaN included, go exponential. With the default limit of 10 and 3 figures, 2.5 gives
     * " 2.50" and 0.25 gives " 0.250", and both come out 10 characters wide.
     */
    public static String sigFigsFormat(double d, int numSigFigs, double sizeForExponential){

        double absVal = Math.abs(d);
        String s = null;
        if ((absVal < sizeForExponential) &&
            (absVal >= 1.0)){
            s = floatFormat(d, numSigFigs - 1);
            s = new StringBuffer().append(s).append("     ").toString();
        } else if (((absVal < 1.0) && (absVal >= 0.1)) ||
                    (absVal == 0.0)){
            s = floatFormat(d, numSigFigs);
            s = new StringBuffer().append(s).append("    ").toString();
        } else {
            s = expFormat(d, numSigFigs - 1);
        }

        return s;

    }


}
