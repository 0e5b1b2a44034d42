package ca.syberia.util;

/**
 * Helpers for integer values.
 */
public class IntegerHelper
{
    private IntegerHelper()
    {
    }

    /**
     * The unsigned value of a byte held in an int: -1 gives 255, -128 gives 128, 5 gives 5.
     */
    public static int signedToUnsignedIntOneByte(int value)
    {
        return value & 0xff;
    }
}
