package ca.syberia.util;

/**
 * IEEE 754 half precision (16-bit) floating point numbers: 1 sign bit,
 * 5 exponent bits (bias 15) and 10 fraction bits.
 */
public class Float16
{
    private static final int SIGN_MASK = 0x8000;
    private static final int EXPONENT_MASK = 0x7c00;
    private static final int FRACTION_MASK = 0x03ff;
    private static final int FRACTION_BITS = 10;
    private static final int EXPONENT_BIAS = 15;
    private static final int MAX_EXPONENT = 0x1f;

    private Float16()
    {
    }

    /**
     * The value of the 16 low bits: 0x3c00 gives 1.0, 0xc000 gives -2.0,
     * 0x7c00 infinity and 0x0001 the smallest subnormal, 2^-24.
     */
    public static float bitsToFloat(int bits)
    {
        int sign = ((bits & SIGN_MASK) != 0) ? -1 : 1;
        int exponent = (bits & EXPONENT_MASK) >> FRACTION_BITS;
        int fraction = bits & FRACTION_MASK;
        if (exponent == MAX_EXPONENT)
        {
            if (fraction != 0)
                return Float.NaN;
            return (sign > 0) ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
        }
        if (exponent == 0)
        {
            // subnormal: no implicit leading 1
            return sign * (float)Math.scalb((double)fraction, 1 - EXPONENT_BIAS - FRACTION_BITS);
        }
        return sign * (float)Math.scalb((double)(fraction | (1 << FRACTION_BITS)),
            exponent - EXPONENT_BIAS - FRACTION_BITS);
    }
}
