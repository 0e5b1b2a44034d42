package ca.syberia.util.helper;

import java.util.Arrays;

/**
 * hashCode() helpers.
 */
public class HashCodeHelper
{
    private HashCodeHelper()
    {
    }

    /**
     * A hash code of several values together, null allowed; equal values
     * in the same order give the same code.
     */
    public static int hash(Object... values)
    {
        return Arrays.hashCode(values);
    }
}
